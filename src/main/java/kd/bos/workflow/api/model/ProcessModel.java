/*
 * Bundles a process model's identifiers, localized text, body and entity binding into one
 * serializable bean; every accessor only stores or returns its field, so nothing is checked or
 * defaulted and unset fields stay null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 流程模型（保存、加载流程用）
 */
public class ProcessModel implements Serializable {

    /**
     * Fixed at 1L; an incompatible field change needs a new value.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * Name and description use the concrete LocaleString class, whereas ProcessDefinitionInfo and
     * ProcessTemplate type their names as the ILocaleString interface.
     */
    private LocaleString name;
    private LocaleString description;
    private String type;
    /**
     * An opaque String body; this class never parses or checks it.
     */
    private String data;
    private String businessId;
    /**
     * Nullable Long, unlike the String ids around it.
     */
    private Long orgId;
    /**
     * cloudId, appId, entityId and entityNumber are independent Strings; nothing checks that they
     * agree with each other.
     */
    private String cloudId;
    private String appId;
    private String entityId;
    private String entityNumber;
    /**
     * Free text held as given; no list of allowed operations exists here.
     */
    private String operation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
