package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoResult;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class YunzhijiaToDoUtil {

    private static Log logger = LogFactory.getLog(YunzhijiaToDoUtil.class);

    /**
     * Entity holding one row per task and user that has been pushed to a channel; the constants
     * below are its field names or keys shared with request bodies and params.
     */
    private static final String MSGYZJTODO = "msg_yzjtodo";
    private static final String TASKID = "taskid";
    private static final String USERID = "userid";
    private static final String MSGSTATE = "msgstate";
    private static final String MODIFYDATE = "modifydate";
    private static final String MSGRESULT = "msgresult";
    private static final String TITLE = "title";
    private static final String ACTIVITYNAME = "activityName";
    private static final String ACCOUNTIDPART = "&accountId=";
    private static final String APPIDPART = "&appId=";
    private static final String ISQUICKAGREE = "isquickagree";
    private static final String VALUE = "value";
    // 云之家主表字段数上限
    private static final int MAX_MAIN_FIELD_COUNT = 50;

    /**
     * Returns one property per recipient. Users that already have a msg_yzjtodo row for this task
     * get a property copied from that row, so the stored endpoints, channel type and row id carry
     * over; the rest get a property built from current configuration, except in DEAL and DELETE,
     * which only act on to-dos already recorded. Example: users [1, 2, 3] with rows for 1 and 3
     * give two row-based properties, and user 2 gets a new one for CREATE but is only logged for
     * DEAL.
     */
    public static List<YzjToDoProperty> transformToDo(MessageContext ctx,
        ToDoInfo todoInfo, YzjToDoState state, String type) {
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<>();
        String selectFields = "id, userid, username, openid, type, eid, ecosecret, appid, appsecret, authurl, createurl, checkurl, dealurl, msgresult";
        List<Long> userIds = cloneUserList(todoInfo.getUserIds());
        QFilter f1 = new QFilter(TASKID, "=", todoInfo.getTaskId());
        // The query filter still uses the full original user list; the copy is only for tracking
        // who has no row.
        QFilter f2 = new QFilter(USERID, "in", todoInfo.getUserIds());
        ORM orm = ORM.create();
        // 创建的时候需要加载多语字段
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection yzjTodoStates =
            orm.query(MSGYZJTODO, selectFields, new QFilter[] {f1, f2});
        if (yzjTodoStates != null && yzjTodoStates.size() != 0) {
            for (DynamicObject yzjtodoState : yzjTodoStates) {
                // Passing a null user selects the row-copy branch of buildYzjToDoProperty, and the
                // channel type is taken from the row rather than the type argument.
                YzjToDoProperty yzjTodoProperty = buildYzjToDoProperty(ctx, todoInfo, null,
                    yzjtodoState.getString("type"), state, yzjtodoState);
                yzjToDoProperties.add(yzjTodoProperty);
                // userid is stored as a string, so it is turned back into a Long; passing a Long
                // object selects List.remove(Object), which removes by value instead of by index.
                userIds.remove(Long.valueOf(yzjtodoState.getString(USERID)));
            }
        }

        if (userIds.size() != 0) {
            // Deal and delete requests only make sense for to-dos that were created and recorded,
            // so users without a row are skipped and logged.
            if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
                logger.warn("transformToDo skip users not in yzj_todo table, taskId={}, userIds={}, state={}", new Object[] {
                    todoInfo.getTaskId(), userIds, state.getNumber()});
            } else {
                List<YzjToDoProperty> otherYzjToDoProperties =
                    wrapYzjToDo(ctx, todoInfo, userIds, null, state, type);
                if (otherYzjToDoProperties.size() != 0) {
                    yzjToDoProperties.addAll(otherYzjToDoProperties);
                }
            }
        }
        return yzjToDoProperties;
    }

    /**
     * Collects properties from two sources, new users first and stored rows to retry after them.
     * The output can be shorter than userNotTable because getMessageUsers drops users without an
     * open id.
     */
    private static List<YzjToDoProperty> wrapYzjToDo(MessageContext ctx, ToDoInfo todoInfo,
        List<Long> userNotTable, List<DynamicObject> canRetryTodoList, YzjToDoState state, String type) {
        List<YzjToDoProperty> yzjTodoProperties = new ArrayList<>();
        if (userNotTable != null && userNotTable.size() != 0) {
            // Users whose bos_user record has a blank useropenid never appear in this list and so
            // get no property.
            List<MessageUser> messageUsers = getMessageUsers(userNotTable);
            for (int i = 0; i < messageUsers.size(); i++) {
                yzjTodoProperties
                    .add(buildYzjToDoProperty(ctx, todoInfo, messageUsers.get(i), type, state, null));
            }
        }

        if (canRetryTodoList != null && canRetryTodoList.size() != 0) {
            for (DynamicObject retryTodoState : canRetryTodoList) {
                yzjTodoProperties
                    .add(buildYzjToDoProperty(ctx, todoInfo, null, type, state, retryTodoState));
            }
        }
        return yzjTodoProperties;
    }

    /**
     * Has two modes chosen by messageUser. With a user, the endpoints, app id and secrets come
     * from WfConfigurationUtil for the given channel type under "flowassist". Without one,
     * retryTodoState must be non-null and everything is copied from that stored row, including its
     * id, which the user mode never sets.
     */
    private static YzjToDoProperty buildYzjToDoProperty(MessageContext ctx, ToDoInfo todoInfo,
        MessageUser messageUser, String type, YzjToDoState todoState, DynamicObject retryTodoState) {
        YzjToDoProperty yzjTodo = new YzjToDoProperty();
        if (messageUser != null) {
            yzjTodo.setUserid(String.valueOf(messageUser.getUserId()));
            yzjTodo.setUserName(messageUser.getUserName());
            yzjTodo.setOpenId(messageUser.getOpenId());
            yzjTodo.setTaskId(String.valueOf(todoInfo.getTaskId()));
            yzjTodo.setProcinstid(String.valueOf(ctx.getProcessInstanceId()));
            yzjTodo.setType(type);
            // The "yunzhijia" type gets empty eid and eco secret; buildYzjTodoState later stores
            // these blanks as "0" and " ".
            if ("yunzhijia".equals(type)) {
                yzjTodo.setEid("");
                yzjTodo.setEcoSecret("");
            } else {
                yzjTodo.setEid(WfConfigurationUtil.getEcoMainEid(type, "flowassist", null));
                yzjTodo.setEcoSecret(WfConfigurationUtil.getEcoSecret(type, "flowassist", null));
            }
            yzjTodo.setAuthUrl(WfConfigurationUtil.getAuthURL(type, "flowassist", null));
            yzjTodo.setAppId(WfConfigurationUtil.getLightAppId(type, "flowassist", null));
            yzjTodo.setCheckUrl(WfConfigurationUtil.getCheckTodoUrl(type, "flowassist", null));
            yzjTodo.setHandleUrl(WfConfigurationUtil.getHandleTodoUrl(type, "flowassist", null));
            yzjTodo.setAppSecret(WfConfigurationUtil.getLightAppSecret(type, "flowassist", null));
            yzjTodo.setCreateUrl(WfConfigurationUtil.getGenerateTodoUrl(type, "flowassist", null));
            if (retryTodoState != null) {
                yzjTodo.setMsgResult(retryTodoState.getString(MSGRESULT));
            }
        } else {
            // Row mode: the property keeps the stored row id, so buildYzjTodoState can reuse it
            // when state is saved again.
            yzjTodo.setId(retryTodoState.getLong("id"));
            yzjTodo.setUserid(retryTodoState.getString(USERID));
            // username is a multi-language field, which is why transformToDo loads multi-language
            // values; the value for the current locale is used.
            yzjTodo.setUserName(retryTodoState.getLocaleString("username").getLocaleValue());
            yzjTodo.setOpenId(retryTodoState.getString("openid"));
            yzjTodo.setTaskId(String.valueOf(todoInfo.getTaskId()));
            yzjTodo.setProcinstid(String.valueOf(ctx.getProcessInstanceId()));
            yzjTodo.setType(retryTodoState.getString("type"));
            yzjTodo.setEcoSecret(retryTodoState.getString("ecosecret"));
            yzjTodo.setEid(retryTodoState.getString("eid"));
            yzjTodo.setAppId(retryTodoState.getString("appid"));

            // The secret is stored encoded by buildYzjTodoState, so it is decoded here; an empty
            // column leaves the app secret unset.
            if (StringUtils.isNotEmpty(retryTodoState.getString("appsecret"))) {
                String appsecretAfterDecode = Encrypters.decode(retryTodoState.getString("appsecret"));
                yzjTodo.setAppSecret(appsecretAfterDecode);
            }

            yzjTodo.setAuthUrl(retryTodoState.getString("authurl"));
            yzjTodo.setCreateUrl(retryTodoState.getString("createurl"));
            yzjTodo.setCheckUrl(retryTodoState.getString("checkurl"));
            yzjTodo.setHandleUrl(retryTodoState.getString("dealurl"));
            yzjTodo.setCreateUrl(WfConfigurationUtil.getGenerateTodoUrl(type, "flowassist", null));
            if (retryTodoState != null) {
                yzjTodo.setMsgResult(retryTodoState.getString(MSGRESULT));
            }
        }
        return yzjTodo;
    }

    /**
     * Resolves the public-account name used as the create title. The configured value may be a
     * JSON object keyed by language or a plain string. Example: {"en_US":"Flow","GLang":"Assist"}
     * with lang "zh_CN" gives "Assist", and with lang "en_US" gives "Flow". An empty configuration
     * gives "".
     */
    private static String getPubaccName(ToDoInfo todoInfo, String type) {
        String pubAppName = "";
        String pan = WfConfigurationUtil.getPubAppName(type, "flowassist", null);
        // 在引擎配置里是json结构，但支持非json结构
        if (WfUtils.isNotEmpty(pan)) {
            if (WfUtils.isJSONFormat(pan)) {
                JSONObject name = JSONObject.parseObject(pan);
                // The "lang" param is put there by the rebuild* methods when a to-do is split by
                // recipient language.
                if (todoInfo.getParams().containsKey("lang")) {
                    String lang = (String)todoInfo.getParams().get("lang");
                    if (WfUtils.isNotEmpty(name.getString(lang))) {
                        pubAppName = name.getString(lang);
                    }
                }
                // "GLang" is the fallback entry when the recipient's language has no value or no
                // lang param is present.
                if (WfUtils.isEmpty(pubAppName)) {
                    pubAppName = name.getString("GLang");
                }
            } else {
                pubAppName = pan;
            }
        }
        return pubAppName;
    }

    /**
     * Builds the older-API body; its shape depends on state. CREATE lists every open id in
     * opendIds with its own status; DEAL and DELETE address the single open id of the property;
     * CHECK sends the app id, task id and open id. Any other state gives an empty object, and
     * opendIds is read only for CREATE.
     */
    public static JSONObject buildYzjBodyData(ToDoInfo todoInfo, YzjToDoProperty yzjToDoProperty,
        List<String> opendIds, YzjToDoState state, String type) {
        JSONObject bodyData = new JSONObject();
        if (YzjToDoState.CREATE == state) {
            bodyData.put("appId", yzjToDoProperty.getAppId());
            bodyData.put("sourceId", yzjToDoProperty.getTaskId());
            bodyData.put("title", getPubaccName(todoInfo, type));
            bodyData.put("url", todoInfo.getUrl());
            bodyData.put("headImg", WfConfigurationUtil.getPubAppIcon(type, "flowassist", null));
            Map<String, Object> todoInfoParams = todoInfo.getParams();
            boolean isBizTask =
                todoInfoParams.get("isBizTask") == null ? false : (Boolean)todoInfoParams.get("isBizTask");
            // 判断单据类型是否可以快捷审批
            if (!isBizTask && isQuickApprove(todoInfo, type) && isNeedPassUrl(todoInfo)) {
                String domain = UrlService.getDomainContextUrl();
                StringBuilder purl = new StringBuilder(domain);
                if (!domain.trim().endsWith("/")) {
                    purl.append("/");
                }
                purl.append("kapi/app/wf/batchAgreeTask?accountId=");
                purl.append(RequestContext.get().getAccountId());
                // The assembled URL goes through MessageServiceUtil.wrapSystemDomain for this
                // channel type before being sent.
                String url = MessageServiceUtil.wrapSystemDomain(purl.toString(), type);
                logger.debug("taskId=" + todoInfo.getTaskId() + " yunzhijia fast deal todo passUrl=" + url);
                bodyData.put("passUrl", url);
            }
            bodyData.put("senderId", null);
            bodyData.put("itemtitle", todoInfo.getTitle());
            bodyData.put("content", todoInfo.getContent());
            // Every recipient starts unread and not done. Each entry gets its own copy of the
            // status object.
            JSONObject status = new JSONObject();
            status.put("READ", Integer.valueOf(0));
            status.put("DO", Integer.valueOf(0));
            JSONArray params = new JSONArray();
            for (String openId : opendIds) {
                JSONObject someOneAndTheStatus = new JSONObject();
                someOneAndTheStatus.put("openId", openId);
                someOneAndTheStatus.put("status", status.clone());
                params.add(someOneAndTheStatus);
            }
            bodyData.put("params", params);
            bodyData.put("sync", Boolean.valueOf(true));
        } else if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
            // Deal and delete use different key names from create: sourcetype carries the app id
            // and sourceitemid the task id, the same pair sent as appId and sourceId on create.
            bodyData.put("sourcetype", yzjToDoProperty.getAppId());
            bodyData.put("sourceitemid", yzjToDoProperty.getTaskId());
            bodyData.put("openids", turnToJSONArray(yzjToDoProperty.getOpenId()));

            JSONObject actiontype = new JSONObject();
            // DEAL marks the item read and dealt with delete set to 0; DELETE sends only delete
            // with value 2.
            if (YzjToDoState.DEAL == state) {
                actiontype.put("read", Integer.valueOf(1));
                actiontype.put("deal", Integer.valueOf(1));
                actiontype.put("delete", Integer.valueOf(0));
            } else {
                actiontype.put("delete", Integer.valueOf(2));
            }
            bodyData.put("actiontype", actiontype);
            bodyData.put("sync", Boolean.valueOf(true));
        } else if (YzjToDoState.CHECK == state) {
            bodyData.put("sourcetype", yzjToDoProperty.getAppId());
            bodyData.put("sourceitemid", yzjToDoProperty.getTaskId());
            bodyData.put("openId", yzjToDoProperty.getOpenId());
        }
        return bodyData;
    }

   /**
    * Returns false for coordinate to-dos and for category "UserTask"; any other to-do, including
    * one with an empty type or category, gets a pass URL.
    */
   public static boolean isNeedPassUrl(ToDoInfo info){
        boolean needPassUrl = true;
        if(WfUtils.isNotEmpty(info.getTodoType()) && info.getTodoType().equals(MessageTypeEnum.COORDINATE.getNumber())){
            needPassUrl = false;
        }
        if(WfUtils.isNotEmpty(info.getCategory()) && info.getCategory().equals("UserTask")){
            needPassUrl = false;
        }
        return needPassUrl;
    }


    /**
     * Wraps one open id in a one-element JSON array, as the deal and delete bodies expect a list
     * of open ids.
     */
    private static JSONArray turnToJSONArray(String userOpenId) {
        JSONArray array = new JSONArray();
        array.add(userOpenId);
        return array;
    }

    /**
     * Records the result of a channel call. The batch counts as successful when the success list
     * is non-empty, whatever the fail list holds. CREATE inserts rows only if something succeeded.
     * DEAL and CHECK update every stored row of the task's users, or insert rows when none exist.
     * DELETE removes the rows on success and marks them failed otherwise so they stay available
     * for retry.
     */
    public static void updateYzjTodoState(Long pId, ToDoInfo todoInfo,
        List<YzjToDoProperty> successTodoProperties, List<YzjToDoProperty> failTodoProperties, YzjToDoState state,
        String type) {
        boolean success = (successTodoProperties != null && !successTodoProperties.isEmpty());
        if (YzjToDoState.CREATE == state) {
            if (success) {
                // Failed recipients are saved next to the successful ones only when at least one
                // succeeded; a create where every call failed stores nothing.
                saveYzjTodoState(pId, todoInfo.getTaskId(), successTodoProperties, failTodoProperties, state, type);
            }
        } else if (YzjToDoState.DEAL == state || YzjToDoState.CHECK == state) {
            QFilter f1 = new QFilter(TASKID, "=", todoInfo.getTaskId());
            // Rows are matched by the to-do's user ids rather than by the property lists, so every
            // matched row gets the same state and the same SUCCESS or FAIL result.
            QFilter f2 = new QFilter(USERID, "in", todoInfo.getUserIds());
            String selectFields = "id, userid, msgstate, msgresult, retries, modifydate";
            DynamicObject[] todoStates =
                BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[] {f1, f2});
            if (todoStates != null && todoStates.length != 0) {
                for (DynamicObject todoState : todoStates) {
                    todoState.set(MSGSTATE, state.getNumber());
                    todoState.set(MODIFYDATE, new Date());
                    if (success) {
                        // 记录待办状态结果Happy
                        todoState.set(MSGRESULT, YzjToDoResult.SUCCESS.getNumber());
                    } else {
                        // 记录待办状态结果Sad
                        todoState.set(MSGRESULT, YzjToDoResult.FAIL.getNumber());
                    }
                }
                SaveServiceHelper.save(todoStates);
            } else {
                // With no stored rows, new rows are inserted carrying the DEAL or CHECK state.
                saveYzjTodoState(pId, todoInfo.getTaskId(), successTodoProperties, failTodoProperties, state, type);
            }
            logger.debug("save yunzhijia create todo state is ok");
        } else if (YzjToDoState.DELETE == state) {
            QFilter f1 = new QFilter(TASKID, "=", todoInfo.getTaskId());
            QFilter f2 = new QFilter(USERID, "in", todoInfo.getUserIds());
            String selectFields = "id, userid, msgstate, msgresult, retries, modifydate";
            DynamicObject[] yzjTodoStates =
                BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[] {f1, f2});
            List<Long> deleteSuccessIds = new ArrayList<>();
            List<DynamicObject> failDeleteTodo = new ArrayList<>();
            if (yzjTodoStates != null && yzjTodoStates.length != 0) {
                for (DynamicObject todoState : yzjTodoStates) {
                    // A successful delete removes the row outright; a failed one keeps it, marked
                    // with the DELETE state and FAIL result.
                    if (success) {
                        deleteSuccessIds.add(Long.valueOf(todoState.getLong("id")));
                    } else {
                        todoState.set(MSGSTATE, state.getNumber());
                        todoState.set(MSGRESULT, YzjToDoResult.FAIL.getNumber());
                        todoState.set(MODIFYDATE, new Date());
                        failDeleteTodo.add(todoState);
                    }
                }
            } else if (!success) {
                // With no rows and a failed delete, only the failures are inserted, by passing
                // null for the success list.
                saveYzjTodoState(pId, todoInfo.getTaskId(), null, failTodoProperties, state, type);
            }
            if (deleteSuccessIds.size() > 0) {
                DeleteServiceHelper.delete(MSGYZJTODO, new QFilter[] {new QFilter("id", "in", deleteSuccessIds)});
                logger.debug("delete yzj todo state is success");
            }
            if (failDeleteTodo.size() != 0) {
                SaveServiceHelper.save(failDeleteTodo.toArray(new DynamicObject[0]));
                logger.debug("update yzj delete todo state is success");
            }
        }
    }

    /**
     * Inserts new msg_yzjtodo rows. A success is skipped when its msgResult, which row-based
     * properties copy from the stored row, equals "1" ignoring case; every failure is added with
     * the FAIL result. The save call runs even when the list is empty.
     */
    private static void saveYzjTodoState(Long pId, Long taskId,
        List<YzjToDoProperty> successTodoProperties, List<YzjToDoProperty> failTodoProperties,
        YzjToDoState todoState, String type) {
        List<DynamicObject> dynamicList = new ArrayList<>();
        if (successTodoProperties != null && successTodoProperties.size() > 0) {
            for (int i = 0; i < successTodoProperties.size(); i++) {
                YzjToDoProperty successTodo = successTodoProperties.get(i);
                if (!StringUtils.equalsIgnoreCase(successTodo.getMsgResult(), "1")) {
                    // 判断完查询是否需要创建待办
                    dynamicList.add(buildYzjTodoState(pId, taskId, successTodo, todoState, type, YzjToDoResult.SUCCESS));
                }
            }
        }
        if (failTodoProperties != null && failTodoProperties.size() > 0) {
            for (int j = 0; j < failTodoProperties.size(); j++) {
                YzjToDoProperty errorTodo = failTodoProperties.get(j);
                dynamicList.add(buildYzjTodoState(pId, taskId, errorTodo, todoState, type, YzjToDoResult.FAIL));
            }
        }
        SaveServiceHelper.save(dynamicList.toArray(new DynamicObject[0]));
    }

    /**
     * Maps a property onto a new msg_yzjtodo object. The id comes from the property, so a
     * row-based property carries its stored row id, and the channel type comes from the type
     * argument, not from the property.
     */
    private static DynamicObject buildYzjTodoState(Long pId, Long tId, YzjToDoProperty todo,
        YzjToDoState todoState, String type, YzjToDoResult result) {
        DynamicObject yzjtodoState = ORM.create().newDynamicObject(MSGYZJTODO);
        yzjtodoState.set("id", todo.getId());
        yzjtodoState.set(USERID, todo.getUserid());
        ILocaleString username = new LocaleString();
        username.setLocaleValue(todo.getUserName());
        yzjtodoState.set("username", username);
        yzjtodoState.set("openid", todo.getOpenId());
        yzjtodoState.set("type", type);
        // Blank eco secret and eid are stored as " " and "0", so row-based properties later read
        // these placeholders rather than empty strings.
        yzjtodoState.set("ecosecret", StringUtils.isBlank(todo.getEcoSecret()) ? " " : todo.getEcoSecret());
        yzjtodoState.set("eid", StringUtils.isBlank(todo.getEid()) ? "0" : todo.getEid());
        yzjtodoState.set("appid", todo.getAppId());
        // The secret is stored encoded and decoded again in buildYzjToDoProperty; an empty secret
        // leaves the column unset.
        if (StringUtils.isNotEmpty(todo.getAppSecret())) {
            String appSecretAfterEncode = Encrypters.encode(todo.getAppSecret());
            yzjtodoState.set("appsecret", appSecretAfterEncode);
        }
        yzjtodoState.set("authurl", todo.getAuthUrl());
        yzjtodoState.set("createurl", todo.getCreateUrl());
        yzjtodoState.set("checkurl", todo.getCheckUrl());
        yzjtodoState.set("dealurl", todo.getHandleUrl());
        yzjtodoState.set(TASKID, todo.getTaskId());
        yzjtodoState.set("procinstid", todo.getProcinstid());
        yzjtodoState.set(MSGSTATE, todoState.getNumber());
        yzjtodoState.set(MSGRESULT, result.getNumber());
        // Each write through this path starts the retry count at zero.
        yzjtodoState.set("retries", Integer.valueOf(0));
        yzjtodoState.set("createdate", new Date());
        yzjtodoState.set(MODIFYDATE, new Date());
        return yzjtodoState;
    }

    /**
     * Loads bos_user records for the given ids with multi-language names and keeps only users with
     * a non-blank useropenid. The result follows query order, not the order of userIdList, and an
     * empty list returns at once without a query.
     */
    public static List<MessageUser> getMessageUsers(List<Long> userIdList) {
        List<MessageUser> users = new ArrayList<>();
        if (userIdList.isEmpty()) {
            return users;
        }
        QFilter[] filters = {new QFilter("id", "in", userIdList)};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection UserObjects =
            orm.query("bos_user", "id, useropenid, eid, name", filters);
        if (UserObjects != null && UserObjects.size() != 0) {
            for (DynamicObject userObj : UserObjects) {
                if (StringUtils.isNotBlank(userObj.getString("useropenid"))) {
                    MessageUser mu = new MessageUser(Long.valueOf(userObj.getLong("id")),
                        userObj.getString("useropenid"), userObj.getLocaleString("name").getLocaleValue(),
                        userObj.getString("eid"));
                    users.add(mu);
                }
            }
        }
        return users;
    }

    /**
     * Deletes only the process instance's rows that are in CHECK state with a SUCCESS result;
     * failed rows and rows in other states stay.
     */
    public static void deleteYzjTodoStateByProcessInstanceId(Long processInstanceId) {
        QFilter f1 = new QFilter("procinstid", "=", processInstanceId);
        QFilter f2 = (new QFilter(MSGSTATE, "=", YzjToDoState.CHECK.getNumber()))
            .and(MSGRESULT, "=", YzjToDoResult.SUCCESS.getNumber());
        DeleteServiceHelper.delete(MSGYZJTODO, new QFilter[] {f1, f2});
    }

    /**
     * Returns a new mutable list holding the same ids; a null or empty input gives an empty list
     * rather than null.
     */
    protected static List<Long> cloneUserList(List<Long> uIds) {
        List<Long> userIds = new ArrayList<>();
        if (uIds == null || uIds.size() == 0) {
            return userIds;
        }
        for (Long u : uIds) {
            userIds.add(u);
        }
        return userIds;
    }

    /**
     * Splits a message into one copy per recipient language, each with title and content resolved
     * by getData and a "lang" param. Example: users 1 and 2 on zh_CN and user 3 on en_US give two
     * copies with user lists [1, 2] and [3]. With no users, the original message is returned and,
     * if its content is empty, filled in place from the current language.
     */
    public static List<MessageInfo> rebuildMessage(MessageInfo message) {
        List<MessageInfo> messages = new ArrayList<>();
        List<Long> userIds = message.getUserIds();
        if (userIds != null && userIds.size() != 0) {
            Map<String, List<Long> > userLangs = getUserLangs(userIds);
            // Groups come from a HashMap, so the order of the returned copies is not defined.
            for (Map.Entry<String, List<Long> > entry : userLangs.entrySet()) {
                String key = entry.getKey();
                List<Long> values = entry.getValue();
                if (values != null && !values.isEmpty()) {
                    MessageInfo messageInfo = message.copy();
                    ILocaleString title = message.getMessageTitle();
                    // Title and content are resolved from the original message's multi-language
                    // values, not from the copy.
                    messageInfo.setTitle(getData(title, key));
                    ILocaleString content = message.getMessageContent();
                    messageInfo.setContent(getData(content, key));
                    logger.info(String.format("rebuildMessage_content:[%s], lang:[%s], userIds:[%s]",
                        WfUtils.mapToString(content), key, values));
                    messageInfo.setUserIds(values);
                    // Later builders read this "lang" param to choose localized titles and names.
                    messageInfo.getParams().put("lang", key);
                    messages.add(messageInfo);
                }
            }
        } else {
            messages.add(message);
            if (WfUtils.isEmpty(message.getContent())) {
                ILocaleString messageContent = message.getMessageContent();
                message.setContent(getData(messageContent, Lang.get().toString()));
            }
        }
        return messages;
    }

    /**
     * Groups user ids by their language number. An empty language or any exception from the lookup
     * falls back to the default language, so every id lands in some group. A duplicate id appears
     * twice in its group, and a null list throws.
     */
    public static Map<String, List<Long> > getUserLangs(List<Long> userIds) {
        Map<String, List<Long> > userLangs = new HashMap<>();
        for (Long userId : userIds) {
            String lang = "";
            try {
                EnabledLang enabledLang = InteServiceHelper.getUserLang(userId);
                lang = enabledLang.getNumber();
                if (WfUtils.isEmpty(lang)) {
                    lang = Lang.defaultLang().toString();
                }
            } catch (Exception e1) {
                lang = Lang.defaultLang().toString();
            }
            if (userLangs.containsKey(lang)) {
                List<Long> langUserIds = userLangs.get(lang);
                langUserIds.add(userId);
            } else {
                List<Long> langUserIds = new ArrayList<>();
                langUserIds.add(userId);
                userLangs.put(lang, langUserIds);
            }
        }
        return userLangs;
    }

    public static List<ToDoInfo> rebuildToDoInfo(ToDoInfo model) {
        Map<String, List<Long> > userLangs = getUserLangs(model.getUserIds());
        List<ToDoInfo> toDoInfos = new ArrayList<>();
        for (Map.Entry<String, List<Long> > entry : userLangs.entrySet()) {
            String key = entry.getKey();
            List<Long> values = entry.getValue();
            if (values != null && !values.isEmpty()) {
                ToDoInfo toDoInfo = model.copy();
                ILocaleString title = toDoInfo.getToDoTitle();
                toDoInfo.setTitle(getData(title, key));
                ILocaleString content = toDoInfo.getToDoContent();
                toDoInfo.setContent(getData(content, key));
                toDoInfo.setUserIds(values);
                toDoInfo.getParams().put("lang", key);
                toDoInfos.add(toDoInfo);
            }
        }
        return toDoInfos;
    }

    /**
     * Splits a to-do by language like rebuildToDoInfo, but takes the title from the task subject
     * and puts the task name under activityName, both through getYzjData. The task must exist in
     * the current command context.
     */
    public static List<ToDoInfo> rebuildNewYzjToDoInfo(ToDoInfo model) {
        Map<String, List<Long> > userLangs = getUserLangs(model.getUserIds());
        Long taskId = model.getTaskId();
        TaskEntity task =
            Context.getCommandContext().getTaskEntityManager().findById(taskId);

        List<ToDoInfo> toDoInfos = new ArrayList<>();
        for (Map.Entry<String, List<Long> > entry : userLangs.entrySet()) {
            String key = entry.getKey();
            List<Long> values = entry.getValue();

            if (values != null && !values.isEmpty()) {
                ToDoInfo toDoInfo = model.copy();
                ILocaleString procTitle = task.getSubject();
                toDoInfo.setTitle(getYzjData(procTitle, key));
                ILocaleString name = task.getName();
                toDoInfo.getParams().put(ACTIVITYNAME, getYzjData(name, key));
                toDoInfo.setUserIds(values);
                toDoInfo.getParams().put("lang", key);
                toDoInfos.add(toDoInfo);
            }
        }
        return toDoInfos;
    }

    /**
     * Builds "yunzhijiaup" bodies. INIT and CREATE delegate to the dedicated builders, and INIT
     * passes an empty type id and name and a null creator so those are worked out from the task.
     * DEAL and DELETE share one body that names the item by app id and bizId; other states give an
     * empty object.
     */
    public static JSONObject buildYzjNewBodyData(ToDoInfo todoInfo, YzjToDoProperty todoProperty,
        List<String> userOpenIdList, YzjToDoState state) {
        JSONObject bodyData = new JSONObject();
        Long taskId = todoInfo.getTaskId();
        if (YzjToDoState.INIT == state) {
            return buildYzjNewBodyDataInit(todoInfo, "", "", null, "");
        }
        if (YzjToDoState.CREATE == state) {
            return buildYzjNewBodyDataCreate(todoInfo, userOpenIdList, "");
        }
        if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
            bodyData.put("appId", todoProperty.getAppId());
            List<String> bizIds = new ArrayList<>(1);
            // bizId is the task id followed directly by the open id, the same key used per
            // approver on create. Example: task 1001 and open id "abc" give "1001abc".
            bizIds.add(taskId + todoProperty.getOpenId());
            bodyData.put("bizId", bizIds.toArray());
        }
        logger.debug("body data is :" + bodyData.toString());
        return bodyData;
    }

    /**
     * Convenience overload; a null field array makes the builder derive fields from the bill
     * subject model.
     */
    public static JSONObject buildYzjNewBodyDataInit(ToDoInfo todoInfo, String typeId, String typeName,
        MessageUser tplCreator, String tplLang) {
        return buildYzjNewBodyDataInit(todoInfo, typeId, typeName, tplCreator, tplLang, null);
    }

    /**
     * Builds the template-init body. It picks a creator, a template language, web and mobile form
     * URLs, a type id and name, the field list and an optional description. It returns null when
     * no creator with an open id is found and no virtual creator is configured. The language
     * starts as the system default, or en_US when none is set, and is replaced by tplLang or the
     * creator's default language once a creator is found.
     */
    public static JSONObject buildYzjNewBodyDataInit(ToDoInfo todoInfo, String typeId, String typeName,
        MessageUser tplCreator, String tplLang, JSONArray apiFieldArray) {
        JSONObject bodyData = new JSONObject();
        Long taskId = todoInfo.getTaskId();
        TaskEntity task =
            Context.getCommandContext().getTaskEntityManager().findById(taskId);

        String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
        String appName = WfConfigurationUtil.getLightAppName("yunzhijiaup", "flowassist", null);

        // 创建者
        MessageUser yzjTplCreator;
        // When no creator is passed, it is looked up from the task's process creator and starter.
        if (tplCreator == null) {
            yzjTplCreator = getYzjTplCreator(task);
        } else {
            yzjTplCreator = tplCreator;
        }

        // 模板语言默认取系统默认语言，未设置时取英文
        String lang = !WfUtils.isEmpty(InteServiceHelper.getDefaultLangNumber())
            ? InteServiceHelper.getDefaultLangNumber()
            : Lang.en_US.toString();

        // With no usable creator, the configured virtual creator is the only option; without one
        // the template cannot be built.
        if (yzjTplCreator == null) {
            String virtualCreator = MessageConfigurationUtil.getMsgYzjVirtualCreator();
            if (StringUtils.isEmpty(virtualCreator)) {
                logger.info(String.format("用户[%s]数据库中缺少openid",
                    task.getProcessInstance().getCreatorId()));
                return null;
            } else {
                bodyData.put("creator", virtualCreator);
            }
        } else {
            String eid = WfConfigurationUtil.getLightAppEid("yunzhijiaup", "flowassist", null);
            String userEid = yzjTplCreator.getEid();
            // A creator from another enterprise than the configured light app's eid is replaced by
            // the virtual creator when one is set, and otherwise kept.
            if (!StringUtils.equals(eid, userEid)) {
                String virtualCreator = MessageConfigurationUtil.getMsgYzjVirtualCreator();
                bodyData.put("creator",
                    !StringUtils.isEmpty(virtualCreator) ? virtualCreator : yzjTplCreator.getOpenId());
            } else {
                bodyData.put("creator", yzjTplCreator.getOpenId());
            }
            // 如果没有传入模板语言
            if (StringUtils.isEmpty(tplLang)) {
                // Language of the creator applies only when the caller gave no template language.
                lang = WfMultiLangUtils.getUserDefaultLang(yzjTplCreator.getUserId());
            } else {
                lang = tplLang;
            }
        }

        // The web link opens the task's entity form; the mobile link below uses the mobile form
        // key from getMobEntityNumber.
        StringBuilder webUrl = new StringBuilder();
        webUrl.append(UrlService.getDomainContextUrl())
            .append("/index.html?formId=")
            .append(task.getEntityNumber())
            .append("&appId=")
            .append(appId)
            .append("&accountId=")
            .append(RequestContext.get().getAccountId());
        StringBuilder mobileUrl = new StringBuilder();
        mobileUrl.append(UrlService.getDomainContextUrl())
            .append("/mobile.html?form=")
            .append(getMobEntityNumber(task.getEntityNumber()))
            .append("&appId=")
            .append(appId)
            .append("&accountId=")
            .append(RequestContext.get().getAccountId());

        bodyData.put("buid", "");
        // An explicit type id wins. Otherwise the task's bill type is used when it is set and the
        // entity's display name differs from the task's entity name; else the entity number.
        // Example: bill type "B1" with names "Expense" and "Travel expense" gives "B1", and with
        // equal names gives the entity number.
        if (StringUtils.isNotEmpty(typeId)) {
            bodyData.put("typeId", typeId);
        } else {
            String entityName =
                EntityMetadataCache.getDataEntityType(task.getEntityNumber()).getDisplayName().getLocaleValue();
            if (!StringUtils.isEmpty(task.getBillType())
                && !StringUtils.equals(entityName, task.getEntityName().getLocaleValue())) {
                bodyData.put("typeId", task.getBillType());
            } else {
                bodyData.put("typeId", task.getEntityNumber());
            }
        }
        if (StringUtils.isNotEmpty(typeName)) {
            bodyData.put("typeName", typeName);
        } else {
            // Without an explicit name, the task's entity name in the chosen language is used, or
            // its default item if that language has no value.
            bodyData.put("typeName", getCurrentLangValue(task.getEntityName(), lang));
        }
        bodyData.put("appId", appId);
        bodyData.put("appName", appName);

        bodyData.put("webUrl", MessageServiceUtil.getReplacedUrl(webUrl.toString(), "yunzhijiaup"));
        bodyData.put("mobileUrl", MessageServiceUtil.getReplacedUrl(mobileUrl.toString(), "yunzhijiaup"));
        // A caller-supplied field array, such as one from convertMainFieldJsonToApiFormat, takes
        // precedence over the bill subject model's main fields.
        bodyData.put("field", apiFieldArray != null ? apiFieldArray : getMainField(task.getEntityNumber(), lang));

        // A description is added only for non-business tasks whose process instance has one.
        if (!task.isBizTask()
            && (WfUtils.isNotEmpty(task.getProcessInstance().getDescription()))) {
            bodyData.put("description",
                getCurrentLangValue(task.getProcessInstance().getDescription(), lang));
        }
        return bodyData;
    }

    public static JSONObject buildYzjNewBodyDataCreate(ToDoInfo todoInfo, List<String> userOpenIdList,
        String typeId) {
        JSONObject bodyData = new JSONObject();
        Long taskId = todoInfo.getTaskId();
        TaskEntity task =
            Context.getCommandContext().getTaskEntityManager().findById(taskId);

        String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
        // The web and mobile flow links are the same "my initiated" URL.
        String webFlowLink = getMyInitiatedUrl(task.getProcessInstanceId(), appId);
        String mobileFlowLink = getMyInitiatedUrl(task.getProcessInstanceId(), appId);

        bodyData.put("webLink", todoInfo.getUrl());
        bodyData.put("mobileLink", todoInfo.getUrl());
        bodyData.put("webFlowLink", MessageServiceUtil.getReplacedUrl(webFlowLink, "yunzhijiaup"));
        bodyData.put("mobileFlowLink", MessageServiceUtil.getReplacedUrl(mobileFlowLink, "yunzhijiaup"));
        bodyData.put("appId", appId);

        JSONArray todoArray = new JSONArray();
        for (String openId : userOpenIdList) {
            JSONObject someOneAndTheStatus = new JSONObject();
            someOneAndTheStatus.put("approver", openId);
            someOneAndTheStatus.put("bizId", taskId + openId);
            someOneAndTheStatus.put("messageMode", "MODE_MESSAGE");
            someOneAndTheStatus.put("messageContent", todoInfo.getTitle());
            todoArray.add(someOneAndTheStatus);
        }
        bodyData.put("todo", todoArray);

        // 判断单据类型是否是单据形态的
        if (StringUtils.isNotEmpty(typeId)) {
            bodyData.put("typeId", typeId);
        } else {
            String entityName =
                EntityMetadataCache.getDataEntityType(task.getEntityNumber()).getDisplayName().getLocaleValue();
            if (!StringUtils.isEmpty(task.getBillType())
                && !StringUtils.equals(entityName, task.getEntityName().getLocaleValue())) {
                bodyData.put("typeId", task.getBillType());
            } else {
                bodyData.put("typeId", task.getEntityNumber());
            }
        }
        bodyData.put("urgency", getTransformUrgency(task.getPriority()));
        // 判断单据类型是否可以快捷审批
        if (isNeedPassUrl(todoInfo) && isQuickApprove(todoInfo, "yunzhijiaup")) {
            String domain = UrlService.getDomainContextUrl();
            StringBuilder purl = new StringBuilder(domain);
            if (!domain.trim().endsWith("/")) {
                purl.append("/");
            }
            purl.append("kapi/app/wf/batchAgreeTask?accountId=");
            purl.append(RequestContext.get().getAccountId());
            String replacedUrl = MessageServiceUtil.getReplacedUrl(purl.toString(), "yunzhijiaup");
            logger.info("taskId=" + todoInfo.getTaskId() + " yunzhijia fast deal todo passUrl=" + replacedUrl);
            bodyData.put("processUrl", replacedUrl);
        }
        // flowId and the main field values below both refer to the business object through its
        // business key.
        bodyData.put("flowId", String.valueOf(task.getBusinessKey()));
        // The title may be replaced by the bill's own subject; see rebuildYZJNewProcessTitle.
        String title = rebuildYZJNewProcessTitle(todoInfo.getTitle(), "task",
            task.getBusinessKey(), task.getEntityNumber(), task.getSubject(), (String)todoInfo.getParams().get("lang"));
        bodyData.put("title", title);
        bodyData.put("serialNo", task.getBillNo());

        bodyData.put("field", getMainFieldValue(task.getEntityNumber(), (String)todoInfo.getParams().get("businessKey"),
            (String)todoInfo.getParams().get("lang")));
        // Business tasks use the starter as creator; other tasks use the process instance's
        // creator.
        Long creatorId = task.isBizTask() ? task.getStarterId() : task.getProcessInstance().getCreatorId();
        if (WfUtils.isEmpty(creatorId)) {
            String virtualCreator = MessageConfigurationUtil.getMsgYzjVirtualCreator();
            bodyData.put("creator", virtualCreator);
        } else {
            List<Long> list = new ArrayList<>(1);
            list.add(creatorId);
            List<MessageUser> messageUsers = getMessageUsers(list);
            // 创建者的eid与当前系统对接的eid一致，则为开放的应用，发送连接到该创建者Openid的消息
            // 若不一致，则需找到对接的应用，使用实例化的eid调用创建者免登
            String eid = WfConfigurationUtil.getLightAppEid("yunzhijiaup", "flowassist", null);
            String userEid = !ObjectUtils.isEmpty(messageUsers) ? messageUsers.get(0).getEid() : "";
            String virtualCreator = MessageConfigurationUtil.getMsgYzjVirtualCreator();
            // The real creator's open id is used when their enterprise matches the light app or no
            // virtual creator is configured. A creator without an open id then leaves "creator"
            // unset.
            if (StringUtils.equals(eid, userEid) || StringUtils.isEmpty(virtualCreator)) {
                if (!messageUsers.isEmpty()) {
                    String creatorOpenId = messageUsers.get(0).getOpenId();
                    bodyData.put("creator", creatorOpenId);
                }
                
                // The organisation id is sent only when one is found for the creator's primary
                // position.
                Object yzjOrgIdByUserId = getYzjOrgIdByUserId(creatorId);
                if (StringUtils.isNotBlank(yzjOrgIdByUserId)) {
                    bodyData.put("creatorOrgId",yzjOrgIdByUserId);
                }
            } else {
                bodyData.put("creator", virtualCreator);
            }
        }
        
        // Example: a due date 90,000 ms after creation gives 1.5 minutes, rounded up to a ttl of
        // 2; no due date gives 0 and no ttl.
        double expireTime = getTaskExpireTime(task.getCreateDate(), task.getDueDate());
        if (expireTime > 0) {
            bodyData.put("ttlType", "standard");
            // 时间转为分钟
            bodyData.put("ttl", (int)Math.ceil(expireTime / 60000.0));
        }
        bodyData.put("activityId", task.getTaskDefinitionKey());
        bodyData.put(ACTIVITYNAME, todoInfo.getParams().get(ACTIVITYNAME));
        // Asks the receiving side to ignore keys it does not know.
        bodyData.put("ignoreUnknownFields", Boolean.valueOf(true));
        return bodyData;
    }
    // 补齐新云之家代办标题
    public static String rebuildYZJNewProcessTitle(String title, String dataType, String businesskey,
        String entitynumber, ILocaleString taskSubject, String lang) {
        // The bill's own subject comes first, when the configuration says the title comes from the
        // bill. For dataType "message" only, the task subject is the next choice when the message
        // template setting is on. If neither gives text, the given title is kept.
        String newTitle = "";
        if (MessageConfigurationUtil.isProcessTitleValueSetBill()) {
            TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
            ILocaleString mobSubject = taskService.getSubjectValue(businesskey, entitynumber, Boolean.TRUE);
            String tmpTitle = getYzjData(mobSubject, lang);
            if (WfUtils.isNotEmpty(tmpTitle)) {
                newTitle = tmpTitle;
            }
        }
        if ("message".equals(dataType) && WfUtils.isEmpty(newTitle)
            && MessageConfigurationUtil.isMessageTitleValueSetTemplate()) {
            newTitle = getYzjData(taskSubject, lang);
        }
        return WfUtils.isEmpty(newTitle) ? title : newTitle;
    }

    /**
     * 获取任务过期时间(毫秒)
     */
    public static long getTaskExpireTime(Date createDate, Date dueDate) {
  	  
  	  
  	  // Returns 0 when there is no due date, otherwise the due time minus the create time in
  	  // milliseconds, which can be zero or negative; callers only use positive values.
  	  if(dueDate == null) {
  		  return 0;
  	  }
  	  
  	  return dueDate.getTime() - createDate.getTime();
    }


    /**
     * Lists name and value pairs for the entity's configured main fields, read from the bill
     * subject model through the command context or, without one, by a direct query. Fields that
     * are not on the entity, whose localized label equals the loaded "申请日期" resource text, or
     * whose value is blank are left out. Values longer than 180 characters are cut to 180, and a
     * missing business object gives an empty array.
     */
    public static JSONArray getMainFieldValue(String entityNumber, String businessKey, String lang) {
        String mainField = null;
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            BillSubjectModelEntity billSubject =
                commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
            if (billSubject != null) {
                mainField = billSubject.getMainField();
            }
        } else {
            DynamicObject dyObj =
                QueryServiceHelper.queryOne("wf_billsubjectmodel", "mainfield",
                    new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
            if (dyObj != null) {
                try {
                    mainField = dyObj.getString("mainfield");
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
        }
        JSONArray fieldsArr = new JSONArray();
        if (mainField != null && WfUtils.isNotEmpty(mainField)) {
            // A value that starts with a comma has its first and last characters removed. Example:
            // ",a,b," becomes "a,b".
            if (mainField.startsWith(",")) {
                mainField = mainField.substring(1, mainField.length() - 1);
            }
            String[] mainfield = mainField.split(",");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> fields = entityType.getAllFields();
            DynamicObject dataObj = WfUtils.findBusinessObject(businessKey, entityNumber);
            if (dataObj == null) {
                return fieldsArr;
            }
            int len = mainfield.length;
            for (int i = 0; i < len; i++) {
                // The comparison uses the field's label in the requested language against the
                // resource text loaded for the current locale.
                if (fields.get(mainfield[i]) != null
                    && !ResManager.loadKDString("申请日期", "YunzhijiaToDoUtil_0", "bos-wf-engine", new Object[0])
                        .equals(getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang))) {
                    if (StringUtils.isBlank(dataObj.get(mainfield[i]))) {
                        continue;
                    }
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("name", getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang));
                    String value =
                        String.valueOf(getFieldValue(fields.get(mainfield[i]), dataObj.get(mainfield[i])));
                    // Example: a 200-character value is sent as its first 180 characters.
                    fieldObj.put(VALUE, value.length() > 180 ? value.substring(0, 180) : value);
                    fieldsArr.add(fieldObj);
                }
            }
        }
        return fieldsArr;
    }

    /**
     * Formats date-time fields as text: region type 1 gives "yyyy-MM-dd", any other gives
     * "yyyy-MM-dd HH:mm:ss". Values of other properties, or values the formatter rejects, are
     * returned unchanged.
     */
    private static Object getFieldValue(IDataEntityProperty property, Object value) {
        if (property instanceof DateTimeProp) {
            try {
                DateTimeProp p = (DateTimeProp)property;
                SimpleDateFormat shortDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat longDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (p.getRegionType() == 1) {
                    value = shortDate.format(value);
                } else {
                    value = longDate.format(value);
                }
            } catch (Exception e) {
                logger.info("yunzhijiaup getFieldValue() format date error");
            }
        }
        return value;
    }

    /**
     * Reads the organisation id of the department of the user's non-part-time position. No row
     * gives null and several rows give the first one; the data set is closed by
     * try-with-resources.
     */
    public static Object getYzjOrgIdByUserId(Long userId) {
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select c.fid fid, c.fyzjorgid fyzjorgid from t_sec_userposition a inner join t_org_org c on a.fdptid = c.fid where a.fid = ? and a.fispartjob = '0';");
        try (DataSet ds = DB.queryDataSet("YunzhijiaToDoUtil.getYzjOrgIdByUserId", DBRoute.basedata, sql.toString(),
            new Object[] {userId})) {
            DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(ds);
            if (collection.isEmpty()) {
            	// 某些人员查无对应的yzjOrgId，导致创建代办失败，需要考虑兼容
            	return null;
            }
            return collection.get(0).getString("fyzjorgid");
        }
    }

    
    /**
     * Maps task priority to urgency: 100 gives 5, 60 gives 3, and every other value, 0 included,
     * gives 1.
     */
    public static int getTransformUrgency(int priority) {
        int urgencyLevel = 1;
        switch (priority) {
            case 100:
                urgencyLevel = 5;
                break;
            case 60:
                urgencyLevel = 3;
                break;
            case 0:
                urgencyLevel = 1;
                break;
        }
        return urgencyLevel;
    }

    /**
     * Lists only the titles of the entity's main fields, in the requested language, for the
     * template body. Keys that are not on the entity are skipped, and a missing bill subject model
     * gives an empty array.
     */
    private static JSONArray getMainField(String entityNumber, String lang) {
        BillSubjectModelEntity billSubject = Context.getCommandContext().getBillSubjectModelEntityManager()
            .findBillSubjectByEntityNumber(entityNumber);
        JSONArray fieldsArr = new JSONArray();
        if (StringUtils.isNotBlank(billSubject)) {
            String mainField = billSubject.getMainField();
            if (WfUtils.isNotEmpty(mainField)) {
                String[] mainfield = mainField.split(",");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, IDataEntityProperty> fields = entityType.getAllFields();
                int len = mainfield.length;
                for (int i = 0; i < len; i++) {
                    if (fields.get(mainfield[i]) != null) {
                        JSONObject fieldObj = new JSONObject();
                        fieldObj.put("title", getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang));
                        fieldsArr.add(fieldObj);
                    }
                }
            }
        }
        return fieldsArr;
    }

    /**
     * Candidates are the process creator, only for non-business tasks, and the task starter. The
     * user returned is the first from getMessageUsers, whose order follows the query rather than
     * this list; null means no candidate has an open id.
     */
    private static MessageUser getYzjTplCreator(TaskEntity taskEntity) {
        List<Long> userIdList = new ArrayList<>(2);
        if (!taskEntity.isBizTask()) {
            userIdList.add(taskEntity.getProcessInstance().getCreatorId());
        }
        userIdList.add(taskEntity.getStarterId());
        List<MessageUser> messageUsers = getMessageUsers(userIdList);
        int len = messageUsers.size();
        for (int i = 0; i < len; i++) {
            if (messageUsers.get(i).getOpenId() != null) {
                return messageUsers.get(i);
            }
        }
        return null;
    }

    /**
     * Uses the value for lang, or the default item when that language has no value.
     */
    private static String getCurrentLangValue(ILocaleString value, String lang) {
        if (WfUtils.isEmpty(value.getItem(lang))) {
            return value.getDefaultItem();
        }
        return value.getItem(lang);
    }

    public static String editYzjupUrlWithDomain(String url) {
        String domainName = WfConfigurationUtil.getDomainName("yunzhijiaup", "flowassist", null);
        if (StringUtils.isBlank(domainName)) {
            logger.info("YunzhijiaToDoUtil：the domainname of yunzhijiaup is null");
            return url;
        }
        StringBuilder sb = new StringBuilder();
        if (!domainName.startsWith("https://")) {
            sb.append("https://");
        }
        sb.append(domainName).append(url);
        return sb.toString();
    }

    /**
     * Splits a message by recipient language for the "yunzhijiaup" channel. Unless titles come
     * from the message template, the task subject becomes title and content, and the task name
     * goes under activityName in each copy. With no users the original message is returned as it
     * is.
     */
    public static List<MessageInfo> rebuildNewYzjMessage(MessageInfo message, DynamicObject taskDynobj) {
        List<MessageInfo> messages = new ArrayList<>();
        List<Long> userIds = message.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            Map<String, List<Long> > userLangs = getUserLangs(userIds);
            for (Map.Entry<String, List<Long> > entry : userLangs.entrySet()) {
                String key = entry.getKey();
                List<Long> values = entry.getValue();

                if (values != null && !values.isEmpty()) {
                    MessageInfo messageInfo = message.copy();
                    if (!MessageConfigurationUtil.isMessageTitleValueSetTemplate()) {
                        ILocaleString procTitle = taskDynobj.getLocaleString("subject");
                        if (WfUtils.isNotEmpty(procTitle)) {
                            // These set the subject on the original message itself, so copies made
                            // later in this loop start from it.
                            message.setMessageTitle(procTitle);
                            message.setMessageContent(procTitle);
                            if (WfUtils.isNotEmpty(procTitle.get(key))) {
                                messageInfo.setTitle(procTitle.get(key));
                                messageInfo.setContent(procTitle.get(key));
                            } else {
                                messageInfo.setTitle(procTitle.getDefaultItem());
                                messageInfo.setContent(procTitle.getDefaultItem());
                            }
                        }
                    }
                    ILocaleString name = taskDynobj.getLocaleString("name");
                    if (!WfUtils.isEmpty(name)) {
                        if (!WfUtils.isEmpty(name.get(key))) {
                            messageInfo.putParam(ACTIVITYNAME, name.get(key));
                        } else {
                            messageInfo.putParam(ACTIVITYNAME, name.getDefaultItem());
                        }
                    }
                    messageInfo.getParams().put("lang", key);
                    messageInfo.setUserIds(values);
                    messages.add(messageInfo);
                }
            }
        } else {
            messages.add(message);
        }
        return messages;
    }

    /**
     * Decides whether quick approval is allowed. A quicklyagreeconfig block in the channel config
     * rules first: "alldisable" turns it off, and "partdisable" turns it off for entities listed
     * in billdisable. Without that block, the config-center flag msg.yzj.quicklyAgree applies when
     * set, and the default is true. A missing channel gives false.
     */
    private static final boolean isQuickApprove(ToDoInfo todoInfo, String type) {
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(type);
        if (msgChannelInfo == null) {
            logger.info("it's impossiable!");
            return false;
        }
        boolean isQuickApprove = true;
        String config = msgChannelInfo.getConfig();
        if (StringUtils.isNotBlank(config) && config.contains("quicklyagreeconfig")) {
            JSONObject configJson = JSONObject.parseObject(config.trim());
            JSONObject quickAgreeJson = configJson.getJSONObject("quicklyagreeconfig");
            String quickRule = quickAgreeJson.getString("quickrule");
            if ("alldisable".equals(quickRule)) {
                isQuickApprove = false;
            } else if ("partdisable".equals(quickRule)) {
                Object billDisabled = quickAgreeJson.get("billdisable");
                if (StringUtils.isNotBlank(billDisabled)) {
                    Long taskId = todoInfo.getTaskId();
                    TaskEntity task =
                        Context.getCommandContext().getTaskEntityManager().findById(taskId);
                    // isBillDisabled returns false when the task's entity is listed, which turns
                    // quick approval off for it.
                    isQuickApprove = isBillDisabled(billDisabled, task.getEntityNumber());
                }
            }
        } else {
            Object quicklyAgree =
                MessageServiceUtil.getConfigCenterProperty("message", "msg.yzj.quicklyAgree");
            if (StringUtils.isNotBlank(quicklyAgree)) {
                isQuickApprove = Boolean.parseBoolean((String)quicklyAgree);
            }
        }
        // A to-do whose isquickagree param is false turns quick approval off even when the channel
        // allows it.
        if (isQuickApprove && todoInfo.getParams() != null) {
            Map<String, Object> params = todoInfo.getParams();
            isQuickApprove = (params.get(ISQUICKAGREE) == null)
                || (params.get(ISQUICKAGREE) != null && ((Boolean)params.get(ISQUICKAGREE)).booleanValue());
        }
        return isQuickApprove;
    }

    /**
     * Returns false when entityNumber exactly matches one of the comma-separated entries, true
     * otherwise. Entries are not trimmed, so "a, b" does not match "b".
     */
    private static boolean isBillDisabled(Object billDisabled, String entityNumber) {
        String[] billArr = billDisabled.toString().split(",");
        int len = billArr.length;
        for (int i = 0; i < len; i++) {
            if (entityNumber.equals(billArr[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the entity's design metadata XML and returns the mobile form key found under its
     * BillFormAp. If that node is missing or the XML cannot be read, entityNumber plus "_mob" is
     * returned.
     */
    public static final String getMobEntityNumber(String entityNumber) {
        DesignFormMeta designMeta =
            (DesignFormMeta)BusinessDataReader.read(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
                OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        String content = designMeta.getDataXml();
        SAXReader reader = SAXReader.createDefault();
        Reader strReader = new StringReader(content);
        try {
            Document doc = reader.read(strReader);
            Node selectSingleNode =
                doc.selectSingleNode("/FormMetadata/Items/BillFormAp/MobMeta/FormMetadata/Key");
            if (selectSingleNode != null) {
                return selectSingleNode.getStringValue();
            }
        } catch (Exception e) {
            logger.info("get mobil's entityNumber is error, errorinfo is :" + e.getMessage());
        }
        return entityNumber + "_mob";
    }

    /**
     * Appends the app id and opentype=100 to the "my applied" page URL, then replaces the text
     * "type=dynApply" with "type=dynnApply".
     */
    protected static String getMyInitiatedUrl(Long processInstanceId, String appId) {
        StringBuilder sb = new StringBuilder();
        sb.append(MessageServiceUtil.buildWebPageUrlForMyApplyed(processInstanceId));
        sb.append(APPIDPART).append(appId);
        sb.append("&opentype=100");
        return sb.toString().replace("type=dynApply", "type=dynnApply");
    }

    /**
     * Reads the cached config-center entry msg.yzj.OpenDevicePropCanChange. If several rows match,
     * the last one read wins; no row or any exception gives false.
     */
    public static boolean isYzjOpenDevicePropCanChange() {
        boolean yzjDevicePropCanChange = false;
        try {
            QFilter qs = new QFilter("key", "=", "msg.yzj.OpenDevicePropCanChange");
            Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter",
                "value", new QFilter[] {qs});
            if (ret != null && ret.size() > 0) {
                Set<Map.Entry<Object, DynamicObject>> entrySet = ret.entrySet();
                for (Map.Entry<Object, DynamicObject> entry : entrySet) {
                    DynamicObject t = entry.getValue();
                    yzjDevicePropCanChange = t.getBoolean(VALUE);
                }
            }
        } catch (Exception e) {
            logger.info("IsYzjOpenDevicePropCanChange function has exception:" + e.getMessage());
        }
        return yzjDevicePropCanChange;
    }

    /**
     * Picks a display string by trying the requested key, then "commonlang", then the toString of
     * a LocaleString or OrmLocaleValue, then the first non-empty value. A null or empty value
     * gives "".
     */
    public static String getData(ILocaleString value, String key) {
        String returnData = "";
        if (!WfUtils.isEmpty(value)) {
            returnData = value.get(key);
            if (WfUtils.isEmpty(returnData)) {
                returnData = value.get("commonlang");
                if (WfUtils.isEmpty(returnData)) {
                    if (value instanceof LocaleString) {
                        returnData = ((LocaleString)value).toString();
                    } else if (value instanceof OrmLocaleValue) {
                        returnData = ((OrmLocaleValue)value).toString();
                    }
                    if (WfUtils.isEmpty(returnData)) {
                        Collection<String> vs = value.values();
                        for (String v : vs) {
                            if (WfUtils.isNotEmpty(v)) {
                                returnData = v;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return returnData;
    }

    /**
     * Shorter chain than getData: requested key, then "commonlang", then the default item. A null
     * or empty value gives "".
     */
    public static String getYzjData(ILocaleString value, String key) {
        String returnData = "";
        if (!WfUtils.isEmpty(value)) {
            returnData = value.get(key);
            if (WfUtils.isEmpty(returnData)) {
                returnData = value.get("commonlang");
                if (WfUtils.isEmpty(returnData)) {
                    // 增加空值保护 避免空时向用户返回空串
                    returnData = value.getDefaultItem();
                }
            }
        }
        return returnData;
    }

    // 计算云之家主链接字段，原有+引擎呈现的新字段
    public static String computeMergeMainFieldJson(String entityNumber, String lang, String existingMainfieldJson,
        String configMainFieldCodes) {
        // 用LinkedHashMap保持原有顺序
        Map<String, String> existingMap = new LinkedHashMap<>(16);
        // Merges the stored main-field list, a JSON array of code and name objects kept in its
        // original order, with the configured codes. New codes are appended with names in lang
        // until the list holds 50 entries. Example: stored [{"code":"a"}] and config "a, b" add
        // only "b". If nothing is added, the stored string is returned unchanged, or "" for null.
        if (WfUtils.isNotEmpty(existingMainfieldJson)) {
            try {
                JSONArray arr = JSON.parseArray(existingMainfieldJson);
                if (arr != null && !arr.isEmpty()) {
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String code = obj.getString("code");
                        String name = obj.getString("name");
                        if (WfUtils.isNotEmpty(code)) {
                            existingMap.put(code, name);
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed stored value is logged and the merge goes on with whatever entries
                // were read before the failure.
                logger.error("Parse existing mainfield json error, fentitynumber:" + entityNumber + " json:"
                    + existingMainfieldJson, e);
            }
        }
        boolean hasNew = false;
        if (WfUtils.isNotEmpty(configMainFieldCodes)) {
            String[] codes = configMainFieldCodes.split(",");
            MainEntityType entityType = null;
            boolean entityTypeLoaded = false;
            for (String code : codes) {
                // 若已达50，跳出循环
                if (existingMap.size() >= MAX_MAIN_FIELD_COUNT) {
                    break;
                }
                code = code.trim();
                if (WfUtils.isNotEmpty(code) && !existingMap.containsKey(code)) {
                    String translatedName = code;
                    // Entity metadata is loaded at most once and only when a new code needs a
                    // name. If loading fails, each new code keeps the code itself as its name.
                    if (!entityTypeLoaded) {
                        try {
                            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                        } catch (Exception e) {
                            logger.error("Failed to get EntityMetadataCache for entityNumber: " + entityNumber,
                                e);
                        }
                        entityTypeLoaded = true;
                    }
                    if (entityType != null) {
                        IDataEntityProperty property = entityType.getProperty(code);
                        // 防止未找到属性时NPE
                        if (property != null) {
                            ILocaleString displayName = property.getDisplayName();
                            String tempName = getData(displayName, lang);
                            if (WfUtils.isNotEmpty(tempName)) {
                                translatedName = tempName;
                            }
                        }
                    }
                    existingMap.put(code, translatedName);
                    hasNew = true;
                }
            }
        }
        // 若无新字段，直接返回原JSON
        if (!hasNew) {
            // No new code means no rewrite, so stored formatting is kept.
            return existingMainfieldJson == null ? "" : existingMainfieldJson;
        }
        JSONArray finalArray = new JSONArray();
        for (Map.Entry<String, String> entry : existingMap.entrySet()) {
            JSONObject jo = new JSONObject();
            jo.put("code", entry.getKey());
            jo.put("name", entry.getValue());
            finalArray.add(jo);
        }
        return finalArray.toJSONString();
    }

    // 将DB存储的mainfield字符串解析为云之家API所需的格式
    public static JSONArray convertMainFieldJsonToApiFormat(String dbMainFieldJson) {
        // Turns a stored array of code and name objects into title objects for the channel API,
        // the same shape getMainField builds. Entries with empty names are dropped, and empty or
        // malformed input gives the entries read so far, possibly none.
        JSONArray apiArr = new JSONArray();
        if (WfUtils.isEmpty(dbMainFieldJson)) {
            return apiArr;
        }
        try {
            JSONArray dbArr = JSON.parseArray(dbMainFieldJson);
            if (dbArr != null && !dbArr.isEmpty()) {
                for (int i = 0; i < dbArr.size(); i++) {
                    JSONObject item = dbArr.getJSONObject(i);
                    String name = item.getString("name");
                    if (WfUtils.isNotEmpty(name)) {
                        JSONObject j = new JSONObject();
                        j.put("title", name);
                        apiArr.add(j);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("convertMainFieldJsonToApiFormat error: " + dbMainFieldJson, e);
        }
        return apiArr;
    }

}
