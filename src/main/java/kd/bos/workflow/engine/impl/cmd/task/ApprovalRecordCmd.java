/*
 * Assembles the approval history for one workflow process instance, or for a business key when no
 * instance is known, as a list of step groups that each hold record items. execute resolves the
 * instance and scans the main process model for add-sign messages and node types. It then merges
 * finished comments (standard, plus third-party when configured), open task participants, running
 * call activities and open RPA tasks into one item list. formatData folds that list into groups
 * and fills in names, avatars, transfer text and consultation flags. Node-type plugins may then
 * rewrite each group's children.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.impl.util.TrdDataSourceProcessUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 查询某流程实例的审批记录
 */
public class ApprovalRecordCmd implements Command<List<IApprovalRecordGroup>> {

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Type value for consultation entries: createApprovalRecordItems drops comments of this type,
     * getCurrentApprovalItems skips participants of it, and setAutoCoordinateValue looks for
     * admin-owned participants and comments of it.
     */
    public static final String COORDINATE = "coordinate";

    /**
     * Lower-case marker searched for in a lower-cased activity id; an open task on a matching node
     * shows a pending-assignment result instead of its handle state.
     */
    private static final String SSCAPPROVE = "sscapprove";

    /**
     * Scene value under which getChildren keeps every child's activity name instead of blanking
     * repeated names.
     */
    public static final String SCENE_API = "scene_api";

    /**
     * Marks a task that has recorded manual-suspension durations; it serves as state key, handle
     * state and group decision type, and in formatData a group with this decision type takes the
     * item's activity name when isNewApprovalRecord is set.
     */
    private static final String MANUALSUSPENDED = "manualSuspended";

    /**
     * Only the four-argument constructor sets procDefId and endType; both are copied onto each
     * built item, procDefId as a string that is empty when the id is empty.
     */
    protected Long procDefId;
    /**
     * May be empty on entry; initProcessProcinstId can replace it with the instance found for the
     * business key, and later queries filter on the resulting value.
     */
    protected Long processInstanceId;
    protected String businesskey;
    protected String endType;
    /**
     * Task ids, as strings, shared between record builders: createApprovalRecordItems adds the
     * parent of each Yunzhijia child comment and removes an id once a comment of that task
     * arrives, and getCurrentApprovalItems adds every open top-level task id.
     */
    private Set<String> groups = new HashSet<>();

    /**
     * Null unless a constructor with a task id is used; when non-empty, execute treats the items
     * whose task id equals it, ignoring case, as the current node's items.
     */
    private String curTaskId = null;

    /**
     * Only affects formatData: with a manual-suspension group decision, the group then carries the
     * item's activity name.
     */
    private Boolean isNewApprovalRecord = false;

    /**
     * Items of the current node, filled in execute before formatData runs; getChildren attaches
     * them to each item only while that item's format plugin runs.
     */
    private List<IApprovalRecordItem> curNodeApprovalItems = new ArrayList<>();

    /**
     * 节点id + 语言 -> 加签信息
     */
    private Map<String, String> addSignMsgInfos = new HashMap<>();
    /**
     * Cache of consultation visibility keyed as taskId + "," + userId and holding a Boolean, so
     * each task and user pair is checked once per command.
     */
    private Map<String, Object> showCoordinates = new HashMap<>();
    /**
     * Set only by the scene constructor and compared with SCENE_API in getChildren.
     */
    private String scene;

    /**
     * Set by initBpmnModelInfo when the main process has a CallActivity or an RPATask element;
     * execute queries running call activities or open RPA tasks only when the matching flag is on.
     */
    private boolean containCallActivity = false;
    private boolean containRPATask = false;

    /**
     * Captured when the command is built; it decides whose back-to-back subtasks are shown and
     * whose open id is withheld, and getShowCoordinate parses it as a long.
     */
    private String currentUserId = RequestContext.get().getUserId();

    /**
     * Null until isDisplaySetting first reads the configuration, then reused for the rest of the
     * command.
     */
    private Boolean isDisplaySetting = null;

    /**
     * Month/day hour:minute pattern for the short time string; a new SimpleDateFormat is built
     * each time it is used.
     */
    private static final String MMDDHHMM = "MM/dd HH:mm";
    /**
     * Column and result aliases shared by the SQL builders and by the user-info maps that
     * getUserInfos fills and getChildren reads.
     */
    private static final String FTRUESNAME = "ftruename";
    private static final String FMESSAGE = "fmessage";
    private static final String FRESULTNAME = "fresultname";
    private static final String FASSIGNEE = "fassignee";
    private static final String FACTIVITYNAME = "factivityname";
    private static final String SUBACTIVITYNAME = "subactivityname";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";

    private static final String FACTIVITYID = "factivityid";

    private static final String FTASKID = "ftaskid";

    private static final String USERNAME = "username";
    private static final String ACTID = "actid";
    private static final String STATE = "state";
    private static final String TASKID = "taskid";

    private static final String ASSIGNORNAME = "assignorname";

    private static final String FTRUSTNAME = "ftrustname";

    private static final String TRUSTNAME = "trustname";

    private static final String FTRUSTNAMEFORMAT = "ftrustnameformat";

    private static final String TRUSTNAMEFORMAT = "trustnameformat";

    /**
     * Historic variable names read from a Yunzhijia task's parent task to rebuild its vote rule in
     * getYunzhijiaVoteRule.
     */
    private static String[] varnames = {"businessModel", "passPercentage", "passFraction", "showThroughRules", "throughRulesType", "rulesContent", "passType"};

    public static final String BACKTOBAKCK = "1";

    /**
     * 构造方法
     *
     * @param processInstanceId 流程实例id
     * @param businesskey 单据id
     */
    public ApprovalRecordCmd(Long processInstanceId, String businesskey) {
        super();
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
    }

    /**
     * 带流程定义和结束类型
     *
     * @param processInstanceId
     * @param businesskey
     * @param procDefId
     * @param endType
     */
    public ApprovalRecordCmd(Long processInstanceId, String businesskey, Long procDefId, String endType) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.procDefId = procDefId;
        this.endType = endType;
    }

    /**
     * 带场景
     *
     * @param processInstanceId
     * @param businesskey
     * @param curTaskId
     * @param scene
     */
    public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId, String scene) {
        super();
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.scene = scene;
        // An id that WfUtils.isEmpty reports as empty is stored as the empty string.
        this.curTaskId = WfUtils.isEmpty(curTaskId) ? "" : curTaskId;
    }

    /**
     * 构造方法
     * @param processInstanceId
     * @param businesskey
     * @param curTaskId
     */
    public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId) {
        super();
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.curTaskId = curTaskId;
    }

    /**
     * The only constructor that sets isNewApprovalRecord.
     */
    public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
        super();
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.curTaskId = curTaskId;
        this.isNewApprovalRecord = isNewApprovalRecord;
    }
    /**
     * Returns an empty list rather than throwing when the business key is "0" or a KDException
     * escapes, and falls back to third-party comments for the business key when no instance can be
     * resolved. Items are collected in this order: finished comments, open tasks (which may remove
     * finished items of a back-to-back group), running call activities, then open RPA tasks.
     * formatData turns them into groups before the plugins run.
     */
    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
        logger.info("审批记录，businessKey：" + businesskey);
        // A business key of "0" short-circuits before any query.
        if ("0".equals(businesskey)) {
            return Collections.emptyList();
        }
        Long processDefinitionId = 0L;

        try {
            // Fills processInstanceId from the business key when needed; false means no top-level
            // instance exists for the key, or a business flow has no audit flow with the same key.
            boolean success = initProcessProcinstId(commandContext, processDefinitionId);
            if (!success) {
                return getTrdCommentByBusinessKey();
            }
            // The main process of this model drives node lookups, add-sign data and format plugins
            // for the rest of the run.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();

            // 预处理加签信息及节点类型
            initBpmnModelInfo(bpmnModel);
            List<ApprovalRecordItem> itemList = new ArrayList<>();

            // Standard comments of the instance, plus third-party comments when the configuration
            // enables them, with attachments already attached.
            List<ApprovalRecordItem> allApprovalItems = getApprovaledItems(process);
            itemList.addAll(allApprovalItems);

            // Receives itemList itself, not a copy, because a back-to-back subtask removes the
            // finished items of its parent group from it.
            List<ApprovalRecordItem> curTempItems = getCurrentApprovalItems(itemList, process);

            if (containCallActivity) {
                getCurrentCallActivityItems(commandContext, curTempItems);
            }

            if (this.containRPATask) {
                addRPATaskCurrentItems(commandContext, curTempItems);
            }

            // Finished items come first and current ones after; formatData relies on this order to
            // pick each group's decision type from its last item.
            itemList.addAll(curTempItems);

            // Example: with curTaskId "1001", every item whose task id equals "1001" ignoring
            // case, finished or current, becomes a current-node item; with no curTaskId, or no
            // items at all, the open-task, call-activity and RPA items are used instead.
            if (!itemList.isEmpty() && WfUtils.isNotEmpty(curTaskId)) {
                for (ApprovalRecordItem item : itemList) {
                    if (curTaskId.equalsIgnoreCase(item.getTaskId())) {
                        curNodeApprovalItems.add(item);
                    }
                }
            } else {
                curNodeApprovalItems.addAll(curTempItems);
            }

            List<IApprovalRecordGroup> list = formatData(itemList, process);
            logger.debug("list size before format is:" + list.size());

            // A KDException thrown by a plugin is logged and ends the loop, leaving groups already
            // processed rewritten and the rest as formatData built them.
            try {
                // 格式化审批记录插件调用
                Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
                String activityId = null;
                FlowElement element = null;
                for (IApprovalRecordGroup group : list) {
                    // The first child's activity id decides which node type, and so which plugin,
                    // applies to the whole group; groups without an activity id, or whose id is
                    // not in the main process, are left as they are.
                    activityId = group.getChildren().get(0).getActivityId();
                    logger.debug("kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.execute(CommandContext) activityId:" + activityId);
                    if (WfUtils.isEmpty(activityId)) {
                        continue;
                    }
                    element = process.getFlowElement(activityId);
                    if (null == element) {
                        logger.debug("kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.execute(CommandContext) element is null.");
                        continue;
                    }
                    String type = element.getType();
                    logger.debug("kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.execute(CommandContext) type:" + type);

                    // The plugin name comes from the dynamic model configuration for the node
                    // type; when one is set, the list it returns replaces the group's children.
                    String formatter = ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
                    if (WfUtils.isNotEmpty(formatter)) {
                        List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter, group.getChildren());
                        group.setChildren(ret);
                    }
                }
            } catch (KDException e2) {
                logger.info(e2.getStackTraceMessage());
            }

            logger.debug("list size after format is:" + list.size());
            return list;
        } catch (KDException e) {
            logger.warn(e.getStackTraceMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Used when no process instance is resolved: it returns grouped third-party comments only if
     * the configuration enables them and at least one is found, otherwise an empty list.
     * queryApprovalItems filters by business key when processInstanceId is empty and by instance
     * id otherwise, and formatData receives a null process, so no model lookups or plugins run.
     */
    private List<IApprovalRecordGroup> getTrdCommentByBusinessKey() {
        Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();// 是否查询第三方审批记录
        if (showTrdApprovalRecord) {
            List<ApprovalRecordItem> items = new ArrayList<>();
            Map<Long, ApprovalRecordItem> recordMap = new HashMap<>();
            // 先查询第三方记录，用businessKey
            queryApprovalItems(items, recordMap, "T_WF_TRDHICOMMENT", "T_WF_TRDHICOMMENT_L", "thirdComment");
            logger.debug("getTrdCommentByBusinessKey1:" + items.size());
            setAttachmentInfo(items, recordMap);
            if (WfUtils.isNotEmptyForCollection(items)) {
                return formatData(items, null);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Only when a business key is given and processInstanceId is empty does it load top-level
     * historic instances (superprocessinstanceid 0) for the key; each row overwrites the fields,
     * so the row iterated last supplies processInstanceId and the process type. An unknown process
     * type is read from ViewFlowchartUtil, and for a business flow the instance switches to the
     * first audit flow sharing the business key.
     */
    private boolean initProcessProcinstId(CommandContext commandContext , Long processDefinitionId){
        String workFlowType = null;
        if (WfUtils.isNotEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
            QFilter  q1 = new QFilter("businesskey", "=", businesskey);
            QFilter  q2 = new QFilter("superprocessinstanceid", "=", 0);
            Map<Object, DynamicObject> hiprocinsts = BusinessDataServiceHelper.loadFromCache(EntityNumberConstant.getHiProcInstEntityNumber(), "processdefinitionid,processinstanceid,processtype", new QFilter[]{q1,q2}, "createdate");
            // No top-level instance for the key means there is nothing to show from the standard
            // tables.
            if (hiprocinsts == null || hiprocinsts.isEmpty()) {
                return false;
            }
            for (DynamicObject hiprocinst : hiprocinsts.values()) {
                processInstanceId = hiprocinst.getLong("processinstanceid");
                processDefinitionId = hiprocinst.getLong("processdefinitionid");
                workFlowType = hiprocinst.getString("processtype");
            }
        }

        if(WfUtils.isEmpty(workFlowType)){
            workFlowType = ViewFlowchartUtil.getWorkFlowType(processInstanceId, processDefinitionId);
        }
        if (ProcessType.BizFlow.name().equals(workFlowType)) {
            QFilter pFilter = new QFilter("processtype", "=", ProcessType.AuditFlow.name());
            QFilter bFilter = new QFilter("businessKey", "=", businesskey);
            List<HistoricProcessInstanceEntity> hpies = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters( new QFilter[]{pFilter, bFilter});
            // A business flow without a matching audit flow also counts as unresolved.
            if (!CollectionUtil.isNotEmpty(hpies)){
                return false;
            }
            HistoricProcessInstanceEntity historicProcessInstanceEntity = hpies.get(0);
            processInstanceId = historicProcessInstanceEntity.getProcessInstanceId();
            processDefinitionId = historicProcessInstanceEntity.getProcessDefinitionId();

        }
        return true;
    }

    /**
     * Builds a pending item for each CallActivity instance of this process that has no end time. A
     * subprocess in another data source is rendered by its cross-tenant handler, which may return
     * null to drop the item. A local subprocess must still exist in history; its item shows the
     * subprocess name, uses the subprocess id as group and instance id, and is suspended, waiting
     * or approved depending on its execution.
     */
    private void getCurrentCallActivityItems(CommandContext commandContext, List<ApprovalRecordItem> curTempItems) {
        QFilter q1 = new QFilter("activityType", "=", "CallActivity");
        QFilter q2 = new QFilter("processInstanceId", "=", this.processInstanceId);
        QFilter q3 = new QFilter("endTime", "is null", true);
        List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext
            .getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{q1,q2,q3});

        if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
            for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
                ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
                String activityId = historicActivityInstanceEntity.getActivityId();
                approvalRecordItem.setActivityId(activityId);
                Date time = historicActivityInstanceEntity.getCreateDate();
                // Create time is stored three ways: a user-zone string, epoch milliseconds of the
                // user-zone date, and a short MM/dd HH:mm string.
                if (time != null) {
                    approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                    Date userZoneDate = WfUtils.getUserZoneDate(time);
                    approvalRecordItem.setFormatTime(userZoneDate.getTime());
                    approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
                }
                approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName1());
                approvalRecordItem.setCallActivity(true);
                approvalRecordItem.setAddSignMsg(getAddSignMsg(activityId));
                approvalRecordItem.setHandleState("willApproval");
                approvalRecordItem.setNodeType(activityId);
                // A trailing space is appended to the activity name, as formatData does for group
                // names.
                approvalRecordItem.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue() + " ");
                Long subProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();

                // A cross-tenant source recorded for the call's execution decides whether the item
                // is built by a handler or from local history.
                HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil.getTrdDataSourceProcessInfoByCallExecutionId(historicActivityInstanceEntity.getExecutionId(), "parent");
                if (trdSource != null) {
                    approvalRecordItem = CrossTenantInformationHelper.getCrossTenantViewFlowChartHandler(null, trdSource.getSourceType())
                        .getCurrentCrossApprovalRecord(historicActivityInstanceEntity, approvalRecordItem, trdSource);
                    if (approvalRecordItem != null) {
                        curTempItems.add(approvalRecordItem);
                        continue;
                    }
                }else if (WfUtils.isNotEmpty(subProcessInstanceId)) {
                    HistoricProcessInstanceEntityManager hisProcessInstanceMgr =
                        commandContext.getHistoricProcessInstanceEntityManager();
                    // A subprocess id with no historic instance in this data source is skipped.
                    if (!hisProcessInstanceMgr.exist(subProcessInstanceId)) {
                        continue;
                    }
                    // The subprocess's main-process name becomes the item's message.
                    BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(subProcessInstanceId);

                    approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
                    approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));

                    // 获取子流程当前信息
                    ExecutionEntity executionEntity =
                        commandContext.getExecutionEntityManager().findById(subProcessInstanceId);
                    // A live execution with suspension state "2" is shown as suspended and any
                    // other live execution waits; with no execution the item is shown as approved.
                    if (executionEntity != null) {
                        // 子流程已挂起
                        if ("2".equals(executionEntity.getSuspensionState())) {
                            approvalRecordItem.setResult(getState("suspended"));
                        } else {
                            approvalRecordItem.setDecisionType("wait");
                        }
                    } else {
                        approvalRecordItem.setResult(getState("approved"));
                    }
                    approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
                    curTempItems.add(approvalRecordItem);
                }
            }
        }
    }

    /**
     * 添加RPA任务节点当前审批信息
     *
     * @param commandContext
     * @param curTempItems
     */
    private void addRPATaskCurrentItems(CommandContext commandContext, List<ApprovalRecordItem> curTempItems) {
        QFilter[] filters = new QFilter[]{
            new QFilter("processInstanceId", "=", this.processInstanceId)
            , new QFilter("activityType", "=", "RPATask")
            , new QFilter("endTime", "is null", null)};

        String sort = String.format("%s ASC", "createDate");
        List<HistoricActivityInstanceEntity> actInsts = commandContext
            .getHistoricActivityInstanceEntityManager().findByQueryFilters(filters, null, sort);

        if(actInsts.isEmpty()) {
            return;
        }

        for(HistoricActivityInstanceEntity actInst : actInsts) {
            ApprovalRecordItem item = new ApprovalRecordItem();

            item.setGroup(String.valueOf(actInst.getId()));
            item.setActivityId(actInst.getActivityId());
            item.setActivityName(actInst.getActivityName().getLocaleValue());
            item.setTime(WfUtils.parseToUserZoneDateString(actInst.getCreateDate()));
            item.setMessage(RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());

            item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());

            curTempItems.add(item);
        }
        return;
    }

    /**
     * 初始化一些预处理信息
     * 
     * @param bpmnModel
     */
    private void initBpmnModelInfo(BpmnModel bpmnModel) {
        List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
        if (flowElementList == null || flowElementList.isEmpty()) {
            return;
        }
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof AuditTask) {
                AuditTask auditTask = (AuditTask)flowElement;
                Map<String, String> addSignMsg = auditTask.getAddSignMsg();
                if (addSignMsg != null) {
                    for (Map.Entry<String, String> entry : addSignMsg.entrySet()) {
                        addSignMsgInfos.put(auditTask.getId() + entry.getKey(), entry.getValue());
                    }
                }
            }
            // CallActivity is recognised by its type string and then cast, whereas AuditTask is
            // matched with instanceof.
            if ("CallActivity".equals(flowElement.getType())) {
                containCallActivity = true;
                CallActivity callActivity = (CallActivity)flowElement;
                Map<String, String> addSignMsg = callActivity.getAddSignMsg();
                if (addSignMsg != null) {
                    for (Map.Entry<String, String> entry : addSignMsg.entrySet()) {
                        addSignMsgInfos.put(callActivity.getId() + entry.getKey(), entry.getValue());
                    }
                }
            }
            if("RPATask".equals(flowElement.getType())){
                containRPATask = true;
            }
        }
    }

    /**
     * 格式化审批记录数据
     * 
     * @param items
     * @param process
     * @return
     */
    public List<IApprovalRecordGroup> formatData(List<ApprovalRecordItem> items, kd.bos.workflow.bpmn.model.Process process) {
        List<IApprovalRecordGroup> approvalRecordItems = new ArrayList<>();
        List<IApprovalRecordItem> children;
        if (WfUtils.isNotEmptyForCollection(items)) {
            boolean canContinue;
            String groupId;
            Set<String> groupIds = new HashSet<>(items.size());
            ApprovalRecordItem item;
            int size = items.size();
            Map<Long, Map<String, String>> userInfos = new HashMap<>();
            // User details for every user and owner id are fetched together once and shared by all
            // groups.
            getUserInfos(items,userInfos);
            for (int i = size - 1; i >= 0; i--) {
                item = items.get(i);
                canContinue = getCanContinue(item, items);

                if (canContinue) {
                    continue;
                }
                groupId = item.getGroup();
                if (groupIds.add(groupId)) {
                    ApprovalRecordGroup approvalRecordGroup = new ApprovalRecordGroup();
                    approvalRecordGroup.setGroup(item.getGroup());
                    String groupDecisionType = item.getGroupDecisionType();
                    // Without a group decision type the item's own decision type is used.
                    if (WfUtils.isEmpty(groupDecisionType)) {
                        /* 没有组决策类型时使用记录自身的决策类型 */
                        approvalRecordGroup.setGroupDecisionType(item.getDecisionType());
                    } else {
                        approvalRecordGroup.setGroupDecisionType(groupDecisionType);
                        if(MANUALSUSPENDED.equals(groupDecisionType) && isNewApprovalRecord){
                            approvalRecordGroup.setActivityName(item.getActivityName());
                        }
                    }
                    children = new ArrayList<>();
                    // An activity id containing "CallActivity" makes a group holding just this
                    // item, formatted by the parent process plugin instead of getChildren.
                    if (item.getActivityId() != null && item.getActivityId().contains("CallActivity")) {
                        children.add(item);
                        approvalRecordGroup.setCallActivity(Boolean.TRUE);
                        // 调用父流程插件,进行格式化审批记录
                        FlowRecordUtil.executeFormatPlugin(process, item);
                    } else {
                        children = getChildren(groupId, items, process, userInfos);
                    }
                    // The node of the first child decides group-level extras: a Yunzhijia task
                    // becomes a countersign group ("huiqian") with its name and vote rule, an
                    // SSCApprove node gets its name, and any AuditTask with add-sign messages
                    // stores them as one LocaleString text. With a null process, as for
                    // third-party-only records, none of this applies.
                    if (CollectionUtil.isNotEmpty(children) && process != null) {
                        String actId = children.get(0).getActivityId();
                        Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
                        if (element != null && "YunzhijiaTask".equals(element.getType())) {
                            approvalRecordGroup.setGroupType("huiqian");
                            approvalRecordGroup.setActivityName(element.getName() + " ");
                            approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask)element));
                        } else if (element != null && "SSCApprove".equals(element.getType())) {
                            approvalRecordGroup.setActivityName(element.getName() + " ");
                        }
                        if (element instanceof AuditTask) {
                            Map<String, String> addSignMsg = ((AuditTask)element).getAddSignMsg();
                            if(WfUtils.isNotEmptyForMap(addSignMsg)){
                                ILocaleString itemAddSignMsg = LocaleString.fromMap(addSignMsg);
                                approvalRecordGroup.setAddSignMsg(itemAddSignMsg.toString());
                            }
                        }
                    }
                    // A group with more than one item is titled by its node name; a Yunzhijia node
                    // gets its vote rule, and other audit node types except SSCApprove get the
                    // approve-by-anyone label.
                    if (children.size() > 1) {
                        String actId = children.get(0).getActivityId();
                        if (WfUtils.isNotEmpty(actId) && process != null) {
                            Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
                            String elementType = element.getType();
                            approvalRecordGroup.setActivityName(element.getName() + " ");
                            if ("YunzhijiaTask".equals(elementType)) {
                                approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask)element));
                                approvalRecordGroup.setGroupType("huiqian");
                            } else if (BpmnModelUtil.instanceofAuditTask(elementType) && !"SSCApprove".equals(elementType)) {
                                approvalRecordGroup.setThroughRule(WFMultiLangConstants.getApprovalByAnyoneName());
                            }
                        }
                    }
                    // Only waiting groups get the consultation-button check, and in them
                    // third-party comments, when any exist, replace the standard ones.
                    if ("wait".equals(approvalRecordGroup.getGroupDecisionType())) {
                        // 征询节点是否存在点击征询按钮
                        boolean showCoordinate = isShowCoordinate(children);
                        approvalRecordGroup.setShowCoordnate(showCoordinate);
                        excludeStandardComment(children);
                    }
                    approvalRecordGroup.setChildren(children);

                    approvalRecordItems.add(approvalRecordGroup);
                }
            }
            // 设置是否显示自动征询
            setAutoCoordinateValue(approvalRecordItems, groupIds);
            Collections.reverse(approvalRecordItems);
        }

        return approvalRecordItems;
    }

    /**
     * Rebuilds the vote rule of a Yunzhijia countersign from historic variables saved on the
     * parent task of the item's task. The pass type is chosen in order: a passFraction variable
     * gives pass by fraction, else a passType variable gives pass by anyone, else pass by
     * percentage from passPercentage. Display options come from variables when present, otherwise
     * from the node; with no variables the node model alone is used, and a task absent from
     * history gives null.
     */
    private String getYunzhijiaVoteRule(IApprovalRecordItem item, YunzhijiaTask currentNode) {
        String message = null;
        CommandContext commandContext = Context.getCommandContext();
        // The item's task id must be a decimal long string.
        Long taskId = Long.valueOf(item.getTaskId());
        HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        if (null == hitask) {
            return null;
        }
        Map<String, HistoricVariableInstanceEntity> varMap =
            commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(hitask.getParentTaskId(), varnames);
        if (!varMap.isEmpty()) {
            YunzhijiaTask yzjTask = new YunzhijiaTask();
            yzjTask.setBusinessModel(varMap.get("businessModel").getTextValue());
            HistoricVariableInstanceEntity value = varMap.get("passFraction");
            HistoricVariableInstanceEntity valuePassType = varMap.get("passType");
            if (value != null) {
                yzjTask.setPasstype("passByFraction");
                yzjTask.setPassfraction(value.getTextValue());
            } else if (valuePassType != null){
                yzjTask.setPasstype("passByAnyOne");
            }else{
                yzjTask.setPasstype("passByPercent");
                value = varMap.get("passPercentage");
                if (value != null) {
                    yzjTask.setPassPercentage(value.getDoubleValue());
                } else {
                    logger.warn("The variable passPercentage value is null!");
                }
            }
            HistoricVariableInstanceEntity showThroughRulesEntity = varMap.get("showThroughRules");
            HistoricVariableInstanceEntity throughRulesTypeEntity = varMap.get("throughRulesType");
            HistoricVariableInstanceEntity rulesContentEntity = varMap.get("rulesContent");
            boolean isShowThroughRules = showThroughRulesEntity == null ? currentNode.isShowThroughRules()
                : Boolean.parseBoolean(showThroughRulesEntity.getTextValue());
            String throughRulesType =
                throughRulesTypeEntity == null ? currentNode.getThroughRulesType() : throughRulesTypeEntity.getTextValue();
            String rulesContent = rulesContentEntity == null ? currentNode.getRulesContent() : rulesContentEntity.getTextValue();
            yzjTask.setShowThroughRules(isShowThroughRules);
            yzjTask.setThroughRulesType(throughRulesType);
            yzjTask.setRulesContent(rulesContent);

            message = BpmnModelUtil.getYunzhijiaThroughRules(yzjTask, hitask.getProcessInstanceId());
        }else{
            message = BpmnModelUtil.getYunzhijiaThroughRules(currentNode, hitask.getProcessInstanceId());
        }
        return message;
    }

    /**
     * 同时存在标准评论和第三方评论时，只保留第三方评论
     * 
     * @param children
     */
    private void excludeStandardComment(List<IApprovalRecordItem> children) {
        if (CollectionUtil.isNotEmpty(children)) {
            boolean hasTrdComment = false;
            for (IApprovalRecordItem child : children) {
                if ("thirdComment".equals(child.getSource())) {
                    hasTrdComment = true;
                    break;
                }
            }
            if (hasTrdComment) {
                List<IApprovalRecordItem> temp = new ArrayList<>();
                for (IApprovalRecordItem child : children) {
                    if ("thirdComment".equals(child.getSource())) {
                        temp.add(child);
                    }
                }
                children.clear();
                children.addAll(temp);
            }
        } else {
            return;
        }
    }

    /**
     * Sets showAutoCoordinate on each group: true when an admin-owned consultation participant has
     * the group id as task id or parent task id, or an admin-owned consultation comment has that
     * group id. Group ids are parsed as longs for the participant queries, so each must be a
     * decimal long string, and the casts need every element to be an ApprovalRecordGroup, as
     * formatData builds them.
     */
    private void setAutoCoordinateValue(List<IApprovalRecordGroup> approvalRecordItems, Set<String> groupIds) {
        List<Long> groupIdList = new ArrayList<>();
        if (groupIds != null && !groupIds.isEmpty()) {
            for (String id : groupIds) {
                groupIdList.add(Long.valueOf(Long.parseLong(id)));
            }
        }
        Set<String> hasAutoCoordinateGroupIds = new HashSet<>(approvalRecordItems.size());

        QFilter q1 = new QFilter("type", "=", COORDINATE);
        QFilter q2 = new QFilter("ownerid", "=", WfConstanst.ADMIN);
        QFilter q3 = new QFilter(TASKID, "in", groupIdList);
        DynamicObjectCollection dynamicObjects1 =
            QueryServiceHelper.query("wf_participant", "id,taskid", new QFilter[] {q3, q2, q1});
        if (dynamicObjects1 != null && dynamicObjects1.size() > 0) {
            getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects1, TASKID);
        }
        QFilter q4 = new QFilter("parenttaskid", "in", groupIdList);
        DynamicObjectCollection dynamicObjects2 =
            QueryServiceHelper.query("wf_participant", "id,parenttaskid", new QFilter[] {q4, q2, q1});
        if (dynamicObjects2 != null && dynamicObjects2.size() > 0) {
            getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects2, "parenttaskid");
        }

        // 已办的消息评论记录征询
        QFilter q5 = new QFilter("groupid", "in", groupIds);
        // This query filters on the string group ids directly rather than the parsed longs.
        DynamicObjectCollection dynamicObjects3 = QueryServiceHelper.query("wf_hicomment", "id,groupid", new QFilter[] {q2, q1, q5});
        if (dynamicObjects3 != null && dynamicObjects3.size() > 0) {
            getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects3, "groupid");
        }

        for (IApprovalRecordGroup approvalRecordGroup : approvalRecordItems) {
            if (hasAutoCoordinateGroupIds.contains(approvalRecordGroup.getGroup())) {
                ((ApprovalRecordGroup)approvalRecordGroup).setShowAutoCoordinate(Boolean.TRUE);
            } else {
                ((ApprovalRecordGroup)approvalRecordGroup).setShowAutoCoordinate(Boolean.FALSE);
            }
        }
    }

    /**
     * Adds the string value of the given column of each row; the column differs per query but
     * always holds the id matched against group ids.
     */
    private void getAutoCoordinateTaskIds(Set<String> hasAutoCoordinateGroupIds, DynamicObjectCollection dynamicObjects,
        String key) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String groupId = dynamicObject.getString(key);
            hasAutoCoordinateGroupIds.add(groupId);
        }
    }

    /**
     * Returns true as soon as one child is both flagged for consultation by getChildren and still
     * in willApproval state and the cached check for its task and the current user passes; an
     * empty list gives false.
     */
    private boolean isShowCoordinate(List<IApprovalRecordItem> children) {

        if (CollectionUtil.isEmpty(children)) {
            return false;
        }
        boolean coordinate;
        ApprovalRecordItem item;
        boolean showCoordinate = false;
        for (IApprovalRecordItem child : children) {
            item = (ApprovalRecordItem)child;
            coordinate = item.isCoordinate();
            if (!coordinate || !"willApproval".equals(item.getHandleState())) {
                continue;
            }

            showCoordinate = getShowCoordinate(item.getTaskId(), currentUserId);

            if (showCoordinate) {
                break;
            }
        }
        return showCoordinate;
    }

    /**
     * 获取某步骤的审批记录项，按先后顺序记录
     * 
     * @param group
     * @param items
     * @param process
     */
    @Deprecated
    public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items, kd.bos.workflow.bpmn.model.Process process) {
        return getChildren(group, items, process, new HashMap<>(1));
    }

    /**
     * Collects, in list order, the items whose group equals the given id and decorates each:
     * consultation flag, display-format flag, avatar, open id, transfer and delegation text,
     * repeated-name blanking, add-sign messages and the node format plugin. It changes the items
     * it returns, and userInfos must be keyed by user id with the keys getUserInfos writes.
     */
    public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items, kd.bos.workflow.bpmn.model.Process process,
        Map<Long, Map<String, String>> userInfos) {
        List<IApprovalRecordItem> children = new ArrayList<>();
        int i = 0;
        for (ApprovalRecordItem item : items) {
            if (group.equals(item.getGroup())) {
                Long userid = item.getUserId();
                String taskId = item.getTaskId();
                item.setUserStr(userid + "");
                item.setCoordinate(false);
                item.setScene("approvalRecord");

                String uName = "";
                // Only positive user ids are looked up; the consultation flag was reset to false
                // just before, so all other items keep false.
                if (userid != null && userid > 0) {
                    boolean showCoordinate = getShowCoordinate(taskId, currentUserId);
                    item.setCoordinate(showCoordinate);
                    Map<String, String> m = userInfos.get(userid);
                    if (m != null) {
                        if (WfUtils.isNotEmpty(item.getActivityId()) && process!=null) {
                            UserTask userTask = (UserTask)process.getFlowElement(item.getActivityId());
                            logger.debug("kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.getChildren(String, List<ApprovalRecordItem>, Process) processid:"
                                + processInstanceId + "; activityId:" + item.getActivityId());
                            boolean participantdisplaysetting = false;
                            if (null != userTask && userTask.getParticipant() != null) {
                                participantdisplaysetting = userTask.getParticipant().isDisplaySetting();
                            }
                            // The full user-name format is shown when either the node's
                            // participant setting or the global display setting asks for it.
                            if (participantdisplaysetting || this.isDisplaySetting()) {
                                item.setShowUserNameFormat(true);
                            }
                        }
                        if (StringUtils.isBlank(item.getAvatar())) {
                            item.setAvatar(m.get("imgsrc"));
                        }
                        uName = m.get(FTRUESNAME);
                        // The open id is set only for other users, not for the current user's own
                        // entries.
                        if (userid != null && !currentUserId.equals(userid.toString())) {
                            item.setOpenId(m.get("fopenid"));
                        }
                    }
                }
                // Transfer text applies when the item has an owner and a resolved user name and
                // its task is not a delegation for this user. Example with a transfer label of
                // "to": message "Agree", owner name "A" and user name "B" give "Agree (AtoB)", and
                // in en_US "Agree (A to B)". A matching transfer log row replaces both names with
                // its stored formats.
                if (WfUtils.isNotEmpty(item.getOwnerId()) && WfUtils.isNotEmpty(uName)
                    && !TaskDelegateUtil.isDelegateTask(Long.valueOf(taskId), userid)) {
                    Map<String, String> p = userInfos.get(item.getOwnerId());
                    if (p != null) {
                        if (WfUtils.isNotEmpty(item.getMessage())) {
                            String entrust = WfConfigurationUtil.getTransferName();
                            if ("en_US".equals(Lang.get().toString())) {
                                entrust = " " + entrust + " ";
                            }
                            String usernameFormat = item.getUserNameFormat();
                            ILocaleString userName = WfUtils.findUserName(userid);
                            if (WfUtils.isNotEmpty(usernameFormat)) {
                                userName = new LocaleString(usernameFormat);
                            }

                            // 从转交操作记录表获取名称全格式
                            QFilter filter1 = new QFilter(TASKID, "=", Long.valueOf(item.getTaskId()));
                            QFilter filter2 = new QFilter("type", "=", "transfer");
                            QFilter filter3 = new QFilter("ownerid", "=", item.getOwnerId());
                            QFilter[] filters = new QFilter[] {filter1, filter2, filter3};
                            DynamicObject taskHandleLog =
                                QueryServiceHelper.queryOne("wf_taskhandlelog", "ownerformat,assigneeformat", filters);
                            String truename = p.get(FTRUESNAME);
                            if (taskHandleLog != null && WfUtils.isNotEmpty(taskHandleLog.getString("ownerformat"))) {
                                truename = taskHandleLog.getString("ownerformat");
                                userName = new LocaleString(taskHandleLog.getString("assigneeformat"));
                            }

                            item.setMessage(
                                item.getMessage() + " (" + truename + entrust + (WfUtils.isNotEmpty(userName) ? userName : "") + ')');
                        }
                        item.setShowTransferRecord(true);
                    }
                }
                // For a delegated item, the owner's history participants on the task (excluding
                // consultation) give the delegate ids, and any transfer log for those ids also
                // turns on the transfer-record flag.
                if (item.isDelegate()) {
                    QFilter participantFilter1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
                    QFilter participantFilter2 = new QFilter("ownerid", "=", userid);
                    QFilter participantFilter3 = new QFilter("type", "!=", COORDINATE);
                    QFilter[] participantFilters = new QFilter[] {participantFilter1, participantFilter2, participantFilter3};
                    DynamicObjectCollection participants =
                        QueryServiceHelper.query("wf_hiparticipant", "delegateid", participantFilters);
                    List<Long> delegateIds = new ArrayList<>();
                    for (DynamicObject participant : participants) {
                        delegateIds.add(participant.getLong("delegateid"));
                    }
                    QFilter filter1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
                    // Delegate ids below zero are excluded.
                    QFilter filter2 = new QFilter("delegateid", "in", delegateIds).and(new QFilter("delegateid", ">=", 0L));
                    QFilter filter3 = new QFilter("type", "=", "transfer");
                    QFilter[] filters = new QFilter[] {filter1, filter2, filter3};
                    DynamicObjectCollection taskHandleLogs =
                        QueryServiceHelper.query("wf_taskhandlelog", "ownerformat,assigneeformat", filters);
                    if (taskHandleLogs != null && !taskHandleLogs.isEmpty()) {
                        item.setShowTransferRecord(true);
                    }
                }
                // Outside the API scene, repeated node names are blanked: when the second matching
                // item keeps its original name the first item's name is cleared too, and every
                // later such item is cleared, leaving the group title that formatData sets. Names
                // changed by getActivityName, such as subprocess-prefixed ones, are kept.
                if (i > 0 && !ApprovalRecordCmd.SCENE_API.equals(this.scene)
                    && StringUtils.equals(item.getActivityName(), item.getOriginalActivityName())) {
                    if (i == 1) {
                        children.get(0).setActivityName("");
                    }
                    item.setActivityName("");
                }
                item.setCurrentUserId(currentUserId);
                // The current-node items are attached only while the plugin runs and are cleared
                // in finally even when it throws; plugin exceptions are logged and the loop
                // continues.
                try {
                    if (curNodeApprovalItems != null && !curNodeApprovalItems.isEmpty()) {
                        item.setCurrentApprovalRecordItem(curNodeApprovalItems);
                    }
                    if (process != null) {
                        FlowRecordUtil.executeFormatPlugin(process, item);
                    }
                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                } finally {
                    // 恢复默认，不影响前端交互
                    item.setCurrentApprovalRecordItem(null);
                }

                // The add-sign message holds one entry per supported language, empty when the node
                // has none for that language; without any add-sign info the item gets the text of
                // an empty LocaleString.
                LocaleString addSignMsg = new LocaleString();
                if (WfUtils.isNotEmptyForMap(addSignMsgInfos)) {
                    String activityId = item.getActivityId();
                    for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                        String value = addSignMsgInfos.get(activityId + lang.name());
                        addSignMsg.put(lang.name(), WfUtils.isNotEmpty(value) ? value : "");
                    }
                }
                item.setAddSignMsg(addSignMsg.toString());
                children.add(item);
                i++;
            }
        }
        return children;
    }

    /**
     * Builds userInfos for every distinct user and owner id of the items with one bos_user query
     * plus one main-job lookup. Each map holds ftruename and name, fjob when a main job exists,
     * imgsrc and fopenid, the open id being empty when the user has none. An assignee text
     * recorded on an item replaces the stored user name, and when a user has several items the
     * last item's assignee wins.
     */
    private void getUserInfos(List<ApprovalRecordItem> items, Map<Long, Map<String, String>> userInfos) {
        logger.debug("ApprovalRecordCmd.getUserInfos begin.");
        List<Long> userIds = new ArrayList<>();
        Map<Long, String> userIdsMapAssign = new HashMap<>();
        Long userid;
        for (ApprovalRecordItem item : items) {
            userid = item.getUserId();
            if (!userIds.contains(userid)) {
                userIds.add(userid);
            }
            userid = item.getOwnerId();
            if (!userIds.contains(userid)) {
                userIds.add(userid);
            }
            String assign = item.getAssignee();
            if (WfUtils.isNotEmpty(assign)) {
                userIdsMapAssign.put(item.getUserId(), assign);
            }
        }
        QFilter filter = new QFilter("id", "in", userIds);
        QFilter[] qFilters = new QFilter[] {filter};
        String fields = "useropenid,name,picturefield,id";
        DynamicObjectCollection dynObjs = QueryServiceHelper.query("bos_user", fields, qFilters);
        Map<Long, String> jobs = UserServiceHelper.getUserMainJob(userIds);
        for (DynamicObject obj : dynObjs) {
            Map<String, String> m = new HashMap<>();
            Long uId = obj.getLong("id");
            String userNameForFinal = userIdsMapAssign.get(uId);
            // Falls back to the user's own name when no assignee text was recorded.
            if (WfUtils.isEmpty(userNameForFinal)) {
                userNameForFinal = obj.getString("name");
            }
            if (WfUtils.isNotEmpty(userNameForFinal)) {
                m.put(FTRUESNAME, userNameForFinal);
                m.put("name", userNameForFinal);
            } else {
                m.put(FTRUESNAME, "");
            }
            String job = jobs.get(uId);
            if (WfUtils.isNotEmpty(job)) {
                m.put("fjob", job);
            }
            m.put("imgsrc", WfUtils.getAbsAvatarPath(obj.get("picturefield")));
            if(obj.get("useropenid") != null){
                m.put("fopenid", obj.get("useropenid").toString());
            }else{
                m.put("fopenid", "");
            }
            userInfos.put(uId, m);
        }
    }

    /**
     * True only for a third-party item whose task id also appears on a standard item, so
     * formatData never opens a group from such a duplicate; it scans the whole list on each call.
     */
    private boolean getCanContinue(ApprovalRecordItem item, List<ApprovalRecordItem> items) {
        boolean canContinue = false;
        if ("thirdComment".equals(item.getSource())) {
            for (ApprovalRecordItem tempItem : items) {
                if (!"thirdComment".equals(tempItem.getSource()) && item.getTaskId() != null && item.getTaskId().equals(tempItem.getTaskId())) {
                    canContinue = true;
                }
            }
        }
        return canContinue;
    }

    protected boolean isDisplaySetting() {
        if (isDisplaySetting == null) {
            isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        }
        return isDisplaySetting;
    }

    @Deprecated
    private StringBuilder getApprovalItemsSql(String tableName, String tableMultiName) {
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber();
        String convertedTableName = TableNameConstant.getRealTableName(tableName.toLowerCase());
        String convertedTableMultiName = String.format("%s_l", convertedTableName);

        StringBuilder sql = new StringBuilder();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE, FMESSAGE, "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FRESULTNAME, FRESULTNAME, "resultname");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEE, FASSIGNEE, "assignee");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FACTIVITYNAME, FACTIVITYNAME, "activityname");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, SUBACTIVITYNAME);
        String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
        String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FTRUSTNAME, "assignorname", "assignorname");

        sql.append("select ").append(messageSQL).append(", a.frichtextmessage richTextMessage,");
        sql.append(userNameFormatterSQL).append(" ,a.fid,a.ftaskid,a.ftype,a.fuserid,").append(resultNameSQL);
        sql.append(",a.fdecisiontype,a.fownerid,a.ftime,a.fgroupid,a.fbusinesskey,a.fentitynumber,").append(assigneeSQL).append(",a.factivityid,");
        sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(", a.FRESULTNUMBER resultNumber,").append(assignorNameSQL).append(',');
        sql.append(" '' handlestate, a.fispublic,a.fbizidentifykey,a.fstep fstep,a.fterminalway fterminalway,a.fsubprocessinstanceid fsubprocessinstanceid, ");
        if("T_WF_TRDHICOMMENT".equals(tableName)){
            sql.append(" a.factivityid facttype ");
        }else{
            sql.append(" a.fcategory facttype ");
        }
        sql.append("from ");
        sql.append(convertedTableName);
        sql.append(" a left join ");
        sql.append(convertedTableMultiName);
        sql.append(" b on a.fid=b.fid ");
        if ("T_WF_TRDHICOMMENT".equals(tableName) && WfUtils.isEmpty(processInstanceId)) {
            sql.append("where a.fbusinesskey=?");
        } else {
            sql.append("where a.fprocinstid=?");
        }
        sql.append(" and b.FLOCALEID = ? and a.ftype!='forceReject' ORDER BY a.fstep ,a.ftime ASC ");
        return sql;
    }

    /**
     * 查询审批评论（标准或第三方）
     *
     * @param approvalRecordItems
     * @param recordMap
     * @param tableName
     * @param tableMultiName
     * @param source
     */
    private void queryApprovalItems(List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap,
        String tableName, String tableMultiName, String source) {
        // Reads comments ordered by step and time, from the third-party manager when tableName is
        // T_WF_TRDHICOMMENT (by business key if processInstanceId is empty, else by instance id)
        // and from the standard manager otherwise, appending items to the shared list and
        // recordMap. Repeated userId -1 comments on one node and group keep only the first, and
        // call-activity comments become subprocess items. Finally every item in the list,
        // including those from earlier calls, takes its task's handle state from task history.
        CommandContext commandContext = Context.getCommandContext();
        logger.info("ApprovalRecordCmd.queryApprovalItems tableName:" + tableName + ";processInstanceId:" + processInstanceId + ";businesskey:"
            + businesskey);

        List<CommentEntity> result;
        if ("T_WF_TRDHICOMMENT".equals(tableName)) {
            QFilter qFilter;
            if (WfUtils.isEmpty(processInstanceId)) {
                qFilter = new QFilter("businessKey", "=", businesskey);
            } else {
                qFilter = new QFilter("processInstanceId", "=", processInstanceId);
            }
            ThirdCommentEntityManager trdCommentEntityManager = commandContext.getTrdCommentEntityManager();
            result = trdCommentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");
            logger.info("ApprovalRecordCmd.queryApprovalItems result:" + result);
        } else {
            QFilter qFilter = new QFilter("processInstanceId", "=", processInstanceId);
            CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
            result = commentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");
        }
        List<CommentEntity> commentEntities = Optional.ofNullable(result).orElseGet(ArrayList::new);
        List<Long> taskIds = new ArrayList<>(commentEntities.size());

        // Counts only comments passed to createApprovalRecordItems, so the first ordinary comment
        // of each call gets 0 and is marked as a submit.
        int index = 0;
        for (CommentEntity comment : commentEntities) {
            Optional<CommentEntity> commentGetter = Optional.of(comment);
            // Task ids are collected before the duplicate and call-activity checks, so every
            // comment's task is looked up.
            taskIds.add(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L));
            Long userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
            String activityId = comment.getActivityId();
            String groupId = comment.getGroupId();
            // 同一节点同一分组下userId为-1的重复记录只保留一条
            boolean isExist = false;
            // Example: two userId -1 comments on node N in group G keep only the first, while a -1
            // comment in another group is kept.
            if (-1L == userId && groupId != null) {
                for (int i = 0; i < approvalRecordItems.size(); i++) {
                    ApprovalRecordItem approvalRecordItem = approvalRecordItems.get(i);
                    if (userId.equals(approvalRecordItem.getUserId()) && activityId.equals(approvalRecordItem.getActivityId())
                        && approvalRecordItem.getGroup().equals(groupId)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                continue;
            }
            if (activityId != null && activityId.contains("CallActivity")) {
                createCallActivityRecordItems(approvalRecordItems, comment);
                continue;
            }
            createApprovalRecordItems(approvalRecordItems, comment, recordMap, source, index++);
        }

        Map<Long, DynamicObject> taskMapping = new HashMap<>();
        // Without task ids the history lookup is skipped; items with an empty or unknown task id
        // keep their own handle state.
        if (!taskIds.isEmpty()) {
            // 获取这些task的最终状态
            DynamicObjectCollection taskObjects = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(), "id,handlestate",
                new QFilter[] {new QFilter("id", "in", taskIds)});
            if (taskObjects != null && taskObjects.size() > 0) {
                for (DynamicObject task : taskObjects) {
                    taskMapping.put(task.getLong("id"), task);
                }
            }
            if (!taskMapping.isEmpty()) {
                String approvalRecordItemTaskId = null;
                for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
                    if (null == approvalRecordItem) {
                        continue;
                    }
                    approvalRecordItemTaskId = approvalRecordItem.getTaskId();
                    if (WfUtils.isEmpty(approvalRecordItemTaskId)) {
                        continue;
                    }
                    Long taskId = Long.valueOf(approvalRecordItemTaskId);
                    if (taskMapping.containsKey(taskId)) {
                        approvalRecordItem.setHandleState(taskMapping.get(taskId).getString("handlestate"));
                    }
                }
            }
        }
    }

    /**
     * Sorts by the items' time strings, parsed with the user's date format or yyyy-MM-dd HH:mm:ss
     * when none is set. A null time or a parse failure compares as equal, and List.sort is stable,
     * so items with equal times keep their query order.
     */
    private void sortApprovalRecords(List<ApprovalRecordItem> approvalRecordItems) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat useSdf = WfUtils.getUserDateFormat(false);
        final SimpleDateFormat finalSdf = useSdf == null ? sdf : useSdf;
        approvalRecordItems.sort(new Comparator<IApprovalRecordItem>() {
            @Override
            public int compare(IApprovalRecordItem iApprovalRecordItemBefore, IApprovalRecordItem iApprovalRecordItemAfter) {
                String beforeRecord = iApprovalRecordItemBefore.getTime();
                String afterRecord = iApprovalRecordItemAfter.getTime();
                if (beforeRecord == null || afterRecord == null) {
                    return 0;
                }
                try {
                    long beforeRecordTime = finalSdf.parse(beforeRecord).getTime();
                    long afterRecordTime = finalSdf.parse(afterRecord).getTime();
                    if (beforeRecordTime > afterRecordTime) {
                        return 1;
                    } else if (beforeRecordTime < afterRecordTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (ParseException e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                    return 0;
                }
            }
        });
    }

    /**
     * 获取已审批的审批项
     *
     * @param process
     * @return
     */
    private List<ApprovalRecordItem> getApprovaledItems(kd.bos.workflow.bpmn.model.Process process) {
        List<ApprovalRecordItem> approvalRecordItems = new ArrayList<>();
        Map<Long, ApprovalRecordItem> recordMap = new HashMap<>();
        queryApprovalItems(approvalRecordItems, recordMap, "T_WF_HICOMMENT", "T_WF_HICOMMENT_L", "comment");
        Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();// 是否查询第三方审批记录
        if (showTrdApprovalRecord) {
            // 再查询第三方评论
            queryApprovalItems(approvalRecordItems, recordMap, "T_WF_TRDHICOMMENT", "T_WF_TRDHICOMMENT_L",
                "thirdComment");
        }
        // 进行排序
        if (showTrdApprovalRecord && approvalRecordItems.size() > 0) {
            sortApprovalRecords(approvalRecordItems);
        }
        setAttachmentInfo(approvalRecordItems, recordMap);
        return approvalRecordItems;
    }

    /**
     * 设置附件信息
     * 
     * @param approvalRecordItems
     * @param recordMap
     */
    private void setAttachmentInfo(List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap) {
        if (approvalRecordItems.isEmpty() || recordMap.size() == 0) {
            return;
        }
        // 从附件表查数据
        String inCondition = getInCondition(recordMap.keySet());
        StringBuilder sql = new StringBuilder();
        sql.append("select a.furlid attachmentId, a.fcontentid commentId from t_wf_hiattachment a ");
        sql.append("left join t_wf_hiattachment_l b on b.fid = a.fid ");
        sql.append("and b.flocaleid = ? where a.fuserid != 1 ");
        sql.append("and a.fcontentid in ").append(inCondition).append(' ');
        // The instance filter and its parameter go together, so placeholders and parameters stay
        // aligned: language first, then instance id.
        if (WfUtils.isNotEmpty(processInstanceId)) {
            sql.append("and  a.fprocinstid = ? ");
        }
        // 按创建时间倒序
        sql.append("order by a.fcreatedate desc");
        String lang = RequestContext.get().getLang().toString();
        Object[] params = {lang, processInstanceId};
        if (WfUtils.isEmpty(processInstanceId)) {
            params = new Object[] {lang};
        }

        Map<String, RecordItemAttachmentInfo> recordAttachmentMap = new HashMap<>();
        Map<String, RecordItemAttachmentInfo> attIdRefCommentId = new HashMap<>();
        List<Long> allAttachmentIds = new ArrayList<>();
        RecordItemAttachmentInfo recordAttachmentInfo = null;
        // The data set is closed by try-with-resources even if reading fails.
        try (DataSet ds = DB.queryDataSet("getProcessAttachments", WfUtils.WFS, sql.toString(), params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                // Comment ids are compared as strings because items store their comment id as a
                // string.
                String commentId = String.valueOf((Object) r.get("commentId"));
                Long attachmentId = r.getLong("attachmentId");
                recordAttachmentInfo = recordAttachmentMap.get(commentId);
                if (recordAttachmentInfo == null) {
                    recordAttachmentInfo = new RecordItemAttachmentInfo();
                    recordAttachmentMap.put(commentId, recordAttachmentInfo);
                }
                allAttachmentIds.add(attachmentId);
                // Each attachment id points back to its comment's holder, so the batch result can
                // be routed without another query.
                attIdRefCommentId.put(String.valueOf(attachmentId), recordAttachmentInfo);
                recordAttachmentInfo.getAttachmentIds().add(attachmentId);
            }
        }
        if (CollectionUtil.isNotEmpty(allAttachmentIds)) {
            // 一次性批量获取附件信息
            List<ApprovalAttachmentInfo> approvalAttachments = CoordinateRecordUtil.getApprovalAttachments(allAttachmentIds);
            for (ApprovalAttachmentInfo attachment : approvalAttachments) {
                recordAttachmentInfo = attIdRefCommentId.get(attachment.getId());
                if (recordAttachmentInfo != null) {
                    recordAttachmentInfo.getAttachments().add(attachment);
                }
            }
            for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
                // Items whose comment has no attachment row are left untouched.
                recordAttachmentInfo = recordAttachmentMap.get(approvalRecordItem.getCommentId());
                if (recordAttachmentInfo == null || recordAttachmentInfo.getAttachmentIds().isEmpty()) {
                    continue;
                }
                approvalRecordItem.setState(recordAttachmentInfo.getStringIds());
                approvalRecordItem.setAttachments(recordAttachmentInfo.getAttachments());
            }
        }
    }

    /**
     * Builds a parenthesised, comma-separated list from numeric ids; for example {5, 9} gives
     * "(5,9)". The caller returns early for an empty set, which would give "()".
     */
    private String getInCondition(Set<Long> keys) {
        int index = 0;
        int size = keys.size();
        StringBuilder sb = new StringBuilder("(");
        for (Long key : keys) {
            sb.append(key);
            if (index < size - 1) {
                sb.append(',');
            }
            index++;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Turns a comment on a call activity into a subprocess item grouped by the subprocess instance
     * id. A comment time marks it approved, otherwise it shows the default state. A zero or
     * missing subprocess id, a cross-tenant handler returning false, or a local subprocess absent
     * from history adds nothing.
     */
    private void createCallActivityRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment) {
        Optional<CommentEntity> commentGetter = Optional.of(comment);
        ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
        String activityId = comment.getActivityId();
        approvalRecordItem.setActivityId(activityId);
        approvalRecordItem
            .setUserNameFormat(commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new).toString());

        Date time = comment.getTime();
        if (time != null) {
            approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
            Date userZoneDate = WfUtils.getUserZoneDate(time);
            approvalRecordItem.setFormatTime(userZoneDate.getTime());
            approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
            approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName2());
            approvalRecordItem.setDecisionType("approve");
        } else {
            approvalRecordItem.setResult(WFMultiLangConstants.getDefaultStateName());
        }
        // A missing subprocess id becomes "0", which the next check treats as no subprocess.
        String subProcessInstanceId = commentGetter.map(CommentEntity::getSubProcessInstanceId).orElseGet(() -> 0L).toString();
        if (WfUtils.isNotEmpty(subProcessInstanceId) && !"0".equals(subProcessInstanceId)) {
            HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil.getSubTrdDataSourceBySubProcInstId(comment.getProcessInstanceId(), Long.valueOf(subProcessInstanceId));
            if(trdSource != null){
                boolean hasPermission = CrossTenantInformationHelper.getCrossTenantViewFlowChartHandler(null, trdSource.getSourceType())
                    .putHistoricSubCrossTenantInfo(approvalRecordItem,trdSource);
                if (!hasPermission) {
                    return;
                }
            }else {
                HistoricProcessInstanceEntityManager hisProcessInstanceMgr =
                    Context.getCommandContext().getHistoricProcessInstanceEntityManager();
                boolean currentDataSourceHasSub = hisProcessInstanceMgr.exist(Long.valueOf(subProcessInstanceId));
                if (!currentDataSourceHasSub) {
                    return;
                }
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(Long.valueOf(subProcessInstanceId));
                approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
                approvalRecordItem.setProcInstId(subProcessInstanceId);
            }
            approvalRecordItem.setCallActivity(true);
            approvalRecordItem.setAddSignMsg(getAddSignMsg(activityId));
            approvalRecordItem.setHandleState("willApproval");
            approvalRecordItem.setNodeType(activityId);
            approvalRecordItem.setProcInstId(subProcessInstanceId);
            approvalRecordItem.setActivityName(comment.getActivityName() + " ");
            approvalRecordItem.setGroup(subProcessInstanceId);
            approvalRecordItems.add(approvalRecordItem);
        }
    }

    /**
     * 获取callactivity节点当前语言的加签信息
     *
     * @param activityId
     * @return
     */
    private String getAddSignMsg(String activityId) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
        CallActivity callActivity = (CallActivity)bpmnModel.getFlowElement(activityId);
        String addSignMsg =
            callActivity != null && callActivity.getAddSignMsg() != null && !callActivity.getAddSignMsg().isEmpty()
                ? callActivity.getAddSignMsg().get(RequestContext.get().getLang().toString()) : "";
        return addSignMsg;
    }

    /**
     * 创建审批记录项
     * 
     * @param approvalRecordItems
     * @param comment
     * @param recordMap
     * @param source
     * @param index
     */
    private void createApprovalRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment,
        Map<Long, ApprovalRecordItem> recordMap, String source, int index) {
        // Converts one ordinary comment into an item and registers it in recordMap by comment id.
        // Consultation and cancel comments produce nothing. When the comment's task id is in
        // groups, items of that group that have a decision type take the comment's decision as
        // group decision, and a Yunzhijia comment is then dropped. Index 0, or a submit or save
        // result, marks the group decision as submit.
        Optional<CommentEntity> commentGetter = Optional.of(comment);
        Long userId = null;
        String userName = null;

        String type = comment.getType();
        String taskId = commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString();
        if (ApprovalRecordCmd.COORDINATE.equals(type) || "cancel".equals(type)) {
            // 征询和取消记录不生成审批记录项
            return;
        }
        ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
        String activityid = comment.getActivityId();
        if (WfUtils.isNotEmpty(taskId) && groups.contains(taskId)) {
            for (ApprovalRecordItem entity : approvalRecordItems) {
                if (taskId.equalsIgnoreCase(entity.getGroup()) && WfUtils.isNotEmpty(entity.getDecisionType())) {
                    entity.setGroupDecisionType(comment.getDecisionType());
                }
            }
            groups.remove(taskId);
            if (activityid.contains("YunzhijiaTask")) {
                // 结束了，那么应该直接跳过了
                return;
            }
        }

        approvalRecordItem.setSource(source);
        approvalRecordItem.setCommentId(String.valueOf(commentGetter.map(Comment::getId).orElseGet(() -> 0L)));

        approvalRecordItem.setBizIdentifyKey(comment.getBizIdentifyKey());

        approvalRecordItem.setTaskId(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString());
        approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(processInstanceId) ? processInstanceId.toString() : "");
        approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
        approvalRecordItem.setEndType(endType);
        approvalRecordItem.setHandleState(comment.getHandleState());
        if (comment instanceof CommentEntityImpl) {
            approvalRecordItem.setAvatar(((CommentEntityImpl)comment).getAvatar());
        }
        String richTextMessage = comment.getRichTextMessage();
        if(WfUtils.isNotEmpty(richTextMessage)) {
            approvalRecordItem.setMessage(richTextMessage);
        }else{
            approvalRecordItem.setMessage(comment.getMessage());
        }
        // The plain message is kept separately while the displayed message prefers the rich text.
        approvalRecordItem.setOriginalMessage(comment.getMessage());
        String signature = comment.getSignature();
        if(WfUtils.isNotEmpty(signature)) {
            approvalRecordItem.setSignature(signature);
        }
        approvalRecordItem.setBusinessKey(comment.getBusinessKey());
        approvalRecordItem.setEntityNumber(comment.getEntityNumber());
        approvalRecordItem.setResult(comment.getResultName());
        approvalRecordItem.setDecisionType(comment.getDecisionType());
        Date time = comment.getTime();
        if (time != null) {
            approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
            Date userZoneDate = WfUtils.getUserZoneDate(time);
            approvalRecordItem.setFormatTime(userZoneDate.getTime());
            approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
        }
        approvalRecordItem.setActivityId(comment.getActivityId());
        approvalRecordItem.setOriginalActivityName(comment.getActivityName());
        approvalRecordItem.setActivityName(getActivityName(comment.getActivityName(), comment.getProcessInstanceId()));
        approvalRecordItem.setSubactivityname(comment.getSubactivityname());
        Long ownerId = commentGetter.map(CommentEntity::getOwnerId).orElseGet(() -> 0L);
        // Only positive owner ids are stored, so an item without an owner keeps none.
        if (WfUtils.isNotEmpty(ownerId) && ownerId > 0) {
            approvalRecordItem.setOwnerId(ownerId);
        }
        userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
        String userNameFormatter = commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new).toString();
        approvalRecordItem.setUserNameFormat(userNameFormatter);
        // ParticipantHelper combines the assignee text with its stored name format.
        userName = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter);

        ILocaleString assignorNameFormat =
            ParticipantHelper.getUserNameFormatByHiIdent(Context.getCommandContext(), ownerId, Long.valueOf(taskId));
        String assignorName = ParticipantHelper
            .getUserName(commentGetter.map(CommentEntity::getAssignorName).orElseGet(LocaleString::new).toString(), assignorNameFormat.getLocaleValue());
        // An owner plus an assignor name that differs from the assignee name marks a delegation,
        // and the shown name merges both.
        if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName) && !assignorName.equals(userName)) {
            approvalRecordItem.setDelegate(true);
            userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
        }

        if (WfUtils.isNotEmpty(userId) && userId > 0) {
            approvalRecordItem.setUserStr(userId + "");
        }
        approvalRecordItem.setUserId(userId);
        approvalRecordItem.setAssignee(userName);
        if (0 == index || "submit".equals(comment.getResultNumber()) || "save".equals(comment.getResultNumber())) {
            approvalRecordItem.setGroupDecisionType("submit");
        }
        String parentTaskId = comment.getGroupId();
        // Group choice: a Yunzhijia comment with a group id joins its parent's group and waits,
        // registering the parent unless it is its own task; an RPA comment uses its parent id, or
        // its comment id when the parent is empty or "0"; other comments use their group id, then
        // their task id, and a task id of "0" gets a newly generated global id so it forms its own
        // group.
        if (WfUtils.isNotEmpty(parentTaskId) && activityid.contains("YunzhijiaTask")) {
            // 产生的子任务认定为该审批节点的group
            approvalRecordItem.setGroup(parentTaskId);
            approvalRecordItem.setGroupDecisionType("wait");
            if (!taskId.equals(parentTaskId)) {
                groups.add(parentTaskId);
            }
        } else if (activityid.contains("RPATask")) {
            if(WfUtils.isEmpty(parentTaskId) || "0".equals(parentTaskId)) {
                approvalRecordItem.setGroup(approvalRecordItem.getCommentId());
            }else {
                approvalRecordItem.setGroup(parentTaskId);
            }
            // The log link is built from the parent id even when the group falls back to the
            // comment id.
            approvalRecordItem.setLinks(RPAUtil.createViewLogLink(parentTaskId));
            approvalRecordItem.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
        } else {
            String groupId = comment.getGroupId();
            if (WfUtils.isEmpty(groupId)) {
                if ("0".equals(taskId) ) {
                    approvalRecordItem.setGroup(String.valueOf(DBServiceHelper.genGlobalLongId()));
                } else {
                    approvalRecordItem.setGroup(taskId);
                }
            } else {
                approvalRecordItem.setGroup(groupId);
            }
        }
        approvalRecordItem.setTerminalWay(comment.getTerminalWay());

        approvalRecordItems.add(approvalRecordItem);
        // Third-party comments default to approve for handle state and decision type and use the
        // activity id as node type; standard comments use their category.
        if("thirdComment".equals(source)) {
            if (WfUtils.isEmpty(approvalRecordItem.getHandleState())) {
                approvalRecordItem.setHandleState("approve");
            }
            if (WfUtils.isEmpty(approvalRecordItem.getDecisionType())) {
                approvalRecordItem.setDecisionType("approve");
            }
            approvalRecordItem.setNodeType(comment.getActivityId());
        } else {
            approvalRecordItem.setNodeType(comment.getCategory());
        }
        recordMap.put(comment.getId(), approvalRecordItem);
    }

    /**
     * 子流程节点名称前加上流程名称及维度值
     *
     * @param activityName
     * @param processInstanceId
     * @return
     */
    private String getActivityName(String activityName, Long processInstanceId) {
        CommandContext commandContext = Context.getCommandContext();

        if (!StringUtils.isEmpty(activityName) && !WfUtils.isEmpty(processInstanceId)) {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
            if (bpmnModel == null) {
                return activityName;
            }

            String dimensionValueName = "";
            String processNumber = bpmnModel.getMainProcess().getNumber();

            HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId, "name,superProcessInstanceId");
            if (entity != null && entity.getSuperProcessInstanceId() != null) {
                String name = WfMultiLangUtils.getCurrentLang(entity.getName(), Lang.get().toString());
                // The process number is matched as literal text.
                Pattern pattern = Pattern.compile(Pattern.quote(processNumber) + "\\((.+)\\)/");
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    dimensionValueName = matcher.group(1);
                } else {
                    return activityName;
                }
                String processName =
                    WfMultiLangUtils.getCurrentLang(bpmnModel.getMainProcess().getProcessName(), Lang.get().toString());
                return String.format("%s（%s）- %s", processName, dimensionValueName, activityName);
            }
            return activityName;
        }
        return "";
    }

    /**
     * 查询当前任务节点的审批信息
     * 
     * @param approvalRecordList
     * @param process
     * @return
     */
    private List<ApprovalRecordItem> getCurrentApprovalItems(List<ApprovalRecordItem> approvalRecordList,
        kd.bos.workflow.bpmn.model.Process process) {
        // Reads every task of the instance joined with its participants, oldest task first, and
        // turns each participant row into a waiting item. Delegate rows are not items: they are
        // collected as owner to trustee ids and later turned into trustee open ids on delegated
        // items. Consultation participants are skipped, and every top-level task id is added to
        // groups.
        String lang = RequestContext.get().getLang().toString();
        List<ApprovalRecordItem> currentRecordItems = new ArrayList<>();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_task";
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "activityName", "name");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, SUBACTIVITYNAME);
        String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", USERNAME, USERNAME);
        String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
        String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FTRUSTNAME, TRUSTNAME, TRUSTNAME);
        String trusteeNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FTRUSTNAMEFORMAT, TRUSTNAMEFORMAT, TRUSTNAMEFORMAT);

        StringBuilder sql = new StringBuilder();
        sql.append("select c.fownerid owerId,c.fid participantId, c.fdelegateid delegateid, a.ftaskdefid actid,a.fid taskid,a.fparenttaskid parentTaskId,a.fbusinesskey businesskey,a.fentitynumber entitynumber,");
        sql.append(userNameFormatterSQL).append(",a.fcategory category,").append(subActivityNameSQL).append(",a.fhandlestate state,").append(activityNameSQL);
        sql.append(",c.ftype type,c.fownerid ownerid,c.fuserid userid,c.fispublic ispublic,a.fcreatedate createdate,a.fyzjgroupid backtoback,a.fstarterid starterid,");
        sql.append(usernameSQL).append(',').append(trusteeNameSQL).append(',').append(trusteeNameFormatSQL);
        // Both language joins use the request language, and the left joins keep tasks that have no
        // participant row.
        sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("left join t_wf_participant c on a.fid = c.ftaskid ");
        sql.append("left join t_wf_participant_l d on c.fid = d.fid and d.flocaleid = ? ");
        sql.append("where a.fprocinstid = ? ");
        sql.append("ORDER BY createdate asc,participantId asc");
        // Parameter order matches the placeholders: task language, participant language, instance
        // id.
        Object[] params = {lang, lang, processInstanceId};

        try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql.toString(), params)) {
            Map<Long, List<Long>> clientAndTrusteeMap = new HashMap<>();
            Iterator<Row> iter = ds.iterator();
            Row r;
            Long userId = null;
            String userName = null;
            CommandContext commandContext = Context.getCommandContext();
            while (iter.hasNext()) {
                r = iter.next();
                // A row with a delegate id records its user as a trustee under the row's owner id;
                // the map is later read with each item's user id.
                if (WfUtils.isNotEmpty(r.getLong("delegateid"))) {
                    List<Long> trusteeList = clientAndTrusteeMap.get(r.getLong("owerId"));
                    if (trusteeList != null && !trusteeList.isEmpty()) {
                        trusteeList.add(r.getLong("userId"));
                    } else {
                        trusteeList = new ArrayList<>();
                        trusteeList.add(r.getLong("userId"));
                        clientAndTrusteeMap.put(r.getLong("owerId"), trusteeList);
                    }
                    continue;
                }
                String taskId = r.get(TASKID).toString();
                if (COORDINATE.equals(r.getString("type"))) {
                    // 跳过征询参与人
                    continue;
                }
                String userNameFormatter = r.getString(FUSERNAMEFORMATTER);
                userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormatter);
                String parentTaskId = r.get("parentTaskId").toString();
                String actid = r.getString(ACTID);
                userId = r.getLong("userId");
                // A top-level task (parent id "0") is added to groups; a Yunzhijia top-level task
                // stops here, so only its subtasks become items.
                if ("0".equals(parentTaskId)) {
                    groups.add(taskId);
                    if (actid.contains("YunzhijiaTask")) {
                        continue;
                    }
                }
                // 退回的子任务只对当前处理人展示，并移除该组已有的审批记录
                if ("1".equals(r.getString("backtoback")) && WfUtils.isNotEmpty(parentTaskId)) {
                    if (WfUtils.isNotEmpty(userId) && !currentUserId.equals(userId.toString())) {
                        continue;
                    }
                    this.removeApprovaledByGroupId(approvalRecordList, parentTaskId);
                }
                ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
                String trusteeName = ParticipantHelper.getUserName(r.getString(TRUSTNAME), r.getString(TRUSTNAMEFORMAT));
                if (!WfUtils.isEmpty(trusteeName)) {
                    approvalRecordItem.setDelegate(true);
                    userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trusteeName, "entrust");
                }
                // Yunzhijia subtasks share their parent's group; every other task forms its own
                // group.
                if (actid.contains("YunzhijiaTask") && !"0".equals(parentTaskId)) {
                    approvalRecordItem.setGroup(parentTaskId);
                } else {
                    approvalRecordItem.setGroup(taskId);
                }

                String category = r.getString("category");
                approvalRecordItem.setNodeType(category);
                approvalRecordItem.setSource("comment");
                approvalRecordItem.setScene("approvalRecord");
                approvalRecordItem.setArtificialNode(BpmnModelUtil.instanceofUserTaskOnly(category));
                approvalRecordItem.setTaskId(taskId);
                approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(processInstanceId) ? processInstanceId.toString() : "");
                approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
                approvalRecordItem.setOriginalActivityName(r.getString("activityName"));
                approvalRecordItem.setActivityName(getActivityName(r.getString("activityName"), processInstanceId));
                approvalRecordItem.setGroupDecisionType("wait");
                approvalRecordItem.setBusinessKey(r.getString("businessKey"));
                approvalRecordItem.setEntityNumber(r.getString("entityNumber"));

                // Any recorded manual-suspension duration overrides the task state with the
                // manual-suspended label; otherwise the translated state is shown, and SSC
                // approval nodes show a pending-assignment result.
                DurationDetailEntityManager durationManager = commandContext.getDurationDetailEntityManager();
                Long durations = durationManager.getManualSuspendDurationsCountByTaskId(Long.valueOf(taskId));
                if(durations > 0) {
                    String state = getState(MANUALSUSPENDED);
                    approvalRecordItem.setState(state);
                    approvalRecordItem.setResult(" " + state);
                    approvalRecordItem.setHandleState(MANUALSUSPENDED);
                    approvalRecordItem.setGroupDecisionType(MANUALSUSPENDED);
                }else {
                    approvalRecordItem.setState(getState(r.getString(STATE)));
                    approvalRecordItem.setResult(" " + getState(r.getString(STATE)));
                    approvalRecordItem.setHandleState(r.getString(STATE));
                    if (WfUtils.isNotEmpty(actid) && actid.toLowerCase().contains(SSCAPPROVE)) {
                        approvalRecordItem.setResult(ResManager.loadKDString(" 待分配", "ApprovalRecordCmd_5", "bos-wf-engine", new Object[] {}));
                    }
                }
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(r.getDate("createDate")));
                approvalRecordItem.setActivityId(r.getString(ACTID));
                approvalRecordItem.setSubactivityname(" " + r.getString(SUBACTIVITYNAME));

                if (WfUtils.isNotEmpty(userId)) {
                    approvalRecordItem.setUserId(userId);
                    approvalRecordItem.setUserStr(userId + "");
                }
                approvalRecordItem.setUserNameFormat(userNameFormatter);
                approvalRecordItem.setAssignee(userName);
                Long ownerId = r.getLong("ownerId");
                if (WfUtils.isNotEmpty(ownerId)) {
                    approvalRecordItem.setOwnerId(ownerId);
                }
                // The business identify key comes from the node model only when the node is a
                // UserTask.
                if (process != null && WfUtils.isNotEmpty(approvalRecordItem.getActivityId())) {
                    FlowElement elem = process.getFlowElement(approvalRecordItem.getActivityId());
                    if (elem instanceof UserTask) {
                        approvalRecordItem.setBizIdentifyKey(((UserTask)elem).getBizIdentifyKey());
                    }
                }
                currentRecordItems.add(approvalRecordItem);
            }
            // Trustee ids of all items whose user has delegate rows are resolved to open ids in
            // one query; each delegated item then gets its trustees' open ids, or an empty list.
            List<Long> allTrusteeList = new ArrayList<>();
            for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
                if (clientAndTrusteeMap.get(currentRecordItem.getUserId()) == null
                    || clientAndTrusteeMap.get(currentRecordItem.getUserId()).isEmpty()) {
                    continue;
                }
                allTrusteeList.addAll(clientAndTrusteeMap.get(currentRecordItem.getUserId()));
            }

            QFilter filter = new QFilter("id", "in", allTrusteeList);
            QFilter[] qFilters = new QFilter[] {filter};
            String fields = "useropenid,id";
            DynamicObjectCollection dynObjs = QueryServiceHelper.query("bos_user", fields, qFilters);
            Map<Long, String> userIdAndUserOpenIdMap = new HashMap<>(dynObjs.size());

            for (DynamicObject dynObj : dynObjs) {
                userIdAndUserOpenIdMap.put(dynObj.getLong("id"), dynObj.getString("useropenid"));
            }

            for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
                if (!currentRecordItem.isDelegate()) {
                    continue;
                }
                List<Long> trusteeList = clientAndTrusteeMap.get(currentRecordItem.getUserId());
                List<String> trusteeOpenIds = new ArrayList<>(10);
                if (trusteeList == null || trusteeList.isEmpty()) {
                    currentRecordItem.setTrusteeOpenIds(trusteeOpenIds);
                    continue;
                }
                for (Long trusteeId : trusteeList) {
                    if (WfUtils.isNotEmpty(userIdAndUserOpenIdMap.get(trusteeId))) {
                        trusteeOpenIds.add(userIdAndUserOpenIdMap.get(trusteeId));
                    }
                }
                currentRecordItem.setTrusteeOpenIds(trusteeOpenIds);
            }
        }
        return currentRecordItems;
    }

    /**
     * Iterates backwards so removing an element does not skip the one after it.
     */
    private void removeApprovaledByGroupId(List<ApprovalRecordItem> approvalRecordList, String parentTaskId) {
        for (int i = approvalRecordList.size() - 1; i >= 0; i--) {
            if (parentTaskId.equals(approvalRecordList.get(i).getGroup())) {
                approvalRecordList.remove(i);
            }
        }
    }

    /**
     * 翻译状态
     *
     * @param state
     * @return
     */
    private String getState(String state) {
        if ("dismissed".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine", new Object[] {});
        }
        if ("willApproval".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine", new Object[] {});
        }
        if ("willHandled".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine", new Object[] {});
        }
        if ("freeze".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine", new Object[] {});
        }
        if ("approved".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine", new Object[] {});
        }
        if("suspended".equals(state)){
            return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine", new Object[] {});
        }
        if(MANUALSUSPENDED.equals(state)){
            return ResManager.loadKDString("已手动挂起", "ApprovalRecordCmd_12", "bos-wf-engine", new Object[] {});
        }
        return state;
    }

    /**
     * Memoises CoordinateRecordUtil.isShowCoordinate per task and user in showCoordinates; both
     * ids must parse as decimal longs.
     */
    public boolean getShowCoordinate(String taskId, String userId) {
        String key = taskId + "," + userId;
        Object object = showCoordinates.get(key);
        if (object == null) {
            object = CoordinateRecordUtil.isShowCoordinate(Long.valueOf(Long.parseLong(taskId)), Long.valueOf(Long.parseLong(userId)));
            showCoordinates.put(key, object);
        }
        return (Boolean)object;
    }

}
