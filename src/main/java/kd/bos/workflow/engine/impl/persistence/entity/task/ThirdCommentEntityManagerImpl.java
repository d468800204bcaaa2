/*
 * Stores third-party to-do operation records under entity "wf_trdhicomment" and fills in their
 * blank fields before each write. insert and batchInsert take the business identify key, result
 * name, activity name and back-to-back vote from the process model node of the record's activity,
 * and take the business key and entity number from the task. They then write the row through the
 * inherited insert and, when the event dispatcher is enabled, fire created and initialized events.
 * calculateStep gives the next step number for a process instance from the highest step already
 * stored. findApprovalRecordByAuth loads records and, if a filter plugin is configured for their
 * entity, passes them through it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 三方待办操作记录表 ThirdCommentEntityManagerImpl
 *
 */

public class ThirdCommentEntityManagerImpl extends AbstractEntityManager<ThirdCommentEntity> implements ThirdCommentEntityManager {

    /**
     * Lower bound for step numbering, so calculateStep never returns less than STARTSTEP + 1,
     * which is 10.
     */
    public static final int STARTSTEP = 9;//起始步骤

    protected CachedEntityMatcher<CommentEntity> commentsByTaskIdMatcher = new CommentsByTaskIdMatcher();
    private Log logger = LogFactory.getLog(getClass());

    public ThirdCommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * 创建内存对象
     */
    @Override
    public ThirdCommentEntity create() {
        return new ThirdCommentEntityImpl();
    }

    /**
     * 根据数据库查询创建内存对象
     */
    @Override
    public ThirdCommentEntity create(DynamicObject dynamicObject) {
        return new ThirdCommentEntityImpl(dynamicObject);
    }

    /**
     * 对象对应实体id
     */
    @Override
    public String getEntityName() {
        return "wf_trdhicomment";
    }

    /**
     * 对象需要查询的字段
     */
    @Override
    public String getSelectFields() {
        // Default column list for queries; findApprovalRecordByAuth appends richTextMessage to it,
        // so that column is loaded only there.
        return "id,type,userId,taskId,processInstanceId,activityId,message,resultNumber,resultName,time,assignee,decisionType,groupId,backToBack,activityName,subactivityname,entityNumber,businessKey,ownerId,source,sourcename,bizidentifykey,step,usernameformatter,terminalway,assignorname,sourcesystem,sourceapp,ispublic,subprocessinstanceid,signature";
    }

    /**
     * Fills blank fields from the process model and the task, writes the record, then dispatches
     * entity events. Any value already set on the entity is kept.
     */
    @Override
    public void insert(ThirdCommentEntity trdCommentEntity) {
        CommandContext commandContext = Context.getCommandContext();
        Long proinstId = trdCommentEntity.getProcessInstanceId();
        // If no historic instance is found, none of the model-based filling runs, but the
        // task-based filling below still does.
        HistoricProcessInstanceEntity proInstEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(proinstId);
        if (proInstEntity != null) {
            Long proDefId = proInstEntity.getProcessDefinitionId();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(proDefId, proinstId);
            // flowNode may be null when the activity id is not in the model; every later use
            // checks for null or uses instanceof.
            FlowElement flowNode = bpmnModel.getMainProcess().getFlowElement(trdCommentEntity.getActivityId(), true);
            // Only user-task nodes supply a business identify key and decision options here; a key
            // already set on the entity is not replaced.
            if (flowNode instanceof UserTask) {
                String bizIdentifyKey = flowNode.getBizIdentifyKey();
                if (WfUtils.isNotEmpty(bizIdentifyKey) && WfUtils.isEmpty(trdCommentEntity.getBizIdentifyKey())) {
                    trdCommentEntity.setBizIdentifyKey(bizIdentifyKey);
                }

                String resultNumber = trdCommentEntity.getResultNumber();
                String resultName = trdCommentEntity.getResultName();
                // A result name is derived only when it is empty. The first option whose number
                // equals resultNumber, ignoring case, supplies a localized name, so "Consent"
                // matches an option numbered "consent". If no option matches, the name stays
                // empty.
                if (WfUtils.isEmpty(resultName)) {
                    List<DecisionOption> options = flowNode.getDecisionOptions();
                    for (DecisionOption opt : options) {
                        if (StringUtils.equalsIgnoreCase(resultNumber, opt.getNumber())) {
                            String designMultiKey = BpmnModelUtil.getDecisionNameMultiKey(flowNode.getId(), opt.getId());
                            ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(proinstId, designMultiKey, opt.getName());
                            trdCommentEntity.setResultName(decisionName);
                            break;
                        }
                    }
                }
            }

            String actId = trdCommentEntity.getActivityId();
            if (WfUtils.isNotEmpty(actId) && WfUtils.isEmpty(trdCommentEntity.getActivityName())) {
                String multiKey = BpmnModelUtil.getActivityNameMultiKey(actId);
                // With no matching node, an empty string is passed as the default name for the
                // multi-language lookup.
                trdCommentEntity.setActivityName(BpmnModelUtil.getMultiLangFieldValue(proinstId, multiKey, flowNode == null ? ""
                        : flowNode.getName()));
            }

            // instanceof is false for a null node, so this branch needs no separate null check.
            if (flowNode instanceof YunzhijiaTask && WfUtils.isNullObject(trdCommentEntity.getBackToBack())) {
                YunzhijiaTask yzjTask = (YunzhijiaTask) flowNode;
                trdCommentEntity.setBackToBack(yzjTask.getBackToBackVote());
            }
        }

        // The task is read only when a task id exists and at least one of business key or entity
        // number is blank, which skips the lookup when both are set.
        if (WfUtils.isNotEmpty(trdCommentEntity.getTaskId()) && (WfUtils.isEmpty(trdCommentEntity.getBusinessKey())
                || WfUtils.isEmpty(trdCommentEntity.getEntityNumber()))) {
            TaskEntity task = this.getTaskEntityManager().findById(trdCommentEntity.getTaskId());
            if (task != null) {
                if (WfUtils.isEmpty(trdCommentEntity.getBusinessKey())) {
                    trdCommentEntity.setBusinessKey(task.getBusinessKey());
                }

                if (WfUtils.isEmpty(trdCommentEntity.getEntityNumber())) {
                    trdCommentEntity.setEntityNumber(task.getEntityNumber());
                }
            }
        }

        // The row is written before any event fires, so listeners receive an entity that is
        // already stored.
        this.insert(trdCommentEntity, false);
        if (this.getEventDispatcher().isEnabled()) {
            // The definition id comes from the runtime execution; if no execution is found for the
            // instance, both events carry a null definition id.
            Long processDefinitionId = null;
            Long processInstanceId = trdCommentEntity.getProcessInstanceId();
            if (trdCommentEntity.getProcessInstanceId() != null) {
                ExecutionEntity process = this.getExecutionEntityManager().findById(trdCommentEntity.getProcessInstanceId());
                if (process != null) {
                    processDefinitionId = process.getProcessDefinitionId();
                }
            }

            // CREATED is dispatched before INITIALIZED, and the process instance id is passed both
            // as the execution id and as the instance id.
            this.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, trdCommentEntity,
                    processInstanceId, processInstanceId, processDefinitionId));
            this.getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED, trdCommentEntity,
                            processInstanceId, processInstanceId, processDefinitionId));
        }
    }

    /**
     * Batch form of insert. It replaces per-record lookups with at most two IN queries, one on
     * wf_hiprocinst and one on wf_task, then fills and writes each entity in list order.
     */
    @Override
    public void batchInsert(List<ThirdCommentEntity> ThirdCommentEntities) {
        List<Long> proinstIds = new ArrayList<>(ThirdCommentEntities.size());
        List<Long> taskIds = new ArrayList<>(ThirdCommentEntities.size());
        for (ThirdCommentEntity thirdCommentEntity : ThirdCommentEntities) {
            if (thirdCommentEntity.getProcessInstanceId() != null) {
                proinstIds.add(thirdCommentEntity.getProcessInstanceId());
            }
            if (thirdCommentEntity.getTaskId() != null) {
                taskIds.add(thirdCommentEntity.getTaskId());
            }
        }

        // 流程实例id -> 流程实例
        Map<Long, DynamicObject> id2HistoricProcessInstanceDynObjMap = new HashMap<>(proinstIds.size());
        // The query runs only when at least one id was collected, so no IN filter is built with an
        // empty list.
        if (proinstIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", proinstIds);
            DynamicObjectCollection historicProcessInstanceDoc = QueryServiceHelper.query("wf_hiprocinst", "id,processdefinitionid", new QFilter[]{qFilter});
            if (WfUtils.isNotEmptyForCollection(historicProcessInstanceDoc)) {
                // Rows are keyed by id; duplicate ids in the input lead to a single query match
                // and one map entry.
                historicProcessInstanceDoc.forEach(e -> id2HistoricProcessInstanceDynObjMap.put(e.getLong("id"), e));
            }
        }

        // 任务id -> 任务
        Map<Long, DynamicObject> id2TaskDynObjMap = new HashMap<>(taskIds.size());
        if (taskIds.size() > 0) {
            DynamicObjectCollection taskDoc = QueryServiceHelper.query("wf_task", "id,businesskey,entitynumber", new QFilter[]{new QFilter("id", "in", taskIds)});
            if (WfUtils.isNotEmptyForCollection(taskDoc)) {
                taskDoc.forEach(e -> id2TaskDynObjMap.put(e.getLong("id"), e));
            }
        }

        for (ThirdCommentEntity trdCommentEntity : ThirdCommentEntities) {
            Long proinstId = trdCommentEntity.getProcessInstanceId();
            // A record with a null process instance id finds nothing in the map and skips the
            // model filling.
            DynamicObject proInstEntity = id2HistoricProcessInstanceDynObjMap.get(proinstId);
            if (proInstEntity != null) {
                long proDefId = proInstEntity.getLong("processdefinitionid");
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(proDefId, proinstId);

                // Unlike single insert, this path checks for a null model and tests the node's
                // type string with instanceofUserTask instead of using instanceof.
                if (bpmnModel != null) {
                    FlowElement flowNode = bpmnModel.getMainProcess().getFlowElement(trdCommentEntity.getActivityId(), true);
                    if (flowNode != null && BpmnModelUtil.instanceofUserTask(flowNode.getType())) {
                        String bizIdentifyKey = flowNode.getBizIdentifyKey();
                        if (WfUtils.isNotEmpty(bizIdentifyKey) && WfUtils.isEmpty(trdCommentEntity.getBizIdentifyKey())) {
                            trdCommentEntity.setBizIdentifyKey(bizIdentifyKey);
                        }

                        String resultNumber = trdCommentEntity.getResultNumber();
                        String resultName = trdCommentEntity.getResultName();
                        if (WfUtils.isEmpty(resultName)) {
                            List<DecisionOption> options = flowNode.getDecisionOptions();
                            for (DecisionOption decisionOption : options) {
                                if (StringUtils.equalsIgnoreCase(resultNumber, decisionOption.getNumber())) {
                                    String designMultiKey = BpmnModelUtil.getDecisionNameMultiKey(flowNode.getId(), decisionOption.getId());
                                    ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(proinstId, designMultiKey, decisionOption.getName());
                                    trdCommentEntity.setResultName(decisionName);
                                    break;
                                }
                            }
                        }
                    }

                    // Runs for any found node, or with an empty default name when the node is
                    // null, as long as the activity id is set and the activity name is blank.
                    String actId = trdCommentEntity.getActivityId();
                    if (WfUtils.isNotEmpty(actId) && WfUtils.isEmpty(trdCommentEntity.getActivityName())) {
                        String multiKey = BpmnModelUtil.getActivityNameMultiKey(actId);
                        trdCommentEntity.setActivityName(BpmnModelUtil.getMultiLangFieldValue(proinstId, multiKey, flowNode == null ? ""
                                : flowNode.getName()));
                    }

                    if (flowNode instanceof YunzhijiaTask && WfUtils.isNullObject(trdCommentEntity.getBackToBack())) {
                        YunzhijiaTask yzjTask = (YunzhijiaTask) flowNode;
                        trdCommentEntity.setBackToBack(yzjTask.getBackToBackVote());
                    }
                }
            }

            // The task row is used whenever a task id is present, unlike single insert, which
            // looks it up only when a field is blank; existing values are still kept.
            if (WfUtils.isNotEmpty(trdCommentEntity.getTaskId())) {
                DynamicObject task = id2TaskDynObjMap.get(trdCommentEntity.getTaskId());
                if (task != null) {
                    if (WfUtils.isEmpty(trdCommentEntity.getBusinessKey())) {
                        trdCommentEntity.setBusinessKey(task.getString("businesskey"));
                    }

                    if (WfUtils.isEmpty(trdCommentEntity.getEntityNumber())) {
                        trdCommentEntity.setEntityNumber(task.getString("entitynumber"));
                    }
                }
            }

            // Each record is written in turn, with all lookups already completed before the first
            // write.
            this.insert(trdCommentEntity, false);
        }

        // Events are dispatched only for a one-element list; larger batches and empty lists fire
        // none.
        if (ThirdCommentEntities.size() == 1) {
            ThirdCommentEntity trdCommentEntity = ThirdCommentEntities.get(0);
            if (this.getEventDispatcher().isEnabled()) {
                Long processDefinitionId = null;
                Long processInstanceId = trdCommentEntity.getProcessInstanceId();
                if (trdCommentEntity.getProcessInstanceId() != null) {
                    ExecutionEntity process = this.getExecutionEntityManager().findById(trdCommentEntity.getProcessInstanceId());
                    if (process != null) {
                        processDefinitionId = process.getProcessDefinitionId();
                    }
                }

                this.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, trdCommentEntity,
                        processInstanceId, processInstanceId, processDefinitionId));
                this.getEventDispatcher()
                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED, trdCommentEntity,
                                processInstanceId, processInstanceId, processDefinitionId));
            }
        }
    }

    /**
     * Updates each entity in turn with the inherited update, passing true; no fields are filled in
     * on this path.
     */
    @Override
    public void batchUpdate(List<ThirdCommentEntity> ThirdCommentEntities) {
        for (ThirdCommentEntity thirdCommentEntity : ThirdCommentEntities) {
            update(thirdCommentEntity, true);
        }
    }

    /**
     * Reads the stored steps for the instance in descending order and looks only at the first row,
     * which holds the maximum. It returns one more than the larger of that value and STARTSTEP.
     * For example, stored steps 12 and 11 give max(9, 12) + 1 = 13. A stored 5 gives max(9, 5) + 1
     * = 10, and no rows also give 10.
     */
    @Override
    public int calculateStep(Long processInstanceId) {
        int step = STARTSTEP;
        String sql = "SELECT fstep FROM t_wf_trdhicomment WHERE fprocinstid = ? ORDER BY fstep DESC";
        Object[] params = {processInstanceId};
        // try-with-resources closes the DataSet even though only one row is read.
        try (DataSet ds = DB.queryDataSet("wf.calculateStep", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                step = Math.max(step, row.getInteger("fstep"));
            }
        }
        return step + 1;
    }

    @Override
    public Class<? extends ThirdCommentEntity> getManagedEntityClass() {
        return ThirdCommentEntityImpl.class;
    }

    /**
     * 根据权限过滤审批记录
     */
    @Override
    public List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy) {
        List<ThirdCommentEntity> comments = this.findByQueryFilters(qfs, getSelectFields() + "," + "richTextMessage", orderBy);
        logger.info("ThirdCommentEntityManagerImpl.findApprovalRecordByAuth comments："+comments);
        if (comments == null) {
            return null;
        }
        if (comments.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<CommentEntity> res;
        CommentEntity comment = comments.get(0);
        String entityNumber = comment.getEntityNumber();
        String plugin = fetchPlugin(entityNumber);
        logger.info("ThirdCommentEntityManagerImpl.findApprovalRecordByAuth plugin："+plugin);
        if (StringUtils.isBlank(plugin)) {
            return new ArrayList<>(comments);
        }
        // The list goes to the plugin through the external-interface caller, and its return value
        // is cast unchecked to the result list.
        Object o = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FILTERAPPROVALRECORDBYAUTH, plugin, comments);
        logger.info("ThirdCommentEntityManagerImpl.findApprovalRecordByAuth o："+o);
        res = (List<CommentEntity>) o;
        return res;
    }

    /**
     * Resolution order: the workflow configuration plugin first, then the bill subject model's
     * plugin field. A blank entity number, or no plugin found in either place, yields "", which
     * the caller treats as no plugin.
     */
    private String fetchPlugin(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return "";
        }
        String plugin = WfConfigurationUtil.fetchFilterApprovalRecordPlugin(entityNumber);
        if (StringUtils.isNotBlank(plugin)) {
            return plugin;
        }
        return fetchPluginByBillSubjectModel(entityNumber);
    }

    /**
     * Reads one wf_billsubjectmodel row for the entity number; a missing row or an empty plugin
     * field both return "".
     */
    private String fetchPluginByBillSubjectModel(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return "";
        }
        QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_billsubjectmodel", "id,filterapprovalrecordplg",
                qFilter.toArray());
        if (dynamicObject == null) {
            return "";
        }
        String plugin = dynamicObject.getString("filterapprovalrecordplg");
        if (StringUtils.isEmpty(plugin)) {
            return "";
        }
        return plugin;
    }

    /**
     * Deletes every record with the given task id, one at a time through the inherited delete with
     * true; a null or empty result deletes nothing.
     */
    @Override
    public void delete(Long taskId) {
        List<ThirdCommentEntity> thirdCommentEntities = this.findByQueryFilters(new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (thirdCommentEntities != null && !thirdCommentEntities.isEmpty()) {
            for (ThirdCommentEntity thirdCommentEntity : thirdCommentEntities) {
                this.delete(thirdCommentEntity, true);
            }
        }
    }
}
