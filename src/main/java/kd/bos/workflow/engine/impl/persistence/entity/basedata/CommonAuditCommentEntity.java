/*
 * Declares typed get/set pairs for the fields of an audit comment record in form
 * wf_commonauditcommenttree, one pair per dataIndex key. CommonAuditCommentEntityImpl implements
 * each pair over a DynamicObject using the keys in CommonAuditCommentEntityConstants.
 * CommonAuditCommentEntityManagerImpl manages it as its entity type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Custom entity for wf_commonauditcommenttree
 */
public interface CommonAuditCommentEntity extends Entity {

    /**
     * dataIndex: number
     */
    String getNumber();

    void setNumber(String number);

    /**
     * dataIndex: orgunit
     */
    String getOrgunit();

    void setOrgunit(String orgunit);

    /**
     * dataIndex: name
     */
    ILocaleString getName();

    /**
     * Name is an ILocaleString, so it carries per-locale text instead of the single String the
     * other fields use.
     */
    void setName(ILocaleString name);

    /**
     * dataIndex: status
     */
    String getStatus();

    void setStatus(String status);

    /**
     * dataIndex: group
     */
    String getGroup();

    void setGroup(String group);

    /**
     * dataIndex: decisiontype
     */
    String getDecisionType();

    void setDecisionType(String decisionType);

    /**
     * dataIndex: enable
     */
    String getEnable();

    void setEnable(String enable);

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

    /**
     * Create and modify times are typed as String here, not as a date type.
     */
    void setCreateTime(String createTime);

    /**
     * dataIndex: modifytime
     */
    String getModifyTime();

    void setModifyTime(String modifyTime);
}
