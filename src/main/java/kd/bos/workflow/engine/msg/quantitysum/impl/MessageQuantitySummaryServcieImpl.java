/*
 * Keeps per-user counters of workflow items (messages, to-handle and handled tasks, applications,
 * transfer, delegate and custom-folder counts), keyed by data type and bill type. It serves them
 * from a cache, the msg_quantitysum table, or a recount from business data. Entity events on
 * identity links, historic comments, rule-task relations and task handle logs become PLUS or MINUS
 * QuantitySummaryInfo deltas. storeCommandContextQuantitySummaryInfos collects these on the open
 * command context and flushes them through updateQuantitySummary when it closes.
 * dealConcurrentQuantitySummary applies a delta list to the cache and the table, clears pending
 * compensation entries and pushes avatar badges. The correct methods recount totals from business
 * data and replace both table rows and cache.
 */
package kd.bos.workflow.engine.msg.quantitysum.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.NewPortalService;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageEventType;
import kd.bos.message.utils.MessageQuantitySummaryCacheUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.CompensationType;
import kd.bos.workflow.engine.msg.quantitysum.IdModifyRecord;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * Stateless apart from the logger and the concurrent data service, so every per-user total lives
 * in the cache, the msg_quantitysum table or the command context, never in fields.
 */
public class MessageQuantitySummaryServcieImpl implements MessageQuantitySummaryServcie {
  private final Log logger = LogFactory.getLog(MessageQuantitySummaryServcieImpl.class);

  private static final String KEY = "key";
  private static final String DATA = "data";
  private static final String VALUE = "value";
  private static final String USERID = "userId";
  private static final String HASHCODE = "hashCode";
  private static final String QUANTITYSUMMARYFIELDS = "id,userid,datatype,billtype,quantitysum";
  private static final String ISCORRECTFROMBIZDB = "isCorrectFormBizDB";
  private static final String QUANTITYSUMMARYINFOS = "quantitySummaryInfos";
  public static final String USERAVATAEBADGE = "userAvatarBadge";
  public static final String TASKTYPE = "taskType";
  public static final String MAINPAGECARD = "mainPageCard";

  /**
   * A msg delta whose absolute value exceeds this keeps no id records:
   * updateQuantitySummaryPerBatch clears them, and gatherDiffData and clearDiffData skip such
   * infos. For example, 301 or -301 is cleared, while 300 is kept.
   */
  public static final int MSGIDMODIFYRECORDMAXLEVEL = 300;

  /**
   * updateQuantitySummary splits input into sublists of this size, so each serialized payload
   * given to the concurrent data service carries at most 300 infos.
   */
  private final static int GATHERCONCURRENTDATA_BATCH_MAX = 300;
  /**
   * Row batch size for table writes; updateQuantitySummaryDB uses the same value, 1000, as a
   * literal.
   */
  private final static int UPDATEQUANTITYSUMMARYDB_BATCH_MAX = 1000;

  /**
   * Created once per instance in the constructor and used only to hand serialized deltas over
   * under the MESSAGEQUANTITYSUMMARY business type.
   */
  private ConcurrentDataService concurrentDataService = null;

  public MessageQuantitySummaryServcieImpl() {
    this.concurrentDataService = ConcurrentDataService.create();
  }

  /**
   * Builds one msg delta per recipient, with the message type as bill type and the message id
   * recorded. Duplicate user ids in the list yield duplicate deltas, each counted on its own.
   */
  public List<QuantitySummaryInfo> gatherQuantitySummaryOfMessage(List<Long> userIds, MessageInfo messageInfo,
                                                                  QuantitySummary qs) {
    List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList(userIds.size());
    for (Long userId : userIds)
      quantitySummaryInfos.add(wrapMessageQuantitySummary(userId, "msg", messageInfo.getType(), qs, messageInfo));
    return quantitySummaryInfos;
  }

  private QuantitySummaryInfo wrapQuantitySummary(Long userId, String dataType, String billType, QuantitySummary qs) {
    return new QuantitySummaryInfo(userId, dataType, billType, qs.getValue());
  }

  private QuantitySummaryInfo wrapMessageQuantitySummary(Long userId, String dataType, String billType,
                                                         QuantitySummary qs, MessageInfo messageInfo) {
    QuantitySummaryInfo quantitySummaryInfo = wrapQuantitySummary(userId, dataType, billType, qs);
    if ("msg".equals(dataType)) {
      quantitySummaryInfo.getIdModifyRecords().add(
          new IdModifyRecord(IdModifyRecord.IdTypeEnum.MESSAGE, messageInfo.getId(), qs, new Date()));
    }
    return quantitySummaryInfo;
  }

  /**
   * Only tohandle deltas carry an id record; other data types return the bare delta. The record
   * params tag the special cases that clearDiffData and compensation need later.
   */
  private QuantitySummaryInfo wrapTaskQuantitySummary(Long userId, String dataType, String billType,
                                                      QuantitySummary qs, TaskEntity taskEntity,
                                                      IdentityLinkEntity identityLinkEntity) {
    QuantitySummaryInfo quantitySummaryInfo = wrapQuantitySummary(userId, dataType, billType, qs);
    if ("tohandle".equals(dataType)) {
      IdModifyRecord idModifyRecord = new IdModifyRecord(IdModifyRecord.IdTypeEnum.TASK, taskEntity.getId(), qs,
          new Date());
      // 待办减少且为代理任务时，记录被代理人
      if (QuantitySummary.MINUS == qs && identityLinkEntity.getCompositeTaskId() != null
          && identityLinkEntity.getCompositeTaskId().longValue() == 0L && identityLinkEntity.getOwnerId() != null
          && identityLinkEntity.getOwnerId() > 0L && identityLinkEntity.getDelegateId() != null
          && identityLinkEntity.getDelegateId().longValue() > 0L) {
        // clearDiffData reads taskType and ownerId from these params, so a removed delegated task
        // also clears the compensation entry held for the delegating owner.
        Map<String, String> params = idModifyRecord.getParams();
        params.put(TASKTYPE, "delegate");
        params.put("ownerId", String.valueOf(identityLinkEntity.getOwnerId()));
      }
      // 代办变增加，加签任务
      if (QuantitySummary.PLUS == qs && "coordinate".equals(identityLinkEntity.getType()))
        idModifyRecord.getParams().put(TASKTYPE, "coordinate");
      quantitySummaryInfo.getIdModifyRecords().add(idModifyRecord);
    }
    return quantitySummaryInfo;
  }

  /**
   * Counts only a scope execution with no super execution, so a called sub-process does not add a
   * second application for its creator.
   */
  public List<QuantitySummaryInfo> gatherQuantitySummaryOfToApply(ExecutionEntity executionEntity,
                                                                  QuantitySummary qs) {
    List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList();

    boolean isScope = (executionEntity.isScope() && WfUtils.isEmpty(executionEntity.getSuperExecutionId()));
    if (isScope) {
      Long userId = executionEntity.getCreatorId();
      String billType = executionEntity.getBillType();
      quantitySummaryInfos.add(wrapQuantitySummary(userId, "toapply", billType, qs));
    }
    return quantitySummaryInfos;
  }

  /**
   * Same scope rule as the to-apply count. A withdrawn process (delete reason matched
   * case-insensitively) returns an empty list, so no applied delta is produced.
   */
  public List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(ExecutionEntity executionEntity, String deleteReason,
                                                                  QuantitySummary qs) {
    List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList();

    boolean isScope = (executionEntity.isScope() && WfUtils.isEmpty(executionEntity.getSuperExecutionId()));
    if (isScope) {
      Long userId = executionEntity.getCreatorId();
      String billType = executionEntity.getBillType();
      // 流程撤回时不统计已申请数量
      if (!"process instance withdraw".equalsIgnoreCase(deleteReason))
        quantitySummaryInfos.add(wrapQuantitySummary(userId, "applyed", billType, qs));
    }
    return quantitySummaryInfos;
  }

  /**
   * Works from the historic instance with no scope check. A missing creator id yields an empty
   * list.
   */
  public List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(
      HistoricProcessInstanceEntity historicProcessInstanceEntity, QuantitySummary qs) {
    List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList();

    Long creatorId = historicProcessInstanceEntity.getCreatorId();
    String billType = historicProcessInstanceEntity.getBillType();
    if (WfUtils.isNotEmpty(creatorId)) {
      quantitySummaryInfos.add(wrapQuantitySummary(creatorId, "applyed", billType, qs));
    }
    return quantitySummaryInfos;
  }

  /**
   * Debug aid: groups deltas by user for only those users listed in the
   * msg.quantitySummaryTraceUserIds setting, then logs one line per user with the trace id and the
   * current call stack.
   */
  private void printQuantitySummaryTraceLog(List<QuantitySummaryInfo> quantitySummaryInfos) {
    List<Long> traceUserIds = getQuantitySummaryTraceUserIds();
    if (!(traceUserIds.isEmpty())) {
      Map<Long, List<QuantitySummaryInfo>> qsInfosMapping = new HashMap();
      for (QuantitySummaryInfo qs : quantitySummaryInfos) {
        Long userId = qs.getUserId();
        if (traceUserIds.contains(userId)) {
          if (qsInfosMapping.containsKey(userId))
            qsInfosMapping.get(userId).add(qs);
          else {
            List qsInfos = new ArrayList();
            qsInfos.add(qs);
            qsInfosMapping.put(userId, qsInfos);
          }
        }
      }
      if (!(qsInfosMapping.isEmpty())) {
        // Created only to capture the call stack for the log line; it is never thrown.
        Exception logException = new Exception("message qs trace log");
        String stack = WfUtils.getExceptionStacktrace(logException);
        String traceId = RequestContext.get().getTraceId();
        Set entrySet = qsInfosMapping.entrySet();
        for (Map.Entry entry : (Set<Map.Entry>) entrySet) {
          Long traceUserId = (Long) entry.getKey();
          List value = (List) entry.getValue();
          String v = "";
          if ((value != null) && (!(value.isEmpty())))
            v = value.toString();
          this.logger.debug(String.format("msgqs_traceLog_%s, traceId [%s], qsValue: [%s], stack: [%s] ",
              new Object[] {traceUserId, traceId, v, stack}));
        }
      }
    }
  }

  /**
   * True only for msg deltas outside the range -300 to 300; every other data type returns false
   * whatever its size.
   */
  private boolean isIdModifyRecordBeyondMaxLevel(QuantitySummaryInfo quantitySummaryInfo) {
    return ("msg".equals(quantitySummaryInfo.getDataType())
        && ((quantitySummaryInfo.getQuantitysum() > MSGIDMODIFYRECORDMAXLEVEL) || (quantitySummaryInfo.getQuantitysum() < -MSGIDMODIFYRECORDMAXLEVEL)));
  }

  /**
   * Null or empty input does nothing. For example, 650 infos are sent as sublists of 300, 300 and
   * 50, each serialized and dispatched on its own.
   */
  public void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {
    if ((quantitySummaryInfos == null) || (quantitySummaryInfos.isEmpty())) {
      return;
    }

    for (int i = 0; i < quantitySummaryInfos.size(); i += GATHERCONCURRENTDATA_BATCH_MAX) {
      List batch =
          quantitySummaryInfos.subList(i, Math.min(i + GATHERCONCURRENTDATA_BATCH_MAX, quantitySummaryInfos.size()));
      updateQuantitySummaryPerBatch(batch);
    }
  }

  /**
   * Each call serializes its sublist once, so the deferred listener below sends the snapshot taken
   * here; later changes to the info objects are not seen.
   */
  private void updateQuantitySummaryPerBatch(List<QuantitySummaryInfo> quantitySummaryInfos) {
    if ((quantitySummaryInfos == null) || (quantitySummaryInfos.isEmpty())) {
      return;
    }
    this.logger.debug(String.format("MessageQuantitySummaryServcieImpl_updateqs: %s", new Object[] {quantitySummaryInfos}));

    for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
      // Large msg deltas drop their per-message id records before serialization, which keeps the
      // payload size bounded.
      if (isIdModifyRecordBeyondMaxLevel(quantitySummaryInfo)) {
        quantitySummaryInfo.getIdModifyRecords().clear();
      }
    }

    String data = SerializationUtils.toJsonString(quantitySummaryInfos);

    // 命令上下文未关闭时，关闭后再提交并发数据
    CommandContext commandContext = Context.getCommandContext();
    // With no command context, or one already marked isClose, the data goes out at once. Otherwise
    // it waits for the context's close listener, so it is sent only after the command's own work
    // has finished.
    if ((commandContext == null) || (commandContext.getAttribute("isClose") != null)) {
      this.concurrentDataService.gatherConcurrentData(data, ConcurrentBizType.MESSAGEQUANTITYSUMMARY, null);
    } else {
      commandContext
          .addCloseListener(new DefaultCommandContextCloseListener("message-updateqs") {

            public void closed(CommandContext commandContext) {
              MessageQuantitySummaryServcieImpl.this.concurrentDataService.gatherConcurrentData(data,
                  ConcurrentBizType.MESSAGEQUANTITYSUMMARY, null);
            }
          });
    }
  }

  /**
   * Runs in order: cache, then table, then compensation cleanup, then badges. A cache failure is
   * logged and leaves correctedUserIds null, so every info is then written to the table as a
   * delta.
   */
  public void dealConcurrentQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {

    List<Long> correctedUserIds = null;
    try {
      // 1.更新qs缓存
      correctedUserIds = updateQuantitySummaryCache(quantitySummaryInfos);
    } catch (Exception e) {
      this.logger.debug("MessageQuantitySummaryUtils updateQSError andMessageIs:"
          + MessageUtils.getExceptionStacktrace(e));
    }

    // Users just rebuilt from business data already had their table rows replaced during that
    // rebuild, so adding the deltas again would double count them.
    List needUpdateQsDBInfos = new ArrayList();
    if ((correctedUserIds != null) && (!(correctedUserIds.isEmpty()))) {
      for (QuantitySummaryInfo quantitySummaryInfo0 : quantitySummaryInfos) {
        if (correctedUserIds.contains(quantitySummaryInfo0.getUserId())) {
          this.logger.debug(String.format("MessageQuantitySummaryUtils hasCorrectFormBizDB[%s]",
              new Object[] {quantitySummaryInfo0.getUserId()}));
        } else {
          needUpdateQsDBInfos.add(quantitySummaryInfo0);
        }
      }
    } else {
      needUpdateQsDBInfos.addAll(quantitySummaryInfos);
    }
    if (!(needUpdateQsDBInfos.isEmpty())) {
      updateQuantitySummaryDB(needUpdateQsDBInfos);
    }

    // 删除差异化数据缓存
    clearDiffData(quantitySummaryInfos);

    // 2.更新消息图标用户
    try {
      // Badge failures are only logged, so the stored counts above stay committed even when the
      // push fails.
      updateUserAvatarBadge(quantitySummaryInfos);
    } catch (Exception e) {
      this.logger.warn("MessageQuantitySummaryUtils updateUserAvatarError andMessageIs:",
          MessageUtils.getExceptionStacktrace(e));
    }
  }

  /**
   * Applies each info as a delta to the user's cached totals, except for users whose totals were
   * just rebuilt from business data, which already hold the change. Returns the users whose totals came
   * from business data rather than from the cache or msg_quantitysum. Totals are loaded with
   * updateCache false, so nothing is pushed mid-way; all users are pushed once at the end.
   */
  private List<Long> updateQuantitySummaryCache(List<QuantitySummaryInfo> quantitySummaryInfos) {
    // Distinct users, so each user's totals are loaded once even when many deltas target them.
    Set userIds = new HashSet(quantitySummaryInfos.size());
    quantitySummaryInfos.forEach(quantitySummaryInfo -> userIds.add(quantitySummaryInfo.getUserId()));
    List correctedUserIds = new ArrayList(userIds.size());
    Map quantitySummaryCacheDatas = new HashMap(userIds.size());
    for (Long userId : (Set<Long>) userIds) {

      // updateCache false stops the loader from pushing the cache itself, because the single push
      // at the end of this method covers every user.
      Map qsInfos = getMsgQuantitySummary(userId, Boolean.valueOf(false));
      // True for a user whose totals came from business data, which is every user when the
      // quantity summary is disabled in configuration.
      boolean isCorrectFormBizDB = ((Boolean) qsInfos.get("isCorrectFormBizDB")).booleanValue();
      if (isCorrectFormBizDB)
        correctedUserIds.add(userId);
      List oneUserQuantitySummaryInfos = (List) qsInfos.get("quantitySummaryInfos");

      // One user's infos convert to exactly one cache object, so only element 0 is used. A user
      // with no totals at all gets no cache entry here.
      JSONArray oneUserQuantitySummaryCacheDatas = db2CacheConverter(oneUserQuantitySummaryInfos);
      if (oneUserQuantitySummaryCacheDatas.isEmpty())
        continue;
      JSONObject onUserQsCacheData = oneUserQuantitySummaryCacheDatas.getJSONObject(0);
      quantitySummaryCacheDatas.put(onUserQsCacheData.getLong("userId"), onUserQsCacheData);

    }

    quantitySummaryInfos.forEach(quantitySummaryInfo -> {
      Long userId = quantitySummaryInfo.getUserId();
      // totals just rebuilt from business data already hold the change
      if (correctedUserIds.contains(userId)) {
        return;
      }
      // Relies on a cache entry existing for each user that was not corrected. qsCache, dataCache
      // and dataTypeCache are live nodes of the map, so the puts below change what gets pushed.
      JSONObject qsCache = (JSONObject) quantitySummaryCacheDatas.get(userId);
      String dataType = quantitySummaryInfo.getDataType();
      String billType = quantitySummaryInfo.getBillType();
      int diffCount = quantitySummaryInfo.getQuantitysum();
      JSONObject dataCache = qsCache.getJSONObject("data");
      JSONObject dataTypeCache = new JSONObject();
      if ((!(dataCache.isEmpty())) && (dataCache.containsKey(dataType))) {
        dataTypeCache = dataCache.getJSONObject(dataType);
      }
      // Adds the delta to the cached count, or starts from the delta when the bill type is new.
      // For example, cached tohandle/A = 3 with delta -1 gives 2; an uncached bill type with delta
      // -1 stores -1.
      int newQuantitySum = 0;
      if ((!(dataTypeCache.isEmpty())) && (dataTypeCache.containsKey(billType))) {
        int currentCount = dataTypeCache.getIntValue(billType);
        newQuantitySum = currentCount + diffCount;
      } else {
        newQuantitySum = diffCount;
      }
      dataTypeCache.put(billType, Integer.valueOf(newQuantitySum));
      dataCache.put(dataType, dataTypeCache);
      // The hash is recomputed from the serialized data after every delta, so it always matches
      // the final content that is pushed.
      String data = qsCache.getString("data");
      qsCache.put("hashCode", Integer.valueOf(data.hashCode()));
    });

    // 更新用户qs缓存
    MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
    return correctedUserIds;
  }

  private Map<String, Object> getMsgQuantitySummary(Long userId, Boolean updateCache) {
    return getMsgQuantitySummary(userId, updateCache, null);
  }

  /**
   * Resolves totals in order. With quantity summary disabled it recounts from business data every
   * time and stores nothing. Otherwise it tries the cache, then the msg_quantitysum rows, and
   * finally a rebuild from business data, which writes the table.
   */
  private Map<String, Object> getMsgQuantitySummary(Long userId, Boolean updateCache, String dataType) {
    Map result = new HashMap();
    boolean isCorrectFormBizDB = false;
    List<QuantitySummaryInfo> quantitySummaryInfos = null;

    // In this mode the flag is always true and nothing is cached or written. A non-empty dataType
    // restricts the recount to that type.
    if (WfConfigurationUtil.diableUseQuantitySummary()) {
      if (WfUtils.isNotEmpty(dataType)) {
        quantitySummaryInfos = new ArrayList();
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId, dataType, quantitySummaryInfos);
      } else {
        quantitySummaryInfos = getQuantitySummaryFromBizData(userId);
      }
      isCorrectFormBizDB = true;
      this.logger.debug(String.format("MessageQuantitySummaryServcieImpl_getqs_%s", new Object[] {userId}));
    } else {
      // A cache hit is converted back into infos and never re-pushed.
      JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
      if (qsCacheData != null) {
        JSONArray qsCacheDatas = new JSONArray();
        qsCacheDatas.add(qsCacheData);
        quantitySummaryInfos = cache2DBConverter(qsCacheDatas);
      } else {

        // On a cache miss the table rows are the source. They are pushed to the cache only when
        // updateCache is true, which lets updateQuantitySummaryCache defer its push.
        QFilter[] filters = {new QFilter("userid", "=", userId)};
        quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);

        if (!(quantitySummaryInfos.isEmpty())) {
          if (updateCache.booleanValue()) {
            JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
            MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);
          }
        } else {
          // An empty table for this user triggers a full recount. That rebuild replaces the table
          // rows and, when updateCache is true, the cache entry.
          quantitySummaryInfos = correctQuantitySummaryFromBizData(userId, updateCache.booleanValue());
          isCorrectFormBizDB = true;
        }
      }

      // Badge filtering applies only on this branch, so in disabled mode the userAvatarBadge
      // request returns unfiltered recounted totals.
      if ((USERAVATAEBADGE.equals(dataType)) && (quantitySummaryInfos.size() > 0)) {
        wrapUserAvatarBadgeInfo(quantitySummaryInfos);
      }

    }

    result.put("isCorrectFormBizDB", Boolean.valueOf(isCorrectFormBizDB));
    result.put("quantitySummaryInfos", quantitySummaryInfos);
    return result;
  }

  /**
   * Keeps an info when its data type is a configured personal menu number, or when it is a msg
   * info whose bill type is one. With no menu configuration every info is removed, so the badge
   * count becomes zero.
   */
  private void wrapUserAvatarBadgeInfo(List<QuantitySummaryInfo> quantitySummaryInfos) {
    List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getPersonMenuConfig();
    if ((menuConfigObjects != null) && (!(menuConfigObjects.isEmpty()))) {
      List numbers = menuConfigObjects.stream()
          .map(MessageMenuConfigObject::getNumber).collect(Collectors.toList());

      Iterator iterator = quantitySummaryInfos.iterator();
      while (iterator.hasNext()) {
        QuantitySummaryInfo quantitySummaryInfo = (QuantitySummaryInfo) iterator.next();
        if ((!(numbers.contains(quantitySummaryInfo.getDataType())))
            && ((!("msg".equals(quantitySummaryInfo.getDataType())))
                || (!(numbers.contains(quantitySummaryInfo.getBillType()))))) {
          iterator.remove();
        }
      }
    } else {
      quantitySummaryInfos.clear();
    }
  }

  /**
   * Public read with updateCache true, so a cache miss fills the cache for later reads.
   */
  public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId) {
    Map qsInfos = getMsgQuantitySummary(userId, Boolean.valueOf(true));
    return (List) qsInfos.get("quantitySummaryInfos");
  }

  /**
   * Filters by data type case-insensitively. The badge and main-page-card requests return
   * everything the loader produced.
   */
  public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType) {
    Map qsMapInfos = getMsgQuantitySummary(userId, Boolean.valueOf(true), dataType);
    List<QuantitySummaryInfo> qsInfos = (List<QuantitySummaryInfo>) qsMapInfos.get("quantitySummaryInfos");
    // For userAvatarBadge the loader has already applied the menu filter; mainPageCard gets every
    // data type unfiltered.
    if ((USERAVATAEBADGE.equals(dataType)) || (MAINPAGECARD.equals(dataType)))
      return qsInfos;
    List quantitySummaryInfos = new ArrayList();
    qsInfos.forEach(quantitySummaryInfo -> {
          if (dataType.equalsIgnoreCase(quantitySummaryInfo.getDataType()))
            quantitySummaryInfos.add(quantitySummaryInfo);
        }
    );
    return quantitySummaryInfos;
  }

  /**
   * Sums the entries matching dataType and, when billType is not empty, that bill type too. An
   * empty billType sums across all bill types.
   */
  public int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType,
                                     String billType) {
    int count = 0;

    if (quantitySummaryInfos.isEmpty()) {
      return count;
    }
    for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
      if (!(dataType.equals(quantitySummaryInfo.getDataType()))) {
        continue;
      }
      if (MessageUtils.isNotEmpty(billType)) {
        if (billType.equals(quantitySummaryInfo.getBillType())) {
          count += quantitySummaryInfo.getQuantitysum();
        }
      } else {
        count += quantitySummaryInfo.getQuantitysum();
      }
    }

    // Negative totals are clamped to zero. For example, tohandle/A 3 plus tohandle/B -5 with no
    // bill type gives -2, which is returned as 0.
    count = count < 0 ? 0 : count;
    return count;
  }

  /**
   * Reads the stored rows matching the filters into infos. A null or empty result gives an empty
   * list, never null.
   */
  private List<QuantitySummaryInfo> getQuantitySummaryDataFromQst(QFilter[] filters) {
    DynamicObjectCollection quantitySummarys = QueryServiceHelper.query("msg_quantitysum", "id,userid,datatype,billtype,quantitysum", filters);
    List quantitySummaryInfos = new ArrayList();
    if ((quantitySummarys != null) && (quantitySummarys.size() > 0)) {
      for (DynamicObject qs : quantitySummarys) {
        Long userId = Long.valueOf(qs.getLong("userid"));
        String dataType = qs.getString("datatype");
        String billType = qs.getString("billtype");
        int quantitySum = qs.getInt("quantitysum");
        QuantitySummaryInfo quantitySummaryInfo = new QuantitySummaryInfo(userId, dataType, billType, quantitySum);
        quantitySummaryInfos.add(quantitySummaryInfo);
      }
    }
    return quantitySummaryInfos;
  }

  /**
   * Default mode treats each info as a delta added to the stored count.
   */
  private void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos) {
    updateQuantitySummaryDB(quantitySummaryInfos, Boolean.valueOf(true).booleanValue());
  }

  /**
   * Empty input does nothing. For example, 2500 infos are written as 1000, 1000 and 500, each in
   * its own new transaction.
   */
  private void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos, boolean isDiffQuantity) {
    if (quantitySummaryInfos.isEmpty()) {
      return;
    }
    for (int i = 0; i < quantitySummaryInfos.size(); i += 1000) {
      List batch =
          quantitySummaryInfos.subList(i, Math.min(i + 1000, quantitySummaryInfos.size()));
      updateQuantitySummaryDBPerBatch(batch, isDiffQuantity);
    }
  }

  /**
   * Delta mode adds each info to the matching row for the same user, data type and bill type.
   * Replace mode deletes every row of the batch's users and inserts the infos as absolute totals.
   */
  private void updateQuantitySummaryDBPerBatch(List<QuantitySummaryInfo> quantitySummaryInfos,
                                               boolean isDiffQuantity) {
    if (quantitySummaryInfos.isEmpty()) {
      return;
    }
    Set userIds = new HashSet();
    quantitySummaryInfos.forEach(quantitySummaryInfo -> userIds.add(quantitySummaryInfo.getUserId()));

    // requiresNew commits or rolls back this batch apart from any caller transaction. A failure is
    // logged and not rethrown, so callers continue as if the write succeeded.
    TXHandle txHandle = TX.requiresNew();
    try {
      List<DynamicObject> updateQsDynamicObjects = new ArrayList(quantitySummaryInfos.size());
      // For example, a stored row 7/tohandle/A = 3 with delta -1 is saved as 2 with a fresh
      // updatedate.
      if (isDiffQuantity) {
        QFilter[] filters = {new QFilter("userid", "in", userIds)};
        String selectFields = "id,userid,datatype,billtype,quantitysum,updatedate";

        DynamicObject[] qsCollection =
            BusinessDataServiceHelper.load("msg_quantitysum", selectFields, filters);
        if ((qsCollection != null) && (qsCollection.length != 0)) {
          for (QuantitySummaryInfo qsInfo : quantitySummaryInfos) {
            Long userId = qsInfo.getUserId();
            String dataType = qsInfo.getDataType();
            String billType = qsInfo.getBillType();
            boolean isExitInDB = false;
            // The first matching stored row takes the delta and is queued for saving; the break
            // stops a later row with the same key from being touched.
            for (DynamicObject qsDynamicObject : qsCollection) {
              if ((!(userId.equals(qsDynamicObject.getLong("userid"))))
                  || (!(dataType.equals(qsDynamicObject.getString("datatype"))))
                  || (!(billType.equals(qsDynamicObject.getString("billtype")))))
                continue;
              isExitInDB = true;
              int newCount = qsDynamicObject.getInt("quantitysum") + qsInfo.getQuantitysum();
              qsDynamicObject.set("quantitysum", Integer.valueOf(newCount));
              qsDynamicObject.set("updatedate", new Date());
              updateQsDynamicObjects.add(qsDynamicObject);
              break;
            }
            // With no stored row, an earlier info in this batch may already have queued a new
            // object for the same key. That object takes the delta, so two +1s give one new row of
            // 2 instead of two rows.
            boolean isExitInWillUpdate = false;
            if ((!(isExitInDB)) && (!(updateQsDynamicObjects.isEmpty()))) {
              for (DynamicObject updateQsDo : updateQsDynamicObjects) {
                if ((!(userId.equals(updateQsDo.getLong("userid"))))
                    || (!(dataType.equals(updateQsDo.getString("datatype"))))
                    || (!(billType.equals(updateQsDo.getString("billtype")))))
                  continue;
                isExitInWillUpdate = true;
                int newCount = updateQsDo.getInt("quantitysum") + qsInfo.getQuantitysum();
                updateQsDo.set("quantitysum", Integer.valueOf(newCount));
                break;
              }
            }
            if ((isExitInDB) || (isExitInWillUpdate))
              continue;
            // No stored or queued match means a new row carrying the delta as its starting count.
            updateQsDynamicObjects.add(packQuantitySumObject(qsInfo));
          }
        } else {
          quantitySummaryInfos
              .forEach(quantitySummaryInfo -> updateQsDynamicObjects.add(packQuantitySumObject(quantitySummaryInfo)));
        }
      }
      // 先删再增
      else {
        // Replace mode runs the delete and the inserts in the same transaction, so a failed save
        // rolls back the delete too.
        QFilter[] filters = {new QFilter("userid", "in", userIds)};
        DeleteServiceHelper.delete("msg_quantitysum", filters);
        quantitySummaryInfos
            .forEach(quantitySummaryInfo -> updateQsDynamicObjects.add(packQuantitySumObject(quantitySummaryInfo)));
      }
      if (!(updateQsDynamicObjects.isEmpty())) {
        DynamicObject[] saveArray = new DynamicObject[updateQsDynamicObjects.size()];
        SaveServiceHelper.save(updateQsDynamicObjects.toArray(saveArray));
      }
    } catch (Exception e) {
      // Marks the new transaction for rollback. close in the finally block ends it either way.
      txHandle.markRollback();
      this.logger.error("MessageQuantitySummaryUtils UpdateDBQSError, andMessageIs:" +
          MessageUtils.getExceptionStacktrace(e));
    } finally {
      txHandle.close();
    }
  }

  /**
   * Builds an unsaved msg_quantitysum row; its updatedate is the time of packing.
   */
  private DynamicObject packQuantitySumObject(QuantitySummaryInfo quantitySummaryInfo) {
    DynamicObject qs = BusinessDataServiceHelper.newDynamicObject("msg_quantitysum");
    qs.set("userid", quantitySummaryInfo.getUserId());
    qs.set("datatype", quantitySummaryInfo.getDataType());
    qs.set("billtype", quantitySummaryInfo.getBillType());
    qs.set("quantitysum", Integer.valueOf(quantitySummaryInfo.getQuantitysum()));
    qs.set("updatedate", new Date());
    return qs;
  }

  /**
   * With isCompensation true it finds every user that has tohandle or handled rows and rebuilds
   * each one synchronously into table and cache. With false it only publishes a business message
   * asking for the same correction.
   */
  public void correctAllQuantitySummaryFromBizData(boolean isCompensation) {
    if (isCompensation) {
      // Grouping by user id returns each user once, so each is rebuilt once.
      String sql =
          "select fuserid userid from t_msg_quantitysum tmq where fdatatype in ('tohandle', 'handled') group by fuserid;";
      Set userIds = new HashSet();

      try {
        DataSet dataSet = DB.queryDataSet("correctAllQuantitySummaryFromBizData", DBRoute.workflow, sql,
            null);
        Throwable e = null;
        try {
          if (dataSet != null) {
            Iterator iter = dataSet.iterator();
            while (iter.hasNext()) {
              Row rcd = (Row) iter.next();
              userIds.add(rcd.getLong("userid"));
            }
          }
        } catch (Throwable e1) {
          e = e1;
          throw e1;
        } finally {
          if (dataSet != null) {
            // Hand-written form of try-with-resources: a close failure after an earlier error is
            // attached as suppressed instead of hiding that error.
            if (e != null) {
              try {
                dataSet.close();
              } catch (Throwable e1) {
                e.addSuppressed(e1);
              }
            } else {
              dataSet.close();
            }
          }
        }
      } catch (Exception e) {
        this.logger
            .error(String.format("correctAllQuantitySummaryFromBizData and sql[%s], message[%s]", new Object[] {sql,
                MessageUtils.getExceptionStacktrace(e)}));
      }
      // Non-positive ids are skipped. A failed query leaves the set empty and is only logged, so
      // nothing is rebuilt.
      if (!(userIds.isEmpty())) {
        long startDate = System.currentTimeMillis();
        for (Long userId : (Set<Long>) userIds) {
          if (userId.longValue() <= 0)
            continue;
          correctQuantitySummaryFromBizData(userId, Boolean.valueOf(true).booleanValue());
        }
        long endDate = System.currentTimeMillis();
      }
    } else {
      // The message carries only its type and no data, so the receiver corrects all users rather
      // than a list.
      MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
      messageBussinessInfo.setType(MessageBussinessInfo.Type.CORRECTAllQUANTITYSUMMARY.getNumber());
      messageBussinessInfo.setData(null);
      try {
        MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
      } catch (Exception e) {
        this.logger.error(String.format("correctAllQuantitySummaryFromBizData, message[%s]",
            new Object[] {MessageUtils.getExceptionStacktrace(e)}));
      }
    }
  }

  /**
   * Recounts one user and replaces that user's table rows with the result. An empty recount writes
   * nothing, so the old rows and cache stay as they were.
   */
  private List<QuantitySummaryInfo> correctQuantitySummaryFromBizData(Long userId, boolean updateCache) {
    List quantitySummaryInfos = getQuantitySummaryFromBizData(userId);
    if (!(quantitySummaryInfos.isEmpty())) {
      // 更新qst
      updateQuantitySummaryDB(quantitySummaryInfos, Boolean.valueOf(false).booleanValue());
      // 更新qs缓存
      if (updateCache) {
        JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
        MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
      }
    }
    return quantitySummaryInfos;
  }

  /**
   * Fills a fresh list from the business data of one user; the returned list is never null.
   */
  private List<QuantitySummaryInfo> getQuantitySummaryFromBizData(Long userId) {
    List quantitySummaryInfos = new ArrayList();
    MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId, quantitySummaryInfos);
    return quantitySummaryInfos;
  }

  /**
   * Groups infos by user into cache objects shaped userId, data {dataType: {billType: count}} and
   * hashCode. A repeated user/dataType/billType overwrites the earlier count instead of adding to
   * it.
   */
  private JSONArray db2CacheConverter(List<QuantitySummaryInfo> quantitySummaryInfos) {
    JSONArray quantitySummaryCacheDatas = new JSONArray();
    if ((quantitySummaryInfos == null) || (quantitySummaryInfos.isEmpty())) {
      return quantitySummaryCacheDatas;
    }
    for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
      Long userId = quantitySummaryInfo.getUserId();
      String dataType = quantitySummaryInfo.getDataType();
      String billType = quantitySummaryInfo.getBillType();
      int quantitySum = quantitySummaryInfo.getQuantitysum();
      boolean isUserNotExit = true;
      for (int i = 0; i < quantitySummaryCacheDatas.size(); ++i) {
        JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
        // Linear search for the user's object. Once it is found, the new bill type count goes into
        // the existing data type map or a new one.
        if (qsCache.getLong("userId").equals(userId)) {
          isUserNotExit = false;
          JSONObject dataCache = qsCache.getJSONObject("data");
          if (dataCache.containsKey(dataType)) {
            JSONObject dataTypeCache = dataCache.getJSONObject(dataType);
            dataTypeCache.put(billType, Integer.valueOf(quantitySum));
          } else {
            JSONObject dataTypeCache = new JSONObject();
            dataTypeCache.put(billType, Integer.valueOf(quantitySum));
            dataCache.put(dataType, dataTypeCache);
          }
          // The hash is refreshed from the serialized data map every time the map changes.
          qsCache.put("hashCode", Integer.valueOf(qsCache.getString("data").hashCode()));
        }
      }
      if (!(isUserNotExit))
        continue;
      // First info for a user starts a new object. For example, 7/tohandle/A/3 then 7/msg/X/2
      // gives one object whose data holds tohandle {A: 3} and msg {X: 2}.
      JSONObject qsCache = new JSONObject();
      qsCache.put("userId", userId);
      JSONObject dataCache = new JSONObject();
      JSONObject dataTypeCacheData = new JSONObject();
      dataTypeCacheData.put(billType, Integer.valueOf(quantitySum));
      dataCache.put(dataType, dataTypeCacheData);
      qsCache.put("data", dataCache);
      qsCache.put("hashCode", Integer.valueOf(qsCache.getString("data").hashCode()));
      quantitySummaryCacheDatas.add(qsCache);
    }

    return quantitySummaryCacheDatas;
  }

  /**
   * Reverse of db2CacheConverter: each data type / bill type pair in each cache object becomes one
   * info. An object with no data contributes nothing.
   */
  private List<QuantitySummaryInfo> cache2DBConverter(JSONArray quantitySummaryCacheDatas) {
    List quantitySummaryInfos = new ArrayList(quantitySummaryCacheDatas.size());
    if ((quantitySummaryCacheDatas == null) || (quantitySummaryCacheDatas.isEmpty())) {
      return quantitySummaryInfos;
    }
    for (int i = 0; i < quantitySummaryCacheDatas.size(); ++i) {
      JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
      JSONObject dataCache = qsCache.getJSONObject("data");
      Long userId = qsCache.getLong("userId");
      if ((dataCache == null) || dataCache.isEmpty())
        continue;
      Set<Map.Entry<String, Object>> dataSets = dataCache.entrySet();
      for (Map.Entry<String, Object> dataEntry : dataSets) {
        String dataType = dataEntry.getKey();

        JSONObject dataTypeCache = dataCache.getJSONObject(dataType);
        if ((dataTypeCache == null) || (dataTypeCache.isEmpty()))
          continue;
        Set<Map.Entry<String, Object>> dataTypeSets = dataTypeCache.entrySet();
        for (Map.Entry<String, Object> dataTypeEntry : dataTypeSets) {
          String billType = dataTypeEntry.getKey();
          int quantitySum = dataTypeCache.getIntValue(billType);
          QuantitySummaryInfo qsInfo =
              new QuantitySummaryInfo(userId, dataType, billType, quantitySum);
          quantitySummaryInfos.add(qsInfo);
        }
      }

    }

    return quantitySummaryInfos;
  }

  /**
   * Only tohandle and msg deltas can change the badge, so users with no such delta are not pushed
   * at all.
   */
  private void updateUserAvatarBadge(List<QuantitySummaryInfo> quantitySummaryInfos) {
    Map userQsImmapping = new HashMap();
    quantitySummaryInfos.forEach(quantitySummaryInfo -> {
      String dataType = quantitySummaryInfo.getDataType();
      Long userId = quantitySummaryInfo.getUserId();
      // The grouped lists are not summed. The inner overload re-reads each user's stored totals
      // and only checks that this map is non-null.
      if (("tohandle".equals(dataType)) || ("msg".equals(dataType))) {
        if (userQsImmapping.containsKey(userId)) {
          ((List) userQsImmapping.get(userId)).add(quantitySummaryInfo);
        } else {
          List qs = new ArrayList();
          qs.add(quantitySummaryInfo);
          userQsImmapping.put(userId, qs);
        }
      }
    });
    if (userQsImmapping.isEmpty()) {
      return;
    }
    try {
      // With a no-code licence it also publishes an event carrying the affected user ids for the
      // wf_nocodeflow entity. Errors there are logged and do not stop the badge push below.
      boolean hasNoCodeFlow = NoCodeFlowUtil.hasNoCodeLicense();
      if (hasNoCodeFlow) {
        Map param = new HashMap();
        param.put("userIds", userQsImmapping.keySet());
        String entityNumber = "wf_nocodeflow";
        param.put("entityNumber", entityNumber);
        MessageEventListenerUtils.subscribeMsgResult("*",
            "wf_nocodeflow",
            MessageEventType.UPDATENOCODEFLOWUSERAVATARBADGE, null, param);
      }
    } catch (Exception e) {
      this.logger.debug("updateNoCodeFlowUserAvatarBadge is error :" + WfUtils.getExceptionStacktrace(e));
    }
    // The configuration filter may remove some or all users; an empty result ends the method with
    // nothing pushed.
    Set userIds = filterUserAvtarBadge(userQsImmapping.keySet());
    if (userIds.isEmpty()) {
      return;
    } else {
      updateUserAvatarBadge(userIds, userQsImmapping);

    }
  }

  /**
   * A null set or more than 1000 users pushes nothing.
   */
  private void updateUserAvatarBadge(Set<Long> userIds, Map<Long, List<QuantitySummaryInfo>> userQsImmapping) {
    if ((userIds == null) || (userIds.size() > 1000))
      return;
    // 查询个人配置是否新门户
    String accountId = RequestContext.get().getAccountId();
    for (Long userId : userIds) {
      // The portal choice decides the frontend key and offsets used in pushUserAvatarBadge.
      boolean isUseNewPortal = NewPortalService.isPersonalSettingNewPortal(userId, accountId);
      // 用户消息角标更新
      long count = 0L;
      // Reads totals through the badge path, so only menu-configured types count and a cache miss
      // fills the cache. For example, tohandle 4 and msg 3 give a badge of 7.
      List<QuantitySummaryInfo> quantitySummaryInfos = getMsgQuantitySummary(userId, "userAvatarBadge");

      for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
        String dataType = quantitySummaryInfo.getDataType();
        if ((!("tohandle".equals(dataType))) && (!("msg".equals(dataType))))
          continue;
        count += quantitySummaryInfo.getQuantitysum();
      }
      // Negative totals are never pushed. Totals above 100 are skipped only when called with a
      // delta mapping; the public overload passes null and pushes any non-negative total.
      if ((count < 0L) || ((userQsImmapping != null)
              && (count > 100L))) {
        this.logger.debug(String.format("user of [%s] count is [%s], stop push", new Object[] {userId, Long.valueOf(count)}));
        continue;
      }

      pushUserAvatarBadge(userId, count, isUseNewPortal);
    }
  }

  public void updateUserAvatarBadge(Set<Long> userIds) {
    updateUserAvatarBadge(userIds, null);
  }

  /**
   * Sends an InvokeControlMethod action over WebSocket that calls setBadgeInfo on the user's icon
   * control. The horizontal offset widens with the digit count: 5 gives -5/-3, 42 gives -12/-9,
   * and 150 gives -16/-16 (old/new portal).
   */
  private void pushUserAvatarBadge(Long userId, long count, boolean isUseNewPortal) {
    // 按数字位数调整角标偏移
    int rightSize = -5;
    int bellRightSize = -3;
    if ((count >= 10L) && (count < 100L)) {
      rightSize = -12;
      bellRightSize = -9;
    } else if (count >= 100L) {
      rightSize = -16;
      bellRightSize = -16;
    }
    Map badgeOptions = new HashMap();
    badgeOptions.put("dot",
        Boolean.valueOf(false));
    // 角标偏移
    badgeOptions.put("offset", new Integer[] {Integer.valueOf(-6), Integer.valueOf(-12)});
    // 最大值
    badgeOptions.put("overflowCount", Integer.valueOf(99));
    badgeOptions.put("showZero", Boolean.valueOf(false));
    List argList = new ArrayList();
    argList.add(badgeOptions);
    Map methodCall = new HashMap();
    methodCall.put("args",
        argList);
    // 设置前端key
    String sign;
    if (isUseNewPortal)
      sign = "taskandmsg";
    else
      sign = "usericon";
    methodCall.put("key", sign);
    methodCall.put(
        "methodname",
        "setBadgeInfo");
    List param = new ArrayList();
    param.add(methodCall);
    // Takes back the same map already placed in param, so the count and offset set below travel
    // with the call.
    badgeOptions = (Map) ((List) ((Map) param.get(0)).get(
        "args"))
        .get(0);
    // 更新消息数
    badgeOptions.put("count", Long.valueOf(count));
    // The initial offset of -6, -12 is always replaced here: the new portal uses 0 and
    // bellRightSize, the old portal uses -6 and rightSize.
    Integer[] offset;
    if (isUseNewPortal) {
      // 新门户偏移
      offset = new Integer[] {Integer.valueOf(0), Integer.valueOf(bellRightSize)};
    } else {
      // 旧门户偏移
      offset = new Integer[] {Integer.valueOf(-6), Integer.valueOf(rightSize)};
    }
    badgeOptions.put("offset",
        offset);
    List userArray = new ArrayList();
    userArray.add(String.valueOf(userId));
    if (WfConfigurationUtil.isMonitorLogEnable()) {
      this.logger.info("pushUserAvatarBadge:param={},userArray={}", JSONObject.toJSONString(param),
          userArray);
    }
    PushServiceHelper.sendWebSocketAction("InvokeControlMethod", param, userArray);
  }

  /**
   * The msg.disableUserAvatarBadge setting decides who gets badges: true blocks everyone, false
   * blocks nobody, and anything else is read as a comma list of user ids to exclude. A missing or
   * empty setting keeps all users.
   */
  private Set<Long> filterUserAvtarBadge(Set<Long> userIds) {
    Set userIdsAfterFilter = userIds;
    try {
      this.logger.debug(String.format("disableUserAvatarBadge userId original [%s]", new Object[] {userIds.toString()}));
      QFilter qs = new QFilter("key", "=", "msg.disableUserAvatarBadge");
      DynamicObject ret =
          BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", "value", new QFilter[] {qs});
      if (ret != null) {
        String value = ret.getString("value");
        if (WfUtils.isNotEmpty(value))
          if ("true".equalsIgnoreCase(value)) {
            // The loop below fills a new empty set, so if an id fails to parse, the exception is
            // logged and that empty set is returned, and no badge is pushed.
            userIdsAfterFilter = new HashSet();
          } else if ("false".equalsIgnoreCase(value)) {
            userIdsAfterFilter = userIds;
          } else {
            // For example, a setting of 5,9 with users {5, 7} keeps only 7. Entries are not
            // trimmed, so a space next to a comma fails parsing.
            userIdsAfterFilter = new HashSet();
            List uids = new ArrayList(value.split(",").length);
            for (String uid : value.split(","))
              uids.add(Long.valueOf(uid));
            for (Long userId : userIds)
              if (!(uids.contains(userId)))
                userIdsAfterFilter.add(userId);
          }
      }
    } catch (Exception e) {
      this.logger.info("disableUserAvatarBadge function has exception:", WfUtils.getExceptionStacktrace(e));
    }
    return userIdsAfterFilter;
  }

  /**
   * Reads msg.quantitySummaryTraceUserIds as trimmed comma-separated ids. A bad entry is logged
   * and the ids parsed before it are kept.
   */
  private List<Long> getQuantitySummaryTraceUserIds() {
    List traceUserIds = new ArrayList();

    try {
      QFilter qs = new QFilter("key", "=", "msg.quantitySummaryTraceUserIds");

      DynamicObject ret =
          BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", "value", new QFilter[] {qs});
      if (ret != null) {
        String uIds = ret.getString("value");
        if (WfUtils.isNotEmpty(uIds)) {
          for (String s : uIds.split(","))
            traceUserIds.add(Long.valueOf(s.trim()));
        }
      }
    } catch (Exception e) {
      this.logger.info("update qsInfos function has exception:",
          WfUtils.getExceptionStacktrace(e));
    }
    return traceUserIds;
  }

  /**
   * Turns one identity-link event into to-handle, owner and custom-folder deltas and stores them
   * on the command context. Links without a task are ignored.
   */
  public void gatherQuantitySummaryInfosFromIdentityLink(IdentityLinkEntity identityLinkEntity,
                                                         ActivitiEventType eventType) {

    if (WfUtils.isEmpty(identityLinkEntity.getTaskId())) {
      return;
    }

    TaskEntity taskEntity = identityLinkEntity.getTask();
    Object taskComplate = taskEntity.getTransientVariable("syncTaskComplete");
    // A hidden task is counted only after the syncTaskComplete transient variable is set, or for a
    // coordinate link on a YunzhijiaTask or SSCApprove task.
    if ((taskComplate == null) && (!(taskEntity.isDisplay()))) {
      boolean isCoordinate = (("YunzhijiaTask".equals(taskEntity.getCategory()))
          || ("SSCApprove".equals(taskEntity.getCategory())))
          && ("coordinate".equals(identityLinkEntity.getType()));
      if (!(isCoordinate)) {
        return;
      }

    }

    List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList();

    // An update is handled as old-versus-new values from the modify records. Create and delete
    // produce PLUS or MINUS for the link's current state.
    if (ActivitiEventType.ENTITY_UPDATED == eventType) {
      Map records = identityLinkEntity.getAttributesModifyRecords();
      // 1.根据userID变更情况 gather qs 信息
      gatherInfosByUserId(identityLinkEntity, taskEntity, records, quantitySummaryInfos);
      // Owner counts are pc-only, so a mobile task keeps only the user-based deltas.
      if (!("mobile".equalsIgnoreCase(taskEntity.getEndType())))
        // 2.根据ownerID变更情况 制造qs 信息
        gatherInfosByOwnerId(identityLinkEntity, taskEntity, records, quantitySummaryInfos);
    } else {
      // Any event other than create or update counts as removal. Counted links must have a
      // composite task id of 0, and that value must not be null.
      QuantitySummary quantitySummary =
          ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
      // 1.可见且非关联任务的参与人，统计待办增减
      if ((identityLinkEntity.isDisplay())
          && (identityLinkEntity.getCompositeTaskId().longValue() == 0L)) {
        Long userId = identityLinkEntity.getUserId();

        addPcToHandleSummaryInfos(quantitySummaryInfos, userId, quantitySummary, taskEntity,
            identityLinkEntity);

        addMobileToHandleSummaryInfos(quantitySummaryInfos, userId, quantitySummary, taskEntity,
            identityLinkEntity);
      }

      // 2 pc端代理、转交、加签时统计原处理人的数量
      if ((identityLinkEntity.getCompositeTaskId().longValue() == 0L)
          && (isPcEndType(identityLinkEntity))) {
        // Owner counts apply only to pc links: a delegated link counts under delegate; a
        // participant or coordinate link counts under transfer for the owner. A link of any other
        // type adds nothing.
        Long ownerId = identityLinkEntity.getOwnerId();
        if (WfUtils.isNotEmpty(ownerId))
          if (WfUtils.isNotEmpty(identityLinkEntity.getDelegateId())) {
            quantitySummaryInfos
                .add(wrapQuantitySummary(ownerId, "delegate", "delegate",
                    quantitySummary));
          } else if ("participant".equals(identityLinkEntity.getType())) {
            quantitySummaryInfos
                .add(wrapQuantitySummary(ownerId, "transfer", "transfer",
                    quantitySummary));

            // Deleting a transferred participant also lowers the transfer count of every earlier
            // transferrer of the task. Coordinate links do this on both create and delete.
            if (ActivitiEventType.ENTITY_DELETED == eventType)
              gatherInfosOfTransfer(quantitySummaryInfos, taskEntity, ownerId, quantitySummary);
          } else if ("coordinate".equals(identityLinkEntity.getType())) {
            quantitySummaryInfos
                .add(wrapQuantitySummary(ownerId, "transfer", "transfer",
                    quantitySummary));

            gatherInfosOfTransfer(quantitySummaryInfos, taskEntity, ownerId, quantitySummary);
          }
      }
      // 3 pc端可见参与人的自定义分组数量
      if ((identityLinkEntity.isDisplay())
          && (identityLinkEntity.getCompositeTaskId().longValue() == 0L)
          && (isPcEndType(identityLinkEntity))) {
        // The map carries the delta's numeric value per user so gatherInfosOfCustomFile can
        // rebuild PLUS or MINUS per folder row.
        Map immapping = new HashMap();
        immapping.put(identityLinkEntity.getUserId(), Integer.valueOf(quantitySummary.getValue()));
        gatherInfosOfCustomFile(quantitySummaryInfos, taskEntity.getId(), immapping);
      }
    }

    storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
  }

  /**
   * Gives each owner found in the task's non-admin transfer logs the same delta under dataType,
   * except the owner already counted by the caller. Each log row adds its own delta, so an owner
   * appearing twice is counted twice.
   */
  private void gatherInfosOfTransfer(List<QuantitySummaryInfo> quantitySummaryInfos, Long taskId,
                                     Long ownerId, QuantitySummary quantitySummary, String dataType) {
    List<TaskHandleLogEntity> userTaskTransferLogs;
    TaskHandleLogEntityManager taskHandleLogEntityManager =
        Context.getCommandContext().getTaskHandleLogEntityManager();
    QFilter f1 = new QFilter("taskid", "=", taskId);
    QFilter f3 = new QFilter("type", "=", "transfer");
    QFilter f4 = new QFilter("isadminforward", "=", "0");
    userTaskTransferLogs =
        taskHandleLogEntityManager.findByQueryFilters(new QFilter[] {f1, f3, f4});

    if ((userTaskTransferLogs != null) && (!(userTaskTransferLogs.isEmpty()))) {
      for (TaskHandleLogEntity taskHandleLogEntity : userTaskTransferLogs) {
        if (taskHandleLogEntity.getOwnerId().equals(ownerId))
          continue;
        quantitySummaryInfos
            .add(wrapQuantitySummary(taskHandleLogEntity.getOwnerId(), dataType, dataType,
                quantitySummary));
      }
    }
  }

  /**
   * Open-task variant: counts under transfer.
   */
  private void gatherInfosOfTransfer(List<QuantitySummaryInfo> quantitySummaryInfos,
                                     TaskEntity taskEntity, Long ownerId, QuantitySummary quantitySummary) {
    gatherInfosOfTransfer(quantitySummaryInfos, taskEntity.getId(), ownerId, quantitySummary,
        "transfer");
  }

  /**
   * Each folder rule the user placed this task in gets a delta with the rule id as bill type. A
   * single user is queried with = instead of in.
   */
  private void gatherInfosOfCustomFile(List<QuantitySummaryInfo> quantitySummaryInfos, Long taskId,
                                       Map<Long, Integer> immapping, String dataType) {
    Set<Long> userIds = immapping.keySet();
    RuleTaskRelationEntityManager ruleTaskRelationEntityManager =
        Context.getCommandContext().getRuleTaskRelationEntityManager();
    QFilter f1 = new QFilter("taskid", "=", taskId);
    QFilter f2 = new QFilter("ruletype", "=", "folder");
    QFilter f3 = new QFilter("userid", "in", userIds);
    if (userIds.size() == 1)
      f3 = new QFilter("userid", "=", userIds.iterator().next());
    List<RuleTaskRelationEntity> rtRelationEntities = ruleTaskRelationEntityManager
        .findByQueryFilters(new QFilter[] {f1, f2, f3});

    if ((rtRelationEntities != null) && (!(rtRelationEntities.isEmpty())))
      for (RuleTaskRelationEntity rtRelationEntity : rtRelationEntities) {
        Long ruleid = rtRelationEntity.getRuleid();
        Long userId = rtRelationEntity.getUserid();
        // The sign is PLUS only when the mapped value equals PLUS's value; any other value becomes
        // MINUS.
        QuantitySummary quantitySummary =
            (immapping.get(userId).intValue() == QuantitySummary.PLUS.getValue())
                ? QuantitySummary.PLUS
                : QuantitySummary.MINUS;

        quantitySummaryInfos
            .add(wrapQuantitySummary(userId, dataType, String.valueOf(ruleid), quantitySummary));
      }
  }

  /**
   * Custom counts for open tasks.
   */
  private void gatherInfosOfCustomFile(List<QuantitySummaryInfo> quantitySummaryInfos, Long taskId,
                                       Map<Long, Integer> immapping) {
    gatherInfosOfCustomFile(quantitySummaryInfos, taskId, immapping, "custom");
  }

  /**
   * Custom counts for handled (historic) tasks.
   */
  private void gatherInfosOfCustomFileHandled(List<QuantitySummaryInfo> quantitySummaryInfos, Long taskId,
                                              Map<Long, Integer> immapping) {
    gatherInfosOfCustomFile(quantitySummaryInfos, taskId, immapping, "customhandled");
  }

  /**
   * Mirrors the identity-link logic for the handled side, driven by historic comments.
   * Suggestions, hidden comments and automatic executions are skipped.
   */
  public void gatherQuantitySummaryInfosFromHiComment(CommentEntity commentEntity, ActivitiEventType eventType) {
    if ("suggestion".equalsIgnoreCase(commentEntity.getType()))
      return;
    QuantitySummary quantitySummary =
        ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;

    boolean hitaskDisplay = commentEntity.isDisplay();
    String hitaskExecutionType = commentEntity.getExecutionType();
    String hitaskEndType = commentEntity.getEndType();
    // A missing user or bill type skips everything, including the store call, so no deltas leave
    // this method.
    if ((!(hitaskDisplay)) || ("byAuto".equalsIgnoreCase(hitaskExecutionType)))
      return;
    Long userId = commentEntity.getUserId();
    String billType = commentEntity.getBillType();

    List quantitySummaryInfos = new ArrayList();
    if ((WfUtils.isNotEmpty(userId)) && (WfUtils.isNotEmpty(billType))) {
      addPcHandledSummaryInfos(quantitySummaryInfos, commentEntity, userId, billType,
          quantitySummary);
      addMobileHandledSummaryInfos(quantitySummaryInfos, commentEntity, userId, billType,
          quantitySummary);
      // pc端代理、转交、加签时统计原处理人的已处理数量
      Long taskId = commentEntity.getTaskId();
      QFilter q1 = new QFilter("taskid", "=", commentEntity.getTaskId());
      QFilter q2 = new QFilter("userid", "=", userId);
      // The participant is read from the historic table, because the task may already be gone from
      // the runtime tables.
      DynamicObject identityLinkDyn =
          QueryServiceHelper.queryOne("wf_hiparticipant", "id,compositetaskid,ownerid,delegateid,type,display,userid", new QFilter[] {q1, q2});

      if (identityLinkDyn != null) {
        HistoricIdentityLinkEntityImpl hiIdentityLinkEntity =
            new HistoricIdentityLinkEntityImpl(identityLinkDyn);

        // Uses the comment's end type rather than the participant's for the pc check. Otherwise it
        // follows the same delegate, participant and coordinate split, under the handled data
        // types.
        if ((hiIdentityLinkEntity.getCompositeTaskId().longValue() == 0L)
            && (isPcEndType(hitaskEndType))) {
          Long ownerId = hiIdentityLinkEntity.getOwnerId();
          if (WfUtils.isNotEmpty(ownerId))
            if (WfUtils.isNotEmpty(hiIdentityLinkEntity.getDelegateId())) {
              quantitySummaryInfos
                  .add(wrapQuantitySummary(ownerId, "delegatehandled", "delegatehandled", quantitySummary));
            } else if ("participant".equals(hiIdentityLinkEntity.getType())) {
              quantitySummaryInfos
                  .add(wrapQuantitySummary(ownerId, "transferhandled", "transferhandled", quantitySummary));

              // As with open tasks, earlier transferrers lose handled-transfer only on delete for
              // participants, but on any event for coordinate links.
              if (ActivitiEventType.ENTITY_DELETED == eventType)
                gatherInfosOfTransfer(quantitySummaryInfos, taskId, ownerId, quantitySummary, "transferhandled");
            } else if ("coordinate".equals(hiIdentityLinkEntity.getType())) {
              quantitySummaryInfos
                  .add(wrapQuantitySummary(ownerId, "transferhandled", "transferhandled", quantitySummary));

              gatherInfosOfTransfer(quantitySummaryInfos, taskId, ownerId, quantitySummary, "transferhandled");
            }
        }
        // 3 pc端可见参与人的自定义分组已处理数量
        if ((hiIdentityLinkEntity.isDisplay())
            && (hiIdentityLinkEntity.getCompositeTaskId().longValue() == 0L)
            && (isPcEndType(hitaskEndType))) {
          Map immapping = new HashMap();
          immapping.put(hiIdentityLinkEntity.getUserId(), Integer.valueOf(quantitySummary.getValue()));
          gatherInfosOfCustomFileHandled(quantitySummaryInfos, taskId, immapping);
        }
      }
      storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
    }
  }

  /**
   * Single folder relation event: counts under custom only when the task still exists, is not
   * mobile, and the user has a displayed, non-composite link on it.
   */
  public void gatherQuantitySummaryInfosFromRuleTaskRelation(RuleTaskRelationEntity ruleTaskRelationEntity,
                                                             ActivitiEventType eventType) {
    if (!("folder".equalsIgnoreCase(ruleTaskRelationEntity.getRuletype())))
      return;
    QuantitySummary quantitySummary =
        ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
    TaskEntityManager taskEntityManager = Context.getCommandContext().getTaskEntityManager();
    TaskEntity taskEntity = taskEntityManager.findById(ruleTaskRelationEntity.getTaskid());
    if (taskEntity == null) {
      this.logger
          .debug(String.format("EntityCreateListener_rtrealtion[%s] exist and taskentity gone when event[%s]",
              new Object[] {ruleTaskRelationEntity.getId(), eventType.getName()}));

      return;
    }

    if ("mobile".equalsIgnoreCase(taskEntity.getEndType()))
      return;
    // A hidden task counts only after updateQuantitySummaryDone is set as a transient variable on
    // it.
    if (!(taskEntity.isDisplay())) {
      Object updateQsDone = taskEntity.getTransientVariable("updateQuantitySummaryDone");
      if (updateQsDone == null)
        return;
    }
    boolean isIdentityLinkExist = Boolean.valueOf(false).booleanValue();
    Long userId = ruleTaskRelationEntity.getUserid();
    List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();

    // Stops at the first matching link, so one relation yields at most one delta even when the
    // user has several links.
    for (IdentityLinkEntity identityLinkEntity : identityLinks) {
      if ((!(userId.equals(identityLinkEntity.getUserId()))) || (!(identityLinkEntity.isDisplay()))
          || (identityLinkEntity.getCompositeTaskId().longValue() != 0L))
        continue;
      isIdentityLinkExist = Boolean.valueOf(true).booleanValue();
      break;
    }

    if (isIdentityLinkExist) {
      Long ruleId = ruleTaskRelationEntity.getRuleid();
      QuantitySummaryInfo quantitySummaryInfo =
          wrapQuantitySummary(userId, "custom", String.valueOf(ruleId), quantitySummary);

      storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
    }
  }

  /**
   * Batch form. referenceData supplies tasks (id to TaskEntity), taskToParticipant (task id to
   * user ids) and hitasks (historic tasks), so no per-relation queries are needed. referenceData
   * must not be null.
   */
  public void gatherQuantitySummaryInfosFromRuleTaskRelations(
                                                              RuleTaskRelationEntity[] ruleTaskRelationEntities, ActivitiEventType eventType,
                                                              Map<String, Object> referenceData) {
    if ((ruleTaskRelationEntities == null) || (ruleTaskRelationEntities.length == 0)) {
      return;
    }
    QuantitySummary quantitySummary =
        ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
    // Missing or empty maps make every lookup miss; the relation then falls through to the
    // historic-task branch.
    Map taskEntities = (Map) referenceData.get("tasks");
    Map taskToParticipant = (Map) referenceData.get("taskToParticipant");
    for (RuleTaskRelationEntity ruleTaskRelationEntity : ruleTaskRelationEntities) {
      if (!("folder".equalsIgnoreCase(ruleTaskRelationEntity.getRuletype())))
        continue;
      TaskEntity taskEntity =
          (TaskEntity) getObjectFirstCached(ruleTaskRelationEntity.getTaskid(), taskEntities);
      if (taskEntity == null) {
        this.logger
            .debug(String.format("EntityCreateListener_rtrealtion[%s] exist and taskentity gone when event[%s]",
                new Object[] {ruleTaskRelationEntity.getId(), eventType.getName()}));

        // A task found only among historic tasks counts under customhandled, because it has
        // already been handled.
        Map hiTaskEntities = (Map) referenceData.get("hitasks");
        if ((hiTaskEntities != null)
            && (hiTaskEntities.get(ruleTaskRelationEntity.getTaskid()) != null)) {
          Long ruleId = ruleTaskRelationEntity.getRuleid();
          QuantitySummaryInfo quantitySummaryInfo =
              wrapQuantitySummary(ruleTaskRelationEntity.getUserid(), "customhandled",
                  String.valueOf(ruleId), quantitySummary);

          storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
        }
      } else {
        if ("mobile".equalsIgnoreCase(taskEntity.getEndType()))
          continue;
        Long userId = ruleTaskRelationEntity.getUserid();
        boolean isIdentityLinkExist = false;

        // Membership comes only from taskToParticipant; a task absent there is treated as having
        // no participant.
        if ((taskToParticipant != null)
            && (taskToParticipant.containsKey(ruleTaskRelationEntity.getTaskid()))) {
          List idExistTaskIds =
              (List) taskToParticipant.get(ruleTaskRelationEntity.getTaskid());
          isIdentityLinkExist = (idExistTaskIds == null)
              ? Boolean.valueOf(false).booleanValue()
              : idExistTaskIds.contains(userId);
        }
        if (isIdentityLinkExist) {
          Long ruleId = ruleTaskRelationEntity.getRuleid();
          QuantitySummaryInfo quantitySummaryInfo =
              wrapQuantitySummary(userId, "custom", String.valueOf(ruleId), quantitySummary);

          storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty map. The cast to T is unchecked, so the caller's declared
   * type must match the stored entity.
   */
  private <T extends Entity> T getObjectFirstCached(Long pkId, Map<Long, TaskEntity> cachedEntities) {
    T result = null;
    if ((cachedEntities != null) && (!(cachedEntities.isEmpty())))
      result = (T) cachedEntities.get(pkId);
    return result;
  }

  /**
   * Counts transfer deltas for task handle logs. It handles only non-admin transfer logs, and
   * outside coordinate tasks only during a multi-level transfer marked in LocalVariables.
   */
  public void gatherQuantitySummaryInfosFromTaskHandleLog(TaskHandleLogEntity taskHandleLogEntity, ActivitiEventType eventType) {

    if ((taskHandleLogEntity.getIsadminforward())
        || (!("transfer".equals(taskHandleLogEntity.getType())))) {
      return;
    }
    if (!("coordinateTask".equals(taskHandleLogEntity.getScenes()))) {
      if (LocalVariables.get() == null)
        return;
      if (WfUtils.isEmpty(
          LocalVariables.get().getParams().get("isMultiLevelTransfer")))
        return;
    }
    Long taskId = taskHandleLogEntity.getTaskId();
    CommandContext commandContext = Context.getCommandContext();
    TaskEntity taskEntity = commandContext.getTaskEntityManager()
        .findById(taskId);
    // Hidden and mobile tasks never carry transfer counts.
    if (!(taskEntity.isDisplay()))
      return;

    if ("mobile".equalsIgnoreCase(taskEntity.getEndType()))
      return;
    QuantitySummaryInfo quantitySummaryInfo = null;
    Long ownerId = taskHandleLogEntity.getOwnerId();
    Long assigneeid = taskHandleLogEntity.getAssigneeid();
    QuantitySummary quantitySummary =
        ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;

    // On create in the plain task scene the owner gains a transfer. In other scenes this happens
    // only if the owner has a coordinate link flagged deleted and non-composite. The true argument
    // passed to the lookup is kept as is.
    if (ActivitiEventType.ENTITY_CREATED == eventType)
      if ("task".equals(taskHandleLogEntity.getScenes())) {
        quantitySummaryInfo =
            wrapQuantitySummary(ownerId, "transfer", "transfer",
                quantitySummary);
      } else {
        QFilter f1 = new QFilter("taskid", "=", taskId);
        QFilter f2 = new QFilter("userid", "=", ownerId);
        QFilter f3 = new QFilter("type", "=", "coordinate");
        // Checks for the owner's removed coordinate link on this task before counting the
        // transfer.
        List<IdentityLinkEntity> identityLinkEntities = commandContext
            .getIdentityLinkEntityManager()
            .findByQueryFilters(new QFilter[] {f1, f2, f3}, true);

        if ((identityLinkEntities != null) && (!(identityLinkEntities.isEmpty()))) {
          for (IdentityLinkEntity identityLinkEntity : identityLinkEntities)
            if ((identityLinkEntity.isDeleted())
                && (identityLinkEntity.getCompositeTaskId().longValue() == 0L))
              quantitySummaryInfo =
                  wrapQuantitySummary(ownerId, "transfer", "transfer", quantitySummary);
        }
      }
    else {
      // On delete the owner loses a transfer only if the assignee still has a non-composite
      // coordinate link. Several matches still yield one delta, because each overwrites the same
      // variable.
      QFilter f1 = new QFilter("taskid", "=", taskId);
      QFilter f2 = new QFilter("userid", "=", assigneeid);
      QFilter f3 = new QFilter("type", "=", "coordinate");
      List<IdentityLinkEntity> identityLinkEntities = commandContext
          .getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {f1, f2, f3});

      if ((identityLinkEntities != null) && (!(identityLinkEntities.isEmpty()))) {
        for (IdentityLinkEntity identityLinkEntity : identityLinkEntities)
          if (identityLinkEntity.getCompositeTaskId().longValue() == 0L)
            quantitySummaryInfo =
                wrapQuantitySummary(ownerId, "transfer", "transfer", quantitySummary);
      }
    }
    if (quantitySummaryInfo != null)
      storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
  }

  /**
   * A link is counted when display is true and the composite task id is 0. Old values come from
   * the modify records, falling back to current values when a field did not change.
   */
  private void gatherInfosByUserId(IdentityLinkEntity identityLinkEntity, TaskEntity taskEntity,
                                   Map<String, AttributeModifyRecord> records, List<QuantitySummaryInfo> quantitySummaryInfos) {
    boolean newIsDisplay = identityLinkEntity.isDisplay();
    boolean oldIsDisplay;
    if (records.get("display") == null)
      oldIsDisplay = identityLinkEntity.isDisplay();
    else {
      oldIsDisplay = ((Boolean) records.get("display").getOldValue()).booleanValue();
    }
    Long newCompositeTaskId = identityLinkEntity.getCompositeTaskId();
    Long oldCompositeTaskId;
    if (records.get("compositetaskid") == null)
      oldCompositeTaskId = identityLinkEntity.getCompositeTaskId();
    else {
      oldCompositeTaskId = (Long) records.get("compositetaskid").getOldValue();
    }
    // Same user: counted to uncounted gives MINUS, uncounted to counted gives PLUS, and no change
    // in counted state gives nothing.
    if (records.get("userid") == null) {
      Long userId = identityLinkEntity.getUserId();

      if ((oldIsDisplay)
          && (oldCompositeTaskId.longValue() == 0L)
          && ((!(newIsDisplay)) || (newCompositeTaskId.longValue() != 0L))) {
        minusPcToHandle(quantitySummaryInfos, userId, taskEntity, identityLinkEntity);
        minusMobileToHandle(quantitySummaryInfos, userId, taskEntity, identityLinkEntity);
      } else if (((!(oldIsDisplay)) || (oldCompositeTaskId.longValue() != 0L))
          && (newIsDisplay) && (newCompositeTaskId.longValue() == 0L)) {
        plusPcToHandle(quantitySummaryInfos, userId, taskEntity, identityLinkEntity);
        plusMobileToHandle(quantitySummaryInfos, userId, taskEntity, identityLinkEntity);
      }

      return;
    }

    // Reassigned user: for example, from user 5 to user 9 with both counted gives -1 for 5 and +1
    // for 9, on pc, mobile or both, depending on the end type.
    AttributeModifyRecord userIdModifyRecord = records.get("userid");
    Long oldUserId = (Long) userIdModifyRecord.getOldValue();
    if ((oldIsDisplay) && (oldCompositeTaskId.longValue() == 0L)) {
      minusPcToHandle(quantitySummaryInfos, oldUserId, taskEntity, identityLinkEntity);
      minusMobileToHandle(quantitySummaryInfos, oldUserId, taskEntity, identityLinkEntity);
    }
    Long userId = identityLinkEntity.getUserId();
    if ((newIsDisplay) && (newCompositeTaskId.longValue() == 0L)) {
      plusPcToHandle(quantitySummaryInfos, userId, taskEntity, identityLinkEntity);
      plusMobileToHandle(quantitySummaryInfos, userId, taskEntity, identityLinkEntity);
    }
  }

  private void minusMobileToHandle(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId,
                                   TaskEntity taskEntity, IdentityLinkEntity identityLinkEntity) {
    addMobileToHandleSummaryInfos(quantitySummaryInfos, userId, QuantitySummary.MINUS, taskEntity,
        identityLinkEntity);
  }

  private void plusMobileToHandle(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId, TaskEntity taskEntity,
                                  IdentityLinkEntity identityLinkEntity) {
    addMobileToHandleSummaryInfos(quantitySummaryInfos, userId, QuantitySummary.PLUS, taskEntity,
        identityLinkEntity);
  }

  /**
   * Mobile to-handle counts go to the tohandlemobile type, using the task's bill type.
   */
  private void addMobileToHandleSummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId,
                                             QuantitySummary quantitySummary, TaskEntity taskEntity, IdentityLinkEntity identityLinkEntity) {
    if (isMobileEndType(identityLinkEntity)) {
      addQuantitySummaryInfos(quantitySummaryInfos, userId, "tohandlemobile",
          taskEntity.getBillType(), quantitySummary, taskEntity, identityLinkEntity);
    }
  }

  private void minusPcToHandle(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId, TaskEntity taskEntity,
                               IdentityLinkEntity identityLinkEntity) {
    addPcToHandleSummaryInfos(quantitySummaryInfos, userId, QuantitySummary.MINUS, taskEntity,
        identityLinkEntity);
  }

  private void plusPcToHandle(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId, TaskEntity taskEntity,
                              IdentityLinkEntity identityLinkEntity) {
    addPcToHandleSummaryInfos(quantitySummaryInfos, userId, QuantitySummary.PLUS, taskEntity,
        identityLinkEntity);
  }

  /**
   * Pc to-handle counts go to the tohandle type and so get an id record from
   * wrapTaskQuantitySummary.
   */
  private void addPcToHandleSummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId,
                                         QuantitySummary quantitySummary, TaskEntity taskEntity, IdentityLinkEntity identityLinkEntity) {
    if (isPcEndType(identityLinkEntity)) {
      addQuantitySummaryInfos(quantitySummaryInfos, userId, "tohandle", taskEntity.getBillType(),
          quantitySummary, taskEntity, identityLinkEntity);
    }
  }

  /**
   * Handled counts use the bill type carried by the comment.
   */
  private void addPcHandledSummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos,
                                        CommentEntity commentEntity, Long userId, String billType, QuantitySummary quantitySummary) {
    if (isPcEndType(commentEntity.getEndType())) {
      quantitySummaryInfos.add(wrapQuantitySummary(userId, "handled", billType, quantitySummary));
    }
  }

  private void addMobileHandledSummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos,
                                            CommentEntity commentEntity, Long userId, String billType, QuantitySummary quantitySummary) {
    if (isMobileEndType(commentEntity.getEndType())) {
      quantitySummaryInfos
          .add(wrapQuantitySummary(userId, "handledmobile", billType, quantitySummary));
    }
  }

  /**
   * Always uses the task's bill type; the billType argument is not read, and every caller passes
   * the same value.
   */
  private void addQuantitySummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos, Long userId,
                                       String dateType, String billType, QuantitySummary quantitySummary, TaskEntity taskEntity, IdentityLinkEntity identityLinkEntity) {
    quantitySummaryInfos
        .add(wrapTaskQuantitySummary(userId, dateType, taskEntity.getBillType(), quantitySummary,
            taskEntity, identityLinkEntity));
  }

  /**
   * False for a null link; otherwise true unless the end type is pc.
   */
  private boolean isMobileEndType(IdentityLinkEntity identityLinkEntity) {
    return ((identityLinkEntity != null) && (isMobileEndType(identityLinkEntity.getEndType())));
  }

  private boolean isPcEndType(IdentityLinkEntity identityLinkEntity) {
    return ((identityLinkEntity != null) && (isPcEndType(identityLinkEntity.getEndType())));
  }

  /**
   * Any end type other than mobile counts as pc. Together with isMobileEndType, a null or unknown
   * end type is counted on both pc and mobile.
   */
  private boolean isPcEndType(String endType) {
    return (!("mobile".equalsIgnoreCase(endType)));
  }

  /**
   * Any end type other than pc counts as mobile, so a null end type also lands in the mobile
   * counts.
   */
  private boolean isMobileEndType(String endType) {
    return (!("pc".equalsIgnoreCase(endType)));
  }

  /**
   * An owner's link is in one of three states: transfer (composite 0, delegate 0), delegate
   * (composite 0, delegate non-zero) or none (composite non-zero). Each change of state moves one
   * count.
   */
  private void gatherInfosByOwnerId(IdentityLinkEntity identityLinkEntity, TaskEntity taskEntity,
                                    Map<String, AttributeModifyRecord> records, List<QuantitySummaryInfo> quantitySummaryInfos) {
    Long newCompositeTaskId = identityLinkEntity.getCompositeTaskId();
    Long oldCompositeTaskId;
    if (records.get("compositetaskid") == null)
      oldCompositeTaskId = identityLinkEntity.getCompositeTaskId();
    else
      oldCompositeTaskId = (Long) records.get("compositetaskid").getOldValue();
    Long newDelegateId = identityLinkEntity.getDelegateId();
    Long oldDeletateId;
    if (records.get("delegateid") == null)
      oldDeletateId = identityLinkEntity.getDelegateId();
    else
      oldDeletateId = (Long) records.get("delegateid").getOldValue();
    if (records.get("ownerid") == null) {
      Long ownerId = identityLinkEntity.getOwnerId();
      if (WfUtils.isEmpty(ownerId))
        return;
      // For example, transfer to delegate gives transfer -1 and delegate +1, and delegate to none
      // gives delegate -1. Delegate to delegate, or transfer to transfer, gives nothing.
      if (oldCompositeTaskId.longValue() == 0L) {
        if (oldDeletateId.longValue() == 0L) {
          if (newCompositeTaskId.longValue() != 0L)
            quantitySummaryInfos
                .add(wrapQuantitySummary(ownerId, "transfer", "transfer",
                    QuantitySummary.MINUS));
          else if (newDelegateId.longValue() != 0L) {
            quantitySummaryInfos
                .add(wrapQuantitySummary(ownerId, "transfer", "transfer",
                    QuantitySummary.MINUS));

            quantitySummaryInfos
                .add(wrapQuantitySummary(ownerId, "delegate", "delegate",
                    QuantitySummary.PLUS));
          }
        } else if (newCompositeTaskId.longValue() != 0L)
          quantitySummaryInfos
              .add(wrapQuantitySummary(ownerId, "delegate", "delegate",
                  QuantitySummary.MINUS));
        else if (newDelegateId.longValue() == 0L) {
          quantitySummaryInfos
              .add(wrapQuantitySummary(ownerId, "transfer", "transfer",
                  QuantitySummary.PLUS));

          quantitySummaryInfos
              .add(wrapQuantitySummary(ownerId, "delegate", "delegate",
                  QuantitySummary.MINUS));
        }
      } else if (newCompositeTaskId.longValue() == 0L) {
        // Leaving a composite task restores the owner's count under whichever category the new
        // delegate id selects.
        if (newDelegateId.longValue() == 0L)
          quantitySummaryInfos
              .add(wrapQuantitySummary(ownerId, "transfer", "transfer",
                  QuantitySummary.PLUS));
        else {
          quantitySummaryInfos
              .add(wrapQuantitySummary(ownerId, "delegate", "delegate",
                  QuantitySummary.PLUS));
        }
      }
    } else {
      // Changed owner: the old owner loses its old category if it was counted, then the new owner
      // gains its new category if counted. An empty owner id is skipped on either side.
      AttributeModifyRecord ownerIdModifyRecord = records.get("ownerid");
      Long oldOwnerId = (Long) ownerIdModifyRecord.getOldValue();
      if ((WfUtils.isNotEmpty(oldOwnerId)) && (oldCompositeTaskId.longValue() == 0L)) {
        if (oldDeletateId.longValue() == 0L)
          quantitySummaryInfos.add(wrapQuantitySummary(oldOwnerId, "transfer", "transfer",
              QuantitySummary.MINUS));
        else {
          quantitySummaryInfos.add(wrapQuantitySummary(oldOwnerId, "delegate", "delegate",
              QuantitySummary.MINUS));
        }
      }
      Long userId = identityLinkEntity.getOwnerId();
      if ((WfUtils.isNotEmpty(userId)) && (newCompositeTaskId.longValue() == 0L))
        if (newDelegateId.longValue() == 0L)
          quantitySummaryInfos.add(wrapQuantitySummary(userId, "transfer", "transfer",
              QuantitySummary.PLUS));
        else
          quantitySummaryInfos.add(
              wrapQuantitySummary(userId, "delegate", "delegate", QuantitySummary.PLUS));
    }
  }

  /**
   * Without an open context, the deltas are sent at once through the service looked up from
   * MessageServiceUtil. With one open, they accumulate on the context's shared list.
   */
  public void storeCommandContextQuantitySummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos) {
    if (quantitySummaryInfos.isEmpty()) {
      return;
    }

    CommandContext commandContext = Context.getCommandContext();

    if ((commandContext == null) || (commandContext.getAttribute("isClose") != null)) {
      MessageQuantitySummaryServcie messageQuantitySummaryService = MessageServiceUtil.getMessageQuantitySummaryService();
      messageQuantitySummaryService.updateQuantitySummary(quantitySummaryInfos);
    } else {
      // The close listener is registered only when the list is still empty, which means once per
      // context. It flushes the whole accumulated list on close, so this check must run before
      // addAll below.
      List qsInfos = commandContext.getQuantitySummaryInfos();
      if (qsInfos.isEmpty()) {
        commandContext.addCloseListener(
            new DefaultCommandContextCloseListener("message-pushQuantitySummary") {

              public void closed(CommandContext commandContext) {
                MessageQuantitySummaryServcie messageQuantitySummaryService =
                    MessageServiceUtil.getMessageQuantitySummaryService();
                List qsInfos = commandContext.getQuantitySummaryInfos();
                messageQuantitySummaryService.updateQuantitySummary(qsInfos);
              }
            });
      }

      qsInfos.addAll(quantitySummaryInfos);
    }
  }

  /**
   * Wraps a single info in a fresh list for the method above.
   */
  private void storeCommandContextQuantitySummaryInfos(QuantitySummaryInfo quantitySummaryInfo) {
    List quantitySummaryInfos = new ArrayList();
    quantitySummaryInfos.add(quantitySummaryInfo);
    storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
  }

  /**
   * Compensation is active only when the quantity summary is in use and async compensation is
   * enabled in configuration.
   */
  private boolean isCompensationEnable() {
    boolean useQS = !(WfConfigurationUtil.diableUseQuantitySummary());
    boolean canCompensation = WfConfigurationUtil.canAsyncCompensationEnable();
    return (canCompensation && (useQS));
  }

  private boolean isCompensationOfDelegateAndFile() {
    return WfConfigurationUtil.canCompensationOfDelegateAndFile();
  }

  /**
   * During a view operation, records each task's pending change in the user's compensation cache
   * so calculateCompensationData can rebuild the deltas. Failures are only logged.
   */
  public void gatherDiffData(String userId, List<TaskEntity> taskEntities, QuantitySummary summary) {
    if (!(isCompensationEnable()))
      return;
    try {
      LocalVariables localVariables = LocalVariables.get();

      if ((localVariables == null) || (!(localVariables.isViewOperate())))
        return;

      Map immapping = new HashMap();
      Map values = new HashMap();

      // Each compensation value maps to the data types taken from LocalVariables; the keys come
      // from MsgServiceCacheHelper.
      taskEntities.forEach(item -> {
            String value =
                MsgServiceCacheHelper.wrapAsyncCompensationValue(CompensationType.TASK.getType(),
                    item.getBillType(), item.getId(), summary.getValue());
            values.put(value, localVariables.getCompensationDataTypes());
            immapping.put(String.valueOf(item.getId()), value);
          });
      List taskIds = new ArrayList(taskEntities.size());
      for (TaskEntity taskEntity : taskEntities) {
        taskIds.add(taskEntity.getId());
      }

      // For a removal with delegate and file compensation enabled, extra types are added per task
      // from the displayed participants and the user's folder relations.
      if ((QuantitySummary.MINUS == summary) && (isCompensationOfDelegateAndFile())) {
        QFilter f = new QFilter("taskid", "in", taskIds);
        QFilter f0 = new QFilter("display", "=", Character.valueOf('1'));
        DynamicObjectCollection participants =
            QueryServiceHelper.query("wf_participant", "taskid,ownerid,delegateid,userid", new QFilter[] {f, f0});

        if ((participants != null) && (participants.size() > 0)) {
          boolean toHandleDisplay = false;
          // A task this user delegated gains delegate in its data types.
          for (DynamicObject participant : participants) {
            if ((userId.equals(participant.getString("ownerid")))
                && (participant.getLong("delegateid") > 0L)) {
              String taskId = participant.getString("taskid");
              List dataTypes = (List) values.get(immapping.get(taskId));
              dataTypes.add("delegate");
            }
            if (userId.equals(participant.getString("userid"))) {
              toHandleDisplay = true;
            }
          }
          // A single task on which the user is no longer a displayed participant drops tohandle,
          // so no to-handle correction is made for it.
          if ((taskIds.size() == 1) && (!(toHandleDisplay))) {
            String taskId = String.valueOf(taskIds.get(0));
            List dataTypes = (List) values.get(immapping.get(taskId));
            dataTypes.remove("tohandle");
          }
        }

        // Each folder adds the bare rule id, read later as a custom count, and customhandled plus
        // the rule id, read later as a handled folder count.
        QFilter f1 = new QFilter("userid", "=", Long.valueOf(Long.parseLong(userId)));
        QFilter f2 = new QFilter("taskid", "in", taskIds);
        QFilter f3 = new QFilter("ruletype", "=", "folder");
        DynamicObjectCollection customFiles =
            QueryServiceHelper.query("wf_ruletaskrelation", "taskid,ruleid", new QFilter[] {f1, f2, f3});

        if ((customFiles != null) && (customFiles.size() > 0))
          for (DynamicObject customFile : customFiles) {
            String taskId = customFile.getString("taskid");
            List dataTypes = (List) values.get(immapping.get(taskId));
            dataTypes.add(customFile.getString("ruleid"));
            dataTypes.add("customhandled" + customFile.getString("ruleid"));
          }
      }
      // Written under the user id given by the caller, not the request user.
      MsgServiceCacheHelper.putMCAsyncOperateCompensation(userId, values);
    } catch (Exception e) {
      this.logger.error(String.format("gatherDiffData has error : %s",
          new Object[] {WfUtils.getExceptionStacktrace(e)}));
    }

  }

  /**
   * Message variant: only the current request user's msg deltas, and only their per-message id
   * records, are written to the compensation cache.
   */
  public void gatherDiffData(List<QuantitySummaryInfo> quantitySummaryInfos) {
    if (!(isCompensationEnable()))
      return;
    try {
      LocalVariables localVariables = LocalVariables.get();
      if ((localVariables == null) || (!(localVariables.isViewOperate())))
        return;

      String currentUserId = RequestContext.get().getUserId();
      Map values = new HashMap();

      for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
        if ((!(currentUserId.equals(String.valueOf(quantitySummaryInfo.getUserId()))))
            || (isIdModifyRecordBeyondMaxLevel(quantitySummaryInfo)))
          continue;
        String dataType = quantitySummaryInfo.getDataType();
        if (!("msg".equals(dataType)))
          continue;
        List<IdModifyRecord> idModifyRecords = quantitySummaryInfo.getIdModifyRecords();

        // Each message id becomes its own value carrying that record's PLUS or MINUS value.
        idModifyRecords.forEach(item -> {
              String value = MsgServiceCacheHelper.wrapAsyncCompensationValue(
                  CompensationType.MSG.getType(), quantitySummaryInfo.getBillType(), item.getId(), item
                      .getQs().getValue());
              values.put(value, localVariables.getCompensationDataTypes());
            });
      }

      if (!(values.isEmpty()))
        MsgServiceCacheHelper.putMCAsyncOperateCompensation(currentUserId, values);
    } catch (Exception e) {
      this.logger.error(String.format("gatherDiffData has error : %s",
          new Object[] {WfUtils.getExceptionStacktrace(e)}));
    }

  }

  /**
   * Removes the compensation entries that this applied batch has now made real. It builds the same
   * value strings as gatherDiffData from the id records of msg and tohandle deltas.
   */
  private void clearDiffData(List<QuantitySummaryInfo> quantitySummaryInfos) {
    if (!(isCompensationEnable()))
      return;
    if ((quantitySummaryInfos == null) || (quantitySummaryInfos.isEmpty()))
      return;
    try {
      List taskIds = new ArrayList();
      Map<String, List<String>> immapping = new HashMap();
      for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
        Long userId = quantitySummaryInfo.getUserId();
        String dataType = quantitySummaryInfo.getDataType();
        if ((!("msg".equals(dataType))) && (!("tohandle".equals(dataType))))
          continue;
        if (isIdModifyRecordBeyondMaxLevel(quantitySummaryInfo))
          continue;
        List<IdModifyRecord> idModifyRecords = quantitySummaryInfo.getIdModifyRecords();

        // Reuses the list already gathered for this user, so several infos for one user append to
        // one removal list.
        List values = immapping.get(String.valueOf(userId));
        if (values == null) {
          values = new ArrayList(idModifyRecords.size());
        }

        CompensationType compensationType =
            "msg".equals(dataType) ? CompensationType.MSG : CompensationType.TASK;

        for (IdModifyRecord idModifyRecord : idModifyRecords) {
          taskIds.add(idModifyRecord.getId());
          String value =
              MsgServiceCacheHelper.wrapAsyncCompensationValue(compensationType.getType(),
                  quantitySummaryInfo.getBillType(), idModifyRecord.getId(),
                  idModifyRecord.getQs().getValue());

          values.add(value);

          // A removed delegated task also clears the entry under its owner's id, matching the
          // delegate type added in gatherDiffData.
          Map params = idModifyRecord.getParams();
          String taskType = (String) params.get("taskType");
          if ((QuantitySummary.MINUS != idModifyRecord.getQs())
              || (!("delegate".equals(taskType))))
            continue;
          String ownerId = (String) params.get("ownerId");

          List ownerValues = immapping.get(ownerId);
          if (ownerValues == null) {
            ownerValues = new ArrayList(idModifyRecords.size());
            ownerValues.add(value);
            immapping.put(ownerId, ownerValues);
          }
          else {
            ownerValues.add(value);
          }
        }

        immapping.put(String.valueOf(userId), values);
      }
      // Users whose infos carried no id records end with empty lists and are skipped.
      if (!(immapping.isEmpty())) {
        Set<String> userIds = immapping.keySet();
        userIds.forEach(userId -> {
              List<String> values1 = immapping.get(userId);
              if (!(values1.isEmpty()))
                MsgServiceCacheHelper.removeMCAsyncOperateCompensation(userId, values1);
            });
      }
    }
    catch (Exception e) {
      this.logger.error(String.format("clearDiffData has error : %s",
          new Object[] {WfUtils.getExceptionStacktrace(e)}));
    }
  }

  /**
   * Turns a user's pending compensation entries back into deltas. Each key is split on & and uses
   * field 1 as bill type and field 3 as count. Keys starting with the MSG type give one msg delta.
   */
  public List<QuantitySummaryInfo> calculateCompensationData(Long userId) {
    if (!(isCompensationEnable()))
      return new ArrayList();
    List quantitySummaryInfos = new ArrayList();
    try {
      JSONObject compensationDatas =
          MsgServiceCacheHelper.getMCAsyncOperateCompensation(String.valueOf(userId));
      if (compensationDatas == null)
        return quantitySummaryInfos;
      Set<String> values = compensationDatas.keySet();
      for (String value : values) {
        String dataTypes = compensationDatas.getString(value);
        String[] data = value.split("&");
        String billType = data[1];
        int count = Integer.parseInt(data[3]);
        if (value.startsWith(CompensationType.MSG.getType())) {
          quantitySummaryInfos.add(new QuantitySummaryInfo(userId, "msg", billType, count));
          continue;
        }
        // Task keys expand per data type. For example, a count of -1 with types tohandle, handled
        // and 12 gives tohandle -1, handled +1 and custom 12 -1.
        if (value.startsWith(CompensationType.TASK.getType())) {
          JSONArray dataTypeArray = JSONArray.parseArray(dataTypes);
          for (int i = 0; i < dataTypeArray.size(); ++i) {
            String dataType = dataTypeArray.getString(i);
            if (dataType.equals("tohandle")) {
              quantitySummaryInfos
                  .add(new QuantitySummaryInfo(userId, "tohandle", billType, count));
            } else if (dataType.equals("handled")) {
              quantitySummaryInfos
                  .add(new QuantitySummaryInfo(userId, "handled", billType, -count));
            } else if (dataType.equals("transfer")) {
              quantitySummaryInfos
                  .add(new QuantitySummaryInfo(userId, "transfer", "transfer", -count));
            } else if (dataType.equals("delegate")) {
              quantitySummaryInfos
                  .add(new QuantitySummaryInfo(userId, "delegate", "delegate", count));
            } else if (dataType.contains("customhandled")) {
              billType =
                  dataType.substring("customhandled".length());
              quantitySummaryInfos
                  .add(new QuantitySummaryInfo(userId, "customhandled", billType, -count));
            } else {
              quantitySummaryInfos
                  .add(new QuantitySummaryInfo(userId, "custom", dataType, count));
            }
          }
        }
      }
    } catch (Exception e) {
      this.logger.error(String.format("calcateCompensationData has error : %s",
          new Object[] {WfUtils.getExceptionStacktrace(e)}));
    }
    return quantitySummaryInfos;
  }

  /**
   * Batch read: cache hits first, then one table query for the misses, then, if allowed, a
   * business-data rebuild of what is still missing. Every user returned is flagged with whether
   * its totals came from business data.
   */
  public Map<Long, Map<String, Object>> getMsgQuantitySummaryByUserIds(List<Long> userIds,
                                                                       boolean canCorrectQSInfos) {
    Map result = new HashMap();

    // With the quantity summary disabled, every user is recounted. Users without business data are
    // absent from the result.
    if (WfConfigurationUtil.diableUseQuantitySummary()) {
      Map correctQSInfos = getQSInfosFromBizDataByUserIds(userIds);
      Set correctEntries = correctQSInfos.entrySet();
      for (Map.Entry correctEntry : (Set<Map.Entry>) correctEntries) {
        Map userResult = new HashMap();
        userResult.put("isCorrectFormBizDB", Boolean.valueOf(true));
        userResult.put("quantitySummaryInfos", correctEntry.getValue());
        result.put(correctEntry.getKey(), userResult);
      }
    } else {
      this.logger.debug(String.format("begine get user qsinfos[%s]",
          new Object[] {RequestContext.get().getTraceId()}));
      List notHitUserIds = new ArrayList();
      for (Long userId : userIds) {

        JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
        if (qsCacheData != null) {
          JSONArray qsCacheDatas = new JSONArray();
          qsCacheDatas.add(qsCacheData);
          List qsInfos = cache2DBConverter(qsCacheDatas);
          Map userResult = new HashMap();
          userResult.put("isCorrectFormBizDB", Boolean.valueOf(false));
          userResult.put("quantitySummaryInfos", qsInfos);
          result.put(userId, userResult);
        } else {
          notHitUserIds.add(userId);
        }
      }
      // Rows found in the table are pushed to the cache and grouped per user into the result.
      if (!(notHitUserIds.isEmpty())) {
        QFilter[] filters = {new QFilter("userid", "in", notHitUserIds)};
        List<QuantitySummaryInfo> quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);
        if (!(quantitySummaryInfos.isEmpty())) {
          JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
          MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);

          for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
            Long userId = quantitySummaryInfo.getUserId();
            // userId is a Long, so this removes the matching value, not an index.
            notHitUserIds.remove(userId);
            if (result.containsKey(userId)) {
              Map userResult = (Map) result.get(userId);
              List qsInfos = (List) userResult.get("quantitySummaryInfos");
              qsInfos.add(quantitySummaryInfo);
            } else {
              List qsInfos = new ArrayList();
              qsInfos.add(quantitySummaryInfo);
              Map userResult = new HashMap();
              userResult.put("isCorrectFormBizDB", Boolean.valueOf(false));
              userResult.put("quantitySummaryInfos", qsInfos);
              result.put(userId, userResult);
            }
          }
        }
      }

      // Remaining users are recounted, and those rows replace the table contents and the cache.
      // Users without business data stay absent from the result.
      if ((canCorrectQSInfos) && (!(notHitUserIds.isEmpty()))) {
        Map correctQSInfos = getQSInfosFromBizDataByUserIds(notHitUserIds);
        List quantitySummaryInfos = new ArrayList();
        Set entries = correctQSInfos.entrySet();
        for (Map.Entry entry : (Set<Map.Entry>) entries) {
          Map userResult = new HashMap();
          userResult.put("isCorrectFormBizDB", Boolean.valueOf(true));
          userResult.put("quantitySummaryInfos", entry.getValue());
          result.put(entry.getKey(), userResult);
          quantitySummaryInfos.addAll((List) entry.getValue());
        }
        updateQuantitySummaryDB(quantitySummaryInfos, Boolean.valueOf(false).booleanValue());
        JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
        MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
      }
    }
    this.logger.debug(String.format("end get user qsinfos[%s]",
        new Object[] {RequestContext.get().getTraceId()}));
    return result;
  }

  /**
   * Public single-user rebuild that also refreshes the cache.
   */
  public void correctQuantitySummaryFromBizData(Long userId) {
    correctQuantitySummaryFromBizData(userId, true);
  }

  /**
   * Recounts the given users and replaces their rows and cache without returning any comparison.
   * Users with no business data are not written, so their old rows stay.
   */
  public void correctQuantitySummaryFromBizDataNoRecoredResult(List<Long> userIds) {
    List quantitySummaryInfos = new ArrayList();
    MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userIds, quantitySummaryInfos);
    // 更新qst
    updateQuantitySummaryDB(quantitySummaryInfos, Boolean.valueOf(false).booleanValue());
    // 更新qs缓存
    JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
    MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
    this.logger.debug(String.format("correct users qsInfos ok[%s]",
        new Object[] {RequestContext.get().getTraceId()}));
  }

  /**
   * Returns, per user, the totals before and after a recount plus a compare string. Only users
   * whose totals differ are rewritten, and only they get a badge refresh. Null or empty input
   * returns null.
   */
  public Map<Long, Map<String, Object>> correctQuantitySummaryFromBizData(List<Long> userIds) {
    if ((userIds == null) || (userIds.isEmpty())) {
      return null;
    }
    Map correctResult = new HashMap();
    // Duplicates are removed so each user is read and compared once.
    List uIds = userIds.stream().distinct().collect(Collectors.toList());
    try {
      Map userQSInfos = getMsgQuantitySummaryByUserIds(uIds, false);
      Set entries = userQSInfos.entrySet();
      for (Map.Entry entry : (Set<Map.Entry>) entries) {
        // Current totals come from cache or table with no correction, so an absent user has no
        // before entry.
        List beforeCorrectQSInfos = (List) ((Map) entry.getValue()).get("quantitySummaryInfos");
        if ((beforeCorrectQSInfos == null) || (beforeCorrectQSInfos.isEmpty())) {
          continue;
        }
        Map qsInfoData = new HashMap();
        qsInfoData.put("beforeCorrectQSInfos", beforeCorrectQSInfos);
        correctResult.put(entry.getKey(), qsInfoData);
      }

      Map correctQSInfos = getQSInfosFromBizDataByUserIds(uIds);
      Set correctEntries = correctQSInfos.entrySet();
      for (Map.Entry correctEntry : (Set<Map.Entry>) correctEntries) {
        Long userId = (Long) correctEntry.getKey();
        List afterCorrecrQSInfos = (List) correctEntry.getValue();
        Map qsInfoData = null;
        if (correctResult.containsKey(userId)) {
          qsInfoData = (Map) correctResult.get(userId);
          qsInfoData.put("afterCorrectQSInfos", afterCorrecrQSInfos);
        } else {
          qsInfoData = new HashMap();
          qsInfoData.put("beforeCorrectQSInfos", afterCorrecrQSInfos);
          qsInfoData.put("afterCorrectQSInfos", afterCorrecrQSInfos);
          correctResult.put(userId, qsInfoData);
        }
      }

      // Changed users' recounted rows are collected for one replace write and one cache push.
      List quantitySummaryInfos = new ArrayList();
      Set entries1 = correctResult.entrySet();
      for (Map.Entry entry1 : (Set<Map.Entry>) entries1) {
        Map v = (Map) entry1.getValue();
        List beforeCorrectQSInfos = (List) v.get("beforeCorrectQSInfos");
        List afterCorrectQSInfos = (List) v.get("afterCorrectQSInfos");
        Map compare = compareCorrectQSInfos(beforeCorrectQSInfos, afterCorrectQSInfos);
        if ((compare != null) && (!(compare.isEmpty()))) {
          quantitySummaryInfos.addAll(afterCorrectQSInfos);
          v.put("correctCompareResult", compare.toString());
        } else {
          // Unchanged users are dropped here so the badge refresh below covers only changed users.
          uIds.remove(entry1.getKey());
          v.put("correctCompareResult", "qsInfoSame");
        }
      }
      this.logger.debug(String.format("calculate compare users qsInfos ok[%s]",
          new Object[] {RequestContext.get().getTraceId()}));
      updateQuantitySummaryDB(quantitySummaryInfos, Boolean.valueOf(false).booleanValue());
      JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
      MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
      this.logger.debug(String.format("correct users qsInfos ok[%s]",
          new Object[] {RequestContext.get().getTraceId()}));
    } catch (Exception e) {
      this.logger.error(String.format("correctQuantitySummaryFromBizData has exception: %s",
          new Object[] {WfUtils.getExceptionStacktrace(e)}));
    }
    // Runs even after an exception in the block above, using whatever users remain in the list.
    if (!(uIds.isEmpty()))
      updateUserAvatarBadge(new HashSet(uIds));
    return correctResult;
  }

  /**
   * Recounts all given users in one call and groups the rows by user. Users with no rows are
   * absent.
   */
  private Map<Long, List<QuantitySummaryInfo>> getQSInfosFromBizDataByUserIds(List<Long> userIds) {
    List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList();
    MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userIds, quantitySummaryInfos);
    this.logger.debug(String.format("calculate users qsInfos from db over![%s]",
        new Object[] {RequestContext.get().getTraceId()}));
    Map userQSInfos = new HashMap();
    if (quantitySummaryInfos.isEmpty()) {
      return userQSInfos;
    }
    for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
      Long userId = quantitySummaryInfo.getUserId();
      if (userQSInfos.containsKey(userId)) {
        List qsInfos = (List) userQSInfos.get(userId);
        qsInfos.add(quantitySummaryInfo);
      } else {
        List qsInfos = new ArrayList();
        qsInfos.add(quantitySummaryInfo);
        userQSInfos.put(userId, qsInfos);
      }
    }
    return userQSInfos;
  }

  /**
   * Pairs before and after entries by data type and bill type and returns only the differences; an
   * empty map means identical totals.
   */
  private Map<String, String> compareCorrectQSInfos(List<QuantitySummaryInfo> beforeCorrectQSInfos,
                                                    List<QuantitySummaryInfo> afterCorrectQSInfos) {
    Map compareResult = new HashMap();
    // A missing side, or the same list object on both sides, is reported as noCacheAndDB.
    if ((beforeCorrectQSInfos == null) || (afterCorrectQSInfos == null)
        || (beforeCorrectQSInfos == afterCorrectQSInfos)) {
      compareResult.put("noCacheAndDB", "true");
      return compareResult;
    }
    // Works on copies because matched entries are removed from the before copy during the scan.
    List<QuantitySummaryInfo> beforeQSInfos = new ArrayList(beforeCorrectQSInfos);
    List<QuantitySummaryInfo> afterQSInfos = new ArrayList(afterCorrectQSInfos);
    try {
      for (QuantitySummaryInfo afterQSInfo : afterQSInfos) {
        String dataType = afterQSInfo.getDataType();
        String billType = afterQSInfo.getBillType();
        int quantitysum = afterQSInfo.getQuantitysum();
        boolean isfindCompareData = false;
        Iterator iterator = beforeQSInfos.iterator();
        while (iterator.hasNext()) {
          QuantitySummaryInfo beforeQSInfo =
              (QuantitySummaryInfo) iterator.next();
          if ((!(dataType.equals(beforeQSInfo.getDataType())))
              || (!(billType.equals(beforeQSInfo.getBillType()))))
            continue;
          int beforeSum = beforeQSInfo.getQuantitysum();
          // For example, before tohandle/A 3 and after 5 gives tohandle-A = before[3]-after[5].
          // Equal sums add nothing.
          if (quantitysum != beforeSum) {
            compareResult.put(dataType + "-" + billType, 
                "before[" + beforeSum + "]-after[" + quantitysum + "]");
          }
          iterator.remove();
          isfindCompareData = true;
          break;
        }
        if (isfindCompareData)
          continue;
        // An entry only in the recount is reported with its after value.
        compareResult.put(dataType + "-" + billType, "after[" + quantitysum + "]");
      }

      // Entries left unmatched in before exist only in the stored totals.
      if (!(beforeQSInfos.isEmpty()))
        for (QuantitySummaryInfo beforeQSInfo : beforeQSInfos) {
          String v = "before[" + beforeQSInfo.getQuantitysum() + "]";
          compareResult.put(beforeQSInfo.getDataType() + "-" + beforeQSInfo.getBillType(), v);
        }
    } catch (Exception e) {
      this.logger.error(String.format("compareCorrectQSInfos has Exception: %s",
          new Object[] {WfUtils.getExceptionStacktrace(e)}));
      // On error the request's trace id is stored, so the map is non-empty and the user counts as
      // changed.
      compareResult.put("errorInfo", RequestContext.get().getTraceId());
    }
    return compareResult;
  }

  /**
   * Item-key read with updateCache true.
   */
  public List<QuantitySummaryInfo> getMsgQuantitySummaryByItemKey(Long userId, String scene, List<String> itemKey) {
    Map qsMapInfos = getMsgQuantitySummaryByItemKey(userId, Boolean.valueOf(true), scene, itemKey);
    return (List) qsMapInfos.get("quantitySummaryInfos");
  }

  /**
   * Same source order as getMsgQuantitySummary, but the disabled-mode recount is limited to the
   * item keys, and no badge menu filter is applied.
   */
  private Map<String, Object> getMsgQuantitySummaryByItemKey(Long userId, Boolean updateCache, String scene,
                                                             List<String> itemKey) {
    Map result = new HashMap();
    boolean isCorrectFormBizDB = false;
    List quantitySummaryInfos = null;
    // With a non-empty scene the recount is done per scene; otherwise it recounts by item key
    // alone.
    if (WfConfigurationUtil.diableUseQuantitySummary()) {
      if (WfUtils.isNotEmpty(scene)) {
        quantitySummaryInfos = new ArrayList();
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummaryByItemKey(userId, scene, quantitySummaryInfos, itemKey);
      } else {
        quantitySummaryInfos = MessageQuantitySummaryCorrectUtils.getQTYSummaryFromBizDataByItemKey(userId, itemKey);
      }
      isCorrectFormBizDB = true;
      this.logger.debug(String.format("MessageQuantitySummaryServcieImpl_getqs_%s", new Object[] {userId}));
    } else {
      JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
      if (qsCacheData != null) {
        JSONArray qsCacheDatas = new JSONArray();
        qsCacheDatas.add(qsCacheData);
        quantitySummaryInfos = cache2DBConverter(qsCacheDatas);
      } else {
        QFilter[] filters = {new QFilter("userid", "=", userId)};
        quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);
        if (!(quantitySummaryInfos.isEmpty())) {
          if (updateCache.booleanValue()) {
            JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
            MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);
          }
        } else {
          quantitySummaryInfos = correctQuantitySummaryFromBizData(userId, updateCache.booleanValue());
          isCorrectFormBizDB = true;
        }
      }
    }

    result.put("isCorrectFormBizDB", Boolean.valueOf(isCorrectFormBizDB));
    result.put("quantitySummaryInfos", quantitySummaryInfos);
    return result;
  }
}
