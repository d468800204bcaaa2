/*
 * Read-only value describing one dynamic node found in a stored resource: the resource id, the
 * change type, the activity where the change was made, and the node's own id, name and type.
 * Values come only from the six-argument constructor; the no-argument one leaves every field null.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;

/**
 * 动态资源中的一个动态节点（所属资源、动态类型、加签所在节点、动态节点的编码、名称和类型）
 */
public class DynamicResourceItem implements IDynamicResourceItem {

	private Long resourceId;
	private String type;
	private String activityId;
	private String nodeId;
	private String nodeName;
	private String nodeType;

	public DynamicResourceItem() {
	}

	public DynamicResourceItem(Long resourceId, String type, String activityId, String nodeId, String nodeName, String nodeType) {
		this.resourceId = resourceId;
		this.type = type;
		this.activityId = activityId;
		this.nodeId = nodeId;
		this.nodeName = nodeName;
		this.nodeType = nodeType;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public String getType() {
		return type;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

}
