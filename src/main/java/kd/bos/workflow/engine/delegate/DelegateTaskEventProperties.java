/*
 * A bean that describes one delegation in a delegate-task event, pairing the assignor with the
 * trustee and the delegation setting that links them.
 */
package kd.bos.workflow.engine.delegate;

/**
 * 委托任务事件中一个被委托人的信息
 */
public class DelegateTaskEventProperties {

	/**
	 * All three are boxed ids that stay null until they are set.
	 */
	private Long assignorId;
	private Long trusteeId;
	private Long delegateSettingId;

	public Long getAssignorId() {
		return assignorId;
	}

	public void setAssignorId(Long assignorId) {
		this.assignorId = assignorId;
	}

	public Long getTrusteeId() {
		return trusteeId;
	}

	public void setTrusteeId(Long trusteeId) {
		this.trusteeId = trusteeId;
	}

	public Long getDelegateSettingId() {
		return delegateSettingId;
	}

	public void setDelegateSettingId(Long delegateSettingId) {
		this.delegateSettingId = delegateSettingId;
	}
}
