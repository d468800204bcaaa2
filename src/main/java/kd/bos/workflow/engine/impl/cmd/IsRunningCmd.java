/*
 * Reports whether work is still running, checking the business key through RuntimeUtil first and
 * then the process instance that owns the given execution.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 单据（或执行实例所在的流程实例）是否有未完成的推动流程作业。
 */
public class IsRunningCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    protected String businessKey;
    protected Long taskId;
    protected Long executionId;

    public IsRunningCmd(String businessKey, Long taskId, Long executionId) {
        this.businessKey = businessKey;
        this.taskId = taskId;
        this.executionId = executionId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // A running business key settles the answer at once; otherwise the check moves on to the
        // execution.
        if (WfUtils.isNotEmpty(businessKey) && RuntimeUtil.isRunning(commandContext, businessKey)) {
            return true;
        }
        if (executionId != null) {
            // The execution is resolved to its process instance, so running work anywhere in that
            // instance counts, not only work on this execution.
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
            // An execution id with no row returns false rather than throwing.
            return execution != null && RuntimeUtil.isRunningByProcInst(commandContext, execution.getProcessInstanceId());
        }
        // Reached when no execution id is given and the key is empty or not running.
        return false;
    }
}
