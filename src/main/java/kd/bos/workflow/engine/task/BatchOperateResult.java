/*
 * Mutable summary of a batch operation. The caller sets the counts and the per-task results
 * separately; nothing here keeps them in step.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量操作结果：成功数、失败数与各任务的结果
 */
public class BatchOperateResult {

	private int sucessCount;
	private int failedCount;
	/**
	 * The list starts empty, so results can be added directly. setOperateResults replaces the
	 * list.
	 */
	private List<OperateResult> operateResults = new ArrayList<>();
	private String validateMsg;

	public int getSucessCount() {
		return sucessCount;
	}

	public void setSucessCount(int sucessCount) {
		this.sucessCount = sucessCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}

	public List<OperateResult> getOperateResults() {
		return operateResults;
	}

	public void setOperateResults(List<OperateResult> operateResults) {
		this.operateResults = operateResults;
	}

	public String getValidateMsg() {
		return validateMsg;
	}

	public void setValidateMsg(String validateMsg) {
		this.validateMsg = validateMsg;
	}

	/**
	 * 没有失败的任务即成功
	 */
	public boolean isSuccess() {
		// Only failedCount is consulted. A batch with zero tasks, or with a validateMsg set, still
		// reports success.
		return failedCount == 0;
	}

}
