/*
 * Implements the audit comment group entity over the DynamicObject held by AbstractEntity. It
 * reads its fields under keys from CommonAuditCommentGroupEntityConstants through the typed
 * DynamicObject accessors getString, getLong, getInt and getLocaleString. Setters write straight
 * into that DynamicObject with set, and nothing is cached in this class. Annotated getters name
 * their key with SimplePropertyAttribute.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CommonAuditCommentGroupEntityImpl extends AbstractEntity implements CommonAuditCommentGroupEntity {

    /**
     * Adds no setup of its own beyond AbstractEntity's no-arg constructor.
     */
    public CommonAuditCommentGroupEntityImpl() {

    }

    /**
     * Passes the record to AbstractEntity; the accessors below work on the inherited dynamicObject
     * field.
     */
    public CommonAuditCommentGroupEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Annotation and read share the NUMBER key, so the property name and the stored key stay in
     * step.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.NUMBER)
    @Override
    public String getNumber() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.NUMBER, number);
    }

    /**
     * getLocaleString returns the multi-language value for NAME rather than a single String.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.NAME)
    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(CommonAuditCommentGroupEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.NAME, name);
    }

    /**
     * Reads PARENT through getLong and returns it as a Long, so the parent is held as a number,
     * not as an entity object.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.PARENT)
    @Override
    public Long getParent() {
        return dynamicObject.getLong(CommonAuditCommentGroupEntityConstants.PARENT);
    }

    /**
     * The Long is stored as given under PARENT, so a null argument is handed to set unchanged.
     */
    @Override
    public void setParent(Long parent) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.PARENT, parent);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.STATUS)
    @Override
    public String getStatus() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.STATUS, status);
    }

    /**
     * enable and status are both plain Strings with separate keys, and neither setter touches the
     * other.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.ENABLE)
    @Override
    public String getEnable() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.ENABLE);
    }

    @Override
    public void setEnable(String enable) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.ENABLE, enable);
    }

    /**
     * level goes through getInt and is set from an int, so it stays primitive at this interface.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.LEVEL)
    @Override
    public int getLevel() {
        return dynamicObject.getInt(CommonAuditCommentGroupEntityConstants.LEVEL);
    }

    @Override
    public void setLevel(int level) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.LEVEL, level);
    }

    /**
     * longnumber is a plain String read and written as is; nothing here builds it from number or
     * parent.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.LONGNUMBER)
    @Override
    public String getLongNumber() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.LONGNUMBER);
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.LONGNUMBER, longNumber);
    }

    /**
     * fullname uses getLocaleString like name, and setFullName stores the ILocaleString object
     * under FULLNAME.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.FULLNAME)
    @Override
    public ILocaleString getFullName() {
        return dynamicObject.getLocaleString(CommonAuditCommentGroupEntityConstants.FULLNAME);
    }

    @Override
    public void setFullName(ILocaleString fullName) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.FULLNAME, fullName);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void setIsLeaf(boolean isLeaf) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.ISLEAF, isLeaf);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.CREATOR)
    @Override
    public String getCreator() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.CREATOR);
    }

    @Override
    public void setCreator(String creator) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.CREATOR, creator);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.MODIFIER)
    @Override
    public String getModifier() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.MODIFIER);
    }

    @Override
    public void setModifier(String modifier) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.MODIFIER, modifier);
    }

    /**
     * Times stay Strings in both directions, with no date conversion here.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.CREATETIME)
    @Override
    public String getCreateTime() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.CREATETIME);
    }

    @Override
    public void setCreateTime(String createTime) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.CREATETIME, createTime);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentGroupEntityConstants.MODIFYTIME)
    @Override
    public String getModifyTime() {
        return dynamicObject.getString(CommonAuditCommentGroupEntityConstants.MODIFYTIME);
    }

    @Override
    public void setModifyTime(String modifyTime) {
        this.dynamicObject.set(CommonAuditCommentGroupEntityConstants.MODIFYTIME, modifyTime);
    }
}
