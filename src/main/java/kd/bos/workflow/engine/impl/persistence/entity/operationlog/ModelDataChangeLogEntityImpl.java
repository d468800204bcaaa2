/*
 * Write-only wrapper of a wf_modeldatachangelog record. Each setter stores its argument as is
 * under the property of the same name, and there are no getters.
 * ModelDataChangeLogEntityManagerImpl.recordChangeLog fills the snapshot once and then inserts it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps a model snapshot in the wrapped wf_modeldatachangelog record.
 */
public class ModelDataChangeLogEntityImpl extends AbstractEntity implements ModelDataChangeLogEntity {

    private static final long serialVersionUID = 1L;

    public ModelDataChangeLogEntityImpl() {
    }

    public ModelDataChangeLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_modeldatachangelog";
    }

    @Override
    public void setProcdefId(Long procdefId) {
        dynamicObject.set("procdefId", procdefId);
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeId", schemeId);
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceId", resourceId);
    }

    @Override
    public void setData(String data) {
        // Holds the snapshot text as passed, with no length or format check made here.
        dynamicObject.set("data", data);
    }
}
