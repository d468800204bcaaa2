package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hivarinst record.
 */
public class HistoricVariableInstanceEntityImpl extends AbstractEntity implements HistoricVariableInstanceEntity {

        public HistoricVariableInstanceEntityImpl() {
    }

    public HistoricVariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hivarinst";
    }

    @Override
    public String getDoubleValue() {
        return dynamicObject.getString("doubleValue");
    }

    @Override
    public String getName_2() {
        ILocaleString value = dynamicObject.getLocaleString("name");
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public String getTextValue() {
        return dynamicObject.getString("textValue");
    }

    @Override
    public String getValue() {
        return dynamicObject.getString("value");
    }

    @Override
    public void setTextValue(String textValue) {
        dynamicObject.set("textValue", textValue);
    }
}
