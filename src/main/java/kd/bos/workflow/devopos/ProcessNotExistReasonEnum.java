package kd.bos.workflow.devopos;

/**
 * 单据未进入流程的原因
 */
public enum ProcessNotExistReasonEnum {
    /** 寻址失败，未找到符合的流程 */
    ERROR_ADDRESS
}
