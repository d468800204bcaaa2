package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

/**
 * A variable as it was kept in the history (wf_hivarinst).
 */
public interface HistoricVariableInstanceEntity extends VariableInstanceEntity {

    /** The stored number of a decimal variable, as text. */
    Double getDoubleValue();
}
