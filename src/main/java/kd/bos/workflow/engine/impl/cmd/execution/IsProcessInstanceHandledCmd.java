package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;

/**
 * 流程实例的处理状态：运行中、已结束或不存在。
 */
public class IsProcessInstanceHandledCmd implements Command<ProcessInstanceHandleState>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public IsProcessInstanceHandledCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public ProcessInstanceHandleState execute(CommandContext commandContext) {
        if (commandContext.getExecutionEntityManager().findById(processInstanceId) != null) {
            return ProcessInstanceHandleState.ISRUNNING;
        }
        HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        return hi != null && hi.getEndTime() != null ? ProcessInstanceHandleState.ISFINISHED
            : ProcessInstanceHandleState.NOTEXIST;
    }
}
