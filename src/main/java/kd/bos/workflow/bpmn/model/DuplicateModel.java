/*
 * Carries the settings of a model copy as pairs of new and old values for key, name, description
 * and business id, plus an org unit id and a sub-process flag. BpmnModel.copy reads only the key
 * pair: it hands both keys to each process copy and, through replaceKey, swaps every occurrence of
 * the old key in the drawing-position keys for the new one. It leaves those keys as they are when
 * either key is null or the new key is empty.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What a model copy changes: the new key, name, description, business id and org unit, beside
 * the values of the source model that are replaced.
 */
public class DuplicateModel {

    private String modelKey;
    /**
     * Matched as a plain substring by String.replace in BpmnModel.replaceKey; for example old "p1"
     * and new "p2" turn the key "p1_task" into "p2_task".
     */
    private String modelKeyOld;
    private ILocaleString modelName;
    private ILocaleString modelNameOld;
    private ILocaleString modelDescription;
    private ILocaleString modelDescriptionOld;
    private String modelBusinessId;
    private String modelBusinessIdOld;
    private Long modelOrgunitid;
    /**
     * Primitive, so it is false until set, and getSubprocess boxes it and never returns null.
     */
    private boolean subprocess;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getModelKeyOld() {
        return modelKeyOld;
    }

    public void setModelKeyOld(String modelKeyOld) {
        this.modelKeyOld = modelKeyOld;
    }

    public ILocaleString getModelName() {
        return modelName;
    }

    public void setModelName(ILocaleString modelName) {
        this.modelName = modelName;
    }

    public ILocaleString getModelNameOld() {
        return modelNameOld;
    }

    public void setModelNameOld(ILocaleString modelNameOld) {
        this.modelNameOld = modelNameOld;
    }

    public ILocaleString getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(ILocaleString modelDescription) {
        this.modelDescription = modelDescription;
    }

    public ILocaleString getModelDescriptionOld() {
        return modelDescriptionOld;
    }

    public void setModelDescriptionOld(ILocaleString modelDescriptionOld) {
        this.modelDescriptionOld = modelDescriptionOld;
    }

    public String getModelBusinessId() {
        return modelBusinessId;
    }

    public void setModelBusinessId(String modelBusinessId) {
        this.modelBusinessId = modelBusinessId;
    }

    public String getModelBusinessIdOld() {
        return modelBusinessIdOld;
    }

    public void setModelBusinessIdOld(String modelBusinessIdOld) {
        this.modelBusinessIdOld = modelBusinessIdOld;
    }

    public Long getModelOrgunitid() {
        return modelOrgunitid;
    }

    public void setModelOrgunitid(Long modelOrgunitid) {
        this.modelOrgunitid = modelOrgunitid;
    }

    public Boolean getSubprocess() {
        return subprocess;
    }

    public void setSubprocess(boolean subprocess) {
        this.subprocess = subprocess;
    }
}
