package kd.bos.workflow.api.constants;

/**
 * 流程类型
 */
public enum ProcessType {
    /** 审批流 */
    AuditFlow,
    /** 业务流 */
    BizFlow,
    /** 无代码流程 */
    NoCodeFlow
}
