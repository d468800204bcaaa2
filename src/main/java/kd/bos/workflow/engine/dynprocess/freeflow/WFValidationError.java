/*
 * A validation fault as six strings: title and second title, the info text and its type, and the
 * type and name of the object at fault. None is checked.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * 校验错误: a fault that a node template's validate plug-in reports.
 */
public class WFValidationError implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String secondTitle;
    private String info;
    /**
     * A free string, with no set of allowed values checked here.
     */
    private String infoType;
    /**
     * objType and objName identify the object the fault is about, and both may be null.
     */
    private String objType;
    private String objName;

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

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }
}
