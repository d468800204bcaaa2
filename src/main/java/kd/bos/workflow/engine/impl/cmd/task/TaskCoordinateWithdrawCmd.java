package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * A coordinator (the current or given user) takes back the reply to a coordinate request on an
 * open task, undoing TaskCoordinateReplyCmd: the reply comment is removed, the user's coordinate
 * record comes back with the request message and the coordinate to-do is created again. Without a
 * reply there is nothing to take back (canNotWithdraw). Returns "success".
 */
public class TaskCoordinateWithdrawCmd implements Command<String> {
    private final Long taskId;
    private Long currentUserId;

    public TaskCoordinateWithdrawCmd(Long taskId) {
        this.taskId = taskId;
    }

    public TaskCoordinateWithdrawCmd(Long taskId, Long currentUserId) {
        this.taskId = taskId;
        this.currentUserId = currentUserId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(currentUserId)) {
            currentUserId = RequestContext.get().getCurrUserId();
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        CommentEntity reply = null;
        for (CommentEntity comment : commandContext.getCommentEntityManager().findCommentsByTaskId(taskId)) {
            if ("coordinate".equals(comment.getType()) && currentUserId.equals(comment.getUserId())) {
                reply = comment;
            }
        }
        if (reply == null) {
            throw new KDException(WFErrorCode.canNotWithdraw(),
                    ResManager.loadKDString("没有可撤回的协办回复。", "TaskCoordinateWithdrawCmd_1", "bos-wf-engine"));
        }
        commandContext.getCommentEntityManager().delete(reply);
        // the reply kept the history record of the request; inserting the record again writes it anew
        commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[] {
            new QFilter("taskid", "=", taskId), new QFilter("userid", "=", currentUserId),
            new QFilter("ownerid", "=", reply.getOwnerId()), new QFilter("type", "=", "coordinate")});
        IdentityLinkEntity link = commandContext.getIdentityLinkEntityManager().create();
        link.setTask(task);
        link.setTaskId(taskId);
        link.setProcessInstanceId(task.getProcessInstanceId());
        link.setUserId(currentUserId);
        link.setUserName(WfUtils.findUserName(currentUserId));
        link.setOwnerId(reply.getOwnerId());
        link.setType("coordinate");
        for (TaskHandleLogEntity request : commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId, "coordinate")) {
            if (currentUserId.equals(request.getAssigneeid()) && reply.getOwnerId().equals(request.getOwnerId())) {
                link.setTransferOpinion(request.getOpinion());
            }
        }
        commandContext.getIdentityLinkEntityManager().insert(link);
        commandContext.getMessageService().createCoordinateToDo(taskId, Collections.singletonList(currentUserId));
        return "success";
    }
}
