/*
 * Singleton devops service that keeps in-memory counters for workflow indicators, starts or
 * repairs process instances, and handles bills that did not enter a process.
 * exceutionDataCollection is the one place counters change: the batch, per-entity and testing-job
 * methods build IndicatorInfo items and pass them to it, keyed by number and dimension in a
 * concurrent map that lives as long as the class. repairSysErrorProcessInstance reads dead-letter
 * jobs of the system error type and reactivates their instances. needLogProcessNotExist,
 * notifySubmitterProcessNotEntered and logProcessNotExist decide whether to record a missed bill,
 * remind its submitter and write it to the log.
 */
package kd.bos.workflow.devopos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfComConfigurationUtil;

/**
 * 流程运维服务：运行指标采集、未进流程单据的记录与提醒、系统异常流程的修复
 */
public class WorkflowDevopsService {

    private static final Log logger = LogFactory.getLog(WorkflowDevopsService.class);

    /**
     * The one instance, created eagerly; create returns it, so every caller in the JVM shares the
     * same counters.
     */
    private static final WorkflowDevopsService INSTANCE = new WorkflowDevopsService();
    /** 需要记录未进入流程的单据（逗号分隔，* 表示全部） */
    private static final String PROCESSNOTEXIST_ENTITIES = "workflow.devops.processNotExistEntities";

    /** 指标编码|维度值 -> 累计数 */
    private final Map<String, AtomicLong> indicators = new ConcurrentHashMap<>();

    private WorkflowDevopsService() {
    }

    public static WorkflowDevopsService create() {
        return INSTANCE;
    }

    /**
     * 采集一条指标：按指标编码和维度值累加或取最新值
     */
    public void exceutionDataCollection(IndicatorInfo info) {
        if (info == null || WfUtils.isEmpty(info.getNumber())) {
            return;
        }
        // A null dimension is joined as an empty string, so number "x" without a dimension uses
        // key "x|", and number "a" with dimension "b" gives "a|b".
        String key = info.getNumber() + "|" + (info.getDimValue() == null ? "" : info.getDimValue());
        // computeIfAbsent creates the counter at most once per key even under concurrent calls,
        // and each AtomicLong update is atomic.
        AtomicLong value = indicators.computeIfAbsent(key, k -> new AtomicLong());
        long total;
        // Accumulating adds addCount, so three calls with the default of 1 give 3; otherwise the
        // counter is overwritten with the latest addCount.
        if (info.isAccumulate()) {
            total = value.addAndGet(info.getAddCount());
        } else {
            value.set(info.getAddCount());
            // total is this call's value, not a fresh read, so the log shows what this call set
            // even if another thread sets the counter in between.
            total = info.getAddCount();
        }
        logger.debug(String.format("devops indicator %s = %s, %s", key, total, info.getSpecialProperty()));
    }

    public void batchExceutionDataCollection(List<IndicatorInfo> infos) {
        if (infos != null) {
            infos.forEach(this::exceutionDataCollection);
        }
    }

    /**
     * 按实体类型采集实体创建数，维度为分钟
     */
    public void exceutionDataCollectionFromEntity(Object entity) {
        if (entity == null) {
            return;
        }
        // The simple class name without a trailing Impl names the indicator, e.g. TaskEntityImpl
        // becomes entity.TaskEntity.
        String type = entity.getClass().getSimpleName();
        if (type.endsWith("Impl")) {
            type = type.substring(0, type.length() - 4);
        }
        // The yyyyMMddHHmm pattern gives one counter per entity type per minute, and counters for
        // past minutes stay in the map.
        exceutionDataCollection(
            new IndicatorInfo("entity." + type, new SimpleDateFormat("yyyyMMddHHmm").format(WfUtils.now())));
    }

    public void batchExecutionDataCollectionFromEntity(List<?> entities) {
        if (entities != null) {
            entities.forEach(this::exceutionDataCollectionFromEntity);
        }
    }

    /**
     * 当前累计的指标（只读）
     */
    public Map<String, AtomicLong> getIndicators() {
        // A read-only view of the live map, not a copy: it shows later updates, and the AtomicLong
        // values in it can still be changed.
        return Collections.unmodifiableMap(indicators);
    }

    /**
     * MQ与调度测试作业已经由消费端执行
     */
    public void finishTestingMsgJobToMq(Long jobId) {
        if (jobId == null) {
            return;
        }
        logger.info(String.format("devops testing job %s consumed from mq", jobId));
        // Each job id is its own dimension, so that job's counter counts how many times it was
        // consumed.
        exceutionDataCollection(new IndicatorInfo("testingMsgJobToMq", String.valueOf(jobId)));
    }

    /**
     * 激活因系统异常挂起的流程实例，每次最多按配置的数量处理
     */
    public void repairSysErrorProcessInstance() {
        int size = WfConfigurationUtil.getRepairSysErrorProcessInstancesSize();
        // A configured size of zero or less turns the repair off.
        if (size <= 0) {
            return;
        }
        // At most size dead-letter jobs of the system error type, ordered by id, are read per
        // call.
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_deadletterjob", "id,processInstanceId",
            new QFilter[] {new QFilter("errorType", "=", WFEngineException.EXCEPTION_TYPE_SYSTEM)}, "id", size);
        Set<Long> procInstIds = new LinkedHashSet<>();
        for (DynamicObject job : jobs) {
            long procInstId = job.getLong("processInstanceId");
            // Jobs without a process instance read as 0 and are skipped. The linked set drops
            // duplicates while keeping job order, so an instance with several jobs is activated
            // once.
            if (procInstId != 0L) {
                procInstIds.add(procInstId);
            }
        }
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        for (Long procInstId : procInstIds) {
            try {
                service.getRuntimeService().activateProcessInstanceById(procInstId);
            } catch (Exception e) {
                logger.warn(String.format("repair process instance %s failed: %s", procInstId, e.getMessage()));
            }
        }
    }

    /**
     * 按造数参数（单据编码、单据主键、操作、变量）为单据发起流程
     */
    @SuppressWarnings("unchecked")
    public void makeProcessInst(Object data) {
        // fastjson converts the argument, so a map or a bean with entityNumber, businessKey,
        // operation and variables both work; data that converts to an array or a plain value fails
        // the cast.
        JSONObject json = (JSONObject) JSON.toJSON(data);
        String entityNumber = json.getString("entityNumber");
        String businessKey = json.getString("businessKey");
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
            throw new WFEngineException("entityNumber and businessKey are required to make a process instance");
        }
        Object variables = json.get("variables");
        // Variables are passed only when they convert to a map; otherwise null is passed.
        ServiceFactory.getService(WorkflowService.class).tryTriggerProcess(businessKey, json.getString("operation"),
            entityNumber, variables instanceof Map ? (Map<String, Object>) variables : null);
    }

    /**
     * 该单据未进入流程时是否需要记录
     */
    public boolean needLogProcessNotExist(String entityNumber) {
        Object value = WfComConfigurationUtil.getConfigCenterVal(PROCESSNOTEXIST_ENTITIES);
        // A missing config value or an empty entity number means the bill is not recorded.
        if (value == null || WfUtils.isEmpty(entityNumber)) {
            return false;
        }
        // The config is a comma-separated list where * matches every entity. Entries are not
        // trimmed, so "a, b" matches "a" and " b" but not "b".
        List<String> entities = Arrays.asList(String.valueOf(value).split(","));
        return entities.contains("*") || entities.contains(entityNumber);
    }

    /**
     * 提醒提交人单据未进入流程，返回消息id
     */
    public Long notifySubmitterProcessNotEntered(DynamicObject bill, ProcessNotExistPoJo poJo) {
        if (poJo.getSubmitterId() == null) {
            return null;
        }
        // The localized bill name is preferred; without it, the entity number is shown.
        String billName = poJo.getEntraBillName() == null ? poJo.getEntityNumber()
            : poJo.getEntraBillName().getLocaleValue();
        // The same text serves as title and content, with the bill name and bill number filled in.
        LocaleString content = new LocaleString(String.format(
            ResManager.loadKDString("单据“%1$s”（%2$s）提交后未进入流程，请联系流程管理员检查流程配置。",
                "WorkflowDevopsService_1", "bos-wf-engine"), billName, poJo.getBillno()));
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(content);
        messageInfo.setMessageContent(content);
        messageInfo.setNotifyType("mcenter");
        messageInfo.setEntityNumber(poJo.getEntityNumber());
        // A mutable list that holds only the submitter.
        messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(poJo.getSubmitterId())));
        IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
        service.sendMessage(messageInfo);
        // The id is read after sendMessage returns, so it includes any id set on the message while
        // it was sent.
        return messageInfo.getId();
    }

    /**
     * 记录单据未进入流程
     */
    public void logProcessNotExist(ProcessNotExistPoJo poJo) {
        // Written only to the log, as JSON; nothing is stored.
        logger.warn(String.format("单据未进入流程：%s", JSON.toJSONString(poJo)));
    }
}
