/*
 * Implements the audit comment entity as a thin view over the DynamicObject held by
 * AbstractEntity. Each getter reads one key from CommonAuditCommentEntityConstants through the
 * matching typed DynamicObject accessor, and each setter writes the same key with set. Nothing is
 * cached in this class, so every read goes to the DynamicObject at the time of the call. Getters
 * carry SimplePropertyAttribute naming their key; setters do not.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CommonAuditCommentEntityImpl extends AbstractEntity implements CommonAuditCommentEntity {

    /**
     * Adds no setup of its own beyond AbstractEntity's no-arg constructor.
     */
    public CommonAuditCommentEntityImpl() {

    }

    /**
     * Passes the record to AbstractEntity; the accessors below then work on the inherited
     * dynamicObject field.
     */
    public CommonAuditCommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The annotation and the read both use NUMBER, so renaming the key in the constants class
     * moves the property name and the stored key together.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.NUMBER)
    @Override
    public String getNumber() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.NUMBER);
    }

    /**
     * Writes under the same NUMBER key the getter reads, and stores the argument without trimming
     * or checks.
     */
    @Override
    public void setNumber(String number) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.NUMBER, number);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.ORGUNIT)
    @Override
    public String getOrgunit() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.ORGUNIT);
    }

    @Override
    public void setOrgunit(String orgunit) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.ORGUNIT, orgunit);
    }

    /**
     * Reads through getLocaleString rather than getString, returning the multi-language value for
     * NAME instead of one String.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.NAME)
    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(CommonAuditCommentEntityConstants.NAME);
    }

    /**
     * Stores the ILocaleString object itself under NAME, matching the type getName reads back.
     */
    @Override
    public void setName(ILocaleString name) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.NAME, name);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.STATUS)
    @Override
    public String getStatus() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.STATUS, status);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.GROUP)
    @Override
    public String getGroup() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.GROUP);
    }

    @Override
    public void setGroup(String group) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.GROUP, group);
    }

    /**
     * decisiontype is read as a String, and setDecisionType stores whatever it is given, with no
     * check against a fixed set of values.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.DECISIONTYPE)
    @Override
    public String getDecisionType() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.DECISIONTYPE);
    }

    @Override
    public void setDecisionType(String decisionType) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.DECISIONTYPE, decisionType);
    }

    /**
     * enable is kept as a String, not a boolean, in both getter and setter.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.ENABLE)
    @Override
    public String getEnable() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.ENABLE);
    }

    @Override
    public void setEnable(String enable) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.ENABLE, enable);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.CREATOR)
    @Override
    public String getCreator() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.CREATOR);
    }

    @Override
    public void setCreator(String creator) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.CREATOR, creator);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.MODIFIER)
    @Override
    public String getModifier() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.MODIFIER);
    }

    @Override
    public void setModifier(String modifier) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.MODIFIER, modifier);
    }

    /**
     * Times pass through as Strings, with no date parsing or formatting in either direction.
     */
    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.CREATETIME)
    @Override
    public String getCreateTime() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.CREATETIME);
    }

    @Override
    public void setCreateTime(String createTime) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.CREATETIME, createTime);
    }

    @SimplePropertyAttribute(name = CommonAuditCommentEntityConstants.MODIFYTIME)
    @Override
    public String getModifyTime() {
        return dynamicObject.getString(CommonAuditCommentEntityConstants.MODIFYTIME);
    }

    @Override
    public void setModifyTime(String modifyTime) {
        this.dynamicObject.set(CommonAuditCommentEntityConstants.MODIFYTIME, modifyTime);
    }
}
