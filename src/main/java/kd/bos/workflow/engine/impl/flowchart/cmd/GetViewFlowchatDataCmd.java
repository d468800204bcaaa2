/*
 * Builds the data a client needs to show one process instance's flowchart in view mode. It loads
 * the instance's activity history and BPMN model, then fills a GraphCodecContext with comments,
 * hang-up nodes and the sets of traversed, current, skipped and canceled nodes. It then encodes
 * the model to mxGraph XML and moves traversed edges to the end of the XML. The result map holds
 * the XML, a fallback focus cell, a timestamp, the workflow type, tips and process definition
 * info. Instance fields are shared state filled in a fixed order (history, model, context,
 * comments), and the protected helpers are hooks a subclass can override.
 */
package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetParticipantSettingCommentsByProcInstId;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessManualHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Command whose result map uses the public key constants below; the fields it fills during
 * execution are not reset, so a model already set is reused.
 */
public class GetViewFlowchatDataCmd implements Command<Map<String, Object>> {

    private static Log log = LogFactory.getLog(GetViewFlowchatDataCmd.class);

    /**
     * Keys of the top-level result map returned by getInitData.
     */
    public static final String GRAPHXML = "graph_xml";
    public static final String FLOWTYPE = "flowType";
    public static final String TIME = "time";
    public static final String TIPS = "tips";
    /**
     * Keys of the nested map stored under PROCESSDEFINFO.
     */
    private static final String PROCESSNAME = "processName";
    private static final String PROCESSVERSION = "processVersion";
    private static final String PROCESSNUMBER = "processNumber";
    private static final String PROCESSDEFINFO = "processDefInfo";
    private static final String SCHEMENAME = "schemeName";
    private static final String BILLNAME = "billName";
    private static final String BILLNUM = "billNum";
    private static final String BUSINESSKEY = "businessKey";
    private static final String PROCESSDEFID = "processDefId";
    private static final String PROCESSINSID = "processInsId";

    /**
     * Created per run from bpmnModel; carries every node-state set and comment map that the graph
     * encoder reads.
     */
    protected GraphCodecContext context;
    protected HistoricProcessInstanceEntity hisProcInst;
    /**
     * History rows in the order the query returns them; initContext relies on that order when it
     * takes the first or last row of an activity.
     */
    protected List<HistoricActivityInstanceEntity> hisActInstEntities;
    /**
     * Loaded from the instance only while null, so a value set beforehand is kept.
     */
    protected BpmnModel bpmnModel;
    protected String workflowType;
    protected Long procInstId;

    /**
     * With a null instance, procInstId and workflowType stay null, so execute returns null without
     * any query.
     */
    public GetViewFlowchatDataCmd(HistoricProcessInstanceEntity hisProcInst) {
        this.hisProcInst = hisProcInst;
        if (hisProcInst != null) {
            procInstId = hisProcInst.getProcessInstanceId();
            workflowType = hisProcInst.getProcessType();
        }
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // An empty instance id yields null instead of chart data.
        if (WfUtils.isNotEmpty(procInstId)) {
            return getFlowchartInitData(procInstId);
        }
        return null;
    }

    /**
     * Returns null when the instance has no activity history; in that case the model and comments
     * are never loaded.
     */
    public Map<String, Object> getFlowchartInitData(Long procInstId) {
		//打印归档数据源路由，便于排查问题
        ArchiveRoute archiveRoute = ArchiveRoute.get();
        log.debug(String.format("ViewWorkflow_ArchiveRoute[%s]",null==archiveRoute ? "null" : archiveRoute.toString()));

        // Every node state shown on the chart is derived from this history list.
        this.hisActInstEntities = new GetHistoricActivityInstanceCmd(procInstId).execute(Context.getCommandContext());
        if (this.hisActInstEntities == null || this.hisActInstEntities.isEmpty()) {
            return null;
        }
        if (this.bpmnModel == null) {
            this.bpmnModel = new GetBpmnModelCmd(null, procInstId).execute(Context.getCommandContext());
        }
        // The context must exist before setContextConfig and collectComments, since both write
        // into it.
        this.context = new GraphCodecContext(bpmnModel);
        setContextConfig();
        this.context.setProcInstId(procInstId);
        // Must run before getInitData, because initContext reads the comment map that this call
        // fills.
        collectComments();
        //把流程实例挂起的节点和手动挂起的节点加入到场景中
        context.setHangupNodeIds(new GetProcessHangUpNodeIdsCmd(procInstId).execute(Context.getCommandContext()));
        context.setManualHangUpNodeIds(new GetProcessManualHangUpNodeIdsCmd(procInstId).execute(Context.getCommandContext()));

        return getInitData();
    }

    /**
     * 收集流程实例的批注（含富文本内容），并记录各节点最新的批注
     */
    private void collectComments() {
        // Loads the instance's comments with the extra richTextMessage column, ordered by
        // ascending id so that later entries are newer.
        CommandContext commandContext = Context.getCommandContext();
        List<CommentEntity> comments = new GetParticipantSettingCommentsByProcInstId(procInstId,
            commandContext.getCommentEntityManager().getSelectFields() + "," + "richTextMessage",
            "id asc").execute(commandContext);
        context.setCommentList(comments);
        // getLatestActComment reads context.getCommentList(), so the list has to be set on the
        // line above first.
        context.setCommentMap(getLatestActComment(procInstId));
    }

    /**
     * 设置上下文元素内容
     */
    protected void setContextConfig() {
        // Marks the context as view mode and switches off the grid in the graph config.
        context.setViewFlowchart(true);
        java.util.Map<String, Object> config = new HashMap<>();
        config.put("gridEnabled", false);
        context.setConfig(config);
    }

    /**
     * initContext must fill the node sets before encoding, because the encoder reads them;
     * adjustNode works on the already encoded XML.
     */
    private Map<String, Object> getInitData() {
        Map<String, Object> result = new HashMap<>();
        initContext();
        Node node = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);
        adjustNode(node);
        result.put(GRAPHXML, node.asXML());
        // 流程图后备聚焦节点，取自当前处理节点，其次是挂起节点、手动挂起节点
        String currentCellId = getFallbackCellId(context);
        if (currentCellId != null)
            result.put("currentCellId", currentCellId);
        // 加时间戳
        result.put(TIME, String.valueOf(WfUtils.now().getTime()));
        result.put(FLOWTYPE, workflowType);
        result.put(TIPS, context.getOtherInfo(TIPS));
        // 添加流程定义信息
        addProcessDefinitionInfo(result, null, null);
        return result;
    }

    /**
     * Picks the first element the collection's iterator yields, checking current nodes first, then
     * hang-up ids, then the keys of the manual hang-up map; only the last two are null-checked.
     */
    private String getFallbackCellId(GraphCodecContext context) {
        if (!context.getCurrentNodeIds().isEmpty()) {
            return context.getCurrentNodeIds().iterator().next();
        } else if (context.getHangupNodeIds() != null && !context.getHangupNodeIds().isEmpty()) {
            return context.getHangupNodeIds().iterator().next();
        } else if (context.getManualHangUpNodeIds() != null && !context.getManualHangUpNodeIds().isEmpty()) {
            return context.getManualHangUpNodeIds().keySet().iterator().next();
        } else {
            return null;
        }
    }

    /**
     * 添加流程定义信息到结果中
     *
     * 1. 从BPMN模型获取流程名称、编号和版本
     * 2. 无业务对象和方案ID时，从流程实例获取单据、业务主键、流程定义、流程实例及方案名称信息
     * 3. 否则从传入的业务对象获取单据名称和编号，从方案ID获取方案名称（如果有）
     * 4. 未取到的字段返回空字符串
     */
    protected void addProcessDefinitionInfo(Map<String, Object> result, DynamicObject billObject, Long schemeId) {
        // Without a model, or without a main process below, no processDefInfo entry is added at
        // all.
        if (bpmnModel == null) {
            return;
        }
        // Any exception inside is logged and swallowed, so the whole processDefInfo entry is then
        // missing while the rest of the result is still returned.
        try {
            // 1. 从BPMN模型获取流程名称、编号和版本
            kd.bos.workflow.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
            if (mainProcess == null) {
                return;
            }
            // 流程名称
            String processName = mainProcess.getName() != null ? mainProcess.getName() : "";
            // 流程版本
            String processVersion = mainProcess.getVersion() != null ? String.format("v%s.0", Integer.valueOf(mainProcess.getVersion())) : "";
            // 流程编号
            String processNumber = mainProcess.getNumber() != null ? mainProcess.getNumber() : "";
            // 初始化其他字段
            String billName = "";
            String billNum = "";
            String businessKey = "";
            String processDefId = "";
            String schemeName = "";
            String processInsId = "";
            // 2. 判断是否有业务对象的PoJo对象
            if (billObject == null && schemeId == null) {
                // 从流程实例中获取单据名称
                billName = hisProcInst.getEntraBillName() != null ? hisProcInst.getEntraBillName().getLocaleValue() : "";
                // 从流程实例中获取单据编号
                billNum = hisProcInst.getBillNo() != null ? hisProcInst.getBillNo() : "";
                // 从流程实例中获取业务主键
                businessKey = hisProcInst.getBusinessKey() != null ? hisProcInst.getBusinessKey() : "";
                // 从流程实例中获取流程定义ID
                processDefId = hisProcInst.getProcessDefinitionId() != null ? String.valueOf(hisProcInst.getProcessDefinitionId()) : "";
                // 从流程实例中获取流程实例ID
                processInsId = hisProcInst.getProcessInstanceId() != null ? String.valueOf(hisProcInst.getProcessInstanceId()) : "";
                // 从流程实例中获取方案名称
                String processFullName = hisProcInst.getName() != null ? hisProcInst.getName().getLocaleValue() : "";
                // The scheme name is the text after the last slash of the instance name:
                // "Travel/SchemeA" gives "SchemeA", while "Travel/" or a name with no slash leaves
                // it empty.
                if (!processFullName.isEmpty()) {
                    int lastSlashIndex = processFullName.lastIndexOf('/');
                    if (lastSlashIndex >= 0 && lastSlashIndex < processFullName.length() - 1) {
                        // 如果斜杠不是最后一个字符，取最后一个斜杠后的子字符串
                        schemeName = processFullName.substring(lastSlashIndex + 1);
                    }
                }
            } else {
                // 3. 从回调参数传递的业务对象数据获取单据信息
                billNum = billObject != null ? (String) billObject.get("billno") : "";
                // 从回调参数传递的方案ID获取方案名称（如果有）
                if (schemeId != null && schemeId > 0) {
                    // Looks up the scheme by id in wf_processdynamicconfig with multi-language
                    // values loaded; a missing row or name leaves schemeName empty.
                    QFilter[] filters = new QFilter[]{new QFilter("id", "=", schemeId)};
                    ORM orm = ORM.create();
                    orm.hint().setLoadMultiLang(true);
                    DynamicObject dynamicConfigObject = orm.queryOne("wf_processdynamicconfig", "id, name", filters);
                    if (dynamicConfigObject != null) {
                        // getLocaleValue gives the name in the current request locale.
                        OrmLocaleValue nameObj = (OrmLocaleValue)dynamicConfigObject.get("name");
                        if (nameObj != null) {
                            schemeName = nameObj.getLocaleValue();
                        }
                    }
                }
                // 从BPMN模型获取实体标识
                String entraBill = mainProcess.getEntraBill();
                // 尝试从回调参数传递的业务对象数据获取单据名称
                Object billId = billObject != null ? billObject.get("id") : null;
                // The bill name is only resolved when the model names an entity and the bill
                // object has an id; otherwise it stays empty.
                if (WfUtils.isNotEmpty(entraBill) && billId != null) {
                    java.util.Map<String, Object> billNameMap = WfUtils.getEntityProperties(entraBill, String.valueOf(billId));
                    LocaleString entityName = (LocaleString) billNameMap.get("entityName");
                    if (WfUtils.isNotEmpty(entityName)) {
                        billName = entityName.getLocaleValue();
                    }
                }
            }
            // 创建流程定义信息对象
            Map<String, String> processDefInfo = new HashMap<>(9);
            processDefInfo.put(BILLNUM, billNum);
            processDefInfo.put(BILLNAME, billName);
            processDefInfo.put(PROCESSNAME, processName);
            processDefInfo.put(PROCESSVERSION, processVersion);
            processDefInfo.put(PROCESSNUMBER, processNumber);
            processDefInfo.put(SCHEMENAME, schemeName);
            processDefInfo.put(BUSINESSKEY, businessKey);
            processDefInfo.put(PROCESSDEFID, processDefId);
            processDefInfo.put(PROCESSINSID, processInsId);
            result.put(PROCESSDEFINFO, processDefInfo);
        } catch (Exception e) {
            // 如果获取过程中出现异常，记录日志但不影响主流程
            log.warn("获取流程定义信息失败", e);
        }
    }

    /**
     * Moves the edges collected in initContext as traversed to the end of the graph XML.
     */
    protected void adjustNode(Node node) {
        this.adjustFlowSequence(node, this.context.getTraversedEdgeIds());
    }

    /**
     * One pass over the history groups rows by activity id in history order and sorts each
     * activity into traversed edges, current nodes or traversed nodes. It also counts end events
     * and fills missing comment assignees. A second pass uses the last execution type per activity
     * to settle canceled and skipped nodes, and current users and tasks are computed only while
     * the process is not fully ended.
     */
    protected void initContext() {
        CommentEntity comment = null;
        Map<String, List<HistoricActivityInstanceEntity>> entityMap = new HashMap<>();
        int endEventCount = 0;
        int finishEndEvent = 0;
        Map<String, HistoricActivityInstanceEntity> skipNodeActMap = new HashMap<>(16);
        // put overwrites, so this ends up holding the execution type of the last history row of
        // each activity.
        Map<String, String> actExecTypeMap = new HashMap<>(1);
        List<HistoricActivityInstanceEntity> actInsts = null;
        // The process counts as ended only when the instance has an end time.
        boolean isEnded = hisProcInst.getEndTime() != null;
        for (HistoricActivityInstanceEntity entity : hisActInstEntities) {
            String actType = entity.getActivityType();
            String actId = entity.getActivityId();
            actInsts = entityMap.get(actId);
            if (actInsts == null) {
                actInsts = new ArrayList<>();
                entityMap.put(actId, actInsts);
            }
            actInsts.add(entity);
            actExecTypeMap.put(actId, entity.getExecutionType());
            // Sequence-flow rows only mark edges; they never become current, traversed or skipped
            // nodes.
            if ("SequenceFlow".equals(actType)) {
                this.context.getTraversedEdgeIds().add(actId);
            } else {
                // An unfinished row with no assignee marks its node as current; an unfinished row
                // with an assignee is counted as traversed.
                if (entity.getEndTime() == null && WfUtils.isEmpty(entity.getAssigneeId())) {
                    context.getCurrentNodeIds().add(actId);
                } else {
                    this.context.getTraversedNodeIds().add(actId);
                    // 收集跳过的节点
                    this.gatherSkipNodes(entity, this.context.getCurrentNodeIds(), skipNodeActMap);
                }
            }
            // Both end-event kinds are counted, together with how many of them finished, to decide
            // below whether to clear the current nodes.
            if ("EndNoneEvent".equals(actType) || "EndTerminateEvent".equals(actType)) {
                endEventCount++;
                if (entity.getEndTime() != null) {
                    finishEndEvent++;
                }
            }
            // When the activity's latest comment has no assignee, the first finished row with a
            // non-empty assignee supplies it; once it is set, later rows leave it unchanged.
            comment = this.context.getCommentMap().get(actId);
            if (comment != null && entity.getEndTime() != null && WfUtils.isEmpty(comment.getAssignee())) {
                ILocaleString assignee = entity.getAssignee();
                if (assignee != null && WfUtils.isNotEmpty(assignee.toString())) {
                    comment.setAssignee(entity.getAssignee());
                }
            }
        }

        // All skip or jump candidates are marked first; the loop below removes those whose latest
        // execution shows the node ran normally.
        this.context.getSkipNodeIds().addAll(skipNodeActMap.keySet());
        HistoricActivityInstanceEntity entity = null;
        List<HistoricActivityInstanceEntity> actEntities = null;
        for (Map.Entry<String, String> entry : actExecTypeMap.entrySet()) {
            String actId = entry.getKey();
            String execType = entry.getValue();
            // A canceled activity, judged by its last row, moves from traversed to canceled, and
            // its comment is dropped so none is shown for it.
            if ("cancel".equals(execType)) {
                actEntities = entityMap.get(actId);
                // 取第一个
                entity = actEntities.get(0);
                context.getTraversedNodeIds().remove(entity.getActivityId());
                context.getCanceledNodeIds().add(entity.getActivityId());
                context.getCommentMap().remove(entity.getActivityId());
                continue;
            } else if ("skip".equals(execType) || "jump".equals(execType)) {
                continue;
            }
            actEntities = entityMap.get(actId);
            // 取最后一个，可能还没结束。
            entity = actEntities.get(actEntities.size() - 1);
            removeSkipNodeIds(this.context, entity, skipNodeActMap);
        }

        // Current nodes are cleared only when at least one end event exists, all of them finished
        // and the instance has an end time; for example, one finished end event out of two keeps
        // the current nodes and builds their user and task maps.
        if (finishEndEvent > 0 && finishEndEvent == endEventCount && isEnded) {
            context.getCurrentNodeIds().clear();
        } else {
            context.setCurrentNodeUsersMap(getCurrentNodeUsersMap(context.getCurrentNodeIds(), entityMap));
            context.setCurrentNodeTaskMap(getCurrentNodeTaskMap(context.getCurrentNodeIds(), entityMap));
        }
    }

    /**
     * Sequence flows are never in the skip set, so they return at once. A YunzhijiaTask is
     * unmarked only when its recorded skipped row has a non-null parent task id that differs from
     * the newest row's. Every other node type is unmarked unconditionally.
     */
    private void removeSkipNodeIds(GraphCodecContext context, HistoricActivityInstanceEntity entity,
        final Map<String, HistoricActivityInstanceEntity> skipNodeActMap) {
        HistoricActivityInstanceEntity skippedAct;
        String actType = entity.getActivityType();
        if ("SequenceFlow".equals(actType)) {
            return;
        }
        if ("YunzhijiaTask".equals(actType)) {
            skippedAct = skipNodeActMap.get(entity.getActivityId());
            if (skippedAct == null) {
                return;
            }
            if (skippedAct.getParentTaskId() != null
                && !skippedAct.getParentTaskId().equals(entity.getParentTaskId())) {
                context.getSkipNodeIds().remove(entity.getActivityId());
            }
            return;
        }
        context.getSkipNodeIds().remove(entity.getActivityId());
    }

    /**
     * Maps each current node to its parent task id, or to its own task id when there is no parent;
     * with several rows for one node, the last row in history order wins.
     */
    private Map<String, Long> getCurrentNodeTaskMap(Set<String> currentNodeIds,
        Map<String, List<HistoricActivityInstanceEntity>> entityMap) {
        Map<String, Long> map = new HashMap<>();
        if (currentNodeIds == null || currentNodeIds.isEmpty()) {
            return map;
        }
        List<HistoricActivityInstanceEntity> entities = null;
        for (String nodeId : currentNodeIds) {
            // Each current id was added together with its entityMap entry in initContext, so this
            // lookup finds a list.
            entities = entityMap.get(nodeId);
            for (HistoricActivityInstanceEntity entity : entities) {
                map.put(entity.getActivityId(),
                    WfUtils.isNotEmpty(entity.getParentTaskId()) ? entity.getParentTaskId() : entity.getTaskId());
            }
        }
        return map;
    }

    /**
     * Queries the participants of the tasks of all current nodes and groups them by activity id
     * through the task-to-activity map built below. The displayed name is formatted according to
     * the display setting and combined with the trustee name when one exists.
     */
    private Map<String, List<SimpleUserInfo>> getCurrentNodeUsersMap(Set<String> currentNodeIds,
        Map<String, List<HistoricActivityInstanceEntity>> entityMap) {
        Map<String, List<SimpleUserInfo>> map = new HashMap<>();
        if (currentNodeIds == null || currentNodeIds.isEmpty()) {
            return map;
        }
        Map<Long, String> relation = new HashMap<>();
        StringBuilder taskIds = new StringBuilder();
        List<HistoricActivityInstanceEntity> entities = null;
        for (String nodeId : currentNodeIds) {
            entities = entityMap.get(nodeId);
            for (HistoricActivityInstanceEntity entity : entities) {
                relation.put(entity.getTaskId(), entity.getActivityId());
                taskIds.append(entity.getTaskId()).append(",");
            }
        }
        // Drops the trailing comma, so "101,102," becomes "101,102"; the current set is non-empty
        // here, so at least one id was appended.
        if (taskIds.length() > 1) {
            taskIds.deleteCharAt(taskIds.length() - 1);
        }
        kd.bos.workflow.bpmn.model.Process process = this.bpmnModel.getMainProcess();
        // The request language is bound as the locale of the left join on the multi-language
        // table.
        String lang = RequestContext.get().getLang().toString();

        // Each helper gives a localized column expression, aliased name, usernameformatter,
        // trustname and trustnameformat, which the row reads use below.
        String userNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_participant", "p", "pl", "fusername", "name", "username");
        String userNameFormatSql = WfMultiLangUtils
            .getGeneralLangSQL("wf_participant", "p", "pl", "fusernameformatter", "usernameformatter",
                "usernameformatter");

        String trustNameSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_participant", "p", "pl", "ftrustname", "trustname", "trustname");
        String trusteeNameFormatSQL = WfMultiLangUtils
            .getGeneralLangSQL("wf_participant", "p", "pl", "ftrustnameformat", "trustnameformat", "trustnameformat");

        StringBuilder sql = new StringBuilder();

        sql.append("select p.fid,fuserid,fprocdefid,ftaskid,").append(userNameSQL).append(",").append(userNameFormatSql).append(",").append(trustNameSQL).append(",").append(trusteeNameFormatSQL );
        sql.append(" from t_wf_participant p left join t_wf_participant_l pl on p.fid = pl.fid and pl.flocaleid = ? ");
        // Only rows of type "participant" with fdelegateId 0 are read, in ascending fid order; the
        // parameters are bound in order, locale first and then type.
        sql.append(String.format(" where ftype = ? and ftaskid in (%s) and p.fdelegateId = 0  order by fid asc", taskIds));
        Object[] params = new Object[] {lang, "participant"};

        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("wf.engine.viewflowchart.getCurrentNodeUsers", DBRoute.workflow,
            sql.toString(), params)) {
            Iterator<Row> iter = ds.iterator();
            Row row;
            Long userId;
            Long taskId;
            String actId;
            List<SimpleUserInfo> userIds = null;
            while (iter.hasNext()) {
                row = iter.next();
                userId = row.getLong("fuserid");
                taskId = row.getLong("ftaskid");
                // The task id maps back to the current node that owns it, and users are grouped
                // under that activity id.
                actId = relation.get(taskId);
                userIds = map.get(actId);
                if (userIds == null) {
                    userIds = new ArrayList<>();
                    map.put(actId, userIds);
                }
                String displayInfo = null;
                if (process != null) {
                    // The cast requires the activity to be a UserTask in the main process.
                    UserTask userTask = (UserTask)process.getFlowElement(actId);
                    ParticipatantModel participantModel = userTask.getParticipant();
                    if (participantModel != null) {
                        displayInfo = participantModel.getDisplayInfo();
                    }
                }
                String userNameFormatter = (String) row.get("usernameformatter");
                String userName = ParticipantHelper.getUserName(row.getString("name"), userNameFormatter);
                // When the display setting is off and the node has no display info, the raw name
                // replaces the formatted one.
                if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {
                    userName = row.getString("name");
                }
                //处理委托人
                String trustNameFormat = row.getString("trustnameformat");
                String trustName = ParticipantHelper.getUserName(row.getString("trustname"), trustNameFormat);
                // The trustee name follows the same rule as the user name above.
                if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {
                    trustName = row.getString("trustname");
                }
                // With a trustee present, the shown name combines the assignee and the trustee in
                // the "entrust" form.
                if (!WfUtils.isEmpty(trustName)) {
                    userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trustName, "entrust");
                }
                userIds.add(new SimpleUserInfo(userId, userName));
            }
        }
        return map;
    }

    /**
     * The comment list is in ascending id order, so each put leaves the newest comment of each
     * activity. Comments without a user id on YunzhijiaTask activities are then laid over that
     * result.
     */
    private Map<String, CommentEntity> getLatestActComment(Long procInstId) {
        List<CommentEntity> comments = this.context.getCommentList();
        // Matches ids with at least one word character, then "YunzhijiaTask", then digits up to
        // the end: "abcYunzhijiaTask12" matches, "YunzhijiaTask12" does not.
        String yzjTaskNumber = String.format("\\w+%s\\d+$", "YunzhijiaTask");
        // 记录云之家汇总任务节点的批注，用于在处理过程中，一个汇总任务会生成多个批注，然后使用后面的数据替代。
        Map<String, CommentEntity> summaryComment = new HashMap<>(16);
        Map<String, CommentEntity> latestActComment = new HashMap<>(comments.size());
        String activityId;
        for (CommentEntity comment : comments) {
            activityId = comment.getActivityId();
            latestActComment.put(activityId, comment);
            if (WfUtils.isEmpty(comment.getUserId()) && activityId.matches(yzjTaskNumber)) {
                summaryComment.put(activityId, comment);
            }
        }
        // The last user-less summary comment of an activity replaces its newest comment; for
        // comments [A with no user, B with user 5], the result is A.
        if (!summaryComment.isEmpty()) {
            for (Map.Entry<String, CommentEntity> entry : summaryComment.entrySet()) {
                latestActComment.put(entry.getKey(), entry.getValue());
            }
        }
        return latestActComment;
    }

    /**
     * Skips ids already in the current set, then checks whether the node is one of the main
     * process's first user tasks so that addSkipNode can leave it out; the first tasks are looked
     * up again on every call.
     */
    protected void gatherSkipNodes(HistoricActivityInstanceEntity entity, final Set<String> currentNodeIds,
        final Map<String, HistoricActivityInstanceEntity> skipNodeActMap) {
        String actId = entity.getActivityId();
        if (currentNodeIds.contains(actId)) {
            return;
        }
        boolean isFirstUserTask = false;
        List<UserTask> firstUserTasks = BpmnModelUtil.getFirstUserTasks(this.bpmnModel.getMainProcess());
        for (UserTask firstUserTask : firstUserTasks) {
            if (actId.equals(firstUserTask.getId())) {
                isFirstUserTask = true;
                break;
            }
        }

        this.addSkipNode(entity, skipNodeActMap, actId, isFirstUserTask);

    }

    /**
     * Only rows whose execution type is skip or jump are recorded, and never for a first user
     * task; a later row of the same activity replaces an earlier one.
     */
    protected void addSkipNode(HistoricActivityInstanceEntity entity,
        final Map<String, HistoricActivityInstanceEntity> skipNodeActMap, String actId, boolean isFirstUserTask) {
        if ("skip".equals(entity.getExecutionType()) || "jump".equals(entity.getExecutionType())) {
            if (!isFirstUserTask) {
                skipNodeActMap.put(actId, entity);
            }
        }
    }

    /**
     * Removes and re-appends each traversed edge's mxCell under /mxGraphModel/root, so these edges
     * come last in document order and mxGraph draws them over earlier cells.
     */
    protected Node adjustFlowSequence(Node node, Set<String> edgeIds) {
        Node element = null;
        Element root = (Element)node.getDocument().getRootElement().selectSingleNode("/mxGraphModel/root");
        String id = null;
        try {
            for (String edgeId : edgeIds) {
                id = edgeId;
                element = root.selectSingleNode("mxCell[@id='" + edgeId + "']");
                root.remove(element);
                root.add(element);
            }
            return node;
        } catch (Exception e) {
            FlowElement flowElement = this.bpmnModel.getFlowElement(id);
            String tip = null;
            // For a known sequence flow the message names its source and target nodes; otherwise
            // it gives only the edge id.
            if (flowElement instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow)flowElement;
                tip = String.format(ResManager.loadKDString("未找到从“%1$s”节点到“%2$s”节点的连线“%3$s”。",
                    "GetViewFlowchatDataCmd_1", "bos-wf-engine", new Object[] {}), flow.getSourceFlowElement().getName(),
                    flow.getTargetFlowElement().getName(), id);
            } else {
                tip = String.format(ResManager.loadKDString("未找到ID为“%s”的连线。", "GetViewFlowchatDataCmd_2", "bos-wf-engine",
                    new Object[] {}), id);
            }
            throw new KDBizException(tip);
        }
    }
}
