/*
 * Runs a background job that applies one user's folder rule to their tasks and then counts the
 * folder's tasks still to handle, for progress display and a final summary. A job is built in one
 * of two ways. It can be built from a user ID and folder ID, which are serialized into a JSON
 * parameter string. It can also be restored from that string, which fills the same fields back in.
 * run does the work once and writes the volatile status fields, which getRealtimeProgress and
 * getJobSummary read. Progress is estimated from elapsed time, not measured from the work done.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.JobProgress;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.ApplyFolderRuleJobFactory;

/**
 * 文件夹规则匹配Job
 */
public class ApplyFolderRuleJob extends Job {

    private static final Log logger = LogFactory.getLog(ApplyFolderRuleJob.class);

    public static final String TYPE = "ApplyFolderRuleJob";

    // 参数
    private final Long userId;
    private final Long folderId;

    // 序列化参数
    private final String param;

    // 执行状态（不持久化，仅内存使用）
    private volatile boolean finished = false;
    /**
     * These fields are volatile because run writes them while a progress poll on another thread
     * may read them.
     */
    private volatile String currentDescription = "";
    private volatile long startTime = 0;
    private volatile long matchedCount = 0;

    // 进度计算相关常量
    private static final int PROGRESS_INTERVAL_MS = 2000;  // 每2秒
    private static final int PROGRESS_STEP = 5;            // +5%
    /**
     * The cap stays below 100 so the time-based estimate never claims completion; only the
     * finished flag yields 100.
     */
    private static final int PROGRESS_MAX = 95;            // 最大95%

    /**
     * Passes a null app to the full constructor.
     */
    public ApplyFolderRuleJob(String biz, String title, Long userId, Long folderId) {
        this(biz, title, userId.longValue(), null, folderId);
    }

    public ApplyFolderRuleJob(String biz, String title, long userId, String app,
                               Long folderId) {
        // Priority and mutex are both zero for jobs created directly.
        super(biz, title, userId, app, 0, 0L);
        this.userId = userId;
        this.folderId = folderId;

        // 序列化参数
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        paramMap.put("folderId", folderId);
        // The JSON holds the keys userId and folderId, and the restoring constructor reads back
        // exactly these keys.
        this.param = SerializationUtils.toJsonString(paramMap);
    }

    /**
     * 从序列化参数构造
     */
    public ApplyFolderRuleJob(String biz, long id, String title, long ownerId, String app,
                               int priority, long mutex, String param) {
        super(biz, id, title, ownerId, app, priority, mutex);
        this.param = param;
        // 从序列化字符串恢复
        Map<String, Object> paramMap = parseParam(param);
        // Each value goes through toString so that any numeric type the JSON parser yields becomes
        // a Long. A missing key leaves the field null, and run then reports a parameter error.
        this.userId = paramMap.get("userId") != null ?
                Long.valueOf(paramMap.get("userId").toString()) : null;
        this.folderId = paramMap.get("folderId") != null ?
                Long.valueOf(paramMap.get("folderId").toString()) : null;
    }

    /**
     * 解析参数字符串
     */
    private Map<String, Object> parseParam(String param) {
        try {
            if (param != null && !param.isEmpty()) {
                // Any parse failure is swallowed, so an unreadable string gives an empty map and
                // both IDs end up null.
                return SerializationUtils.fromJsonString(param, HashMap.class);
            }
        } catch (Exception e) {
            // 忽略解析错误
        }
        return new HashMap<>();
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public JobFactory getFactory() {
        // Returns a new factory instance on every call.
        return new ApplyFolderRuleJobFactory();
    }

    @Override
    public JobProgress getRealtimeProgress() {
        // Only a successful run sets finished, so only then does the job report 100 of 100.
        if (finished) {
            return new JobProgress(100L, 100L, currentDescription);
        }

        // 如果任务尚未开始执行
        if (startTime <= 0) {
            return new JobProgress(100L, 0L,
                    ResManager.loadKDString("初始化中...", "ApplyFolderRuleJob_0", "bos-wf-engine"));
        }

        // 基于执行时间计算进度：每2000ms +5%，上限95%
        long elapsed = System.currentTimeMillis() - startTime;
        // Integer division happens before scaling. For example, 7300 ms gives 3 whole intervals,
        // which is 15%. From 38000 ms onward the value reaches 95 and the cap holds it there.
        int progress = (int) (elapsed / PROGRESS_INTERVAL_MS) * PROGRESS_STEP;
        progress = Math.min(progress, PROGRESS_MAX);

        return new JobProgress(100L, progress, currentDescription);
    }

    @Override
    public boolean isLightTask() {
        return false;
    }

    @Override
    public void run() {
        // Returns without throwing, so the error shows only through currentDescription.
        if (userId == null || folderId == null) {
            currentDescription = ResManager.loadKDString("参数错误：用户ID或文件夹ID为空",
                    "ApplyFolderRuleJob_1", "bos-wf-engine");
            return;
        }

        try {
            // Set before the service calls so that the progress estimate counts from this moment.
            startTime = System.currentTimeMillis();
            currentDescription = ResManager.loadKDString("正在执行文件夹规则匹配...",
                    "ApplyFolderRuleJob_2", "bos-wf-engine");

            ProcessEngineConfigurationImpl config = ProcessEngines
                    .getDefaultProcessEngine().getProcessEngineConfiguration();
            // The folder rule is applied first, so the count taken next reflects the tasks after
            // it has run.
            config.getTaskService().executeFodler(userId, folderId, false);

            // 查询匹配的任务数量
            matchedCount = config.getTaskService().getTaskCenterCustomCount(
                    folderId, "toHandle", "", new ArrayList<>());

            currentDescription = String.format(
                    ResManager.loadKDString("文件夹规则匹配完成，共整理 %s 个任务",
                            "ApplyFolderRuleJob_3", "bos-wf-engine"), matchedCount);
            // Set last, so 100% appears only once the count and the final description are in
            // place.
            finished = true;
        } catch (Exception e) {
            logger.error("ApplyFolderRuleJob执行失败, userId=" + userId + ", folderId=" + folderId, e);
            currentDescription = String.format(
                    ResManager.loadKDString("执行失败：%s", "ApplyFolderRuleJob_4", "bos-wf-engine"),
                    e.getMessage());
            // Rethrown after logging so the job framework sees the failure, and finished stays
            // false.
            throw e;
        }
    }

    @Override
    public String getJobSummary() {
        // Reads matchedCount, which stays 0 until a run completes its count.
        return String.format(
                ResManager.loadKDString("文件夹规则匹配完成，共整理 %s 个任务",
                        "ApplyFolderRuleJob_3", "bos-wf-engine"), matchedCount);
    }

    public Long getUserId() {
        return userId;
    }

    public Long getFolderId() {
        return folderId;
    }
}
