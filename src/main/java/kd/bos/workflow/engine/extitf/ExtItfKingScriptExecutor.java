/*
 * Runs workflow callbacks written as KingScript, either in this process or through a remote
 * workflow service. Locally it reads the script path from the number field of the configured
 * value, wraps the script in an IWorkflowPlugin proxy and invokes the callback method for the
 * caller type by name. The microservice path falls back to the inherited execute when the caller
 * type and event do not support it, and routes through the idempotent variants when idempotency is
 * enabled. Otherwise it sends the script path, method name and converted arguments to
 * invokeKingScriptPlugin in the entity's application.
 */
package kd.bos.workflow.engine.extitf;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.util.WfCommonUtil;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 自定义扩展执行器
 * 
 */
public class ExtItfKingScriptExecutor extends AbstractExtItfExecutor {

	@Override
	protected Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// KingScript脚本路径
		String kingScriptPath = this.getParamByValue(value, ExtItfConstants.NUMBER);
		// The path is checked before the method name, so a configuration missing both reports the
		// empty path.
		if (WfUtils.isEmpty(kingScriptPath)) {
			String exMsg = ResManager.loadKDString("KingScript脚本路径为空", "ExtItfKingScriptExecutor_1", "bos-wf-engine");
			throw new RuntimeException(exMsg);
		}

		String methodName = ExternalInterfaceUtil.getMethodName(type);
		if (WfUtils.isEmpty(methodName)) {
			String exMsg = ResManager.loadKDString("KingScript脚本调用类型为查询到相关方法", "ExtItfKingScriptExecutor_2", "bos-wf-engine");
			throw new RuntimeException(exMsg);
		}

		// 创建代理实例
		IWorkflowPlugin workflowPlugin = ScriptProxyFactory.createPluginProxy(kingScriptPath,
				(scriptPath) -> ProjectInitializerManager.getEngineAutoDebug(scriptPath));
		// MethodUtils picks a public method by name and argument types and throws
		// NoSuchMethodException when the script proxy has none that fits.
		return MethodUtils.invokeMethod(workflowPlugin, methodName, args);
	}

	@Override
	public Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String method = ExternalInterfaceUtil.getMethodName(type);
		ExtItfParameter parameter = getExtItfParameter(method, args);
		if (!isSupportMicroService(type, parameter.getEvent())) {
			// 不支持微服务方式调用即，执行普通调用。
			log.debug(String.format("%s not support execute by microService.", type));
			return this.execute(type, value, args);
		}
		// Boolean.TRUE is the flag this microservice path passes on; useOldLogic chooses between
		// the older and the concurrent idempotent routine.
		if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(type, this.getEventName(args))) {
			if (IdempotentHelper.useOldLogic()) {
				return idempotentExecute(type, value, Boolean.TRUE, args);
			}
			return idempotentExecuteConcurrent(type, value, Boolean.TRUE, args);
		}
		return executeByMicroServiceExtItf(type, value, args);
	}
	
	@Override
	public Object executeByMicroServiceExtItf(ExtItfCallerType type, Object value, Object... args) {
		String bizAppNumber = getBizAppNumber(type, args);
		Object[] serviceParams;
		AgentExecution agentExecution = this.getAgentExecution(args);
		// Only a DelegateExecution can carry the process variable; for any other execution, or
		// none, the variable is skipped and null reaches the merge and clear calls.
		DelegateExecution execution = agentExecution instanceof DelegateExecution ? (DelegateExecution) agentExecution : null;
		if (execution != null) {
			// A fresh id from the wf_confcenter sequence is stored before the remote call, merged
			// back only after it succeeds, and cleared in finally on success and failure alike.
			execution.setVariable("microservice_variablesid", ORM.create().genLongId("wf_confcenter"));
		}
		Object result = null;
		try {
			// Building the parameters inside the try means a missing path or method is logged and
			// rethrown like a remote error, and the clear step still runs.
			serviceParams = this.buildServiceParams(type, value, args);
			result = WfCommonUtil.invokeBOSServiceByAppId(bizAppNumber, IWorkflowService.class.getSimpleName(),
					"invokeKingScriptPlugin", serviceParams);
			mergeMicroVariable(execution);
		} catch (Exception e) {
			log.debug(String.format("Invoke %s's %s Error! %s", value,
					ExternalInterfaceUtil.getMethodName(type), WfUtils.getExceptionStacktrace(e)));
			throw e;
		} finally {
			clearOperationOfMicroVariable(execution);
		}
		return result;
	}

	private Object[] buildServiceParams(ExtItfCallerType type, Object value, Object... args) {
		// KingScript脚本路径
		String kingScriptPath = this.getParamByValue(value, ExtItfConstants.NUMBER);
		if (WfUtils.isEmpty(kingScriptPath)) {
			String exMsg = ResManager.loadKDString("KingScript脚本路径为空", "ExtItfKingScriptExecutor_1", "bos-wf-engine");
			throw new RuntimeException(exMsg);
		}

		String method = ExternalInterfaceUtil.getMethodName(type);
		if (WfUtils.isEmpty(method)) {
			String exMsg = ResManager.loadKDString("KingScript脚本调用类型为查询到相关方法", "ExtItfKingScriptExecutor_2", "bos-wf-engine");
			throw new RuntimeException(exMsg);
		}

		Object[] params = getMicroServiceInvokeParams(args);
		return new Object[] { kingScriptPath, method, params };
	}

	public String getParamByValue(Object value, String key) {
		if (null == value) {
			return null;
		}
		// The value is converted to a JSON object before reading the key; an absent key gives
		// null, which the callers reject as an empty path.
		JSONObject valueJson = (JSONObject) JSONObject.toJSON(value);
		return valueJson.getString(key);
	}

	public String getBizAppNumber(ExtItfCallerType type, Object... args) {
		String methodName = ExternalInterfaceUtil.getMethodName(type);
		ExtItfParameter parameter = getExtItfParameter(methodName, args);
		String entityNumber = parameter.getEntityNumber();
		// Falls back to the wf application when no entity number is given; otherwise the app id
		// comes from the entity's metadata.
		String appId = "wf";
		if (WfUtils.isNotEmpty(entityNumber)) {
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
			appId = dt.getAppId();
		} else {
			log.debug("entityNumber is null.");
		}
		return appId;
	}
	
}
