/*
 * Wraps a wf_deployment record with no typed accessors; getDynObjTypeName fixes the entity type
 * used when one is created.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_deployment record.
 */
public class DeploymentEntityImpl extends AbstractEntity implements DeploymentEntity {

    public DeploymentEntityImpl() {
    }

    public DeploymentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_deployment";
    }
}
