package kd.bos.workflow.api.constants;

/**
 * 任务审批结果在流程变量中的名称
 */
public enum WFTaskResultEnum {
    /** 决策项编码 */
    auditNumber,
    /** 决策类型 */
    auditType,
    /** 决策项名称 */
    auditName,
    /** 审批意见 */
    auditMessage
}
