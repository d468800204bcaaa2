package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

/**
 * What a change log of a process model belongs to: a definition, a scheme or a bare resource.
 */
public interface IModelModifyLog {

    Long getSchemeId();

    Long getResourceId();
}
