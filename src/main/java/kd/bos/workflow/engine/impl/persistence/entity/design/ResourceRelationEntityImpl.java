/*
 * Reads and writes the fields of a wf_resourcerelation record on the wrapped dynamic object, one
 * named property per accessor. Ids that are read back pass through normalizeId, the version string
 * comes back as stored, and each setter stores its argument as given.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_resourcerelation record.
 */
public class ResourceRelationEntityImpl extends AbstractEntity implements ResourceRelationEntity {

    public ResourceRelationEntityImpl() {
    }

    public ResourceRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_resourcerelation";
    }

    @Override
    public Long getOriginalModelId() {
        // originalModelId and originalResourceId are read as longs and normalized by the inherited
        // normalizeId, while the matching setters below write the Long without that step.
        return normalizeId(dynamicObject.getLong("originalModelId"));
    }

    @Override
    public Long getOriginalResourceId() {
        return normalizeId(dynamicObject.getLong("originalResourceId"));
    }

    @Override
    public String getOriginalVersion() {
        // Both the original and the new version are kept as text, not as numbers.
        return dynamicObject.getString("originalVersion");
    }

    @Override
    public void setNewModelId(Long newModelId) {
        dynamicObject.set("newModelId", newModelId);
    }

    @Override
    public void setNewProcdefId(Long newProcdefId) {
        // The original and new process definition ids, like the new model and resource ids, are
        // written here but no getter in this class reads them back.
        dynamicObject.set("newProcdefId", newProcdefId);
    }

    @Override
    public void setNewResourceId(Long newResourceId) {
        dynamicObject.set("newResourceId", newResourceId);
    }

    @Override
    public void setNewVersion(String newVersion) {
        dynamicObject.set("newVersion", newVersion);
    }

    @Override
    public void setOriginalModelId(Long originalModelId) {
        dynamicObject.set("originalModelId", originalModelId);
    }

    @Override
    public void setOriginalProcdefId(Long originalProcdefId) {
        dynamicObject.set("originalProcdefId", originalProcdefId);
    }

    @Override
    public void setOriginalResourceId(Long originalResourceId) {
        dynamicObject.set("originalResourceId", originalResourceId);
    }

    @Override
    public void setOriginalVersion(String originalVersion) {
        dynamicObject.set("originalVersion", originalVersion);
    }

    @Override
    public void setProcNumber(String procNumber) {
        // The process number is set here too, but no getter in this class reads it back.
        dynamicObject.set("procNumber", procNumber);
    }
}
