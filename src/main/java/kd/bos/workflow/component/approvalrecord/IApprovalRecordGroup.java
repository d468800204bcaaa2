/*
 * Groups approval record items under one group key; the list of children can be read and replaced.
 */
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * 审批记录分组（同一节点的审批记录）
 */
public interface IApprovalRecordGroup {

    String getGroup();

    List<IApprovalRecordItem> getChildren();

    void setChildren(List<IApprovalRecordItem> children);
}
