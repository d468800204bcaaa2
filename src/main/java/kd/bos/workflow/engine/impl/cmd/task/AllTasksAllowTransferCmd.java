/*
 * Checks a rule for a set of tasks. loadTasks resolves each id to a TaskInfo, taken from the
 * supplied list when it is there and loaded otherwise. execute looks up each task's node in its
 * BPMN model and tests it with allowed, stopping at the first failure. A null or empty id list
 * gives true. Overriding allowed changes the rule, as the circulate subclass does.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Whether the nodes of all the given tasks allow transfer in their process model. Task instances
 * already at hand are used; the others are loaded. A task that no longer exists counts as not
 * allowed.
 */
public class AllTasksAllowTransferCmd implements Command<Boolean> {
    protected final List<Long> taskIds;
    protected final List<TaskInfo> taskInfos;

    public AllTasksAllowTransferCmd(List<Long> taskIds) {
        this(taskIds, null);
    }

    public AllTasksAllowTransferCmd(List<Long> taskIds, List<TaskInfo> taskInfos) {
        this.taskIds = taskIds;
        this.taskInfos = taskInfos;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        for (TaskInfo task : loadTasks(commandContext)) {
            // An id that resolved to nothing makes the whole answer false.
            if (task == null) {
                return Boolean.FALSE;
            }
            // The model is found by definition and instance id, and the node by its key. An
            // unknown key yields a null element, which allowed rejects.
            FlowElement element = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
                    task.getProcessInstanceId()).getFlowElement(task.getTaskDefinitionKey());
            if (!allowed(element)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    protected boolean allowed(FlowElement element) {
        // A null element fails the instanceof test, so it is not allowed.
        return element instanceof UserTask && ((UserTask) element).isAllowTransfer();
    }

    protected List<TaskInfo> loadTasks(CommandContext commandContext) {
        List<TaskInfo> tasks = new ArrayList<>();
        // Null ids give no tasks, and execute then returns true.
        if (taskIds == null) {
            return tasks;
        }
        for (Long taskId : taskIds) {
            TaskInfo found = null;
            // Each id scans the supplied list in turn, so the cost grows with the product of the
            // two list sizes.
            if (taskInfos != null) {
                for (TaskInfo info : taskInfos) {
                    if (taskId.equals(info.getId())) {
                        found = info;
                        break;
                    }
                }
            }
            if (found == null) {
                // Loaded only when the supplied list has no task with this id; the result may
                // still be null.
                found = commandContext.getTaskEntityManager().findById(taskId);
            }
            tasks.add(found);
        }
        return tasks;
    }
}
