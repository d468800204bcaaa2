/*
 * Builds and runs the message-center list queries for workflow tasks and processes, then reshapes
 * each returned row for display. execute copies the query type, user and paging from
 * processDataEntityQueryParams into a fresh EntityQueryParams and sets the end type and source. It
 * then builds the filters, column list and order-by before handing everything to
 * GetProcessAndTaskDatasCmd. The same query-type string drives both the column switch and the
 * result switch, so a new list type needs matching cases in buildQueryFields and buildQueryResult.
 * Post-processing changes rows in place: it swaps in formatted names when the display setting is
 * on, fills priorityshow and optypeshow from task marks, formats business fields and refines
 * handlestate.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.format.FormatObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * 消息中心数据查询
 */
public class GetMessageCenterDataListCmd extends GetProcessDataForMessageCenteCmd<DynamicObjectCollection> {

    /**
     * Stores the scheme name and request parameters in inherited fields; every build and result
     * method reads processDataEntityQueryParams, so it must not be null.
     */
    public GetMessageCenterDataListCmd(String schemeName, ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.schemeName = schemeName;
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    /**
     * 消息中心数据查询入口
     */
    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {

        // 构建 EntityQueryParams 的参数
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        // Query type and user are copied first because getMainEntityQueryObj and the later build
        // steps depend on them.
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        // 构建两种单据类型（流程、待办）的主要查询参数
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        // End type and source are fixed for every message-center query, whatever the caller sent.
        entityQueryParams.setEndType("pc");
        entityQueryParams.setSource("messageCenter");

        // 构建查询条件 QFilter
        buildQFilters(entityQueryParams);

        // Paging values are passed through unchanged; this class never checks or clamps them.
        entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());
        entityQueryParams.setStart(processDataEntityQueryParams.getStart());
        // 构建查询字段
        buildQueryFields(entityQueryParams);

        // 构建排序字段
        buildOrderBy(entityQueryParams);


        // The rows come back with the columns chosen in buildQueryFields, and buildQueryResult
        // then adjusts them according to the same query type.
        DynamicObjectCollection datas = new GetProcessAndTaskDatasCmd(entityQueryParams).execute(commandContext);

        return buildQueryResult(datas);
    }


    /**
     * 构建查询列名
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        // An unknown query type matches no case, so no column list is set here; only toApply and
        // applyed check that the main entity params exist first.
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                StringBuilder queryFields = new StringBuilder();
                // 如果向前端传了实体编码就用前段传过来的
                String taskBillEntity = WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
                JSONObject json = TaskExtendFieldUtil.getTaskBusinessEntityFields(entityQueryParams.getMainEntityQueryParams().getEntityNumber(), taskBillEntity);
                // Several aliases read the same source column, for example ENTITYNAME PRIORITYSHOW
                // and ENTITYNAME OPTYPESHOW; they only reserve columns that getToHandleResult
                // later overwrites. taskBusinessFieldStr goes between "sourcename," and "
                // processtype" with no separator added, so any fields it lists need their own
                // trailing comma.
                queryFields.append("ENTITYNAME ,STARTNAME ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,name,SENDERNAME,ENTITYNAME PRIORITYSHOW,ENTITYNAME OPTYPESHOW,SENDERNAMEFORMAT,STARTNAMEFORMAT, taskid id,taskstate handlestate,billno,biztraceno,priority,type,bizformat,createdate,processdefid,name procdefname,")
                        .append("sourcename,").append(json.getString("taskBusinessFieldStr")).append(" processtype");
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
                break;
            case "handled":
                // 构建已办列表列名
                String billEntity = WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
                // Handled lists set only a partial field list, not a full one; without business
                // fields the result is just "bizformat,processtype".
                String queryField = "bizformat,";
                // Business fields are looked up only when TaskExtendFieldUtil says the bill entity
                // needs them, and getHandledTaskResult applies the same test before formatting.
                if (TaskExtendFieldUtil.isNeedQueryBusinessField(billEntity)) {
                    JSONObject jsonObject = TaskExtendFieldUtil.getTaskBusinessEntityFields(entityQueryParams.getMainEntityQueryParams().getEntityNumber(), billEntity);
                    queryField = queryField + jsonObject.getString("taskBusinessFieldStr");
                }
                queryField = queryField + "processtype";
                entityQueryParams.getMainEntityQueryParams().setQueryPartFields(queryField);
                break;
            case "toApply":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    // Aliases such as "activityid handletime" and "businessKey url" only reserve
                    // output columns; getToApplyResult replaces handletime with the time elapsed
                    // since createdate.
                    String toApplyFields = "id,processinstanceid procinstid,entrabillname,subject,subject subjectshow,activityname activitynameshow,presentassignee,entrabillname entrabillnameshow,billno, currenttaskid taskid" + ",entityNumber,processdefinitionid procdefid,activityId,suspensionstate,createdate,businessKey,businessKey url,activityid totalhandleduration,activityid handletime,startuserid startUserId,businessKey initiatorId,businessKey text,businessKey category, processinstanceid,businessKey initiator,priorityshow priorityshow,businessKey userImgUrl,processtype";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(toApplyFields);
                }
                break;
            case "applyed":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    String applyedQueryFields = "id, entrabillname entrabillnameshow ,subject subjectshow ,billno,createdate,endtime,processtype,durationinmillis duration, realdurationinmillis realduration,priorityshow,name proandversion,businesskey handletime,businesskey totalhandleduration ,entrabillname,subject,";
                    boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
                    // handletimemillis comes from the working-calendar duration only when the
                    // calendar is both switched on and enabled; otherwise it uses the plain
                    // duration. totalhandledurationmillis always uses the plain duration.
                    if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
                        applyedQueryFields += "realdurationinmillis handletimemillis ,";
                    } else {
                        applyedQueryFields += "durationinmillis handletimemillis,";
                    }
                    applyedQueryFields += "durationinmillis totalhandledurationmillis";

                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
                }
                break;
            case "transferToHandle":
                // Here the sender name comes from the assignee, and scenes is selected so that
                // specialHandleProperties can turn willApproval into willCoordinate for coordinate
                // tasks.
                String transferToHandle = "ENTITYNAME ,STARTNAME ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,activityname name,assignee SENDERNAME,ENTITYNAME PRIORITYSHOW,assigneeformat SENDERNAMEFORMAT,STARTNAMEFORMAT, taskid id,taskstate handlestate,billno,priority,createdate,sourcename,scenes";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(transferToHandle);
                break;
            case "transferHandled":
                // Only startnameformat is fetched as a formatted name, which matches
                // getTransferHandledResult, the only step that swaps in a formatted name for this
                // list.
                String transferHandled = "entityname ,startname ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,activityname name,SENDERNAME,presentassignee ,STARTNAMEFORMAT, taskid id,taskstate handlestate,billno,priority,createdate,endtime,type,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(transferHandled);
                break;
            case "delegateHandled":
                // This delegateHandled list selects delegateid and the end time, and aliases
                // assignee as trustee; getDelegateHandledResult may replace trustee with
                // usernameformatter.
                String delegateToHandle =
                        "taskid id, billno,entityname,startname ,currentsubject subject,handlestate,activityname name,sendername,createdate,delegateid,assignee trustee,time endtime,presentassignee," +
                                "sendernameformat,startnameformat,usernameformatter,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(delegateToHandle);
                break;
            case "delegateToHandle":
                // This delegateToHandle list aliases createdate twice, as delegatetime and
                // createdate, and takes trustee from username so that specialHandleProperties can
                // swap in usernameformatter.
                String delegateHandled = "taskid id,billno,taskstate handlestate,ENTITYNAME ,STARTNAME ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,name,username trustee,ENTITYNAME PRIORITYSHOW,usernameformatter,startnameformat,createdate delegatetime,createdate createdate,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(delegateHandled);
                break;
            default:
        }
    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Delegates straight to the base class; it is overridden without adding any filter logic.
        super.buildQFilters(entityQueryParams);
    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        // The caller's order-by is used as given except for applyed, which always gets an endtime
        // sort unless endtime is already named.
        String orderBySql = processDataEntityQueryParams.getOrderBy();

        // 已申请列表需追加 endtime desc 排序
        if ("applyed".equals(processDataEntityQueryParams.getQueryType())) {
            if (WfUtils.isEmpty(orderBySql)) {
                orderBySql = "endtime desc";
            } else {
                // The check is a plain substring test: "createdate asc" becomes "createdate
                // asc,endtime desc", while "endtime asc" stays as it is.
                if (!orderBySql.contains("endtime")) {
                    orderBySql = orderBySql + ",endtime desc";
                }
            }
        }

        dealOrderBySqlFields(processDataEntityQueryParams.getQueryType(), entityQueryParams, orderBySql);
    }


    @Override
    protected DynamicObjectCollection buildQueryResult(DynamicObjectCollection dynamicObjects) {
        // 一些特殊处理放在这里
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                getToHandleResult(dynamicObjects);
                break;
            case "transferToHandle":
                return getTransferToHandle(dynamicObjects);
            case "delegateToHandle":
                getDelagateToHandle(dynamicObjects);
                break;
            case "handled":
                getHandledTaskResult(dynamicObjects);
                break;
            case "transferHandled":
                return getTransferHandledResult(dynamicObjects);
            case "delegateHandled":
                getDelegateHandledResult(dynamicObjects);
                break;
            case "toApply":
                getToApplyResult(dynamicObjects);
                break;
            case "applyed":
                getApplyedResult(dynamicObjects);
            default:
        }

        return dynamicObjects;
    }

    private void getToHandleResult(DynamicObjectCollection ret) {
        // 紧急程度标签
        Map<Long, Set<String>> priorityMarkMap = getMark("b.fnumber name", processDataEntityQueryParams.getUserId(),
                "a.fruletype != 'folder' and b.fcategorynumber='priority'",
                "a.fpriority desc");
        // 操作类型标签
        Map<Long, Set<String>> optypemarkMap = getMark("b.fnumber name", processDataEntityQueryParams.getUserId(),
                "a.fruletype != 'folder' and b.fcategorynumber!='priority'",
                "a.fpriority desc");

        // 需要返回的字段
        // 如果向前端传了实体编码就用前段传过来的
        String billEntityNumber = StringUtils.isNotBlank(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
        // Business fields are read against the wf_participant entity here, while buildQueryFields
        // used the main entity number.
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessEntityFields("wf_participant", billEntityNumber);

        // Maps a numeric task priority to mark numbers. It is loaded once per call and used only
        // for tasks that have no priority mark.
        Map<Long, Set<String>> markValueMap = getMarkValueMap();
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

        // Created lazily on the first row that needs business formatting, then reused for the rest
        // of the list.
        FormatObject formatObject = null;
        for (DynamicObject taskData : ret) {
            // 任务ID
            Long taskid = taskData.getLong("id");
            if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("startnameformat"))) {
                taskData.set("startname", taskData.get("startnameformat"));
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("sendernameformat"))) {
                taskData.set("sendername", taskData.get("sendernameformat"));
            }
            // 任务不存在marke的情况
            if (priorityMarkMap.get(taskid) == null && optypemarkMap.get(taskid) == null) {
                setTaskData(taskData, markValueMap);
                taskData.set("optypeshow", "");
            } else {
                if (priorityMarkMap.get(taskid) != null) {
                    taskData.set("priorityshow", getMarkValue(priorityMarkMap.get(taskid)));
                } else {
                    setTaskData(taskData, markValueMap);
                }
                if (optypemarkMap.get(taskid) != null) {
                    taskData.set("optypeshow", getMarkValue(optypemarkMap.get(taskid)));
                } else {
                    taskData.set("optypeshow", "");
                }
            }

            // fieldRelateFormatField maps a raw field key to the display property; values are
            // copied across first so that the formatting call works on display properties that are
            // already filled.
            if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                //把格式化字段赋值给通用字段，用于前端展示
                for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                    taskData.set((String) property.getValue(), taskData.get(property.getKey()));
                }

                //对数据库查询出来的原始数据进行格式化处理
                if (org.apache.commons.lang.StringUtils.isNotBlank(taskData.getString("bizformat"))) {
                    if (formatObject == null) {
                        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    }
                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(taskData, json.getJSONObject("fieldRelateFormatField"), formatObject);
                }
            }

            String state = taskData.getString("handlestate");
            boolean isWillApproval = Objects.equals("willApproval", state);
            // A coordinate task still waiting for approval is shown as willCoordinate instead of
            // willApproval.
            if (isWillApproval && "coordinate".equals(taskData.getString("type"))) {
                taskData.set("handlestate", "willCoordinate");
            }
        }
    }

    /**
     * 构建转交待办列表
     */
    private DynamicObjectCollection getTransferToHandle(DynamicObjectCollection ret) {
        // A null or empty list is returned as it is, so the mark query is skipped.
        if (ret == null || ret.size() == 0) {
            return ret;
        }
        // 需要加上根据标签查询返回给前端Marks
        String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a " +
                "INNER JOIN t_wf_taskmark b " +
                "ON a.FMARKID = b.fid " +
                "and a.fruletype != 'folder' " +
                "and a.fruletype != 'pass' " +
                "and a.fruletype != 'priority' " +
                "where a.ftaskid in (select distinct ftaskid taskid from t_wf_taskhandlelog c where c.FOWNERID = ?  AND c.fisadminforward = '0') " +
                "and a.FUSERID = ? " +
                "order by a.fpriority desc;";
        // Both placeholders take the same user id: the first for the handle-log owner and the
        // second for the mark owner.
        Object[] markSqlParams = {processDataEntityQueryParams.getUserId(), processDataEntityQueryParams.getUserId()};
        Map<Long, Set<String>> markMap = new HashMap<>();
        try (DataSet markSqlDs = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, markSql, markSqlParams)) {
            Iterator<Row> iter = markSqlDs.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long taskid = row.getLong("taskid");
                if (markMap.containsKey(taskid)) {
                    Set<String> values = markMap.get(taskid);
                    values.add(row.getString("name"));
                } else {
                    // A LinkedHashSet keeps the mark names in query order, so the comma-joined
                    // priorityshow follows rule priority.
                    Set<String> values = new LinkedHashSet<>();
                    values.add(row.getString("name"));
                    markMap.put(taskid, values);
                }

                String value = row.getString("name");
                if (WfUtils.isNotEmpty(value)) {
                    if (markMap.containsKey(taskid)) {
                        Set<String> values = markMap.get(taskid);
                        values.add(value);
                    } else {
                        Set<String> values = new HashSet<>();
                        values.add(value);
                        markMap.put(taskid, values);
                    }
                }

            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        specialHandleProperties(ret, markMap, "transfer");

        return ret;
    }

    // 获得标签数字代码
    private String getMarkValue(Set<String> set) {
        // Each element is placed in front of the text so far, so the output reverses the iteration
        // order: a set iterated as a, b, c gives "a", then "b,a", then "c,b,a". An empty set gives
        // "".
        Iterator it = set.iterator();
        String value = "";
        while (it.hasNext()) {
            if (!"".equals(value)) {
                value = "," + value;
            }
            value = it.next() + value;
        }
        return value;
    }

    private void setTaskData(DynamicObject taskData, Map<Long, Set<String>> markValueMap) {
        Long priority = taskData.getLong("priority");
        // When no mark is found for the numeric priority, including when the priority is null or
        // the map is empty, priorityshow is set to "" rather than left with its queried
        // placeholder value.
        if (null != priority && null != markValueMap && !markValueMap.isEmpty() && markValueMap.get(priority) != null) {
            taskData.set("priorityshow", getMarkValue(markValueMap.get(priority)));
        } else {
            taskData.set("priorityshow", "");
        }
    }

    /**
     * 构建委托待办列表
     */
    private void getDelagateToHandle(DynamicObjectCollection ret) {
        // Delegate, folder and priority rules are left out, so the marks shown are only the other
        // rule types of the current user.
        Map<Long, Set<String>> markMap = getMark("b.fnumber name", processDataEntityQueryParams.getUserId(),
                " a.fruletype != 'folder' and a.fruletype != 'delegate' and a.fruletype != 'priority'", "a.fpriority desc");
        specialHandleProperties(ret, markMap, "delegate");
    }

    private Map<Long, Set<String>> getMarkValueMap() {
        // Only marks in the priority category are loaded; the cached map is keyed by primary key,
        // and each object carries number and value.
        QFilter[] filters = {new QFilter("categorynumber", "=", "priority")};
        Map<Object, DynamicObject> taskMarkMap = BusinessDataServiceHelper.loadFromCache("wf_taskmark",
                "number,value", filters);
        // With no cached priority marks, an empty immutable map is returned, and every row without
        // a priority mark ends up with an empty priorityshow.
        if (null == taskMarkMap || taskMarkMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Set<String>> markValueMap = new HashMap<>(taskMarkMap.size());
        DynamicObject dynObj = null;
        Object value = null;
        Object number = null;
        Set<String> numbers = null;

        Set<Map.Entry<Object, DynamicObject>> entrySet = taskMarkMap.entrySet();
        Iterator<Map.Entry<Object, DynamicObject>> entryIte = entrySet.iterator();
        Map.Entry<Object, DynamicObject> entry = null;
        // 缓存里面的标签数值和Number映射关系
        while (entryIte.hasNext()) {
            entry = entryIte.next();
            if (null == entry) {
                continue;
            }
            dynObj = entry.getValue();
            if (null == dynObj) {
                continue;
            }

            value = dynObj.get("value");
            // Entries with a missing or empty value or number are skipped, so they never appear as
            // a priority mapping.
            if (null == value || WfUtils.isEmptyString(value)) {
                continue;
            }
            number = dynObj.get("number");
            if (null == number || WfUtils.isEmptyString(number)) {
                continue;
            }

            numbers = new HashSet<>();
            numbers.add(number.toString());
            // The value must parse as a long, or Long.valueOf throws. Each value maps to a
            // one-element set, and a later mark with the same value replaces the earlier one.
            markValueMap.put(Long.valueOf(value.toString()), numbers);
        }

        return markValueMap;
    }

    /**
     * @param ret
     * @return 构建转交已办列表
     */
    private DynamicObjectCollection getTransferHandledResult(DynamicObjectCollection ret) {
        if (ret == null || ret.size() == 0) {
            return ret;
        }

        // Only the starter name is replaced here; the sender and subject columns keep their
        // queried values.
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (int i = 0; i < ret.size(); i++) {
            DynamicObject dyObject = ret.get(i);
            String startNameFormat = dyObject.getString("startnameformat");
            if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                dyObject.set("startname", startNameFormat);
            }
        }
        return ret;
    }

    /**
     * 构建委托已办列表
     */
    private void getDelegateHandledResult(DynamicObjectCollection resultDynamicObjectCollection) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
            // containsProperty guards each swap, because a formatted column may be absent from the
            // row.
            if (resultDynamicObject != null && resultDynamicObject.containsProperty("startnameformat")) {

                if (isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                    resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
                }
            }
            if (resultDynamicObject != null && resultDynamicObject.containsProperty("usernameformatter")) {

                // A formatter value of the literal string "false" is treated as not set, so the
                // original trustee or sender name is kept.
                if (isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("usernameformatter"))
                        && !"false".equals(resultDynamicObject.getString("usernameformatter"))) {
                    resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
                }
            }
            if (resultDynamicObject != null && resultDynamicObject.containsProperty("sendernameformat")) {

                if (isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("sendernameformat"))
                        && !"false".equals(resultDynamicObject.getString("sendernameformat"))) {
                    resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
                }
            }
        }

    }


    private void getHandledTaskResult(DynamicObjectCollection ret) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

        // 按分表键缓存的任务扩展字段配置（包含格式化后的业务字段）
        Map<String, JSONObject> extendFieldJsonMap = new HashMap<>();
        FormatObject formatObject = null;

        // 如果向前端传了实体编码就用前段传过来的
        String billEntityNumber = StringUtils.isNotBlank(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
        for (DynamicObject d : ret) {
            String separateStorageKey = d.getString("separateStorageKey");
            //获取任务业务字段配置信息
            JSONObject json = extendFieldJsonMap.get(separateStorageKey);
            if (json == null) {
                // The history-comment entity for that storage key supplies the business field
                // configuration of this row.
                json = TaskExtendFieldUtil.getTaskBusinessEntityFields(EntityNumberConstant.getHiCommentEntityNumber(separateStorageKey), billEntityNumber);
                extendFieldJsonMap.put(separateStorageKey, json);
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                d.set("startname", d.get("startnameformat"));
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                d.set("sendername", d.get("sendernameformat"));
            }
            String d_type = d.getString("d_type");
            // A coordinate record is shown as handled, and a forced rejection shows its own type;
            // any other row keeps the handle state it was queried with.
            if ("coordinate".equals(d_type)) {
                // 代表该任务已经处理完了
                d.set("HANDLESTATE", "handled");
            } else if ("forceReject".equals(d_type)) {
                d.set("HANDLESTATE", d_type);
            }

            //开启显示设置时，用当前标题替换主题
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("currentsubject"))) {
                d.set("subject", d.getString("currentsubject"));
            }

            // Formatting requires both that the bill entity needs business fields and that either
            // the entity number or the bill type was supplied, which mirrors the field selection
            // for handled lists.
            if (TaskExtendFieldUtil.isNeedQueryBusinessField(billEntityNumber)
                    && (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())
                    || WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType()))) {

                //把格式化字段赋值给通用字段，用于前端展示
                if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                    for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                        // Only keys present on the row are copied, because the partial field list
                        // may not include every configured business field.
                        if (d.containsProperty(property.getKey())) {
                            d.set((String) property.getValue(), d.get(property.getKey()));
                        }
                    }
                }

                if (d.containsProperty("bizformat") && WfUtils.isNotEmpty(d.getString("bizformat"))) {
                    if (formatObject == null) {
                        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    }
                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(d, json.getJSONObject("fieldRelateFormatField"), formatObject);
                }
            }
        }
    }

    /**
     * 构建发起申请列表
     *
     * @param ret
     */
    private void getToApplyResult(DynamicObjectCollection ret) {
        for (DynamicObject o : ret) {
            Date date = o.getDate("createdate");
            // Rows without a create date keep the handletime column from the query. Otherwise
            // handletime is the time from now back to createdate; a task created 90 minutes ago
            // passes 5,400,000 ms to WfUtils.formatTime.
            if (date != null) {
                long totalDuration = WfUtils.now().getTime() - date.getTime();
                String totalHour = WfUtils.formatTime(totalDuration);

                o.set("handletime", totalHour);
            }

        }
    }

    /**
     * key selects the list-specific steps: "delegate" enables the trustee swap, "transfer" the
     * sender swap and coordinate state, and "folder" the sender swap and subject replacement. The
     * priority marks and starter name are handled for every key.
     */
    private void specialHandleProperties(DynamicObjectCollection ret, Map<Long, Set<String>> markMap, String key) {

        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject dyObject : ret) {
            Long taskid = dyObject.getLong("id");

            if (CollectionUtils.isNotEmpty(markMap.get(taskid))) {
                Set<String> values = markMap.get(taskid);
                // When urgency is present, important is dropped so that only the stronger level
                // shows. This removes it from the set held in markMap, not from a copy.
                if (values.contains("urgency")) {
                    values.remove("important");
                }
                // Marks are joined with commas in the set's iteration order, for example
                // "urgency,overtime".
                String valueStr = org.apache.commons.lang.StringUtils.join(values, ",");
                dyObject.set("priorityshow", valueStr);
            } else {
                dyObject.set("priorityshow", "");
            }

            if (dyObject != null && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString("startnameformat"))) {
                dyObject.set("startname", dyObject.getString("startnameformat"));
            }

            if ("delegate".equals(key) && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString("usernameformatter"))
                    && !"false".equals(dyObject.getString("usernameformatter"))) {
                dyObject.set("trustee", dyObject.getString("usernameformatter"));
            }

            if (("folder".equals(key) || "transfer".equals(key)) && isDisplaySetting
                    && WfUtils.isNotEmpty(dyObject.getString("sendernameformat")) && !"false".equals(dyObject.getString("sendernameformat"))) {
                dyObject.set("sendername", dyObject.getString("sendernameformat"));
            }

            if ("folder".equals(key) && org.apache.commons.lang.StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
                dyObject.set("subject", dyObject.getString("currentsubject"));
            }

            // For transfer lists, a coordinateTask scene still awaiting approval is shown as
            // willCoordinate, matching the coordinate handling used for to-handle rows.
            if (org.apache.commons.lang.StringUtils.equals("transfer", key)) {
                String state = dyObject.getString("handlestate");
                boolean isWillApproval = Objects.equals("willApproval", state);
                if (isWillApproval && org.apache.commons.lang.StringUtils.equals(dyObject.getString("scenes"),
                        "coordinateTask")) {
                    dyObject.set("handlestate", "willCoordinate");
                }
            }
        }
    }
}
