/*
 * Reports the handle state of the newest historic task on a node in a process instance.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;

/**
 * 节点上最近一个任务的处理状态。
 */
public class GetLatestTaskHandleStateCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private String activityId;

    public GetLatestTaskHandleStateCmd(Long procInstId, String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // Tasks are matched on taskdefinitionkey equal to the activity id, and createdate
        // descending makes findOneByCondition pick the most recently created one.
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findOneByCondition(
            new QFilter[] { new QFilter("processinstanceid", "=", procInstId),
                new QFilter("taskdefinitionkey", "=", activityId) }, null, "createdate desc");
        // When no task matches, the result is null rather than an exception.
        return task == null ? null : task.getHandleState();
    }
}
