/*
 * Looks up the historic activity instance linked to one task id by delegating to the historic
 * activity manager's findActivityByTaskId.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 任务对应的历史活动。
 */
public class GetHistoricActivityInstanceByTaskCmd implements Command<HistoricActivityInstanceEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;

    public GetHistoricActivityInstanceByTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public HistoricActivityInstanceEntity execute(CommandContext commandContext) {
        // The task id is passed on unchecked, including null, and the manager's result is returned
        // unchanged.
        return commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskId);
    }
}
