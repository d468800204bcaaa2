/*
 * Starts a shared worker pool and a job manager under the business key "wf", and decides whether
 * this node and tenant should use them. init is double-checked. It first tests the volatile
 * manager field for null without locking. Under the lock it then checks whether the node is
 * eligible, creates the "wf" TaskManager when none is registered, and starts the JobManager with
 * the factory array. getIscJobManager returns whatever init stored, which stays null until a start
 * succeeds. isUseIscJobManager is a separate on/off switch, read from the config center first and
 * from the tenant's system properties second.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.WebPortUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AddressProcessEventJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.ApplyFolderRuleJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AsyncCompensationTaskJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AsyncContinuationJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AsyncExecuteBehaviorJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AsyncExecutionConversionJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AsyncTerminateProcessJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AsyncTriggerJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.AutoCoordinateJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.CirculateJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.CompensationBizTaskJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.DelayBroadcastJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.DothingJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.EventAddressProcessJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.ExpireModelJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.MessageJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.MultiInstanceAsyncContinuationJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.RecoverSysErrorJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.StartCallActivityEventJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.StartProcessEventJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.StartRPAProcessJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.TaskRuleAnalysisJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.TaskTransferJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.TimerStartEventJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.TimingModelJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.ToDoJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.TriggerTimerEventJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.WaitEventJobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.WfJobFactory;

/**
 * ISC TaskManager/JobManager 工具类
 * 负责初始化和管理 ISC 的 TaskManager 和 JobManager 单例
 */
public class IscJobManagerUtil {
    private static final Log log = LogFactory.getLog(IscJobManagerUtil.class);
    /**
     * Business key shared by the TaskManager lookup, the TaskManager start and the JobManager
     * start, which ties the pool and the manager together.
     */
    public static final String WF_JOB_BIZ = "wf";
    /**
     * Written only inside the lock in init. It is volatile so that a thread passing the unlocked
     * null test sees a fully started manager.
     */
    private static volatile JobManager iscJobManager;
    /**
     * Private monitor, so no outside code can hold or contend for the init lock.
     */
    private static final Object lock = new Object();

    /**
     * 初始化 ISC TaskManager 和 JobManager
     * 如果已经初始化，直接返回
     */
    public static void init() {
        // Every exception is logged and swallowed. A failed start shows only as getIscJobManager
        // still returning null, and a later init call tries again.
        try {
            log.debug("执行IscJobManager初始化");
            // Fast path: once a manager is stored, calls return without taking the lock.
            if (iscJobManager != null) {
                return;
            }

            synchronized (lock) {
                // An ineligible node leaves the field null, so every later init call takes the
                // lock again and repeats these checks and their logging.
                if (!canRunWf()) {
                    log.debug("当前节点无法执行工作流job，不启动Isc JobManager");
                    return;
                }
                // 首先初始化 TaskManager（如果还没初始化）
                TaskManager taskManager = TaskManager.find(WF_JOB_BIZ);
                // Reuses a pool already registered under "wf", such as one left by an earlier init
                // whose JobManager start threw, rather than starting a second pool.
                if (taskManager == null) {
                    // Pool thread count and queue capacity come from workflow configuration and
                    // are read only when a new pool is started.
                    int threadCount = WfConfigurationUtil.getIscTaskManagerThreadCount();
                    int queueSize = WfConfigurationUtil.getIscTaskManagerQueueSize();

                    TaskManager.start(WF_JOB_BIZ, threadCount, queueSize);
                    log.info("TaskManager for workflow started successfully.");
                }

                // 初始化 JobManager
                if (iscJobManager == null) {
                    // The field is assigned only after start returns. If start throws, the field
                    // stays null and the next init retries with the pool already in place.
                    iscJobManager = JobManager.start(WF_JOB_BIZ, createJobFactories());
                    log.info("ISC JobManager for workflow started successfully.");
                }
            }
        } catch (Exception e) {
            log.error("Failed to init ISC TaskManager/JobManager: ", e);
        }
    }

    /**
     * 获取 IscJobManager 实例
     * @return JobManager 实例，未初始化时返回 null
     */
    public static JobManager getIscJobManager() {
        // Null before init, on an ineligible node, or after a failed start, so callers must check
        // for null.
        return iscJobManager;
    }

    /**
     * 创建所有 JobFactory 实例
     * @return JobFactory 数组
     */
    private static JobFactory[] createJobFactories() {
        // Builds a fresh array with one instance of each of the 29 factory types; this array is
        // the whole set handed to JobManager.start. The job classes in this package name one of
        // these types through getFactory.
        return new JobFactory[] {           new WfJobFactory(),           // 通用 wf job
                new AddressProcessEventJobFactory(),
                new ApplyFolderRuleJobFactory(),
                new AsyncContinuationJobFactory(),
                new AsyncCompensationTaskJobFactory(),        new AsyncExecuteBehaviorJobFactory(),
                new AsyncExecutionConversionJobFactory(),
                new AsyncTerminateProcessJobFactory(),
                new AsyncTriggerJobFactory(),
                new AutoCoordinateJobFactory(),
                new CirculateJobFactory(),
                new CompensationBizTaskJobFactory(),          new DelayBroadcastJobFactory(),
                new DothingJobFactory(),
                new EventAddressProcessJobFactory(),
                new ExpireModelJobFactory(),
                new MessageJobFactory(),
                new MultiInstanceAsyncContinuationJobFactory(),
                new StartCallActivityEventJobFactory(),
                new StartProcessEventJobFactory(),
                new StartRPAProcessJobFactory(),
                new TaskRuleAnalysisJobFactory(),
                new TaskTransferJobFactory(),
                new TimerStartEventJobFactory(),
                new TimingModelJobFactory(),
                new ToDoJobFactory(),
                new TriggerTimerEventJobFactory(),
                new WaitEventJobFactory(),
                new RecoverSysErrorJobFactory()
        };
    }

    /**
     * 检查是否启用 ISC JobManager
     * 优先取配置中心的配置，未配置时取当前租户的系统参数
     *
     * @return true 如果启用
     */
    public static boolean isUseIscJobManager() {
        // Any exception in either lookup yields false, so the switch defaults to off.
        try {
            // A config center value wins whenever it is present, even "false". parseBoolean is
            // true only for "true" in any letter case, so "yes" or "1" mean off.
            Object config = WfConfigurationUtil.getConfigCenterVal("workflow.use.isc.jobmanager");
            if (config != null) {
                return Boolean.parseBoolean(config.toString());
            }
            final String key = "workflow.use.isc.jobmanager";
            // The fallback is per tenant, taken from the current request context, so the answer
            // can differ between tenants on the same node.
            String tenantId = RequestContext.get().getTenantId();
            String tenantConfig = SystemPropertyUtils.getProptyByTenant(key, tenantId);
            // A missing tenant property means off.
            return tenantConfig != null && Boolean.parseBoolean(tenantConfig);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断当前节点是否能执行工作流job
     *
     * @return true 如果当前节点可以执行工作流job
     */
    private static boolean canRunWf() {
        // 1. 禁用或调度节点不执行
        String deployMode = System.getProperty("Schedule.deployMode");
        // Compared ignoring case. An unset property is null, which equals neither string, so this
        // check passes.
        if ("DISABLE".equalsIgnoreCase(deployMode)
                || "SCHEDULE_NODE".equalsIgnoreCase(deployMode)) {
            log.info("IscJobManagerUtil***当前节点部署模式为{}，跳过工作流启动", deployMode);
            return false;
        }

        // 2. 禁用所有调度服务时不启动
        if (Boolean.getBoolean("Schedule.disableToWork")) {
            // Boolean.getBoolean is true only when the system property Schedule.disableToWork is
            // the text "true" in any case; an absent or different value lets startup continue.
            log.info("IscJobManagerUtil***当前节点禁用所有调度服务，跳过工作流启动");
            return false;
        }

        // 3. 非合一部署的Web调度节点
        // web节点不运行工作流（合一部署除外）
        if (WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne()) {
            // Web nodes are skipped unless web and microservices run in one deployment.
            log.info("IscJobManagerUtil***当前为非合一部署的Web节点，跳过工作流启动");
            return false;
        }

        // 4. 轻分析节点默认不启动
        // 轻分析节点默认不启动工作流
        boolean qingNodeStart = Boolean.parseBoolean(
                System.getProperty("Schedule.executor.qingnode.defaultstart", "false"));
        // A node is skipped only when its app list is exactly one entry "qing" and the
        // defaultstart property is not "true". For example, ["qing"] is skipped, while
        // ["qing","wf"] runs and a null list runs.
        String[] appIds = Instance.getAppIds();
        if (!qingNodeStart && appIds != null && appIds.length == 1
                && "qing".equalsIgnoreCase(appIds[0])) {
            log.info("IscJobManagerUtil***轻分析节点默认不启动工作流");
            return false;
        }

        // 5. 检查AccessType
        // AccessType是配置了，且不包含WorkFlowJOB的时候，不启动工作流
        String accessType = System.getProperty("Schedule.Message.AccessType");
        // An unset AccessType places no limit. When set, it must contain "WorkFlowJOB" as a
        // case-sensitive substring, so "WorkFlowJOB,X" passes and "workflowjob" does not.
        if (accessType != null && !accessType.contains("WorkFlowJOB")) {
            log.info("IscJobManagerUtil***当前节点AccessType不包含WorkFlowJOB，跳过工作流启动，AccessType={}",
                    accessType);
            return false;
        }

        // Reached only when all five checks pass.
        return true;
    }
}
