package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_proctemplatecategory record.
 */
public class ProcTemplateCategoryEntityImpl extends AbstractEntity implements ProcTemplateCategoryEntity {

        public ProcTemplateCategoryEntityImpl() {
    }

    public ProcTemplateCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_proctemplatecategory";
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getParentId() {
        return normalizeId(dynamicObject.getLong("parentId"));
    }
}
