/*
 * Binds the common job record wrapper to the wf_failedjob type, which is also the entity name that
 * FailedJobEntityManagerImpl reports. Every job field comes from AbstractWfJobEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps the job in the wrapped wf_failedjob record.
 */
public class FailedJobEntityImpl extends AbstractWfJobEntityImpl implements FailedJobEntity {

    private static final long serialVersionUID = 1L;

    public FailedJobEntityImpl() {
    }

    public FailedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_failedjob";
    }
}
