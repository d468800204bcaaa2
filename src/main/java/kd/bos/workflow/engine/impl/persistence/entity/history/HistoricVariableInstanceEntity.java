package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hivarinst.
 */
public interface HistoricVariableInstanceEntity extends Entity {

    String getDoubleValue();

    String getName_2();

    Long getTaskId();

    String getTextValue();

    String getValue();

    void setTextValue(String textValue);
}
