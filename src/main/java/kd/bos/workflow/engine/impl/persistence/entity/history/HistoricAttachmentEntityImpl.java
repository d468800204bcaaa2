/*
 * Stores each attachment property under its own key in the wrapped DynamicObject. Setters write
 * values as given, and the three getters read ids through normalizeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hiattachment record.
 */
public class HistoricAttachmentEntityImpl extends AbstractEntity implements HistoricAttachmentEntity {

    public HistoricAttachmentEntityImpl() {
    }

    public HistoricAttachmentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Same name as HistoricAttachmentEntityManagerImpl.getEntityName.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_hiattachment";
    }

    /**
     * The name is stored as a whole locale string rather than one plain value, and this class has
     * no getter for it.
     */
    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setUrlId(Long urlId) {
        dynamicObject.set("urlId", urlId);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    /**
     * taskId is the property that deleteAttachmentsByTaskId filters on, so an attachment needs it
     * set to be reached by that delete.
     */
    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public Long getContentId() {
        return normalizeId(dynamicObject.getLong("contentId"));
    }

    @Override
    public void setContentId(Long contentId) {
        dynamicObject.set("contentId", contentId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }
}
