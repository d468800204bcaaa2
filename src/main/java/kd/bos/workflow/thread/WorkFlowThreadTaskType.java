/*
 * Each constant names a kind of background work and fixes how many threads its own pool gets.
 */
package kd.bos.workflow.thread;

/**
 * 流程后台线程任务类型，每类任务使用各自的线程池
 */
public enum WorkFlowThreadTaskType {
    /** 消息并发数据处理 */
    MSG_DEAL_CONCURRENT_DATA(2),
    /** 任务中心规则应用到已有任务 */
    TASK_CENTER_RULE(2),
    /** 邮件发送溢出队列消费 */
    EMAIL_OVERFLOW_CONSUMER(1);

    private final int poolSize;

    WorkFlowThreadTaskType(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getPoolSize() {
        return poolSize;
    }
}
