/*
 * Runs the listeners configured on process models. For a task, the flow element is resolved from
 * the task's definition id, instance id and task definition key; only user-task nodes are handled.
 * Listeners are filtered by event name, or by the all-events marker, and are then run either as a
 * Java class instantiated by reflection or as an external interface through ExternalInterfaceUtil.
 * The current event name, and for executions the current listener, are set on the target for the
 * duration of the calls and restored afterwards.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.ListenerConstants;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.invocation.TaskListenerInvocation;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 执行节点与流程上配置的监听：任务监听（按事件）、任务处理后监听（事务提交后执行）、撤回校验监听、执行监听
 */
public class ListenerNotificationHelper {

	private static final Log logger = LogFactory.getLog(ListenerNotificationHelper.class);
	/**
	 * Implementation type that marks a listener as a Java class; it is compared ignoring case.
	 */
	private static final String IMPLEMENTATION_CLASS = "class";

	/**
	 * 任务所在节点的任务监听；不在流程上的任务（自定义任务）没有节点，也就没有节点监听
	 */
	public void executeTaskListeners(TaskEntity task, String eventName) {
		// Returns early only when both ids are blank; with one present, the lookup still proceeds,
		// and a result that is not a user task is ignored.
		if (WfUtils.isEmpty(task.getProcessDefinitionId()) && WfUtils.isEmpty(task.getProcessInstanceId())) {
			return;
		}
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		if (element instanceof UserTask) {
			executeTaskListeners((UserTask) element, task, eventName, TaskListenerInvocationType.NOTWITHDRAW);
		}
	}

	/**
	 * 任务撤回时以撤回方式执行节点的任务监听
	 */
	public void executeWithdrawTaskListeners(TaskEntity task, String eventName) {
		if (task == null) {
			return;
		}
		// Same lookup as executeTaskListeners, but the withdraw invocation type changes both the
		// TaskListenerInvocation mode and the external caller type.
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		if (element instanceof UserTask) {
			executeTaskListeners((UserTask) element, task, eventName, TaskListenerInvocationType.WITHDRAW);
		}
	}

	public void executeTaskListeners(UserTask userTask, TaskEntity task, String eventName, TaskListenerInvocationType invocationType) {
		// The previous event name is saved and restored in finally, so nested listener calls or an
		// exception leave the task with its original event.
		String previous = task.getEventName();
		task.setEventName(eventName);
		try {
			for (ActivitiListener listener : matches(userTask.getTaskListeners(), eventName)) {
				if (isClass(listener)) {
					new TaskListenerInvocation(newTaskListener(listener), task, invocationType).proceed();
				} else {
					// Listeners that are not classes are external interfaces; withdraw calls use
					// the withdraw caller type.
					ExternalInterfaceUtil.executeExtItf(invocationType == TaskListenerInvocationType.WITHDRAW
							? ExtItfCallerType.LISTENER_WITHDRAW : ExtItfCallerType.LISTENER, listener.getImplementation(), task, eventName);
				}
			}
		} finally {
			task.setEventName(previous);
		}
	}

	/**
	 * 任务处理后的监听（创建后、撤回后等）：在当前事务提交后执行
	 */
	public void executeAfterTaskListeners(TaskEntity task, String eventName) {
		if (task == null) {
			return;
		}
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		if (!(element instanceof UserTask)) {
			return;
		}
		// Only class listeners are deferred here; external-interface listeners that match this
		// event are not run by this method.
		for (ActivitiListener listener : matches(((UserTask) element).getTaskListeners(), eventName)) {
			if (isClass(listener)) {
				// Each listener gets its own close listener named after the event, so it runs when
				// the command context closes, and it receives an empty parameter map.
				Context.getCommandContext().addCloseListener(new ExecuteTaskListenerTransactionListener(
						"afterTaskListener-" + eventName, newTaskListener(listener), task, eventName, new HashMap<>()));
			}
		}
	}

	/**
	 * 撤回校验：节点上所有撤回校验监听都允许时才能撤回
	 */
	public boolean executeCanWithdrawListeners(UserTask userTask, TaskEntity task) {
		// Stops at the first listener that returns Boolean.FALSE; null or any other result counts
		// as allow, and no matching listeners gives true.
		for (ActivitiListener listener : matches(userTask.getTaskListeners(), ListenerConstants.EVENTNAME_CANWITHDRAW)) {
			if (isClass(listener)) {
				TaskListenerInvocation invocation = new TaskListenerInvocation(newTaskListener(listener), task, TaskListenerInvocationType.CANWITHDRAW);
				invocation.proceed();
				if (Boolean.FALSE.equals(invocation.getInvocationResult())) {
					return false;
				}
			} else {
				Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_WITHDRAW, listener.getImplementation(), task);
				if (Boolean.FALSE.equals(result)) {
					return false;
				}
			}
		}
		return true;
	}

	public void executeExecutionListeners(Process process, DelegateExecution execution, String eventType) {
		if (process != null) {
			executeExecutionListeners(process.getExecutionListeners(), execution, eventType);
		}
	}

	public void executeExecutionListeners(FlowElement element, DelegateExecution execution, String eventType) {
		if (element != null) {
			executeExecutionListeners(element.getExecutionListeners(), execution, eventType);
		}
	}

	protected void executeExecutionListeners(List<ActivitiListener> listeners, DelegateExecution execution, String eventType) {
		String previous = execution.getEventName();
		execution.setEventName(eventType);
		try {
			for (ActivitiListener listener : matches(listeners, eventType)) {
				// The running listener is set on the execution before each call and cleared,
				// together with the event name, in finally.
				execution.setCurrentActivitiListener(listener);
				if (isClass(listener)) {
					((ExecutionListener) newInstance(listener.getImplementation())).notify(execution);
				} else {
					ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER, listener.getImplementation(), execution, eventType);
				}
			}
		} finally {
			execution.setCurrentActivitiListener(null);
			execution.setEventName(previous);
		}
	}

	/**
	 * Returns a new list, empty for null input; a listener with a blank implementation is skipped
	 * even if its event matches. eventName must be non-null.
	 */
	protected List<ActivitiListener> matches(List<ActivitiListener> listeners, String eventName) {
		List<ActivitiListener> result = new ArrayList<>();
		if (listeners == null) {
			return result;
		}
		for (ActivitiListener listener : listeners) {
			String event = listener.getEvent();
			if (WfUtils.isNotEmpty(listener.getImplementation())
					&& (eventName.equals(event) || ListenerConstants.EVENTNAME_ALL_EVENTS.equals(event))) {
				result.add(listener);
			}
		}
		return result;
	}

	protected boolean isClass(ActivitiListener listener) {
		// A listener is treated as a class when its type says so, or when ExternalInterfaceUtil
		// does not accept its implementation as an external-interface value, so an untyped entry
		// falls back to class loading.
		return IMPLEMENTATION_CLASS.equalsIgnoreCase(listener.getImplementationType())
				|| !ExternalInterfaceUtil.isValidValue(listener.getImplementation());
	}

	protected TaskListener newTaskListener(ActivitiListener listener) {
		return (TaskListener) newInstance(listener.getImplementation());
	}

	protected Object newInstance(String className) {
		try {
			// A new instance is created on every call from the trimmed name and needs an
			// accessible no-argument constructor; reflection errors are logged and rethrown as
			// WFEngineException, which aborts the current call.
			return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			logger.warn("cannot create listener " + className + ": " + e.getMessage());
			throw new WFEngineException("cannot create listener " + className, e);
		}
	}
}
