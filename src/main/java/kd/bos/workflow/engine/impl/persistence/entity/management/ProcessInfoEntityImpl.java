/*
 * Wraps a wf_processinfo record, keeping scalar fields in the DynamicObject and the activity
 * details in two fields outside it. Details either come from setDetails and are held in memory for
 * an insert, or are loaded on first demand by this record's id, and getActivities prefers the
 * first. setIsDefaultScheme writes two properties at once, so the scheme type stays in step with
 * the flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processinfo record.
 */
public class ProcessInfoEntityImpl extends AbstractEntity implements ProcessInfoEntity {

    /**
     * Holds details that getActivities loaded from the store. The list is kept after the first
     * load, so later calls run no new query.
     */
    protected List<ProcessInfoDetailEntity> activities;

    /**
     * Holds details handed in by setDetails. When this is non-null it wins over any loaded list.
     */
    protected List<ProcessInfoDetailEntity> details;

    public ProcessInfoEntityImpl() {
    }

    public ProcessInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processinfo";
    }

    @Override
    public List<ProcessInfoDetailEntity> getActivities() {
        if (details != null) {
            return details;
        }
        // A record with no id has nothing stored to look up, so the method returns null instead of
        // querying. Once loaded, the list is reused even if the stored details change afterwards.
        if (activities == null && getId() != null) {
            activities = Context.getProcessEngineConfiguration().getEntityManager(ProcessInfoDetailEntityManager.class)
                .findByQueryFilters(new QFilter[] {new QFilter("processInfoId", "=", getId())});
        }
        return activities;
    }

    @Override
    public String getEntityId() {
        return dynamicObject.getString("entityId");
    }

    @Override
    public Long getProcdefId() {
        // Ids pass through normalizeId when read but are stored exactly as the setters receive
        // them.
        return normalizeId(dynamicObject.getLong("procdefId"));
    }

    @Override
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceId"));
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public String getSchemeType() {
        return dynamicObject.getString("schemeType");
    }

    @Override
    public void setDetails(List<ProcessInfoDetailEntity> details) {
        this.details = details;
    }

    @Override
    public void setEntityId(String entityId) {
        dynamicObject.set("entityId", entityId);
    }

    @Override
    public void setOrgId(Long orgId) {
        dynamicObject.set("orgId", orgId);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processType", processType);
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
    public boolean isIsDefaultScheme() {
        return dynamicObject.getBoolean("isDefaultScheme");
    }

    @Override
    public void setIsDefaultScheme(boolean isDefaultScheme) {
        dynamicObject.set("isDefaultScheme", isDefaultScheme);
        // The scheme type picks the batch setter: the default scheme's or a custom scheme's.
        dynamicObject.set("schemeType", isDefaultScheme ? "default" : "custom");
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceId", resourceId);
    }

    @Override
    public String getBizApp() {
        return dynamicObject.getString("bizApp");
    }

    @Override
    public void setBizApp(String bizApp) {
        dynamicObject.set("bizApp", bizApp);
    }
}
