package kd.bos.workflow.engine.precomputor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;

/**
 * 预计算节点: one node of a pre-computed path, its participants, the nodes after it, and whether it
 * could be worked out (with the fault when not).
 */
public interface IPreComputorRecordItem {

    String getNodeId();

    void setNodeId(String nodeId);

    ILocaleString getNodeName();

    void setNodeName(ILocaleString nodeName);

    String getNodeType();

    void setNodeType(String nodeType);

    String getBizIdentifyKey();

    void setBizIdentifyKey(String bizIdentifyKey);

    String getStatus();

    void setStatus(String status);

    int getLevel();

    void setLevel(int level);

    List<Long> getAssignee();

    /**
     * Takes the user ids as they come, Long or not; getAssignee hands them back as ids.
     */
    void setAssignee(List<?> assignee);

    ILocaleString getAssigneeName();

    void setAssigneeName(ILocaleString assigneeName);

    String getAuditNumber();

    void setAuditNumber(String auditNumber);

    List<String> getNextNodeId();

    void setNextNodeId(List<?> nextNodeId);

    Boolean getIsNormal();

    void setIsNormal(Boolean isNormal);

    String getErrType();

    void setErrType(String errType);

    ILocaleString getErrMsg();

    void setErrMsg(ILocaleString errMsg);

    String getExceptionMsg();

    void setExceptionMsg(String exceptionMsg);

    void setExtAttrGroup(Map<String, WFExtendAttributeGroup> extAttrGroup);
}
