/*
 * Adds users as participant identity links on every task a bill has at a given node, and writes
 * the given string map into each task's local variables. The static nodeTasks lookup and the
 * PARTICIPANT link type are shared with the removal command, so both commands act on the same
 * tasks and the same link type. A user who is already a participant of a task is left out for that
 * task, so repeated calls add no duplicate links.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 业务流程共审：为单据在共审节点上的待办任务增加审批人（已是参与人的跳过），并把可修改字段写入任务变量。
 */
public class AddJointAuditParticipantsCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Link type used here both for the existence check and for adding, and by the removal command
     * when deleting.
     */
    static final String PARTICIPANT = "participant";

    private String businessKey;
    private String nodeId;
    private List<Long> userIds;
    private Map<String, String> variables;

    public AddJointAuditParticipantsCmd(String businessKey, String nodeId, List<Long> userIds,
        Map<String, String> variables) {
        this.businessKey = businessKey;
        this.nodeId = nodeId;
        this.userIds = userIds;
        this.variables = variables;
    }

    /** The bill's open tasks at the node; none there is refused, as the call activity's instances are. */
    static List<TaskEntity> nodeTasks(CommandContext commandContext, String businessKey, String nodeId) {
        // Matches on both business key and task definition key, so tasks of the same bill at other
        // nodes are untouched.
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("businesskey", "=", businessKey), new QFilter("taskdefinitionkey", "=", nodeId) });
        if (tasks.isEmpty()) {
            throw new WFTaskException(WFErrorCode.taskNotFound());
        }
        return tasks;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty user list returns before the task lookup, so neither the task-not-found
        // error nor any variable write happens in that case.
        if (userIds == null || userIds.isEmpty()) {
            return null;
        }
        for (TaskEntity task : nodeTasks(commandContext, businessKey, nodeId)) {
            // Collected per task, because each task may already hold a different set of
            // participants.
            List<Long> toAdd = new ArrayList<>();
            for (Long userId : userIds) {
                if (commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskUserAndType(task.getId(), userId, PARTICIPANT).isEmpty()) {
                    toAdd.add(userId);
                }
            }
            if (!toAdd.isEmpty()) {
                task.addUserIdentityLinks(toAdd, PARTICIPANT);
            }
            // Variables are written even when every user was already a participant and nothing was
            // added.
            if (variables != null) {
                variables.forEach(task::setVariableLocal);
            }
        }
        return null;
    }
}
