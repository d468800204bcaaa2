package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped AbstractJobEntity record.
 */
public class AbstractJobEntityImpl extends AbstractEntity implements AbstractJobEntity {

        public AbstractJobEntityImpl() {
    }

    public AbstractJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Long getElementId() {
        return normalizeId(dynamicObject.getLong("elementId"));
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getJobHandlerConfiguration() {
        return dynamicObject.getString("jobHandlerConfiguration");
    }

    @Override
    public String getJobHandlerType() {
        return dynamicObject.getString("jobHandlerType");
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public Long getSrcJobId() {
        return normalizeId(dynamicObject.getLong("srcJobId"));
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        dynamicObject.set("exceptionMessage", exceptionMessage);
    }
}
