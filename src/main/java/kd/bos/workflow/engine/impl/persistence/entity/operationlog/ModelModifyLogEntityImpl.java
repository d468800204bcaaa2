/*
 * Backs ModelModifyLogEntity with a wf_modelmodifylog record, one change to one property of one
 * model element. Each accessor reads or writes a single property of the wrapped dynamicObject
 * under the same name, with no caching or checks. Long ids are read through normalizeId before
 * they are returned.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_modeldatachangelog record.
 */
public class ModelModifyLogEntityImpl extends AbstractEntity implements ModelModifyLogEntity {

    public ModelModifyLogEntityImpl() {
    }

    public ModelModifyLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_modelmodifylog";
    }

    /**
     * Read back as an ILocaleString, while setContent writes a plain String, so the two sides do
     * not pass the same type.
     */
    @Override
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public String getElementName() {
        return dynamicObject.getString("elementName");
    }

    @Override
    public String getElementType() {
        return dynamicObject.getString("elementType");
    }

    @Override
    public String getElementTypeName() {
        return dynamicObject.getString("elementTypeName");
    }

    @Override
    public String getGroup() {
        return dynamicObject.getString("group");
    }

    @Override
    public String getGroupName() {
        return dynamicObject.getString("groupName");
    }

    /**
     * The user id that generateEntity takes from the request context.
     */
    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public String getOldval() {
        return dynamicObject.getString("oldval");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public Long getProcdefId() {
        return normalizeId(dynamicObject.getLong("procdefId"));
    }

    @Override
    public String getProcnum() {
        return dynamicObject.getString("procnum");
    }

    @Override
    public String getProperty() {
        return dynamicObject.getString("property");
    }

    @Override
    public String getPropertyName() {
        return dynamicObject.getString("propertyName");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    /**
     * Boxes the int from getInt, so the Integer returned here is never null.
     */
    @Override
    public Integer getRevision() {
        return dynamicObject.getInt("revision");
    }

    /**
     * Stores the Integer as given; generateEntity passes null when the revision parameter is not a
     * Number.
     */
    @Override
    public void setRevision(Integer revision) {
        dynamicObject.set("revision", revision);
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeId", schemeId);
    }

    @Override
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceId"));
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceId", resourceId);
    }

    /**
     * Holds the value after the change; generateEntity fills it from NEW_VALUE and puts OLD_VALUE
     * into oldval.
     */
    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }

    @Override
    public void setOldval(String oldval) {
        dynamicObject.set("oldval", oldval);
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementId", elementId);
    }

    @Override
    public void setElementName(String elementName) {
        dynamicObject.set("elementName", elementName);
    }

    @Override
    public void setElementType(String elementType) {
        dynamicObject.set("elementType", elementType);
    }

    @Override
    public void setElementTypeName(String elementTypeName) {
        dynamicObject.set("elementTypeName", elementTypeName);
    }

    @Override
    public void setGroup(String group) {
        dynamicObject.set("group", group);
    }

    @Override
    public void setGroupName(String groupName) {
        dynamicObject.set("groupName", groupName);
    }

    @Override
    public void setProperty(String property) {
        dynamicObject.set("property", property);
    }

    @Override
    public void setPropertyName(String propertyName) {
        dynamicObject.set("propertyName", propertyName);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setProcnum(String procnum) {
        dynamicObject.set("procnum", procnum);
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }

    @Override
    public void setProcdefId(Long procdefId) {
        dynamicObject.set("procdefId", procdefId);
    }
}
