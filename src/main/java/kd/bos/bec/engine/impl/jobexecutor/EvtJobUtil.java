/*
 * Routes event-center jobs to execution: async-dispatch jobs are published to MQ queues and all
 * other jobs run on a shared thread pool, with MQ as the fallback when the pool refuses a job.
 * Before any job is sent, degradation and suspension checks can skip it, and a suspended job is
 * moved to the dead-letter table. The queue for each job comes from a map of subscription, event
 * and app ids to queue-type codes. That map, and the suspended and no-retry subscription lists,
 * are loaded from the database when the cache holds none and written back to it. Failed jobs are
 * handed to the engine's failed-job command in a new transaction.
 */
package kd.bos.bec.engine.impl.jobexecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.threadpool.EvtJobTask;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Stateless static helpers; the only shared state is the logger and the values kept through
 * EvtCacheHelper.
 */
public class EvtJobUtil {

    private static Log log = LogFactory.getLog(EvtJobUtil.class);

    /**
     * Compared with the type column of evt_queue_config rows in getQueueConfigVal.
     */
    private static final String SLOW = "slow";
    private static final String URGENT = "urgent";

    /**
     * 处理异步消息运行异常
     *
     * @param processEngineConfiguration
     * @param job
     * @param exception
     */
    public static void handleFailedJob(final ProcessEngineConfigurationImpl processEngineConfiguration, final ExecuteJob job, final Throwable exception) {

        // Everything runs inside one engine command so that a CommandContext exists for the
        // failed-job command factory and the event dispatcher.
        processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
            @Override
            public Void execute(final CommandContext commandContext) {
                // Wraps the raw throwable with the job as context, so the failure command and the
                // failure event both get the same exception.
                WFEngineException engineException = ExceptionUtil.createContextException(exception, job);
                /** 异常处理Command */
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                /** 获取异常处理命令 */
                Command<Object> cmd = commandContext.getFailedJobCommandFactory().getCommand(job, engineException);
                // The failure command runs in a new transaction, so its changes commit or roll
                // back on their own, apart from the outer command.
                processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);

                // The failure event is only sent when dispatching is enabled, and an error while
                // sending it is only logged, so the job's failure handling still stands.
                if (commandContext.getEventDispatcher().isEnabled()) {
                    try {
                        commandContext.getEventDispatcher().dispatchEvent(
                                ActivitiEventBuilder.createAsyncMessageEvent(
                                        ActivitiEventType.JOB_EXECUTION_FAILURE,
                                        job.getJobHandlerType(), job.getJobHandlerConfiguration(), job, engineException));
                    } catch (Exception ignore) {
                        log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                    }
                }
                return null;
            }
        });
    }

    /**
     * 异步消息直接发送 mq
     *
     * @param jobs
     */
    public static void sendMqDirect(List<? extends ExecuteJob> jobs) {
        // First-time send: queue types come from the queue configuration.
        sendMq(jobs, false);
    }

    public static void sendRetryMqDirect(List<? extends ExecuteJob> jobs) {
        // Retry send: sendMq forces the slow queue type, which always maps to the retry queue.
        sendMq(jobs, true);
    }

    /**
     * 异步消息直接提交线程池
     *
     * @param jobs
     * @param retryType
     */
    public static void submitToThreadPool(List<EvtJobEntity> jobs, String retryType) {
        // Null entries are dropped; jobs with handler type "async-event-dispatch" go to MQ, every
        // other job goes to the thread pool.
        List<EvtJobEntity> mqJobs = new ArrayList<EvtJobEntity>(10);
        List<EvtJobEntity> poolJobs = new ArrayList<EvtJobEntity>(10);

        for (EvtJobEntity job : jobs) {
            if (job == null) {
                continue;
            }

            // 异步消息
            if ("async-event-dispatch".equals(job.getJobHandlerType())) {
                mqJobs.add(job);
            } else {
                poolJobs.add(job);
            }
        }

        // mq job直接发送
        if (!mqJobs.isEmpty()) {
            // A null retryType marks a first send; any other value, whatever it holds, takes the
            // retry path.
            if (retryType == null) {
                sendMqDirect(mqJobs);
            } else {
                sendRetryMqDirect(mqJobs);
            }
        }

        // 其他job提交线程池执行
        if (!poolJobs.isEmpty()) {
            // Pool sizes come from system properties with defaults 4 and 8, read on every call.
            int coreSize = getMcIntProperty("bec.threadpool.coreSize", 4);
            int maxSize = getMcIntProperty("bec.threadpool.maxSize", 8);
            // The pool is looked up by name, so every caller of this method shares the same
            // "event-center-pool".
            KDThreadPoolExecutor pool = KDThreadPoolFactory.getOrCreate("event-center-pool", coreSize, maxSize);

            for (EvtJobEntity job : poolJobs) {
                // 是否需要降级处理
                if (EvtConfigurationUtil.ifNeedDownGrade(job.getProcessInstanceId())) {
                    // Degraded or suspended jobs are skipped without running; suspendJobs has
                    // already moved a suspended job to the dead-letter table.
                    continue;
                }
                if (EvtJobUtil.suspendJobs(job)) {
                    continue;
                }
                // 清空job的处理配置信息
                job.setJobHandlerConfiguration("");
                // 提交线程池异步处理
                EvtJobTask task = new EvtJobTask(job);

                // The handler configuration is emptied before the task is built, matching what
                // sendMq does before publishing.
                try {
                    // A rejected submission is logged and the job sent through the MQ instead.
                    pool.execute(task);
                } catch (Exception e) {
                    // 线程池执行异常
                    log.warn(String.format("线程池提交失败，任务[%s]，当前队列积压任务数[%d]", job.getId(), pool.getQueue().size()), e);
                    // The fallback send uses the same first-send or retry mode as the caller asked
                    // for.
                    sendMq(Arrays.asList(job), retryType != null);
                }
            }
        }
    }

    /**
     * 读取mc配置项
     *
     * @param key
     * @param defaultValue
     */
    private static int getMcIntProperty(String key, int defaultValue) {
        // Any parse failure falls back to the default; for example " 6 " gives 6 after trimming,
        // while "abc" logs a warning and returns the default.
        try {
            String val = System.getProperty(key);
            if (val == null || val.isEmpty()) {
                return defaultValue;
            }
            return Integer.parseInt(val.trim());
        } catch (Exception e) {
            log.warn(String.format("读取MC配置[%s]失败，使用默认值[%d]", key, defaultValue), e);
            return defaultValue;
        }
    }

    /**
     * Publishes each job to an MQ queue chosen from its queue type. The jobs must be EvtJobEntity
     * instances, because they are cast for the app number and the queue name. The first exception
     * stops the loop, so the jobs after it are not sent and the send counters are not updated; the
     * error is only logged. Publishers are created lazily, one per queue-type description, and all
     * of them are closed in finally, whether or not the send succeeded.
     */
    private static void sendMq(List<? extends ExecuteJob> jobs, boolean isRetry) {
        Map<String, MessagePublisher> publisherMap = new HashMap<>();
        try {
            // When the cache reports too many queued event messages, the whole batch is skipped
            // and nothing is published or counted.
            if (!EvtCacheHelper.ifCanSendEventMqDirectly()) {
                log.info(String.format("事件中心存量MQ大于阈值[%s]不发送", EvtConfigurationUtil.getSendEvtMqThreshold()));
                return;
            }
            boolean ifEvtNeedSubApp = EvtConfigurationUtil.isEvtNeedSubApp();
            int suspendCount = 0;

            for (ExecuteJob job : jobs) {
                if (job == null) {
                    continue;
                }
                // Each degraded or suspended job adds one to suspendCount, which is later taken
                // off the sent total.
                if (EvtConfigurationUtil.ifNeedDownGrade(job.getProcessInstanceId())) {
                    suspendCount++;
                    continue;
                }
                if (suspendJobs(job)) {
                    suspendCount++;
                    continue;
                }
                job.setJobHandlerConfiguration("");
                // Resolves the consumer app; it falls back to "wf" unless sub-app routing is on
                // and the app is registered.
                String appNumForSubApp = getAppNum(((EvtJobEntity) job).getAppNumForSubApp(), ifEvtNeedSubApp);
                // On retries the type stays ORDINARYSLOW, so the job goes to the retry queue and
                // never to a sub-app queue.
                int type = QueueTypeEnum.ORDINARYSLOW.getCode();
                if (!isRetry) {
                    type = getQueueConfigVal(job.getProcessInstanceId(), job.getExecutionId(), appNumForSubApp);
                }
                // 当前job是否走子应用队列
                boolean jobNeedSubApp = ifEvtNeedSubApp && (type == QueueTypeEnum.SUBAPPURGENT.getCode() || type == QueueTypeEnum.SUBAPPSIMPLE.getCode()) && !"wf".equals(appNumForSubApp);
                //获取队列名称
                String queueKey = "";
                // Urgent types go to the urgent queue, slow types to the retry queue, and every
                // other type to the common job queue. For example, a SUBAPPURGENT job whose app
                // resolved to "wf" falls through to the common queue.
                if (type == QueueTypeEnum.ORDINARYURGENT.getCode() || (type == QueueTypeEnum.SUBAPPURGENT.getCode() && jobNeedSubApp)) {
                    queueKey = "kd.bos.bec.engine.job_queue_urgent";
                } else if (type == QueueTypeEnum.ORDINARYSLOW.getCode() || type == QueueTypeEnum.SUBSCRIPTIONSLOW.getCode()) {
                    queueKey = "kd.bos.bec.engine.job_queue_retry";
                } else {
                    queueKey = "kd.bos.bec.engine.job_queue";
                }

                // Publishers are cached under the type description rather than the queue name, so
                // jobs of the same type in one batch share a publisher.
                String key = QueueTypeEnum.getDescByCode(type);
                if (jobNeedSubApp) {
                    //按队列类型缓存messagepublisher
                    if (publisherMap.get(key) == null) {
                        // The partition publisher spreads messages by app id; the app number
                        // passed to publish below selects the partition.
                        publisherMap.put(key, MQFactory.get().createPartitionPublisher("workflow", queueKey, PartitionStrategy.APP_ID));
                    }

                    ((EvtJobEntity) job).setQueueName(appNumForSubApp + "##" + queueKey);
                    // The recorded queue name joins the app and queue with "##", for example app
                    // "abc" gives "abc##kd.bos.bec.engine.job_queue_urgent".
                    publisherMap.get(key).publish(job, appNumForSubApp);
                    log.info(String.format("%1$s-%2$s-%3$s-%4$s", key, queueKey, appNumForSubApp, job.getId()));
                } else {
                    if (publisherMap.get(key) == null) {
                        publisherMap.put(key, MQFactory.get().createSimplePublisher("workflow", queueKey));
                    }
                    ((EvtJobEntity) job).setQueueName(queueKey);
                    publisherMap.get(key).publish(job);
                    log.info(String.format("%1$s-%2$s-%3$s", key, queueKey, job.getId()));
                }
            }
            // For example, 5 jobs with 2 degraded or suspended count as 3 sent for both the
            // per-minute indicator and the daily total.
            int realSendCount = jobs.size() - suspendCount;
            if (realSendCount > 0) {
                // 派发数量收集
                collectSendingToMqJobs("becAsyncMessageMinutelySend", realSendCount);
                // 存量数据
                EvtCacheHelper.incSentEventMqDirectlyDayAmount(realSendCount);
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            // Closing in finally releases every publisher created in this call, even after a
            // failed publish.
            for (Map.Entry<String, MessagePublisher> entry : publisherMap.entrySet()) {
                MessagePublisher publisher = entry.getValue();
                if (publisher != null) {
                    //不再使用publisher，关闭释放资源
                    publisher.close();
                }
            }
        }
    }

    /**
     * 判断消费者的app是否有效，若不是有效的appid，统一给到wf集群消费
     *
     * @param appNum
     * @param ifEvtNeedSubApp
     * @return 有效的app编码，否则为wf
     */
    private static String getAppNum(String appNum, boolean ifEvtNeedSubApp) {
        // Returns "wf" unless sub-app routing is on, the app number is not blank or one of the
        // listed engine apps, and it appears in the comma-separated "registedAppIds" system
        // property.
        if (!ifEvtNeedSubApp) {
            return "wf";
        }
        if (WfUtils.isEmpty(appNum) || appNum.equalsIgnoreCase("bec") || appNum.equalsIgnoreCase("wfs") ||
                appNum.equalsIgnoreCase("wftask") || appNum.equalsIgnoreCase("bpm")) {
            return "wf";
        }
        String registeredAppIds = System.getProperty("registedAppIds");
        if (StringUtils.isBlank(registeredAppIds)) {
            return "wf";
        }
        List<String> registeredAppIdArray = Arrays.asList(registeredAppIds.split(","));
        if (registeredAppIdArray == null) {
            return "wf";
        }
        // Matching is exact on the split entries: with "a,b" registered, "b" is returned as is and
        // "c" gives "wf".
        if (registeredAppIdArray.contains(appNum)) {
            return appNum;
        }
        return "wf";
    }

    /**
     * Returns true when the job's subscription is degraded, and tries to move the job to the
     * dead-letter table. Needs an active command context, because it reads the engine
     * configuration from Context.
     */
    public static boolean suspendJobs(ExecuteJob job) {
        if (EvtConfigurationUtil.ifNeedDegrade(((EvtJobEntity) job).getSubscriptionId())) {
            try {
                String info = String.format(ResManager.loadKDString("Job[%s]发送时被降级处理，不消费。", "BizEventConsumer_10", "bos-wf-engine", new Object[0]), job.getId());
                log.info(String.format("Job[%s]发送时被降级处理，不消费。", job.getId()));
                // The exception typed "handleSuspend" carries the localized message and goes with
                // the job into the dead-letter move.
                WFEngineException e = new WFEngineException("", new Exception(info));
                e.setType("handleSuspend");
                ProcessEngineConfigurationImpl pf = Context.getCommandContext().getProcessEngineConfiguration();
                CommandConfig commandConfig = pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                // The move runs in its own new transaction, so it commits apart from the caller's
                // work.
                pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd((EvtJobEntity) job, e));
                return true;
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
                log.info(String.format("Job[%s]发送时被降级处理时失败。", job.getId()));
                // Still returns true when the move fails, so callers skip the job either way; the
                // failure is only logged.
                return true;
            }
        }
        return false;
    }


    /**
     * 收集异步消息派发数量
     *
     * @param captureNumber
     * @param size
     */
    private static void collectSendingToMqJobs(String captureNumber, int size) {
        // Nothing is recorded for a count below one.
        if (size < 1) {
            return;
        }
        // The timestamp is cut to the minute, so every send within the same minute goes to one
        // indicator bucket under captureNumber.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        //获取时间
        String dimValue = format.format(WfUtils.now());
        IndicatorInfo indicatorInfo = new IndicatorInfo(captureNumber, dimValue, size, true);
        WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
    }

    /**
     * 查询队列配置
     *
     * @param eventId
     * @param subscriptionId
     * @return
     */
    public static int getQueueConfigVal(Long eventId, Long subscriptionId, String appNumForSubApp) {
        // Returns a queue-type code for a job. The map is taken from the cache, and built from two
        // queries and cached when it is missing or empty. The subscription key wins outright;
        // otherwise the event key or ORDINARY is used, then adjusted by app. Any exception gives
        // ORDINARY, logged at info level.
        try {
            Map<String, String> evtQueue = EvtCacheHelper.getEvtQueue();
            // A null cache result is replaced by a new map; an empty one is refilled in place.
            if (evtQueue == null || evtQueue.isEmpty()) {
                if (evtQueue == null) {
                    evtQueue = new HashMap<>();
                }
                // 获取订阅的配置
                try (DataSet ds = QueryServiceHelper.queryDataSet("GetSubscriptionQueueConfig",
                        "evt_abnormalsubs", "subscriptionid",
                        new QFilter[]{new QFilter("relievedate", "is null", null),
                                new QFilter("dealoption", "in", new String[]{"isolateSlowqueue", "noRetry"})}, null)) {
                    // Subscriptions with no relieve date and a deal option of isolateSlowqueue or
                    // noRetry map to SUBSCRIPTIONSLOW.
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        if (WfUtils.isNotEmpty(row.getString("subscriptionid"))) {
                            evtQueue.put(row.getString("subscriptionid"), String.valueOf(QueueTypeEnum.SUBSCRIPTIONSLOW.getCode()));
                        }
                    }
                }

                // 获取事件对应的配置
                try (DataSet ds1 = QueryServiceHelper.queryDataSet("GetEventQueueConfig",
                        "evt_queue_config", "id,type,appnum,entryentity,entryentity.event", null, null)) {
                    // Rows with no type or no app number are ignored.
                    while (ds1 != null && ds1.hasNext()) {
                        Row row = ds1.next();
                        String type = row.getString("type");
                        String appnum = row.getString("appnum");
                        if (WfUtils.isEmpty(type) || WfUtils.isEmpty(appnum)) {
                            continue;
                        }
                        String evtId = row.getString("entryentity.event");
                        // Engine apps (wf, bec, wfs, wftask, bpm) set per-event levels only; rows
                        // with an empty event or event "0" are skipped.
                        if (appnum.equalsIgnoreCase("wf") || appnum.equalsIgnoreCase("bec") || appnum.equalsIgnoreCase("wfs") ||
                                appnum.equalsIgnoreCase("wftask") || appnum.equalsIgnoreCase("bpm")) {
                            // 一方应用
                            // 事件配置为空或者为0时跳过
                            if (WfUtils.isEmpty(evtId) || "0".equals(evtId)) {
                                continue;
                            }
                            // 取出现在的队列配置
                            int queue = QueueTypeEnum.ORDINARY.getCode();
                            // The level already stored for the event is the floor, so a row can
                            // raise it but never lower it; an event already at or above
                            // ORDINARYSLOW keeps its code on a "slow" row.
                            if (evtQueue.containsKey(evtId)) {
                                queue = Integer.parseInt(evtQueue.get(evtId));
                            }
                            //事件降级
                            if (SLOW.equals(type)) {
                                evtQueue.put(evtId, String.valueOf(queue >= QueueTypeEnum.ORDINARYSLOW.getCode() ? queue : QueueTypeEnum.ORDINARYSLOW.getCode()));
                                continue;
                            }
                            // 事件禁用降级
                            if (URGENT.equals(type)) {
                                evtQueue.put(evtId, String.valueOf(queue >= QueueTypeEnum.ORDINARYURGENT.getCode() ? queue : QueueTypeEnum.ORDINARYURGENT.getCode()));
                            }
                        } else {
                            // 二方应用
                            if (!evtQueue.containsKey(appnum)) {
                                // Any other app gets SUBAPPSIMPLE under its app number unless an
                                // entry is already there.
                                evtQueue.put(appnum, String.valueOf(QueueTypeEnum.SUBAPPSIMPLE.getCode()));
                            }
                            // An urgent row with a real event id overwrites that event's level
                            // with SUBAPPURGENT.
                            if (URGENT.equals(type) && WfUtils.isNotEmpty(evtId) && !"0".equals(evtId)) {
                                // 事件禁用降级
                                evtQueue.put(evtId, String.valueOf(QueueTypeEnum.SUBAPPURGENT.getCode()));
                            }
                        }
                    }
                }

                // 如果evtQueue的队列总数小于1代表无配置
                if (evtQueue.size() < 1) {
                    // One entry is added when both queries found nothing, so the cached map is not
                    // empty and later calls do not query again.
                    evtQueue.put("000", "1000");
                }
                EvtCacheHelper.putEvtQueue(evtQueue);
            }
            // A subscription entry returns at once, with no app adjustment.
            if (WfUtils.isNotEmpty(subscriptionId) && evtQueue.containsKey(String.valueOf(subscriptionId))) {
                return Integer.parseInt(evtQueue.get(String.valueOf(subscriptionId)));
            }
            int res = QueueTypeEnum.ORDINARY.getCode();
            if (evtQueue.containsKey(String.valueOf(eventId))) {
                res = Integer.parseInt(evtQueue.get(String.valueOf(eventId)));
            }
            // For "wf", any code below ORDINARYURGENT falls back to ORDINARY; otherwise an app
            // with its own entry is raised to at least SUBAPPSIMPLE.
            if ("wf".equalsIgnoreCase(appNumForSubApp)) {
                res = res < (QueueTypeEnum.ORDINARYURGENT.getCode()) ? QueueTypeEnum.ORDINARY.getCode() : res;
            } else if (evtQueue.containsKey(appNumForSubApp)) {
                res = Math.max(res, QueueTypeEnum.SUBAPPSIMPLE.getCode());
            }
            return res;
        } catch (Exception e) {
            log.info(String.format("there is error on getQueueConfigVal value,msg is [%s]",e.getMessage()));
            return QueueTypeEnum.ORDINARY.getCode();
        }
    }

    /**
     * 判断订阅节点是否在挂起名单内
     *
     * @param subscriptionId 订阅Id
     * @return 是否是被挂起的订阅
     */
    public static boolean subscriptionIsSuspend(CommandContext commandContext, Long subscriptionId) {
        // A null or empty id is never suspended.
        if (WfUtils.isEmpty(subscriptionId)) {
            return false;
        }
        // Uses the cached list; when it is empty, the "suspendSub" subscriptions are loaded
        // through the entity manager and cached.
        String[] suspendSubs = EvtCacheHelper.getSuspendSubs();
        if (ArrayUtils.isEmpty(suspendSubs)) {
            List<Long> suspendSubList = commandContext.getEvtAbnormalSubEntityManager().findAbnormalSubsIdByDealOption("suspendSub");
            if (WfUtils.isEmptyForCollection(suspendSubList)) {
                // A single placeholder entry is cached when none are found, so later calls that
                // get it back from the cache find it non-empty and skip the query.
                suspendSubs = new String[]{"000"};
            } else {
                suspendSubs = new String[suspendSubList.size()];
                for (int i = 0; i < suspendSubList.size(); i++) {
                    suspendSubs[i] = String.valueOf(suspendSubList.get(i));
                }
            }
            EvtCacheHelper.addSuspendSubs(suspendSubs);
        }
        // Ids are compared as strings against the decimal form of subscriptionId.
        for (String sub : suspendSubs) {
            if (sub.equals(String.valueOf(subscriptionId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断消费的订阅是否被设置为不重试
     *
     * @param subscriptionId
     * @return
     */
    public static boolean isNotRetryByRule(CommandContext commandContext, Long subscriptionId) {
        // A null or empty id is never treated as no-retry.
        if (WfUtils.isEmpty(subscriptionId)) {
            return false;
        }
        String[] noRetrySubs = EvtCacheHelper.getNoRetrySubs();
        if (noRetrySubs == null || noRetrySubs.length == 0) {
            // Loads and caches the "noRetry" subscriptions only when the cache returns null or an
            // empty array, the same way the suspend list is loaded.
            List<Long> noRetrySubList = commandContext.getEvtAbnormalSubEntityManager().findAbnormalSubsIdByDealOption("noRetry");
            if (WfUtils.isEmptyForCollection(noRetrySubList)) {
                noRetrySubs = new String[]{"000"};
            } else {
                noRetrySubs = new String[noRetrySubList.size()];
                for (int i = 0; i < noRetrySubList.size(); i++) {
                    noRetrySubs[i] = String.valueOf(noRetrySubList.get(i));
                }
            }
            EvtCacheHelper.addNoRetrySubs(noRetrySubs);
        }
        // A match means the subscription is set not to retry.
        for (String sub : noRetrySubs) {
            if (sub.equals(String.valueOf(subscriptionId))) {
                return true;
            }
        }
        return false;
    }

}
