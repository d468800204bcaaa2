/*
 * Gives a plain serializable WorkflowElement for one node: its id, name, type, number, finished
 * flag, business identify key and separate form keys. Each field has its own setter, and nothing
 * is validated.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * 流程节点的简单信息
 */
public class DefaultWorkflowElement implements Serializable, WorkflowElement {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String number;
    /**
     * As a primitive it defaults to false, so an element whose flag was never set reads as not
     * finished.
     */
    private boolean finished;
    private String bizIdentifyKey;
    /**
     * The desktop and mobile form keys are kept apart, and neither getter falls back to the other
     * when its own key is null.
     */
    private String formKey;
    private String mobileFormKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }
}
