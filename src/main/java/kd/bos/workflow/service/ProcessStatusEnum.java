package kd.bos.workflow.service;

/**
 * 单据的流程状态
 */
public enum ProcessStatusEnum {
    /** 未进入流程 */
    NOTEXIST,
    /** 流程运行中 */
    RUNNING,
    /** 流程已挂起 */
    SUSPENDED,
    /** 流程已结束 */
    COMPLETED
}
