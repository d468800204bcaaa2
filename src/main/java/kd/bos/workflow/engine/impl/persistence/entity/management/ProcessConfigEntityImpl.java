package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processconfig record.
 */
public class ProcessConfigEntityImpl extends AbstractEntity implements ProcessConfigEntity {

        public ProcessConfigEntityImpl() {
    }

    public ProcessConfigEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processconfig";
    }

    @Override
    public Long getProcDefId() {
        return normalizeId(dynamicObject.getLong("procDefId"));
    }

    @Override
    public String getStartCondition() {
        return dynamicObject.getString("startCondition");
    }
}
