/*
 * Runs workflow callbacks implemented as Java classes. Locally it instantiates the class named by
 * the configured value and invokes the callback method for the caller type by name. Through a
 * microservice it follows the same fallback and idempotency routing as the KingScript executor. It
 * then sends the value, method name and converted arguments to invokeBizPlugin in the entity's
 * application, defaulting to wf.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 插件扩展执行器
 */
public class ExtItfPluginExecutor extends AbstractExtItfExecutor {

	@Override
	public Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String method = ExternalInterfaceUtil.getMethodName(type);// 需要调用的方法名
		// A new instance is created from the class name on every call, so plugin fields keep no
		// state between calls; a null value throws NullPointerException here.
		Object obj = TypesContainer.createInstance(value.toString());
		Object result = null;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception e) {
			throw e;
		} finally {
			// The timeout marker is set in finally, so it happens whether the invocation returns
			// or throws.
			TimeoutHandleFactory.get().doTimeoutMarker(true);
		}
		return result;
	}
	
	@Override
	public Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String method = ExternalInterfaceUtil.getMethodName(type);
		ExtItfParameter parameter = getExtItfParameter(method, args);
		if (!isSupportMicroService(type, parameter.getEvent())) {
			// 不支持微服务方式调用即，执行普通调用。
			log.debug(String.format("%s not support execute by microService.", type));
			return execute(type,value,args);
		}
		if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(type, getEventName(args))) {
			if (IdempotentHelper.useOldLogic()) {
				return idempotentExecute(type, value, Boolean.TRUE, args);
			}
			return idempotentExecuteConcurrent(type, value, Boolean.TRUE, args);
		}
		return executeByMicroServiceExtItf(type, value, args);
	}
	
	@Override
	public Object executeByMicroServiceExtItf(ExtItfCallerType type, Object value, Object... args) {
		String method = ExternalInterfaceUtil.getMethodName(type);
		ExtItfParameter parameter = getExtItfParameter(method, args);
		String entityNumber = parameter.getEntityNumber();
		// Without an entity number the call goes to the wf application; otherwise the app id comes
		// from the entity metadata.
		String appId = "wf";
		if (WfUtils.isNotEmpty(entityNumber)) {
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
			appId = dt.getAppId();
		}else {
			log.debug("entityNumber is null.");
		}

		AgentExecution agentExecution = this.getAgentExecution(args);
		DelegateExecution execution = agentExecution instanceof DelegateExecution ? (DelegateExecution) agentExecution : null;
		if (execution != null) {
			// The microservice_variablesid id is set before the call, merged after success and
			// cleared in finally, and only when the execution is a DelegateExecution.
			execution.setVariable("microservice_variablesid", ORM.create().genLongId("wf_confcenter"));
		}
		Object[] params = this.getMicroServiceInvokeParams(args);
		Object result = null;
		try {
			result = WfCommonUtil.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(),
					"invokeBizPlugin", new Object[] { value, method, params });
			mergeMicroVariable(execution);
		} catch (Exception e) {
			log.debug(String.format("Invoke %s's %s Error! %s", value, method, WfUtils.getExceptionStacktrace(e)));
			throw e;
		} finally {
			clearOperationOfMicroVariable(execution);
		}
		return result;
	}
}
