/*
 * Declares typed get/set pairs for a mobile bill summary configuration record in form
 * wf_mbillsummary_cfg, one pair per dataIndex key. MobileBillSummaryEntityImpl implements them
 * over a DynamicObject using MobileBillSummaryEntityConstants, and
 * MobileBillSummaryEntityManagerImpl manages the type. The DETAILS_ keys in the constants class
 * have no accessors in this interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Custom entity for wf_mbillsummary_cfg
 */
public interface MobileBillSummaryEntity extends Entity {

    /**
     * dataIndex: number
     */
    String getNumber();

    void setNumber(String number);

    /**
     * dataIndex: name
     */
    ILocaleString getName();

    void setName(ILocaleString name);

    /**
     * dataIndex: billtype
     */
    String getBillType();

    void setBillType(String billType);

    /**
     * dataIndex: summarytpl
     */
    String getSummaryTpl();

    void setSummaryTpl(String summaryTpl);

    /**
     * dataIndex: defaultrows
     */
    int getDefaultRows();

    /**
     * The two row counts are kept apart: defaultrows and defaultdatarows are each a primitive int
     * with its own key.
     */
    void setDefaultRows(int defaultRows);

    /**
     * dataIndex: scene
     */
    String getScene();

    void setScene(String scene);

    /**
     * dataIndex: enable
     */
    String getEnable();

    void setEnable(String enable);

    /**
     * dataIndex: status
     */
    String getStatus();

    void setStatus(String status);

    /**
     * dataIndex: bizapp
     */
    String getBizapp();

    void setBizapp(String bizapp);

    /**
     * dataIndex: summarytplnum
     */
    String getSummaryTplNum();

    /**
     * summarytplnum is a separate String from summarytpl, so setting one leaves the other as it
     * was.
     */
    void setSummaryTplNum(String summaryTplNum);

    /**
     * dataIndex: defaultdatarows
     */
    int getDefaultDataRows();

    void setDefaultDataRows(int defaultDataRows);

    /**
     * dataIndex: creator
     */
    String getCreator();

    void setCreator(String creator);

    /**
     * dataIndex: modifier
     */
    String getModifier();

    void setModifier(String modifier);

    /**
     * dataIndex: createtime
     */
    String getCreateTime();

    void setCreateTime(String createTime);

    /**
     * dataIndex: modifytime
     */
    String getModifyTime();

    void setModifyTime(String modifyTime);
}
