/*
 * A close listener, registered under the name deleteMovedDeadLetterJob, that deletes dead letter
 * jobs by id in one filtered delete when its command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;

/**
 * 命令上下文关闭时删除已转移到失败作业表的死信作业。
 */
public class DeleteMovedDeadLetterJobListener extends DefaultCommandContextCloseListener {

    private Object[] deadLetterJobIds;

    public DeleteMovedDeadLetterJobListener(Object[] deadLetterJobIds) {
        super("deleteMovedDeadLetterJob");
        this.deadLetterJobIds = deadLetterJobIds;
    }

    @Override
    public void closed(CommandContext commandContext) {
        // A null or empty id array does nothing, so no IN filter without values is ever built.
        if (deadLetterJobIds == null || deadLetterJobIds.length == 0) {
            return;
        }
        commandContext.getDeadLetterJobEntityManager()
            .deleteByFilters(new QFilter[] { new QFilter("id", "in", deadLetterJobIds) });
    }
}
