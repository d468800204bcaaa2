package kd.bos.workflow.engine.impl.persistence;

/**
 * An item of the content of a dynamic process, as the task service hands it out.
 */
public interface IDynamicResourceItem {
}
