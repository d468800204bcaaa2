/*
 * Serializable bean for one node of a precomputation record. It holds identity, type, status,
 * level, assignees, audit number, next node ids, a normal flag, error details and extended
 * attribute groups. Most accessors pass values straight through. setAssignee and setNextNodeId
 * turn loosely typed lists into fresh Long and String lists.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 预计算节点。
 */
public class PreComputorRecordItem implements IPreComputorRecordItem, Serializable {
    private static final long serialVersionUID = 1L;

    private String nodeId;
    private ILocaleString nodeName;
    private String nodeType;
    private String bizIdentifyKey;
    private String status;
    /**
     * Starts at 0 until setLevel is called.
     */
    private int level;
    private List<Long> assignee = new ArrayList<>();
    private ILocaleString assigneeName;
    private String auditNumber;
    private List<String> nextNodeId = new ArrayList<>();
    /**
     * A Boolean, so an unset flag is null rather than false.
     */
    private Boolean isNormal;
    private String errType;
    private ILocaleString errMsg;
    private String exceptionMsg;
    /**
     * Can only be set here; the map passed in is kept as is and not copied.
     */
    private Map<String, WFExtendAttributeGroup> extAttrGroup;

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ILocaleString getNodeName() {
        return nodeName;
    }

    @Override
    public void setNodeName(ILocaleString nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public String getNodeType() {
        return nodeType;
    }

    @Override
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public List<Long> getAssignee() {
        return assignee;
    }

    @Override
    public void setAssignee(List<?> assignee) {
        // Builds a new list, so the item never shares the caller's list. Nulls are dropped,
        // numbers go through longValue (3.9 becomes 3), and anything else is parsed from its text
        // ("42" becomes 42; text that is not a number throws NumberFormatException).
        List<Long> ids = new ArrayList<>();
        // A null argument leaves an empty list, never null.
        if (assignee != null) {
            for (Object one : assignee) {
                if (one != null) {
                    ids.add(one instanceof Number ? ((Number) one).longValue() : Long.valueOf(one.toString()));
                }
            }
        }
        this.assignee = ids;
    }

    @Override
    public ILocaleString getAssigneeName() {
        return assigneeName;
    }

    @Override
    public void setAssigneeName(ILocaleString assigneeName) {
        this.assigneeName = assigneeName;
    }

    @Override
    public String getAuditNumber() {
        return auditNumber;
    }

    @Override
    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    @Override
    public List<String> getNextNodeId() {
        return nextNodeId;
    }

    @Override
    public void setNextNodeId(List<?> nextNodeId) {
        // Same pattern as setAssignee: non-null elements become their text, so [101L, null, "n2"]
        // becomes ["101", "n2"], and null gives an empty list.
        List<String> ids = new ArrayList<>();
        if (nextNodeId != null) {
            for (Object one : nextNodeId) {
                if (one != null) {
                    ids.add(one.toString());
                }
            }
        }
        this.nextNodeId = ids;
    }

    @Override
    public Boolean getIsNormal() {
        return isNormal;
    }

    @Override
    public void setIsNormal(Boolean isNormal) {
        this.isNormal = isNormal;
    }

    @Override
    public String getErrType() {
        return errType;
    }

    @Override
    public void setErrType(String errType) {
        this.errType = errType;
    }

    @Override
    public ILocaleString getErrMsg() {
        return errMsg;
    }

    @Override
    public void setErrMsg(ILocaleString errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public void setExtAttrGroup(Map<String, WFExtendAttributeGroup> extAttrGroup) {
        this.extAttrGroup = extAttrGroup;
    }

    @Override
    public String toString() {
        // One-line summary for logs; names, messages and extended attributes are left out.
        return String.format("node[%s %s] status=%s normal=%s assignee=%s audit=%s next=%s err=%s", nodeId, nodeType,
            status, isNormal, assignee, auditNumber, nextNodeId, errType);
    }
}
