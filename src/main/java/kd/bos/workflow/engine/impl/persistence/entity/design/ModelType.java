package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * The kinds of process model: approval flow, business flow and no-code flow.
 */
public enum ModelType {
    AuditFlow, BizFlow, NoCodeFlow
}
