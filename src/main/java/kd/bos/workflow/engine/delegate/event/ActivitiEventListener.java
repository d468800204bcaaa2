/*
 * A listener for engine events, which also declares whether an exception it throws should fail the
 * operation.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 引擎事件监听
 */
public interface ActivitiEventListener {

	void onEvent(ActivitiEvent event);

	/**
	 * 监听抛出异常时是否让当前操作失败
	 */
	boolean isFailOnException();
}
