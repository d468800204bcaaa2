/*
 * Serializable record of where a validation message belongs and what it says. ValidationError
 * extends it with entity fields, and ValidationData points to one to describe how its fault is
 * reported. Every field is a plain String, null until set, with no checks.
 */
package kd.bos.workflow.validation;

import java.io.Serializable;

/**
 * Where a fault sits and how it is told: process titles, the element and object it belongs to,
 * the message and its type (systemError, error or warning).
 */
public class ValidationInfo implements Serializable {

    /**
     * Changing this id makes earlier serialized forms unreadable; subclasses declare their own id.
     */
    private static final long serialVersionUID = 6180467712361843591L;
    /**
     * defaultDescription is separate from info; setting one leaves the other unchanged.
     */
    private String defaultDescription;
    private String title;
    private String secondTitle;
    private String objName;
    private String objType;
    private String info;
    /**
     * infoType is free text: the three kinds named in the class note are not enforced, so any
     * string is accepted.
     */
    private String infoType;
    /**
     * Nothing here checks that activityId names an element of the process.
     */
    private String activityId;
    private String property;
    private String flowElementType;

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getFlowElementType() {
        return flowElementType;
    }

    public void setFlowElementType(String flowElementType) {
        this.flowElementType = flowElementType;
    }
}
