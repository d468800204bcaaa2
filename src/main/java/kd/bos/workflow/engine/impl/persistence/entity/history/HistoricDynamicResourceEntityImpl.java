/*
 * Wraps one wf_hidynamicresource record in the AbstractEntity base and adds no accessors of its
 * own, so the record's data is reached only through inherited members.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hidynamicresource record.
 */
public class HistoricDynamicResourceEntityImpl extends AbstractEntity implements HistoricDynamicResourceEntity {

    public HistoricDynamicResourceEntityImpl() {
    }

    public HistoricDynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hidynamicresource";
    }
}
