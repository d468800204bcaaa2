/*
 * Wraps a wf_task DynamicObject and maps each task property to a named field in it, passing
 * id-typed values through the inherited normalizeId on the way out. Related runtime objects are
 * fetched through entity managers from Context and cached in transient fields: the execution, the
 * process instance and the identity links. The parent task is not cached and is looked up on every
 * call. setExecution fills the cache and also copies the execution, process instance and process
 * definition ids into the record. For variables, local ones are loaded by task id and the
 * execution is the parent scope behind them. New variable rows are pointed back at the task's id,
 * execution id and process instance id. addUserIdentityLink gives the task an id before creating a
 * link, so each stored link can refer to it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.orm.ORM;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;

/**
 * A task kept in the wrapped wf_task record. Its variables are the task-local ones, with the
 * execution's variables behind them.
 */
public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Cached execution, not serialized. getExecution fills it lazily from executionId, and
     * setExecution replaces it directly.
     */
    protected transient ExecutionEntity execution;

    /**
     * Cached process instance, not serialized, and filled only by getProcessInstance from
     * processInstanceId.
     */
    protected transient ExecutionEntity processInstance;

    /**
     * Null means the links have not been loaded yet. Once loaded, addUserIdentityLink appends each
     * new link to this same list.
     */
    protected transient List<IdentityLinkEntity> identityLinks;

    /**
     * This field and the two below live only in memory, are never written to the record and are
     * not serialized.
     */
    protected transient String eventName;

    protected transient String currentWFPlugin;

    protected transient Map<String, Object> currentWFPluginParams;

    /** A new task: active and not suspended until a command says otherwise. */
    public TaskEntityImpl() {
        setActive(true);
        setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
    }

    public TaskEntityImpl(DynamicObject dynamicObject) {
        // Wraps an existing record as it is, without the active and suspension defaults that the
        // other two constructors apply.
        super(dynamicObject);
    }

    /** A task with the values of its history record, to bring an ended task back: active and not suspended. */
    public TaskEntityImpl(HistoricTaskInstanceEntity historicTask) {
        DynamicObject source = historicTask.getDynamicObject();
        // Copies each history property whose name also exists in the wf_task record. For example,
        // a history property missing from wf_task is skipped.
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Collection properties are left out, so entry rows of the history record are not
            // carried over.
            if (dynamicObject.containsProperty(name) && !(property instanceof ICollectionProperty)) {
                dynamicObject.set(name, source.get(name));
            }
        }
        // These run after the copy so they overwrite any ended or suspended state that came from
        // the history record.
        setActive(true);
        setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_task";
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString value) {
        dynamicObject.set("name", value);
    }

    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
    }

    @Override
    public void setParentTaskId(Long value) {
        dynamicObject.set("parentTaskId", value);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString value) {
        dynamicObject.set("description", value);
    }

    @Override
    public void setDescription(String value) {
        dynamicObject.set("description", value);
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
    public int getPriority() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public void setPriority(int value) {
        dynamicObject.set("priority", value);
    }

    @Override
    public String getOwner() {
        return dynamicObject.getString("owner");
    }

    @Override
    public void setOwner(String value) {
        dynamicObject.set("owner", value);
    }

    @Override
    public String getDelegationState() {
        return dynamicObject.getString("delegationState");
    }

    @Override
    public void setDelegationState(String value) {
        dynamicObject.set("delegationState", value);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long value) {
        dynamicObject.set("executionId", value);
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
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long value) {
        dynamicObject.set("processDefinitionId", value);
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public void setTaskDefinitionKey(String value) {
        dynamicObject.set("taskDefinitionKey", value);
    }

    @Override
    public Date getDueDate() {
        return dynamicObject.getDate("dueDate");
    }

    @Override
    public void setDueDate(Date value) {
        dynamicObject.set("dueDate", value);
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String value) {
        dynamicObject.set("category", value);
    }

    @Override
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionState");
    }

    @Override
    public void setSuspensionState(String value) {
        dynamicObject.set("suspensionState", value);
    }

    @Override
    public String getFormKey() {
        return dynamicObject.getString("formKey");
    }

    @Override
    public void setFormKey(String value) {
        dynamicObject.set("formKey", value);
    }

    @Override
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileFormKey");
    }

    @Override
    public void setMobileFormKey(String value) {
        dynamicObject.set("mobileFormKey", value);
    }

    @Override
    public Date getClaimTime() {
        return dynamicObject.getDate("claimTime");
    }

    @Override
    public void setClaimTime(Date value) {
        dynamicObject.set("claimTime", value);
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(boolean value) {
        dynamicObject.set("display", value);
    }

    @Override
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public void setStarterId(Long value) {
        dynamicObject.set("starterId", value);
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public void setStartName(ILocaleString value) {
        dynamicObject.set("startName", value);
    }

    @Override
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("senderName");
    }

    @Override
    public void setSenderName(ILocaleString value) {
        dynamicObject.set("senderName", value);
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityName");
    }

    @Override
    public void setEntityName(ILocaleString value) {
        dynamicObject.set("entityName", value);
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setSubject(ILocaleString value) {
        dynamicObject.set("subject", value);
    }

    @Override
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public void setAssigneeId(Long value) {
        dynamicObject.set("assigneeId", value);
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public void setOwnerId(Long value) {
        dynamicObject.set("ownerId", value);
    }

    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public void setExecutionType(String value) {
        dynamicObject.set("executionType", value);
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
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String value) {
        dynamicObject.set("businessKey", value);
    }

    @Override
    public String getYzjGroupId() {
        return dynamicObject.getString("yzjgroupid");
    }

    @Override
    public void setYzjGroupId(String value) {
        dynamicObject.set("yzjgroupid", value);
    }

    @Override
    public String getProcessingPage() {
        return dynamicObject.getString("processingPage");
    }

    @Override
    public void setProcessingPage(String value) {
        dynamicObject.set("processingPage", value);
    }

    @Override
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingMobilePage");
    }

    @Override
    public void setProcessingMobilePage(String value) {
        dynamicObject.set("processingMobilePage", value);
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    @Override
    public void setHandleState(String value) {
        dynamicObject.set("handleState", value);
    }

    @Override
    public boolean isActive() {
        return dynamicObject.getBoolean("active");
    }

    @Override
    public void setActive(boolean value) {
        dynamicObject.set("active", value);
    }

    @Override
    public String getSubactivityname() {
        return dynamicObject.getString("subactivityname");
    }

    @Override
    public void setSubactivityname(String value) {
        dynamicObject.set("subactivityname", value);
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endtype");
    }

    @Override
    public void setEndType(String value) {
        dynamicObject.set("endtype", value);
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSource(String value) {
        dynamicObject.set("source", value);
    }

    @Override
    public ILocaleString getSourceName() {
        return dynamicObject.getLocaleString("sourcename");
    }

    @Override
    public void setSourceName(ILocaleString value) {
        dynamicObject.set("sourcename", value);
    }

    @Override
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantName");
    }

    @Override
    public void setParticipantName(ILocaleString value) {
        dynamicObject.set("participantName", value);
    }

    @Override
    public String getValidateOperation() {
        return dynamicObject.getString("validateoperation");
    }

    @Override
    public void setValidateOperation(String value) {
        dynamicObject.set("validateoperation", value);
    }

    @Override
    public Long getGroupNumber() {
        return normalizeId(dynamicObject.getLong("groupnumber"));
    }

    @Override
    public void setGroupNumber(Long value) {
        dynamicObject.set("groupnumber", value);
    }

    @Override
    public String getBatchOp() {
        return dynamicObject.getString("batchOp");
    }

    @Override
    public void setBatchOp(String value) {
        dynamicObject.set("batchOp", value);
    }

    @Override
    public String getBillType() {
        return dynamicObject.getString("billtype");
    }

    @Override
    public void setBillType(String value) {
        dynamicObject.set("billtype", value);
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    @Override
    public void setOrgUnitId(Long value) {
        dynamicObject.set("orgunitid", value);
    }

    @Override
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    @Override
    public void setOrgViewId(String value) {
        dynamicObject.set("orgviewid", value);
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String value) {
        dynamicObject.set("biztraceno", value);
    }

    @Override
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("sendernameformat");
    }

    @Override
    public void setSenderNameFormat(ILocaleString value) {
        dynamicObject.set("sendernameformat", value);
    }

    @Override
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startnameformat");
    }

    @Override
    public void setStartNameFormat(ILocaleString value) {
        dynamicObject.set("startnameformat", value);
    }

    @Override
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String value) {
        dynamicObject.set("processtype", value);
    }

    @Override
    public String getControl() {
        return dynamicObject.getString("control");
    }

    @Override
    public void setControl(String value) {
        dynamicObject.set("control", value);
    }

    @Override
    public String getTaskState() {
        return dynamicObject.getString("taskstate");
    }

    @Override
    public void setTaskState(String value) {
        dynamicObject.set("taskstate", value);
    }

    @Override
    public String getResourceId() {
        return dynamicObject.getString("resourceid");
    }

    @Override
    public void setResourceId(String value) {
        dynamicObject.set("resourceid", value);
    }

    @Override
    public String getUrl() {
        return dynamicObject.getString("url");
    }

    @Override
    public void setUrl(String value) {
        dynamicObject.set("url", value);
    }

    @Override
    public String getMobileUrl() {
        return dynamicObject.getString("mobileurl");
    }

    @Override
    public void setMobileUrl(String value) {
        dynamicObject.set("mobileurl", value);
    }

    @Override
    public Date getBusinessDate() {
        return dynamicObject.getDate("biz_date");
    }

    @Override
    public void setBusinessDate(Date value) {
        dynamicObject.set("biz_date", value);
    }

    @Override
    public double getBusinessNumber() {
        return toDouble(dynamicObject.getBigDecimal("biz_number"));
    }

    @Override
    public void setBusinessNumber(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 and not as its
        // long binary expansion. NaN or infinity makes valueOf throw NumberFormatException.
        dynamicObject.set("biz_number", BigDecimal.valueOf(value));
    }

    @Override
    public String getBusinessFormat() {
        return dynamicObject.getString("bizformat");
    }

    @Override
    public void setBusinessFormat(String value) {
        dynamicObject.set("bizformat", value);
    }

    @Override
    public String getBusinessStr1() {
        return dynamicObject.getString("biz_str1");
    }

    @Override
    public void setBusinessStr1(String value) {
        dynamicObject.set("biz_str1", value);
    }

    @Override
    public String getBusinessStr2() {
        return dynamicObject.getString("biz_str2");
    }

    @Override
    public void setBusinessStr2(String value) {
        dynamicObject.set("biz_str2", value);
    }

    @Override
    public ILocaleString getCaptionPC() {
        return dynamicObject.getLocaleString("captionpc");
    }

    @Override
    public void setCaptionPC(ILocaleString value) {
        dynamicObject.set("captionpc", value);
    }

    @Override
    public ILocaleString getCaptionMob() {
        return dynamicObject.getLocaleString("captionmob");
    }

    @Override
    public void setCaptionMob(ILocaleString value) {
        dynamicObject.set("captionmob", value);
    }

    @Override
    public Date getBusinessDate2() {
        return dynamicObject.getDate("biz_date2");
    }

    @Override
    public void setBusinessDate2(Date value) {
        dynamicObject.set("biz_date2", value);
    }

    @Override
    public double getBusinessNumber2() {
        // Same null-to-0.0 rule as getBusinessNumber, applied to the second business number.
        return toDouble(dynamicObject.getBigDecimal("biz_number2"));
    }

    @Override
    public void setBusinessNumber2(double value) {
        dynamicObject.set("biz_number2", BigDecimal.valueOf(value));
    }

    @Override
    public ILocaleString getBusinessMulStr1() {
        return dynamicObject.getLocaleString("biz_strmul1");
    }

    @Override
    public void setBusinessMulStr1(ILocaleString value) {
        dynamicObject.set("biz_strmul1", value);
    }

    @Override
    public ILocaleString getBusinessMulStr2() {
        return dynamicObject.getLocaleString("biz_strmul2");
    }

    @Override
    public void setBusinessMulStr2(ILocaleString value) {
        dynamicObject.set("biz_strmul2", value);
    }

    @Override
    public Long getOrgUnit() {
        return normalizeId(dynamicObject.getLong("orgunit"));
    }

    @Override
    public void setOrgUnit(Long value) {
        dynamicObject.set("orgunit", value);
    }

    @Override
    public String getBizApp() {
        return dynamicObject.getString("bizapp");
    }

    @Override
    public void setBizApp(String value) {
        dynamicObject.set("bizapp", value);
    }

    private static double toDouble(BigDecimal value) {
        // Maps null to 0.0 so the double getters never hit a NullPointerException on an empty
        // field.
        return value == null ? 0d : value.doubleValue();
    }

    /** The handler's name in the current language. */
    @Override
    public String getAssignee() {
        // Reads the same assignee property as getTaskAssignee and returns null when it is not set.
        ILocaleString assignee = getTaskAssignee();
        return assignee == null ? null : assignee.getLocaleValue();
    }

    @Override
    public ILocaleString getTaskAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public String getSenderId() {
        // Returns the normalized id in decimal, for example 1001L becomes "1001", and returns null
        // when normalizeId gives null.
        Long senderId = normalizeId(dynamicObject.getLong("senderId"));
        return senderId == null ? null : String.valueOf(senderId);
    }

    @Override
    public void setSenderId(String senderId) {
        // When WfUtils.isEmpty reports the string empty, 0L is stored. Otherwise the string is
        // parsed as a long, so "1001" is stored as 1001L and non-numeric text throws
        // NumberFormatException.
        dynamicObject.set("senderId", WfUtils.isEmpty(senderId) ? 0L : Long.parseLong(senderId));
    }

    @Override
    public void setExecutionVariables(Map<String, Object> variables) {
        // Does nothing when no execution can be found, either because executionId is unset or
        // because the lookup returned nothing.
        ExecutionEntity exe = getExecution();
        if (exe != null) {
            exe.setVariables(variables);
        }
    }

    @Override
    public boolean isSuspended() {
        // The constant is the receiver of equals, so a null suspension state gives false instead
        // of throwing.
        return ManagementConstants.SUSPENDED.getStateCode().equals(getSuspensionState());
    }

    /** A task is a business task when a source other than the workflow engine created it. */
    @Override
    public boolean isBizTask() {
        String source = getSource();
        // An empty source, or "WF" in any letter case such as "wf", counts as an engine task. Any
        // other non-empty value makes it a business task.
        return WfUtils.isNotEmpty(source) && !"WF".equalsIgnoreCase(source);
    }

    @Override
    public boolean isFromHistory() {
        // This runtime task type always reports false here.
        return false;
    }

    @Override
    public Map<String, Object> getTaskLocalVariables() {
        // Returns only the task-local variables, without those inherited from the execution.
        return getVariablesLocal();
    }

    @Override
    public Map<String, Object> getProcessVariables() {
        ExecutionEntity pi = getProcessInstance();
        // Returns a fresh empty map when there is no process instance, so writes to that map
        // affect nothing.
        return pi == null ? new HashMap<>() : pi.getVariables();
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
    public void setCurrentWFPluginParams(Map<String, Object> pluginParams) {
        this.currentWFPluginParams = pluginParams;
    }

    @Override
    public ExecutionEntity getExecution() {
        // Looks up the execution at most once while a result is found. A null lookup result is not
        // cached, so the next call tries again.
        if (execution == null && getExecutionId() != null) {
            execution = Context.getProcessEngineConfiguration().getEntityManager(ExecutionEntityManager.class).findById(getExecutionId());
        }
        return execution;
    }

    /** Ties the task to the execution and takes over its process instance and definition. */
    @Override
    public void setExecution(ExecutionEntity execution) {
        // Passing null only clears the cache, and the stored execution, process instance and
        // definition ids keep their old values.
        this.execution = execution;
        if (execution != null) {
            setExecutionId(execution.getId());
            setProcessInstanceId(execution.getProcessInstanceId());
            setProcessDefinitionId(execution.getProcessDefinitionId());
        }
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        // Same lazy lookup as getExecution, keyed by processInstanceId. It is independent of
        // setExecution, which does not touch this cache.
        if (processInstance == null && getProcessInstanceId() != null) {
            processInstance = Context.getProcessEngineConfiguration().getEntityManager(ExecutionEntityManager.class).findById(getProcessInstanceId());
        }
        return processInstance;
    }

    @Override
    public TaskEntity getParentTaskInstance() {
        Long parentTaskId = getParentTaskId();
        // Not cached, so each call runs a new findById on the task manager.
        return parentTaskId == null ? null : Context.getProcessEngineConfiguration().getEntityManager(TaskEntityManager.class).findById(parentTaskId);
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
        if (identityLinks == null) {
            // A task without an id gets an empty list, and that list is cached. Links that
            // addUserIdentityLink adds later go into it.
            identityLinks = getId() == null ? new ArrayList<>()
                : Context.getProcessEngineConfiguration().getEntityManager(IdentityLinkEntityManager.class).findIdentityLinksByTaskId(getId());
        }
        return identityLinks;
    }

    @Override
    public Set<Long> getParticipants() {
        // A LinkedHashSet keeps first-seen order and drops repeats. For example, live links for
        // users 5 and 5 plus a deleted link for 7 give {5}.
        Set<Long> participants = new LinkedHashSet<>();
        for (IdentityLinkEntity link : getIdentityLinks()) {
            // Deleted links and links without a user id, such as group links, do not count as
            // participants.
            if (!link.isDeleted() && link.getUserId() != null) {
                participants.add(link.getUserId());
            }
        }
        return participants;
    }

    @Override
    public IdentityLinkEntity addUserIdentityLink(Long userId, String identityLinkType) {
        if (getId() == null) {
            // The link must point at the task, so the task gets its id before it is stored.
            setId(ORM.create().genLongId(getDynObjTypeName()));
        }
        // The task's links are read before the new one is stored, else the read finds it and it is listed twice.
        List<IdentityLinkEntity> links = getIdentityLinks();
        IdentityLinkEntityManager manager = Context.getProcessEngineConfiguration().getEntityManager(IdentityLinkEntityManager.class);
        IdentityLinkEntity link = manager.create();
        // setTask must come after the id is assigned above, so the link refers to a real task id.
        link.setTask(this);
        link.setUserId(userId);
        link.setType(identityLinkType);
        // The user's name is looked up and stored on the link at creation, so a later rename is
        // not reflected in it.
        link.setUserName(WfUtils.findUserName(userId));
        link.setDisplay(Boolean.TRUE);
        // The link is inserted through the manager first, and then added to the cached list so
        // getIdentityLinks and getParticipants see it without reloading.
        manager.insert(link);
        links.add(link);
        return link;
    }

    @Override
    public Map<Long, IdentityLinkEntity> addUserIdentityLinks(List<Long> userIds, String identityLinkType) {
        // A LinkedHashMap keeps the order of the first occurrence of each user id. A repeated id
        // such as [3, 3] inserts two links, but the map holds only the second one.
        Map<Long, IdentityLinkEntity> links = new LinkedHashMap<>();
        // A null list returns an empty map without creating any links.
        if (userIds != null) {
            for (Long userId : userIds) {
                links.put(userId, addUserIdentityLink(userId, identityLinkType));
            }
        }
        return links;
    }

    // variables ////////////////////////////////////////////////////////////

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        // Loads only the rows stored against this task's id. Execution variables are reached
        // through getParentVariableScope instead.
        return Context.getProcessEngineConfiguration().getEntityManager(VariableInstanceEntityManager.class).findVariableInstancesByTaskId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        ExecutionEntity exe = getExecution();
        // When the execution is missing or is not a VariableScopeImpl, variable lookups stop at
        // the task's own local variables.
        return exe instanceof VariableScopeImpl ? (VariableScopeImpl) exe : null;
    }

    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // These three pointers tie a new variable row to this task, its execution and its process
        // instance. Each takes the value held at the moment it is set, so ids changed later are
        // not reflected.
        variableInstance.setTaskId(getId());
        variableInstance.setExecutionId(getExecutionId());
        variableInstance.setProcessInstanceId(getProcessInstanceId());
    }

}
