/*
 * Implements the mobile bill summary entity as a view over the DynamicObject held by
 * AbstractEntity. Every getter reads one key from MobileBillSummaryEntityConstants through
 * getString, getInt or getLocaleString, and every setter writes the same key with set. Nothing is
 * cached in this class, so each call goes to the DynamicObject at that moment. None of the
 * DETAILS_ keys of the constants class is used here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class MobileBillSummaryEntityImpl extends AbstractEntity implements MobileBillSummaryEntity {

    /**
     * Adds no setup of its own beyond AbstractEntity's no-arg constructor.
     */
    public MobileBillSummaryEntityImpl() {

    }

    /**
     * Passes the record to AbstractEntity; the accessors below work on the inherited dynamicObject
     * field.
     */
    public MobileBillSummaryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Annotation and read share the NUMBER key, so renaming it in the constants class moves both
     * together.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.NUMBER)
    @Override
    public String getNumber() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.NUMBER, number);
    }

    /**
     * getLocaleString returns the multi-language value for NAME, and setName stores the
     * ILocaleString object under the same key.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.NAME)
    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(MobileBillSummaryEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.NAME, name);
    }

    /**
     * billtype is held as a String and is read and written without lookup or checks.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.BILLTYPE)
    @Override
    public String getBillType() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.BILLTYPE);
    }

    @Override
    public void setBillType(String billType) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.BILLTYPE, billType);
    }

    /**
     * summarytpl is a String read as is. summarytplnum below is a separate key, so this class does
     * not keep the two in step.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.SUMMARYTPL)
    @Override
    public String getSummaryTpl() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.SUMMARYTPL);
    }

    @Override
    public void setSummaryTpl(String summaryTpl) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.SUMMARYTPL, summaryTpl);
    }

    /**
     * defaultrows is read with getInt, so callers get a primitive int.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.DEFAULTROWS)
    @Override
    public int getDefaultRows() {
        return dynamicObject.getInt(MobileBillSummaryEntityConstants.DEFAULTROWS);
    }

    /**
     * The int is handed to set under DEFAULTROWS with no range check, so zero or negative counts
     * are stored as given.
     */
    @Override
    public void setDefaultRows(int defaultRows) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.DEFAULTROWS, defaultRows);
    }

    /**
     * scene is a plain String, and no allowed values are enforced here.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.SCENE)
    @Override
    public String getScene() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.SCENE);
    }

    @Override
    public void setScene(String scene) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.SCENE, scene);
    }

    /**
     * enable and status are separate String keys, so setting one does not change the other.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.ENABLE)
    @Override
    public String getEnable() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.ENABLE);
    }

    @Override
    public void setEnable(String enable) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.ENABLE, enable);
    }

    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.STATUS)
    @Override
    public String getStatus() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.STATUS, status);
    }

    /**
     * bizapp is kept as a String, not as a reference object.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.BIZAPP)
    @Override
    public String getBizapp() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.BIZAPP);
    }

    @Override
    public void setBizapp(String bizapp) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.BIZAPP, bizapp);
    }

    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.SUMMARYTPLNUM)
    @Override
    public String getSummaryTplNum() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.SUMMARYTPLNUM);
    }

    @Override
    public void setSummaryTplNum(String summaryTplNum) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.SUMMARYTPLNUM, summaryTplNum);
    }

    /**
     * defaultdatarows uses its own key and getInt, independent of defaultrows.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.DEFAULTDATAROWS)
    @Override
    public int getDefaultDataRows() {
        return dynamicObject.getInt(MobileBillSummaryEntityConstants.DEFAULTDATAROWS);
    }

    /**
     * Stores the int as given; like setDefaultRows, it makes no range check.
     */
    @Override
    public void setDefaultDataRows(int defaultDataRows) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.DEFAULTDATAROWS, defaultDataRows);
    }

    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.CREATOR)
    @Override
    public String getCreator() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.CREATOR);
    }

    @Override
    public void setCreator(String creator) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.CREATOR, creator);
    }

    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.MODIFIER)
    @Override
    public String getModifier() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.MODIFIER);
    }

    @Override
    public void setModifier(String modifier) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.MODIFIER, modifier);
    }

    /**
     * Times stay Strings in both directions, with no date conversion here.
     */
    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.CREATETIME)
    @Override
    public String getCreateTime() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.CREATETIME);
    }

    @Override
    public void setCreateTime(String createTime) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.CREATETIME, createTime);
    }

    @SimplePropertyAttribute(name = MobileBillSummaryEntityConstants.MODIFYTIME)
    @Override
    public String getModifyTime() {
        return dynamicObject.getString(MobileBillSummaryEntityConstants.MODIFYTIME);
    }

    @Override
    public void setModifyTime(String modifyTime) {
        this.dynamicObject.set(MobileBillSummaryEntityConstants.MODIFYTIME, modifyTime);
    }
}
