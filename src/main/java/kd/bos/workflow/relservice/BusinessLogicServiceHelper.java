/*
 * Runs a named business operation on entity records on behalf of a workflow execution and reports
 * the outcome. The public entry opens a trace span and calls the private worker. The worker builds
 * the operate options, converts the ids, and calls execute. It then dispatches a success or fail
 * event, throws when not every id succeeded, and writes an operation log. execute either runs the
 * operation directly or goes through one of two idempotent paths. These paths key a stored record
 * by an xid, with the states successed, executing or failed. A stored successful result is
 * deserialized and returned instead of running the operation again.
 */
package kd.bos.workflow.relservice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.delegate.event.impl.BusinessExecuteEvent;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

public class BusinessLogicServiceHelper {


    private static Log logger = LogFactory.getLog(BusinessLogicServiceHelper.class);

    /**
     * Keys of the two-entry map built by checkIsNeedExecute: the Boolean decision, plus the cached
     * OperationResult when execution can be skipped.
     */
    private static final String KEY_ISNEEDEXECUTE = "isNeedExecute";
    private static final String KEY_OPERATIONRESULT = "operationResult";

    /**
     * Delegates to the worker and logs the elapsed milliseconds at debug level; the
     * try-with-resources closes the trace span even when the worker throws.
     */
    public static OperationResult invokeOperationService(String opNum, String entityNumber, Object[] params,
                                                         Map<String, String> variable, Object context, AgentExecution execution) {

        try (TraceSpan tracer = Tracer.create("WF_BIZINVOKE", WfTracerHelper.wrapTagValue("invokeOperationService", opNum, entityNumber))) {
            long start = System.currentTimeMillis();
            OperationResult operationResult = invokeOperationServiceAsyc(opNum, entityNumber, params,
                    variable, context, execution);
            long end = System.currentTimeMillis();
            logger.debug(String.format("operation [%s] cost [%s]", opNum, end - start));
            return operationResult;
        }
    }

    /**
     * Passes a null variable map, so only the defaults from fillDefaultOperateOptions end up in
     * the options.
     */
    public static OperationResult invokeOperationService(String opNum, String entityNumber, Object[] params,
                                                         Object context, AgentExecution execution) {
        return invokeOperationService(opNum, entityNumber, params, null, context, execution);
    }


    /**
     * Does nothing when the current Context has no engine configuration or its dispatcher is
     * disabled; otherwise the success flag picks BUSINESS_EXECUTE_SUCCESS or
     * BUSINESS_EXECUTE_FAIL, and the result travels as its toString(), or an empty string when
     * null.
     */
    public static void dispatchExecuteBusinessExtItfEvent(AgentExecution execution, String value,
                                                          Object params, boolean success,
                                                          Object ret) {
        ProcessEngineConfigurationImpl configuration =
                Context.getProcessEngineConfiguration();
        if (configuration == null) {
            return;
        }
        if (configuration.getEventDispatcher().isEnabled()) {
            ActivitiEventType type = success ? ActivitiEventType.BUSINESS_EXECUTE_SUCCESS : ActivitiEventType.BUSINESS_EXECUTE_FAIL;

            BusinessExecuteEvent event = ActivitiEventBuilder.createBusinessExecuteEvent(type,
                    execution.getId(),
                    execution.getProcessInstanceId(),
                    execution.getProcessDefinitionId(),
                    execution.getCurrentTaskId(),
                    execution.getBusinessKey(),
                    value,
                    params,
                    ret != null ? ret.toString() : "");

            configuration.getEventDispatcher().dispatchEvent(event);
        }
    }


    /**
     * A null options object is tolerated; because the worker calls this after copying caller
     * variables, these keys overwrite any same-named caller entries.
     */
    public static void fillDefaultOperateOptions(OperateOption options) {
        if (options == null) {
            return;
        }
        options.setVariableValue("WF", "TRUE");
        options.setVariableValue("needlog", String.valueOf(true));
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        options.setVariableValue("mutex_ignoremodify", "true");
        options.setVariableValue("ignoreinteraction", String.valueOf(true));
        options.setVariableValue("ignorewarn", String.valueOf(true));
        options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
        options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
    }


    /**
     * Returns null without running anything when opNum is empty or ids is null or empty. A
     * KDBizException is rewrapped as a WFBizOperationException; any other exception goes through
     * ExceptionUtil.createBusinessException with the original ids and context.
     */
    private static OperationResult invokeOperationServiceAsyc(String opNum, String entityNumber, Object[] ids,
                                                              Map<String, String> variable, Object context, AgentExecution execution) {
        if (WfUtils.isEmpty(opNum) || ids == null || ids.length == 0) {
            logger.debug(String.format("invoke operation [%s],param ids.length is [%s]", opNum, (ids != null && ids.length != 0) ? ids.length : 0));
            return null;
        }
        try {
            HistoricActivityInstanceEntity actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
            // The xid is derived from the operation number, the execution and its latest historic
            // activity instance; a rerun of the same step therefore finds the same idempotent
            // record.
            String xid = IdempotentHelper.generateXid(new StringBuilder(opNum), execution, actInst);
            logger.debug(String.format("[%s-%s-%s] xid=[%s]", opNum, entityNumber, execution.getBusinessKey(), xid));

            // 设置操作选项
            OperateOption options = OperateOption.create();
            // Caller variables are copied first so that the defaults applied next take precedence
            // on clashing keys.
            if (variable != null && variable.size() > 0) {
                Iterator<Map.Entry<String, String>> it = variable.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    options.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
            fillDefaultOperateOptions(options);
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            OperationResult ret = null;
            // For a LongProp primary key, String ids are parsed, e.g. {"1001", 42L} becomes
            // {1001L, 42L}, and other elements pass through unchanged; a non-numeric string raises
            // NumberFormatException, which reaches the generic catch. The original ids array is
            // left as is and is what the event and log receive.
            if (entity.getPrimaryKey() instanceof LongProp) {
                Object[] tmp = new Object[ids.length];
                int i = 0;
                for (Object obj : ids) {
                    if (obj instanceof String) {
                        tmp[i] = Long.valueOf((String) obj);
                    } else {
                        tmp[i] = obj;
                    }
                    i++;
                }
                ret = execute(execution, xid, entityNumber, opNum, tmp, options, actInst);
            } else {
                ret = execute(execution, xid, entityNumber, opNum, ids, options, actInst);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("xid", xid);
            params.put("entityNumber", entityNumber);
            params.put("ids", ids);
            // The event is dispatched before the partial-success check below, so a fail event is
            // still sent when that check throws.
            dispatchExecuteBusinessExtItfEvent(execution, opNum, params,
                    ret != null && ret.isSuccess() ? true : false,
                    ret);

            // Partial success is treated as failure: with 3 ids and 2 successful primary keys it
            // throws. The message is the result message followed by each info's "title:message".
            // The error code is the first non-empty one found among OperateErrorInfo entries. A
            // null result skips this check.
            if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ret.getMessage());
                List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                String errorCode = null;
                if (!(errs == null || errs.size() <= 0)) {
                    for (IOperateInfo info : errs) {
                        if (info == null) {
                            continue;
                        }
                        if (info instanceof OperateErrorInfo && WfUtils.isEmpty(errorCode)) {
                            errorCode = ((OperateErrorInfo) info).getErrorCode();
                        }
                        sb.append(info.getTitle()).append(":").append(info.getMessage());
                    }
                }
                KDBizException e = new KDBizException(WFErrorCode.businessBizOperationValidateError(errorCode), new Object[]{sb.toString()});
                WFBizOperationException bizErr = new WFBizOperationException(e, WFErrorCode.businessBizOperationError(), sb.toString());
                // The result is attached so callers can inspect per-record outcomes from the
                // exception.
                bizErr.setOperationResult(ret);
                throw bizErr;
            }

            // A null result or one with isSuccess false is logged as a failure with its message;
            // only the first id is named in the log entry.
            String info = "";
            boolean isSuccess = true;
            if (ret != null) {
                if (!ret.isSuccess()) {
                    isSuccess = false;
                    info = ret.getMessage();
                }
            } else {
                isSuccess = false;
                info = "OperationResult is null";
            }
            if (isSuccess) {
                WfUtils.addOpLog("wf_execution", "executeBusinessLogic", new MultiLangEnumBridge("执行业务操作",
                        "BusinessLogicServiceHelper_6", "bos-wf-engine"), new MultiLangEnumBridge("操作：%1$s，实体：%2$s，主键：%3$s；结果[成功]",
                        "BusinessLogicServiceHelper_1", "bos-wf-engine"), opNum, entityNumber, ids[0]);
            } else {
                WfUtils.addOpLog("wf_execution", "executeBusinessLogic", new MultiLangEnumBridge("执行业务操作",
                        "BusinessLogicServiceHelper_6", "bos-wf-engine"), new MultiLangEnumBridge("操作：%1$s，实体：%2$s，主键：%3$s；结果[失败]，失败信息[%4$s]",
                        "BusinessLogicServiceHelper_2", "bos-wf-engine"), opNum, entityNumber, ids[0], info);
            }
            // This may return null when execute produced no result; in that case the failure log
            // is written but nothing is thrown.
            return ret;
        } catch (KDBizException e) {
            WFBizOperationException bizErr = new WFBizOperationException(e, WFErrorCode.businessBizOperationError(), e.getMessage());
            throw bizErr;
        } catch (Exception e) {
            throw ExceptionUtil.createBusinessException(opNum, entityNumber, ids, context, e);
        }
    }

    /**
     * The idempotent route is used only when it is globally enabled, the current event supports
     * it, and the option ignoreIdempotent is not set true. useOldLogic then chooses the unlocked
     * path over the locked concurrent one.
     */
    private static OperationResult execute(AgentExecution execution, String xid, String entityNumber, String operation,
                                           Object[] ids, OperateOption options, HistoricActivityInstanceEntity actInst) {
        Object ignoreIdempotent = options.getVariableValue("ignoreIdempotent", String.valueOf(false));
        // Boolean.parseBoolean makes only a case-insensitive "true" set the flag; any other text
        // keeps idempotency on.
        boolean ignoreFlag = null == ignoreIdempotent ? false : Boolean.parseBoolean((String) ignoreIdempotent);
        if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(execution) && !ignoreFlag) {
            if (IdempotentHelper.useOldLogic()) { //降级老逻辑
                return idepotentExecute(execution, xid, entityNumber, operation, ids, options, actInst);
            } else {
                return idempotentExecuteConcurrent(execution, xid, entityNumber, operation, ids, options, actInst);
            }
        } else {
            return WfCommonUtil.executeOperate(operation, entityNumber, ids, options);
        }
    }

    /**
     * The event name comes from the current task, falling back to the execution. Names starting
     * with approverModify, afterCoordReq, afterCoordReply or afterCoordCancel return false. A null
     * name or any other name returns true.
     */
    private static boolean supportIdempotent(AgentExecution execution) {

        String eventName = null;
        AgentTask task = execution.getCurrentTask();
        if (task != null) {
            eventName = task.getEventName();
        }
        if (eventName == null) {
            eventName = execution.getEventName();
        }
        if (eventName != null && (eventName.startsWith("approverModify") || eventName.startsWith("afterCoordReq") || eventName.startsWith("afterCoordReply") || eventName.startsWith("afterCoordCancel"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This path takes no lock. A successed record with a non-empty result is deserialized and
     * returned. If deserialization fails, the record is deleted and the operation runs again.
     */
    private static OperationResult idepotentExecute(AgentExecution execution, String xid, String entityNumber, String operation, Object[] ids, OperateOption options, HistoricActivityInstanceEntity actInst) {
        String jsonResult = "";
        OperationResult ret = null;
        String businessKey = execution.getBusinessKey();
        Long instanceId = execution.getProcessInstanceId();
        String scene = IdempotentHelper.getExecuteScene("operation", execution);
        try {
            IdempotentInfo xidInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
            if (xidInfo != null && "successed".equals(xidInfo.getState())) {
                logger.debug(String.format("operation %s has been executed!", operation));
                jsonResult = xidInfo.getResult();
                if (WfUtils.isNotEmpty(jsonResult)) {
                    try {
                        ret = (OperationResult) DataEntitySerializer.deSerializerFromString(jsonResult, OrmUtils.getDataEntityType(OperationResult.class));
                        return ret;
                    } catch (Exception e) {
                        IdempotentHelper.delete(xid);
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            }
            ret = WfCommonUtil.executeOperate(operation, entityNumber, ids, options);
            // A partial success is returned without being recorded, so a later retry runs the
            // operation again instead of replaying this result.
            if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
                return ret;
            }
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            // Complex properties are included so the stored JSON can be deserialized back into a
            // full OperationResult on replay.
            IdempotentHelper.success(xid, operation, businessKey, instanceId, (jsonResult = DataEntitySerializer.serializerToString(ret, option)), actInst, scene);
            return ret;
        } catch (Exception e) {
            // The failure is recorded with its stack trace before rethrowing, leaving the caller's
            // exception handling unchanged.
            IdempotentHelper.fail(xid, operation, businessKey, instanceId, WfUtils.getExceptionStacktrace(e), actInst, scene);
            throw e;
        }
    }

    /**
     * The state is checked once without a lock, and again after acquiring the distributed lock on
     * "wf/idempotent/<xid>". Another node may have finished or claimed the record in between. The
     * lock covers only the claim (marking executing); the operation itself runs after the lock is
     * released. Concurrent runs are kept out by the executing state, which checkIsNeedExecute
     * rejects while the executor node is alive.
     */
    private static OperationResult idempotentExecuteConcurrent(AgentExecution execution, String xid, String entityNumber, String operation,
                                                               Object[] ids, OperateOption options, HistoricActivityInstanceEntity actInst) {
        String businessKey = execution.getBusinessKey();
        Long instanceId = execution.getProcessInstanceId();
        String scene = IdempotentHelper.getExecuteScene("operation", execution);
        IdempotentInfo idempotentInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
        Map<String, Object> needExecuteResult = checkIsNeedExecute(idempotentInfo, operation);
        Boolean needExecute = (Boolean) needExecuteResult.get(KEY_ISNEEDEXECUTE);
        if (needExecute) {
            try (DLock lock = DLock.create(String.format("wf/idempotent/%s", xid),
                    String.format(ResManager.loadKDString("业务锁定[%1$s-%2$s]",
                            "WfJobHandler_5", "bos-wf-engine", new Object[0]),
                            businessKey, xid))) {
                // When tryLock(3000) fails, another thread holds the xid, so a
                // concurrent-executing error is thrown to make the caller retry later.
                boolean lockSuccess = lock.tryLock(3000);
                if (!lockSuccess) {
                    logger.debug(String.format("operation %s other thread is concurrent executing, throw exception wait retry.", operation));
                    throw new WFEngineException(WFErrorCode.concurrentExecutingExtItf(), null);
                }
                // Re-reading after locking avoids running twice when another node completed or
                // claimed the record between the first check and the lock.
                idempotentInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
                needExecuteResult = checkIsNeedExecute(idempotentInfo, operation);
                needExecute = (Boolean) needExecuteResult.get(KEY_ISNEEDEXECUTE);
                if (needExecute) {
                    if (idempotentInfo == null) {
                        idempotentInfo = IdempotentHelper.initExecutingInfo(xid, operation, businessKey, instanceId, actInst, scene);
                    } else {
                        // An existing record, such as a failed one or one left executing by a dead
                        // node, is reused and reset to executing.
                        IdempotentHelper.update(idempotentInfo, "executing", null);
                    }
                }
            }
        }
        if (needExecute) {
            try {
                OperationResult ret = WfCommonUtil.executeOperate(operation, entityNumber, ids, options);
                if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
                    // The record is deleted on partial success so that a retry runs the operation
                    // from scratch instead of finding a stale executing state.
                    IdempotentHelper.delete(xid);
                    return ret;
                }
                DataEntitySerializerOption option = new DataEntitySerializerOption();
                option.setIncludeComplexProperty(true);
                IdempotentHelper.update(idempotentInfo, "successed", DataEntitySerializer.serializerToString(ret, option));
                return ret;
            } catch (Exception e) {
                // A failed record is neither successed nor executing, so the next
                // checkIsNeedExecute call allows the operation to run again.
                IdempotentHelper.update(idempotentInfo, "failed", WfUtils.getExceptionStacktrace(e));
                throw e;
            }
        } else {
            return (OperationResult) needExecuteResult.get(KEY_OPERATIONRESULT);
        }
    }

    /**
     * No record means run. Successed with a parseable non-empty result means skip and return the
     * cached result. Successed with an empty result, or with one that fails to parse, means run;
     * in the parse-failure case the record is deleted first. Executing means throw while the
     * recorded executor node is alive, otherwise run. Any other state means run.
     */
    private static Map<String, Object> checkIsNeedExecute(IdempotentInfo idempotentInfo, String operation) {
        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put(KEY_ISNEEDEXECUTE, Boolean.TRUE);
        if (idempotentInfo == null) {
            return result;
        }
        String state = idempotentInfo.getState();
        if ("successed".equals(state)) {
            logger.debug(String.format("operation %s has been executed!", operation));
            String jsonResult = idempotentInfo.getResult();
            if (WfUtils.isNotEmpty(jsonResult)) {
                try {
                    result.put(KEY_OPERATIONRESULT,
                            DataEntitySerializer.deSerializerFromString(jsonResult, OrmUtils.getDataEntityType(OperationResult.class)));
                    result.put(KEY_ISNEEDEXECUTE, Boolean.FALSE);
                } catch (Exception e) {
                    IdempotentHelper.delete(idempotentInfo.getXid());
                    logger.error(WfUtils.getExceptionStacktrace(e));
                    result.put(KEY_ISNEEDEXECUTE, Boolean.TRUE);
                }
            }
        } else if ("executing".equals(state)) {
            List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
            String executor = idempotentInfo.getLog();
            // Logs of up to 100 characters are used whole as the executor identifier.
            if (executor != null && executor.length() > 100) {
                // 长日志中执行者标识位于分隔符之前
                executor = executor.substring(0, executor.indexOf("###"));
            }
            // If the recorded executor is still alive, throw so the caller retries later; if not,
            // fall through with run set to true so this caller takes over the stalled record.
            if (WfCommonUtil.isServiceNodeAlive(services, executor)) {
                logger.debug(String.format("operation %s other thread is concurrent executing, throw exception wait retry.", operation));
                throw new WFEngineException(WFErrorCode.concurrentExecutingExtItf(), null);
            }
        }
        return result;
    }

}
