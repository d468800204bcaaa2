/*
 * Counts the tasks of the given executions whose category is SSCApprove, AutoTask or NotifyTask,
 * using one filtered count on the task entity manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 执行实例上的共享中心、自动、通知类任务数。
 */
public class GetSSCOrAutoOrNotifyTaskCountCmd implements Command<Integer>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String[] CATEGORIES = { "SSCApprove", "AutoTask", "NotifyTask" };

    private List<Long> executionIds;

    public GetSSCOrAutoOrNotifyTaskCountCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // Null or empty execution ids return 0 without querying.
        if (executionIds == null || executionIds.isEmpty()) {
            return 0;
        }
        // The count comes back as a long and is cast to int here.
        return (int) commandContext.getTaskEntityManager().countByFilter("id", new QFilter[] {
            new QFilter("executionid", "in", executionIds), new QFilter("category", "in", CATEGORIES) }, true);
    }
}
