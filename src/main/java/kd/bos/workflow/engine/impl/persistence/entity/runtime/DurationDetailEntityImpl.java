package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_durationdetail record.
 */
public class DurationDetailEntityImpl extends AbstractEntity implements DurationDetailEntity {

        public DurationDetailEntityImpl() {
    }

    public DurationDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_durationdetail";
    }
}
