/*
 * Wraps one wf_historicproccompact row, reading and writing its processInstanceId, operationLog
 * and businessKey directly on the inherited dynamicObject. The operationLog string is the
 * serialized collection that HistoricProcCompactEntityManagerImpl.unpack turns back into
 * OperationLogEntity objects.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_historicproccompact record.
 */
public class HistoricProcCompactEntityImpl extends AbstractEntity implements HistoricProcCompactEntity {

    public HistoricProcCompactEntityImpl() {
    }

    public HistoricProcCompactEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_historicproccompact";
    }

    @Override
    public Long getProcessInstanceId() {
        // This type declares no setter for the process instance id. The stored long passes through
        // normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getOperationLog() {
        return dynamicObject.getString("operationLog");
    }

    @Override
    public void setOperationLog(String operationLog) {
        dynamicObject.set("operationLog", operationLog);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }
}
