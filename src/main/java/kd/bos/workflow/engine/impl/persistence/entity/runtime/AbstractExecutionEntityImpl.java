/*
 * Each property of an execution is read from and written to a named field of the wrapped dynamic
 * object, and each id passes through normalizeId on the way out. Related objects (parent, process
 * instance, super execution, children, current task, current flow element, process definition) are
 * cached in transient fields and fetched on first access through the entity managers of Context's
 * process engine configuration. Setters that take a related object update both the cached
 * reference and the matching id column. The variable-scope hooks at the end tie variables to this
 * execution's id and make the parent execution the enclosing scope. Run-time context such as the
 * event name, plugin and bill lives only in memory.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * What every execution does with its wrapped wf_execution record, with its variables and the
 * records tied to it loaded on first use: the stored execution (ExecutionEntityImpl) and the
 * pre-computation's copy (PreComputatorExecutionEntityImpl) share it. A change of what the
 * starter's application shows (node, task, handler, name, subject, state) is recorded before the
 * set, under the names EntityListenerUtils looks for.
 */
public abstract class AbstractExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Cached parent, filled by getParent from parentId. Being transient it is null after
     * deserialization, and getParent then loads it again from the store.
     */
    protected transient ExecutionEntity parent;

    /**
     * Cached process instance; for a process instance it is this object itself, not a second copy
     * of the same record.
     */
    protected transient ExecutionEntity processInstance;

    protected transient ExecutionEntity superExecution;

    /**
     * Child executions, loaded once by getExecutions and then kept; rows added to the store later
     * are not seen through this field.
     */
    protected transient List<ExecutionEntity> executions;

    /**
     * May name a different task than currentTaskId after setCurrentTaskOnly, which changes only
     * this field.
     */
    protected transient TaskEntity currentTask;

    /**
     * Not cleared by setActivityId, so after a direct change of the activity id it can still hold
     * the element of the old activity.
     */
    protected transient FlowElement currentFlowElement;

    protected transient ActivitiListener currentActivitiListener;

    /**
     * Shared cache behind the key, name, version and deployment getters, so the definition is
     * looked up at most once while it is found.
     */
    protected transient ProcessDefinitionEntity processDefinition;

    /**
     * This field and the ones below have no column in the record: callers set them and read them
     * back through plain getters. They are not persisted and are null after deserialization.
     */
    protected transient String eventName;

    protected transient String currentWFPlugin;

    protected transient Map<String, Object> currentWFPluginParams;

    protected transient DynamicObject transientBill;

    protected transient Map<String, NodeTempVariable> tempVariableMap;

    protected AbstractExecutionEntityImpl() {
    }

    /**
     * Wraps an existing record; every getter and setter below reads and writes this record's
     * fields.
     */
    protected AbstractExecutionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The entity type whose field names, such as parentId or activityId, are used by every
        // getter and setter below.
        return "wf_execution";
    }

    @Override
    public Long getParentId() {
        // Id getters all read the raw Long and hand it to normalizeId before returning it.
        return normalizeId(dynamicObject.getLong("parentId"));
    }

    @Override
    public void setParentId(Long value) {
        dynamicObject.set("parentId", value);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long value) {
        dynamicObject.set("processInstanceId", value);
    }

    @Override
    public Long getRootProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("rootProcessInstanceId"));
    }

    @Override
    public void setRootProcessInstanceId(Long value) {
        dynamicObject.set("rootProcessInstanceId", value);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long value) {
        dynamicObject.set("processDefinitionId", value);
    }

    @Override
    public Long getSuperExecutionId() {
        return normalizeId(dynamicObject.getLong("superExecutionId"));
    }

    @Override
    public void setSuperExecutionId(Long value) {
        dynamicObject.set("superExecutionId", value);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String value) {
        dynamicObject.set("businessKey", value);
    }

    @Override
    public String getBusinessId() {
        return dynamicObject.getString("businessId");
    }

    @Override
    public void setBusinessId(String value) {
        dynamicObject.set("businessId", value);
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public void setEntityNumber(String value) {
        dynamicObject.set("entityNumber", value);
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public void setBillNo(String value) {
        dynamicObject.set("billNo", value);
    }

    @Override
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    public void setBillType(String value) {
        dynamicObject.set("billType", value);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String value) {
        // Only eight setters call gatherAttributeModifyRecord before writing: activityId,
        // activityName, name, subject, suspensionState, currentTaskId, presentAssignee, and active
        // for a process instance. Every other setter writes straight to the record.
        gatherAttributeModifyRecord(dynamicObject, "activityId", value);
        dynamicObject.set("activityId", value);
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public void setActivityName(ILocaleString value) {
        gatherAttributeModifyRecord(dynamicObject, "activityName", value);
        dynamicObject.set("activityName", value);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString value) {
        gatherAttributeModifyRecord(dynamicObject, "name", value);
        dynamicObject.set("name", value);
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setSubject(ILocaleString value) {
        gatherAttributeModifyRecord(dynamicObject, "subject", value);
        dynamicObject.set("subject", value);
    }

    @Override
    public ILocaleString getEntraBillName() {
        return dynamicObject.getLocaleString("entraBillName");
    }

    @Override
    public void setEntraBillName(ILocaleString value) {
        dynamicObject.set("entraBillName", value);
    }

    @Override
    public boolean isScope() {
        return dynamicObject.getBoolean("scope");
    }

    @Override
    public void setScope(boolean value) {
        dynamicObject.set("scope", value);
    }

    @Override
    public boolean isActive() {
        return dynamicObject.getBoolean("active");
    }

    @Override
    public void setActive(boolean value) {
        // only the process instance's own end ends the starter's application
        if (isProcessInstanceType()) {
            gatherAttributeModifyRecord(dynamicObject, "active", value);
        }
        // The value is written for every execution; only the gathering above is limited to the
        // process instance.
        dynamicObject.set("active", value);
    }

    @Override
    public boolean isMultiInstanceRoot() {
        return dynamicObject.getBoolean("multiInstanceRoot");
    }

    @Override
    public void setMultiInstanceRoot(boolean value) {
        dynamicObject.set("multiInstanceRoot", value);
    }

    @Override
    public boolean isBillExecution() {
        return dynamicObject.getBoolean("billExecution");
    }

    @Override
    public void setBillExecution(boolean value) {
        dynamicObject.set("billExecution", value);
    }

    @Override
    public boolean isEventScope() {
        return dynamicObject.getBoolean("eventScope");
    }

    @Override
    public void setEventScope(boolean value) {
        dynamicObject.set("eventScope", value);
    }

    @Override
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionState");
    }

    @Override
    public void setSuspensionState(String value) {
        gatherAttributeModifyRecord(dynamicObject, "suspensionState", value);
        dynamicObject.set("suspensionState", value);
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public void setSchemeId(Long value) {
        dynamicObject.set("schemeId", value);
    }

    @Override
    public Long getTestingPlanId() {
        return normalizeId(dynamicObject.getLong("testingPlanId"));
    }

    @Override
    public void setTestingPlanId(Long value) {
        dynamicObject.set("testingPlanId", value);
    }

    @Override
    public Long getStartUserId() {
        return normalizeId(dynamicObject.getLong("startUserId"));
    }

    @Override
    public void setStartUserId(Long value) {
        dynamicObject.set("startUserId", value);
    }

    @Override
    public ILocaleString getStarUserNameFormat() {
        return dynamicObject.getLocaleString("starUserNameFormat");
    }

    @Override
    public void setStarUserNameFormat(ILocaleString value) {
        dynamicObject.set("starUserNameFormat", value);
    }

    @Override
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorId"));
    }

    @Override
    public void setCreatorId(Long value) {
        dynamicObject.set("creatorId", value);
    }

    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public void setModifierId(Long value) {
        dynamicObject.set("modifierId", value);
    }

    @Override
    public String getProcessType() {
        return dynamicObject.getString("processType");
    }

    @Override
    public void setProcessType(String value) {
        dynamicObject.set("processType", value);
    }

    @Override
    public String getBizApp() {
        // bizapp is a reference to the app; its raw id is kept under bizapp_id
        return dynamicObject.getString("bizapp_id");
    }

    @Override
    public void setBizApp(String value) {
        dynamicObject.set("bizapp_id", value);
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public void setBizTraceNo(String value) {
        dynamicObject.set("bizTraceNo", value);
    }

    @Override
    public Long getMainOrgId() {
        return normalizeId(dynamicObject.getLong("mainOrgId"));
    }

    @Override
    public void setMainOrgId(Long value) {
        dynamicObject.set("mainOrgId", value);
    }

    @Override
    public Long getOrgUnit() {
        return normalizeId(dynamicObject.getLong("orgUnit"));
    }

    @Override
    public void setOrgUnit(Long value) {
        dynamicObject.set("orgUnit", value);
    }

    @Override
    public String getOrgViewId() {
        return dynamicObject.getString("orgViewId");
    }

    @Override
    public void setOrgViewId(String value) {
        dynamicObject.set("orgViewId", value);
    }

    @Override
    public Long getCurrentActInstId() {
        return normalizeId(dynamicObject.getLong("currentActInstId"));
    }

    @Override
    public void setCurrentActInstId(Long value) {
        dynamicObject.set("currentActInstId", value);
    }

    @Override
    public Long getCurrentTaskId() {
        return normalizeId(dynamicObject.getLong("currentTaskId"));
    }

    @Override
    public void setCurrentTaskId(Long value) {
        gatherAttributeModifyRecord(dynamicObject, "currentTaskId", value);
        dynamicObject.set("currentTaskId", value);
    }

    @Override
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentAssignee");
    }

    @Override
    public void setPresentAssignee(ILocaleString value) {
        // The modification is gathered under presentassignee, the name the listener looks for,
        // while the value is written to the field presentAssignee; the two strings differ only in
        // case.
        gatherAttributeModifyRecord(dynamicObject, "presentassignee", value);
        dynamicObject.set("presentAssignee", value);
    }

    @Override
    public String getPriorityShow() {
        return dynamicObject.getString("priorityShow");
    }

    @Override
    public void setPriorityShow(String value) {
        dynamicObject.set("priorityShow", value);
    }

    @Override
    public int getAbortType() {
        return dynamicObject.getInt("abortType");
    }

    @Override
    public void setAbortType(int value) {
        dynamicObject.set("abortType", value);
    }

    /**
     * These counters are only stored and returned; nothing in this class changes them apart from
     * their own setters.
     */
    @Override
    public boolean isCountEnabled() {
        return dynamicObject.getBoolean("countEnabled");
    }

    @Override
    public void setCountEnabled(boolean value) {
        dynamicObject.set("countEnabled", value);
    }

    @Override
    public int getTaskCount() {
        return dynamicObject.getInt("taskCount");
    }

    @Override
    public void setTaskCount(int value) {
        dynamicObject.set("taskCount", value);
    }

    @Override
    public int getJobCount() {
        return dynamicObject.getInt("jobCount");
    }

    @Override
    public void setJobCount(int value) {
        dynamicObject.set("jobCount", value);
    }

    @Override
    public int getTimerJobCount() {
        return dynamicObject.getInt("timerJobCount");
    }

    @Override
    public void setTimerJobCount(int value) {
        dynamicObject.set("timerJobCount", value);
    }

    @Override
    public int getSuspendedJobCount() {
        return dynamicObject.getInt("suspendedJobCount");
    }

    @Override
    public void setSuspendedJobCount(int value) {
        dynamicObject.set("suspendedJobCount", value);
    }

    @Override
    public int getDeadLetterJobCount() {
        return dynamicObject.getInt("deadLetterJobCount");
    }

    @Override
    public void setDeadLetterJobCount(int value) {
        dynamicObject.set("deadLetterJobCount", value);
    }

    @Override
    public int getEventSubscriptionCount() {
        return dynamicObject.getInt("eventSubscriptionCount");
    }

    @Override
    public void setEventSubscriptionCount(int value) {
        dynamicObject.set("eventSubscriptionCount", value);
    }

    @Override
    public int getIdentityLinkCount() {
        return dynamicObject.getInt("identityLinkCount");
    }

    @Override
    public void setIdentityLinkCount(int value) {
        dynamicObject.set("identityLinkCount", value);
    }

    @Override
    public int getVariableCount() {
        return dynamicObject.getInt("variableCount");
    }

    @Override
    public void setVariableCount(int value) {
        dynamicObject.set("variableCount", value);
    }

    @Override
    public ExecutionEntity getParent() {
        // When the lookup finds nothing, parent stays null while parentId is set, so every later
        // call queries the store again.
        if (parent == null && getParentId() != null) {
            parent = manager().findById(getParentId());
        }
        return parent;
    }

    @Override
    public void setParent(ExecutionEntity parent) {
        this.parent = parent;
        // Passing null clears both the cached parent and parentId, which turns this execution into
        // a process instance as isProcessInstanceType sees it.
        setParentId(parent != null ? parent.getId() : null);
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        Long processInstanceId = getProcessInstanceId();
        if (processInstance == null && processInstanceId != null) {
            // An execution whose processInstanceId equals its own id is the process instance, so
            // it returns itself. For example, id 100 with processInstanceId 100 gives this, and
            // changes made through either reference reach the same record.
            processInstance = processInstanceId.equals(getId()) ? this : manager().findById(processInstanceId);
        }
        return processInstance;
    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        this.processInstance = processInstance;
        setProcessInstanceId(processInstance != null ? processInstance.getId() : null);
    }

    @Override
    public ExecutionEntity getRootProcessInstance() {
        Long rootId = getRootProcessInstanceId();
        // A missing root id, like one equal to this execution's id, makes this execution its own
        // root; the method never returns null on that path.
        if (rootId == null || rootId.equals(getId())) {
            return this;
        }
        // A root that is also the process instance reuses the cached process instance. Any other
        // root is fetched anew on every call, as nothing caches it.
        return rootId.equals(getProcessInstanceId()) ? getProcessInstance() : manager().findById(rootId);
    }

    @Override
    public ExecutionEntity getSuperExecution() {
        if (superExecution == null && getSuperExecutionId() != null) {
            // Loaded lazily from superExecutionId, like the parent; it stays null when the id is
            // null.
            superExecution = manager().findById(getSuperExecutionId());
        }
        return superExecution;
    }

    @Override
    public void setSuperExecution(ExecutionEntity superExecution) {
        this.superExecution = superExecution;
        setSuperExecutionId(superExecution != null ? superExecution.getId() : null);
    }

    @Override
    public List<ExecutionEntity> getExecutions() {
        if (executions == null) {
            // An execution without an id gets an empty list. The list, empty or loaded, is kept
            // and returned as the same object on later calls, so changes made through it are seen
            // by every later caller.
            executions = getId() == null ? new ArrayList<>() : manager().findChildExecutionsByParentExecutionId(getId());
        }
        return executions;
    }

    @Override
    public List<TaskEntity> getTasks() {
        // Tasks and jobs are not cached: each call queries the store and returns a new list, or an
        // empty list when the execution has no id yet.
        return getId() == null ? new ArrayList<>()
            : Context.getProcessEngineConfiguration().getEntityManager(TaskEntityManager.class).findTasksByExecutionId(getId());
    }

    @Override
    public List<JobEntity> getJobs() {
        return getId() == null ? new ArrayList<>()
            : Context.getProcessEngineConfiguration().getEntityManager(JobEntityManager.class)
                .findJobsByExecutionId(getId());
    }

    @Override
    public TaskEntity getCurrentTask() {
        if (currentTask == null && getCurrentTaskId() != null) {
            // The task is loaded by currentTaskId only when none is cached, so a task set through
            // setCurrentTaskOnly wins over the stored id.
            currentTask = Context.getProcessEngineConfiguration().getEntityManager(TaskEntityManager.class).findById(getCurrentTaskId());
        }
        return currentTask;
    }

    @Override
    public void setCurrentTask(TaskEntity task) {
        this.currentTask = task;
        // Going through setCurrentTaskId gathers the change of task for the listener, unlike
        // setCurrentTaskOnly.
        setCurrentTaskId(task != null ? task.getId() : null);
    }

    @Override
    public void setCurrentTaskOnly(TaskEntity task) {
        // Only the in-memory reference changes: currentTaskId and the gathered modifications stay
        // as they were.
        this.currentTask = task;
    }

    @Override
    public String getCurrentActivityId() {
        // Same value as getActivityId; the current activity is the stored activityId.
        return getActivityId();
    }

    /** The element at which the execution stands, looked up in its process by the activity id. */
    @Override
    public FlowElement getCurrentFlowElement() {
        // Needs both an activity id and a definition id; the process instance id is passed along
        // and may be null. The result is cached, including the element found for the first
        // activity id seen.
        if (currentFlowElement == null && getActivityId() != null && getProcessDefinitionId() != null) {
            currentFlowElement = ProcessDefinitionUtil.getFlowElement(getProcessDefinitionId(), getProcessInstanceId(),
                getActivityId());
        }
        return currentFlowElement;
    }

    @Override
    public void setCurrentFlowElement(FlowElement flowElement) {
        this.currentFlowElement = flowElement;
        // A null element clears activityId, but the name is set only for a non-null element, so
        // clearing leaves the old activityName in the record. Both setters gather their change.
        setActivityId(flowElement != null ? flowElement.getId() : null);
        if (flowElement != null) {
            setActivityName(new LocaleString(flowElement.getName()));
        }
    }

    @Override
    public ActivitiListener getCurrentActivitiListener() {
        // Held only in memory; it is neither stored nor reloaded.
        return currentActivitiListener;
    }

    @Override
    public void setCurrentActivitiListener(ActivitiListener currentActivitiListener) {
        this.currentActivitiListener = currentActivitiListener;
    }

    @Override
    public String getProcessInstanceBusinessKey() {
        // Prefers the process instance's key. For a process instance getProcessInstance returns
        // this, and with no processInstanceId it falls back to this execution's own key.
        ExecutionEntity pi = getProcessInstance();
        return pi != null ? pi.getBusinessKey() : getBusinessKey();
    }

    @Override
    public boolean isProcessInstanceType() {
        // Having no parent id is what makes an execution the process instance. setActive relies on
        // this to decide whether to gather the change of active.
        return getParentId() == null;
    }

    @Override
    public boolean isEnded() {
        // Counts as ended exactly when isDeleted reports true; the active flag plays no part here.
        return isDeleted();
    }

    @Override
    public void inactivate() {
        // Goes through setActive, so inactivating a process instance is gathered for the listener
        // like any other change of active.
        setActive(false);
    }

    @Override
    public boolean isSuspended() {
        // The constant's code is the receiver of equals, so a null suspensionState gives false
        // rather than an exception.
        return ManagementConstants.SUSPENDED.getStateCode().equals(getSuspensionState());
    }

    protected ProcessDefinitionEntity getProcessDefinition() {
        // A definition that is not found leaves the cache null, so each of the getters below
        // queries again and then returns null.
        if (processDefinition == null && getProcessDefinitionId() != null) {
            processDefinition = Context.getProcessEngineConfiguration().getEntityManager(ProcessDefinitionEntityManager.class)
                .findById(getProcessDefinitionId());
        }
        return processDefinition;
    }

    @Override
    public String getProcessDefinitionKey() {
        ProcessDefinitionEntity definition = getProcessDefinition();
        return definition != null ? definition.getKey() : null;
    }

    @Override
    public String getProcessDefinitionName() {
        ProcessDefinitionEntity definition = getProcessDefinition();
        // A definition without a name gives null, as does a missing definition; otherwise the
        // name's locale value is returned.
        return definition != null && definition.getName() != null ? definition.getName().getLocaleValue() : null;
    }

    @Override
    public Integer getProcessDefinitionVersion() {
        ProcessDefinitionEntity definition = getProcessDefinition();
        String version = definition != null ? definition.getVersion() : null;
        // Every non-digit is stripped and the remaining digits are joined: "V3" gives 3, "1.2"
        // gives 12. A version that is not empty but has no digits leaves an empty string, and
        // Integer.valueOf then throws NumberFormatException.
        return WfUtils.isEmpty(version) ? null : Integer.valueOf(version.replaceAll("\\D", ""));
    }

    @Override
    public Long getDeploymentId() {
        ProcessDefinitionEntity definition = getProcessDefinition();
        // Null when the definition cannot be found.
        return definition != null ? definition.getDeploymentId() : null;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String getCurrentWFPlugin() {
        return currentWFPlugin;
    }

    @Override
    public void setCurrentWFPlugin(String currentWFPlugin) {
        this.currentWFPlugin = currentWFPlugin;
    }

    @Override
    public Map<String, Object> getCurrentWFPluginParams() {
        return currentWFPluginParams;
    }

    @Override
    public void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams) {
        this.currentWFPluginParams = currentWFPluginParams;
    }

    @Override
    public DynamicObject getTransientBill() {
        return transientBill;
    }

    @Override
    public void setTransientBill(DynamicObject transientBill) {
        this.transientBill = transientBill;
    }

    @Override
    public Map<String, NodeTempVariable> getTempVariableMap() {
        return tempVariableMap;
    }

    @Override
    public void setTempVariableMap(Map<String, NodeTempVariable> tempVariableMap) {
        this.tempVariableMap = tempVariableMap;
    }

    // variables ////////////////////////////////////////////////////////////

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        // Loads the variables stored under this execution's id; without an id the query is run
        // with null.
        return Context.getProcessEngineConfiguration().getEntityManager(VariableInstanceEntityManager.class).findVariableInstancesByExecutionId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // The parent execution is the enclosing scope for variable lookups, loaded through
        // getParent if needed. A parent that is not a VariableScopeImpl, or no parent at all, ends
        // the chain at this execution.
        ExecutionEntity p = getParent();
        return p instanceof VariableScopeImpl ? (VariableScopeImpl) p : null;
    }

    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // Each new variable is stamped with this execution's id and its process instance id, so
        // that loadVariableInstances finds it again by execution id.
        variableInstance.setExecutionId(getId());
        variableInstance.setProcessInstanceId(getProcessInstanceId());
    }

    private static ExecutionEntityManager manager() {
        // Looked up on every call instead of cached, so it always uses the engine configuration
        // that Context holds at that moment.
        return Context.getProcessEngineConfiguration().getEntityManager(ExecutionEntityManager.class);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        // Like most setters, a change of description is written without gathering a modification
        // record.
        dynamicObject.set("description", description);
    }
}
