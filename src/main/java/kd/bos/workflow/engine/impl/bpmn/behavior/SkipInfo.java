/*
 * Holds whether a node is skipped, the reason and whether it is the first node, and maps the skip
 * flag to an execution type string.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * 节点的跳过信息：是否跳过、跳过原因、是否首节点
 */
public class SkipInfo {

	public static final String EXECUTIONTYPE_SKIP = "skip";
	public static final String EXECUTIONTYPE_BYHAND = "byHand";

	private boolean skip;
	/**
	 * The reason is never null: both the constructor and the setter turn null into an empty
	 * string.
	 */
	private String skipReason = "";
	private boolean firstNode;

	public SkipInfo() {
	}

	public SkipInfo(boolean skip, String skipReason, boolean firstNode) {
		this.skip = skip;
		setSkipReason(skipReason);
		this.firstNode = firstNode;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public String getSkipReason() {
		return skipReason;
	}

	public void setSkipReason(String skipReason) {
		this.skipReason = skipReason == null ? "" : skipReason;
	}

	public boolean isFirstNode() {
		return firstNode;
	}

	public void setFirstNode(boolean firstNode) {
		this.firstNode = firstNode;
	}

	/**
	 * 跳过时为 skip，否则为人工处理 byHand
	 */
	public String getExecutionType() {
		return skip ? EXECUTIONTYPE_SKIP : EXECUTIONTYPE_BYHAND;
	}
}
