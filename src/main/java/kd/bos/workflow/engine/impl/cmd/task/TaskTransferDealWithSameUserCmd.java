/*
 * Walks the task's participant links in the order the manager returns them and tracks which of the
 * given users have been seen. The first link for each such user is kept and every later one is
 * deleted. Users not in userIds are left alone however many links they hold.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * After a task is transferred: a receiver who ends up with more than one participant record on it
 * keeps only the first.
 */
public class TaskTransferDealWithSameUserCmd implements Command<Void> {
    private final Long taskId;
    private final List<Long> userIds;

    public TaskTransferDealWithSameUserCmd(Long taskId, List<Long> userIds) {
        this.taskId = taskId;
        this.userIds = userIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null list is a no-op; an empty list matches no user, so nothing is deleted either.
        if (userIds == null) {
            return null;
        }
        List<Long> seen = new ArrayList<>();
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskIdAndType(taskId, "participant")) {
            Long userId = link.getUserId();
            if (!userIds.contains(userId)) {
                continue;
            }
            // Example: links for users [5, 7, 5, 5] with userIds [5] keep the first link and
            // delete the third and fourth, while user 7's link stays.
            if (seen.contains(userId)) {
                commandContext.getIdentityLinkEntityManager().deleteIdentityLink(link, true);
            } else {
                seen.add(userId);
            }
        }
        return null;
    }
}
