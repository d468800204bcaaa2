/*
 * Backs ProcTemplateReleaseLogEntity with a wf_proctemplatereleaselog record. Every accessor maps
 * to one property of the wrapped dynamicObject under the same name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_proctemplatereleaselog record.
 */
public class ProcTemplateReleaseLogEntityImpl extends AbstractEntity implements ProcTemplateReleaseLogEntity {

    public ProcTemplateReleaseLogEntityImpl() {
    }

    public ProcTemplateReleaseLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_proctemplatereleaselog";
    }

    @Override
    public Long getNewResourceId() {
        return normalizeId(dynamicObject.getLong("newResourceId"));
    }

    /**
     * No setter writes oldResourceId, so it holds whatever value the record was loaded with.
     */
    @Override
    public Long getOldResourceId() {
        return normalizeId(dynamicObject.getLong("oldResourceId"));
    }

    /**
     * A primitive int read with getInt; getLatestReleaseLog orders by this property.
     */
    @Override
    public int getVersion() {
        return dynamicObject.getInt("version");
    }

    @Override
    public void setProcTplId(Long procTplId) {
        dynamicObject.set("procTplId", procTplId);
    }

    @Override
    public void setVersion(int version) {
        dynamicObject.set("version", version);
    }

    @Override
    public void setNewResourceId(Long newResourceId) {
        dynamicObject.set("newResourceId", newResourceId);
    }

    @Override
    public Long getProcTplId() {
        return normalizeId(dynamicObject.getLong("procTplId"));
    }
}
