package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 执行异步作业：按作业的处理类型找到处理器并执行，然后标记作业完成。
 */
public class ExecuteAsyncJobCmd implements Command<Object>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ExecuteAsyncJobCmd.class);

    protected ExecuteJob job;

    public ExecuteAsyncJobCmd(ExecuteJob job) {
        this.job = job;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if (job == null) {
            throw new WFEngineException("job is null");
        }
        JobEntity jobEntity = (JobEntity) job;
        if (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(jobEntity.getState())) {
            log.info(String.format("job[%s] already completed.", jobEntity.getId()));
            return null;
        }
        JobHandler handler = commandContext.getProcessEngineConfiguration().getJobHandlers()
            .get(jobEntity.getJobHandlerType());
        if (handler == null) {
            throw new WFEngineException(String.format("No job handler of type %s.", jobEntity.getJobHandlerType()));
        }
        ExecutionEntity execution = null;
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            execution = commandContext.getExecutionEntityManager().findById(jobEntity.getExecutionId());
        }
        handler.execute(jobEntity, jobEntity.getJobHandlerConfiguration(), execution, commandContext);
        jobEntity.setState(JobStateEnum.COMPLETED.getNumber());
        jobEntity.setSuccess(true);
        jobEntity.setEndTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        return null;
    }
}
