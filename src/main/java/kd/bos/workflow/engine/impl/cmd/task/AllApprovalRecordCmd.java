/*
 * Flattens a process instance's approval record into one list. It runs ApprovalRecordCmd in the
 * same command context and collects the children of every group, keeping group order and then
 * child order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * Every item of a process instance's approval record, its groups (nodes) flattened in order.
 */
public class AllApprovalRecordCmd implements Command<List<ApprovalRecordItem>> {
    private final Long processInstanceId;
    private final String businessKey;

    public AllApprovalRecordCmd(Long processInstanceId, String businessKey) {
        this.processInstanceId = processInstanceId;
        this.businessKey = businessKey;
    }

    @Override
    public List<ApprovalRecordItem> execute(CommandContext commandContext) {
        List<ApprovalRecordItem> items = new ArrayList<>();
        // Groups are read in the order ApprovalRecordCmd returns them.
        for (IApprovalRecordGroup group : new ApprovalRecordCmd(processInstanceId, businessKey).execute(commandContext)) {
            // A group with null children adds nothing.
            if (group.getChildren() == null) {
                continue;
            }
            for (IApprovalRecordItem item : group.getChildren()) {
                // Only ApprovalRecordItem instances are kept; other IApprovalRecordItem
                // implementations are dropped.
                if (item instanceof ApprovalRecordItem) {
                    items.add((ApprovalRecordItem) item);
                }
            }
        }
        return items;
    }
}
