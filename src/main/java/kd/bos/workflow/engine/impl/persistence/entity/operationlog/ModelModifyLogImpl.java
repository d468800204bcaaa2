/*
 * Immutable holder of a process definition id, a scheme id and a resource id. It can be passed as
 * the owner to ModelModifyLogEntityManagerImpl.generateEntity, which casts to this class to read
 * procdefId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

/**
 * The owner of a change log given by its ids alone.
 */
public class ModelModifyLogImpl implements IModelModifyLog {

    private final Long procdefId;

    private final Long schemeId;

    private final Long resourceId;

    public ModelModifyLogImpl(Long procdefId, Long schemeId, Long resourceId) {
        this.procdefId = procdefId;
        this.schemeId = schemeId;
        this.resourceId = resourceId;
    }

    public Long getProcdefId() {
        return procdefId;
    }

    @Override
    public Long getSchemeId() {
        return schemeId;
    }

    @Override
    public Long getResourceId() {
        return resourceId;
    }
}
