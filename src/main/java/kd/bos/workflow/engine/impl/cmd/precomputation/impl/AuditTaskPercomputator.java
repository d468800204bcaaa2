/*
 * Precomputes audit nodes exactly as UserTaskPercomputator does; nothing is overridden or added.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

/**
 * 审批节点的预计算：按人工节点计算参与人与审批结果。
 */
public class AuditTaskPercomputator extends UserTaskPercomputator {

    public AuditTaskPercomputator(Long procinstId) {
        super(procinstId);
    }
}
