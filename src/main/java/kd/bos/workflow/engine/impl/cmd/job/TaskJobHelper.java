/*
 * Moves due timer jobs into executable jobs within one command. PROVIDER reads the current time
 * from the engine clock and loads the timer jobs due at or before it, earliest first. The number
 * loaded is capped by getTimerJobQueryLimit, and each job is handed to the job manager.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;

/**
 * 任务排程：到期的定时作业（wf_timerjob，如任务超期处理）转为待执行作业，在命令结束后发送执行。
 */
public class TaskJobHelper {

    private static final int DEFAULT_TIMERJOB_QUERY_LIMIT = 500;

    /**
     * Runs the due task schedules.
     */
    public interface TaskJobManagerProvider {
        void executeDueTaskSchedule(RequestContext context, Map<String, Object> param);
    }

    /**
     * Each call runs its own command through the default process engine's command executor, so it
     * does not depend on a command context of the caller.
     */
    private static final TaskJobManagerProvider PROVIDER = (context, param) -> {
        ProcessEngineConfigurationImpl cfg = ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();
        cfg.getCommandExecutor().execute(commandContext -> {
            // The engine's clock, not the system clock, decides which jobs count as due.
            Date now = cfg.getClock().getCurrentTime();
            TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
            // 每次取一页（按到期时间），其余的由下一次排程取
            List<TimerJobEntity> dueTimerJobs = timerJobManager.findByQueryBuilder(timerJobManager.createQueryBuilder()
                .addFilters(new QFilter("duedate", "<=", now)).orderBy("duedate").setLimit(getTimerJobQueryLimit()));
            for (TimerJobEntity timerJob : dueTimerJobs) {
                commandContext.getJobManager().moveTimerJobToExecutableJob(timerJob);
            }
            return null;
        });
    };

    private TaskJobHelper() {
    }

    public static TaskJobManagerProvider getTaskJobManagerProvider() {
        return PROVIDER;
    }

    /**
     * 一次转出的到期定时作业数：配置中心 workflow.timerjob.querylimit，未配置或不是正整数时为 500
     */
    private static int getTimerJobQueryLimit() {
        Object val = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_TIMERJOBQUERYLIMIT);
        try {
            // The configured text is trimmed before parsing, so " 200 " gives 200; 0 or a negative
            // number gives 500, and so does text that fails to parse.
            int limit = val == null ? DEFAULT_TIMERJOB_QUERY_LIMIT : Integer.parseInt(val.toString().trim());
            return limit > 0 ? limit : DEFAULT_TIMERJOB_QUERY_LIMIT;
        } catch (NumberFormatException e) {
            return DEFAULT_TIMERJOB_QUERY_LIMIT;
        }
    }
}
