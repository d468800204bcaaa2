/*
 * Classifies one process instance by checking the runtime executions first and the historic
 * instances second. A runtime instance is ISRUNNING or ISFINISHED depending on RuntimeUtil. An
 * instance found only in history counts as finished once it has an end time, and anything else is
 * NOTEXIST.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 流程实例的处理状态：运行中（有推动流程的作业未完成）、已处理完或不存在。
 */
public class IsProcessInstanceHandledCmd implements Command<ProcessInstanceHandleState>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public IsProcessInstanceHandledCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public ProcessInstanceHandleState execute(CommandContext commandContext) {
        // Checked first, so a runtime instance never reaches the historic lookup.
        if (commandContext.getExecutionEntityManager().findById(processInstanceId) != null) {
            // 有推动流程的作业未完成时正在运行，否则本次处理已完成
            return RuntimeUtil.isRunningByProcInst(commandContext, processInstanceId) ? ProcessInstanceHandleState.ISRUNNING
                : ProcessInstanceHandleState.ISFINISHED;
        }
        HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        // A historic row without an end time also gives NOTEXIST, the same as no row at all.
        return hi != null && hi.getEndTime() != null ? ProcessInstanceHandleState.ISFINISHED
            : ProcessInstanceHandleState.NOTEXIST;
    }
}
