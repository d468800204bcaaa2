/*
 * Declares the writable record of a historic process instance in wf_hiprocinst, adding setters and
 * extra fields to the read view of HistoricProcessInstance and the contract of
 * HistoricScopeInstanceEntity. It covers the instance's start and end activities, superior and
 * root instance ids, bill and business data, definition and deployment details, organisation and
 * naming fields, timing, and a map of attribute modification records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * A record of wf_hiprocinst.
 */
public interface HistoricProcessInstanceEntity extends HistoricScopeInstanceEntity, HistoricProcessInstance {

    /**
     * Takes no arguments and returns nothing, so any result shows only through the entity's own
     * getters.
     */
    void calRealDuration();

    String getEndActivityId();

    void setEndActivityId(String endActivityId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    Long getStartUserId();

    void setStartUserId(Long startUserId);

    String getStartActivityId();

    void setStartActivityId(String startActivityId);

    Long getSuperProcessInstanceId();

    void setSuperProcessInstanceId(Long superProcessInstanceId);

    void setRootProcessInstanceId(Long rootProcessInstanceId);

    Long getRootProcessInstanceId();

    String getBillNo();

    void setBillNo(String billNo);

    String getEntitynumber();

    void setEntitynumber(String entitynumber);

    /**
     * Name, description, activity name, subject and bill name are ILocaleString values, so each
     * can carry text per language.
     */
    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getDescription();

    void setActivityName(ILocaleString activityName);

    ILocaleString getActivityName();

    void setSubject(ILocaleString subject);

    ILocaleString getSubject();

    void setEntraBillName(ILocaleString entraBillName);

    ILocaleString getEntraBillName();

    void setDescription(ILocaleString description);

    String getProcessDefinitionKey();

    void setProcessDefinitionKey(String processDefinitionKey);

    String getProcessDefinitionName();

    void setProcessDefinitionName(String processDefinitionName);

    Integer getProcessDefinitionVersion();

    void setProcessDefinitionVersion(Integer processDefinitionVersion);

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    /**
     * Process variables can be read here but this interface declares no setter for them.
     */
    Map<String, Object> getProcessVariables();

    void setSchemeId(Long schemeId);

    Long getSchemeId();

    void setMainOrgId(Long mainOrgId);

    Long getMainOrgId();

    String getOrgViewId();

    void setOrgViewId(String orgViewId);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    void setTestingPlanId(Long testingPlanId);

    Long getTestingPlanId();

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    String getEndType();

    void setEndType(String endType);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    String getProcessType();

    void setProcessType(String processType);

    String getBillType();

    void setBillType(String billType);

    String getBusinessId();

    void setBusinessId(String businessId);

    ILocaleString getStarUserNameFormat();

    void setStarUserNameFormat(ILocaleString starUserNameFormat);

    String getPriorityShow();

    void setPriorityShow(String priorityShow);

    /**
     * End time, duration, real duration and delete reason have setters but no getters declared in
     * this interface.
     */
    void setEndTime(Date endTime);

    void setDurationInMillis(Long durationInMillis);

    void setRealDurationInMillis(Long realDurationInMillis);

    void setDeleteReason(String deleteReason);

    Map<String, AttributeModifyRecord> getAttributesModifyRecords();

    void clearAttributesModifyRecords();

    Long getOrgUnit();

    void setOrgUnit(Long orgunit);

    String getBizApp();

    void setBizApp(String bizApp);

    /**
     * Forwards to getEntitynumber, so both spellings return the same value and an implementer only
     * needs to provide the lowercase one.
     */
    default String getEntityNumber() {
        return getEntitynumber();
    }
}
