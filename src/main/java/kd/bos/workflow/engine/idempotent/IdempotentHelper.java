/*
 * Records idempotency entries in the wf_idempotent entity so a workflow step can tell whether it
 * has already run. A key called the xid is built from business key, process instance and activity
 * identifiers plus up to 25 call-stack frames, then hashed with SHA-256. The typical path is
 * initExecutingInfo to insert an executing row, then update to move it to successed or failed
 * through direct SQL; success and fail instead load or create the row and save the whole object.
 * Each write runs in a transaction opened by TX.requiresNew; save and delete only log errors,
 * while saveWithThrow and executeUpdateSql rethrow them.
 */
package kd.bos.workflow.engine.idempotent;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.codec.binary.Hex;

/**
 * 工作流幂等ID操作工具类
 *
 */
public class IdempotentHelper {

    /**
     * Property names of the wf_idempotent entity, used in filters, select lists and DynamicObject
     * access.
     */
    private static final String FIELD_ID = "id";

    private static final String FIELD_XID = "xid";

    private static final String FIELD_STATE = "state";

    private static final String FIELD_VALUE = "value";

    private static final String FIELD_RESULT = "result";

    private static final String FIELD_TYPE = "type";

    public static final String FIELD_INSTANCEID = "instanceid";

    private static final String FIELD_BUSINESSKEY = "businesskey";

    private static final String FIELD_LOG = "log";

    private static final String FIELD_ACTINSTID = "actinstid";

    private static final String FIELD_ACTIVITYID = "activityid";

    private static final String FIELD_SCENE = "scene";

    private static final String FIELD_CREATEDATE = "createdate";

    private static final String FIELD_MODIFYDATE = "modifydate";

    /**
     * Values stored in the state column; update and executeUpdateSql branch on them.
     */
    public static final String STATE_FAILED = "failed";

    public static final String STATE_SUCCESSED = "successed";

    public static final String STATE_EXECUTING = "executing";

    private static final String TYPE_PROCESS = "process";

    public static final String FORMID_IDEMPOTENT = "wf_idempotent";

    private IdempotentHelper() {
    }

    /**
     * Shared by findIdempotentInfoByXid and getIdempotentInfo; actinstid, activityid and scene are
     * not selected, so loaded objects and IdempotentInfo lack them.
     */
    private static final String SELECTFIELDS = String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s", FIELD_ID,
        FIELD_XID, FIELD_STATE, FIELD_VALUE, FIELD_RESULT, FIELD_CREATEDATE, FIELD_MODIFYDATE, FIELD_TYPE,
        FIELD_INSTANCEID, FIELD_BUSINESSKEY, FIELD_LOG);

    private static Log logger = LogFactory.getLog(IdempotentHelper.class);

    // 是否启用幂等（由JVM变量控制）
    private static boolean localIdempotent = "true".equals(System.getProperty("workflow.runtime.idempotent"));

    /**
     * 是否启用幂等
     */
    public static boolean isEnableIdempotent() {
        // Starts false, so a missing config row leaves the JVM property as the only switch.
        boolean idempotent = false;

        String FIELD_VALUE = "value";
        QFilter[] filters = {new QFilter("key", "=", "workflow.runtime.idempotent")};
        Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
        if (config != null && !config.isEmpty()) {
            // Only the first matching config entry is read, and only the exact string "true"
            // enables it; "TRUE" or " true" count as off.
            idempotent = "true".equals(config.entrySet().iterator().next().getValue().getString(FIELD_VALUE));
        }
        // 配置中心或本地JVM变量任一启用即视为启用
        return idempotent || localIdempotent;
    }

    /**
     * Reads a second config key the same way, but with no JVM fallback, so it is false unless the
     * config value is exactly "true".
     */
    public static boolean useOldLogic() {
        boolean useOldLogic = false;
        QFilter[] filters = {new QFilter("key", "=", "workflow.runtime.idempotent.useOldLogic")};
        Map<Object, DynamicObject> conf = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
        if (WfUtils.isNotEmptyForMap(conf)) {
            useOldLogic = "true".equals(conf.entrySet().iterator().next().getValue().getString(FIELD_VALUE));
        }
        return useOldLogic;
    }

    /**
     * 生成ID，使用调用栈作为输入源
     *
     * @param sb
     */
    public static String generateXid(StringBuilder sb) {
        // The xid depends on the calling code path as well as on the text already in sb, so the
        // same data reached through different callers gives different ids.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 获取调用栈前25帧
        for (int i = 0, len = Math.min(stack.length, 25); i < len; i++) {
            // A frame without source information has a null file name, which StringBuilder appends
            // as "null".
            sb.append(stack[i].getFileName());
            sb.append("#");
            sb.append(stack[i].getMethodName());
        }
        // This stripped text is only the fallback return value; the digest below is taken over the
        // unstripped builder contents.
        String xid = sb.toString().replaceAll("\\.java", "");
        try {
            logger.debug("xid source: " + xid);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, which encodeHexString turns into 64 lowercase hex
            // characters.
            byte[] hash = messageDigest.digest(sb.toString().getBytes("UTF-8"));
            xid = Hex.encodeHexString(hash);
            logger.debug("generated xid: " + xid);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));

        }
        // The caller's builder is left holding the full source text, stack frames included.
        return xid;
    }

    /**
     * 生成幂等处理器ID
     *
     * @param base
     * @param param
     * @param actInst
     */
    public static String generateXid(StringBuilder base, Object param, HistoricActivityInstanceEntity actInst) {
        // Empty defaults mean a param of any other type contributes only the actInst parts.
        String businessKey = "";
        String procInstId = "";
        String activityId = "";
        String event = "";

        if (param instanceof ExecutionEntity) {
            ExecutionEntity entity = (ExecutionEntity)param;

            activityId = entity.getActivityId();
            businessKey = entity.getBusinessKey();
            procInstId = String.valueOf(entity.getProcessInstanceId());
            event = entity.getEventName();
        } else if (param instanceof AgentTask) {
            TaskEntity entity = (TaskEntity)param;
            businessKey = entity.getBusinessKey();
            // For a task, the task definition key plays the role of the activity id.
            activityId = entity.getTaskDefinitionKey();
            procInstId = String.valueOf(entity.getProcessInstanceId());
            event = entity.getEventName();
        }

        // Order of appends is part of the key: changing it changes every xid and stops matches
        // against stored rows; a null process instance id appends "null".
        base.append(businessKey).append(procInstId);
        if (actInst != null) {
            // For AutoTask activities the activity id is not appended; an inserted instance
            // contributes its source element id, otherwise its own id.
            if ("AutoTask".equals(actInst.getActivityType())) {
                if (actInst.isInserted()) {
                    base.append(actInst.getSourceElementId());
                } else {
                    base.append(actInst.getId());
                }
                logger.debug(String.format("Error: actInst is null! BusinessKey: %s, ProcInstId: %s", businessKey, procInstId));
            } else {
                base.append(actInst.getActivityId());
                // For other types, an event name beginning with "start" and a non-empty source
                // element id key on that element; any other case uses the activity instance id,
                // making the xid distinct per instance.
                if (event != null && event.startsWith("start")
                    && WfUtils.isNotEmpty(actInst.getSourceElementId())) {
                    base.append(actInst.getSourceElementId());
                } else {
                    base.append(actInst.getId());
                }
            }
        } else {
            // Without an activity instance only the activity id is added, so repeat visits to one
            // activity in the same process instance share the base text.
            base.append(activityId);
            logger.debug(String.format("Error: actInst is null! BusinessKey: %s, ProcInstId: %s", businessKey, procInstId));
        }
        // The delegate appends the stack frames and hashes the combined text.
        return generateXid(base);
    }

    /**
     * 根据xid查询idenpotentInfo
     *
     * @param xid
     */
    public static IdempotentInfo findIdempotentInfoByXid(String xid) {
        // Sorting by id descending and taking the first row picks the highest id when several rows
        // share an xid; null when none exist.
        QFilter[] filters = {new QFilter(FIELD_XID, "=", xid)};
        DynamicObjectCollection result = QueryServiceHelper.query(FORMID_IDEMPOTENT, SELECTFIELDS, filters, "id desc");
        if (WfUtils.isNotEmptyForCollection(result)) {
            return getIdempotentInfo(result.get(0));
        }
        return null;

    }

    /**
     * 获取幂等信息，如果未找到则生成元数据
     *
     * @param xid
     * @param extItfValue
     * @param businessKey
     * @param instanceId
     * @param actInst
     * @param scene
     */
    private static DynamicObject getIdempotentInfo(String xid, String extItfValue, String businessKey, Long instanceId,
        HistoricActivityInstanceEntity actInst, String scene) {
        QFilter[] filters = {new QFilter(FIELD_XID, "=", xid)};
        // Returns the stored row if one exists, otherwise a new unsaved object from
        // createIdempotentInfo that the caller must save.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(FORMID_IDEMPOTENT, SELECTFIELDS, filters);
        if (dynObj != null) {
            return dynObj;
        }
        return createIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
    }

    private static void complete(DynamicObject info, String state) {
        info.set(FIELD_STATE, state);
        // Only rows that already carry an id get a fresh modify date; new objects keep the
        // timestamp set at creation.
        if (WfUtils.isNotEmpty(info.getLong("id"))) {
            info.set(FIELD_MODIFYDATE, WfUtils.now());
        }
        // 独立事务异常不会影响流程
        save(info);
    }

    public static void success(String xid, String extItfValue, String businessKey, Long instanceId, String result,
        HistoricActivityInstanceEntity actInst, String scene) {
        // Sets result and successed state and saves; a save failure is only logged, so the caller
        // continues.
        DynamicObject info = getIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_RESULT, result);
        complete(info, STATE_SUCCESSED);
    }

    public static void fail(String xid, String extItfValue, String businessKey, Long instanceId, String errorInfo,
        HistoricActivityInstanceEntity actInst, String scene) {
        // The error text replaces the log field, overwriting the service node recorded at
        // creation.
        DynamicObject info = getIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_LOG, errorInfo);
        complete(info, STATE_FAILED);
    }

    // 先以执行中状态入库，后续再更新状态
    public static IdempotentInfo initExecutingInfo(String xid, String extItfValue, String businessKey, Long instanceId,
        HistoricActivityInstanceEntity actInst, String scene) {
        // Unlike success and fail, no existing row is looked up first; a new object is always
        // built.
        DynamicObject info = createIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_STATE, STATE_EXECUTING);
        // 独立事务保存，如果失败，相应异常向上传播
        saveWithThrow(info);
        // The returned snapshot is what later goes to update to change the state.
        return getIdempotentInfo(info);
    }

    private static DynamicObject createIdempotentInfo(String xid, String extItfValue, String businessKey, Long instanceId,
        HistoricActivityInstanceEntity actInst, String scene) {
        // An empty object typed by the cached entity metadata.
        DynamicObject dynObj = new DynamicObject(EntityMetadataCache.getDataEntityType(FORMID_IDEMPOTENT));
        Date date = WfUtils.now();
        dynObj.set(FIELD_XID, xid);
        dynObj.set(FIELD_VALUE, extItfValue);
        dynObj.set(FIELD_CREATEDATE, date);
        dynObj.set(FIELD_MODIFYDATE, date);
        dynObj.set(FIELD_INSTANCEID, instanceId);
        dynObj.set(FIELD_BUSINESSKEY, businessKey);
        // Activity instance id and activity id are set only when actInst is given; otherwise they
        // stay unset.
        if (actInst != null) {
            dynObj.set(FIELD_ACTINSTID, actInst.getId());
            dynObj.set(FIELD_ACTIVITYID, actInst.getActivityId());
        }
        dynObj.set(FIELD_SCENE, scene);

        // 记录当前服务节点
        dynObj.set(FIELD_LOG, WfCommonUtil.getServiceNodeIpInstanceId(WfUtils.getServerHost(), Instance.getInstanceId()));
        return dynObj;
    }

    // 存入数据，非抛异常，在出现异常的情况下会回滚
    private static void save(DynamicObject info) {
        // On failure the new transaction is marked for rollback and the error is logged without
        // rethrowing, so success and fail never throw from saving.
        TXHandle tx = TX.requiresNew();
        try {
            SaveServiceHelper.save(new DynamicObject[] {info});
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    // 存入数据并在新事务中，抛异常
    private static void saveWithThrow(DynamicObject info) {
        TXHandle tx = TX.requiresNew();
        try {
            // Rethrown so initExecutingInfo fails instead of returning info for a row that was
            // never stored.
            SaveServiceHelper.save(new DynamicObject[] {info});
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
            // 继续向上抛出异常
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Example: state failed with resultStr "timeout" and log "node1" gives log "node1###timeout";
     * executing resets the log to the current node; any other state changes only state and date.
     */
    public static void update(IdempotentInfo idempotentInfo, String state, String resultStr) {
        idempotentInfo.setState(state);
        idempotentInfo.setModifydate(WfUtils.now());
        if (STATE_EXECUTING.equals(state)) {
            idempotentInfo.setLog(WfCommonUtil.getServiceNodeIpInstanceId(WfUtils.getServerHost(), Instance.getInstanceId()));
        } else if (STATE_SUCCESSED.equals(state)) {
            idempotentInfo.setResult(resultStr);
        } else if (STATE_FAILED.equals(state)) {
            idempotentInfo.setLog(String.format("%s###%s", idempotentInfo.getLog(), resultStr));
        }
        executeUpdateSql(idempotentInfo);
    }

    // 只更新状态、修改时间以及结果或日志字段
    private static void executeUpdateSql(IdempotentInfo idempotentInfo) {
        StringBuilder sqlStr = new StringBuilder();
        List<Object> params = new ArrayList<>(5);
        sqlStr.append("UPDATE T_WF_IDEMPOTENT SET ");
        sqlStr.append("FSTATE = ?");
        params.add(idempotentInfo.getState());
        sqlStr.append(", FMODIFYDATE = ?");
        params.add(idempotentInfo.getModifydate());
        // Successed writes FRESULT; every other state, executing included, writes FLOG, so a
        // failure leaves the stored result untouched.
        if (STATE_SUCCESSED.equals(idempotentInfo.getState())) {
            sqlStr.append(", FRESULT = ?");
            params.add(idempotentInfo.getResult());
        } else {
            sqlStr.append(", FLOG = ?");
            params.add(idempotentInfo.getLog());
        }
        // Matched by xid alone, so every row sharing that xid is updated.
        sqlStr.append(" WHERE FXID = ?");
        params.add(idempotentInfo.getXid());
        TXHandle tx = TX.requiresNew();
        try {
            // After rollback the exception still reaches the caller, unlike save and delete.
            DB.update(DBRoute.workflow, sqlStr.toString(), params.toArray());
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
            // 更新异常仍旧需要继续向上抛出异常
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    // 删除，非抛异常，在出现异常的情况下会回滚
    public static void delete(String xid) {
        // Removes every row with the xid in its own transaction; errors are logged only.
        TXHandle tx = TX.requiresNew();
        try {
            QFilter[] filters = {new QFilter(FIELD_XID, "=", xid)};
            DeleteServiceHelper.delete(FORMID_IDEMPOTENT, filters);
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Copies only the selected columns; a DynamicObject lacking them yields whatever its getters
     * return for unset values.
     */
    private static IdempotentInfo getIdempotentInfo(DynamicObject result) {
        IdempotentInfo info = new IdempotentInfo();
        info.setId(result.getLong(FIELD_ID));
        info.setXid(result.getString(FIELD_XID));
        info.setValue(result.getString(FIELD_VALUE));
        info.setState(result.getString(FIELD_STATE));
        info.setResult(result.getString(FIELD_RESULT));
        info.setCreatedate(result.getDate(FIELD_CREATEDATE));
        info.setModifydate(result.getDate(FIELD_MODIFYDATE));
        info.setType(result.getString(FIELD_TYPE));
        info.setLog(result.getString(FIELD_LOG));
        info.setInstanceid(result.getLong(FIELD_INSTANCEID));
        info.setBusinesskey(result.getString(FIELD_BUSINESSKEY));
        return info;
    }

    public static HistoricActivityInstanceEntity getLatestHistoricActivityInstance(AgentExecution execution) {
        // Reads the current CommandContext, so this must run inside a command.
        CommandContext commandContext = Context.getCommandContext();
        return commandContext.getHistoricActivityInstanceEntityManager().findLatestActivityByExecution(execution);
    }

    /**
     * 通过批量更新的方式，直接删除扩展组件相关的执行日志
     *
     * @param commandContext
     * @param businessKey
     * @param actInstId
     * @param eventType
     */
    public static void deleteListenerExecuteLog(CommandContext commandContext, String businessKey, Long actInstId, String eventType) {
        HistoricActivityInstanceEntity actInst =
            commandContext.getHistoricActivityInstanceEntityManager().findById(actInstId);
        // For this activity type rows are keyed by the parent task id, so the id used in the
        // delete is swapped.
        if (actInst != null && "YunzhijiaTask".equals(actInst.getActivityType())) {
                // 云之家，采用主任务ID关联
                actInstId = actInst.getParentTaskId();
        }
        // The doubled percent signs are literal wildcards: eventType "end" gives "%:end%",
        // matching scenes such as "listener:end" built by getExecuteScene, and also
        // "listener:endAll".
        String condition = String.format("%%:%s%%", eventType);
        String sql =
            "DELETE FROM T_WF_IDEMPOTENT WHERE FBUSINESSKEY = ? AND FACTINSTID = ? AND FSCENE like ?";
        BatchSQLInfo info = new BatchSQLInfo(sql, 10);
        info.addParam(new Object[] {businessKey, actInstId, condition});
        // Queued on the session's batch list rather than run at once, so it executes with the rest
        // of the command's SQL.
        commandContext.getDbSqlSession().addBatchSQLInfo(info);
    }

    /**
     * Builds "prefix:event", preferring the current task's event; with prefix "listener", no task
     * event and execution event "start" the result is "listener:start".
     */
    public static String getExecuteScene(String prefix, AgentExecution execution) {
        AgentTask currentTask = execution.getCurrentTask();
        String taskEvent = null;
        if (currentTask != null) {
            taskEvent = currentTask.getEventName();
        }
        return String.format("%s:%s", prefix, WfUtils.isNotEmpty(taskEvent) ? taskEvent : execution.getEventName());
    }
}
