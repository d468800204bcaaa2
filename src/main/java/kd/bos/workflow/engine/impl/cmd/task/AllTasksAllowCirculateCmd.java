package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Whether the tasks of all the given ids may be circulated: each must still exist and stand on a
 * user (audit) node of its process model.
 */
public class AllTasksAllowCirculateCmd extends AllTasksAllowTransferCmd {

    public AllTasksAllowCirculateCmd(List<Long> taskIds) {
        super(taskIds);
    }

    public AllTasksAllowCirculateCmd(List<Long> taskIds, List<TaskInfo> taskInfos) {
        super(taskIds, taskInfos);
    }

    @Override
    protected boolean allowed(FlowElement element) {
        return element instanceof UserTask;
    }
}
