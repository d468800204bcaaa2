package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_timerjob record.
 */
public class TimerJobEntityImpl extends AbstractEntity implements TimerJobEntity {

        public TimerJobEntityImpl() {
    }

    public TimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_timerjob";
    }

    @Override
    public String getJobHandlerType() {
        return dynamicObject.getString("jobHandlerType");
    }
}
