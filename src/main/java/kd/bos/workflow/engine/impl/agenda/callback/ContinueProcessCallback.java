/*
 * Contract for one hook run after a continue-process operation finishes.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

/**
 * 继续流程操作完成后的回调
 */
public interface ContinueProcessCallback {

	void callback();
}
