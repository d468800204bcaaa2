/*
 * Loads every approval record group of the business key through ApprovalRecordSupportAllCmd. Then,
 * in each group's item list, it inserts the records GetCoordinatorRecordCmd returns for an item's
 * task directly after that item. The lists are changed in place, and the same groups are returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The whole approval record of a bill (all its processes), each item followed by the coordinate
 * and sign records of its task.
 */
public class ApprovalRecordInclCoordinateCmd implements Command<List<IApprovalRecordGroup>> {
    private final String businessKey;

    public ApprovalRecordInclCoordinateCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
        List<IApprovalRecordGroup> groups = new ApprovalRecordSupportAllCmd(businessKey, null, true, null)
                .execute(commandContext);
        for (IApprovalRecordGroup group : groups) {
            List<IApprovalRecordItem> children = group.getChildren();
            if (children == null) {
                continue;
            }
            // Walking backwards keeps earlier indexes stable and never visits inserted records.
            // With children [A(t1), B(t2)], i=1 inserts B's records at 2, then i=0 inserts A's at
            // 1, giving A, A's records, B, B's records.
            for (int i = children.size() - 1; i >= 0; i--) {
                String taskId = children.get(i).getTaskId();
                // Items without a task id get nothing inserted; a non-numeric task id makes
                // Long.valueOf throw.
                if (taskId != null && !taskId.isEmpty()) {
                    children.addAll(i + 1, new GetCoordinatorRecordCmd(Long.valueOf(taskId)).execute(commandContext));
                }
            }
        }
        return groups;
    }
}
