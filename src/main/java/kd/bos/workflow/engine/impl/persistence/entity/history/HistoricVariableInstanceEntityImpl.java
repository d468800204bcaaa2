/*
 * Wraps a wf_hivarinst record and takes all value storage from the runtime variable class. It adds
 * only its type name and a decimal read. getDoubleValue converts the stored BigDecimal, returning
 * null when nothing is stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityImpl;

/**
 * Keeps a history variable in the wrapped wf_hivarinst record, stored as the runtime ones are.
 */
public class HistoricVariableInstanceEntityImpl extends VariableInstanceEntityImpl
    implements HistoricVariableInstanceEntity {

    private static final long serialVersionUID = 1L;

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
    public Double getDoubleValue() {
        BigDecimal value = dynamicObject.getBigDecimal("doubleValue");
        // doubleValue can round a stored decimal that has more digits than a double holds.
        return value == null ? null : value.doubleValue();
    }
}
