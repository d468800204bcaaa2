/*
 * Exposes the number and parser of a wf_participantmodelconfig record by reading them from the
 * wrapped dynamic object on each call, so the values are those the record holds at that moment.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_participantmodelconfig record.
 */
public class ParticipantModelCfgEntityImpl extends AbstractEntity implements ParticipantModelCfgEntity {

    public ParticipantModelCfgEntityImpl() {
    }

    public ParticipantModelCfgEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_participantmodelconfig";
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public String getParser() {
        // The value is returned as stored; ParticipantModelCfgEntityManagerImpl keeps only configs
        // for which WfUtils.isNotEmpty accepts this value.
        return dynamicObject.getString("parser");
    }
}
