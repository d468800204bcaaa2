/*
 * Wraps one call to a TaskListener for a DelegateTask so that the DelegateInvocation base can run
 * it through invoke(). The invocation type given at construction picks which listener method runs.
 * Only the CANWITHDRAW case returns the listener's result, and every other case yields null. The
 * event name and parameter map are set only by the five-argument constructor and read only by the
 * AFTERCREATE and ATTERCANCEL cases.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

import java.util.Map;

import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;

/**
 * 任务执行的调用
 * 
 */
public class TaskListenerInvocation extends DelegateInvocation{

	protected final TaskListener executionListenerInstance;
	protected final DelegateTask delegateTask;
	/**
	 * Holds the invocation type that selects the listener method in invoke().
	 */
	protected final TaskListenerInvocationType withdraw;
	private
	String evtName;
	private
	Map<String,Object> executeParam;

	/**
	 * Leaves evtName and executeParam null, so AFTERCREATE or ATTERCANCEL built this way pass
	 * nulls to the listener.
	 */
	public TaskListenerInvocation(TaskListener executionListenerInstance, DelegateTask delegateTask, TaskListenerInvocationType invokeType) {
		this.executionListenerInstance = executionListenerInstance;
		this.delegateTask = delegateTask;
		this.withdraw = invokeType;
	}

	public TaskListenerInvocation(TaskListener taskListenerInstance, DelegateTask task,
								  String evtName, Map<String, Object> executeParam,TaskListenerInvocationType invokeType) {
		this.executionListenerInstance = taskListenerInstance;
		this.delegateTask = task;
		this.evtName = evtName;
		this.executeParam = executeParam;
		this.withdraw=invokeType;
	}

	@Override
	protected Object invoke() {
		switch (withdraw){
			case WITHDRAW:
				executionListenerInstance.notifyByWithdraw(delegateTask);
				break;
			case NOTWITHDRAW:
				executionListenerInstance.notify(delegateTask);
				break;
			case CANWITHDRAW:
				// Returns the listener's answer directly rather than falling through to the null
				// return.
				return executionListenerInstance.canWithdraw(delegateTask);
			case AFTERCREATE:
				executionListenerInstance.afterHandleTask(delegateTask,evtName,executeParam);
				break;
			case ATTERCANCEL:
				executionListenerInstance.afterCancelTask(delegateTask,evtName,executeParam);
				break;
			default:
				break;
		}
		return null;
	}
	
	@Override
	public Object getTarget() {
		return executionListenerInstance;
	}
}
