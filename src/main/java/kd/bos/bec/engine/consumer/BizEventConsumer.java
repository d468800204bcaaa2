/*
 * Receives message-queue messages that each carry an EvtJobEntity and runs the job either in a
 * shared thread pool or directly on the consumer thread, chosen by a system property. In the
 * direct path, the acker and message id are kept in thread-locals while executeJob runs. That lets
 * the parameterless hooks onFinally and getJobNullMessage, overridden here, reach them. Execution
 * errors are rethrown as runtime exceptions. Each consumed message increments a daily cache
 * counter and reports a per-minute devops indicator.
 */
package kd.bos.bec.engine.consumer;

import java.text.SimpleDateFormat;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.executor.AbstractEvtJobExecutor;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.threadpool.EvtJobTask;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description mq消费
 */

public class BizEventConsumer extends AbstractEvtJobExecutor  implements MessageConsumer {
    private static final Log log=LogFactory.getLog(BizEventConsumer.class);
    private static final ThreadLocal<MessageAcker> currentAcker = new ThreadLocal<>();
    private static final ThreadLocal<String> currentMessageId = new ThreadLocal<>();
    public void onMessage(Object body, String messageId, boolean resend,MessageAcker acker)
    {
        // The body must be an EvtJobEntity; any other type fails this cast before any ack is sent.
        EvtJobEntity job= (EvtJobEntity) body;
        //是否开启线程池(接收到的消息分发给线程池)
        if(isConsumerThreadPoolEnabled())
        {
           //线程池执行job
            submitToThreadPool(job);
            //手动确认消息
            if(acker!=null&&messageId!=null)acker.ack(messageId);
            // In pool mode the message is already acked by here, before the task has run. A failed
            // submission is logged and rethrown, so neither the ack nor this count happens then.
            EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount();
            collectConsumingJobs();
        }
        else
        {
            // The hooks read these values, so they are visible only while executeJob runs on this
            // same thread.
            currentAcker.set(acker);
            currentMessageId.set(messageId);
            try {
                executeJob(job);
            }finally {
                // Removing them in finally stops a reused consumer thread from acking a previous
                // message's id on its next message.
                currentAcker.remove();
                currentMessageId.remove();
            }

        }
    }

    private void submitToThreadPool(EvtJobEntity job) {
        // Pool sizes are re-read on every submission, defaulting to 4 core and 8 max threads when
        // unset or unparsable.
        int coreSize = getMcIntProperty("bec.threadpool.coreSize", 4);
        int maxSize  = getMcIntProperty("bec.threadpool.maxSize",  8);
        KDThreadPoolExecutor pool = KDThreadPoolFactory.getOrCreate("event-center-pool", coreSize, maxSize);
        EvtJobTask task = new EvtJobTask(job);
        try {
            pool.execute(task);
        } catch (Exception e) {
            log.warn(String.format("线程池提交失败，任务[%s]，当前队列积压任务数[%d]",
                    job.getId(), pool.getQueue().size()), e);
            // Unchecked exceptions propagate unchanged and checked ones are wrapped, so onMessage
            // fails without acking.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
    }
    /**
     * 从系统属性读取 int 型参数，未配置或解析失败返回默认值。
     */
    private static int getMcIntProperty(String key, int defaultVal) {
        try {
            String val = System.getProperty(key);
            // An unset or empty value returns the default; " 6 " trims to 6; "abc" throws
            // NumberFormatException, which is caught and also yields the default.
            if (val == null || val.isEmpty()) return defaultVal;
            return Integer.parseInt(val.trim());
        } catch (Exception e) {
            return defaultVal;
        }
    }
    /**
     * 从系统属性读取消费者线程池开关，未配置时默认 {@code false}（关闭）。
     */
    private boolean isConsumerThreadPoolEnabled() {
        try {
            String val = System.getProperty("bec.threadpool.enable");
            // Only "true", in any letter case, enables the pool; "yes" or "1" leave it off.
            return val != null && Boolean.parseBoolean(val.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Description: <br>
     *
     * @return java.lang.String
     **/
    @Override
    protected String getJobNullMessage() {
        // Reads the message id from the thread-local, which is set only in onMessage's direct
        // branch; anywhere else the formatted id is null.
        return String.format(ResManager.loadKDString("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！", "BizEventConsumer_1", "bos-wf-engine",
                new Object[0]), currentMessageId.get());
    }

    @Override
    protected void onExecuteError(Throwable exp) {
        // Unchecked errors pass through as they are, and checked ones are wrapped, so the failure
        // leaves onMessage to the queue consumer.
        if (exp instanceof RuntimeException)
            throw (RuntimeException) exp;
        throw new RuntimeException(exp);
    }

    @Override
    protected void onFinally() {
        MessageAcker acker = currentAcker.get();
        String messageId = currentMessageId.get();
        // The message is acked only when both the acker and the id were supplied to onMessage.
        if (acker != null && messageId != null) {
            acker.ack(messageId);
        }
        EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount();
        collectConsumingJobs();
    }
    /**
     * Description: 记录消费job
     * @return void
     */
    private static void collectConsumingJobs() {
        //统计指标：每分钟消费的任务数量。
        // 指标命名为：becAsyncMessageMinutelyConsumer，每分钟的数据需要按照:年月日分时分，5个数据进行区分。
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        String dimValue = format.format(WfUtils.now());
        IndicatorInfo indicatorInfo = new IndicatorInfo("becAsyncMessageMinutelyConsumer", dimValue);
        // Each call reports one consumed job under the current minute's dimension string.
        WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
    }
}
