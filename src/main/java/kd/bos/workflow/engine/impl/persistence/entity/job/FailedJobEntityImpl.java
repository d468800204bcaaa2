package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_failedjob record.
 */
public class FailedJobEntityImpl extends AbstractEntity implements FailedJobEntity {

        public FailedJobEntityImpl() {
    }

    public FailedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_failedjob";
    }

    @Override
    public String getJobHandlerConfiguration() {
        return dynamicObject.getString("jobHandlerConfiguration");
    }
}
