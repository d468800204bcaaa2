/*
 * Provides static helpers for the event engine. checkIfContinue decides whether work sharing an id
 * may start by checking the states of jobs recorded in the cache. ifMatchWhiteList, isInWhiteList
 * and matchException decide whether a failed job's KDException matches a subscription's exception
 * whitelist; a match writes a multi-language note into the job through EvtLogUtils. Whitelist ids
 * and per-subscription rules are loaded from evt_whitelist_config once and then served from
 * EvtCacheHelper. insertOneTask, deleteTask and updateTask queue SQL on t_evt_devopstask through
 * the command context's batch session instead of running it at once.
 */
package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.BizErrorInfo;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * @Description: 事件引擎工具类
 */
public class EvtEngineUtils {
    protected static Log logger = LogFactory.getLog(EvtEngineUtils.class);
    /**
     * 校验是否可以执行下一个
     *
     * @param sharingId sharingId相同，表示必须先后执行
     * @return {@link boolean}
     */
    public static boolean checkIfContinue(String sharingId) {
        //先获取此补偿是否有上次任务执行
        String[] jobIds = EvtCacheHelper.getAcquireEvtJobIds(sharingId);
        // No earlier job recorded for this sharingId means nothing is pending, so the caller may
        // go ahead.
        if (jobIds == null || jobIds.length < 1) {
            return true;
        }
        //校验上次补偿的任务状态
        for (String jobId : jobIds) {
            //查询数据库任务信息
            EvtJobEntity entity = Context.getCommandContext().getEvtJobEntityManager().findBothJobById(Long.valueOf(jobId));
            //有补偿任务在发生异常的时候，会不补偿，所以此时可以再次补偿，如果有一个任务没处理完，就不得行
            if (entity != null && (JobStateEnum.ERRORED.getNumber().equals(entity.getState()) || JobStateEnum.COMPLETED.getNumber().equals(entity.getState()))) {
                logger.info(String.format("捡漏checkIfContinue上次的已经消费了-%1$s-%2$s", sharingId, jobId));
                continue;
            } else {
                logger.info(String.format("捡漏checkIfContinue上次还没消费-%1$s-%2$s", sharingId, jobId));
                // One unfinished job is enough to block, and the cache entry is kept so the next
                // call checks again.
                return false;
            }
        }
        //都校验完毕，就移除缓存，让下次继续后续处理
        EvtCacheHelper.removeAcquireEvtJobId(sharingId);
        return true;
    }

    /**
     * 如匹配白名单，则直接补偿成功
     * @param job
     * @param exception
     * @return
     */
    public static boolean ifMatchWhiteList(ExecuteJob job, Throwable exception) {
        try {
            // The execution id is used as the subscription id. Subscriptions outside the whitelist
            // never load rules.
            if (!isInWhiteList(job.getExecutionId())) {
                return false;
            }
            logger.debug(String.format("命中白名单：%s", job.getExecutionId()));
            Map<String, String> cacheExceptionMap = EvtCacheHelper.getWhiteListMap(String.valueOf(job.getExecutionId()));
            if (cacheExceptionMap == null) {
                cacheExceptionMap = new HashMap<>(1);
            }
            // A non-empty cached map skips the database load. This also holds when it holds only
            // the "10000" placeholder.
            if (!cacheExceptionMap.isEmpty()) {
                return matchException(job, cacheExceptionMap, exception);
            }
            DynamicObject dyn = BusinessDataServiceHelper
                    .loadSingle(job.getExecutionId(), EntityMetadataCache.getDataEntityType("evt_whitelist_config"));
            // Any exception, for example from a missing config row, is caught below and gives
            // false.
            DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
            // Code rules get keys 1, 2, 3… and message rules get keys 10001, 10002….
            // matchException uses this key range to tell the two kinds apart. For example, one
            // code row with zh_CN and en_US texts gives keys "1" and "2".
            int i = 1;
            int j = 10001;
            for (DynamicObject entity : entities) {
                // Only entry rows whose status is "1" produce rules.
                if (!"1".equalsIgnoreCase(entity.getString("status"))) {
                    continue;
                }
                String type = entity.getString("type");
                Map<String, String> map = entity.getLocaleString("content");
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (StringUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    //code
                    if ("0".equalsIgnoreCase(type)) {
                        // Each value is stored as "<language key>##<text>". matchException splits
                        // on "##" to keep only rules for the request's language.
                        cacheExceptionMap.put(String.valueOf(i), String.valueOf(entry.getKey()) + "##" + entry.getValue());
                        i++;
                    } else if ("1".equalsIgnoreCase(type)) {
                        cacheExceptionMap.put(String.valueOf(j), String.valueOf(entry.getKey()) + "##" + entry.getValue());
                        j++;
                    }
                }
            }
            // The "10000" placeholder keeps the cached map non-empty, so a subscription with no
            // rules is not reloaded on each failure. Its empty value never passes the language
            // check in matchException.
            if (cacheExceptionMap.isEmpty()) {
                cacheExceptionMap.put("10000", "");
            }
            EvtCacheHelper.addWhiteListMap(String.valueOf(job.getExecutionId()), cacheExceptionMap);
            return matchException(job, cacheExceptionMap, exception);
        } catch (Exception e) {
            logger.warn(String.format("there is error on getting matchWhiteList value,msg is [%s]", e.getMessage()));
            return false;
        }
    }

    /**
     * 是否在订阅白名单
     *
     * @param id id
     * @return boolean
     */
    private static boolean isInWhiteList(Long id) {
        try {
            // A null or empty id can never be whitelisted.
            if (WfUtils.isEmpty(id)) {
                return false;
            }
            String subscriptionId = String.valueOf(id);
            String[] whiteListArr = EvtCacheHelper.getWhiteList();
            if (whiteListArr != null && whiteListArr.length > 0) {
                // A non-empty cached array is taken as the complete whitelist, so no query is run.
                return new HashSet<>(Arrays.asList(whiteListArr)).contains(subscriptionId);
            }
            Set<String> whiteListSet = new HashSet<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet("GetEventWhiteListConfig",
                    "evt_whitelist_config", "id", new QFilter[]{new QFilter("entryentity.status", "=", "1")}, null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    String idStr = row.getString("id");
                    if (!whiteListSet.add(idStr)) {
                    }
                }
            }
            if (whiteListSet.size() < 1) {
                // The "000" entry keeps the cached whitelist non-empty, so an empty configuration
                // is not queried again on each call.
                whiteListSet.add("000");
            }
            EvtCacheHelper.addWhiteList(whiteListSet);
            return whiteListSet.contains(subscriptionId);
        } catch (Exception e) {
            logger.warn(String.format("there is error on getting isInWhiteList value,msg is [%s]", e.getMessage()));
            return false;
        }
    }

    /**
     * 匹配异常
     *
     * @param cacheExceptionMap 高速缓存异常映射
     * @return boolean
     */
    private static boolean matchException(ExecuteJob job, Map<String, String> cacheExceptionMap, Throwable exception) {
        try {
            // Only KDException failures can match. Any other Throwable is reported as not
            // whitelisted.
            if (!(exception instanceof KDException)) {
                return false;
            }
            BizErrorInfo errorInfo = ExceptionUtil.getBizErrorCodeAndMsg(exception);
            String code = null;
            List<String> codeList = null;
            // A comma-separated error code is split into codeList and leaves code null. With
            // "E1,E2", for example, only the list path below can match by code.
            if (WfUtils.isNotEmpty(errorInfo.getErrCode()) && errorInfo.getErrCode().contains(",")) {
                codeList = Arrays.asList(StringUtils.split(errorInfo.getErrCode(), (","))) ;
            } else {
                code = errorInfo.getErrCode();
            }
            String message = errorInfo.getErrMsg();
            // With no single code and no message, the method returns false here even when codeList
            // is set.
            if (StringUtils.isEmpty(code) && StringUtils.isEmpty(message)) {
                return false;
            }
            int matchCodes = 0;
            for (Map.Entry<String, String> entry : cacheExceptionMap.entrySet()) {
                // Rules stored for other languages are skipped, so a rule configured only in zh_CN
                // cannot match a request in another language.
                if (!RequestContext.get().getLang().toString().equals(entry.getValue().split("##")[0])) {
                    continue;
                }
                String content = entry.getValue().split("##")[1];
                if (StringUtils.isEmpty(content)) {
                    continue;
                }
                int key = Integer.parseInt(entry.getKey());
                // Keys below 10000 are code rules. A single code must equal the rule text exactly
                // and returns on the first hit.
                if (key < 10000) {
                    if (content.equals(code)) {
                        logger.debug(String.format("hit white list error code：%s",content));
                        Map<String, StringBuilder> srcMap = EvtLogUtils.createLogMap();
                        EvtLogUtils.getContent(srcMap,
                                ResManager.getLocaleString("命中异常白名单，正常执行，异常编码：%1$s，命中编码：%2$s。",
                                        "EvtEngineUtils_0", "bos-wf-engine"), code, code);
                        job.setExceptionMessage(EvtLogUtils.toJsonString(srcMap));
                        return true;
                    }
                    // With a code list, every rule that appears in the list is counted instead of
                    // returning. Errors "E1,E2" against rules E2 and E3 give matchCodes 1.
                    if (codeList != null && codeList.contains(content)) {
                        logger.debug(String.format("hit white list error code：%s",content));
                        matchCodes++;
                    }
                }
                // Keys above 10000 are message rules, and they match when the rule text is a
                // substring of the error message.
                if (key > 10000) {
                    if (StringUtils.isNotEmpty(message) && message.contains(content)) {
                        logger.debug(String.format("hit white list error msg：%s",content));
                        Map<String, StringBuilder> srcMap = EvtLogUtils.createLogMap();
                        EvtLogUtils.getContent(srcMap,
                                ResManager.getLocaleString("命中异常白名单，正常执行，异常信息：%1$s，命中关键字：%2$s。",
                                        "EvtEngineUtils_1", "bos-wf-engine"), message, content);
                        job.setExceptionMessage(EvtLogUtils.toJsonString(srcMap));
                        return true;
                    }
                }
            }
            // The list result is reported only after all rules have been checked, and one hit is
            // enough to treat the job as whitelisted.
            if (codeList != null && matchCodes > 0) {
                Map<String, StringBuilder> srcMap = EvtLogUtils.createLogMap();
                EvtLogUtils.getContent(srcMap,
                        ResManager.getLocaleString("命中异常白名单，正常执行，异常编码集合：%1$s，命中：%2$s次。",
                                "EvtEngineUtils_2", "bos-wf-engine"), codeList, matchCodes);
                job.setExceptionMessage(EvtLogUtils.toJsonString(srcMap));
                return true;
            }
            return false;
        } catch (Exception e) {
            // Failures during matching, such as a stored value with no text after "##", are logged
            // and count as no match.
            logger.error(String.format("there is error on getting matchException value,msg is [%s]", e.getMessage()));
            return false;
        }
    }

    /**
     * 插运营任务
     *
     * @param subscriptionId 订阅id
     * @param type           类型
     */
    public static void insertOneTask(CommandContext commandContext, Long subscriptionId, String type) {
        // Checks for an existing row with this subscription and type, so the same pair is not
        // inserted twice.
        if (QueryServiceHelper.exists("evt_devops_task",
                new QFilter[]{new QFilter("subscriptionid", "=", subscriptionId),
                        new QFilter("type", "=", type)})) {
            return;
        }
         StringBuilder batchSql = new StringBuilder();
        batchSql.append("insert into t_evt_devopstask").append(" (fid,fsubscriptionid,ftype,fcreatedate,fmodifydate)")
                .append(" values").append(" (?,?,?,?,?)");
        List<Object[]> insertParamsList = new ArrayList<>(1);
        // The id comes from the ORM generator for evt_devops_task, not from the database at insert
        // time.
        long id = ORM.create().genLongId("evt_devops_task");
        insertParamsList.add(new Object[]{id, subscriptionId, type, WfUtils.now(), WfUtils.now()});
        // 设置插入sql信息
        commandContext.getDbSqlSession().addBatchSQLInfo(new BatchSQLInfo(batchSql.toString(), insertParamsList,1));
    }

    /**
     * 删除任务
     * @param subscriptionId 订阅id
     * @param type           类型
     */
    public static void deleteTask(CommandContext commandContext, Long subscriptionId, String type) {
        // Removes every row for this subscription and type. The delete is queued like the insert.
        String sql = "delete from t_evt_devopstask where fsubscriptionid = ? and ftype = ? ";
        List<Object[]> params = new ArrayList<>(1);
        params.add(new Object[]{subscriptionId, type});
        // 设置批量执行的更新sql信息
        commandContext.getDbSqlSession().addBatchSQLInfo(new BatchSQLInfo(sql, params,1));
    }

    /**
     * 更新任务
     *
     * @param subscriptionId 订阅id
     * @param type           类型
     */
    public static void updateTask(CommandContext commandContext, Long subscriptionId, String type) {
        // Only fmodifydate is refreshed, to the current time. A missing row makes this a no-op
        // update.
        String batchSql = "update t_evt_devopstask set fmodifydate = ? where fsubscriptionid = ? and ftype = ? ";
        List<Object[]> paramsList = new ArrayList<>();
        paramsList.add(new Object[]{WfUtils.now(), subscriptionId, type});
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql,paramsList, 1);
        // 设置批量执行sql信息
        commandContext.getDbSqlSession().addBatchSQLInfo(batchSQLInfo);
    }
}
