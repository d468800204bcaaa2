/*
 * Reads every coordinate record on the task once. It deletes each record that passes two tests.
 * Ownership passes when the current user made the request, or for any request when isAdmin is set.
 * Selection passes when the user is in userIds, or for any user when that list is null or empty.
 * The to-dos of the removed users are then deleted in one call.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * Takes back coordinate requests on a task from the given users (all coordinators when none are
 * given): the requests of the current user, or any request when an administrator does it. Their
 * records are removed and their coordinate to-dos deleted. Returns "success".
 */
public class TaskCoordinateRequestWithdrawCmd implements Command<String> {
    protected final Long taskId;
    protected final List<Long> userIds;
    protected Long currentUserId;
    protected boolean isAdmin;

    public TaskCoordinateRequestWithdrawCmd(Long taskId, List<Long> userIds) {
        this(taskId, userIds, null, false);
    }

    public TaskCoordinateRequestWithdrawCmd(Long taskId, List<Long> userIds, Long currentUserId) {
        this(taskId, userIds, currentUserId, false);
    }

    public TaskCoordinateRequestWithdrawCmd(Long taskId, List<Long> userIds, Long currentUserId, boolean isAdmin) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.currentUserId = currentUserId;
        this.isAdmin = isAdmin;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(currentUserId)) {
            currentUserId = RequestContext.get().getCurrUserId();
        }
        List<Long> removed = new ArrayList<>();
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskIdAndType(taskId, "coordinate")) {
            boolean mine = isAdmin || currentUserId.equals(link.getOwnerId());
            // For example, userIds [9] removes only user 9's records, while an empty list removes
            // every record the current user requested.
            boolean listed = userIds == null || userIds.isEmpty() || userIds.contains(link.getUserId());
            if (mine && listed) {
                commandContext.getIdentityLinkEntityManager().deleteIdentityLink(link, true);
                removed.add(link.getUserId());
            }
        }
        // With isAdmin set, removed can hold the same user twice when several requesters asked
        // them. The to-do deletion still runs once, with the whole list.
        if (!removed.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, removed);
        }
        return "success";
    }
}
