/*
 * Reads and writes the fields of a wf_resource record on the wrapped dynamic object at call time,
 * one named property per accessor, so the class holds nothing beyond that record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_resource record.
 */
public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {

    public ResourceEntityImpl() {
    }

    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_resource";
    }

    @Override
    public ILocaleString getContent() {
        // The content comes back as the whole ILocaleString, while getName_2 narrows the name to
        // one value with getLocaleValue.
        return dynamicObject.getLocaleString("content");
    }

    @Override
    public String getCurrentLanguage() {
        return dynamicObject.getString("currentLanguage");
    }

    @Override
    public String getData() {
        return dynamicObject.getString("data");
    }

    @Override
    public String getName_2() {
        ILocaleString value = dynamicObject.getLocaleString("name");
        // A record with no name gives null here instead of a NullPointerException from
        // getLocaleValue.
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }

    @Override
    public void setCurrentLanguage(String currentLanguage) {
        dynamicObject.set("currentLanguage", currentLanguage);
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("data", data);
    }

    @Override
    public void setDeploymentId(long deploymentId) {
        // The parameter is a primitive long, so this setter cannot clear the deployment id to
        // null.
        dynamicObject.set("deploymentId", deploymentId);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public boolean isGenerated() {
        return dynamicObject.getBoolean("generated");
    }

    @Override
    public void setGenerated(boolean generated) {
        dynamicObject.set("generated", generated);
    }
}
