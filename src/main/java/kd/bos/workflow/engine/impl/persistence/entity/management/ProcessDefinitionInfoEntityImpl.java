package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processdefinitioninfo record.
 */
public class ProcessDefinitionInfoEntityImpl extends AbstractEntity implements ProcessDefinitionInfoEntity {

        public ProcessDefinitionInfoEntityImpl() {
    }

    public ProcessDefinitionInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processdefinitioninfo";
    }

    @Override
    public String getActId() {
        return dynamicObject.getString("actId");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }
}
