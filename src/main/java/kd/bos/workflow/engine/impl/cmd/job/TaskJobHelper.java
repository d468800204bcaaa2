package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 任务排程：任务的定时作业（taskTimer）到期后交给消息队列执行。
 */
public class TaskJobHelper {

    /**
     * Runs the due task schedules.
     */
    public interface TaskJobManagerProvider {
        void executeDueTaskSchedule(RequestContext context, Map<String, Object> param);
    }

    private static final TaskJobManagerProvider PROVIDER = (context, param) -> {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();
        List<JobEntity> dueJobs = cfg.getCommandExecutor().execute(commandContext -> {
            Date now = cfg.getClock().getCurrentTime();
            QFilter[] filters = new QFilter[] { new QFilter("jobtype", "=", "taskTimer"),
                new QFilter("state", "=", JobStateEnum.CREATED.getNumber()), new QFilter("duedate", "<=", now) };
            return commandContext.getJobEntityManager().findByQueryFilters(filters);
        });
        if (!dueJobs.isEmpty()) {
            JobUtil.sendJobToMQ(dueJobs);
        }
    };

    private TaskJobHelper() {
    }

    public static TaskJobManagerProvider getTaskJobManagerProvider() {
        return PROVIDER;
    }
}
