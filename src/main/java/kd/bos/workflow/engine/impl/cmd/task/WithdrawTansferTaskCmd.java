/*
 * Undoes a transfer using the user's latest transfer log for the task, which names the receiver.
 * The receiver's runtime links of linkType(), and the matching historic links, are handed back to
 * the user under the user's name. The task's participant name is switched back, the receiver's
 * to-do is deleted and the user gets a withdraw to-do. The log is deleted last. The subclass for
 * coordinate requests changes only linkType().
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Takes back the latest transfer a user made of an open task: the receiver's participant record
 * and its history record go back to the user, the receiver's to-do is deleted and the user gets one again.
 */
public class WithdrawTansferTaskCmd implements Command<Void> {
    /**
     * Protected so subclasses that override linkType() share the same task and user.
     */
    protected final Long taskId;
    protected final Long userId;

    public WithdrawTansferTaskCmd(Long taskId, Long userId) {
        this.taskId = taskId;
        this.userId = userId;
    }

    /**
     * Hook for the link type whose records are handed back; the base class moves participant
     * links.
     */
    protected String linkType() {
        return "participant";
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        TaskHandleLogEntity log = commandContext.getTaskHandleLogEntityManager().getTaskLatestTransferLog(taskId, userId);
        // A missing task and a user with no transfer log on the task raise the same task-not-found
        // error.
        if (task == null || log == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        Long receiver = log.getAssigneeid();
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, receiver, linkType());
        // Every link of this type that the receiver holds is moved, not just one; when there are
        // none, the loop does nothing and the later steps still run.
        for (IdentityLinkEntity link : links) {
            link.setUserId(userId);
            link.setUserName(WfUtils.findUserName(userId));
            commandContext.getIdentityLinkEntityManager().update(link);
        }
        // the history participant was moved to the receiver with the runtime one (TransferTaskCmd), so it comes back too
        HistoricIdentityLinkEntityManager hiManager = commandContext.getHistoricIdentityLinkEntityManager();
        for (HistoricIdentityLinkEntity hiLink : hiManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, receiver, linkType())) {
            hiLink.setUserId(userId);
            hiLink.setUserName(WfUtils.findUserName(userId));
            hiManager.update(hiLink);
        }
        // The receiver's to-do is removed before the user's new one is created, each call taking a
        // one-element list.
        commandContext.getTaskEntityManager().updateTaskParticipantName(taskId, receiver, userId);
        commandContext.getMessageService().deleteToDo(taskId, Collections.singletonList(receiver));
        commandContext.getMessageService().createWithdrawTransferToDo(taskId, Collections.singletonList(userId));
        // Deleting the log means this transfer is not found as the latest one again.
        commandContext.getTaskHandleLogEntityManager().delete(log.getId());
        return null;
    }
}
