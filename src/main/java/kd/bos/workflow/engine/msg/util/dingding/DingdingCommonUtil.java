package kd.bos.workflow.engine.msg.util.dingding;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.api.DingdingTodoOperateType;
import kd.bos.message.api.IMessageService;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.handler.DingdingHandler;
import kd.bos.message.service.utils.DingdingTemplateUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class DingdingCommonUtil {
    private static final Log logger = LogFactory.getLog(DingdingCommonUtil.class);
    /**
     * Entity holding one row per workflow task and user that was pushed to DingTalk, keyed locally
     * by procinstid, taskid and userid and remotely by dtodoid and dprocinstid.
     */
    private static final String DINGDIGNTODO="wf_msg_dingtodo";
    /**
     * Entity caching the template created for a business entity under a given corp and agent, read
     * by getDingTpl and written by saveDingTpl.
     */
    private static final String DINDDINGTPL="wf_msg_dingtpl";
    private static final String TPLID = "tplid";
    private static final String TPLNAME = "tplname";
    private static final String TPLDESCRIPTION = "tpldescription";
    private static final String PROCINSTID="procinstid";
    private static final String TASKID="taskid";
    private static final String DPROCINSTID="dprocinstid";
    private static final String DTODOID="dtodoid";
    private static final String TODOSTATE="todostate";
    private static final String INSTSTATE="inststate";
    private static final String TODOOKSTATE="handled";
    /**
     * Final instance state written by updateDingProcess; rows are deleted only when both final
     * states are present.
     */
    private static final String INSTOKSTATE="complete";
    public static final String CUSTOM_TODO_TYPE = "2";
    /**
     * IM type passed to getOpenIds as FIMTypeID when the custom API needs DingTalk open IDs.
     */
    private static final int DINGDINGTYPEID = 2;

    /**
     * Returns null when the channel has no agent ID, so callers must treat null as "not
     * configured" rather than "no template". The agent ID must parse as a long, because the filter
     * converts it with Long.valueOf.
     */
    public static JSONObject getDingTpl(String entityNumber, String entityName){
        MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel("dingding");
        if (StringUtils.isBlank(msgChannel.getAgentid())) {
            return null;
        }
        JSONObject map = new JSONObject();
        QFilter filter1 = new QFilter("entitynumber", "=", entityNumber);
        QFilter filter2 = new QFilter("agentid", "=", Long.valueOf(msgChannel.getAgentid()));
        QFilter filter3 = new QFilter("corpid", "=", msgChannel.getCorpid());
        QFilter [] filters = new QFilter[]{filter1,filter2,filter3};
        DynamicObject dingTplObject = BusinessDataServiceHelper.loadSingle(DINDDINGTPL, "id, entitynumber, entityname, "
                + "tplid, tplname, tpldescription, agentid, corpid", filters);
        // No stored template: ishastpl is false and tplcode carries the remote process code when
        // getDingTplCode found one; otherwise only ishastpl is present.
        if (dingTplObject == null){
            // This local variable shadows the TPLID constant inside this block, so the string
            // constant is not used here.
            String TPLID = getDingTplCode(entityName);
            logger.debug("getDingTpl--TPLID:"+TPLID);
            if (TPLID != null){
                map.put("tplcode", TPLID);
            }
            map.put("ishastpl", false);
        } else {
            map.put("ishastpl", true);
            map.put("tplid", dingTplObject.getString("tplid"));
            map.put("tplname", dingTplObject.getString("tplname"));
            map.put("tpldescription", dingTplObject.getString("tpldescription"));
        }
        return map;
    }

    /**
     * Asks DingdingTemplateUtils for a process code and returns it only when the reply's code is
     * the string "0" and tplCode parses to JSON with a non-blank process_code; any other reply
     * yields null.
     */
    private static String getDingTplCode(String entityName){

        Map<String,Object> resultObj = DingdingTemplateUtils.getDingTplCode(entityName);
        if(null != resultObj && null != resultObj.get("code")){
            String errcode = String.valueOf(resultObj.get("code"));
            if("0".equals(errcode)){
                // tplCode arrives as text or an object and is normalised through String.valueOf
                // before parsing, so both forms end up as a JSONObject.
                JSONObject tplCode = JSONObject.parseObject(String.valueOf(resultObj.get("tplCode")));
                logger.debug("getDingTplCode-- tplCode result is :"+tplCode.toString());
                Object processCode = tplCode.get("process_code");
                logger.debug("getDingTplCode-- tplCode is :"+processCode);
                if(StringUtils.isNotBlank(processCode)){
                    return String.valueOf(processCode);
                }
            }
        }
        return null;
    }

    public static void saveDingTpl(MessageContext ctx, DingdingTodoInfo todoInfo, Map<String, Object> todoResult){
        if (todoResult != null && "0".equals(todoResult.get("code")) && !StringUtils.isEmpty(todoInfo.getTplDescription())){
            MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel("dingding");
            DynamicObject dingTpl = ORM.create().newDynamicObject(DINDDINGTPL);
            dingTpl.set("entitynumber", ctx.getEntityNumber());
            dingTpl.set("entityname", ctx.getEntityName());
            dingTpl.set(TPLID, todoResult.get(TPLID));
            dingTpl.set("tplname", todoInfo.getTplName());
            dingTpl.set(TPLDESCRIPTION, todoInfo.getTplDescription());
            dingTpl.set("corpid", msgChannel.getCorpid());
            dingTpl.set("agentid",msgChannel.getAgentid());
            SaveServiceHelper.save(new DynamicObject[]{dingTpl});
            logger.debug("saveDingTpl---保存钉钉模板信息成功 tplid="+todoResult.get(TPLID));
        }else{
            Object s=null;
            if (todoResult != null) {
                s = todoResult.get("description");
            } else {
                s = "todoResult is null";
            }
            logger.warn("saveDingTpl---创建钉待办失败，信息"+s);
        }
    }

    public static void saveDingTodo(Long processInstanceId, Long taskId, Long userId, DingdingTodoInfo todoInfo, Map<String, Object> todoResult){
        if (todoResult != null && todoResult.get("code").equals("0")){
            DynamicObject dingTodo = ORM.create().newDynamicObject(DINGDIGNTODO);
            dingTodo.set(PROCINSTID, processInstanceId);
            dingTodo.set(TASKID, taskId);
            dingTodo.set("userid",userId);
            dingTodo.set("dtplid", todoResult.get(TPLID));
            dingTodo.set(DPROCINSTID, todoResult.get("processinstanceid"));
            dingTodo.set(DTODOID, todoResult.get(TASKID));
            // Both dates take the save time in epoch milliseconds.
            dingTodo.set("createdate", System.currentTimeMillis());
            dingTodo.set("modifydate", System.currentTimeMillis());
            dingTodo.set(TODOSTATE, "tohandle");
            dingTodo.set(INSTSTATE, "uncomplete");
            dingTodo.set("type", todoInfo.getType());
            SaveServiceHelper.save(new DynamicObject[]{dingTodo});
            logger.debug("saveDingTodo--钉待办创建成功，dingtodoid=" + todoResult.get(TASKID));
        }else{
            logger.warn("saveDingTodo--钉待办创建失败，未保存数据库");
        }
    }

    /**
     * Marks the rows as handled; dealToDoByCustomApi uses this after each remote completion in its
     * loop has passed.
     */
    public static void updateDingTodo(List<String> taskIds){
        updateDingTodo(taskIds, TODOOKSTATE);
    }

    public static void updateDingTodo(List<String> taskIds, String state){
        if(taskIds != null && !taskIds.isEmpty()) {
            QFilter[] filters = {
                    new QFilter(DTODOID, "in",taskIds)
            };
            DynamicObject[] dingTodo = BusinessDataServiceHelper
                    .load(DINGDIGNTODO, "procinstid, dtplid, dprocinstid, todostate", filters);
            for (int i =0; i < dingTodo.length; i++) {
                dingTodo[i].set(TODOSTATE, state);
            }
            SaveServiceHelper.update(dingTodo);
        }
    }

    public static void updateDingProcess(Long processInstanceId){
        QFilter[] filters = {
                new QFilter(PROCINSTID, "=",processInstanceId)
        };
        DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDIGNTODO, INSTSTATE, filters);
        for (int i = 0; i < dingTodoList.length; i++) {
            dingTodoList[i].set(INSTSTATE, INSTOKSTATE);
        }
        SaveServiceHelper.update(dingTodoList);
    }

    /**
     * Returns the remote process-instance ID of the first row found for this workflow instance, or
     * an empty string when none exists; callers test for blank to skip the remote update.
     */
    public static String getDingProcessInstance(Long processInstanceId) {
        String dingProcessInsatnceId = "";
        QFilter[] filters = {
                new QFilter(PROCINSTID, "=", processInstanceId)
        };
        DynamicObjectCollection dingTodoList = QueryServiceHelper.query(DINGDIGNTODO, DPROCINSTID, filters);
        if (dingTodoList == null || dingTodoList.size() == 0) {
            return dingProcessInsatnceId;
        }
        dingProcessInsatnceId = dingTodoList.get(0).getString(DPROCINSTID);
        return dingProcessInsatnceId;
    }

    @Deprecated
    public static JSONArray getdingTodoInfo(ToDoInfo info) {
        DynamicObjectCollection objist = getDingTodoInfoObj(info);
        JSONArray array = new JSONArray();
        if (objist != null && objist.size() != 0) {
            for(int i = 0; i < objist.size(); ++i) {
                JSONObject map = new JSONObject();
                map.put(TASKID, objist.get(i).getString(DTODOID));
                map.put("processinstanceid", objist.get(i).getString(DPROCINSTID));
                map.put("type", objist.get(i).getString("type"));
                array.add(map);
            }
        }
        return array;
    }

    public static DynamicObjectCollection getDingTodoInfoObj(ToDoInfo info) {
        QFilter[] filters = {
                new QFilter(TASKID, "=", info.getTaskId()),
                new QFilter("userid", "in", info.getUserIds())
        };
        return QueryServiceHelper.query(DINGDIGNTODO, "procinstid, "
                + "taskid, dtplid, dprocinstid, dtodoid, type, todostate", filters);
    }

    /**
     * Removes from userIds each user that already has a row for this task in any state except
     * canceled, and returns that same list. The query filters on info.getUserIds(), not on the
     * userIds argument. Example: users 1, 2 and 3 with rows 1=tohandle and 2=canceled leave 2 and
     * 3 to be sent again.
     */
    public static List<Long> getdingTodoInfo(ToDoInfo info, List<Long> userIds) {
        QFilter[] filters = {
                new QFilter(TASKID, "=", info.getTaskId()),
                new QFilter("userid", "in", info.getUserIds())
        };
        DynamicObjectCollection objist = QueryServiceHelper.query(DINGDIGNTODO,  "userid, todostate", filters);
        if (objist != null && objist.size() != 0) {
            for(int i = 0; i < objist.size(); ++i) {
                if(!StringUtils.equals("canceled", objist.get(i).getString(TODOSTATE))) {
                    // Long.valueOf makes List.remove remove by value; passing a primitive long
                    // would not match the Long overload.
                    userIds.remove(Long.valueOf(objist.get(i).getLong("userid")));
                }
            }
        }
        return userIds;
    }

    public static void deleteTodoInfo(List<Long> dingTodoIDs){
        QFilter todoFilter = new QFilter(TODOSTATE, "=", TODOOKSTATE);
        QFilter instFilter = new QFilter(INSTSTATE, "=", INSTOKSTATE);
        QFilter[] filters = {
                new QFilter(DTODOID, "in", dingTodoIDs.toArray()),
                todoFilter,
                instFilter,
        };
        DeleteServiceHelper.delete(DINGDIGNTODO, filters);
    }

    /**
     * Same two-state guard as deleteTodoInfo, applied to all rows of one workflow process
     * instance.
     */
    public static void deleteTodoInfoByProcessInstanceId(Long processInstanceId){
        QFilter todoFilter = new QFilter(TODOSTATE, "=", TODOOKSTATE);
        QFilter instFilter = new QFilter(INSTSTATE, "=", INSTOKSTATE);
        QFilter[] filters = {
                new QFilter(PROCINSTID, "=", processInstanceId),
                todoFilter,
                instFilter,
        };
        DeleteServiceHelper.delete(DINGDIGNTODO, filters);
    }


    /**
     * Maps user IDs to IM open IDs through t_bas_immapping for one IM type. An empty list returns
     * an empty result without touching the database, and users with no mapping row are simply
     * absent from the result.
     */
    public static List<MessageUser> getOpenIds(List<Long> userIdList, int type) {
        List<MessageUser> users = new ArrayList<>();
        if (userIdList.isEmpty()) {
            return users;
        } else {
            List<Object> params = new ArrayList<>(userIdList.size());
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT FIMTypeID, FUserID, FOpenID, fencryopenid FROM t_bas_immapping"
                    + " WHERE FIMTypeID = ");
            // type is an int and goes straight into the SQL text; the user IDs are bound as
            // parameters.
            sb.append(type);
            sb.append(" AND FUserID in (");
            // Emits one placeholder per user and closes the list on the last one. Example: three
            // IDs produce "FUserID in (?,?,?);" with params [id1, id2, id3].
            for(int i = 0; i < userIdList.size(); ++i) {
                if (i == userIdList.size() - 1) {
                    sb.append("?);");
                } else {
                    sb.append("?,");
                }

                params.add(userIdList.get(i));
            }

            DynamicObjectCollection ObjectCollection = null;
            DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds.queryDingOpenId", DBRoute.base, sb.toString(), params.toArray());
            // The DataSet is copied into a plain collection and closed in finally, so the cursor
            // is released even when the conversion throws.
            try {
                ObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
            }
            finally {
                ds.close();
            }
            if (ObjectCollection != null && !ObjectCollection.isEmpty()) {
                for (DynamicObject im : ObjectCollection) {
                    // MessageUser is built from the user ID, open ID and encrypted open ID; the
                    // two middle fields are left null.
                    users.add(new MessageUser(im.getLong("FUserID"), im.getString("FOpenID"), null, null,
                            im.getString("fencryopenid")));
                }

                return users;
            } else {
                return users;
            }
        }
    }

    /**
     * Strips the localized content and title prompt words from every language of the text. The
     * content prompt is removed first because in the default text it is the title prompt plus a
     * colon; removing the shorter one first would leave the colon behind. Languages whose value is
     * empty are left out of the result.
     */
    public static ILocaleString wrapContent(ILocaleString content) {
        ILocaleString contentPrefix = WfUtils
                .getPromptWordLocaleString("请处理：", "DingdingServiceHandler_2", "bos-wf-engine");
        ILocaleString titlePrefix = WfUtils
                .getPromptWordLocaleString("请处理", "DingdingServiceHandler_3", "bos-wf-engine");
        ILocaleString newContent = new LocaleString();
        for (Map.Entry<String, String> entry : content.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (WfUtils.isNotEmpty(value)) {
                if (WfUtils.isNotEmpty(contentPrefix.get(key)) && value
                        .contains(contentPrefix.get(key))) {
                    value =
                            value.replace(contentPrefix.get(key), "");
                }
                if (WfUtils.isNotEmpty(titlePrefix.get(key)) && value.contains(titlePrefix.get(key))) {
                    value =
                            value.replace(titlePrefix.get(key), "");
                }
                newContent.setItem(key, value);
            }
        }
        return newContent;
    }

    /**
     * Single-language form of the method above: the same two prompt words are removed in the same
     * order for one language key, and an empty value is returned unchanged.
     */
    public static String wrapContent(String lang, String value) {
        ILocaleString contentPrefix = WfUtils
                .getPromptWordLocaleString("请处理：", "DingdingServiceHandler_2", "bos-wf-engine");
        ILocaleString titlePrefix = WfUtils
                .getPromptWordLocaleString("请处理", "DingdingServiceHandler_3", "bos-wf-engine");
        if (WfUtils.isNotEmpty(value)) {
            if (WfUtils.isNotEmpty(contentPrefix.get(lang)) && value
                    .contains(contentPrefix.get(lang))) {
                value =
                        value.replace(contentPrefix.get(lang), "");
            }
            if (WfUtils.isNotEmpty(titlePrefix.get(lang)) && value.contains(titlePrefix.get(lang))) {
                value =
                        value.replace(titlePrefix.get(lang), "");
            }
        }
        return value;
    }

    public static void updateProcessInstanceState(MessageContext ctx, Long proceInstanceId) {
        logger.info("DingdingServiceHandler-- completeProcessInstance proceInstanceId:" + proceInstanceId);
        Map<String, Object> map = ctx.getParams();
        if (map != null && !map.isEmpty()) {
            if (proceInstanceId != null && isNewTasks(proceInstanceId)) {
                return;
            }
            if (proceInstanceId != null && isCustomTasks(proceInstanceId)) {
                return;
            }
            String state = (String)map.get("processInstState");
            if (proceInstanceId != null && StringUtils.isNotBlank(state)) {
                String dingProcessInstanceId = DingdingCommonUtil.getDingProcessInstance(proceInstanceId);
                if (StringUtils.isNotBlank(dingProcessInstanceId)) {
                    IMessageService service = ServiceFactory.getService(IMessageService.class);
                    Map<String, Object> result = service.dingdingUpdateProcessInstanceState(state, dingProcessInstanceId);
                    String faileMessage;
                    // Treats any code other than the string "0" as failure; the description is
                    // logged and included in the thrown exception.
                    if (result == null || !result.get("code").equals("0")) {
                        String description = result == null ? "" : (String)result.get("description");
                        faileMessage = "DingdingServiceHandler-- completeProcessInstance updateDingProcessInstanceState is error,description :" + description;
                        logger.info(faileMessage);
                        throw new KDException(WFErrorCode.dingdingMsgError(), new Object[]{faileMessage});
                    } else {
                        // Update before delete: the delete only removes rows whose instance state
                        // is complete, so reversing these calls would leave them in place.
                        DingdingCommonUtil.updateDingProcess(proceInstanceId);
                        DingdingCommonUtil.deleteTodoInfoByProcessInstanceId(proceInstanceId);
                        logger.info("DingdingServiceHandler-- completeProcessInstance sucess");
                    }
                }else {
                    String message = "DingdingServiceHandler-- completeProcessInstance updateDingProcessInstanceState--no dingProcessInstanceId : " + proceInstanceId;
                    logger.info(message);
                }
            } else {
                logger.info("DingdingServiceHandler-- completeProcessInstance updateDingProcessInstanceState-- param is error");
            }

        }
    }


    /**
     * Decides from the first stored row's type: "1" means the new-task path. With no rows, or a
     * blank type, it falls back to the configured mode being "tasks".
     */
    public static boolean isNewTasks(Long processInstanceId){
        QFilter[] filters = {
                new QFilter(PROCINSTID, "=", processInstanceId)
        };
        DynamicObjectCollection dingTodoList = QueryServiceHelper.query(DINGDIGNTODO, "type", filters);
        if (dingTodoList.isEmpty()){
            return "tasks".equals(getDingdingTypeFromConfig());
        }
        if (StringUtils.isEmpty(dingTodoList.get(0).getString("type"))){
            return "tasks".equals(getDingdingTypeFromConfig());
        }
        return "1".equals(dingTodoList.get(0).getString("type"));
    }

    /**
     * Reads the wftask.msg.dd setting and returns "tasks" or "newtasks" as stored; a missing row
     * or any other value becomes "oatask".
     */
    private static String getDingdingTypeFromConfig(){
        DynamicObject dd = QueryServiceHelper.queryOne("wf_confcenter", "value", new QFilter("key", "=", "wftask.msg.dd").toArray());
        if (dd == null) {
            return "oatask";
        }
        String value = dd.getString("value");
        if (!"tasks".equals(value) && !"newtasks".equals(value)) {
            return "oatask";
        }
        return value;
    }

    /**
     * Same lookup as isNewTasks but for the custom path: a type of "2" on the first row, or, with
     * no row or a blank type, a configured mode of "newtasks".
     */
    public static boolean isCustomTasks(Long processInstanceId){
        QFilter[] filters = {
                new QFilter(PROCINSTID, "=", processInstanceId)
        };
        DynamicObjectCollection dingTodoList = QueryServiceHelper.query(DINGDIGNTODO, "type", filters);
        if (dingTodoList.isEmpty()){
            return "newtasks".equals(getDingdingTypeFromConfig());
        }
        String type = dingTodoList.get(0).getString("type");
        if (StringUtils.isEmpty(type)){
            return "newtasks".equals(getDingdingTypeFromConfig());
        }
        return CUSTOM_TODO_TYPE.equals(type);
    }

    public static boolean isCustomTasksFromConfig(){
        String typeForm = getDingdingTypeFromConfig();
        return "newtasks".equals(typeForm);
    }

    /**
     * True as soon as one entry of a getdingTodoInfo list has type "2"; a null or empty list gives
     * false.
     */
    public static boolean hasCustomTypeRecord(JSONArray dingTaskList) {
        if (dingTaskList == null || dingTaskList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < dingTaskList.size(); i++) {
            JSONObject taskObj = dingTaskList.getJSONObject(i);
            String type = taskObj.getString("type");
            if (CUSTOM_TODO_TYPE.equals(type)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static void createToDoByCustomApi(MessageContext ctx, ToDoInfo info) {
        String accessToken = DingdingHandler.getCustomAccessToken();
        if (StringUtils.isBlank(accessToken)) {
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), "accessToken is null");
        }
        // 获取发起人openId
        List<Long> startUserIds = Lists.newArrayListWithExpectedSize(1);
        startUserIds.add(ctx.getStartUserId());
        List<MessageUser> startUserList = getOpenIds(startUserIds, DINGDINGTYPEID);
        String startUserOpenId = (startUserList != null && !startUserList.isEmpty()) ? startUserList.get(0).getOpenId() : "";
        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        for (ToDoInfo toDoInfo : toDoInfos) {
            List<Long> beforeUserIds = toDoInfo.getUserIds();
            List<Long> dingUserIds = getdingTodoInfo(toDoInfo, beforeUserIds);
            if (dingUserIds.isEmpty()) {
                continue;
            }
            toDoInfo.setUserIds(dingUserIds);
            List<MessageUser> userOpenIds = getOpenIds(toDoInfo.getUserIds(), DINGDINGTYPEID);
            Map<Long, String> userIdToOpenIdMap = new HashMap<>(8);
            if (userOpenIds != null) {
                for (MessageUser mu : userOpenIds) {
                    if (StringUtils.isNotBlank(mu.getOpenId())) {
                        userIdToOpenIdMap.put(mu.getUserId(), mu.getOpenId());
                    }
                }
            }
            // When no remaining user has an open ID at all, the whole task fails with every user
            // ID in the message, before any remote call.
            if (userIdToOpenIdMap.isEmpty()) {
                StringJoiner allUserSj = new StringJoiner(",");
                for (Long uid : toDoInfo.getUserIds()) {
                    allUserSj.add(uid.toString());
                }
                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                        String.format(TodoErrorCodeEnum.DINGDING_OPENID_IS_NULL_MORE_USER.getDesc(),
                                allUserSj, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            StringJoiner sj = new StringJoiner(",");
            Exception firstException = null;
            for (Long userId : toDoInfo.getUserIds()) {
                try {
                    String openId = userIdToOpenIdMap.get(userId);
                    // A user without an open ID is collected in sj and skipped, letting the others
                    // still be created; the collected IDs are reported after the loop.
                    if (StringUtils.isBlank(openId)) {
                        sj.add(userId.toString());
                        continue;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("accessToken", accessToken);
                    data.put("taskId", String.valueOf(toDoInfo.getTaskId()));
                    data.put("userId", openId);
                    data.put("originatorUserId", startUserOpenId);
                    data.put("title", toDoInfo.getTitle());
                    data.put("content", toDoInfo.getContent());
                    data.put("todoUrl", DingdingHandler.wrapDingdingUrl(toDoInfo.getUrl()));
                    // instanceUrl: 流程实例链接
                    String instanceUrl = MessageServiceUtil.buildWebPageUrlForMyInitiation(ctx.getProcessInstanceId());
                    data.put("instanceUrl", DingdingHandler.wrapDingdingUrl(MessageServiceUtil.getReplacedUrl(instanceUrl, "dingding")));
                    data.put("billNo", ctx.getBusinessKey());
                    data.put("entityNumber", ctx.getEntityNumber());
                    data.put("businessKey", ctx.getBusinessKey());
                    JSONArray contentFieldList = new JSONArray();
                    JSONObject field = new JSONObject();
                    field.put("fieldKey", ResManager.loadKDString("审批内容","DingdingCommonUtil_0", "bos-wf-engine", new Object[0]));
                    field.put("fieldValue", toDoInfo.getContent());
                    contentFieldList.add(field);
                    data.put("contentFieldList", contentFieldList);
                    Map<String, Object> params = new HashMap<>();
                    params.put("data", data);
                    Object invokeResult = DingdingHandler.invokeCustomCreateTodo(params);
                    JSONObject resultJson = parseInvokeResult(invokeResult);
                    checkErrcode(resultJson, "Custom create todo failed");
                    String dingTodoId = extractDingTodoId(resultJson);
                    DingdingTodoInfo dingdingTodoInfo = new DingdingTodoInfo();
                    dingdingTodoInfo.setType(CUSTOM_TODO_TYPE);
                    dingdingTodoInfo.setTodoType(DingdingTodoOperateType.CREATE.getNumber());
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("code", "0");
                    resultMap.put("taskid", dingTodoId);
                    resultMap.put("processinstanceid", String.valueOf(ctx.getProcessInstanceId()));
                    saveDingTodo(ctx.getProcessInstanceId(), toDoInfo.getTaskId(), userId, dingdingTodoInfo, resultMap);
                } catch (Exception e) {
                    // 单人失败不影响其他人
                    logger.info("DingdingCommonUtil--createToDoByCustomApi--userId:" + userId + " fail:" + e.getMessage());
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }
            // Rethrows the first failure after every user of this task was tried, wrapping any
            // other exception type; later tasks from rebuildToDoInfo are then not processed. A
            // failure takes precedence over the missing-open-ID report.
            if (firstException != null) {
                // 抛出首个异常
                if (firstException instanceof WFMessageServiceException) {
                    throw (WFMessageServiceException) firstException;
                }
                throw new WFMessageServiceException(firstException, WFErrorCode.dingdingMsgError(), firstException.getMessage());
            }
            String errorInfo = sj.toString();
            if (StringUtils.isNotBlank(errorInfo)) {
                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                        String.format(TodoErrorCodeEnum.DINGDING_OPENID_IS_NULL_MORE_USER.getDesc(),
                                errorInfo, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
        }
        logger.info("DingdingCommonUtil--createToDoByCustomApi success");
    }

    @SuppressWarnings("unchecked")
    public static void dealToDoByCustomApi(ToDoInfo info, JSONArray dingTaskList) {
        String accessToken = DingdingHandler.getCustomAccessToken();
        if (StringUtils.isBlank(accessToken)) {
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), "accessToken is null");
        }
        List<MessageUser> users = getOpenIds(info.getUserIds(), DINGDINGTYPEID);
        // Fails when the first mapping has no open ID; the IDs are reported as info's user list.
        if (users.isEmpty() || StringUtils.isBlank(users.get(0).getOpenId())) {
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                    String.format("Custom deal todo failed, user openId is empty, userIds:%s", info.getUserIds()));
        }
        String userid = users.get(0).getOpenId();
        List<String> successTaskIds = new ArrayList<>(dingTaskList.size());
        for (int i = 0; i < dingTaskList.size(); i++) {
            JSONObject taskInfo = dingTaskList.getJSONObject(i);
            String dingTaskId = taskInfo.getString("taskid");
            Map<String, Object> data = new HashMap<>();
            data.put("accessToken", accessToken);
            data.put("taskId", dingTaskId);
            data.put("userId", userid);
            data.put("title", info.getTitle());
            Map<String, Object> params = new HashMap<>();
            params.put("data", data);
            Object invokeResult = DingdingHandler.invokeCustomDealTodo(params);
            checkErrcode(parseInvokeResult(invokeResult), "Custom deal todo failed");
            successTaskIds.add(dingTaskId);
        }
        updateDingTodo(successTaskIds);
        logger.info("DingdingCommonUtil--dealToDoByCustomApi success");
    }

    @SuppressWarnings("unchecked")
    public static void deleteToDoByCustomApi(ToDoInfo info, JSONArray dingTaskList) {
        String accessToken = DingdingHandler.getCustomAccessToken();
        if (StringUtils.isBlank(accessToken)) {
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), "accessToken is null");
        }
        List<MessageUser> users = getOpenIds(info.getUserIds(), DINGDINGTYPEID);
        if (users.isEmpty() || StringUtils.isBlank(users.get(0).getOpenId())) {
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                    String.format("Custom delete todo failed, user openId is empty, userIds:%s", info.getUserIds()));
        }
        String userid = users.get(0).getOpenId();
        List<String> successTaskIds = new ArrayList<>(dingTaskList.size());
        for (int i = 0; i < dingTaskList.size(); i++) {
            JSONObject taskInfo = dingTaskList.getJSONObject(i);
            String dingTaskId = taskInfo.getString("taskid");
            Map<String, Object> data = new HashMap<>();
            data.put("accessToken", accessToken);
            data.put("taskId", dingTaskId);
            data.put("userId", userid);
            Map<String, Object> params = new HashMap<>();
            params.put("data", data);
            Object invokeResult = DingdingHandler.invokeCustomDeleteTodo(params);
            checkErrcode(parseInvokeResult(invokeResult), "Custom delete todo failed");
            successTaskIds.add(dingTaskId);
        }
        updateDingTodo(successTaskIds, "canceled");
        logger.info("DingdingCommonUtil--deleteToDoByCustomApi success");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> sendMessageByCustomApi(MessageInfo message,
            List<MessageUser> messageUsers) {
        String accessToken = DingdingHandler.getCustomAccessToken();
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(
                    String.format(TodoErrorCodeEnum.DINGDING_SEND_MSG_ERROR.getDesc(), "accessToken is null"), null);
        }
        String agentId = DingdingHandler.getCustomAgentId();
        StringBuilder openIdBuilder = new StringBuilder();
        int count = 0;
        // Joins the non-blank open IDs with commas and counts them. Example: open IDs "a", "" and
        // "b" give "a,b" with count 2; count 0 returns early.
        for (MessageUser mu : messageUsers) {
            if (StringUtils.isNotBlank(mu.getOpenId())) {
                if (count > 0) {
                    openIdBuilder.append(",");
                }
                openIdBuilder.append(mu.getOpenId());
                count++;
            }
        }
        if (count == 0) {
            return MessageUtils.wrapResult("no valid openId found", null);
        }
        String entityNumber = null;
        String businessKey = null;
        // The message context is optional JSON text; when it parses, entity number and business
        // key are added to the request, and a parse failure is only logged and leaves both null.
        Object messageContextObj = message.getParams().get("messageContext");
        if (messageContextObj instanceof String && StringUtils.isNotBlank((String) messageContextObj)) {
            try {
                MessageContext ctx = SerializationUtils.fromJsonString(
                        (String) messageContextObj, MessageContext.class);
                if (ctx != null) {
                    entityNumber = ctx.getEntityNumber();
                    businessKey = ctx.getBusinessKey();
                }
            } catch (Exception e) {
                logger.warn("DingdingCommonUtil--sendMessageByCustomApi parse messageContext fail:" + e.getMessage());
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("accessToken", accessToken);
        data.put("agentId", agentId);
        data.put("userIds", openIdBuilder.toString());
        data.put("toAll", "false");
        data.put("title", message.getTitle());
        data.put("content", message.getContent());
        // The message is sent as a link only when a mobile content URL is present; isLinkMsg is
        // passed as the string "true" or "false".
        data.put("isLinkMsg", String.valueOf(StringUtils.isNotBlank(message.getMobContentUrl())));
        data.put("msgUrl", message.getMobContentUrl());
        data.put("entityNumber", entityNumber);
        data.put("businessKey", businessKey);
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        try {
            Object invokeResult = DingdingHandler.invokeCustomSendMessage(params);
            // An errcode failure from checkErrcode is caught below, so its message text becomes
            // the returned result.
            checkErrcode(parseInvokeResult(invokeResult), "Custom send message failed");
        } catch (Exception e) {
            return MessageUtils.wrapResult(e.getMessage(), null);
        }
        logger.info("DingdingCommonUtil--sendMessageByCustomApi success");
        return MessageUtils.wrapResult("success", null);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject parseInvokeResult(Object invokeResult) {
        if (invokeResult == null) {
            return null;
        }
        try {
            if (invokeResult instanceof JSONObject) {
                return (JSONObject) invokeResult;
            } else if (invokeResult instanceof Map) {
                return new JSONObject((Map<String, Object>) invokeResult);
            } else {
                return JSONObject.parseObject(invokeResult.toString());
            }
        } catch (Exception e) {
            logger.warn("DingdingCommonUtil--parseInvokeResult fail:" + e.getMessage());
            return null;
        }
    }

    /**
     * Only a nested result.errcode is checked: a null reply, a reply without result, or a null
     * result passes silently, and a missing errcode reads as 0. Example:
     * {"result":{"errcode":5,"msg":"x"}} throws with "prefix, errcode:5, msg:x".
     */
    private static void checkErrcode(JSONObject resultJson, String errorPrefix) {
        if (resultJson == null) {
            return;
        }
        if (resultJson.containsKey("result")) {
            JSONObject innerResult = resultJson.getJSONObject("result");
            if (innerResult != null) {
                int errcode = innerResult.getIntValue("errcode");
                if (errcode != 0) {
                    throw new WFMessageServiceException(null,
                            WFErrorCode.dingdingMsgError(),
                            String.format(
                                    TodoErrorCodeEnum.DINGDING_SEND_MSG_ERROR.getDesc(),
                                    String.format("%s, errcode:%s, msg:%s", errorPrefix,
                                            innerResult.get("errcode"),
                                            innerResult.get("msg"))));
                }
            }
        }
    }

    /**
     * Returns result.id as a string, or null when the reply, result or id is missing; the null
     * then becomes the stored dtodoid.
     */
    private static String extractDingTodoId(JSONObject resultJson) {
        if (resultJson == null) {
            return null;
        }
        try {
            JSONObject innerResult = resultJson.getJSONObject("result");
            if (innerResult != null && innerResult.containsKey("id")) {
                return innerResult.getString("id");
            }
        } catch (Exception e) {
            logger.warn("DingdingCommonUtil--extractDingTodoId fail:" + e.getMessage());
        }
        return null;
    }
}
