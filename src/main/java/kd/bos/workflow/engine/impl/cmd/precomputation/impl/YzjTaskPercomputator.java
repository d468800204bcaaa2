/*
 * Precomputes these nodes with AuditTaskPercomputator's behavior unchanged; only the constructor
 * is declared.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

/**
 * 云之家审批节点的预计算：按审批节点计算参与人与审批结果。
 */
public class YzjTaskPercomputator extends AuditTaskPercomputator {

    public YzjTaskPercomputator(Long procinstId) {
        super(procinstId);
    }
}
