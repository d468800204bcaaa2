/*
 * Builds the list data for the mobile process assistant. execute copies the query type, user,
 * paging and end type into an EntityQueryParams, has the parent build filters, picks a field list
 * and ordering by query type, runs GetProcessAndTaskDatasCmd, and turns each returned row into a
 * map. The query type string drives both the field list in buildQueryFields and the row builder in
 * buildQueryResult, so the two switches must stay in step: each builder reads columns by the
 * aliases its field list declares. Initiator names and avatars are filled in afterwards from
 * batched ProcessAssistantUtil lookups keyed by user id strings, and the toApply builders also run
 * direct SQL over task and participant tables.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 业务流程助手数据获取列表任务类
 *
 */
public class GetProcessAssistantDataListCmd extends GetProcessAssistantDataCmd<List<Map<String, Object>>> {


    /**
     * Column aliases and map keys, used both to read query rows and to write result maps, so
     * renaming one affects the field lists and the builders together.
     */
    private static final String STARTNAME = "startname";
    private static final String PROCINSTID = "procinstid";
    private static final String BILLNAME = "billName";
    private static final String INITIATOR = "initiator";
    private static final String SUBJECT = "subject";
    private static final String PRESENTASSIGNEE = "presentassignee";
    private static final String CURRENTSUBJECT = "currentsubject";
    private static final String CATEGORY = "category";
    private static final String INITIATORID = "initiatorId";
    private static final String USERNAME = "username";
    private static final String TYPE = "type";

    /**
     * The parameters are handed to the parent, which exposes them as processDataEntityQueryParams;
     * every build method below reads the query type and user from there.
     */
    public GetProcessAssistantDataListCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        super(processDataEntityQueryParams);
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        //设置主实体
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        // The main entity must be set before filters, fields and ordering are built, because
        // buildOrderBy writes to it without a null check and buildQueryFields writes to it when
        // present.
        buildQFilters(entityQueryParams);
        //分页
        entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());
        entityQueryParams.setStart(processDataEntityQueryParams.getStart());
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());
        buildQueryFields(entityQueryParams);
        buildOrderBy(entityQueryParams);
        // Runs the query in the same command context; the rows it returns carry the aliases chosen
        // in buildQueryFields, which buildQueryResult then reads.
        DynamicObjectCollection datas = new GetProcessAndTaskDatasCmd(entityQueryParams).execute(commandContext);
        return buildQueryResult(datas);
    }


    /**
     * Chooses the select list of "column alias" pairs for the main entity by query type. The
     * aliases (taskId, initiatorId, billId, procinstid and so on) are exactly the keys the
     * matching build method reads back. An unlisted query type, or a null main entity, leaves the
     * field list unset.
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        StringBuilder queryFields = new StringBuilder();
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    // currentsubject is selected twice, once under its own name and once as
                    // subject, so the to-do builder can prefer it and still fall back to subject.
                    queryFields.append("taskid taskId,billtype billtype,entityname billName,startname initiator,currentsubject,currentsubject subject,")
                            .append("name,STARTERID initiatorId,BUSINESSKEY billId,taskstate state,processingMobilePage,type,priority,createDate,category,source");
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
                }
                break;
            case "handled":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    queryFields.append("taskid taskId,billtype billtype,businesskey billId,starterid initiatorId, handlestate,category,source,")
                            .append("processingmobilepage processingMobilePage, type,time,time endTime,entityname billname,startname initiator,currentsubject,presentassignee,currentsubject subject");
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
                }
                break;
            case "toApply":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    String ToApplyQueryFields = " entrabillname  billname,activityname ,subject, businesskey, createdate, \n" +
                            "activityid actid, processdefinitionid , processinstanceid,suspensionstate suspensionState,entitynumber , startuserid startUserId, billtype ";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(ToApplyQueryFields);
                }
                break;
            case "applyed":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    // The main entity's own id is aliased procinstid, which buildApplyedResult
                    // reads as the process instance id.
                    String applyedQueryFields = " id procinstid,endtime endTime,businesskey,startuserid startUserId,entitynumber formId,billno billNo,entrabillname billname,subject,startname,createdate,billtype";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
                }
                break;
            case "toApplyNew":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    // Adds mobileurl, source and presentassignee to the toApply list;
                    // buildToApplyResult checks whether mobileurl and source are present, so these
                    // extra columns switch on its business-task and assignee handling.
                    String ToApplyQueryFields = " entrabillname billname, activityname, subject, businesskey, createdate, activityid actid, processdefinitionid, processinstanceid, suspensionstate suspensionState, entitynumber, startuserid startUserId, mobileurl, source, billtype, presentassignee ";

                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(ToApplyQueryFields);
                }
                break;
            case "applyedNew":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    // processinstanceid is aliased procinstid and activityname is aliased
                    // startname, so buildApplyedResult can read this list with the same keys it
                    // uses for the plain applyed list.
                    String applyedQueryFields = " id, processinstanceid procinstid, endtime endTime, businesskey, createdate, startuserid startUserId, entitynumber formId, billno billNo, entrabillname billname, subject, activityname startname, mobileurl, source, billtype ";

                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
                }
                break;
        }

    }

    /**
     * Puts the caller's order-by clause first, then a default sort for the applied and new
     * to-apply types. For example, "createdate asc" with applyed gives "createdate asc,endtime
     * desc"; a blank order-by with toHandle gives an empty string, and the method returns without
     * touching the main entity.
     */
    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        StringBuilder orderByS = new StringBuilder();
        String orderBy = processDataEntityQueryParams.getOrderBy();
        if (WfUtils.isNotEmpty(orderBy)) {
            orderByS.append(orderBy).append(",");
        }
        String queryType = processDataEntityQueryParams.getQueryType();
        if ("applyed".equalsIgnoreCase(queryType) || "applyedNew".equalsIgnoreCase(queryType)) {
            orderByS.append("endtime desc");
        }
        if ("toApplyNew".equalsIgnoreCase(queryType)) {
            orderByS.append("createdate desc");
        }
        // Nothing to sort by, so the main entity keeps whatever ordering it already had.
        if (orderByS.toString().isEmpty()) {
            return;
        }
        String orderByStr = orderByS.toString();
        // A caller clause with no default appended ends with a comma, e.g. "x," for toHandle, and
        // is trimmed to "x".
        orderBy = orderByStr.endsWith(",") ? orderByStr.substring(0, orderByStr.length() - 1) : orderByStr;
        entityQueryParams.getMainEntityQueryParams().setOrderBySql(orderBy);
    }

    /**
     * Adds nothing to the parent's filter building; it only calls it.
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        super.buildQFilters(entityQueryParams);
    }

    /**
     * 构建待办返回数据
     *
     * @param ret 实体DODataSetList
     * @return resultList
     */
    private List<Map<String, Object>> buildToHandleResult(DynamicObjectCollection ret) {
        // State codes map to localized labels for the "text" field; a state missing from this map
        // yields an empty label.
        Map<String, String> stateMap = new HashMap<>();
        stateMap.put("dismissed", ResManager.loadKDString("被驳回", "ProcessAssistantGetTasksCmd_1", "bos-wf-engine"));
        stateMap.put("willApproval", ResManager.loadKDString("待审批", "ProcessAssistantGetTasksCmd_2", "bos-wf-engine"));
        stateMap.put("freeze", ResManager.loadKDString("已冻结", "ProcessAssistantGetTasksCmd_3", "bos-wf-engine"));
        stateMap.put("willHandled", ResManager.loadKDString("待处理", "ProcessAssistantGetTasksCmd_4", "bos-wf-engine"));
        stateMap.put("manualSuspended", ResManager.loadKDString("已挂起", "ProcessAssistantGetTasksCmd_6", "bos-wf-engine"));
        stateMap.put("willCoordinate", ResManager.loadKDString("待协办", "ProcessAssistantGetTasksCmd_7", "bos-wf-engine"));
        String lang = RequestContext.get().getLang().toString();
        // Fetches mark values per task id for the querying user, with folder-type rules left out
        // by the filter passed in; tasks with no marks get their priority unchanged.
        Map<Long, Set<String>> markMap = getMark("b.fvalue name", processDataEntityQueryParams.getUserId(), "a.fruletype != 'folder'", "");
        Iterator<DynamicObject> iter = ret.iterator();
        String initiatorName = null;
        List<Map<String, Object>> taskList = new ArrayList<>();
        // Initiator ids and the names found on the rows are collected here so one batched lookup
        // after the loop can fill avatars for every task.
        Set<Long> user = new HashSet<>();
        Map<Long, String> userNameMap = new HashMap<>();
        while (iter.hasNext()) {
            DynamicObject row = iter.next();
            Map<String, Object> task = new HashMap<>(14);
            Long initiatorId = (Long) row.get(INITIATORID);
            initiatorName = row.getString(INITIATOR);
            if (WfUtils.isNotEmpty(initiatorId)) {
                user.add(initiatorId);
                userNameMap.put(initiatorId, initiatorName);
            }
            Long taskId = row.getLong("taskId");
            task.put("taskId", taskId);
            // When a task has marks, the priority field becomes a comma-joined string: the values
            // "100" and "60" are removed from the mark set, the row priority is added, and the set
            // is joined. For example, marks {"1","100"} with priority 50 give "1,50" in hash-set
            // order. The set is modified in place inside markMap.
            if (markMap.get(taskId) != null) {
                Set<String> set = markMap.get(taskId);
                set.remove("100");
                set.remove("60");
                set.add(String.valueOf(row.get("priority")));
                Iterator it = set.iterator();
                StringBuilder str = new StringBuilder();
                while (it.hasNext()) {
                    str.append(String.valueOf(it.next())).append(",");
                }
                String value = str.toString();
                value = value.length() == 0 ? "" : value.substring(0, value.length() - 1);
                task.put("priority", value);
            } else {
                task.put("priority", row.get("priority"));
            }
            String starter = ResManager.loadKDString("发起的", "ProcessAssistantGetTasksCmd_5", "bos-wf-engine");
            // Composes "initiator + localized 'started' + bill name"; for English the three parts
            // are separated by spaces.
            String billName = row.get(INITIATOR) + starter + row.get(BILLNAME);
            if (lang.equals(Lang.en_US.toString())) {
                billName = row.get(INITIATOR) + " " + starter + " " + row.get(BILLNAME);
            }
            task.put(BILLNAME, billName);
            task.put("billId", row.get("billId"));
            task.put(INITIATOR, initiatorName);
            task.put(INITIATORID, initiatorId);
            // A non-blank current subject wins over the plain subject column.
            if (StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
                task.put(SUBJECT, row.get(CURRENTSUBJECT));
            } else {
                task.put(SUBJECT, row.get(SUBJECT));
            }
            task.put("formId", row.get("processingMobilePage"));
            task.put(TYPE, row.get(TYPE));
            task.put("createDate", row.get("createDate"));
            String state = row.getString("state");
            boolean isWillApproval = Objects.equals("willApproval", state);
            // 如果当前 type为 coordinate 并且taskstate等于 willApproval
            //则value给 willCoordinate
            if (isWillApproval && "coordinate".equals(row.getString(TYPE))) {
                state = "willCoordinate";
            }
            // A state is shown only when it is non-empty and has a label; anything else gets an
            // empty "text".
            if (WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
                task.put("text", stateMap.get(state));
            } else {
                task.put("text", "");
            }
            task.put("name", row.get("name"));
            // category and isBizTask are set only when their columns are non-null, so consumers
            // must allow them to be absent.
            if (row.getString(CATEGORY) != null) {
                task.put(CATEGORY, row.getString(CATEGORY));
            }
            if (row.getString("source") != null) {
                task.put("isBizTask", TaskUtils.isBizTask(row.getString("source")));
            }
            task.put("billType",row.getString("billtype"));
            // entityName keeps the raw bill name, while billName holds the composed phrase built
            // above.
            task.put("entityName",row.getString(BILLNAME));
            taskList.add(task);
        }
        // Avatars are filled before wrapBillName runs, and that step also replaces each initiator
        // with the looked-up name.
        getUserImgUrl(taskList, user, userNameMap);
        ProcessAssistantUtil.wrapBillName(taskList, "toHandle");
        return taskList;
    }

    /**
     * 获取用户名头像
     *
     * @param taskList
     * @param user
     */
    private void getUserImgUrl(List<Map<String, Object>> taskList, Set<Long> user, Map<Long, String> userInfoMap) {
        Map<String, Map<String, Object>> userInfoMaps = ProcessAssistantUtil.queryUserInfo(user, userInfoMap);
        for (Map<String, Object> objectMap : taskList) {
            Long initiatorId = (Long) objectMap.get(INITIATORID);
            if (WfUtils.isNotEmptyForMap(userInfoMaps) && WfUtils.isNotEmpty(initiatorId)) {
                Map<String, Object> userInfo = userInfoMaps.get(initiatorId.toString());
                objectMap.put("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
                objectMap.put("openId", userInfo != null ? userInfo.get("openId") : "");
                objectMap.put(INITIATOR, userInfo != null ? userInfo.get("name").toString() : "");
            } else {
                objectMap.put("userImgUrl", "");
                objectMap.put("openId", "");
            }
        }
     }

    /**
     * 构建已办返回数据
     *
     * @param ret 实体DODataSetList
     * @return resultList
     */
    private List<Map<String, Object>> buildHandleResult(DynamicObjectCollection ret) {
        // Initiator names come straight from the rows; the name map passed to the avatar lookup is
        // null here, unlike in the to-do builder.
        List<Map<String, Object>> handledTaskList = new ArrayList<>();
        Iterator<DynamicObject> iter = ret.iterator();
        Set<Long> user = new HashSet<>();
        while (iter.hasNext()) {
            DynamicObject row = iter.next();
            Map<String, Object> handledTask = new HashMap<>();
            handledTask.put("taskId", row.get("taskId"));
            handledTask.put(BILLNAME, row.get(BILLNAME));
            handledTask.put("billId", row.get("billId"));
            handledTask.put(INITIATOR, row.get(INITIATOR));
            Long initiatorId = (Long) row.get(INITIATORID);
            if (WfUtils.isNotEmpty(initiatorId)) {
                user.add(initiatorId);
            }
            handledTask.put(INITIATORID, initiatorId);
            handledTask.put("endTime", row.get("endTime"));
            handledTask.put(SUBJECT, row.get(SUBJECT));
            handledTask.put("formId", row.get("processingMobilePage"));
            // The label comes from the handle state, but coordinate tasks have it replaced just
            // below with a fixed "processed" label.
            handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
            // Under the key activityname this stores the present assignee column, not an activity
            // name.
            handledTask.put("activityname", row.get(PRESENTASSIGNEE));

            if ("coordinate".equals(row.getString(TYPE))) {
                handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine"));
            }
            if (row.getString(CATEGORY) != null) {
                handledTask.put(CATEGORY, row.getString(CATEGORY));
            }
            if (row.getString("source") != null) {
                handledTask.put("isBizTask", TaskUtils.isBizTask(row.getString("source")));
            }
            handledTask.put("billType",row.getString("billtype"));
            handledTaskList.add(handledTask);
        }
        getUserImgUrl(handledTaskList, user, null);
        ProcessAssistantUtil.wrapBillName(handledTaskList, "handled");
        return handledTaskList;
    }

    /**
     * 构建我创建返回数据
     *
     * @param ret 实体DODataSetList
     * @return resultList
     */
    private List<Map<String, Object>> buildToApplyResult(DynamicObjectCollection ret) {
        // The querying user's name, avatar and openId are put on every row as initiator; for
        // workflow instances they may be replaced later from the batched lookup of start users.
        Map<String, Object> userInfo = ProcessAssistantUtil.queryUserInfo(processDataEntityQueryParams.getUserId(), null);
        StringBuilder proinstIdsSB = new StringBuilder();
        Set<Long> userIds = new HashSet<>();
        List<Map<String, Object>> toApplyResult = new ArrayList<>();
        // 流程实例ID -> 申请数据
        Map<String, Map<String, Object>> proinstMap = new LinkedHashMap<>();
        Map<Long, String> userInfoMap = new HashMap<>();
        for (DynamicObject row : ret) {
            // A row counts as a business task only when it has a source column whose value is not
            // "wf", so plain toApply rows, which select no source, are always treated as workflow
            // rows.
            boolean isBizTask = false;
            if (row.containsProperty("source")) {
                isBizTask = !"wf".equalsIgnoreCase(row.getString("source"));
            }
            Map<String, Object> applyTask = new HashMap<>(32);
            applyTask.put(BILLNAME, row.get("billname"));
            applyTask.put("createDate", row.get("createdate"));
            applyTask.put(PROCINSTID, row.get("processinstanceid"));
            applyTask.put("businessKey", row.get("businesskey"));
            long startUserId = row.getLong("startUserId");
            // An empty start user is stored as 0, so the later cast of initiatorId to long never
            // meets null.
            applyTask.put(INITIATORID, WfUtils.isNotEmpty(startUserId) ? startUserId : 0L);
            applyTask.put(INITIATOR, userInfo.get("name"));
            applyTask.put("userImgUrl", userInfo.get("imgUrl"));
            applyTask.put("openId", userInfo.get("openId"));
            applyTask.put("formId", "wf_approvalpagemobile_bac");
            applyTask.put(SUBJECT, row.get(SUBJECT));
            applyTask.put("isBizTask", isBizTask);
            applyTask.put("billType",row.getString("billtype"));
            applyTask.put("url", row.containsProperty("mobileurl") ? row.getString("mobileurl") : "");
            // presentAssignee is read only when mobileurl is selected, which among these field
            // lists happens only for toApplyNew.
            applyTask.put("presentAssignee", row.containsProperty("mobileurl") ? row.getString(PRESENTASSIGNEE) : "");
            applyTask.put("suspensionState", row.get("suspensionState"));
            // Suspended instances and business tasks are finished here and go straight into the
            // result, so they are left out of the participant query and appear in the returned
            // list before all running workflow instances.
            if (ManagementConstants.SUSPENDED.getStateCode().equals(row.get("suspensionState"))) {
                applyTask.put("text", ResManager.loadKDString("已挂起", "ProcessAssistantGetApplyTasksCmd_1", "bos-wf-engine"));
                toApplyResult.add(applyTask);
                continue;
            }
            if (isBizTask) {
                toApplyResult.add(applyTask);
                continue;
            }
            // Collects instance ids for an SQL IN list; for ids 11 and 12 this builds "11,12,",
            // which becomes "(11,12)" once the trailing comma is dropped.
            proinstIdsSB.append(row.get("processinstanceid")).append(",");
            proinstMap.put(String.valueOf(row.getLong("processinstanceid")), applyTask);
            if (WfUtils.isNotEmpty(startUserId)) {
                userIds.add(startUserId);
            }
        }

        if (proinstIdsSB.length() > 0) {
            String inProinstIds = "(" +
                    proinstIdsSB.substring(0, proinstIdsSB.length() - 1) + ")";
            // Builds the select expression for the participant user name in the current language,
            // read back under the username alias.
            final String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "a", "al", "fusername",
                    USERNAME, "username");
            // Returns one row per participant of each task in the collected instances, with its
            // user id, the task category and handle state, and the localized user name.
            String sqlForUser = "SELECT a.FUSERID userId,b.FPROCINSTID procinstId,b.fcategory category,"
                    + "b.fhandlestate handlestate,"+usernameSQL+" from t_wf_task b "
                    + "LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID "
                    + "LEFT JOIN t_wf_participant_l al on a.FID = al.FID and al.FLocaleID = '" + Lang.get().toString() + "' "
                    + "WHERE a.FTYPE = 'participant' and b.FPROCINSTID in " + inProinstIds;
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null);) {
                Iterator<Row> iter = dataSet.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    Long proinst = r.getLong("procinstId");
                    Long userId = r.getLong("userId");
                    String category = r.getString(CATEGORY);
                    if (WfUtils.isNotEmpty(proinst)) {
                        // The lookup uses the instance id as a string, the same form used when
                        // proinstMap was filled.
                        Map<String, Object> applyTask = proinstMap.get(proinst.toString());
                        applyTask.put(CATEGORY, category);
                        // Shared-service tasks get a fixed "shared approval" label with the state
                        // name. For other tasks, participant user ids accumulate in text as a
                        // comma list, e.g. "101" then "101,102", and the second pass turns these
                        // into names. category is overwritten by each row, so the last participant
                        // row of an instance decides it.
                        if ("SSCApprove".equals(category)) {
                            applyTask.put("text", String.format(ResManager.loadKDString("共享审批%s", "ProcessAssistantGetApplyTasksCmd_2", "bos-wf-engine"), GraphCodecUtils.getSSCStateName(String.valueOf(r.get("handlestate")))));
                        } else {
                            if (WfUtils.isEmpty(userId)) {
                                continue;
                            }
                            if (WfUtils.isEmptyString(applyTask.get("text"))) {
                                applyTask.put("text", userId);
                            } else {
                                String text = applyTask.get("text").toString() + "," + userId;
                                applyTask.put("text", text);
                            }
                        }
                        // Each participant and the instance's start user, when positive and
                        // different, join the batched lookup; userInfoMap supplies the participant
                        // names read from SQL.
                        userIds.add(userId);
                        userInfoMap.put(userId, r.getString(USERNAME));
                        if (applyTask != null) {
                            long inititor = (long) applyTask.get(INITIATORID);
                            if (inititor > 0 && inititor != (long) userId) {
                                userIds.add(inititor);
                            }
                        }
                    }
                }
            }
        }

        // Second pass: turns the collected participant ids into "waiting for" text and refreshes
        // initiator details. It runs only if some user id was gathered, so otherwise workflow rows
        // keep their raw text.
        if (!userIds.isEmpty()) {
            Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
            UserInfo user = null;
            for (Map<String, Object> m : proinstMap.values()) {
                // An instance with no participant ids is labelled as running.
                if (WfUtils.isEmptyString(m.get("text"))) {
                    m.put("text", ResManager.loadKDString("正在运行", "ProcessAssistantGetApplyTasksCmd_3", "bos-wf-engine"));
                    continue;
                } else {
                    //待人工审批
                    String suffix = ResManager.loadKDString("处理", "ProcessAssistantGetApplyTasksCmd_4", "bos-wf-engine");
                    // The verb is "handle" by default and "approve" when the category is an audit
                    // task.
                    if (m.get(CATEGORY) != null && BpmnModelUtil.instanceofAuditTask(m.get(CATEGORY).toString())) {
                        suffix = ResManager.loadKDString("审批", "ProcessAssistantGetApplyTasksCmd_5", "bos-wf-engine");
                    }
                    String muserIds = m.get("text").toString();

                    // Several ids are de-duplicated and at most three known names are shown. With
                    // five known users, the fourth iteration finds j at 3 and writes "waiting for
                    // approval: a,b,c etc."; with exactly three, the loop ends without a break and
                    // the text has no "etc.". Ids without a found name are skipped and not
                    // counted, and if none are found the text becomes empty.
                    if (muserIds.contains(",")) {
                        String[] idsStr = muserIds.split(",");
                        Set<String> ids = new HashSet<>(idsStr.length);
                        for (int i = 0; i < idsStr.length; i++) {
                            ids.add(idsStr[i]);
                        }
                        StringBuilder sb = new StringBuilder();
                        int j = 0;
                        String text = "";
                        for (String id : ids) {
                            if (j > 2) {
                                text = String.format(ResManager.loadKDString("等待%1$s：%2$s等", "ProcessAssistantGetApplyTasksCmd_7", "bos-wf-engine"), suffix, sb.substring(0, sb.length() - 1));
                                break;
                            }

                            user = userInfos.get(id);
                            if (WfUtils.isNotEmpty(id) && user != null && WfUtils.isNotEmpty(user.getName())) {
                                j++;
                                sb.append(user.getName()).append(",");
                            }
                        }
                        if (WfUtils.isEmpty(text) && sb.length() > 0) {
                            text = String.format(ResManager.loadKDString("等待%1$s：%2$s", "GetProcessAssistantDataListCmd_1", "bos-wf-engine"), suffix, sb.substring(0, sb.length() - 1));
                        }
                        m.put("text", text);
                    } else {
                        // With a single id, the text becomes a name only when the lookup finds
                        // that user; otherwise it keeps its current value.
                        user = userInfos.get(muserIds);
                        if (user != null && WfUtils.isNotEmpty(user.getName())) {
                            m.put("text", String.format(ResManager.loadKDString("等待%1$s：%2$s", "GetProcessAssistantDataListCmd_1", "bos-wf-engine"), suffix, user.getName()));
                        }
                    }

                }
                // The initiator name and avatar are replaced from the lookup; openId is not
                // updated here.
                user = userInfos.get(m.get(INITIATORID) + "");
                if (user != null) {
                    m.put(INITIATOR, user.getName());
                    m.put("userImgUrl", user.getImgUrl());
                }
            }
        }
        // Running workflow instances are appended in row order, after the suspended and
        // business-task entries.
        toApplyResult.addAll(proinstMap.values());
        return toApplyResult;
    }

    //根据不同的查询类型构建不同的返回数据
    @Override
    protected List<Map<String, Object>> buildQueryResult(DynamicObjectCollection dynamicObjects) {
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                return buildToHandleResult(dynamicObjects);
            case "handled":
                return buildHandleResult(dynamicObjects);
            case "toApply":
                return buildToApplyResult(dynamicObjects);
            case "applyed":
                return buildApplyedResult(dynamicObjects);
            case "toApplyNew":
                return buildToApplyNewResult(dynamicObjects);
            case "applyedNew":
                return buildApplyedNewResult(dynamicObjects);
        }
        // Any query type outside the six listed yields null rather than an empty list.
        return null;
    }

    /**
     * 已申请数据拼接billname
     *
     * @param ret
     * @return
     */
    private List<Map<String, Object>> buildApplyedNewResult(DynamicObjectCollection ret) {
        // Uses the same rows and mapping as applyed, then wraps the bill names under the
        // applyedNew type.
        List<Map<String, Object>> applyedResults = buildApplyedResult(ret);
        ProcessAssistantUtil.wrapBillName(applyedResults, "applyedNew");
        return applyedResults;
    }


    /**
     * 申请中数据设置业务任务状态文本并拼接billname
     *
     * @param ret
     * @return
     */
    private List<Map<String, Object>> buildToApplyNewResult(DynamicObjectCollection ret) {
        // Reuses the to-apply mapping, then gives business-task rows their own status: "running"
        // by default, or "waiting for approval: <present assignee>" when an assignee is present.
        // Workflow rows keep the text set by the participant pass.
        List<Map<String, Object>> toApplyResults = buildToApplyResult(ret);
        for (Map<String, Object> toApply : toApplyResults) {
            // buildToApplyResult puts isBizTask on every map it returns, so the unboxing here
            // always has a value.
            boolean isBizTask = (boolean) toApply.get("isBizTask");
            if (!isBizTask) {
                continue;
            }
            String text = ResManager.loadKDString("正在运行", "ProcessAssistantGetApplyTasksCmd_3", "bos-wf-engine");
            String presentAssignee = (String) toApply.get("presentAssignee");
            if (WfUtils.isNotEmpty(presentAssignee)) {
                text = String.format(ResManager.loadKDString("等待%1$s：%2$s", "GetProcessAssistantDataListCmd_1", "bos-wf-engine"),
                        ResManager.loadKDString("审批", "ProcessAssistantGetApplyTasksCmd_5", "bos-wf-engine"), presentAssignee);
            }
            toApply.put("text", text);
        }
        ProcessAssistantUtil.wrapBillName(toApplyResults, "toApplyNew");
        return toApplyResults;
    }

    /**
     * 构建已申请返回数据
     *
     * @param ret 实体DODataSetList
     * @return resultList
     */
    private List<Map<String, Object>> buildApplyedResult(DynamicObjectCollection ret) {
        List<Map<String, Object>> applyedInstances = new ArrayList<>();
        Map<Long, String> userInfoMap = new HashMap<>();
        Set<Long> userIds = new HashSet<>();
        String startName = null;
        for (DynamicObject row : ret) {
            Map<String, Object> instance = new HashMap<>(16);
            boolean isBizTask = false;
            if (row.containsProperty("source")) {
                isBizTask = !"wf".equalsIgnoreCase(row.getString("source"));
            }
            // With no start user, the initiator falls back to the querying user's id; that
            // fallback id is not added to userIds, so the batch lookup does not request it.
            Long startUserId = row.getLong("startUserId");
            startName = row.getString("startname");
            if (WfUtils.isNotEmpty(startUserId)) {
                userInfoMap.put(startUserId, startName);
                userIds.add(startUserId);
                instance.put(INITIATORID, startUserId);
            } else {
                instance.put(INITIATORID, processDataEntityQueryParams.getUserId());
            }
            instance.put(BILLNAME, row.get(BILLNAME));
            instance.put("endTime", row.get("endTime"));
            instance.put(PROCINSTID, row.get(PROCINSTID));
            instance.put("businessKey", row.getString("businesskey"));
            instance.put("formId", "wf_approvalmobileview_bac");
            instance.put("billNo", row.getString("billNo"));
            instance.put(SUBJECT, row.get(SUBJECT));
            // Every row gets the "completed" label, whatever its source.
            instance.put("text", ResManager.loadKDString("已完成", "ProcessAssistantApplyedTasksCmd_1", "bos-wf-engine"));
            instance.put("isBizTask", isBizTask);
            // Business tasks use the row's mobile URL, while workflow instances get a web page URL
            // built from the process instance id.
            if (isBizTask) {
                instance.put("url", row.getString("mobileurl"));
            } else {
                String url = MessageServiceUtil.buildWebPageUrlForMyApplyed((Long) row.get(PROCINSTID));
                instance.put("url", url);
            }
            instance.put("billType", row.getString("billtype"));
            applyedInstances.add(instance);
        }
        // One batched lookup serves all rows, matched by the string form of initiatorId; maps with
        // no match keep the row data and get no avatar or openId.
        Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
        for (Map<String, Object> m : applyedInstances) {
            String initiatorId = String.valueOf(m.get(INITIATORID));
            UserInfo userInfo = userInfos.get(initiatorId);
            if (userInfo != null) {
                m.put(INITIATOR, userInfo.getName());
                m.put("userImgUrl", userInfo.getImgUrl());
                m.put("openId", userInfo.getOpenId());
            }
        }
        return applyedInstances;
    }
}
