/*
 * Runs workflow extension-interface calls for a caller type and a value, with the actual call
 * supplied by subclasses through executeExtItf or a micro-service variant. When enabled,
 * notify-style calls are made idempotent. getIdempotentParams builds an xid and context from the
 * AgentExecution or AgentTask in the arguments, a stored record keyed by that xid decides whether
 * to run, the outcome is written back, and dispatchEvent reports it as a business event. Other
 * helpers work out the entity number for a call, wrap arguments and restore cached variables for
 * micro-service calls, and decide which caller types may run by micro service.
 */
package kd.bos.workflow.engine.extitf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.AgentTaskImpl;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;
import kd.bos.workflow.util.WfCommonUtil;

public abstract class AbstractExtItfExecutor implements IExternalInterfaceExecutor {

    /**
     * Key of the single-entry JSON wrapper that resultToJSON writes and getResultFromJSON reads
     * back, so stored idempotency results depend on it staying the same.
     */
    protected String KEY_RESULT = "result";
    /**
     * Keys of the map that getIdempotentParams fills and both idempotent execute methods read back
     * with casts, so each key must keep the value type those casts expect.
     */
    protected String KEY_XID = "xid";
    protected String KEY_BUSINESSKEY = "businessKey";
    protected String KEY_INSTANCEID = "instanceId";
    protected String KEY_ACTINST = "actInst";
    protected String KEY_SCENE = "scene";
    protected String KEY_EXECUTION = "execution";
    protected String KEY_BILLNO = "billNo";


    protected Log log = LogFactory.getLog(getClass());

    @Override
    public Object execute(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Idempotency applies only when it is enabled and supportIdempotent accepts the call;
        // everything else goes straight to executeExtItf. useOldLogic picks the check-then-record
        // path over the lock-based one, and both are passed FALSE, so the work is done by
        // executeExtItf and not by the micro-service path.
        if (IdempotentHelper.isEnableIdempotent()) {
            // 只针对通知事件做幂等处理
            String eventName = getEventName(args);
            if (supportIdempotent(type, eventName)) {
                if (IdempotentHelper.useOldLogic()) {
                    return idempotentExecute(type, value, Boolean.FALSE, args);
                } else {
                    return idempotentExecuteConcurrent(type, value, Boolean.FALSE, args);
                }
            }

        }
        return executeExtItf(type, value, args);
    }

    protected String getEventName(Object... args) {
        // Prefers the first AgentExecution in args and falls back to the first AgentTask. Returns
        // an empty string when neither is present, which supportIdempotent treats as an ordinary
        // event.
        String eventName = "";
        AgentExecution execution = getAgentExecution(args);
        if (execution != null) {
            eventName = execution.getEventName();
        } else {
            AgentTask task = getAgentTask(args);
            if (task != null) {
                eventName = task.getEventName();
            }
        }
        return eventName;
    }

    protected AgentExecution getAgentExecution(Object... args) {
        // Returns the first argument that is an AgentExecution, scanning in order; null for null
        // or empty args or when none matches. getAgentTask does the same scan for AgentTask.
        if (args == null || args.length < 1) {
            return null;
        } else {
            for (Object obj : args) {
                if (obj instanceof AgentExecution) {
                    return (AgentExecution) obj;
                }
            }
        }
        return null;
    }

    private AgentTask getAgentTask(Object... args) {
        if (args == null || args.length < 1) {
            return null;
        } else {
            for (Object obj : args) {
                if (obj instanceof AgentTask) {
                    return (AgentTask) obj;
                }
            }
        }
        return null;
    }

    protected Object idempotentExecute(ExtItfCallerType type, Object value, Boolean isByMicroService, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Check-then-record without a lock. A stored 'successed' record short-circuits and returns
        // its saved result; otherwise the call runs and is recorded as success with its JSON
        // result or as failure with the stack trace. The finally block dispatches the event on
        // every path, including the early return.
        String valStr = value.toString();
        Map<String, Object> idempotentParams = getIdempotentParams(type, value, args);
        AgentExecution execution = (AgentExecution) idempotentParams.get(KEY_EXECUTION);
        String xid = (String) idempotentParams.get(KEY_XID);
        String businessKey = (String) idempotentParams.get(KEY_BUSINESSKEY);
        Long instanceId = (Long) idempotentParams.get(KEY_INSTANCEID);
        HistoricActivityInstanceEntity actInst = (HistoricActivityInstanceEntity) idempotentParams.get(KEY_ACTINST);
        String scene = (String) idempotentParams.get(KEY_SCENE);

        boolean success = true;
        String jsonResult = "";
        String tip = "";
        try {
            IdempotentInfo xidInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
            if (xidInfo != null && "successed".equals(xidInfo.getState())) {
                // 该通知已经执行成功，不再执行
                log.debug(String.format("%s has been executed! type: %s", value, type));
                tip = "has been executed!";
                jsonResult = xidInfo.getResult();
                return getResultFromJSON(jsonResult);
            }
            Object result;
            if (isByMicroService) {
                result = executeByMicroServiceExtItf(type, value, args);
            } else {
                result = executeExtItf(type, value, args);
            }
            // jsonResult is assigned inline so that the dispatch in finally carries the same JSON
            // that was stored.
            IdempotentHelper.success(xid, valStr, businessKey, instanceId, jsonResult = resultToJSON(result), actInst, scene);
            return result;
        } catch (Exception e) {
            success = false;
            IdempotentHelper.fail(xid, valStr, businessKey, instanceId, WfUtils.getExceptionStacktrace(e), actInst, scene);
            // Rethrown after recording so the caller still sees the failure; the dispatch then
            // reports success=false with an empty result.
            throw e;
        } finally {
            dispatchEvent(execution, valStr, xid, tip, success, jsonResult);
        }
    }

    protected Object idempotentExecuteConcurrent(ExtItfCallerType type, Object value, Boolean isByMicroService, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Double-checked locking. The unlocked first check avoids taking the lock for calls that
        // are already done. The lock named after the xid guards a second check and the move to
        // 'executing', inserting a new record or updating an existing one. The lock is released
        // before the call runs; from then on, the 'executing' record makes concurrent callers
        // throw while this node is alive.
        String valStr = value.toString();
        Map<String, Object> idempotentParams = getIdempotentParams(type, value, args);
        AgentExecution execution = (AgentExecution) idempotentParams.get(KEY_EXECUTION);
        String xid = (String) idempotentParams.get(KEY_XID);
        String businessKey = (String) idempotentParams.get(KEY_BUSINESSKEY);
        Long instanceId = (Long) idempotentParams.get(KEY_INSTANCEID);
        HistoricActivityInstanceEntity actInst = (HistoricActivityInstanceEntity) idempotentParams.get(KEY_ACTINST);
        String scene = (String)idempotentParams.get(KEY_SCENE);
        IdempotentInfo idempotentInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
        Boolean needExecute = checkIsNeedExecute(idempotentInfo, type, value, execution);
        if (needExecute) {
            // 分布式锁
            try(DLock lock = DLock.create(String.format("wf/idempotent/%s", xid), String.format(ResManager.loadKDString("业务锁定[%1$s-%2$s]", "WfJobHandler_5", "bos-wf-engine", new Object[0]), businessKey, xid))) {
                // Waits at most 3000 ms. On timeout it throws, so the job retries later instead of
                // running the call twice.
                boolean lockSuccess = lock.tryLock(3000L);
                if (!lockSuccess) {
                    // 等待超时
                    log.debug(String.format("%s other thread is concurrent executing, throw exception wait retry. type: %s", value, type));
                    throw new WFEngineException(WFErrorCode.concurrentExecutingExtItf(), null);
                }
                // Re-read under the lock, because another node may have finished or started the
                // call between the first check and acquiring the lock.
                idempotentInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
                needExecute = checkIsNeedExecute(idempotentInfo, type, value, execution);
                if (needExecute) {
                    if (idempotentInfo == null) {
                        // 如未有幂等记录，插入幂等表
                        idempotentInfo = IdempotentHelper.initExecutingInfo(xid, valStr, businessKey, instanceId, actInst, scene);
                    } else {
                        // 修改重试记录到执行中状态
                        IdempotentHelper.update(idempotentInfo, "executing", null);
                    }
                }
                // 释放锁
            }
        }
        if (needExecute) {
            String jsonResult = "";
            boolean success = true;
            try {
                Object result;
                if (isByMicroService) {
                    result = executeByMicroServiceExtItf(type, value, args);
                } else {
                    result = executeExtItf(type, value, args);
                }
                IdempotentHelper.update(idempotentInfo, "successed", jsonResult = resultToJSON(result));
                return result;
            } catch (Throwable e) {
                IdempotentHelper.update(idempotentInfo, "failed", WfUtils.getExceptionStacktrace(e));
                success = false;
                throw e;
            } finally {
                dispatchEvent(execution, valStr, xid, "", success, jsonResult);
            }
        } else {
            // Reached only when the record is 'successed'. checkIsNeedExecute has already
            // dispatched the event for that case, so none is sent here.
            return getResultFromJSON(idempotentInfo.getResult());
        }
    }

    /**
     * 判断是否需要执行
     */
    private Boolean checkIsNeedExecute(IdempotentInfo idempotentInfo, ExtItfCallerType type, Object value, AgentExecution execution) {
        // No record, or a state other than 'successed' or 'executing' such as 'failed', means run.
        // 'successed' means skip and dispatch the stored result. 'executing' means run again only
        // if the node that started it is no longer alive; otherwise a failure event is dispatched
        // and an exception makes the job retry.
        if (idempotentInfo == null) {
            // 为空，需要执行
            return Boolean.TRUE;
        } else {
            boolean needExecute = Boolean.TRUE;
            String state = idempotentInfo.getState();
            if ("successed".equals(state)) {
                // 成功了，不再执行
                needExecute = Boolean.FALSE;
                log.debug(String.format("%s has been executed. type: %s", value, type));
                dispatchEvent(execution, value.toString(), idempotentInfo.getXid(), "has been executed.", Boolean.TRUE, idempotentInfo.getResult());
            } else if ("executing".equals(state)) {
                // 执行中
                List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
                String executor = idempotentInfo.getLog();
                // When the record's log is longer than 100 characters, only the part before the
                // first '###' is kept as the executor passed to isServiceNodeAlive.
                if (executor != null && executor.length() > 100) {
                    executor = executor.substring(0, executor.indexOf("###"));
                }
                // A dead executor leaves needExecute true, so a call stuck in 'executing' after
                // its node went down is taken over and rerun.
                if (WfCommonUtil.isServiceNodeAlive(services, executor)) {
                    // 执行该任务的节点还活着，说明前面在执行，
                    // 抛执行异常让job等待重试
                    log.debug(String.format("%s other thread is concurrent executing, throw exception wait retry. type: %s", value, type));
                    dispatchEvent(execution, value.toString(), idempotentInfo.getXid(), "other thread is concurrent executing, throw exception wait retry.", Boolean.FALSE, "");
                    throw new WFEngineException(WFErrorCode.concurrentExecutingExtItf(), null);
                }
            }
            return needExecute;
        }
    }

    private Map<String, Object> getIdempotentParams(ExtItfCallerType type, Object value, Object... args) {
        // The default xid is the value's text followed by the type name; for example, value
        // 'MyPlugin' with LISTENER gives 'MyPluginLISTENER'. With an execution or task in args,
        // generateXid derives the xid from that builder plus the latest historic activity
        // instance. For a task, the task's execution is stored so events can still be dispatched,
        // and the scene becomes 'TYPE:eventName'.
        String typeStr = type.name();
        String valStr = value.toString();
        StringBuilder sb = new StringBuilder(valStr).append(typeStr);
        String xid = sb.toString();
        AgentExecution execution = getAgentExecution(args);
        String scene = "";
        String businessKey = null;
        Long instanceId = null;
        HistoricActivityInstanceEntity actInst = null;
        if (execution != null) {
            scene = IdempotentHelper.getExecuteScene(typeStr, execution);
            actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
            xid = IdempotentHelper.generateXid(sb, execution, actInst);
            businessKey = execution.getBusinessKey();
            instanceId = execution.getProcessInstanceId();
        } else {
            AgentTask task = getAgentTask(args);
            if (task != null) {
                execution = task.getExecution();
                scene = String.format("%s:%s", typeStr ,execution.getEventName());
                actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
                xid = IdempotentHelper.generateXid(sb, task, actInst);
                businessKey = task.getBusinessKey();
                instanceId = task.getProcessInstanceId();
            }
        }
        final Map<String, Object> idempotentParams = new HashMap<>(10);
        idempotentParams.put(KEY_XID, xid);
        idempotentParams.put(KEY_BUSINESSKEY, businessKey);
        idempotentParams.put(KEY_INSTANCEID, instanceId);
        idempotentParams.put(KEY_ACTINST, actInst);
        idempotentParams.put(KEY_SCENE, scene);
        idempotentParams.put(KEY_EXECUTION, execution);
        return idempotentParams;
    }

    protected boolean supportIdempotent(final ExtItfCallerType type, final String eventName) {
        // 参与人变更事件不做幂等处理
        if (eventName != null && eventName.startsWith("approverModify")) {
            return false;
        }
        String method = ExternalInterfaceUtil.getMethodName(type);
        // 只针对通知事件做幂等处理
        if (!"notify".equals(method) && !"notifyByWithdraw".equals(method)) {
            return false;
        }
        return true;
    }

    protected void dispatchEvent(final AgentExecution execution, final String value, final String xid, final String tip, final boolean success, final String result) {
        // xid and tip travel in the event params. Without an execution only a warning is logged,
        // so calls whose args hold neither an execution nor a task produce no event.
        if (execution != null) {
            final Map<String, Object> params = new HashMap<>(2);
            params.put("xid", xid);
            params.put("tip", tip);
            BusinessLogicServiceHelper.dispatchExecuteBusinessExtItfEvent(execution, value, params, success, result);
        } else {
            log.warn("dispatch event failed, because execution is null!");
        }
    }

    protected String resultToJSON(Object result) {
        // Wraps the result as {"result": value} so scalar results round-trip. A null result stores
        // null, which getResultFromJSON reads back as null.
        if (result == null) {
            return null;
        }
        final Map<String, Object> ret = new HashMap<>(1);
        ret.put(KEY_RESULT, result);
        return JSON.toJSONString(ret);
    }

    protected Object getResultFromJSON(String json) {
        // Null or empty input yields null. Values come back as fastjson types, so an object result
        // returns as a JSONObject and not as its original class.
        if (WfUtils.isNotEmpty(json)) {
            final JSONObject ret = JSON.parseObject(json);
            return ret.get(KEY_RESULT);
        }
        return null;
    }

    /**
     * Subclasses perform the actual call here; execute and both idempotent paths delegate to it.
     */
    protected abstract Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * The default returns null. The idempotent paths call it only when isByMicroService is true,
     * so subclasses that run calls by micro service override it.
     */
    protected Object executeByMicroServiceExtItf(ExtItfCallerType type, Object value, Object... args) {
        return null;
    }

    public ExtItfParameter getExtItfParameter(String methodName, Object... args) {
        // Event and entity number come from the first argument that is a DynamicObject, AgentTask
        // or AgentExecution; a DynamicObject gives only its entity type name. If no entity number
        // is found, the matching IWorkflowPlugin method is looked up, and the argument at its
        // first EntityNumberParam-annotated parameter is used. Errors are logged and the partly
        // filled parameter is still returned.
        ExtItfParameter parameter = new ExtItfParameter();
        if (args == null || args.length < 1) {
            return parameter;
        }
        for (Object obj : args) {
            if (obj instanceof DynamicObject) {
                DynamicObject dynObj = (DynamicObject) obj;
                parameter.setEntityNumber(dynObj.getDataEntityType().getName());
                break;
            } else if (obj instanceof AgentTask) {
                AgentTask task = (AgentTask) obj;
                parameter.setEvent(task.getEventName());
                parameter.setEntityNumber(task.getEntityNumber());
                break;
            } else if (obj instanceof AgentExecution) {
                AgentExecution execution = (AgentExecution) obj;
                parameter.setEvent(execution.getEventName());
                parameter.setEntityNumber(execution.getEntityNumber());
                break;
            } else {
                // Logged once for each non-matching argument before a match, so one call may log
                // several lines.
                log.debug("no DynamicObject、 agentTask or agentExecution in args.");
            }
        }
        if (parameter.getEntityNumber() == null) {
            try {
                // 带EntityNumberParam注解的参数为实体标识
                Method extItfMethod = getMethod(methodName, args);
                if (extItfMethod == null) {
                    return parameter;
                }
                Annotation[][] paramAnnotations = extItfMethod.getParameterAnnotations();
                if (paramAnnotations == null) {
                    return parameter;
                }
                boolean find = false;
                Annotation[] annotations = null;
                int i;
                for (i = 0; i < paramAnnotations.length; ++i) {
                    annotations = paramAnnotations[i];
                    for (Annotation annotation : annotations) {
                        if (annotation instanceof EntityNumberParam) {
                            find = true;
                            // The parameter index is also the argument index, because getMethod
                            // matched the args position by position.
                            parameter.setEntityNumber((String)args[i]);
                            break;
                        }
                    }
                    if (find) {
                        break;
                    }
                }
            }
            catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        return parameter;
    }

    public Method getMethod(String methodName, Object... args) {
        // Matches by name, by parameter count and, position by position, by
        // ExternalInterfaceUtil.isSameClass against each argument's runtime class. The first match
        // wins, and null means no method fits.
        Method[] methods = IWorkflowPlugin.class.getMethods();
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == args.length) {
                    boolean match = true;
                    for (int i = 0; i < args.length; ++i) {
                        if (!ExternalInterfaceUtil.isSameClass(types[i], args[i].getClass())) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    protected void mergeMicroVariable(final DelegateExecution execution) {
        // Copies the variables cached under the id held in 'microservice_variablesid' into the
        // execution. Nothing happens without an execution, an id or a cached map.
        if (execution == null) {
            return;
        }
        final Long variablesKey = (Long) execution.getVariable("microservice_variablesid");
        if (variablesKey != null) {
            final Map<String, Object> variableMap = WfCacheHelper.getMicroOperateVariable(variablesKey);
            if (variableMap != null) {
                execution.setVariables(variableMap);
            }
        }
    }

    protected void clearOperationOfMicroVariable(final DelegateExecution execution) {
        // Removes both the cache entry and the 'microservice_variablesid' variable that
        // mergeMicroVariable reads, so a later merge finds nothing.
        if (execution == null) {
            return;
        }
        final Long variablesKey = (Long) execution.getVariable("microservice_variablesid");
        WfCacheHelper.removeMicroOperateVariable(variablesKey);
        execution.removeVariable("microservice_variablesid");
    }

    protected Object[] getMicroServiceInvokeParams(final Object[] args) {
        // Returns a new array of the same length in which each DelegateExecution is wrapped in
        // AgentExecutionImpl and each AgentTask in AgentTaskImpl, with other arguments kept as
        // they are. Null or empty input is returned unchanged.
        if (args == null || args.length < 1) {
            return args;
        }
        final Object[] params = new Object[args.length];
        for (int i = 0; i < args.length; ++i) {
            final Object arg = args[i];
            if (arg instanceof DelegateExecution) {
                params[i] = new AgentExecutionImpl((DelegateExecution) arg);
            } else if (arg instanceof AgentTask) {
                params[i] = new AgentTaskImpl((AgentTask) arg);
            } else {
                params[i] = arg;
            }
        }
        return params;
    }

    public boolean isSupportMicroService(final ExtItfCallerType type, final String event) {
        // The types listed in the first three checks always qualify. LISTENER qualifies only for
        // events starting with 'approverModify' and only outside a job thread; every other type
        // returns false.
        if (ExtItfCallerType.CUSTOMBUSINESS == type || ExtItfCallerType.VALIDATION == type || ExtItfCallerType.LISTENER_WITHDRAW == type
            || ExtItfCallerType.PARTICIPANT == type || ExtItfCallerType.CALCULATEPARTICIPANT == type) {
            return true;
        }
        if (ExtItfCallerType.GETPERMISSIONS == type || ExtItfCallerType.GETPUSHSTATUS == type) {
            return true;
        }
        if (ExtItfCallerType.CONDITIONALRULE == type) {
            return true;
        }
        if (ExtItfCallerType.LISTENER == type && event != null && event.startsWith("approverModify")) {
            if (!JobUtil.isInJobThread()) {
                return true;
            }
        }
        return false;
    }
}
