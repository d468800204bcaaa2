/*
 * Carries one process definition's descriptive data as a serializable bean; each accessor only
 * stores or returns its field, with no validation, conversion or defaults, so unset fields read
 * null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 流程定义信息
 */
public class ProcessDefinitionInfo implements Serializable {

    /**
     * Fixed at 1L so definitions serialized earlier still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Separate from id; nothing here keeps the two Longs consistent.
     */
    private Long modelId;
    private String number;
    /**
     * ILocaleString, stored and returned as the same reference.
     */
    private ILocaleString name;
    /**
     * A String, so any numeric comparison of versions needs parsing first.
     */
    private String version;
    private String state;
    /**
     * Independent of state; neither setter touches the other field.
     */
    private String versionState;
    private String entityNumber;
    /**
     * Both entityNumber and entityId are Strings set separately; nothing checks that they name the
     * same entity.
     */
    private String entityId;
    private Long orgId;
    private String operation;
    /**
     * Plain String; nothing here ties it to the ProcessType enum, so any text is accepted.
     */
    private String processType;
    /**
     * Kept as the caller's Date instance; mutating the returned object changes this record.
     */
    private Date createDate;
    private Long creatorId;
    /**
     * An opaque String payload; this class never parses it.
     */
    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getVersionState() {
        return versionState;
    }

    public void setVersionState(String versionState) {
        this.versionState = versionState;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
