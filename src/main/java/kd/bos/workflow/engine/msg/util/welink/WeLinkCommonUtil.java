package kd.bos.workflow.engine.msg.util.welink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;

/**
 * WeLink 待办：把工作流待办转为每个接收人一条的 WeLink 待办，并在 msg_welinktodo 记录各接收人待办的状态。
 * WeLink 待办标识为“任务id_用户id”；处理、删除时沿用创建时所用的应用配置。
 */
public final class WeLinkCommonUtil {

    private static final Log logger = LogFactory.getLog(WeLinkCommonUtil.class);

    private static final String ENTITY = "msg_welinktodo";
    private static final String FIELDS = "id,taskid,procinstid,userid,openid,state,result,retries,corpid,appid,appname,appsecret,createdate,modifydate";
    private static final int WELINK_TYPE_ID = 4;
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";

    private WeLinkCommonUtil() {
    }

    /**
     * 创建时按接收人的 WeLink 账号生成（无账号的接收人略过）；处理、删除时取已创建成功的记录，taskDesc 为创建时的应用配置
     */
    public static List<WeLinkTodoInfo> transformTodo(MessageContext ctx, ToDoInfo info, WeLinkTodoType type) {
        List<WeLinkTodoInfo> todos = new ArrayList<>();
        if (info.getUserIds() == null || info.getUserIds().isEmpty()) {
            return todos;
        }
        if (type == WeLinkTodoType.CREATE) {
            // A missing starter gives an empty applicant id rather than the string "null".
            String applicant = ctx.getStartUserId() == null ? "" : String.valueOf(ctx.getStartUserId());
            LocaleString startName = getStartName(info);
            // Receivers without a WeLink open id are skipped, so the result can be shorter than
            // the user list.
            for (MessageUser user : DingdingCommonUtil.getOpenIds(info.getUserIds(), WELINK_TYPE_ID)) {
                if (WfUtils.isEmpty(user.getOpenId())) {
                    continue;
                }
                WeLinkTodoInfo todo = new WeLinkTodoInfo();
                todo.setTaskId(info.getTaskId() + "_" + user.getUserId());
                todo.setTitle(info.getTitle());
                todo.setTaskDesc(info.getContent());
                todo.setTaskUrl(info.getUrl());
                todo.setUserId(user.getOpenId());
                todo.setApplicantUserId(applicant);
                if (startName != null) {
                    todo.setApplicantUserNameCn(startName.getLocaleValue_zh_CN());
                    // The English name falls back to the Chinese one when it is empty.
                    todo.setApplicantUserNameEn(WfUtils.isNotEmpty(startName.getLocaleValue_en()) ? startName.getLocaleValue_en()
                            : startName.getLocaleValue_zh_CN());
                }
                todo.setTodoType(type.getNumber());
                todos.add(todo);
            }
            return todos;
        }
        QFilter[] filters = { new QFilter("taskid", "=", info.getTaskId()), new QFilter("userid", "in", info.getUserIds()),
                new QFilter("state", "=", WeLinkTodoType.CREATE.getNumber()), new QFilter("result", "=", SUCCESS) };
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filters)) {
            JSONObject config = new JSONObject();
            config.put("wlcorpid", row.getString("corpid"));
            config.put("wlappid", row.getString("appid"));
            config.put("wlappname", row.getString("appname"));
            String secret = row.getString("appsecret");
            // The stored secret is decoded before it goes into the JSON; an empty one is passed on
            // unchanged.
            config.put("wlappsecret", WfUtils.isEmpty(secret) ? secret : Encrypters.decode(secret));
            WeLinkTodoInfo todo = new WeLinkTodoInfo();
            // Rebuilds the taskid_userid form used at creation: task 100 and user 7 give "100_7".
            // Here the applicant id holds the receiver's own user id.
            todo.setTaskId(row.getLong("taskid") + "_" + row.getLong("userid"));
            todo.setUserId(row.getString("openid"));
            todo.setApplicantUserId(String.valueOf(row.getLong("userid")));
            todo.setAppName(row.getString("appname"));
            todo.setTaskDesc(config.toJSONString());
            todo.setTodoType(type.getNumber());
            todos.add(todo);
        }
        return todos;
    }

    /**
     * 记录推送结果：成功的置为该操作的状态，失败的记下失败并累计重试次数
     */
    public static void updateWelinkTodoState(Long processInstanceId, ToDoInfo info, List<WeLinkTodoInfo> successTodos,
            List<WeLinkTodoInfo> errorTodos, WeLinkTodoType type) {
        List<DynamicObject> rows = new ArrayList<>();
        // Read once per call; a missing channel or an empty config gives an empty object, so the
        // app fields written below become null.
        JSONObject config = getChannelConfig();
        Date now = new Date();
        // Walks successes, then failures, with one index. With 2 successes and 1 failure, i 0 and
        // 1 read successTodos and i 2 reads errorTodos element 0.
        for (int i = 0; i < successTodos.size() + errorTodos.size(); i++) {
            boolean success = i < successTodos.size();
            WeLinkTodoInfo todo = success ? successTodos.get(i) : errorTodos.get(i - successTodos.size());
            Long userId = getUserId(todo.getTaskId());
            if (userId == null) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                    new QFilter[] { new QFilter("taskid", "=", info.getTaskId()), new QFilter("userid", "=", userId) });
            if (row == null) {
                // Only a create may add a row; for other types, an outcome for a receiver with no
                // row is dropped.
                if (type != WeLinkTodoType.CREATE) {
                    continue;
                }
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("taskid", info.getTaskId());
                row.set("userid", userId);
                row.set("createdate", now);
            }
            if (type == WeLinkTodoType.CREATE) {
                row.set("procinstid", processInstanceId);
                row.set("openid", todo.getUserId());
                row.set("corpid", config.getString("wlcorpid"));
                row.set("appid", config.getString("wlappid"));
                row.set("appname", WfUtils.isNotEmpty(todo.getAppName()) ? todo.getAppName() : config.getString("wlappname"));
                String secret = config.getString("wlappsecret");
                // The channel secret is decoded and encoded again before it is stored; an empty
                // one is stored as it is.
                row.set("appsecret", WfUtils.isEmpty(secret) ? secret : Encrypters.encode(Encrypters.decode(secret)));
            }
            if (success) {
                row.set("state", type.getNumber());
                row.set("result", SUCCESS);
                row.set("retries", 0);
            } else {
                // A failed non-create keeps the row's state, but the fail result means the success
                // filter in transformTodo no longer picks the row.
                if (type == WeLinkTodoType.CREATE) {
                    row.set("state", type.getNumber());
                }
                row.set("result", FAIL);
                // Each failure adds one to retries; a success resets it to 0.
                row.set("retries", row.getInt("retries") + 1);
            }
            row.set("modifydate", now);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            // All rows go in one save, and only when there is at least one.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        logger.debug(String.format("welink todo[%s] %s: success %s, fail %s", info.getTaskId(), type.getNumber(), successTodos.size(),
                errorTodos.size()));
    }

    public static void deleteWeLinkTodoStateByProcessInstanceId(Long processInstanceId) {
        // A null id deletes nothing.
        if (processInstanceId == null) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("procinstid", "=", processInstanceId) });
    }

    private static Long getUserId(String weLinkTaskId) {
        // Splits at the last underscore, so "100_7" gives 7; null, no underscore or a non-numeric
        // tail gives null.
        int index = weLinkTaskId == null ? -1 : weLinkTaskId.lastIndexOf('_');
        if (index < 0) {
            return null;
        }
        try {
            return Long.valueOf(weLinkTaskId.substring(index + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static LocaleString getStartName(ToDoInfo info) {
        // startname may be a JSON string or a map; anything else, or an empty string, gives null
        // and no applicant names.
        Object startName = info.getParams().get("startname");
        if (startName instanceof String && WfUtils.isNotEmpty((String) startName)) {
            return SerializationUtils.fromJsonString((String) startName, LocaleString.class);
        }
        return startName instanceof Map ? LocaleString.fromMap((Map<?, ?>) startName) : null;
    }

    private static JSONObject getChannelConfig() {
        MsgChannelInfo channel = MsgServiceCache.getMsgChannel(WeLinkHandleUtil.WELINK);
        JSONObject config = channel == null || WfUtils.isEmpty(channel.getMobileappconfig()) ? null
                : JSONObject.parseObject(channel.getMobileappconfig());
        return config == null ? new JSONObject() : config;
    }
}
