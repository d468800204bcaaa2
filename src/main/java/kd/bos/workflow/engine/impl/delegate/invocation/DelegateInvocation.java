/*
 * Template for one call into user code: subclasses implement invoke, and proceed runs it and
 * stores its result. getInvocationResult returns null until proceed has run.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

/**
 * 对用户代码（监听、插件）的一次调用
 */
public abstract class DelegateInvocation {

	protected Object invocationResult;

	/**
	 * 执行调用并保存结果
	 */
	public void proceed() {
		invocationResult = invoke();
	}

	protected abstract Object invoke();

	public Object getInvocationResult() {
		return invocationResult;
	}

	public abstract Object getTarget();
}
