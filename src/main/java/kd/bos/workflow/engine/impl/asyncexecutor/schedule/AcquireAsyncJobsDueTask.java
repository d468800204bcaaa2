/*
 * Implements a scheduled task that picks up due async workflow jobs and then runs due task
 * schedules. It first gets the default engine's async executor and runs AcquireJobsCmd through its
 * command executor. It then removes every job whose id the ISC JobManager reports as already
 * having a job, and sends the remaining jobs to MQ inside another command. After that, unless the
 * caller's parameters ask otherwise, it hands off to the task job manager provider to execute due
 * task schedules.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.isc.service.job.JobManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.TaskJobHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class AcquireAsyncJobsDueTask extends AbstractTask {

    private static Log log = LogFactory.getLog(AcquireAsyncJobsDueTask.class);

    /**
     * 获取到期的异步job并发送到MQ,再执行到期的任务排程
     *
     * @param context 请求上下文
     * @param param   自定义参数
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        log.debug("{} starting to acquire async jobs due");
        // Until the engines are initialized there is no default engine to read, so the whole run
        // is skipped, including the task schedule step.
        if (!ProcessEngines.isInitialized()) {
            return;
        }
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();
            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            // AcquireJobsCmd may return null; both the filter and the size check below allow for
            // that.
            List<JobEntity> acquiredJobs = commandExecutor
                    .execute(new AcquireJobsCmd(asyncExecutor));
            // The list is filtered in place before sending, so jobs already held by ISC are not
            // sent to MQ again.
            removeAlreadyInIscJob(acquiredJobs);
            if (acquiredJobs != null && acquiredJobs.size() > 0) {
                // Sending is wrapped in a command so JobUtil runs with a CommandContext from the
                // engine's executor.
                asyncExecutor.getProcessEngineConfiguration().getCommandExecutor().execute(new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        JobUtil.sendJobToMQ(acquiredJobs);
                        return null;
                    }
                });
            }
        } finally {
            log.debug("{} stopped async job due acquisition");
        }
        // 未指定 executeNewTaskJobSchedule 时执行到期的任务排程
        try {

            // The task schedule runs when param is null, lacks the key, or maps it to an empty
            // string. For example, {"executeNewTaskJobSchedule": "true"} skips it. If the
            // acquisition block above throws, this step is never reached, because the finally
            // there only logs.
            if (param == null || param.get("executeNewTaskJobSchedule") == null || WfUtils.isEmpty((String) param.get("executeNewTaskJobSchedule"))) {
                TaskJobHelper.getTaskJobManagerProvider().executeDueTaskSchedule(context, param);
            }
        } finally {
            log.debug("{} stopped async Taskjob due acquisition");
        }
    }

    /**
     * 获取异步执行器
     *
     * @return 默认流程引擎的异步执行器
     */
    public AsyncExecutor getAsyncExecutor() {
        // Always reads from the default process engine, so only that engine's async executor is
        // used.
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getAsyncExecutor();
    }

    /**
     * 移除在 ISC JobManager 中已存在的任务
     *
     * @param acquiredJobs 从数据库获取的待执行任务列表
     */
    public void removeAlreadyInIscJob(List<JobEntity> acquiredJobs) {
        if (acquiredJobs == null || acquiredJobs.size() == 0) {
            return;
        }
        // When ISC job management is off, the list is returned unfiltered.
        if (!IscJobManagerUtil.isUseIscJobManager()) {
            return;
        }
        try {
            JobManager iscJobManager = IscJobManagerUtil.getIscJobManager();
            if (iscJobManager != null) {
                // 分批调用 filterOwnerIdsWithJob
                final int batchSize = 500;
                // Owner ids are gathered across all batches before any job is removed.
                Set<Long> existingOwnerIds = new HashSet<>(batchSize);

                // With 1200 jobs the batches cover indexes 0–499, 500–999 and 1000–1199, so each
                // ISC call sends at most 500 ids.
                for (int i = 0; i < acquiredJobs.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, acquiredJobs.size());
                    // 预分配容量以避免扩容
                    List<Long> batchIds = new ArrayList<>(end - i);
                    for (int j = i; j < end; j++) {
                        batchIds.add(acquiredJobs.get(j).getId());
                    }
                    // 调用 ISC API 获取这批任务中已存在于 ISC 的任务 ownerId
                    List<Long> batchResult = iscJobManager.filterOwnerIdsWithJob(batchIds);
                    if (batchResult != null && !batchResult.isEmpty()) {
                        existingOwnerIds.addAll(batchResult);
                    }
                }

                if (!existingOwnerIds.isEmpty()) {
                    int beforeSize = acquiredJobs.size();
                    // A job is dropped when its own id is among the returned owner ids. The
                    // acquired list must therefore be mutable.
                    acquiredJobs.removeIf(ej -> existingOwnerIds.contains(ej.getId()));
                    log.info(String.format("AcquireAsyncJobsDueTask: filtered %d jobs that already exist in ISC JobManager",
                            beforeSize - acquiredJobs.size()));
                }
            }
        } catch (Exception e) {
            // 如果检查失败，记录日志但不阻断流程
            log.warn("Failed to check ISC JobManager for existing jobs: ", e);
        }
    }


}
