/*
 * Records one change to a process model: the process definition and the user who changed it, the
 * kind of change and operation, the group, element and property touched, the old value and a
 * localised content text. It is a plain serializable bean, and nothing links the id fields to the
 * name fields beside them.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 流程修改记录
 */
public class ModelModifyLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * procdefId and procNum both identify the process; they are set separately and never checked
     * against each other.
     */
    private Long procdefId;
    private String procNum;
    private Long modifierId;
    private String type;
    private String operation;
    /**
     * group and groupName are separate strings; setting one does not fill the other.
     */
    private String group;
    private String groupName;
    /**
     * elementId, elementName, elementType and elementTypeTame describe the changed node.
     * elementTypeTame is paired with getElementTypeTame and setElementTypeTame, so renaming either
     * side changes the bean property name.
     */
    private String elementId;
    private String elementName;
    private String elementType;
    private String elementTypeTame;
    /**
     * property and propertyName are independent strings with no link enforced here.
     */
    private String property;
    private String propertyName;
    /**
     * Only the old value is stored; this class has no field for the new one.
     */
    private String oldVal;
    /**
     * Unlike the other text fields, content is an ILocaleString, so it can hold text per language.
     */
    private ILocaleString content;

    public Long getProcdefId() {
        return procdefId;
    }

    public void setProcdefId(Long procdefId) {
        this.procdefId = procdefId;
    }

    public String getProcNum() {
        return procNum;
    }

    public void setProcNum(String procNum) {
        this.procNum = procNum;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getElementTypeTame() {
        return elementTypeTame;
    }

    public void setElementTypeTame(String elementTypeTame) {
        this.elementTypeTame = elementTypeTame;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getOldVal() {
        return oldVal;
    }

    public void setOldVal(String oldVal) {
        this.oldVal = oldVal;
    }

    public ILocaleString getContent() {
        return content;
    }

    public void setContent(ILocaleString content) {
        this.content = content;
    }
}
