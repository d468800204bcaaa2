/*
 * Runs GetCoordinatorRecordCmd once per task id, in the given order and on the same command
 * context, and joins the results into one list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The coordinate records of several tasks, task after task.
 */
public class GetCoordinatorRecordByTaskIdsCmd implements Command<List<IApprovalRecordItem>> {
    private final List<Long> taskIds;

    public GetCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<IApprovalRecordItem> execute(CommandContext commandContext) {
        List<IApprovalRecordItem> records = new ArrayList<>();
        // A null id list gives an empty list. Duplicate ids are not merged, so their records
        // appear once per occurrence.
        if (taskIds != null) {
            for (Long taskId : taskIds) {
                records.addAll(new GetCoordinatorRecordCmd(taskId).execute(commandContext));
            }
        }
        return records;
    }
}
