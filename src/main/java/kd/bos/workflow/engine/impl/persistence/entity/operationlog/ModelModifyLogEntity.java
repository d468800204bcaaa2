/*
 * Accessors of one model-change record: the process definition, scheme and resource it belongs to,
 * and the element, group and property that changed. It also holds the old and new values, the
 * operation, the modifier and a revision. Texts pass in and out as String, except the new value,
 * which is read as an ILocaleString but written as a String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_modeldatachangelog.
 */
public interface ModelModifyLogEntity extends Entity {

    ILocaleString getContent();

    String getElementId();

    String getElementName();

    String getElementType();

    String getElementTypeName();

    String getGroup();

    String getGroupName();

    Long getModifierId();

    /**
     * The value before the change; getContent gives the value after it.
     */
    String getOldval();

    String getOperation();

    Long getProcdefId();

    String getProcnum();

    String getProperty();

    String getPropertyName();

    String getType();

    void setType(String type);

    /**
     * Revision number within a scheme; ModelModifyLogEntityManagerImpl.generateLatestVersion gives
     * the next one.
     */
    Integer getRevision();

    void setRevision(Integer revision);

    Long getSchemeId();

    void setSchemeId(Long schemeId);

    Long getResourceId();

    void setResourceId(Long resourceId);

    void setContent(String content);

    void setOldval(String oldval);

    void setElementId(String elementId);

    void setElementName(String elementName);

    void setElementType(String elementType);

    void setElementTypeName(String elementTypeName);

    void setGroup(String group);

    void setGroupName(String groupName);

    void setProperty(String property);

    void setPropertyName(String propertyName);

    void setOperation(String operation);

    void setProcnum(String procnum);

    void setModifierId(Long modifierId);

    void setProcdefId(Long procdefId);
}
