/*
 * Full contract of a workflow execution: stored columns exposed as getter and setter pairs, links
 * to the related executions, tasks and jobs, and a few values held only as object references.
 * ExecutionEntityManagerImpl works through these members; for example, createChildExecution copies
 * the bill and process fields from parent to child, and deletion sets active to false just before
 * the row is removed. Ids and their objects come in pairs, such as getParentId and getParent, or
 * getSuperExecutionId and getSuperExecution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;

/**
 * A path of execution of a process instance (wf_execution). The process instance itself is the
 * execution without a parent.
 */
public interface ExecutionEntity extends DelegateExecution, ProcessInstance, CountingExecutionEntity, Entity,
    AttributeModifyRecordWare {

    /**
     * Top-level executions are stored with parentId 0, and the manager's process-instance queries
     * filter on exactly that value.
     */
    Long getParentId();

    void setParentId(Long parentId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    /**
     * Shared by every execution under one root; createChildExecution copies it from the parent,
     * and findExecutionsByRootProcessInstanceId lists all executions that carry it.
     */
    Long getRootProcessInstanceId();

    void setRootProcessInstanceId(Long rootProcessInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    /**
     * The execution that started this one as a sub-process;
     * findSubProcessInstanceBySuperExecutionId and findChildExecutionsBySuperExecId look
     * executions up by it.
     */
    Long getSuperExecutionId();

    void setSuperExecutionId(Long superExecutionId);

    /**
     * Key of the bill the execution runs for; both active executions and process instances are
     * searched by it, and a child gets its parent's value.
     */
    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBusinessId();

    void setBusinessId(String businessId);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBillNo();

    void setBillNo(String billNo);

    String getBillType();

    void setBillType(String billType);

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getSubject();

    void setSubject(ILocaleString subject);

    ILocaleString getEntraBillName();

    void setEntraBillName(ILocaleString entraBillName);

    boolean isScope();

    void setScope(boolean scope);

    /**
     * The manager's active-execution queries require true, and deleteExecutionAndRelatedData sets
     * it to false just before removing the record.
     */
    boolean isActive();

    void setActive(boolean active);

    boolean isMultiInstanceRoot();

    void setMultiInstanceRoot(boolean multiInstanceRoot);

    boolean isBillExecution();

    void setBillExecution(boolean billExecution);

    boolean isEventScope();

    void setEventScope(boolean eventScope);

    /**
     * Kept as a string and copied unchanged from parent to child in createChildExecution.
     */
    String getSuspensionState();

    void setSuspensionState(String suspensionState);

    Long getSchemeId();

    void setSchemeId(Long schemeId);

    Long getTestingPlanId();

    void setTestingPlanId(Long testingPlanId);

    Long getStartUserId();

    void setStartUserId(Long startUserId);

    ILocaleString getStarUserNameFormat();

    void setStarUserNameFormat(ILocaleString starUserNameFormat);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    String getProcessType();

    void setProcessType(String processType);

    String getBizApp();

    void setBizApp(String bizApp);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    Long getMainOrgId();

    void setMainOrgId(Long mainOrgId);

    Long getOrgUnit();

    void setOrgUnit(Long orgUnit);

    String getOrgViewId();

    void setOrgViewId(String orgViewId);

    Long getCurrentActInstId();

    void setCurrentActInstId(Long currentActInstId);

    Long getCurrentTaskId();

    void setCurrentTaskId(Long currentTaskId);

    ILocaleString getPresentAssignee();

    void setPresentAssignee(ILocaleString presentAssignee);

    String getPriorityShow();

    void setPriorityShow(String priorityShow);

    int getAbortType();

    void setAbortType(int abortType);

    int getTimerJobCount();

    void setTimerJobCount(int timerJobCount);

    int getSuspendedJobCount();

    void setSuspendedJobCount(int suspendedJobCount);

    int getEventSubscriptionCount();

    void setEventSubscriptionCount(int eventSubscriptionCount);

    int getIdentityLinkCount();

    void setIdentityLinkCount(int identityLinkCount);

    int getVariableCount();

    void setVariableCount(int variableCount);

    /**
     * Overrides the inherited getParent with ExecutionEntity as the return type, so callers need
     * no cast.
     */
    @Override
    ExecutionEntity getParent();

    void setParent(ExecutionEntity parent);

    ExecutionEntity getProcessInstance();

    void setProcessInstance(ExecutionEntity processInstance);

    ExecutionEntity getRootProcessInstance();

    ExecutionEntity getSuperExecution();

    void setSuperExecution(ExecutionEntity superExecution);

    /**
     * Executions held on this object; deleteProcessInstance does not use this list but queries
     * wf_execution for all non-root executions of the instance.
     */
    List<ExecutionEntity> getExecutions();

    /**
     * deleteExecutionAndRelatedData passes each of these tasks to the task manager before any row
     * of the execution itself is removed.
     */
    List<TaskEntity> getTasks();

    List<JobEntity> getJobs();

    TaskEntity getCurrentTask();

    /** Makes the task the current one and keeps its id. */
    void setCurrentTask(TaskEntity task);

    /** Makes the task the current one for this command, leaving the stored id alone. */
    void setCurrentTaskOnly(TaskEntity task);

    String getProcessDefinitionKey();

    String getProcessDefinitionName();

    Integer getProcessDefinitionVersion();

    Long getDeploymentId();

    boolean isSuspended();

    DynamicObject getTransientBill();

    void setTransientBill(DynamicObject transientBill);

    Map<String, NodeTempVariable> getTempVariableMap();

    void setTempVariableMap(Map<String, NodeTempVariable> tempVariableMap);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);
}
