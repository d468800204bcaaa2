/*
 * Brings a failed asynchronous step back from its dead-letter job record, all inside the given
 * command context. Execute reads the dead-letter job and writes the caller's variables onto its
 * execution when given. It then reactivates the process instance if it is suspended. Finally it
 * copies the dead job into a fresh job, schedules that job and deletes the dead-letter record.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 恢复因异常挂起的流程实例：死信作业重新生成异步作业执行，挂起的实例激活；给定变量时先写入执行实例。
 */
public class RecoverProcessInstanceCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long deadLetterJobId;
    private Map<String, Object> variables;

    public RecoverProcessInstanceCmd(Long deadLetterJobId, Map<String, Object> variables) {
        this.deadLetterJobId = deadLetterJobId;
        this.variables = variables;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        DeadLetterJobEntity dead = commandContext.getDeadLetterJobEntityManager().findById(deadLetterJobId);
        // An unknown dead-letter key is a silent no-op: nothing is activated, scheduled or
        // deleted.
        if (dead == null) {
            return null;
        }
        // Variables are written only when the job names an execution and the map has entries. A
        // null or empty map skips the execution lookup, and a missing execution is ignored.
        if (dead.getExecutionId() != null && variables != null && !variables.isEmpty()) {
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(dead.getExecutionId());
            if (execution != null) {
                execution.setVariables(variables);
            }
        }
        if (dead.getProcessInstanceId() != null) {
            ExecutionEntity instance = commandContext.getExecutionEntityManager().findById(dead.getProcessInstanceId());
            // Activation runs before the new job is scheduled, and only for an instance that
            // exists and is suspended; an active instance is left as it is.
            if (instance != null && instance.isSuspended()) {
                new ActivateProcessInstanceCmd(instance.getId()).execute(commandContext);
            }
        }
        JobEntity job = commandContext.getJobEntityManager().create();
        job.setJobType(dead.getJobType());
        job.setJobHandlerType(dead.getJobHandlerType());
        job.setJobHandlerConfiguration(dead.getJobHandlerConfiguration());
        job.setExecutionId(dead.getExecutionId());
        job.setProcessInstanceId(dead.getProcessInstanceId());
        job.setProcessDefinitionId(dead.getProcessDefinitionId());
        job.setBusinessKey(dead.getBusinessKey());
        job.setEntityNumber(dead.getEntityNumber());
        job.setElementId(dead.getElementId());
        job.setOperation(dead.getOperation());
        job.setExclusive(dead.isExclusive());
        // Both the source and root job keys point at the dead-letter record, which links the new
        // job back to the one it replaces.
        job.setSrcJobId(dead.getId());
        job.setRootJobId(dead.getId());
        job.setState(JobStateEnum.CREATED.getNumber());
        commandContext.getJobManager().scheduleAsyncJob(job);
        // The dead-letter row is removed only after the replacement job has been filled from it
        // and scheduled.
        commandContext.getDeadLetterJobEntityManager().delete(dead, false);
        return null;
    }
}
