package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_modeldatachangelog.
 */
public interface ModelModifyLogEntity extends Entity {

    ILocaleString getContent();

    Long getElementId();

    String getElementName();

    String getElementType();

    String getElementTypeName();

    String getGroup();

    String getGroupName();

    Long getModifierId();

    String getOldval();

    String getOperation();

    Long getProcdefId();

    String getProcnum();

    String getProperty();

    String getPropertyName();

    String getType();

    void setType(String type);
}
