/*
 * Finds the folder's task centre rule and runs ApplyRuleToExistTaskCmd with it for the user. A
 * missing folder, or one without a rule, returns without applying anything.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Applies a folder's rule to a user's existing tasks, now or on a worker thread.
 */
public class ExecuteFolderCmd implements Command<Void> {
    private final Long userId;
    private final Long folderId;
    private final boolean needWaitRuleExecuted;

    public ExecuteFolderCmd(Long userId, Long folderId, boolean needWaitRuleExecuted) {
        this.userId = userId;
        this.folderId = folderId;
        this.needWaitRuleExecuted = needWaitRuleExecuted;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity folder = commandContext
                .getTaskCenterNavigationEntityManager().findById(folderId);
        if (folder == null || folder.getTaskcenterruleid() == null) {
            return null;
        }
        // The flag passed on is inverted: a caller that waits (true) passes false, and one that
        // does not wait passes true.
        new ApplyRuleToExistTaskCmd(userId, folder.getTaskcenterruleid(), !needWaitRuleExecuted).execute(commandContext);
        return null;
    }
}
