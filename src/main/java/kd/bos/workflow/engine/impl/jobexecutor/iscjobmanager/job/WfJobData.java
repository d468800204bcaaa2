/*
 * Flat, Serializable copy of a workflow JobEntity's fields, built from an entity and turned back
 * into a new JobEntityImpl by toJobEntity. The entity's boxed Long ids are stored as primitive
 * longs, with null mapped to 0. A round trip therefore turns a missing id into 0 rather than null.
 * appId is set only through its setter; neither conversion reads or writes it.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

/**
 * 支持序列化
 */
public class WfJobData implements Serializable {

    private static final long serialVersionUID = -3957268892247605647L;
    private static final Log log = LogFactory.getLog(WfJobData.class);
    /**
     * 0 when the source entity had a null id; the same null-to-0 rule applies to executionId,
     * processInstanceId, processDefinitionId, rootJobId and orgUnitId.
     */
    private long id;
    private String jobHandlerType;
    private String jobHandlerConfiguration;
    private String jobType;
    private long executionId;
    private long processInstanceId;
    private long processDefinitionId;
    private String entityNumber;
    private String businessKey;
    private String operation;
    private String elementId;
    private String source;
    private String state;
    /**
     * Copied as a plain int in both directions.
     */
    private int retries;
    private String repeat;
    private long rootJobId;
    private long srcJobId;
    private String rootTraceNo;
    private String bizTraceNo;
    private long orgUnitId;
    private String orgViewId;
    /**
     * Not filled from the entity in the constructor and not passed to toJobEntity; only the setter
     * and toString touch it.
     */
    private String appId;

    /**
     * Leaves every long at 0 and every string at null, giving a blank instance that the setters
     * can fill field by field.
     */
    public WfJobData() {
    }

    public WfJobData(JobEntity jobEntity) {
        // A null entity yields an instance identical to one made by the no-arg constructor, with
        // no exception.
        if (jobEntity == null) {return;}
        // Null-to-0 mapping; for example, an entity with id null gives id 0, and an entity with id
        // 42 gives 42.
        this.id = jobEntity.getId() != null ? jobEntity.getId() : 0L;
        this.jobHandlerType = jobEntity.getJobHandlerType();
        this.jobHandlerConfiguration = jobEntity.getJobHandlerConfiguration();
        this.jobType = jobEntity.getJobType();
        this.executionId = jobEntity.getExecutionId() != null ? jobEntity.getExecutionId() : 0L;
        this.processInstanceId = jobEntity.getProcessInstanceId() != null ? jobEntity.getProcessInstanceId() : 0L;
        this.processDefinitionId = jobEntity.getProcessDefinitionId() != null ? jobEntity.getProcessDefinitionId() : 0L;
        this.entityNumber = jobEntity.getEntityNumber();
        this.businessKey = jobEntity.getBusinessKey();
        this.operation = jobEntity.getOperation();
        this.elementId = jobEntity.getElementId();
        this.source = jobEntity.getSource();
        this.state = jobEntity.getState();
        // No null guard here, unlike the Long ids above.
        this.retries = jobEntity.getRetries();
        this.repeat = jobEntity.getRepeat();
        this.rootJobId = jobEntity.getRootJobId() != null ? jobEntity.getRootJobId() : 0L;
        this.srcJobId = jobEntity.getSrcJobId();
        this.rootTraceNo = jobEntity.getRootTraceNo();
        this.bizTraceNo = jobEntity.getBizTraceNo();
        this.orgUnitId = jobEntity.getOrgUnitId() != null ? jobEntity.getOrgUnitId() : 0L;
        this.orgViewId = jobEntity.getOrgViewId();
    }

    /**
     * Same as the constructor, including its tolerance of a null entity.
     */
    public static WfJobData fromJobEntity(JobEntity jobEntity) {
        return new WfJobData(jobEntity);
    }

    /**
     * Always creates a fresh JobEntityImpl, never a cached or shared one. Each id is passed as the
     * stored long, so an id that was null on the original entity comes back as 0.
     */
    public JobEntity toJobEntity() {
        JobEntityImpl jobEntity = new JobEntityImpl();
        try {
            jobEntity.setId(this.id);
            jobEntity.setJobHandlerType(this.jobHandlerType);
            jobEntity.setJobHandlerConfiguration(this.jobHandlerConfiguration);
            jobEntity.setJobType(this.jobType);
            jobEntity.setExecutionId(this.executionId);
            jobEntity.setProcessInstanceId(this.processInstanceId);
            jobEntity.setProcessDefinitionId(this.processDefinitionId);
            jobEntity.setEntityNumber(this.entityNumber);
            jobEntity.setBusinessKey(this.businessKey);
            jobEntity.setOperation(this.operation);
            jobEntity.setElementId(this.elementId);
            jobEntity.setSource(this.source);
            jobEntity.setState(this.state);
            jobEntity.setRetries(this.retries);
            jobEntity.setRepeat(this.repeat);
            jobEntity.setRootJobId(this.rootJobId);
            jobEntity.setSrcJobId(this.srcJobId);
            jobEntity.setRootTraceNo(this.rootTraceNo);
            jobEntity.setBizTraceNo(this.bizTraceNo);
            jobEntity.setOrgUnitId(this.orgUnitId);
            jobEntity.setOrgViewId(this.orgViewId);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller gets an entity holding only
            // the fields set before the failure.
            log.error("Failed to convert WfJobData to JobEntity: ", e);
        }
        // The result is never null, even when a setter above threw.
        return jobEntity;

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJobHandlerType() {
        return jobHandlerType;
    }

    public void setJobHandlerType(String jobHandlerType) {
        this.jobHandlerType = jobHandlerType;
    }

    public String getJobHandlerConfiguration() {
        return jobHandlerConfiguration;
    }

    public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
        this.jobHandlerConfiguration = jobHandlerConfiguration;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }


    public long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(long executionId) {
        this.executionId = executionId;
    }

    public long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public long getRootJobId() {
        return rootJobId;
    }

    public void setRootJobId(long rootJobId) {
        this.rootJobId = rootJobId;
    }

    public long getSrcJobId() {
        return srcJobId;
    }

    public void setSrcJobId(long srcJobId) {
        this.srcJobId = srcJobId;
    }

    public String getRootTraceNo() {
        return rootTraceNo;
    }

    public void setRootTraceNo(String rootTraceNo) {
        this.rootTraceNo = rootTraceNo;
    }

    public String getBizTraceNo() {
        return bizTraceNo;
    }

    public void setBizTraceNo(String bizTraceNo) {
        this.bizTraceNo = bizTraceNo;
    }

    public long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(String orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Nothing in this class sets appId, so it stays null unless a caller sets it here.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        // Prints only id, jobHandlerType, entityNumber, source, appId and processInstanceId;
        // handler configuration and trace numbers are left out of log output.
        return "WfJobData{" +
                "id=" + id +
                ", jobHandlerType='" + jobHandlerType + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", source='" + source + '\'' +
                ", appId='" + appId + '\'' +
                ", processInstanceId=" + processInstanceId +
                '}';
    }
}
