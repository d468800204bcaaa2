/*
 * Holds two flags for approval remarks at submit time: whether a remark is offered and whether it
 * is required. clone copies both flags into a new instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 提交时审批意见模型（提交时必填
 * 
 *
 */
public class SubmitRemarkModel extends BaseElement {

	private boolean submitremarkenabled;// 是否提交时审批意见

	private boolean submitremarkrequired;// 审批意见是否必填

	
	public boolean isSubmitremarkenabled() {
		return submitremarkenabled;
	}

	public void setSubmitremarkenabled(boolean submitremarkenabled) {
		this.submitremarkenabled = submitremarkenabled;
	}

	public boolean isSubmitremarkrequired() {
		return submitremarkrequired;
	}

	public void setSubmitremarkrequired(boolean submitremarkrequired) {
		this.submitremarkrequired = submitremarkrequired;
	}

	@Override
	public SubmitRemarkModel clone() {
		// Only the two flags are set on the new instance; inherited BaseElement values such as the
		// ID are not assigned here.
		SubmitRemarkModel clone = new SubmitRemarkModel();
		clone.setSubmitremarkenabled(submitremarkenabled);
		clone.setSubmitremarkrequired(submitremarkrequired);
		return clone;
	}

}
