/*
 * Hands the task id, process instance id, user id, type and variables unchanged to the task
 * helper's addComment in the current command context, and returns the comment it produces.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.Comment;

/**
 * Adds an approval comment of a user to a task and/or a process instance.
 */
public class AddCommentCmd implements Command<Comment> {
    private final Long taskId;
    private final Long processInstanceId;
    private final Long userId;
    private final String type;
    private final Map<String, Object> variables;

    /**
     * Values are stored as given with no checks here; any null handling is left to addComment.
     */
    public AddCommentCmd(Long taskId, Long processInstanceId, Long userId, String type, Map<String, Object> variables) {
        this.taskId = taskId;
        this.processInstanceId = processInstanceId;
        this.userId = userId;
        this.type = type;
        this.variables = variables;
    }

    @Override
    public Comment execute(CommandContext commandContext) {
        return commandContext.getTaskHelper().addComment(taskId, processInstanceId, userId, type, variables);
    }
}
