/*
 * Records one use of base data inside a process definition. It adds to the inherited IDs, number
 * and type: the node and property where the data appears, details of a base data item the process
 * references, and a parent ID and number. setNodeInfo copies all the node fields from a
 * ContextInfo in one step. equals and hashCode cover the node, property and referenced-item fields
 * plus the inherited fields, so equal instances collapse into one in hash-based collections.
 */
package kd.bos.workflow.engine.impexp.model;

import java.util.Objects;

import kd.bos.workflow.engine.impexp.collector.ContextInfo;

public class BaseDataInfo extends AbstractBaseDataInfo {
	// 使用基础资料信息
	private String nodeId; // 节点id
	private String nodeName; // 节点名称
	private String nodeNumber;// 节点编码
	private String nodeType; // 节点类型
	private String property; // 属性

	// 流程，节点定义引用基础资料
	private String procBaseDataId; // 被流程引用的基础数据id
	private String procBaseDataType; // 被流程引用的基础数据类型
	private String procBaseDataNumber; // 被流程引用的基础数据编码
	private String procBaseDataName; // 被流程引用的基础数据名称

	/**
	 * parentId and parentNumber take no part in equals or hashCode, so two entries that differ
	 * only in their parent count as equal.
	 */
	private Long parentId;
    private String parentNumber;
	
	private static final long serialVersionUID = -5935219629689546658L;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getProcBaseDataId() {
		return procBaseDataId;
	}

	public void setProcBaseDataId(String procBaseDataId) {
		this.procBaseDataId = procBaseDataId;
	}

	public String getProcBaseDataType() {
		return procBaseDataType;
	}

	public void setProcBaseDataType(String procBaseDataType) {
		this.procBaseDataType = procBaseDataType;
	}

	public String getProcBaseDataNumber() {
		return procBaseDataNumber;
	}

	public void setProcBaseDataNumber(String procBaseDataNumber) {
		this.procBaseDataNumber = procBaseDataNumber;
	}

	public String getProcBaseDataName() {
		return procBaseDataName;
	}

	public void setProcBaseDataName(String procBaseDataName) {
		this.procBaseDataName = procBaseDataName;
	}

	public String getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(String nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	/**
	 * Overwrites all five node and property fields with whatever the context returns, nulls
	 * included. The procBaseData fields and the inherited fields are left unchanged.
	 */
	public void setNodeInfo(ContextInfo context) {
		this.nodeId = context.getNodeId();
		this.nodeName = context.getNodeName();
		this.nodeType = context.getNodeType();
		this.property = context.getProperty();
		this.nodeNumber = context.getNodeNumber();
	}

	/**
	 * Requires the exact same runtime class, so a BaseDataInfo never equals an instance of a
	 * subclass. Inherited IDs are compared through getId and getNewId, which fall back to the
	 * typed copies. So an object whose transient id was lost in serialization still equals one
	 * created with setId(5L), as long as both hold idLong 5.
	 */
	@Override
	public boolean equals (Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		} else {
			BaseDataInfo that = (BaseDataInfo) o;
			return Objects.equals(this.nodeId, that.nodeId) && Objects.equals(this.nodeName, that.nodeName)
					&& Objects.equals(this.nodeNumber, that.nodeNumber)
					&& Objects.equals(this.nodeType, that.nodeType) && Objects.equals(this.property, that.property)
					&& Objects.equals(this.procBaseDataId, that.procBaseDataId)
					&& Objects.equals(this.procBaseDataType, that.procBaseDataType)
					&& Objects.equals(this.procBaseDataNumber, that.procBaseDataNumber)
					&& Objects.equals(this.procBaseDataName, that.procBaseDataName)
					&& Objects.equals(super.getId(), that.getId()) && Objects.equals(super.getName(), that.getName())
					&& Objects.equals(super.getNumber(), that.getNumber())
					&& Objects.equals(super.getType(), that.getType())
					&& Objects.equals(super.getNewId(), that.getNewId())
					&& Objects.equals(super.getNumber(), that.getNumber())
					&& Objects.equals(super.getIdLong(), that.getIdLong())
					&& Objects.equals(super.getIdString(), that.getIdString())
					&& Objects.equals(super.getNewIdLong(), that.getNewIdLong())
					&& Objects.equals(super.getNewIdString(), that.getNewIdString()) && 
					Objects.equals(super.getErrorType(), that.getErrorType()) &&
					Objects.equals(super.getProcNumber(), that.getProcNumber());
		}
	}

	/**
	 * Hashes the same values that equals compares, in the same fallback form, so equal objects get
	 * equal hashes. Every field has a setter, so changing one after the object is stored in a
	 * HashSet or used as a HashMap key leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode () {
		return Objects.hash(new Object[] { this.nodeId, this.nodeName, this.nodeNumber, this.nodeType, this.property,
				this.procBaseDataId, this.procBaseDataType, this.procBaseDataNumber, this.procBaseDataName, super.getId(),
				super.getName(), super.getNumber(), super.getType(), super.getNewId(), super.getNumber(), super.getIdLong(),
				super.getIdString(), super.getNewIdLong(), super.getNewIdString(), super.getErrorType(), super.getProcNumber() });
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getParentNumber() {
		return parentNumber;
	}

	public void setParentNumber(String parentNumber) {
		this.parentNumber = parentNumber;
	}


	
}
