/*
 * Names the process record to delete. The one-argument constructor sets the id and the no-argument
 * one leaves it null.
 */
package kd.bos.workflow.engine.process;

/**
 * 删除发起流程的参数
 */
public class DeleteProcessParams {

	private Long processId;

	public DeleteProcessParams() {
	}

	public DeleteProcessParams(Long processId) {
		this.processId = processId;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

}
