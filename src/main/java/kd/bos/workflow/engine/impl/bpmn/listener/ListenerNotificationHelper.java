/*
 * Runs the task, withdraw-check and execution listeners configured on process nodes and processes.
 * Each entry point finds the node, gathers its listeners with listenersOf, and keeps only those
 * whose event matches with matches. A listener whose implementation is a class name is created by
 * reflection. Any other value goes to ExternalInterfaceUtil. The current event name is set on the
 * task or execution for the duration of the calls and restored in finally blocks, so later code
 * sees the earlier name even when a listener throws. After-task listeners are not run here but
 * registered on the current command context.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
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
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 执行节点与流程上配置的监听：任务监听（按事件）、任务处理后监听（事务提交后执行）、撤回校验监听、执行监听。
 * 节点的监听为其节点类型的配置监听（ModelConfigUtil.getListenersConfig）在前、节点自身的监听在后；
 * 类名直接创建实例执行，设计器的外部接口值（如 {"type":"class","value":...}）经 ExternalInterfaceUtil 执行
 */
public class ListenerNotificationHelper {

	/**
	 * Used only by newInstance, to log a failure before it is rethrown.
	 */
	private static final Log logger = LogFactory.getLog(ListenerNotificationHelper.class);

	/**
	 * 任务所在节点的任务监听；不在流程上的任务（自定义任务）没有节点，也就没有节点监听
	 */
	public void executeTaskListeners(TaskEntity task, String eventName) {
		// Returns only when both ids are empty; a task that has either id still goes on to the
		// node lookup.
		if (WfUtils.isEmpty(task.getProcessDefinitionId()) && WfUtils.isEmpty(task.getProcessInstanceId())) {
			return;
		}
		// A null result or a node that is not a UserTask fails the instanceof check, so no
		// listener runs.
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		if (element instanceof UserTask) {
			executeTaskListeners((UserTask) element, task, eventName, TaskListenerInvocationType.NOTWITHDRAW);
		}
	}

	/**
	 * 任务撤回时以撤回方式执行节点的任务监听
	 */
	public void executeWithdrawTaskListeners(TaskEntity task, String eventName) {
		// Unlike the non-withdraw entry point, this checks only for a null task and not its ids.
		if (task == null) {
			return;
		}
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		if (element instanceof UserTask) {
			executeTaskListeners((UserTask) element, task, eventName, TaskListenerInvocationType.WITHDRAW);
		}
	}

	/**
	 * Each matching class listener gets a new instance per call, run through
	 * TaskListenerInvocation with the given invocation type. Listeners run in list order, so
	 * node-type configured listeners run before the node's own.
	 */
	public void executeTaskListeners(UserTask userTask, TaskEntity task, String eventName, TaskListenerInvocationType invocationType) {
		// The earlier name is kept so that a nested listener notification, or the caller, sees its
		// own event name again after the finally block.
		String previous = task.getEventName();
		task.setEventName(eventName);
		try {
			for (ActivitiListener listener : matches(listenersOf(userTask, task.getEntityNumber(), true), eventName)) {
				if (isClass(listener)) {
					new TaskListenerInvocation(newTaskListener(listener), task, invocationType).proceed();
				} else {
					// 插件的 notify / notifyByWithdraw 接收任务所在的执行（其当前任务即此任务），事件名在执行上
					ExecutionEntity execution = task.getExecution();
					// The execution's event name is swapped separately from the task's, because
					// external interfaces receive the execution rather than the task.
					String executionEvent = execution.getEventName();
					execution.setEventName(eventName);
					try {
						// Only WITHDRAW selects LISTENER_WITHDRAW; NOTWITHDRAW and any other type
						// use LISTENER.
						ExternalInterfaceUtil.executeExtItf(invocationType == TaskListenerInvocationType.WITHDRAW
								? ExtItfCallerType.LISTENER_WITHDRAW : ExtItfCallerType.LISTENER, listener.getImplementation(), execution);
					} finally {
						// The inner finally restores the execution even if the interface throws;
						// the outer finally then restores the task.
						execution.setEventName(executionEvent);
					}
				}
			}
		} finally {
			// Runs even when a listener throws, so a failure does not leave the task carrying this
			// event name.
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
		// Non-user-task nodes have no task listeners, and listenersOf would fail casting them to
		// UserTask.
		if (!(element instanceof UserTask)) {
			return;
		}
		for (ActivitiListener listener : matches(listenersOf(element, task.getEntityNumber(), true), eventName)) {
			// The external-interface value is wrapped so that both kinds of listener go through
			// the same TaskListener close-listener path.
			TaskListener taskListener = isClass(listener) ? newTaskListener(listener) : new ExtItfAfterTaskListener(listener.getImplementation());
			// One close listener is added per matching listener, each with its own empty parameter
			// map. Context.getCommandContext() must be non-null, so this must be called inside a
			// running command.
			Context.getCommandContext().addCloseListener(new ExecuteTaskListenerTransactionListener(
					"afterTaskListener-" + eventName, taskListener, task, eventName, new HashMap<>()));
		}
	}

	/**
	 * 设计器外部接口值的任务处理后监听：事务提交后以插件的 afterHandleTask / afterCancelTask 执行
	 */
	protected static class ExtItfAfterTaskListener implements TaskListener {

		/**
		 * The raw implementation value from the listener configuration, passed unchanged to
		 * ExternalInterfaceUtil.
		 */
		private final String extItf;

		protected ExtItfAfterTaskListener(String extItf) {
			this.extItf = extItf;
		}

		@Override
		public void notify(AgentTask task) {
			// 处理后监听只在事务提交后执行
		}

		@Override
		public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
			// The task, event name and parameter map received from the close listener are handed
			// straight to the external interface.
			ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.AFTERHANDLETASK, extItf, task, evtName, executeParam);
		}

		@Override
		public void afterCancelTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
			ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.AFTERCANCELTASK, extItf, task, evtName, executeParam);
		}
	}

	/**
	 * 撤回校验：节点上所有撤回校验监听都允许时才能撤回
	 */
	public boolean executeCanWithdrawListeners(UserTask userTask, TaskEntity task) {
		// Stops at the first listener that returns Boolean.FALSE, so later listeners do not run. A
		// null or TRUE result counts as allowing the withdraw.
		for (ActivitiListener listener : matches(listenersOf(userTask, task.getEntityNumber(), true), ListenerConstants.EVENTNAME_CANWITHDRAW)) {
			if (isClass(listener)) {
				TaskListenerInvocation invocation = new TaskListenerInvocation(newTaskListener(listener), task, TaskListenerInvocationType.CANWITHDRAW);
				invocation.proceed();
				if (Boolean.FALSE.equals(invocation.getInvocationResult())) {
					return false;
				}
			} else {
				// Here the interface receives the task itself, not its execution as in
				// executeTaskListeners.
				Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_WITHDRAW, listener.getImplementation(), task);
				if (Boolean.FALSE.equals(result)) {
					return false;
				}
			}
		}
		// Also reached when no listener matches, so a node with no withdraw-check listeners allows
		// withdrawal.
		return true;
	}

	/**
	 * Process-level listeners are only the process's own; no node-type configuration is added.
	 */
	public void executeExecutionListeners(Process process, DelegateExecution execution, String eventType) {
		if (process != null) {
			executeExecutionListeners(process.getExecutionListeners(), execution, eventType);
		}
	}

	public void executeExecutionListeners(FlowElement element, DelegateExecution execution, String eventType) {
		if (element != null) {
			// Passing false to listenersOf selects execution listeners, so node-type configured
			// execution listeners come before the element's own.
			executeExecutionListeners(listenersOf(element, execution.getEntityNumber(), false), execution, eventType);
		}
	}

	protected void executeExecutionListeners(List<ActivitiListener> listeners, DelegateExecution execution, String eventType) {
		String previous = execution.getEventName();
		execution.setEventName(eventType);
		try {
			for (ActivitiListener listener : matches(listeners, eventType)) {
				// Set before each call so the listener can read its own configuration, then
				// cleared in the finally block.
				execution.setCurrentActivitiListener(listener);
				if (isClass(listener)) {
					((ExecutionListener) newInstance(listener.getImplementation())).notify(execution);
				} else {
					ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER, listener.getImplementation(), execution);
				}
			}
		} finally {
			execution.setCurrentActivitiListener(null);
			execution.setEventName(previous);
		}
	}

	/**
	 * 节点的监听：节点类型配置的（内置、必选、应用级，按 ModelConfigUtil.getListenersConfig 的顺序）在前，节点自身的在后
	 */
	protected List<ActivitiListener> listenersOf(FlowElement element, String entityNumber, boolean isTaskListener) {
		// The configured list must be modifiable, because the node's own listeners are appended to
		// it.
		List<ActivitiListener> listeners = ModelConfigUtil.getListenersConfig(entityNumber, element.getType(), isTaskListener,
				Context.getProcessEngineConfiguration().getDynModelConfigCache());
		// With isTaskListener true, the element must be a UserTask, or the cast throws
		// ClassCastException. The task-listener callers pass a UserTask or check for one first.
		List<ActivitiListener> own = isTaskListener ? ((UserTask) element).getTaskListeners() : element.getExecutionListeners();
		if (own != null) {
			listeners.addAll(own);
		}
		return listeners;
	}

	/**
	 * A listener is kept when it has a non-empty implementation and its event equals eventName or
	 * the all-events constant. For example, with eventName "create", listeners on "create" or on
	 * all events are kept and one on "complete" is dropped. eventName must be non-null.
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

	/**
	 * 类名（非外部接口值）直接创建实例执行
	 */
	protected boolean isClass(ActivitiListener listener) {
		// Any value that ExternalInterfaceUtil does not accept is treated as a class name.
		return !ExternalInterfaceUtil.isValidValue(listener.getImplementation());
	}

	protected TaskListener newTaskListener(ActivitiListener listener) {
		return (TaskListener) newInstance(listener.getImplementation());
	}

	protected Object newInstance(String className) {
		try {
			// The name is trimmed, and the class needs an accessible no-argument constructor. A
			// failed cast in a caller is a ClassCastException, which is not caught here.
			return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			logger.warn("cannot create listener " + className + ": " + e.getMessage());
			// Reflection failures are logged and then rethrown as a WFEngineException, so the
			// engine command fails rather than skipping the listener.
			throw new WFEngineException("cannot create listener " + className, e);
		}
	}
}
