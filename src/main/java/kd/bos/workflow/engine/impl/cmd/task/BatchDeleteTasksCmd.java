/*
 * Asks the task entity manager for the open tasks among the given ids. For each one it clears the
 * to-dos of its participants through the message service and then deletes the task through
 * TaskHelper with reason "deleted". Every id starts in notFound and is taken out once its task has
 * been handled, so what is left are ids with no open task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Deletes open tasks with their history and to-dos. The result holds "success" (all found were
 * deleted), "deleted" and "notFound" ids.
 */
public class BatchDeleteTasksCmd implements Command<Map<String, Object>> {
    private final List<Long> taskIds;

    public BatchDeleteTasksCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        List<Long> deleted = new ArrayList<>();
        // A copy, so removals leave the caller's list intact. A null or empty input gives success
        // true with both lists empty.
        List<Long> notFound = new ArrayList<>(taskIds == null ? new ArrayList<Long>() : taskIds);
        if (taskIds != null && !taskIds.isEmpty()) {
            for (TaskEntity task : commandContext.getTaskEntityManager().findByTaskIds(taskIds)) {
                // To-dos are removed first, while the task's participants can still be read from
                // it.
                commandContext.getMessageService().deleteToDo(task.getId(), new java.util.ArrayList<>(task.getParticipants()));
                commandContext.getTaskHelper().deleteTask(task.getId(), "deleted", true);
                deleted.add(task.getId());
                notFound.remove(task.getId());
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        // True only when every given id matched an open task.
        result.put("success", notFound.isEmpty());
        result.put("deleted", deleted);
        result.put("notFound", notFound);
        return result;
    }
}
