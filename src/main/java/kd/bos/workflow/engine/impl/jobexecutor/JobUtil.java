/*
 * Routes workflow jobs to execution and handles the aftermath when one fails. sendJobToMQ picks
 * one path per call. A job can run inline when the engine runs synchronously or a compensation job
 * is forced to run synchronously. Small batches can join the smart-sync queue kept in the thread
 * truck. Otherwise jobs go to the ISC job manager, grouped by app id and handed to submitISCJob on
 * the target app, or to batched MQ dispatch, which is also where ISC falls back. getJobInfo and
 * simplifyJob build the scheduler payload that extraToJobEntity reads back, and handleFailedJob
 * retries, dead-letters, suspends or alerts after a job throws.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.devopos.ProcessNotExistPoJo;
import kd.bos.workflow.devopos.ProcessNotExistReasonEnum;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.admin.AdminLevelControlManager;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobExecuteCtx;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.AddressJobFailListner;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToCreator;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AddressProcessEventJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncCompensationTaskJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncContinuationJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncExecuteBehaviorJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncExecutionConversionJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncTerminateProcessJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncTriggerJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AutoCoordinateJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.CirculateJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.CompensationBizTaskJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.DelayBroadcastJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.DothingJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.EventAddressProcessJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.ExpireModelJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.MessageJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.MultiInstanceAsyncContinuationJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.RecoverSysErrorJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.StartCallActivityEventJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.StartProcessEventJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.StartRPAProcessJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TaskRuleAnalysisJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TaskTransferJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TimerStartEventJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TimingModelJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.ToDoJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TriggerTimerEventJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.WaitEventJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.WfJob;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.WfJobData;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFSubProcessException;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;

/**
 * 任务工具类
 */
public class JobUtil {
    private static Log log = LogFactory.getLog(JobUtil.class);
    /**
     * Thread-truck key for the Queue of JobExecuteCtx that a surrounding handler drains. Smart
     * sync is only tried while this entry exists, and addJob2SyncExecQueue appends to it without
     * checking for null.
     */
    public static final String WF_JOB_THREAD_TRUCK_KEY_HANDLER_QUEUE = "handler_queue";
    /**
     * Thread-truck key for the Integer count of jobs this thread has put on the smart-sync queue.
     * An absent entry reads as zero, and the count is compared with WfUtils.syncRunSmartMaxJob()
     * before each append.
     */
    public static final String WF_JOB_THREAD_TRUCK_KEY_QUEUE_JOB_COUNT = "queue_job_count";
    /**
     * Thread-truck key whose Boolean.TRUE value makes the next compensation-task job run inline.
     * The send methods remove it when they act on it, so it normally covers one send call.
     */
    public static final String WF_FORCE_SYNC_COMPENSATION = "forceSyncCompensation";
    /**
     * 任务业务类型，工作流自用类型，目前使用工作流编码《wf》作为业务类型
     */
    public static final String WF_JOB_BIZ = "wf";

    /**
     * Flag value set on messages placed in the smart-sync queue, so they are marked as local.
     */
    public static final String MESSAGE_FLAG_LOCAL = "local";

    /**
     * May return null until IscJobManagerUtil.init() has succeeded, which is why the dispatch
     * methods check, call init, and check again.
     */
    public static JobManager getIscJobManager() {
        return IscJobManagerUtil.getIscJobManager();
    }

    /**
     * Decides between the ISC and MQ channels in every asynchronous path below.
     */
    private static boolean isUseIscJobManager() {
        return IscJobManagerUtil.isUseIscJobManager();
    }

    /**
     * 是否在补偿任务线程里面，让补偿action强制同步执行
     */
    public static boolean isForceSyncCompensation() {
        // Only an exact Boolean.TRUE counts. Any other stored value, for example the string
        // "true", reads as false.
        Object flag = WfJobThreadTruck.get(WF_FORCE_SYNC_COMPENSATION);
        return flag != null && Boolean.TRUE.equals(flag);
    }

    /**
     * Entry point for a batch. The branches exclude one another and are checked in this order:
     * global sync run, forced compensation, smart sync, ISC, then MQ. A null or empty list does
     * nothing. Example: sync run is off, no force flag is set, smart sync is on, a handler queue
     * is present and the batch has two jobs, so the batch goes to executeJobBySmart.
     */
    public static void sendJobToMQ(List<JobEntity> jobs) {
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        // In sync-run mode every job executes inline on this thread, one after another in list
        // order, before this method returns.
        if (WfUtils.isSyncRun()) {
            for (JobEntity job : jobs) {
                executeJob(job);
            }
        } else {// 非同步执行
            // 强制同步执行补偿环节：本批次中的补偿任务同步执行，其余任务走异步（ISC/RMQ）
            if (isForceSyncCompensation()) {
                // The flag is one-shot. It is removed before dispatch, so dispatchJobsAsync below
                // no longer sees it and may still choose smart sync for the remaining jobs.
                WfJobThreadTruck.remove(WF_FORCE_SYNC_COMPENSATION);
                List<JobEntity> asyncJobs = new ArrayList<>(jobs.size());
                for (JobEntity job : jobs) {
                    // Only compensation-task jobs run inline. Null entries and every other handler
                    // type are kept for asynchronous dispatch, and the dispatch methods skip the
                    // null entries.
                    if (job != null && "async-compensationTaskJob".equals(job.getJobHandlerType())) {
                        executeJob(job);
                        continue;
                    }
                    asyncJobs.add(job);
                }
                // If every entry was a compensation job, nothing is left to dispatch and the
                // method ends here.
                if (!asyncJobs.isEmpty()) {
                    dispatchJobsAsync(asyncJobs);
                }
            }
            // 满足智能同步的任务执行智能同步，否则分流：是否走isc
            else if (canSyncRunSmart(jobs)) {
                // Smart sync needs at most three jobs and a handler queue on this thread. Jobs
                // that qualify join the queue, and the rest still go to ISC or MQ.
                executeJobBySmart(jobs);
            } else if (isUseIscJobManager()) {// 走ISC通道
                // The ISC path falls back to MQ by itself when the manager cannot be obtained or
                // when submission throws.
                dispatchToIscJobManager(jobs);
            }
            // 走MQ
            else {
                dispatchMqBatch(jobs);
            }
        }
    }

    /**
     * 提交任务到ISC，ISC不可用时降级到MQ执行
     *
     * @param jobs 待执行的任务列表
     */
    private static void dispatchToIscJobManager(List<JobEntity> jobs) {
        // Collects a description of each job for the debug and error logs. If an exception occurs
        // early, it holds only what was appended up to that point.
        StringBuilder sb = new StringBuilder();
        try {
            //获取或初始化IscJobManager
            JobManager iscJobManager = IscJobManagerUtil.getIscJobManager();
            // Lazy initialisation: the manager is created on first use, and the result is checked
            // again after init.
            if (iscJobManager == null) {
                IscJobManagerUtil.init();
            }
            //再次判断，如果还为空则走MQ
            if (IscJobManagerUtil.getIscJobManager() == null) {
                log.debug("二次初始化之后还是为空，可能初始化方法有问题或者无法运行wfjob，降级到mq执行");
                // When ISC still cannot be reached, the whole batch is handed to MQ unchanged.
                dispatchMqBatch(jobs);
                return;
            }
            //1. 查ISC所需的数据，包括appId，isc的客户端是根据appId分割任务的
            Map<String, String> entityAppIdMap = batchResolveEntityAppIds(jobs);
            //保存appId与WfJobData(用于Isc传参用)对应的map，可能ISC会有多个appId需要执行
            Map<String, List<WfJobData>> appJobMap = new HashMap<>(8);
            //1. 过滤为null的job
            //2. 查appId，保存appId与WfJobData的关系，用于分别调ISC的API提交任务
            for (JobEntity job : jobs) {
                if (job == null) {
                    continue;
                }

                // WfJobData is the serialisable form of the job, passed across the service call
                // and turned back into a JobEntity by submitISCJob.
                WfJobData wfJobData = WfJobData.fromJobEntity(job);//JSON需要的对象
                String appId = resolveJobAppId(job, entityAppIdMap);
                wfJobData.setAppId(appId);
                // Jobs are grouped by app id because each submission below targets one app.
                // Example: jobs A and B have entities resolving to app x, and job C has no entity
                // number and resolves to wf. That gives two groups: x with two entries and wf with
                // one.
                appJobMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(wfJobData);
                sb.append("[id=").append(job.getId()).append(", type=").append(job.getJobHandlerType()).append(", appId=")
                        .append(appId).append("],");
            }
            // The map is empty only when every entry in the list was null.
            if (appJobMap.isEmpty()) {
                return;
            }
            //2. 提交任务，同时根据appId来单独调用ISC的API（多app的特殊场景）
            for (Map.Entry<String, List<WfJobData>> entry : appJobMap.entrySet()) {
                String appId = entry.getKey();
                List<WfJobData> wfJobDataList = entry.getValue();
                // Each group goes to its own app through a BOS service call. The call names this
                // class, the method submitISCJob and the group as argument, so the ISC submission
                // happens on that app's side, with one call per app.
                DispatchServiceHelper.invokeBOSService(appId, "IWorkflowService", "invokeEventPlugin",
                        new Object[]{"kd.bos.workflow.engine.impl.jobexecutor.JobUtil", "submitISCJob",
                                new Object[]{wfJobDataList}});
            }
            log.debug("dispatchToIscJobManager: dispatched jobs[" + sb + "]");
        } catch (Exception e) {
            log.error(String.format("error occurs when submitting jobs[%s] to ISC JobManager, error is [%s], stack is [%s]", sb, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
            // On any exception, the full original job list given to this method is handed to
            // dispatchMqBatch.
            dispatchMqBatch(jobs);
        }
    }

    /**
     * 批量解析实体编号对应的AppId，以Map的形式返回
     *
     * @param jobs 待执行的任务列表
     */
    private static Map<String, String> batchResolveEntityAppIds(List<JobEntity> jobs) {
        Map<String, String> entityAppIdMap = new HashMap<>(8);
        // In independent deployment the map stays empty, and resolveJobAppId does not read it, so
        // every job there resolves to wf.
        boolean independent = WfConfigurationUtil.isDeployIdependent();
        if (independent) {
            return entityAppIdMap;
        }
        for (JobEntity job : jobs) {
            if (job == null) {
                continue;
            }
            String entityNumber = job.getEntityNumber();
            // containsKey guards against repeat lookups, so an entity whose lookup returned null
            // is also looked up only once. The stored null is later read as wf by resolveJobAppId.
            if (WfUtils.isNotEmpty(entityNumber) && !entityAppIdMap.containsKey(entityNumber)) {
                String appId = getEntityAppId(entityNumber);
                entityAppIdMap.put(entityNumber, appId);
            }
        }
        return entityAppIdMap;
    }

    /**
     * 解析任务的AppId信息
     *
     * @param job            工作流任务
     * @param entityAppIdMap 批量查询到的AppId信息
     *
     * @return AppId信息
     */
    private static String resolveJobAppId(JobEntity job, Map<String, String> entityAppIdMap) {
        // Precedence: first the entity number through the pre-resolved map, then, when apps are
        // split, the appId key of the job handler configuration, and otherwise wf. Example: a job
        // with no entity number, apps split and configuration {"appId":"x"} gives x. A
        // configuration without appId, or one that fails to parse, gives wf.
        boolean independent = WfConfigurationUtil.isDeployIdependent();
        String entityNumber = job.getEntityNumber();
        if (!independent && WfUtils.isNotEmpty(entityNumber)) {
            String appId = entityAppIdMap.get(entityNumber);
            return appId != null ? appId : WF_JOB_BIZ;
        } else if (!independent && Instance.isAppSplit()) {
            JobEntity resolvedJob = job;
            // A job whose app number for sub-app is simpleJob is reloaded through the job-handle
            // strategy for its source, so that its stored handler configuration can be read. If
            // the reload throws, the error is logged and the job as given is used.
            if ("simpleJob".equalsIgnoreCase(job.getAppNumForSubApp())) {
                try {
                    JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), "");
                    strategy.setProcessEngineConfiguration(
                            ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()
                    );
                    resolvedJob = (JobEntity) strategy.findJob(job.getId(), true);
                } catch (Exception e) {
                    log.error("resolveJobAppId: failed to findJob for simpleJob, jobId=" + job.getId(), e);
                }
            }
            String jobHandlerConfiguration = resolvedJob.getJobHandlerConfiguration();
            if (WfUtils.isNotEmpty(jobHandlerConfiguration)) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, String> configuration = SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
                    String appId = configuration.get("appId");
                    return appId != null ? appId : WF_JOB_BIZ;
                } catch (Exception e) {
                    log.error("resolveJobAppId: failed to parse jobHandlerConfiguration, jobId=" + job.getId(), e);
                    return WF_JOB_BIZ;
                }
            }
        }
        return WF_JOB_BIZ;
    }

    /**
     * 提交任务到ISC任务管理器
     *
     * @param wfJobDataList 工作流任务列表
     */
    public static void submitISCJob(List<WfJobData> wfJobDataList) {
        // Runs on the app chosen by dispatchToIscJobManager. Null or empty input only logs a
        // warning. An exception during submission is logged inside this method, and the jobs are
        // not sent to MQ from here.
        if (wfJobDataList == null || wfJobDataList.isEmpty()) {
            log.warn("submitISCJob: wfJobDataList is null or empty, skip.");
            return;
        }

        List<JobEntity> jobEntities = new ArrayList<>(wfJobDataList.size());
        StringBuilder sb = new StringBuilder();
        // 存储JobId到AppId的映射
        Map<Long, String> jobAppIdMap = new HashMap<>(wfJobDataList.size());
        for (WfJobData wfJobData : wfJobDataList) {
            if (wfJobData == null) {
                continue;
            }
            // Entries that fail to convert are logged and left out of the submission.
            JobEntity jobEntity = wfJobData.toJobEntity();
            if (jobEntity != null) {
                jobAppIdMap.put(jobEntity.getId(), wfJobData.getAppId());
                jobEntities.add(jobEntity);
                sb.append("[id=").append(wfJobData.getId()).append(", type=").append(wfJobData.getJobHandlerType())
                        .append("],");
            } else {
                log.error("submitISCJob: failed to convert WfJobData to JobEntity, data=" + wfJobData);
            }
        }
        if (jobEntities.isEmpty()) {
            return;
        }
        try {
            JobManager manager = getIscJobManager();
            //为空重新初始化
            if (manager == null) {
                // Same lazy-init-then-recheck pattern as in dispatchToIscJobManager, now on the
                // receiving app.
                IscJobManagerUtil.init();
            }
            //再次判断，如果还为空则走MQ
            manager = getIscJobManager();
            if (manager == null) {
                log.debug("二次初始化之后还是为空，可能初始化方法有问题或者无法运行wfjob，降级到mq执行");
                // The manager is still null, so the rebuilt entities are sent to MQ from this app.
                dispatchMqBatch(jobEntities);
                return;
            }
            List<Job> iscJobs = new ArrayList<>(jobEntities.size());
            for (JobEntity jobEntity : jobEntities) {
                String appId = jobAppIdMap.get(jobEntity.getId());
                // createWfJob returns null on failure, so such a job is left out of the submission
                // after its error has been logged.
                WfJob wfJob = createWfJob(jobEntity, appId);
                if (wfJob != null) {
                    iscJobs.add(wfJob);
                }
            }
            if (iscJobs.isEmpty()) {
                return;
            }
            // All built jobs are submitted in one call. The indicator counts the ids ISC returns,
            // not the number of jobs built.
            long[] jobIds = manager.submit(iscJobs.toArray(new Job[0]));
            collectSendingToMqJobs("asyncMessageMinutelySend", jobIds.length);
        } catch (Exception e) {
            log.error(String.format("error occurs when submitting jobs[%s] to ISC JobManager, error is [%s], stack is [%s]", sb, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 根据JobEntity创建对应类型的ISC任务实例
     *
     * @param jobEntity 工作流任务实体
     * @param appId 应用ID
     * @return ISC任务实例，创建失败返回null
     */
    private static WfJob createWfJob(JobEntity jobEntity, String appId) {
        try {
            String title = String.format("%s-%s", jobEntity.getJobHandlerType(), jobEntity.getId());
            long ownerId = jobEntity.getId();
            int priority = 0;//统一设置为同一优先级
            long mutex = 0L;

            // 根据jobHandlerType使用switch表达式直接返回具体的Job类型
            return switch (jobEntity.getJobHandlerType()) {
                case "address-process-event" ->
                        new AddressProcessEventJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "start-process-event" ->
                        new StartProcessEventJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-continuation" ->
                        new AsyncContinuationJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-compensationTaskJob" ->
                        new AsyncCompensationTaskJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "execute-behavior" ->
                        new AsyncExecuteBehaviorJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-executionConversion" ->
                        new AsyncExecutionConversionJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-terminateProcess" ->
                        new AsyncTerminateProcessJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-trigger" ->
                        new AsyncTriggerJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-autoCoordinate" ->
                        new AutoCoordinateJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-circulate" ->
                        new CirculateJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "donothing-event" ->
                        new DothingJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "event-address-process" ->
                        new EventAddressProcessJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "expireModelJobHandler" ->
                        new ExpireModelJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-msg" ->
                        new MessageJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "multi-async-continuation" ->
                        new MultiInstanceAsyncContinuationJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "start-callactivity-event" ->
                        new StartCallActivityEventJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "start-rpa-process" ->
                        new StartRPAProcessJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-taskRuleAnalysis" ->
                        new TaskRuleAnalysisJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-taskTransfer" ->
                        new TaskTransferJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-timing" ->
                        new TimingModelJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-todo" ->
                        new ToDoJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "wait-event" ->
                        new WaitEventJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "timer-start-event" ->
                        new TimerStartEventJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "trigger-timer" ->
                        new TriggerTimerEventJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-compensationBizTaskJob" ->
                        new CompensationBizTaskJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "delay-broadcast" ->
                        new DelayBroadcastJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                case "async-devops-recoversyserror-job" ->
                        new RecoverSysErrorJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
                default -> new WfJob(WF_JOB_BIZ, title, ownerId, appId, priority, mutex, jobEntity);
            };
        } catch (Exception e) {
            // A null return tells submitISCJob to leave this job out.
            log.error("Failed to create WfJob: ", e);
            return null;
        }
    }

    /**
     * 使用智能同步调用
     *
     * @param jobs jobs
     */
    private static boolean canSyncRunSmart(List<JobEntity> jobs) {
        //满足条件：支持智能同步、Job不超过3条，且存在用于智能同步执行队列的ctx
        return WfUtils.isSyncRunSmart() && jobs.size() <= 3 && WfJobThreadTruck.get(WF_JOB_THREAD_TRUCK_KEY_HANDLER_QUEUE) != null;
    }

    /**
     * 异步调用，根据条件调ISC或者MQ
     *
     * @param jobs jobs
     */
    private static void dispatchJobsAsync(List<JobEntity> jobs) {
        // 不转同步并且适合走智能同步
        if (!isForceSyncCompensation() && canSyncRunSmart(jobs)) {
            // Reached only when the force flag is no longer set. With the flag still present, the
            // call skips smart sync and goes to ISC or MQ.
            executeJobBySmart(jobs);
        } else
            // 否则判断走ISC还是MQ
            if (isUseIscJobManager()) {
                dispatchToIscJobManager(jobs);
            } else {
                dispatchMqBatch(jobs);
            }
    }

    /**
     * 执行任务，发MQ
     *
     * @param jobs jobs
     */
    private static void dispatchMqBatch(List<JobEntity> jobs) {
        // Builds one JobInfo per non-null job and sends them all in a single dispatchBatch call.
        StringBuilder sb = new StringBuilder();
        List<JobInfo> jobInfos = new ArrayList<>(jobs.size());
        for (JobEntity job : jobs) {
            if (job == null) {
                continue;
            }
            jobInfos.add(getJobInfo(job));
            sb.append("[id=").append(job.getId()).append(", type=").append(job.getJobHandlerType()).append(", rootId=")
                    .append(job.getRootJobId()).append("],");
        }
        try {
            // The success count starts at the full batch size and subtracts the failed tasks.
            // Example: five JobInfos with two fail tasks in the result gives three, which
            // collectSendingToMqJobs records. If dispatch throws, the error is logged and nothing
            // is recorded.
            int successSizes = jobInfos.size();
            JobDispatcher dispatcher = ServiceFactory.getService(JobDispatcher.class);
            JobDispatchBatchResult result = dispatcher.dispatchBatch(jobInfos.toArray(new JobInfo[0]));
            if (!result.isSuccess()) {
                // 发送失败，则成功的数量为总数减去失败的数量
                successSizes -= result.getFailTasks().size();
                sb.append("error to send jobs taskIds[").append(WfUtils.listToString(result.getFailTasks(), ",")).append("]");
            }
            collectSendingToMqJobs("asyncMessageMinutelySend", successSizes);
            log.debug("successfully to send jobs[" + sb + "] to MQ!");
        } catch (Exception e) {
            log.error(String.format("error occurs when sending job[%s],error is [%s],stack is [%s]", sb, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 执行任务，智能执行分为：同步或异步
     *
     * @param jobs jobs
     */
    private static void executeJobBySmart(List<JobEntity> jobs) {
        // Sorts jobs one at a time. A job that qualifies for inline running and still fits in the
        // thread's queue is queued locally, and the rest are dispatched together. The two lists
        // filled below stay aligned, but only one of them is used.
        StringBuilder sb = new StringBuilder();
        List<JobInfo> jobInfos2Dispatcher = new ArrayList<>(jobs.size());
        // 专门用于ISC提交的任务列表
        List<JobEntity> jobsForIsc = new ArrayList<>(jobs.size());
        for (JobEntity job : jobs) {
            if (job == null) {
                continue;
            }
            JobInfo jobInfo = getJobInfo(job);
            // 可以立马同步执行并且成功加入调用队列
            if (isCanRunSyncBySmart(job) && addJob2SyncExecQueue(jobInfo)) {
                continue;
            }
            // The JobInfo list feeds the MQ path below, and the entity list feeds the ISC path.
            jobInfos2Dispatcher.add(jobInfo);
            // 添加ISC查询和提交用的任务实例
            jobsForIsc.add(job);
            sb.append("[id=").append(job.getId()).append(", type=").append(job.getJobHandlerType()).append(", rootId=")
                    .append(job.getRootJobId()).append("],");
        }
        if (!jobInfos2Dispatcher.isEmpty()) {
            // 使用ISC来执行
            if (isUseIscJobManager()) {
                // ISC receives the raw entities; the JobInfos built above are used only on the MQ
                // path.
                dispatchToIscJobManager(jobsForIsc);
            }
            // 使用MQ来执行
            else {
                try {
                    // Counted the same way as in dispatchMqBatch: the batch size minus the failed
                    // tasks.
                    int successSizes = jobInfos2Dispatcher.size();
                    JobDispatcher dispatcher = ServiceFactory.getService(JobDispatcher.class);
                    JobDispatchBatchResult result = dispatcher.dispatchBatch(jobInfos2Dispatcher.toArray(new JobInfo[0]));
                    if (!result.isSuccess()) {
                        // 发送失败，则成功的数量为总数减去失败的数量
                        successSizes -= result.getFailTasks().size();
                        sb.append("error to send jobs taskIds[")
                                .append(WfUtils.listToString(result.getFailTasks(), ",")).append("]");
                    }
                    collectSendingToMqJobs("asyncMessageMinutelySend", successSizes);
                    log.debug("successfully to send jobs[" + sb + "] to MQ!");
                } catch (Exception e) {
                    log.error(String.format("error occurs when sending job[%s],error is [%s],stack is [%s]", sb, e.getMessage(),
                            WfUtils.getExceptionStacktrace(e)));
                }
            }
        }
    }

    /**
     * 判断指定任务是否满足可以使用智能同步执行的条件
     *
     * @param job job
     */
    private static boolean isCanRunSyncBySmart(JobEntity job) {
        // start-process-event jobs always qualify, even without a command context. Any other job
        // needs an active command context and an execution loaded on it. The job is cast to
        // JobEntityImpl without a check, so it must be that implementation at this point.
        String jobHandlerType = job.getJobHandlerType();
        if ("start-process-event".equalsIgnoreCase(jobHandlerType)) {
            return true;
        }
        if (Context.getCommandContext() == null) {
            return false;
        }
        JobEntityImpl jobEntityImpl = (JobEntityImpl) job;
        ExecutionEntity execution = jobEntityImpl.getExecution();
        if (execution == null) {
            return false;
        }
        // Any node with more than one outgoing flow is rejected just below, whatever its handler
        // type or process type.
        FlowElement currentFlowElement = execution.getCurrentFlowElement();
        // 包含多出口时，则直接使用正常异步
        if (currentFlowElement instanceof FlowNode && ((FlowNode) currentFlowElement).getOutgoingFlows().size() > 1) {
            return false;
        }
        // For async-continuation, each of these qualifies in turn: the element is a StartEvent;
        // the process is an audit flow; the element is a user task that BpmnModelUtil treats as a
        // first node; or the element has exactly one incoming flow whose source is such a
        // first-node user task. Example: a service task fed by a single flow from the first
        // approval task qualifies, but the same task with two incoming flows does not.
        boolean isAuditFlow = ModelType.AuditFlow.name().equalsIgnoreCase(execution.getProcessType());
        if ("async-continuation".equalsIgnoreCase(job.getJobHandlerType())) {
            // 开始节点，必然可以
            if (currentFlowElement instanceof StartEvent) {
                return true;
            }
            if (isAuditFlow) {
                return true;
            }
            // 判断是否首节点
            if (currentFlowElement instanceof UserTask) {
                if (BpmnModelUtil.isFirstNodeByModel((UserTask) currentFlowElement)) {
                    return true;
                }
            }
            if (currentFlowElement instanceof FlowNode) {
                FlowNode flowNode = (FlowNode) currentFlowElement;
                // 只有一条进线时，判断其来源是否首节点
                SequenceFlow sequenceFlow =
                        flowNode.getIncomingFlows().size() == 1 ? flowNode.getIncomingFlows().get(0) : null;
                if (sequenceFlow != null && sequenceFlow.getSourceFlowElement() instanceof UserTask) {
                    if (BpmnModelUtil.isFirstNodeByModel((UserTask) sequenceFlow.getSourceFlowElement())) {
                        return true;
                    }
                }
            }
        }
        // 审核流程的触发任务可同步执行
        if (isAuditFlow && "async-trigger".equalsIgnoreCase(job.getJobHandlerType())) {
            return true;
        }
        // Every other handler type, and any async-continuation that matched none of the cases
        // above, stays asynchronous.
        return false;
    }

    /**
     * 将指定任务加入到智能同步的执行队列中，如果可以的话
     *
     * @param jobInfo jobInfo
     *
     * @return 成功加入队列则true，否则false
     */
    private static boolean addJob2SyncExecQueue(JobInfo jobInfo) {
        // The queue is read from the thread truck without a null check. Every caller reaches this
        // point through canSyncRunSmart, which has confirmed the queue is present.
        Queue<JobExecuteCtx> jobExecQueue = (Queue<JobExecuteCtx>) WfJobThreadTruck.get(WF_JOB_THREAD_TRUCK_KEY_HANDLER_QUEUE);
        int queueJobCount = 0;
        Object countObj = WfJobThreadTruck.get(WF_JOB_THREAD_TRUCK_KEY_QUEUE_JOB_COUNT);
        if (countObj != null) {
            queueJobCount = (Integer) countObj;
        }
        // Cap check. Example: with a maximum of 5 and 5 jobs already queued on this thread, this
        // job is refused and dispatched normally. Nothing in this method lowers the count.
        if (queueJobCount >= WfUtils.syncRunSmartMaxJob()) {
            return false;
        }
        MessageInfo message = MessageCreator.createJobMessage(jobInfo);
        // 标记为本地，不发mq
        message.setFlag(MESSAGE_FLAG_LOCAL);

        // 将可执行任务加入调用队列
        JobExecuteCtx jobExecuteCtx = new JobExecuteCtx(null, message, jobInfo);
        // The context is built with a null first argument, the local message and the same JobInfo,
        // and is appended to the end of the queue.
        jobExecQueue.add(jobExecuteCtx);
        queueJobCount++;
        // The incremented count is written back to the thread truck, because the value read above
        // is a local int.
        WfJobThreadTruck.put(WF_JOB_THREAD_TRUCK_KEY_QUEUE_JOB_COUNT, queueJobCount);
        return true;
    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public static void sendMqDirect(List<? extends ExecuteJob> jobs) {
    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public static void sendRetryMqDirect(List<? extends ExecuteJob> jobs) {
    }

    /**
     * 发送任务
     *
     * @param job
     */
    public static void sendJobToMQ(JobEntity job) {
        // Single-job variant, with its own branch order. With the force flag set and a
        // compensation job, the flag is removed and the job runs inline. With the force flag set
        // and any other type, the flag stays set, and dispatchJobsAsync sees it, skips smart sync
        // and uses ISC or MQ.
        List<JobEntity> jobs = new ArrayList<>(1);
        jobs.add(job);
        // 同步执行模式/The synchronous execution pattern
        boolean forceSyncCompJob = isForceSyncCompensation()
                && "async-compensationTaskJob".equals(job.getJobHandlerType());
        if (WfUtils.isSyncRun() || forceSyncCompJob) {
            if (forceSyncCompJob) {
                WfJobThreadTruck.remove(WF_FORCE_SYNC_COMPENSATION);
            }
            // Inline execution, either because the engine runs synchronously or because this is
            // the forced compensation job.
            executeJob(job);
        }
        // 异步执行模式、强制异步
        else if (isForceSyncCompensation()) {
            dispatchJobsAsync(jobs);
        }
        // 以下为异步(发MQ)执行模式，分为异步执行、条件智能同步执行(执行策略是否智能同步，任务是否适合同步执行)
        // 串行任务加入到handler队列执行
        // 任务数量超过三个、不包含handler队列时走异步执行
        else if (canSyncRunSmart(jobs)) {
            // Same smart-sync rule as the batch overload; with one job, the three-job limit always
            // holds.
            executeJobBySmart(jobs);
        }
        // 用ISC执行
        else if (isUseIscJobManager()) {
            dispatchToIscJobManager(jobs);
        }
        // 用MQ执行
        else {
            dispatchMqBatch(jobs);
        }
    }

    private static JobInfo getJobInfo(JobEntity job) {
        JobInfo message = new JobInfo();
        message.setJobType(JobType.WORKFLOW);
        message.setName(job.getJobHandlerType());
        // The current request user id is parsed as a long, so it must be numeric; Long.parseLong
        // throws NumberFormatException otherwise.
        message.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        message.setTaskClassname("kd.bos.workflow.engine.Task");
        // 独立部署时不处理appId
        boolean independent = WfConfigurationUtil.isDeployIdependent();
        String entityNumber = job.getEntityNumber();
        // The app id precedence matches resolveJobAppId. The difference is that the reload and the
        // configuration parse in the split-app branch are not caught here, so their errors reach
        // the caller.
        if (!independent && WfUtils.isNotEmpty(entityNumber)) {
            // 设置appid/Set up the appid
            String appId = getEntityAppId(entityNumber);
            if (appId != null) {
                message.setAppId(appId);
            } else {
                message.setAppId(WF_JOB_BIZ);
            }
            log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s-%s]", job.getId(),
                    message.getAppId(), appId == null ? "" : appId));
        } else if (!independent && Instance.isAppSplit()) {
            // simpleJob需重新查询任务
            if ("simpleJob".equalsIgnoreCase(job.getAppNumForSubApp())) {
                JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), "");
                strategy.setProcessEngineConfiguration(
                        ProcessEngines.getDefaultProcessEngine()
                                .getProcessEngineConfiguration());
                // job is reassigned here, so the number, id and params set below describe the
                // reloaded job.
                job = (JobEntity) strategy.findJob(job.getId(), true);
            }

            String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            if (WfUtils.isNotEmpty(jobHandlerConfiguration)) {
                @SuppressWarnings("unchecked")
                Map<String, String> configuration =
                        SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
                // A configuration without an appId key leaves the app id null, and the check below
                // replaces that with wf.
                message.setAppId(configuration.get("appId"));
            }
            if (message.getAppId() == null) {
                message.setAppId(WF_JOB_BIZ);
            }
        } else {
            message.setAppId(WF_JOB_BIZ);
            log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s]", job.getId(),
                    message.getAppId()));
        }

        // The number and id both come from the job id; for example, id 42 gives number
        // WF_42_SKDJ_S and id "42".
        message.setNumber(String.format("WF_%s_SKDJ_S", job.getId()));
        message.setId(String.valueOf(job.getId()));
        Map<String, Object> params = new HashMap<>();
        // params carry the reduced map from simplifyJob under the key job. This is what the
        // receiving side turns back into an entity.
        params.put("job", simplifyJob(job));
        message.setParams(params);
        return message;
    }


    /*
     * 获取实体编号对应的appId：无代码单据返回bos，表单配置中没有appId时取实体元数据的appId
     *
     * @param entityNumber 实体编号
     *
     * @return appId信息
     */
    private static String getEntityAppId(String entityNumber) {
        // No-code bills map to bos. Otherwise the form config app id is used, then the app id from
        // the entity metadata. A missing form config or any lookup error is logged and returns
        // null, which callers turn into wf. Example: a form config without an app id and entity
        // metadata with app id y returns y.
        String appId = null;
        boolean isNoCodeBill = false;
        FormConfig formConfig = null;
        try {
            formConfig = FormMetadataCache.getFormConfig(entityNumber);
            appId = formConfig.getAppId();
            isNoCodeBill = "nocodebill".equalsIgnoreCase(formConfig.getModelType());
            if (isNoCodeBill) {
                return "bos";
            }
            if (appId == null) {
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
                if (entity != null) {
                    appId = entity.getAppId();
                }
            }
        } catch (Exception e) {
            log.error(String.format("getFormConfig error. EntityNumber: %s, Error: %s", entityNumber,
                    WfUtils.getExceptionStacktrace(e)));
        }
        return appId;
    }

    /**
     * simplifyJob/简化job，如果有新增的字段需要在此放开
     *
     * @param job
     * @return
     */
    public static Object simplifyJob(JobEntity job) {
        // Always holds id, jobHandlerType and source. The other fields are added only when
        // checkIsNeedSendAllMessage allows it. Most keys match the names that extraToJobEntity
        // reads back, so a renamed key has to change in both places.
        Map<String, Object> ret = new HashMap<>(50);
        ret.put("id", job.getId());
        ret.put("jobHandlerType", job.getJobHandlerType());
        String source = job.getSource();
        ret.put("source", source);
        if (checkIsNeedSendAllMessage(job)) {
            ret.put("businessKey", job.getBusinessKey());
            ret.put("operation", job.getOperation());

            ret.put("jobType", job.getJobType());

            ret.put("executionId", job.getExecutionId());
            ret.put("jobHandlerConfiguration", job.getJobHandlerConfiguration());
            ret.put("processInstanceId", job.getProcessInstanceId());
            ret.put("processDefinitionId", job.getProcessDefinitionId());
            ret.put("entityNumber", job.getEntityNumber());
            ret.put("lockOwnerId", job.getLockOwnerId());
            ret.put("retries", job.getRetries());
            ret.put("elementId", job.getElementId());
            ret.put("repeat", job.getRepeat());
            ret.put("dueDate", job.getDuedate());
            ret.put("srcJobId", job.getSrcJobId());
            ret.put("rootTraceNo", job.getRootTraceNo());

            ret.put("executor", job.getExecutor());
            ret.put("success", job.isSuccess());
            ret.put("endtime", job.getEndTime());
            ret.put("duration", job.getDuration());
            ret.put("state", job.getState());
            ret.put("rootJobId", job.getRootJobId());
            ret.put("biztraceno", job.getBizTraceNo());
        }
        return ret;
    }

    /**
     * checkIsNeedSendAllMessage/校验是否需要发送所有的字段
     *
     * @return
     */
    private static boolean checkIsNeedSendAllMessage(JobEntity job) {
        // The full field set is sent for a source starting with MQ, for example MQretry, and for
        // the two devops handler types. A null or empty source falls through to the type check.
        String source = job.getSource();
        if (WfUtils.isNotEmpty(source) && source.startsWith("MQ")) {
            return true;
        }
        return "async-devops-testmqschedule-job".equals(job.getJobHandlerType())
                || "async-devops-recoversyserror-job".equals(job.getJobHandlerType());
    }

    /**
     * extraToJobEntity/通过extra数据构建job
     *
     * @param jsonObject 任务数据Map
     */
    public static JobEntity extraToJobEntity(Map jsonObject) {

        // Copies a field only when its value has exactly the expected runtime type. Anything else,
        // including a missing key, leaves that field unset. Example: an id that arrives as Integer
        // 42 rather than Long is ignored, and so is a dueDate held as a number rather than a Date.
        // Null input yields an empty JobEntityImpl, not null.
        JobEntityImpl job = new JobEntityImpl();

        if (jsonObject == null) {
            return job;
        }

        Object id = jsonObject.get("id");
        if (id instanceof Long) {
            job.setId((Long) id);
        }

        Object businessKey = jsonObject.get("businessKey");
        if (businessKey instanceof String) {
            job.setBusinessKey((String) businessKey);
        }

        Object operation = jsonObject.get("operation");
        if (operation instanceof String) {
            job.setOperation((String) operation);
        }

        Object jobType = jsonObject.get("jobType");
        if (jobType instanceof String) {
            job.setJobType((String) jobType);
        }

        Object jobHandlerType = jsonObject.get("jobHandlerType");
        if (jobHandlerType instanceof String) {
            job.setJobHandlerType((String) jobHandlerType);
        }

        Object executionId = jsonObject.get("executionId");
        if (executionId instanceof Long) {
            job.setExecutionId((Long) executionId);
        }

        Object jobHandlerConfiguration = jsonObject.get("jobHandlerConfiguration");
        if (jobHandlerConfiguration instanceof String) {
            job.setJobHandlerConfiguration((String) jobHandlerConfiguration);
        }

        Object entityNumber = jsonObject.get("entityNumber");
        if (entityNumber instanceof String) {
            job.setEntityNumber((String) entityNumber);
        }

        Object processInstanceId = jsonObject.get("processInstanceId");
        if (processInstanceId instanceof Long) {
            job.setProcessInstanceId((Long) processInstanceId);
        }

        Object processDefinitionId = jsonObject.get("processDefinitionId");
        if (processDefinitionId instanceof Long) {
            job.setProcessDefinitionId((Long) processDefinitionId);
        }

        Object retries = jsonObject.get("retries");
        // retries is taken only as an Integer; a Long value is skipped.
        if (retries instanceof Integer) {
            job.setRetries((Integer) retries);
        }

        Object lockOwnerId = jsonObject.get("lockOwnerId");
        if (lockOwnerId instanceof String) {
            job.setLockOwnerId((String) lockOwnerId);
        }

        Object elementId = jsonObject.get("elementId");
        if (elementId instanceof String) {
            job.setElementId((String) elementId);
        }

        Object repeat = jsonObject.get("repeat");
        if (repeat instanceof String) {
            job.setRepeat((String) repeat);
        }

        // The key here is dueDate, matching the key that simplifyJob writes for getDuedate.
        Object dueDate = jsonObject.get("dueDate");
        if (dueDate instanceof Date) {
            job.setDuedate((Date) dueDate);
        }

        Object srcJobId = jsonObject.get("srcJobId");
        if (srcJobId instanceof Long) {
            job.setSrcJobId((Long) srcJobId);
        }

        Object rootTraceNo = jsonObject.get("rootTraceNo");
        if (rootTraceNo instanceof String) {
            job.setRootTraceNo((String) rootTraceNo);
        }

        Object source = jsonObject.get("source");
        if (source instanceof String) {
            job.setSource((String) source);
        }

        Object state = jsonObject.get("state");
        if (state instanceof String) {
            job.setState((String) state);
        }

        Object duration = jsonObject.get("duration");
        if (duration instanceof Long) {
            job.setDuration((Long) duration);
        }

        // The key is the lowercase endtime, as written by simplifyJob.
        Object endtime = jsonObject.get("endtime");
        if (endtime instanceof Date) {
            job.setEndTime((Date) endtime);
        }
        Object success = jsonObject.get("success");
        if (success instanceof Boolean) {
            job.setSuccess((Boolean) success);
        }

        Object executor = jsonObject.get("executor");
        if (executor instanceof String) {
            job.setExecutor((String) executor);
        }

        Object rootJobId = jsonObject.get("rootJobId");
        if (rootJobId instanceof Long) {
            job.setRootJobId((Long) rootJobId);
        }
        return job;
    }

    /**
     * 设置任务的锁过期时间（当前时间加上锁定分钟数）和锁拥有者
     */
    public static void setJobLockProperty(ExecuteJob entity, ProcessEngineConfigurationImpl processEngineConfiguration,
                                          AsyncExecutor asyncExecutor) {
        // The lock expiry is the engine clock's current time plus the configured lock minutes.
        // Example: a clock reading 10:00 with 5 lock minutes gives 10:05. The owner comes from the
        // async executor passed in.
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(processEngineConfiguration.getClock().getCurrentTime());
        gregorianCalendar.add(Calendar.MINUTE, processEngineConfiguration.getAsyncJobLockTimeInMinutes());
        entity.setLockExpirationTime(gregorianCalendar.getTime());
        entity.setLockOwnerId(asyncExecutor.getLockOwner());
    }

    /**
     * handleFailedJob/处理执行失败的job
     *
     * @param cf
     * @param job
     * @param exception
     */
    public static void handleFailedJob(ProcessEngineConfigurationImpl cf, final ExecuteJob job,
                                       final Throwable exception) {
        // Two paths. When WfUtils.isTesting() is true and the job is a JobEntity, it is marked
        // errored, saved, and moved straight to dead letters without consulting the failed-job
        // command. Otherwise the failed-job command from the command context decides the outcome,
        // and error handling follows.
        if (WfUtils.isTesting() && job instanceof JobEntity) {
            ((JobEntity) job).setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
            ((JobEntity) job).setState(JobStateEnum.ERRORED.getNumber());
            ((JobEntity) job).setEndTime(WfUtils.now());
            ((JobEntity) job).setDuration(((JobEntity) job).getEndTime().getTime() - job.getCreateDate().getTime());
            ((JobEntity) job).setSuccess(false);
            // The duration is end time minus create date, in milliseconds; a job created at
            // 10:00:00 that ends at 10:00:03 records 3000. The save runs as its own command before
            // the dead-letter move.
            cf.getCommandExecutor().execute(new SaveEntityCmd(job));
            cf.getCommandExecutor().execute(new Command<Void>() {
                @Override
                public Void execute(CommandContext commandContext) {
                    // moveJobToDeadLetterJob returns the new dead-letter entity, which
                    // DeadLetterJobHandler then processes in the same command context.
                    DeadLetterJobEntity newJobEntity =
                            cf.getJobManager().moveJobToDeadLetterJob(job, exception);
                    DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
                    return null;
                }
            });
            return;
        }

        cf.getCommandExecutor().execute(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {

                // Wraps the raw throwable with job context. Its process definition id fills in a
                // missing one on the job before the failed-job command is built from the job.
                WFEngineException engineException = ExceptionUtil.createContextException(exception, job);

                // The failed-job command is executed with a requires-new transaction config,
                // separate from this outer command.
                CommandConfig commandConfig = cf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                FailedJobCommandFactory failedJobCommandFactory = commandContext.getFailedJobCommandFactory();
                if (job.getProcessDefinitionId() == null) {
                    job.setProcessDefinitionId(engineException.getProcessDefId());
                }

                Command<Object> cmd = failedJobCommandFactory.getCommand(job,
                        engineException);

                AbstractJobEntity newJobEntity =
                        (AbstractJobEntity) cf.getCommandExecutor().execute(commandConfig, cmd);

                // doProcessError runs only when three conditions all hold: the command produced a
                // dead-letter entity, RuntimeUtil says the handler type needs exception handling,
                // and the job is a JobEntity. Any other result skips it.
                if (newJobEntity instanceof DeadLetterJobEntity
                        && RuntimeUtil.needHandleException(job.getJobHandlerType()) && job instanceof JobEntity) {
                    doProcessError(cf, (JobEntity) job, exception, commandContext, engineException, newJobEntity);
                }

                // 任何类型的任务执行失败，均触发失败事件，上面的逻辑仅专用于挂起
                if (commandContext.getEventDispatcher().isEnabled()) {
                    // Dispatching the failure event is best effort. Any exception from it is
                    // logged as a warning and does not leave this command.
                    try {
                        commandContext.getEventDispatcher()
                                .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
                                        ActivitiEventType.JOB_EXECUTION_FAILURE, job.getJobHandlerType(),
                                        job.getJobHandlerConfiguration(), job, engineException));
                    } catch (Exception ignore) {
                        log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                    }
                }
                return null;
            }

            private void doProcessError(ProcessEngineConfigurationImpl cf, JobEntity job, final Throwable exception,
                                        CommandContext commandContext, WFEngineException engineException,
                                        AbstractJobEntity newJobEntity) {
                ExecutionEntity exec = null;
                // bizFlow is true only when the job has a process instance id whose execution
                // exists and is of the BizFlow type. The assignment inside the condition keeps
                // that execution in exec.
                boolean bizFlow = WfUtils.isNotEmpty(job.getProcessInstanceId())
                        && (exec = commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId())) != null
                        && ModelType.BizFlow.name().equalsIgnoreCase(exec.getProcessType());

                boolean suspendProc = false;
                boolean sendAlarmMsg = false;
                // Both flags start as false and are set from the wrapped exception.
                if (engineException != null) {
                    suspendProc = engineException.needsSuspendProinstance();
                    sendAlarmMsg = engineException.needsSendAlarmMsg();
                }

                // An address-process-event job always registers the close listener. The not-exist
                // record is written unless jobAction in the configuration's variables equals
                // createSubProcess. The configuration must hold a variables map here, because it
                // is read without null checks.
                if ("address-process-event".equals(job.getJobHandlerType())) {
                    String configuration = job.getJobHandlerConfiguration();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> variables = (Map<String, Object>) payload.get("variables");
                    Object o = variables.get("jobAction");
                    commandContext.addCloseListener(new AddressJobFailListner(job));// 发送消息的监听
                    if (!"createSubProcess".equals(o)) {
                        logProcessNotExist(job);
                    }
                }

                // When suspending a non-bizflow process, the job is moved to dead letters, the
                // parent is suspended, durations are recorded and admins are messaged. When
                // suspending a bizflow, admins are messaged only if the alarm flag is set. In both
                // suspend cases, the start user is told when the job has a process instance, and
                // otherwise the creator. Without suspend, the alarm flag alone sends the admin
                // message plus the start-user or creator message.
                if (suspendProc) {
                    if (!bizFlow) {
                        // 挂起之前将job放入deadletter表
                        DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);

                        suspendParentProcess(job, exception, commandContext);

                        DeadLetterJobHandler.recordDurationDetail(commandContext,
                                (DeadLetterJobEntity) newJobEntity);

                        WfSuspendUtil.sendMessageToAdmin(commandContext, job, engineException);

                    } else if (sendAlarmMsg) {
                        // Bizflow processes skip dead-letter handling and parent suspension; only
                        // the admin alarm is sent.
                        new SendMessageToAdminsCmd(job, false, engineException).execute(commandContext);
                    }

                    if (job.getProcessInstanceId() != null) {
                        WfSuspendUtil.sendMessageToStartUser(commandContext, job);
                    } else {
                        // The cast to DeadLetterJobEntity holds, because doProcessError is called
                        // only with a dead-letter result.
                        new SendMessageToCreator(job, (DeadLetterJobEntity) newJobEntity, engineException)
                                .execute(commandContext);
                    }

                    // The after-suspend event fires only for non-bizflow suspensions and only when
                    // the event dispatcher is enabled. billNo is included only when the process
                    // instance execution is found.
                    if (!bizFlow && commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                        Map<String, Object> jsonMap = new HashMap<>();

                        ExecutionEntity execut =
                                commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId());
                        if (execut != null) {
                            jsonMap.put("billNo", execut.getBillNo());
                        }
                        new EventTriggerCmd("wf.AfterProcessErrorSuspendEvent", newJobEntity, jsonMap)
                                .execute(commandContext);
                    }
                } else if (sendAlarmMsg) {
                    new SendMessageToAdminsCmd(job, false, engineException).execute(commandContext);
                    if (job.getProcessInstanceId() != null) {
                        WfSuspendUtil.sendMessageToStartUser(commandContext, job);
                    } else {
                        new SendMessageToCreator(job, (DeadLetterJobEntity) newJobEntity, engineException)
                                .execute(commandContext);
                    }
                }
            }

            // Best-effort record of a submission that did not enter a process. It is skipped
            // unless devops is configured to log this for the entity number. Any error, including
            // a missing business record, is logged only at debug level.
            private void logProcessNotExist(JobEntity job) {
                try {
                    String entityNumber = job.getEntityNumber();
                    WorkflowDevopsService devopsService = WorkflowDevopsService.create();
                    boolean needLogProcessNotExist = devopsService.needLogProcessNotExist(entityNumber);
                    if (!needLogProcessNotExist) {// 系统没有配置启流程需要过滤的单据
                        return;
                    }

                    ProcessNotExistPoJo poJo = new ProcessNotExistPoJo();
                    DynamicObject businessModel =
                            BusinessDataServiceHelper.loadSingle(job.getBusinessKey(), entityNumber);

                    poJo.setErrorReason(ProcessNotExistReasonEnum.ERROR_ADDRESS);
                    poJo.setBusinessKey(job.getBusinessKey());
                    poJo.setEntityNumber(entityNumber);
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    poJo.setBillno(billNo);
                    poJo.setOperate(job.getOperation());

                    String configuration = job.getJobHandlerConfiguration();
                    ObjectMapper JSON = new ObjectMapper();
                    // Only the variables object is serialised again, so the record holds just the
                    // variables as JSON, not the whole handler configuration.
                    Map<String, Object> map = JSON.readValue(configuration,
                            new TypeReference<Map<String, Object>>() {});
                    Object variables = map.get("variables");
                    String string = JSON.writeValueAsString(variables);
                    poJo.setVariables(string);
                    Long initiator = HandlerConfig.build(job).acquireInitiator();
                    poJo.setSubmitterId(initiator);
                    poJo.setSubmitTime(WfUtils.now());
                    poJo.setDeadLetterId(job.getId());
                    poJo.setEntraBillName(businessModel.getDataEntityType().getDisplayName());
                    // The submitter is notified before the record is written, so the returned
                    // send-log id can be stored on it.
                    Long alarmMsgLogId = devopsService.notifySubmitterProcessNotEntered(businessModel, poJo);
                    poJo.setAlarmMsgSendLogId(alarmMsgLogId);
                    poJo.setBizApp(AdminLevelControlManager.get().getBizappId(entityNumber));
                    devopsService.logProcessNotExist(poJo);
                } catch (Exception e) {
                    log.debug("I have been try my best to build it......" + e.getMessage());
                }
            }

            // Acts only when the job's execution has a super execution that is active and
            // currently sits on a CallActivity, that is, when the failing process was started by a
            // call activity.
            private void suspendParentProcess(JobEntity job, final Throwable exception, CommandContext commandContext) {
                ExecutionEntity superExecution = null;
                ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
                ExecutionEntity execution = entityManager.findById(job.getExecutionId());
                if (execution != null && (superExecution = execution.getSuperExecution()) != null
                        && ManagementConstants.ACTIVE.getStateCode().equals(superExecution.getSuspensionState())
                        && superExecution.getCurrentFlowElement() instanceof CallActivity) {
                    // 暂停父流程 WFSubProcessException
                    WFSubProcessException newException =
                            new WFSubProcessException(null, WFErrorCode.subProcessException(), exception.getMessage());

                    // The suspend reason is a localized resource string, shared by both branches
                    // below.
                    LocaleString suspendReason = ResManager.getLocaleString("子流程挂起。", "JobUtil_1", "bos-wf-engine");

                    // An audit-flow parent is suspended directly, with the subprocess exception
                    // type. Any other parent gets a do-nothing dead-letter job created for it and
                    // inserted instead.
                    if (ModelType.AuditFlow.name().equalsIgnoreCase(superExecution.getProcessType())) {
                        new SuspendProcessInstanceCmd(superExecution.getProcessInstanceId(), suspendReason,
                                newException.getType()).execute(commandContext);
                    } else {
                        DeadLetterJobEntity dd = commandContext.getJobManager()
                                .createParentBizFlowDonothingDeadLetterJob(superExecution, suspendReason);
                        commandContext.getDeadLetterJobEntityManager().insert(dd);
                    }

                } else {
                    // No super execution, an inactive parent, or a parent not on a CallActivity
                    // leaves the parent untouched and only logs at debug level.
                    log.debug(String.format(
                            "execution is null or current element is not CallActivity or parent process is bizflow! %s",
                            job.getExecutionId()));
                }
            }
        });
    }

    /**
     * 直接执行Job
     *
     * @param job Job实体
     */
    public static void executeJobInternal(JobEntity job) {
        // Runs the job on the current thread through a new WfJobHandler. It uses the same JobInfo
        // that MQ dispatch would send, wrapped in a MessageInfo built from the current
        // RequestContext.
        WfJobHandler jobHandler = new WfJobHandler();
        JobInfo jobInfo = getJobInfo(job);
        // 获取RequestContext
        RequestContext context = RequestContext.get();
        // 创建MessageInfo
        MessageInfo messageInfo = getMessageInfo(context, jobInfo);

        jobHandler.execute(context, messageInfo, messageInfo.fetchJobInfo());
    }

    /**
     * 执行Job
     *
     * @param job job
     */
    private static void executeJob(JobEntity job) {
        // Used by the inline paths of both sendJobToMQ overloads and by the forced compensation
        // handling.
        executeJobInternal(job);
    }

    /**
     * The task id is the job id string from the JobInfo. The body stores the JobInfo object itself
     * under the key job, and tenant and account come from the request context.
     */
    private static MessageInfo getMessageInfo(RequestContext context, JobInfo jobInfo) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("JOB");
        messageInfo.setTaskId(jobInfo.getId());
        messageInfo.setMessageType(MessageType.WorkFlowJOB);
        messageInfo.setTenantId(context.getTenantId());
        messageInfo.setAccountId(context.getAccountId());
        Map<String, Object> body = new HashMap<>();
        body.put("job", jobInfo);
        messageInfo.setBody(body);
        return messageInfo;
    }

    /**
     * 判断当前线程是否为任务线程。如果是工作流任务线程那应该存在自定义临时变量（JobInfo）
     *
     * @return
     */
    public static boolean isInJobThread() {
        // A thread counts as a job thread only when the trace, its JobInfo and the current job id
        // are all set; WfTraceType.get() is read for each check.
        return WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null
                && WfTraceType.get().getJobInfo().getCurrentJobId() != null;
    }

    /**
     * 判断当前记录是否在当前任务线程
     *
     * @param jobId
     * @return
     */
    public static boolean isCurrentThreadJob(Long jobId) {
        if (isInJobThread()) {
            // Uses equals on the current id, so a null jobId gives false. Outside a job thread the
            // result is false.
            return WfTraceType.get().getJobInfo().getCurrentJobId().equals(jobId);
        }
        return false;
    }

    /**
     * 功能描述: 获取工作流服务对象
     */
    protected static WorkflowService getWFService() {

        // Fully qualified because the imported ServiceFactory is the kd.bos.service one, a
        // different class with the same simple name.
        return kd.bos.workflow.service.impl.ServiceFactory.getService(WorkflowService.class);
    }

    private static void collectSendingToMqJobs(String captureNumber, int size) {
        // A zero or negative count records nothing, so a batch in which every send failed leaves
        // no indicator.
        if (size < 1) {
            return;
        }
        // The indicator is bucketed per minute. The dimension is the current time formatted as
        // yyyyMMddHHmm, so sends at 10:05:10 and 10:05:50 on the same day share one key. A new
        // SimpleDateFormat is created on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        String dimValue = format.format(WfUtils.now());
        IndicatorInfo indicatorInfo = new IndicatorInfo(captureNumber, dimValue, size, true);

        // Each call reports its own size as one indicator through the devops service.
        WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
    }
}
