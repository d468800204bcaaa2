package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A persistent record of the engine. Its state lives in a DynamicObject of the entity named by
 * {@link #getDynObjTypeName()}.
 */
public interface Entity {

    Long getId();

    void setId(Long id);

    DynamicObject getDynamicObject();

    String getDynObjTypeName();

    /** Snapshot of the values that decide whether an update is needed. */
    Object getPersistentState();

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    boolean isInserted();

    void setInserted(boolean inserted);

    boolean isDeleted();

    void setDeleted(boolean deleted);
}
