/*
 * Reads and writes process definition info properties directly on the wrapped DynamicObject, using
 * the record type wf_processdefinitioninfo.
 */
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
        // actId has no setter in this class, so its value only comes from the loaded record.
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

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public Long getProcDefId() {
        // The property key is processDefinitionId, not procDefId. setProcDefId writes the same
        // key, so a value set is read back through normalizeId.
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("processDefinitionId", procDefId);
    }
}
