/*
 * Keeps each user's "initiated process" records (wf_myinitiateprocess) in step with workflow runs
 * and with processes reported by other systems, and adjusts per-user counters on every insert,
 * update and delete. A record is built from one of three sources. A running ExecutionEntity gives
 * an active record with end type "10". A finished HistoricProcessInstanceEntity gives an inactive
 * one. CreateProcessParams from another system give one and also register that source system and
 * business type. Updates either copy attribute change records onto the stored row, first
 * backfilling a missing row from history or the running execution, or apply the non-empty fields
 * of UpdateProcessParams. List and count queries return top-level records, and a raw SQL query
 * returns the distinct bill kinds a starter has.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.DeleteProcessParams;
import kd.bos.workflow.engine.process.UpdateProcessParams;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.engine.task.BizType;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * Entity manager whose insert, update and delete overrides wrap the base persistence so that each
 * change of a record also moves the "toapplynew"/"applyednew" counters of its starter and bill
 * type.
 */
public class InitiateProcessEntityManagerImpl
    extends AbstractEntityManager<InitiateProcessEntity> implements InitiateProcessEntityManager {

    public InitiateProcessEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends InitiateProcessEntity> getManagedEntityClass() {
        // Must stay the class that create() instantiates, since the base manager maps rows to this
        // type.
        return InitiateProcessEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // The raw SQL in getEntityByUser hardcodes the same entity and table names, so a rename
        // here must be made there too.
        return "wf_myinitiateprocess";
    }

    @Override
    public String getTableName() {
        return "t_wf_myinitiateprocess";
    }

    @Override
    public String getMultiLangTableName() {
        return "t_wf_myinitiateprocess_l";
    }

    @Override
    public String getSelectFields() {
        // Property names joined by commas across several string pieces; each piece except the last
        // must end with a comma, or two adjacent names fuse into one unknown field.
        return
            "name,subject,entitynumber,billno,businesskey,activityid,activityname,currenttaskid,presentassignee,active,"
                + "endtime,endtype,deletereason,suspensionstate,priorityshow,durationinmillis,realdurationinmillis,"
                + "startuserid,creatorid,modifierid,createdate,modifydate,resourceid,billtype,source,sourcename,url,mobileurl,processdefinitionid,processinstanceid,"
                + "superprocessinstanceid,entrabillname,processtype,proandversion";
    }

    @Override
    public InitiateProcessEntity create() {
        // Returns an entity with no id; every builder below sets the id before the entity is
        // inserted.
        return new InitiateProcessEntityImpl();
    }

    @Override
    public void insert(InitiateProcessEntity initiateProcessEntity) {
        // Persisting comes first, so a failing insert throws before any counter change is stored.
        super.insert(initiateProcessEntity);
        // Every insert adds one to the starter's count for this bill type: "toapplynew" for an
        // active record, "applyednew" for an inactive one.
        gatherInitiateProcessQuantitySummary(initiateProcessEntity,
            initiateProcessEntity.isActive() ? "toapplynew" : "applyednew", QuantitySummary.PLUS);
    }

    @Override
    public InitiateProcessEntity update(InitiateProcessEntity initiateProcessEntity) {
        // The row is saved before the change records are read, so counters move only after a
        // successful save.
        super.update(initiateProcessEntity);
        //汇总统计
        Map<String, AttributeModifyRecord> records = initiateProcessEntity.getAttributesModifyRecords();
        // Without change records there is no active transition to count, and the entity is
        // returned as saved.
        if (records == null || records.isEmpty()) {
            return initiateProcessEntity;
        }
        // Only an active true-to-false change moves the counters. For example, ending one process
        // takes toapplynew down by 1 and adds 1 to applyednew for the same starter and bill type.
        // Any other attribute change, or false-to-true, leaves both counters alone.
        AttributeModifyRecord ativeRecord = records.get("active");
        if (ativeRecord != null && (boolean)ativeRecord.getOldValue() && !(boolean)ativeRecord.getNewValue()) {
            gatherInitiateProcessQuantitySummary(initiateProcessEntity, "toapplynew",
                QuantitySummary.MINUS);
            gatherInitiateProcessQuantitySummary(initiateProcessEntity, "applyednew",
                QuantitySummary.PLUS);
            // Clearing the records keeps a second update() on the same object from applying the
            // same -1/+1 pair again.
            initiateProcessEntity.clearAttributesModifyRecords();
        }
        return initiateProcessEntity;
    }

    @Override
    public void delete(InitiateProcessEntity initiateProcessEntity) {
        super.delete(initiateProcessEntity);
        // Uses the flag as it stands at deletion, so the decrement undoes whichever counter the
        // record currently sits in.
        if (initiateProcessEntity.isActive()) {
            gatherInitiateProcessQuantitySummary(initiateProcessEntity, "toapplynew",
                QuantitySummary.MINUS);
        } else {
            gatherInitiateProcessQuantitySummary(initiateProcessEntity, "applyednew",
                QuantitySummary.MINUS);
        }
    }

    /**
     * Sends one delta, keyed by starter id, data type and bill type, to the message quantity
     * summary service. The bill type set at build time is therefore the key that later updates and
     * deletes must hit.
     */
    private void gatherInitiateProcessQuantitySummary(InitiateProcessEntity initiateProcessEntity, String dataType,
        QuantitySummary quantitySummary) {
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        Long startUserId = initiateProcessEntity.getStartUserId();
        String billType = initiateProcessEntity.getBillType();
        quantitySummaryInfos.add(new QuantitySummaryInfo(startUserId, dataType, billType, quantitySummary.getValue()));
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        service.storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
    }

    /**
     * Builds an ended record from a historic instance: inactive, suspension state "1", source
     * "WF", empty proandversion, and no activity id, current task or assignee. Durations are
     * stored as text.
     */
    private InitiateProcessEntity getInitiateProcessEntity(HistoricProcessInstanceEntity historicProcessInstanceEntity) {
        InitiateProcessEntity initiateProcessEntity = create();
        initiateProcessEntity.setId(historicProcessInstanceEntity.getProcessInstanceId());
        initiateProcessEntity.setName(historicProcessInstanceEntity.getName());
        initiateProcessEntity.setSubject(historicProcessInstanceEntity.getSubject());
        initiateProcessEntity.setEntityNumber(historicProcessInstanceEntity.getEntitynumber());
        initiateProcessEntity.setBillno(historicProcessInstanceEntity.getBillNo());
        initiateProcessEntity.setBusinessKey(historicProcessInstanceEntity.getBusinessKey());
        initiateProcessEntity.setActivityName(historicProcessInstanceEntity.getActivityName());
        initiateProcessEntity.setProAndVersion("");
        initiateProcessEntity.setSuspensionState("1");
        initiateProcessEntity.setSource("WF");
        initiateProcessEntity.setActive(false);
        initiateProcessEntity.setEndTime(historicProcessInstanceEntity.getEndTime());
        initiateProcessEntity.setEndType(historicProcessInstanceEntity.getEndType());
        initiateProcessEntity.setDeleteReason(historicProcessInstanceEntity.getDeleteReason());
        initiateProcessEntity.setDurationInMillis(historicProcessInstanceEntity.getDurationInMillis() + "");
        initiateProcessEntity.setRealDurationInMillis(historicProcessInstanceEntity.getRealDurationInMillis() + "");
        initiateProcessEntity.setPriorityShow(historicProcessInstanceEntity.getPriorityShow());
        initiateProcessEntity.setStartUserId(historicProcessInstanceEntity.getStartUserId());
        //消息单据类型放值，适配按单据名称或单据模型区分业务模型，以根据参数动态切换消息单据类型值
        String taskType = MessageSystemParamterUtils.getTaskType();
        // When the task-type parameter is "bybillname", the counter key becomes the entity number
        // instead of the bill type. Both workflow builders use the same switch, so records built
        // either way share keys.
        if ("bybillname".equals(taskType)) {
            initiateProcessEntity.setBillType(historicProcessInstanceEntity.getEntitynumber());
        } else {
            initiateProcessEntity.setBillType(historicProcessInstanceEntity.getBillType());
        }
        initiateProcessEntity.setProcessDefinitionId(historicProcessInstanceEntity.getProcessDefinitionId());
        initiateProcessEntity.setProcessinstanceId(historicProcessInstanceEntity.getProcessInstanceId());
        initiateProcessEntity.setSuperProcessinstanceId(historicProcessInstanceEntity.getSuperProcessInstanceId());
        initiateProcessEntity.setEntraBillName(historicProcessInstanceEntity.getEntraBillName());
        initiateProcessEntity.setProcessType(historicProcessInstanceEntity.getProcessType());
        initiateProcessEntity.setCreateDate(historicProcessInstanceEntity.getCreateDate());
        initiateProcessEntity.setCreatorId(historicProcessInstanceEntity.getCreatorId());
        return initiateProcessEntity;
    }

    @Override
    public void insertInitiateProcess(ExecutionEntity executionEntity) {
        // The built record is active, so this insert also adds 1 to the starter's toapplynew
        // count.
        InitiateProcessEntity initiateProcessEntity = getInitiateProcessEntity(executionEntity);
        insert(initiateProcessEntity);
    }

    /**
     * Builds an in-progress record from a running execution. The id and processinstanceid both
     * take the process instance id, which is the id later lookups use.
     */
    private InitiateProcessEntity getInitiateProcessEntity(ExecutionEntity executionEntity) {
        InitiateProcessEntity initiateProcessEntity = create();
        initiateProcessEntity.setId(executionEntity.getProcessInstanceId());
        initiateProcessEntity.setName(executionEntity.getName());
        initiateProcessEntity.setSubject(executionEntity.getSubject());
        initiateProcessEntity.setEntityNumber(executionEntity.getEntityNumber());
        initiateProcessEntity.setBillno(executionEntity.getBillNo());
        initiateProcessEntity.setBusinessKey(executionEntity.getBusinessKey());
        initiateProcessEntity.setActivityName(executionEntity.getActivityName());
        initiateProcessEntity.setActivityId(executionEntity.getActivityId());
        initiateProcessEntity.setCurrentTaskId(executionEntity.getCurrentTaskId() + "");
        initiateProcessEntity.setPresentAssignee(executionEntity.getPresentAssignee());
        initiateProcessEntity.setProAndVersion("");
        initiateProcessEntity.setSuspensionState(executionEntity.getSuspensionState());
        initiateProcessEntity.setSource("WF");
        initiateProcessEntity.setActive(true);

        //流程中,结束类型默认10
        initiateProcessEntity.setEndType("10");
        initiateProcessEntity.setPriorityShow(executionEntity.getPriorityShow());
        initiateProcessEntity.setStartUserId(executionEntity.getStartUserId());
        //消息单据类型放值，适配按单据名称或单据模型区分业务模型，以根据参数动态切换消息单据类型值
        String taskType = MessageSystemParamterUtils.getTaskType();
        if ("bybillname".equals(taskType)) {
            initiateProcessEntity.setBillType(executionEntity.getEntityNumber());
        } else {
            initiateProcessEntity.setBillType(executionEntity.getBillType());
        }
        initiateProcessEntity.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        initiateProcessEntity.setProcessinstanceId(executionEntity.getProcessInstanceId());
        // Sub-process records carry the parent execution's process instance id; top-level
        // executions get null here.
        initiateProcessEntity.setSuperProcessinstanceId(
            executionEntity.getSuperExecution() != null ? executionEntity.getSuperExecution().getProcessInstanceId() :
                null);
        initiateProcessEntity.setEntraBillName(executionEntity.getEntraBillName());
        initiateProcessEntity.setProcessType(executionEntity.getProcessType());
        initiateProcessEntity.setCreateDate(executionEntity.getCreateDate());
        initiateProcessEntity.setCreatorId(executionEntity.getCreatorId());
        return initiateProcessEntity;
    }

    @Override
    public InitiateProcessEntity insertInitiateProcess(CreateProcessParams createProcessParams) {
        // Creation is refused when a record with the caller's id already exists. The thrown
        // WFMessageServiceException wraps a KDBizException naming that id.
        Long processId = createProcessParams.getProcessId();
        InitiateProcessEntity initiateProcessEntity = findById(processId);
        if (initiateProcessEntity != null) {
            throw new WFMessageServiceException(
                new KDBizException(String.format("bizProcess[%s] has exist", processId)),
                WFErrorCode.bizProcessHasExist(), processId);
        }
        // The builder also registers the source system and business type, so that side effect
        // happens only after the duplicate check passes.
        initiateProcessEntity = getInitiateProcessEntity(createProcessParams);
        insert(initiateProcessEntity);
        return initiateProcessEntity;
    }

    private InitiateProcessEntity getInitiateProcessEntity(CreateProcessParams createProcessParams) {
        InitiateProcessEntity initiateProcessEntity = create();
        Long processId = createProcessParams.getProcessId();
        // An empty process id makes the record take a freshly generated long id instead.
        initiateProcessEntity.setId(WfUtils.isEmpty(processId) ? ID.genLongId() : processId);
        // Multi-language fields arrive as maps and are turned into LocaleString values.
        initiateProcessEntity.setName(LocaleString.fromMap(createProcessParams.getName()));
        initiateProcessEntity.setSubject(LocaleString.fromMap(createProcessParams.getSubject()));
        initiateProcessEntity.setEntityNumber(createProcessParams.getEntityNumber());
        initiateProcessEntity.setBillno(createProcessParams.getBillno());
        initiateProcessEntity.setBusinessKey(createProcessParams.getBusinessKey());
        // The entrance bill name is set only when its map has entries; otherwise the field keeps
        // its default.
        if (WfUtils.isNotEmptyForMap(createProcessParams.getEntraBillName())) {
            initiateProcessEntity.setEntraBillName(LocaleString.fromMap(createProcessParams.getEntraBillName()));
        }
        initiateProcessEntity.setActivityName(LocaleString.fromMap(createProcessParams.getActivityName()));
        initiateProcessEntity.setActivityId(createProcessParams.getActivityId());
        initiateProcessEntity.setCurrentTaskId(createProcessParams.getTaskId());
        initiateProcessEntity.setPresentAssignee(LocaleString.fromMap(createProcessParams.getPresentAssignee()));
        initiateProcessEntity.setProAndVersion(createProcessParams.getProAndVersion());
        initiateProcessEntity.setSuspensionState(createProcessParams.getSuspensionState());

        initiateProcessEntity.setActive(createProcessParams.isActive());
        String endType = createProcessParams.getEndType();
        // A missing end type falls back to "10", the same value running executions get.
        initiateProcessEntity.setEndType(WfUtils.isEmpty(endType) ? "10" : endType);

        initiateProcessEntity.setPriorityShow("");
        // The operator becomes the starter, so this record's counters are credited to the
        // operator's id.
        initiateProcessEntity.setStartUserId(createProcessParams.getOperaterId());

        // Bill type is "3&<source>&<biz number>". For example, source "SYS1" and business type
        // number "B01" give "3&SYS1&B01". Unlike the workflow builders, this does not consult the
        // bybillname parameter.
        String billtype = "3" + "&" + createProcessParams.getSource() + "&" + createProcessParams.getBizType()
            .getNumber();
        initiateProcessEntity.setBillType(billtype);
        initiateProcessEntity.setResourceId(createProcessParams.getResourceId());

        // 任务来源 source 及来源系统名 sourceName
        initiateProcessEntity.setSource(createProcessParams.getSource());
        initiateProcessEntity.setSourceName(LocaleString.fromMap(createProcessParams.getSourceName()));
        // Runs while the entity is still being built, so the source registration is saved even if
        // the later insert fails.
        saveSourceAndBizType(createProcessParams);
        // pc端url
        initiateProcessEntity.setUrl(createProcessParams.getUrl());
        // 移动端Url
        String mobileUrl = createProcessParams.getMobileUrl();
        // An empty mobile URL falls back to the PC URL, so both clients get a link.
        initiateProcessEntity.setMobileUrl(WfUtils.isEmpty(mobileUrl) ? createProcessParams.getUrl() : mobileUrl);
        return initiateProcessEntity;
    }

    /**
     * Adds a wf_taskthirdsource row for a (system number, business number) pair that is not yet
     * registered. Any exception is logged and swallowed, so a registration failure never stops
     * process creation.
     */
    private void saveSourceAndBizType(CreateProcessParams createProcessParams) {
        try {
            // 校验&添加第三系统任务来源
            String sysNumber = createProcessParams.getSource();
            BizType bizType = createProcessParams.getBizType();
            QFilter f1 = new QFilter("sysnumber", "=", sysNumber);
            QFilter f2 = new QFilter("biznumber", "=", bizType.getNumber());
            // The pair is matched on both numbers together; the same system with a new business
            // number gets a row of its own.
            boolean exists = QueryServiceHelper.exists("wf_taskthirdsource", new QFilter[] {f1, f2});
            if (!exists) {
                DynamicObject taskThridSource = BusinessDataServiceHelper.newDynamicObject("wf_taskthirdsource");
                taskThridSource.set("sysnumber", sysNumber);
                taskThridSource.set("sysname", createProcessParams.getSourceName());
                taskThridSource.set("biznumber", bizType.getNumber());
                taskThridSource.set("bizname", bizType.getName());
                SaveServiceHelper.save(new DynamicObject[] {taskThridSource});
            }
        } catch (Exception e) {
            logger.error(String.format("query&insert %s occur error, errorInfo[%s]", "wf_taskthirdsource",
                WfUtils.getExceptionStacktrace(e)));
        }
    }

    @Override
    public void updateInitiateProcess(ExecutionEntity executionEntity) {
        // Running executions key the record by process instance id.
        Map<String, AttributeModifyRecord> attributesModifyRecords = executionEntity.getAttributesModifyRecords();
        updateProcessProperties(executionEntity.getProcessInstanceId(), attributesModifyRecords);
    }

    @Override
    public void updateInitiateProcess(HistoricProcessInstanceEntity historicProcessInstanceEntity) {
        Map<String, AttributeModifyRecord> attributesModifyRecords =
            historicProcessInstanceEntity.getAttributesModifyRecords();
        // Historic instances key it by their own id, which is expected to equal the process
        // instance id used when the record was inserted.
        updateProcessProperties(historicProcessInstanceEntity.getId(), attributesModifyRecords);
    }

    /**
     * Loads the record, or backfills it when it is missing, then applies every change record and
     * saves through update(). update() in turn checks the entity's own change records for an
     * active transition.
     */
    private void updateProcessProperties(Long processInstanceId,
        Map<String, AttributeModifyRecord> attributesModifyRecords) {
        InitiateProcessEntity initiateProcessEntity = findById(processInstanceId);
        if (initiateProcessEntity == null) {
            initiateProcessEntity = insertInitiateProcessByHistoryWFPorcess(processInstanceId);
            // When neither a historic instance nor a process-instance execution exists, the
            // changes are dropped without an error.
            if (initiateProcessEntity == null) {
                return;
            }
        }
        Set<Map.Entry<String, AttributeModifyRecord>> entries = attributesModifyRecords.entrySet();
        for (Map.Entry<String, AttributeModifyRecord> entry : entries) {
            AttributeModifyRecord attribute = entry.getValue();
            // The active flag goes through its typed setter and skips the raw property write
            // below.
            if ("active".equals(attribute.getAttributeName())) {
                initiateProcessEntity.setActive((boolean)attribute.getNewValue());
                continue;
            }
            DynamicObject initiateProcessData = initiateProcessEntity.getDynamicObject();
            // Every other change is written under its map key as a property name with the new
            // value unchanged, so each key must be a property of wf_myinitiateprocess.
            initiateProcessData.set(entry.getKey(), attribute.getNewValue());
        }
        this.update(initiateProcessEntity);
    }

    //查不到发起流程记录时,根据历史流程或进行中流程补录
    private InitiateProcessEntity insertInitiateProcessByHistoryWFPorcess(Long processInstanceId) {
        InitiateProcessEntity initiateProcessEntity = null;
        // The command context supplies the historic and execution managers; a missing historic
        // instance yields null, meaning no record.
        CommandContext commandContext = Context.getCommandContext();
        HistoricProcessInstanceEntity historicProcessInstanceEntity =
            commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        if (historicProcessInstanceEntity == null) {
            return initiateProcessEntity;
        }
        Date endTime = historicProcessInstanceEntity.getEndTime();
        // A set end time marks an ended process, which gets an inactive record and counts under
        // applyednew.
        if (endTime != null) { //已结束流程
            initiateProcessEntity = getInitiateProcessEntity(historicProcessInstanceEntity);
            this.insert(initiateProcessEntity);
            initiateProcessEntity.setCreatorId(historicProcessInstanceEntity.getCreatorId());
            initiateProcessEntity.setCreateDate(historicProcessInstanceEntity.getCreateDate());
        } else { //进行中流程
            List<ExecutionEntity> executionEntities =
                commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
            // Of the child executions, the first of process-instance type supplies the data; if
            // there is none, no record is created.
            ExecutionEntity executionEntity =
                executionEntities.stream().filter(item -> item.isProcessInstanceType()).findFirst().orElse(null);
            if (executionEntity == null) {
                return initiateProcessEntity;
            }
            initiateProcessEntity = getInitiateProcessEntity(executionEntity);
            this.insert(initiateProcessEntity);
            initiateProcessEntity.setCreatorId(executionEntity.getCreatorId());
            initiateProcessEntity.setCreateDate(executionEntity.getCreateDate());
        }
        return initiateProcessEntity;
    }

    @Override
    public InitiateProcessEntity updateInitiateProcess(UpdateProcessParams updateProcessParams) {
        // An unknown process id yields null instead of an exception, and nothing is saved.
        InitiateProcessEntity initiateProcessEntity = updateProcessProperties(updateProcessParams);
        if (initiateProcessEntity != null) {
            this.update(initiateProcessEntity);
        }
        return initiateProcessEntity;
    }

    private InitiateProcessEntity updateProcessProperties(UpdateProcessParams updateProcessParams) {
        Long processId = updateProcessParams.getProcessId();
        InitiateProcessEntity initiateProcessEntity = findById(processId);
        if (initiateProcessEntity == null) {
            return null;
        }
        // Each field is overwritten only when the caller sends a non-empty map or non-null value,
        // so partial updates keep the stored values.
        if (WfUtils.isNotEmptyForMap(updateProcessParams.getName())) {
            initiateProcessEntity.setName(LocaleString.fromMap(updateProcessParams.getName()));
        }
        if (WfUtils.isNotEmptyForMap(updateProcessParams.getSubject())) {
            initiateProcessEntity.setSubject(LocaleString.fromMap(updateProcessParams.getSubject()));
        }
        if (updateProcessParams.getActivityId() != null) {
            initiateProcessEntity.setActivityId(updateProcessParams.getActivityId());
        }
        if (WfUtils.isNotEmptyForMap(updateProcessParams.getActivityName())) {
            initiateProcessEntity.setActivityName(LocaleString.fromMap(updateProcessParams.getActivityName()));
        }
        if (updateProcessParams.getTaskId() != null) {
            initiateProcessEntity.setCurrentTaskId(updateProcessParams.getTaskId());
        }
        if (WfUtils.isNotEmptyForMap(updateProcessParams.getPresentAssignee())) {
            initiateProcessEntity.setPresentAssignee(LocaleString.fromMap(updateProcessParams.getPresentAssignee()));
        }
        if(updateProcessParams.getSuspensionState() != null){
            initiateProcessEntity.setSuspensionState(updateProcessParams.getSuspensionState());
        }
        if(updateProcessParams.getProAndVersion() != null){
            initiateProcessEntity.setProAndVersion(updateProcessParams.getProAndVersion());
        }

        boolean active = updateProcessParams.isActive();
        // Only a false flag changes state here: it ends the record and fills end time, end type
        // and durations. A true flag leaves the active flag as stored.
        if (!active) {
            initiateProcessEntity.setActive(updateProcessParams.isActive());
            // End time defaults to now unless the caller supplies one.
            Date endTime = WfUtils.now();
            if (updateProcessParams.getEndTime() != null) {
                endTime = updateProcessParams.getEndTime();
            }
            initiateProcessEntity.setEndTime(endTime);
            if (updateProcessParams.getEndType() != null) {
                initiateProcessEntity.setEndType(updateProcessParams.getEndType());
            }
            // Duration is end time minus create date in milliseconds. For example, created at
            // 10:00:00 and ended at 10:00:05 stores "5000" in both duration fields. A create date
            // must be present.
            long duration = initiateProcessEntity.getEndTime().getTime() - initiateProcessEntity.getCreateDate().getTime();
            initiateProcessEntity.setDurationInMillis(duration + "");
            initiateProcessEntity.setRealDurationInMillis(duration + "");
        }
        return initiateProcessEntity;
    }

    @Override
    public void deleteInitiateProcess(HistoricProcessInstanceEntity historicProcessInstanceEntity) {
        // A missing record is ignored. Otherwise delete() also takes 1 off the matching counter.
        InitiateProcessEntity initiateProcessEntity = findById(historicProcessInstanceEntity.getId());
        if (initiateProcessEntity == null) {
            return;
        }
        delete(initiateProcessEntity);
    }

    @Override
    public void deleteInitiateProcess(DeleteProcessParams deleteProcessParams) {
        InitiateProcessEntity initiateProcessEntity = findById(deleteProcessParams.getProcessId());
        if (initiateProcessEntity == null) {
            return;
        }
        // The same lookup-then-delete steps as the historic overload, keyed by the caller's
        // process id.
        delete(initiateProcessEntity);
    }

    @Override
    public DynamicObjectCollection getMyInitiateProcess(EntityQueryParams entityQueryParams) {
        MainEntityQueryParams mainEntityQueryParams = entityQueryParams.getMainEntityQueryParams();
        String queryFields = mainEntityQueryParams.getQueryALLFields();
        String orderby = mainEntityQueryParams.getOrderBySql();
        QFilter[] qFilters = buildMyInitiateProcessQfilter(entityQueryParams);
        int start = entityQueryParams.getStart();
        int limit = entityQueryParams.getLimit();
        // The DataSet is closed by try-with-resources only after it has been copied into a plain
        // collection, so the result remains usable.
        try (DataSet ds = ORM.create()
            .queryDataSet("algoKey", "wf_myinitiateprocess", queryFields,
                qFilters, orderby, start, limit)) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    @Override
    public Long getMyInitiateProcessCount(EntityQueryParams entityQueryParams) {
        QFilter[] qFilters = buildMyInitiateProcessQfilter(entityQueryParams);
        // Uses the same filter builder as the page query, so the count matches the rows that can
        // be paged through.
        return Long.valueOf(
            ORM.create().count("algoKey-getMyInitateProcessCount", "wf_myinitiateprocess", qFilters));
    }

    /**
     * Filters on creatorid when a user id is given, then adds the caller's filters, and always
     * requires superprocessinstanceid = 0 so that only top-level records match.
     */
    private QFilter[] buildMyInitiateProcessQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList = new ArrayList<>();
        if (entityQueryParams.getUserId() != null) {
            qFilterList.add(new QFilter("creatorid", "=", entityQueryParams.getUserId()));
        }
        List<QFilter> mainQfilter = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if (mainQfilter != null && mainQfilter.size() > 0) {
            qFilterList.addAll(mainQfilter);
        }
        qFilterList.add(new QFilter("superprocessinstanceid", "=", 0));
        return qFilterList.stream().toArray(QFilter[]::new);
    }

    @Override
    public List<Map<String, Object>> getEntityByUser(Long userId, String type) {
        // The type is compared to "toApplyNew" ignoring case; any other value, including null,
        // selects inactive records ("0").
        String active = "toApplyNew".equalsIgnoreCase(type) ? "1" : "0";
        // Builds the localized select expression for the entrance bill name, reading from alias b,
        // the language table, and naming the column entityname.
        String entityNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_myinitiateprocess", "a", "b", "fentrabillname", "entityname", "entrabillname");
        // The left join keeps records that have no row for the current locale. The three
        // placeholders are the locale, the starter id and the active flag, in that order.
        String sql =
            "select distinct " + entityNameSQL + ", a.fentitynumber entitynumber, a.fbilltype billtype,"
                + " a.fbusinesskey businesskey from t_wf_myinitiateprocess a"
                + " left join t_wf_myinitiateprocess_l b on a.fid = b.fid and b.flocaleid = ?"
                + " where a.fstartuserid = ? and a.factive = ?;";
        // The parameter order must match the placeholders: locale id, then user id, then the
        // "1"/"0" flag.
        Object[] params = {RequestContext.get().getLang().toString(), userId, active};
        return WfUtils.getEntityProperties(sql, params);
    }
}
