/*
 * Exposes a workflow element only through four String getters, with no setters.
 */
package kd.bos.workflow.api;

/**
 * 流程节点
 */
public interface WorkflowElement {

    String getId();

    String getName();

    String getNumber();

    String getType();
}
