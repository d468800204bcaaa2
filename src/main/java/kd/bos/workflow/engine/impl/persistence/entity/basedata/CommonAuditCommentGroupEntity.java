/*
 * Declares typed get/set pairs for an audit comment group record in form wf_auditcommentgroup,
 * including parent, level, longnumber, fullname and isleaf fields.
 * CommonAuditCommentGroupEntityImpl implements them over a DynamicObject with the keys in
 * CommonAuditCommentGroupEntityConstants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Custom entity for wf_auditcommentgroup
 */
public interface CommonAuditCommentGroupEntity extends Entity {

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
     * dataIndex: parent
     */
    Long getParent();

    /**
     * Parent is a boxed Long, so callers can pass null. Level, by contrast, is a primitive int and
     * cannot be null.
     */
    void setParent(Long parent);

    /**
     * dataIndex: status
     */
    String getStatus();

    void setStatus(String status);

    /**
     * dataIndex: enable
     */
    String getEnable();

    void setEnable(String enable);

    /**
     * dataIndex: level
     */
    int getLevel();

    void setLevel(int level);

    /**
     * dataIndex: longnumber
     */
    String getLongNumber();

    void setLongNumber(String longNumber);

    /**
     * dataIndex: fullname
     */
    ILocaleString getFullName();

    /**
     * Full name is an ILocaleString like name, so it holds per-locale text.
     */
    void setFullName(ILocaleString fullName);

    /**
     * dataIndex: isleaf
     */
    boolean isLeaf();

    void setIsLeaf(boolean isLeaf);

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
