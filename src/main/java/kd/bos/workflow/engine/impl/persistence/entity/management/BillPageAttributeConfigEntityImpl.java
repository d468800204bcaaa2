/*
 * Wraps a wf_billpageattrcfgmodel record with no typed accessors, so callers read its properties
 * through the record itself; getDynObjTypeName fixes the entity type used when one is created.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_billpageattrcfgmodel record.
 */
public class BillPageAttributeConfigEntityImpl extends AbstractEntity implements BillPageAttributeConfigEntity {

    public BillPageAttributeConfigEntityImpl() {
    }

    public BillPageAttributeConfigEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_billpageattrcfgmodel";
    }
}
