/*
 * Deletes the participant identity links of the given users from every task a bill has at a node.
 * It reuses the add command's task lookup and link type, so the two commands address the same
 * tasks and the same links.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 业务流程共审：从单据在共审节点上的待办任务中移除审批人。
 */
public class RemoveJointAuditParticipantsCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    private String nodeId;
    private List<Long> userIds;

    public RemoveJointAuditParticipantsCmd(String businessKey, String nodeId, List<Long> userIds) {
        this.businessKey = businessKey;
        this.nodeId = nodeId;
        this.userIds = userIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty list returns before the lookup, so no task-not-found error is raised in
        // that case.
        if (userIds == null || userIds.isEmpty()) {
            return null;
        }
        for (TaskEntity task : AddJointAuditParticipantsCmd.nodeTasks(commandContext, businessKey, nodeId)) {
            for (Long userId : userIds) {
                // Every matching link is deleted, duplicates included; a user with no link on a
                // task is simply passed over.
                for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskUserAndType(task.getId(), userId, AddJointAuditParticipantsCmd.PARTICIPANT)) {
                    commandContext.getIdentityLinkEntityManager().deleteIdentityLink(link, true);
                }
            }
        }
        return null;
    }
}
