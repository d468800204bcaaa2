/*
 * Backs the change-log entity with the record held by AbstractEntity. Each setter writes its
 * argument under one fixed property name, and getDynObjTypeName gives the record type those names
 * belong to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_basechangelogs record.
 */
public class BaseChangeLogsEntityImpl extends AbstractEntity implements BaseChangeLogsEntity {

    public BaseChangeLogsEntityImpl() {
    }

    /**
     * Hands a given record to the base class, and the setters below then write into whatever
     * object the base class keeps.
     */
    public BaseChangeLogsEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // BaseChangeLogsEntityManagerImpl.getEntityName returns this same string, so the entity
        // and its manager name one record type.
        return "wf_basechangelogs";
    }

    @Override
    public void setBaseFormId(Long baseFormId) {
        // Each key names a property of the wrapped record, so renaming a key changes which
        // property is written.
        dynamicObject.set("baseFormId", baseFormId);
    }

    @Override
    public void setDetail(ILocaleString detail) {
        dynamicObject.set("detail", detail);
    }

    @Override
    public void setModifier(String modifier) {
        dynamicObject.set("modifier", modifier);
    }

    @Override
    public void setOp(String op) {
        dynamicObject.set("op", op);
    }

    @Override
    public void setShowDetail(ILocaleString showDetail) {
        dynamicObject.set("showDetail", showDetail);
    }

    @Override
    public void setTitle(ILocaleString title) {
        dynamicObject.set("title", title);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }
}
