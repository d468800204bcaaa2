package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Static helper with no instance state; everything it reads or writes lives in configuration, the
 * workflow database or the remote service.
 */
public final class YunzhijiaCommonUtil {
    private static Log logger = LogFactory.getLog(YunzhijiaCommonUtil.class);
    public static final String FLOWASSIST = "flowassist";
    public static final String YUNZHIJIA = "yunzhijia";
    public static final String YUNZHIJIAECO = "yunzhijiaeco";
    /**
     * Type code of the newer gateway channel; many methods branch on it, and auth turns it into a
     * team-scoped token request.
     */
    public static final String YUNZHIJIANEW = "yunzhijiaup";
    public static final String OPENDEVICEPROPCANCHANGE = "msg.yzj.OpenDevicePropCanChange";
    public static final String YZJAPPIDCHANGEINFO = "msg.channel.yzjappidchange";
    public static final String CONFCENTER = "wf_confcenter";
    public static final String YUNZHIJIANEWTPL = "msg_yzjtpl";
    private static final String ERRORINFO = "errorInfo";
    private static final String UNDEALCOUNT = "undelCount";
    private static final String APPID = "appId";
    private static final String CHARSETTYPE = "application/json; charset=utf-8";
    private static final String CONTENTTYPE = "Content-Type";
    private static final String APPLICATIONJSON = "application/json";
    private static final String ACCEPT = "Accept";
    private static final String SUCCESS = "success";
    private static final String VALUE = "value";
    private static final String RESULTISNULL = "result is null!";
    private static final String DOPOSTRESULTISNULL = "doPostWithAuth result is null!";
    private static final String YUNZHIJIACOMMONUTIL7 = "YunzhijiaCommonUtil_7";
    private static final String APPIDPART = "&appId=";
    private static final String FLOWID = "flowId";
    private static final String BODYDATAIS = "body data is :";
    private static final String TODOTITLE = "toDoTitle";
    private static final String ISTEMPLATE = "isTemplate";
    private static final String ENTITYNAME = "entityname";
    private static final String SUBJECT = "subject";
    private static final String STR_SENDMESSAGETONOTIFYCENTER = "sendmessagetonotifycenter";
    /**
     * Gateway paths for the yunzhijiaup channel; they are relative and get the configured domain
     * prepended by YunzhijiaToDoUtil.editYzjupUrlWithDomain just before posting.
     */
    public static final String YUNZHIJIAUPCREATURL = "/gateway/flowcenter/native/todo/send";
    public static final String YUNZHIJIAUPDEALURL = "/gateway/flowcenter/native/todo/done";
    public static final String YUNZHIJIAUPDELATEURL = "/gateway/flowcenter/native/todo/delete";
    public static final String YUNZHIJIAUPINITURL = "/gateway/flowcenter/native/init";
    public static final String YUNZHIJIAUPDELETEPROCESSURL = "/gateway/flowcenter/native/instance/delete";
    public static final String YUNZHIJIAUPFINISHURL = "/gateway/flowcenter/native/instance/finish";
    public static final String YUNZHIJIAUPRESETURL = "/gateway/flowcenter/native/instance/reset";
    public static final String YUNZHIJIAUPCOPYSENDURL = "/gateway/flowcenter/native/carboncopy/send";
    public static final String YUNZHIJIAUPCOPYSENDFINISHURL = "/gateway/flowcenter/native/carboncopy/read";
    public static final String AUTHURL = "/gateway/oauth2/token/getAccessToken";
    /**
     * Notify-center paths; requests to these two use a token built from the light app's own id and
     * secret rather than from the approval app.
     */
    public static final String SENDMSGTONOTIFYCENTERURL = "/gateway/newtodo/open/generatetodo.json";
    public static final String DEALMESSAGE = "/gateway/newtodo/open/action.json";

    public static void createUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type) {
        createUserToDo(ctx, info, todoState, type, null);
    }

    /**
     * Sends one create request for all recipients not already marked, using the first property's
     * URLs and credentials for the whole batch. Recipient ids that have a property are struck from
     * the working list, and the leftovers (users for whom transformToDo built nothing) go into sj.
     * Any failure, including a rejected reply or token error, surfaces as a
     * WFMessageServiceException with yzjSendTodoError.
     */
    public static void createUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type,
        StringJoiner sj) {
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
        try {
            // Extends info's URL with appId, device and fromyzj parameters before any body is
            // built from info, so the request carries the extended link.
            embellishTodoUrl(info, null, type);
            yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, type);
            List<String> userOpenIdList = new ArrayList<String>();
            List<String> userNameList = new ArrayList<String>();
            List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
            List<YzjToDoProperty> newYzjToDoProperties = new ArrayList<>();
            if (yzjToDoProperties != null && yzjToDoProperties.size() > 0) {
                for (YzjToDoProperty todoProperty : yzjToDoProperties) {
                    // Properties whose msgState is "1" are left out of the request and of the
                    // state update, yet their user ids are still removed below; e.g. states "1",
                    // "0" and null send to two open ids.
                    if (!StringUtils.equalsIgnoreCase("1", todoProperty.getMsgState())) {
                        userOpenIdList.add(todoProperty.getOpenId());
                        userNameList.add(todoProperty.getUserName());
                        newYzjToDoProperties.add(todoProperty);
                    }
                    userIds.remove(Long.valueOf(todoProperty.getUserid()));
                }

                // Sent only when at least one recipient is unmarked; if every property is marked,
                // no request is made and no state is written.
                if (!ObjectUtils.isEmpty(userOpenIdList)) {
                    YzjToDoProperty todoProperty = yzjToDoProperties.get(0);
                    JSONObject yzjBodyData =
                        YunzhijiaToDoUtil.buildYzjBodyData(info, todoProperty, userOpenIdList, todoState, type);
                    JSONObject result = sendHttpRequest(todoProperty, yzjBodyData, todoState, type);
                    if (fail(result)) {
                        throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                            new Object[] {result != null ? result.toJSONString() : "result is null!"});
                    }
                    // Only the properties actually sent are recorded as succeeded; the skipped
                    // ones keep whatever state is stored.
                    YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, newYzjToDoProperties, null,
                        todoState, type);
                }

                concatFailUserIds(sj, userIds);
            } else {
                // With no properties at all, every recipient id is reported as failed.
                concatFailUserIds(sj, userIds);
            }
            logger.debug("云之家createToDo is ok , url is:" + info.getUrl());
            addCreateTODOLog(ctx.getTaskId(), userNameList);
        } catch (Exception e) {
            // Wraps everything, including a KDException from a bad reply or token request, under
            // one error code for the caller.
            throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
        }
    }

    public static void updateUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type) {
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
        boolean success = true;
        try {
            yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, type);
            List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
            // An empty property list sends nothing and skips the missing-user check; the finally
            // block then records an empty success list.
            if (yzjToDoProperties.size() > 0) {
                for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
                    JSONObject result;
                    if (YUNZHIJIANEW.equals(yzjToDoProperty.getType())) {
                        JSONObject yzjBodyData =
                            YunzhijiaToDoUtil.buildYzjNewBodyData(info, yzjToDoProperty, null, todoState);
                        result = sendHttpRequest(yzjBodyData, todoState.getNumber());
                    } else {
                        JSONObject yzjBodyData =
                            YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState, yzjToDoProperty.getType());
                        result = sendHttpRequest(yzjToDoProperty, yzjBodyData, todoState, yzjToDoProperty.getType());
                    }
                    if (failNew(result, todoState)) {
                        throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                            new Object[] {result == null ? DOPOSTRESULTISNULL : result.toJSONString()});
                    }
                    userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
                    // After the current app succeeds, repeats the same update under each older app
                    // the task predates; this applies only to the legacy yunzhijia type and never
                    // throws.
                    updateToDoStateOfSwitchApp(info, ctx.getCreateDate(), yzjToDoProperty, todoState, type);
                }
                logger.info(String.format("[%s-%s]更新云之家待办状态成功", info.getTaskId(),
                    RequestContext.get().getTraceId()));
                // Ids left here had no property; DEAL gets the deal-failure message and every
                // other state the delete-failure message.
                if (userIds.size() != 0) {
                    if (YzjToDoState.DEAL == todoState) {
                        throw new WFMessageServiceException(
                            new KDBizException(ResManager.loadKDString(
                                "待办变已办失败，用户没有云之家账号openID。", "YunzhijiaCommonUtil_7", "bos-wf-engine", new Object[0])),
                            WFErrorCode.yzjCheckUserOpenIdError(), String.format(ResManager.loadKDString(
                                "待办变已办失败，用户%s缺少云之家账号openId。", "YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]), userIds.toString()));
                    }
                    throw new WFMessageServiceException(
                        new KDBizException(ResManager.loadKDString(
                            "删除待办失败，用户没有云之家账号openID。", "YunzhijiaCommonUtil_10", "bos-wf-engine", new Object[0])),
                        WFErrorCode.yzjCheckUserOpenIdError(), String.format(ResManager.loadKDString(
                            "用户%s缺少云之家账号openID，删除待办失败。", "YunzhijiaCommonUtil_11", "bos-wf-engine", new Object[0]),
                            userIds.toString()));
                }
            }
        } catch (Exception e) {
            success = false;
            // Rethrown as is; clearing the flag switches the finally block to the failed branch.
            throw e;
        } finally {
            // Runs on success and failure alike, so the stored per-user state reflects this
            // attempt even while an exception propagates.
            if (success) {
                YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState, type);
            } else {
                YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState, type);
            }
        }
    }

    public static void checkUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type) {
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
        boolean success = true;
        try {
            yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, type);
            List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
            for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {

                JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState, type);
                JSONObject result = sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);
                // Reduces the reply to an errorInfo verdict; a blank errorInfo means the remote
                // state is consistent.
                JSONObject checkResult = checkToDoResult(result, Long.valueOf(yzjToDoProperty.getTaskId()));
                userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
                if (StringUtils.isNotBlank(checkResult.getString("errorInfo"))) {
                    // undelCount is only filled in for inconsistent counts; e.g. dealCount 0 and
                    // undelCount 2 resend a DEAL with the current app before the older apps are
                    // tried.
                    if (StringUtils.isNotBlank(checkResult.getString("undelCount"))
                        && checkResult.getInteger("undelCount") > 0) {
                        JSONObject dealData =
                            YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, YzjToDoState.DEAL, type);
                        sendHttpRequest(yzjToDoProperty, dealData, YzjToDoState.DEAL, type);
                    }

                    // Saved because checkUserToDoByOldAppInfo overwrites the property's app id and
                    // secret; they are put back only when an older app succeeds, since otherwise
                    // the call throws.
                    String appId = yzjToDoProperty.getAppId();
                    String appSecret = yzjToDoProperty.getAppSecret();
                    if (checkUserToDoByOldAppInfo(info, ctx.getCreateDate(), yzjToDoProperty, todoState, type)) {
                        yzjToDoProperty.setAppId(appId);
                        yzjToDoProperty.setAppSecret(appSecret);
                    } else {
                        throw new WFMessageServiceException(null, WFErrorCode.yzjcheckTodoError(),
                            checkResult.getString("errorInfo"));
                    }
                }
            }
            // Missing users are only logged here, whereas the update methods throw for them.
            if (userIds.size() != 0) {
                logger.info(String.format(ResManager.loadKDString("待办变已办失败，用户%s缺少openId。", "YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]),
                    userIds.toString()));
            }
        } catch (Exception e) {
            success = false;
            // Also wraps the WFMessageServiceException raised inside the loop, so the caller sees
            // it nested under yzjcheckTodoError.
            throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(), e.getMessage());
        } finally {
            if (success) {
                YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState, type);
            } else {
                YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState, type);
            }
        }
    }

    /**
     * Retries the check under each history entry whose switchDate is later than the task's
     * creation date, in array order, and stops at the first one whose check yields no errorInfo.
     * The property is left holding the last app tried, so the caller restores its credentials.
     * Returns false when no history is configured or no entry applies.
     */
    private static boolean checkUserToDoByOldAppInfo(ToDoInfo todoInfo, Date taskDate,
        YzjToDoProperty yzjToDoProperty, YzjToDoState todoState, String type) {
        boolean checkDealIsOk = false;
        JSONArray appInfos = getChannelAppInfo();
        if (appInfos != null) {
            for (int i = 0; i < appInfos.size(); i++) {
                JSONObject appInfo = appInfos.getJSONObject(i);
                if (taskDate.before(appInfo.getDate("switchDate"))) {
                    yzjToDoProperty.setAppId(appInfo.getString(APPID));
                    yzjToDoProperty.setAppSecret(appInfo.getString("appSecret"));
                    JSONObject bodyData =
                        YunzhijiaToDoUtil.buildYzjBodyData(todoInfo, yzjToDoProperty, null, todoState, type);
                    JSONObject result = sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);
                    JSONObject checkResult = checkToDoResult(result, Long.valueOf(yzjToDoProperty.getTaskId()));
                    if (StringUtils.isBlank(checkResult.getString("errorInfo"))) {
                        checkDealIsOk = true;
                        break;
                    }
                }
            }
        }
        return checkDealIsOk;
    }

    /**
     * Best-effort replay of a state change on older apps: for the legacy yunzhijia type with a
     * known creation date, every history entry with a later switchDate gets the same request, not
     * just the first. Replies are not inspected and any exception is only logged. The property is
     * left holding the last matching app's id and secret.
     */
    private static void updateToDoStateOfSwitchApp(ToDoInfo todoInfo, Date taskDate,
        YzjToDoProperty yzjToDoProperty, YzjToDoState todoState, String type) {
        try {
            if (taskDate != null && YUNZHIJIA.equalsIgnoreCase(type)) {
                JSONArray appInfos = getChannelAppInfo();
                if (appInfos != null) {
                    for (int i = 0; i < appInfos.size(); i++) {
                        JSONObject appInfo = appInfos.getJSONObject(i);
                        if (taskDate.before(appInfo.getDate("switchDate"))) {
                            yzjToDoProperty.setAppId(appInfo.getString(APPID));
                            yzjToDoProperty.setAppSecret(appInfo.getString("appSecret"));
                            JSONObject bodyData =
                                YunzhijiaToDoUtil.buildYzjBodyData(todoInfo, yzjToDoProperty, null, todoState, type);
                            sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);
                        }
                    }

                }
            }
        } catch (Exception e) {
            logger.info(String.format("使用旧的轻应用更新待办抛出异常:[%s]", e.getMessage()));
        }
    }

    private static JSONObject checkToDoResult(JSONObject result, Long TaskId) {
        JSONObject checkResult = new JSONObject();
        JSONObject data = (JSONObject)result.get("data");
        if (data != null) {
            boolean check = data.getBoolean("check");
            if (check) {
                int dealCount = data.getIntValue("dealCount");
                int undelCount = data.getIntValue("undelCount");
                if (dealCount < 1 || undelCount != 0) {
                    // Nothing dealt and nothing pending counts as consistent; storing null keeps
                    // errorInfo blank for the callers' isBlank tests.
                    if (dealCount == 0 && undelCount == 0) {
                        checkResult.put(ERRORINFO, null);
                    } else {
                        checkResult.put("dealCount", dealCount);
                        checkResult.put("undelCount", undelCount);
                        checkResult.put(ERRORINFO, String.format(
                            ResManager.loadKDString("待办处理失败。处理数量：%1$s；未处理数量：%2$s。", "YunzhijiaCommonUtil_3", "bos-wf-engine",
                                new Object[0]),
                            dealCount, undelCount));
                    }
                }
            } else {
                checkResult.put(ERRORINFO, String.format(
                    ResManager.loadKDString("状态查询失败，原因：%s。", "YunzhijiaCommonUtil_4", "bos-wf-engine", new Object[0]),
                    data.getString("errormsg")));
            }
        } else {
            checkResult.put(ERRORINFO,
                ResManager.loadKDString("云之家“检查待办接口”返回数据为空。", "YunzhijiaCommonUtil_5", "bos-wf-engine", new Object[0]));
        }

        return checkResult;
    }

    /**
     * Posts a legacy-channel request. The URL comes from the property by state: CREATE uses the
     * create URL, DEAL and DELETE the handle URL, and any other state the check URL. A token is
     * requested from the property's auth URL before every post.
     */
    public static JSONObject sendHttpRequest(YzjToDoProperty todoProperty, JSONObject bodyData, YzjToDoState todoState,
        String type) {
        JSONObject result = new JSONObject();
        String todoUrl = null;
        if (YzjToDoState.CREATE == todoState) {
            todoUrl = todoProperty.getCreateUrl();
        } else if (YzjToDoState.DEAL == todoState || YzjToDoState.DELETE == todoState) {
            todoUrl = todoProperty.getHandleUrl();
        } else {
            todoUrl = todoProperty.getCheckUrl();
        }
        String authUrl = todoProperty.getAuthUrl();
        String appId = todoProperty.getAppId();
        String mainEid = todoProperty.getEid();
        String appSecret = todoProperty.getAppSecret();
        String ecologySecret = todoProperty.getEcoSecret();
        // type chooses the credentials: yunzhijia authenticates with appId and appSecret, any
        // other type with the enterprise id and ecology secret.
        String authorization = getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
        result = doPsotWithToDoAuth(todoUrl, authorization, bodyData);
        return result;
    }

    private static JSONObject doPsotWithToDoAuth(String todoUrl, String authorization, JSONObject bodyData) {
        JSONObject result = new JSONObject();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENTTYPE, CHARSETTYPE);
        headers.put(ACCEPT, APPLICATIONJSON);
        String newUrl = todoUrl + "?accessToken=" + authorization;
        result = doPost(newUrl, bodyData, headers);
        return result;
    }

    /**
     * Posts data as a JSON string and parses the reply as an object. Only IOException is converted
     * here, to httpRequestException; a reply that parses to null is returned as null, which fail
     * and failNew treat as a failure.
     */
    protected static JSONObject doPost(String url, JSONObject data, Map<String, String> headers) {
        JSONObject result = new JSONObject();
        try {
            String responseEntify = HttpClientUtils.postjson(url, headers, data.toJSONString());
            result = (JSONObject)JSONObject.parse(responseEntify);
        } catch (IOException e) {
            throw new KDException(e, WFErrorCode.httpRequestException(), new Object[] {e.getMessage()});
        }
        return result;
    }

    /**
     * Requests a token on every call; none is cached. The yunzhijia type authenticates as the app,
     * any other type with the enterprise id and ecology secret. A null or failed reply throws
     * httpRequestWrongResponse carrying the reply's JSON, or an empty string when there is none;
     * on success the token is read from data.accessToken.
     */
    private static String getYzjAccessToken(String authUrl, String appId, String appSecret, String mainEid,
        String ecologySecret, String type) {
        String yzjAccessToken = null;
        if (yzjAccessToken == null || StringUtils.isBlank(yzjAccessToken)) {
            JSONObject tokenJson = null;
            if (YUNZHIJIA.equalsIgnoreCase(type)) {
                tokenJson = auth(authUrl, appId, null, appSecret, type, null);
            } else {
                tokenJson = auth(authUrl, null, mainEid, ecologySecret, type, null);
            }
            if (tokenJson == null || fail(tokenJson)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                    new Object[] {tokenJson != null ? tokenJson.toJSONString() : ""});
            }
            JSONObject data = tokenJson.getJSONObject("data");
            yzjAccessToken = data.getString("accessToken");
        }
        return yzjAccessToken;
    }

    /**
     * Adds team-scoped tokens for yunzhijiaup, which need eid; any other type falls back to the
     * six-argument form and eid is ignored. sendHttpRequest(JSONObject, String) passes the
     * yunzhijia type here for its notify-center paths and so gets an app-scoped token.
     */
    private static String getYzjAccessToken(String authUrl, String appId, String appSecret, String mainEid,
        String ecologySecret, String type, String eid) {
        if (YUNZHIJIANEW.equals(type)) {
            JSONObject tokenJson = auth(authUrl, appId, null, appSecret, type, eid);
            if (tokenJson != null && !fail(tokenJson)) {
                JSONObject data = tokenJson.getJSONObject("data");
                return data.getString("accessToken");
            } else {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                    new Object[] {tokenJson != null ? tokenJson.toJSONString() : ""});
            }
        } else {
            return getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
        }
    }

    /**
     * Builds the token request by type: yunzhijiaeco sends eid with scope resGroupSecret,
     * yunzhijiaup sends appId and eid with scope team, and any other type sends appId with scope
     * app. Every body also carries the secret and the current time in milliseconds. Any exception,
     * including a KDException from doPost, is rewrapped as yzjAuthError.
     */
    private static JSONObject auth(String authUrl, String appId, String mainEid, String secret, String type,
        String eid) {
        JSONObject result = null;
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(CONTENTTYPE, CHARSETTYPE);
            headers.put(ACCEPT, APPLICATIONJSON);
            JSONObject data = new JSONObject();
            if (YUNZHIJIAECO.equalsIgnoreCase(type)) {
                // A missing id is sent as an empty string rather than left out of the body.
                data.put("eid", WfUtils.isEmpty(mainEid) ? "" : mainEid);
                data.put("scope", "resGroupSecret");
            } else if (YUNZHIJIANEW.equalsIgnoreCase(type)) {
                data.put("appId", WfUtils.isEmpty(appId) ? "" : appId);
                data.put("eid", eid);
                data.put("scope", "team");
            } else {
                data.put(APPID, WfUtils.isEmpty(appId) ? "" : appId);
                data.put("scope", "app");
            }
            data.put("secret", secret);
            data.put("timestamp", System.currentTimeMillis());
            result = doPost(authUrl, data, headers);
        } catch (Exception e) {
            throw new KDException(e, WFErrorCode.yzjAuthError(), new Object[] {e.getMessage()});
        }
        return result;
    }

    private static String getWholeKey(String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append(".msg.");
        return strAppend(sb.toString(), ".", args);
    }

    private static String strAppend(String pref, String split, String... args) {
        StringBuilder sb = new StringBuilder(pref);
        if (args != null && args.length > 0) {
            for (String arg : args) {
                sb.append(arg).append(split);
            }
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Keeps input order and duplicates, skipping users whose id WfUtils reports as empty.
     */
    public static List<Long> getUserIds(List<MessageUser> users) {
        List<Long> userIds = new ArrayList<Long>();
        for (MessageUser user : users) {
            if (WfUtils.isNotEmpty(user.getUserId())) {
                userIds.add(user.getUserId());
            }
        }
        return userIds;
    }

    private static void addCreateTODOLog(Long taskId, List<String> usernames) {
        if (usernames != null && !usernames.isEmpty()) {
            StringBuilder names = new StringBuilder(" ");
            for (String name : usernames) {
                names.append(name).append(" ");
            }
        }
    }

    /**
     * A reply succeeds only when success is the string "true" or reads as boolean true; a missing
     * key, false or a null reply is a failure. The reply is first passed to
     * handYunzhijiaErrorMessage, so JSON later put into an exception may carry an added error
     * text.
     */
    private static boolean fail(JSONObject result) {
        if (result == null) {
            return true;
        }
        handYunzhijiaErrorMessage(result);
        return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS);
    }

    private static boolean failNew(JSONObject result, YzjToDoState todoState) {
        if (result == null) {
            return true;
        }
        handYunzhijiaErrorMessage(result);
        if (todoState == YzjToDoState.DELETE) {
            return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS)
                && !"502".equals(result.getString("errorCode")) && !"1301001".equals(result.getString("errorCode"));
        } else {
            return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS);
        }
    }

    private static void handYunzhijiaErrorMessage(JSONObject result) {
        if (result == null) {
            return;
        }
        if ("1301001".equals(result.getString("errorCode"))) {
            result.put("error",
                ResManager.loadKDString("待办任务不存在或已删除", "YunzhijiaCommonUtil_12", "bos-wf-engine", new Object[0]));
        }
    }

    /**
     * Throws illegAlargumentException with a localized message when WfUtils reports the id empty;
     * otherwise returns without effect.
     */
    public static void checkTaskId(Long taskId) {
        if (WfUtils.isEmpty(taskId)) {
            throw new KDException(WFErrorCode.illegAlargumentException(),
                new Object[] {ResManager.loadKDString("待办批次“任务ID”不能为空。 ", "YunzhijiaCommonUtil_2", "bos-wf-engine", new Object[0])});
        }
    }

    /**
     * URL-decodes with UTF-8; the checked encoding exception becomes a KDException with
     * encodingException.
     */
    public static String decode(String stringToDecode) {
        try {
            return URLDecoder.decode(stringToDecode, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, WFErrorCode.encodingException(), new Object[] {e.getMessage()});
        }
    }

    /**
     * URL-encodes with UTF-8, as used for the appId parameter in embellishTodoUrl; per URLEncoder
     * rules a space becomes + and reserved characters become %XX escapes.
     */
    public static String encode(String stringToEncode) {
        try {
            return URLEncoder.encode(stringToEncode, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, WFErrorCode.encodingException(), new Object[] {e.getMessage()});
        }
    }

    private static boolean checkTaskDate(Long taskId) {
        boolean isLess30Day = false;
        HistoricTaskInstanceEntity hisTask =
            Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hisTask != null) {
            Date currentDate = new Date();
            Long diffTime = currentDate.getTime() - hisTask.getCreateDate().getTime();
            Long targetTime = 1000 * 60 * 60 * 24 * 30L;
            if (diffTime < targetTime) {
                isLess30Day = true;
            }

        }
        return isLess30Day;
    }

    /**
     * Groups open ids by enterprise id using bos_user. Rows with an empty eid are dropped; a row
     * with an eid but no open id still creates that eid's list. An empty input returns an empty
     * map without querying. E.g. users (E1, a), (E1, none) and (E2, none) give {E1:[a], E2:[]}.
     */
    public static Map<String, List<String>> getUserOpenIdsGroupByEid(List<Long> userIdList) {
        Map<String, List<String>> map = new HashMap<>();
        if (userIdList.isEmpty()) {
            return map;
        }
        QFilter[] filters = {new QFilter("id", "in", userIdList)};
        DynamicObjectCollection userDo = QueryServiceHelper.query("bos_user", "useropenid, eid", filters);
        for (DynamicObject user : userDo) {
            String openid = user.getString("useropenid");
            String eid = user.getString("eid");
            if (WfUtils.isNotEmpty(eid)) {
                List<String> temp = map.get(eid);
                if (temp == null) {
                    temp = new ArrayList<>();
                }
                if (WfUtils.isNotEmpty(openid)) {
                    temp.add(openid);
                }
                map.put(eid, temp);
            }
        }
        return map;
    }

    /**
     * Like getUserOpenIdsGroupByEid but keeps whole MessageUser objects, including users without
     * an open id, with the name taken in the current language from multi-language data loaded by
     * the ORM hint. Rows with an empty eid are still dropped, and an empty input skips the query.
     */
    public static Map<String, List<MessageUser>> getMessageUserGroupByEid(List<Long> userIdList) {
        Map<String, List<MessageUser>> map = new HashMap<>();
        if (userIdList.isEmpty()) {
            return map;
        }
        QFilter[] filters = {new QFilter("id", "in", userIdList)};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection userDo = orm.query("bos_user", "id, useropenid, eid, name", filters);
        for (DynamicObject user : userDo) {
            MessageUser messageUser = new MessageUser(Long.valueOf(user.getLong("id")),
                user.getString("useropenid"), user.getLocaleString("name").getLocaleValue(), user.getString("eid"));

            String eid = user.getString("eid");
            if (WfUtils.isNotEmpty(eid)) {
                List<MessageUser> temp = map.get(eid);
                if (temp == null) {
                    temp = new ArrayList<>();
                }
                if (messageUser != null) {
                    temp.add(messageUser);
                }
                map.put(eid, temp);
            }
        }
        return map;
    }

    public static void embellishTodoUrl(ToDoInfo todo, MessageInfo message, String type) {
        StringBuilder urlPart = new StringBuilder();
        String lightAppId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
        urlPart.append(APPIDPART).append(encode(lightAppId));
        // Only the string "true" in the message params counts; a missing map or missing entry
        // leaves it false.
        Boolean isOnlyMobile = message != null && message.getParams() != null
            && "true".equals(message.getParams().get("isOnlyMobile"));
        // Reads as (device fixed and not yunzhijiaup) or mobile-only, since && binds tighter than
        // ||.
        if (!YunzhijiaToDoUtil.isYzjOpenDevicePropCanChange() && !YUNZHIJIANEW.equals(type) || isOnlyMobile) {
            urlPart.append("&device=mob");
        } else {
            urlPart.append("&opentype=100");
        }
        if (!YUNZHIJIANEW.equals(type)) {
            urlPart.append("&fromyzj=true");
        }
        if (todo != null) {
            urlPart.insert(0, todo.getUrl());
            todo.setUrl(urlPart.toString());
            String wrapUrl = MessageServiceUtil.wrapSystemDomain(todo.getUrl(), type);
            todo.setUrl(wrapUrl);
        } else if (message != null && StringUtils.isNotBlank(message.getMobContentUrl())) {
            urlPart.insert(0, message.getMobContentUrl());
            message.setMobContentUrl(urlPart.toString());
            String wrapUrl = MessageServiceUtil.wrapSystemDomain(message.getMobContentUrl(), type);
            message.setMobContentUrl(wrapUrl);
        }
    }

    /**
     * Reads the switch history from the cached wf_confcenter row keyed msg.channel.yzjappidchange
     * and parses its value as a JSON array; returns null when the row is absent or the value
     * empty, which callers treat as no older apps.
     */
    private static JSONArray getChannelAppInfo() {
        JSONArray appInfos = null;
        QFilter filter = new QFilter("key", "=", YZJAPPIDCHANGEINFO);
        DynamicObject channelAppInfo =
            BusinessDataServiceHelper.loadSingleFromCache(CONFCENTER, VALUE, new QFilter[] {filter});
        if (channelAppInfo != null && !channelAppInfo.getString(VALUE).isEmpty()) {
            appInfos = JSONArray.parseArray(channelAppInfo.getString(VALUE));
        }
        return appInfos;
    }

    public static JSONObject updateToDoState(String appId, String appSecret, String sourceId, String openid,
        YzjToDoState todoState, String type) {
        JSONArray openids = new JSONArray();
        openids.add(openid);

        JSONObject stateData = new JSONObject();
        stateData.put("sourcetype", appId);
        stateData.put("sourceitemid", sourceId);
        stateData.put("openids", openids);

        JSONObject actiontype = new JSONObject();
        if (YzjToDoState.DEAL == todoState) {
            actiontype.put("read", 1);
            actiontype.put("deal", 1);
            actiontype.put("delete", 0);
        } else if (YzjToDoState.DELETE == todoState) {
            actiontype.put("delete", 1);
        }
        stateData.put("actiontype", actiontype);

        String handleUrl = WfConfigurationUtil.getHandleTodoUrl(type, FLOWASSIST, null);
        JSONObject result = doPostWithToDoAuth(handleUrl, stateData, appId, appSecret, type);
        if (fail(result)) {
            throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                new Object[] {result == null ? DOPOSTRESULTISNULL : result.toJSONString()});
        }

        return result;
    }

    public static JSONObject updateYzjUpToDoState(String appId, String sourceId, String openid,
                                                  YzjToDoState todoState) {
        JSONObject bodyData = new JSONObject();
        bodyData.put(APPID, appId);

        List<String> bizIds = new ArrayList<String>(1);
        bizIds.add(sourceId + openid);
        bodyData.put("bizId", bizIds.toArray());

        String authUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(AUTHURL);
        String eid = WfConfigurationUtil.getLightAppEid(YUNZHIJIANEW, FLOWASSIST, null);
        String approveAppId = WfConfigurationUtil.getLightApprovalAppId(YUNZHIJIANEW, FLOWASSIST, null);
        String approveAppKey = WfConfigurationUtil.getLightApprovalAppKey(YUNZHIJIANEW, FLOWASSIST, null);
        String authorization =
            getYzjAccessToken(authUrl, approveAppId, approveAppKey, null, null, YUNZHIJIANEW, eid);

        // Stays empty for any state other than DEAL and DELETE.
        String handleUrl = "";
        if (YzjToDoState.DEAL == todoState) {
            handleUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(YUNZHIJIAUPDEALURL);
        } else if (YzjToDoState.DELETE == todoState) {
            handleUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(YUNZHIJIAUPDELATEURL);
        }

        JSONObject result = doPsotWithToDoAuth(handleUrl, authorization, bodyData);
        if (failNew(result, todoState)) {
            throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                new Object[] {result == null ? DOPOSTRESULTISNULL : result.toJSONString()});
        }

        return result;
    }

    public static JSONObject getCheckTodoResult(String sourceId, String openId, String appId,
                                                String appSecret, String type) {

        JSONObject stateData = new JSONObject();
        stateData.put("sourcetype", appId);
        stateData.put("sourceitemid", sourceId);
        stateData.put("openId", openId);

        String handleUrl = WfConfigurationUtil.getCheckTodoUrl(type, FLOWASSIST, null);
        JSONObject result = doPostWithToDoAuth(handleUrl, stateData, appId, appSecret, type);
        logger.info(String.format("checkTodo result:%s-%s-%s", sourceId, result, openId));
        if (fail(result)) {
            throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
        }

        return result;
    }

    /**
     * Legacy token from configuration: the auth URL, enterprise id and ecology secret are looked
     * up for type, so callers supply only the app id and secret; a new token is fetched on every
     * call.
     */
    private static JSONObject doPostWithToDoAuth(String url, JSONObject data, String appId, String appSecret,
        String type) {
        JSONObject result = new JSONObject();
        String authUrl = WfConfigurationUtil.getAuthURL(type, FLOWASSIST, null);
        String mainEid = WfConfigurationUtil.getEcoMainEid(type, FLOWASSIST, null);
        String ecologySecret = WfConfigurationUtil.getEcoSecret(type, FLOWASSIST, null);
        String authorization = getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENTTYPE, CHARSETTYPE);
        headers.put(ACCEPT, APPLICATIONJSON);
        String newUrl = url + "?accessToken=" + authorization;
        result = doPost(newUrl, data, headers);
        return result;
    }

    /**
     * Discards the resolved type id; callers that need it use initNewYzjTemplateWithTypeId.
     */
    public static void initNewYzjTemplate(MessageContext ctx, ToDoInfo info) {
        initNewYzjTemplateWithTypeId(ctx, info);
    }

    /**
     * 初始化云之家模板并返回typeId
     * 支持根据任务名称匹配模板，模板数据本地持久化
     * 如果模板已存在，会检测 fmainfield 是否有增量变化，有变化会自动推送更新到云之家
     */
    public static String initNewYzjTemplateWithTypeId(MessageContext ctx, ToDoInfo info) {
        try {
            String appId = WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null);

            Long taskId = info.getTaskId();
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            // The creator's language drives the template name and field labels; when no candidate
            // has an open id, the system default language is used, or en_US if none is set.
            MessageUser yzjTplCreator = getYzjTplCreator(task);

            String lang = null;
            if (yzjTplCreator == null) {
                // 无模板创建者时使用系统默认语言
                lang = !WfUtils.isEmpty(InteServiceHelper.getDefaultLangNumber()) ? InteServiceHelper
                    .getDefaultLangNumber() : Lang.en_US.toString();
            } else {
                lang = WfMultiLangUtils.getUserDefaultLang(yzjTplCreator.getUserId());
            }
            // Falls back to the default item when the chosen language has no text.
            String entityName = getCurrentLangValue(task.getEntityName(), lang);

            String entityNumber = ctx.getEntityNumber();
            // A non-empty bill type wins over the task's entity number. E.g. entity name Expense,
            // context entity er_bill and bill type bt1 give the candidate names Expense,
            // Expense(bt1) and Expense(er_bill@bt1), and the new type id er_bill@bt1.
            String billtypeOrNumber =
                StringUtils.isNotEmpty(task.getBillType()) ? task.getBillType() : task.getEntityNumber();

            String typeName = entityName;
            String typeNameAndNumber = entityName + "(" + billtypeOrNumber + ")";
            String typeNameAndNumberAndBilltypeOrNumber =
                entityName + "(" + entityNumber + "@" + billtypeOrNumber + ")";
            String newTypeId = entityNumber + "@" + billtypeOrNumber;

            // Maps each stored name that matches one of the three candidate names to its type id.
            Map<String, String> typeNameWithId = Maps.newHashMapWithExpectedSize(3);
            // typeId -> JSONObject, 存储模板完整数据用于后续比较与更新
            Map<String, JSONObject> typeIdWithTplData = Maps.newHashMapWithExpectedSize(3);
            // Set when a stored row already uses the new type id; it suppresses every create call
            // below.
            Tuple<String, String> newTypeIdWithName = null;

            // Fetches this app's rows that match any candidate name or already carry the new type
            // id; fentitynumber holds the remote type id.
            String sql =
                "select fentitynumber, fname, fmainfield, flang, fid from t_msg_yzjtpl where fappid = ? and (fname in (?,?,?) or fentitynumber = ?)";
            try (final DataSet ds = DB.queryDataSet("msg_yzjtpl", DBRoute.workflow, sql,
                new Object[] {appId, typeName, typeNameAndNumber, typeNameAndNumberAndBilltypeOrNumber, newTypeId})) {
                final Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (row != null) {
                        // 在记录中取出要用的值
                        String yzjTypeName = row.getString("fname");
                        String typeId = row.getString("fentitynumber");

                        // 将查出的模板行存入typeIdWithTplData中备用
                        JSONObject tplData = new JSONObject();
                        tplData.put("id", row.getLong("fid"));
                        tplData.put("mainfield", row.getString("fmainfield"));
                        tplData.put("lang", row.getString("flang"));
                        tplData.put("typename", row.getString("fname"));
                        // Rows sharing a type id overwrite each other here, so the last one read
                        // supplies the data compared later.
                        typeIdWithTplData.put(typeId, tplData);

                        if (StringUtils.equalsIgnoreCase(yzjTypeName, typeName)) {
                            // typeName
                            typeNameWithId.put(yzjTypeName, typeId);
                        } else if (StringUtils.equalsIgnoreCase(yzjTypeName, typeNameAndNumber)) {
                            // typeName(billtypeOrNumber)
                            typeNameWithId.put(yzjTypeName, typeId);
                        } else if (StringUtils.equalsIgnoreCase(yzjTypeName, typeNameAndNumberAndBilltypeOrNumber)) {
                            // typeName(entityNumber@billtypeOrNumber)
                            typeNameWithId.put(yzjTypeName, typeId);
                        }

                        if (StringUtils.equalsIgnoreCase(typeId, newTypeId)) {
                            // 已存在 entityNumber@billtypeOrNumber 的模板
                            newTypeIdWithName = new Tuple<String, String>(typeId, yzjTypeName);
                        }
                    }
                }
            }

            // Resolution order: a template named exactly entityName is reused when its id is the
            // new id, the bill type or number, or the entity number. Otherwise the
            // entityName(billtypeOrNumber) name is tried, then
            // entityName(entityNumber@billtypeOrNumber). Each reused template goes through
            // checkAndUpdateYzjTpl; when nothing fits, a template is created under the new id
            // unless a row with that id already exists.
            if (typeNameWithId.get(typeName) != null) {
                String typeId = typeNameWithId.get(typeName);
                if (StringUtils.equalsIgnoreCase(typeId, newTypeId)) {
                    // typeName相等，typeId相等，检查 mainfield 增量并更新
                    checkAndUpdateYzjTpl(info, typeId, typeIdWithTplData.get(typeId), yzjTplCreator, lang,
                        entityNumber);
                    return typeId;
                } else if (StringUtils.equalsIgnoreCase(typeId, billtypeOrNumber)
                    || StringUtils.equalsIgnoreCase(typeId, entityNumber)) {
                    // typeName相等，typeId为billtypeOrNumber或entityNumber，检查 mainfield 增量并更新
                    checkAndUpdateYzjTpl(info, typeId, typeIdWithTplData.get(typeId), yzjTplCreator, lang,
                        entityNumber);
                    return typeId;
                } else {
                    if (typeNameWithId.get(typeNameAndNumber) != null) {
                        typeId = typeNameWithId.get(typeNameAndNumber);
                        if (StringUtils.equalsIgnoreCase(typeId, newTypeId)) {
                            checkAndUpdateYzjTpl(info, typeId, typeIdWithTplData.get(typeId), yzjTplCreator, lang,
                                entityNumber);
                            // Returns newTypeId, which here is equal to typeId.
                            return newTypeId;
                        } else {
                            // typeName(billtypeOrNumber)的模板typeId不是entityNumber@billtypeOrNumber，
                            // 再按typeName(entityNumber@billtypeOrNumber)匹配，匹配不到则调用云之家模板初始化接口，数据保存到数据库中
                            if (typeNameWithId.get(typeNameAndNumberAndBilltypeOrNumber) != null) {
                                // 已有typeName(entityNumber@billtypeOrNumber)的模板，检查增量并更新
                                typeId = typeNameWithId.get(typeNameAndNumberAndBilltypeOrNumber);
                                checkAndUpdateYzjTpl(info, typeId, typeIdWithTplData.get(typeId), yzjTplCreator, lang,
                                    entityNumber);
                                return typeId;
                            } else {
                                // Creates the template under the fully qualified name, e.g.
                                // Expense(er_bill@bt1), with every translation extended the same
                                // way; if a row already holds the new id it is returned as is,
                                // without a field check.
                                if (newTypeIdWithName == null) {
                                    // concatNewTypeName writes the suffix into the ILocaleString
                                    // it is given and returns that same object.
                                    ILocaleString newTypeNameLocale = concatNewTypeName(task.getEntityName(), newTypeId);
                                    initNewYzjTemplateCommon(info, newTypeId, typeNameAndNumberAndBilltypeOrNumber,
                                        appId, newTypeNameLocale, yzjTplCreator, lang, entityNumber);
                                }
                                return newTypeId;
                            }
                        }
                    } else {
                        // 没有typeName(billtypeOrNumber)的模板，调用云之家模板初始化接口，数据保存到数据库中
                        if (newTypeIdWithName == null) {
                            // The plain name exists under some other id and no qualified name
                            // does, so the new template is named entityName(billtypeOrNumber) but
                            // still gets the new type id.
                            ILocaleString newTypeNameLocale = concatNewTypeName(task.getEntityName(), billtypeOrNumber);
                            initNewYzjTemplateCommon(info, newTypeId, typeNameAndNumber, appId, newTypeNameLocale,
                                yzjTplCreator, lang, entityNumber);
                        }
                        return newTypeId;
                    }
                }
            } else {
                // 没有typeName的模板，调用云之家模板初始化接口，数据保存到数据库中
                if (newTypeIdWithName == null) {
                    // No template by the plain name: one is created under that name with the new
                    // id, and the local row keeps the task's multi-language entity name.
                    initNewYzjTemplateCommon(info, newTypeId, entityName, appId, task.getEntityName(), yzjTplCreator, lang,
                        entityNumber);
                }
                return newTypeId;
            }

        } catch (Exception e) {
            // Every failure, database or HTTP, is wrapped as yzjSendTodoError.
            throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
        }
    }

    /**
     * 新增模板时，基于 fmainfield 拼接字段信息
     */
    private static void initNewYzjTemplateCommon(ToDoInfo info, String newTypeId,
                                                 String newTypeName, String appId, ILocaleString taskEntityName,
                                                 MessageUser yzjTplCreator, String lang, String entityNumber) {
        String newMainFieldJson = "";
        String mainFieldCodes = "";
        // 查 wf_billsubjectmodel 中 entitynumber 对应的 fmainfield
        try {
            // A lookup failure is only logged; the template is then created with an empty field
            // list.
            DynamicObject billSubjectModel = QueryServiceHelper.queryOne("wf_billsubjectmodel", "mainfield",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
            if (billSubjectModel != null) {
                mainFieldCodes = billSubjectModel.getString("mainfield");
            }
        } catch (Exception e) {
            logger.error("Failed to fetch fmainfield from wf_billsubjectmodel for entityNumber: " + entityNumber, e);
        }

        JSONArray apiFieldArray = null;
        if (StringUtils.isNotEmpty(mainFieldCodes)) {
            // 拼接字段信息
            newMainFieldJson = YunzhijiaToDoUtil.computeMergeMainFieldJson(entityNumber, lang, "", mainFieldCodes);
            // 转换为 API 格式
            apiFieldArray = YunzhijiaToDoUtil.convertMainFieldJsonToApiFormat(newMainFieldJson);
        } else {
            apiFieldArray = new JSONArray();
        }

        JSONObject yzjBodyData =
            YunzhijiaToDoUtil.buildYzjNewBodyDataInit(info, newTypeId, newTypeName, yzjTplCreator, lang, apiFieldArray);
        if (yzjBodyData != null) {
            // Posts to the init path with the approval-app token. The local row is saved only
            // after this succeeds, so a failed init leaves no msg_yzjtpl row and the next call
            // tries again.
            JSONObject result = sendHttpRequest(yzjBodyData, YzjToDoState.INIT.getNumber());
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                    new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
            }
            // The local row receives the type id in entitynumber and the multi-language name,
            // while the remote request carried newTypeName in one language.
            saveYzjTpl(appId, newTypeId, taskEntityName, newMainFieldJson, lang);
            logger.info("云之家模板初始化 is ok， typeId = {}, typeName = {}", newTypeId, newTypeName);
        } else {
            throw new KDException(WFErrorCode.httpRequestWrongResponse(), new Object[] {"buildYzjNewBody is fail"});
        }
    }

    /**
     * 已有模板时，检查 fmainfield 的增量变化并更新
     * 逻辑：
     *   1. 从 wf_billsubjectmodel 查对应 entityNumber 的 fmainfield
     *   2. 与已有模板的 fmainfield 比较
     *   3. 如有新字段，调用初始化接口更新云之家模板
     *   4. 有新字段或 lang 为空时，更新本地 msg_yzjtpl 的 fmainfield 和 lang
     *
     * @param typeId 已存在的模板 typeId
     * @param tplData 从数据库查到的模板数据（含 id, mainfield, lang, typename）
     * @param yzjTplCreator 模板创建者信息
     * @param lang 当前语言
     * @param entityNumber 单据实体编号
     */
    private static void checkAndUpdateYzjTpl(ToDoInfo info, String typeId,
                                              JSONObject tplData, MessageUser yzjTplCreator,
                                              String lang, String entityNumber) {
        // No stored row for this type id, so there is nothing to compare or update.
        if (tplData == null) {
            return;
        }

        Long tplPkId = tplData.getLong("id");
        String existingMainFieldJson = tplData.getString("mainfield");
        String existingLang = tplData.getString("lang");
        boolean needUpdateDb = false;

        // 兜底检查：lang为空时需要更新数据库
        if (WfUtils.isEmpty(existingLang)) {
            needUpdateDb = true;
        }

        // 从 wf_billsubjectmodel 查当前 mainfield
        String mainFieldCodes = "";
        try {
            DynamicObject billSubjectModel = QueryServiceHelper.queryOne("wf_billsubjectmodel", "mainfield",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
            if (billSubjectModel != null) {
                mainFieldCodes = billSubjectModel.getString("mainfield");
            }
        } catch (Exception e) {
            logger.error("checkAndUpdateYzjTpl failed to fetch fmainfield for entityNumber: " + entityNumber, e);
        }

        // 比较已有模板字段与当前 mainfield，判断是否有新字段
        boolean hasNewFields = false;
        if (WfUtils.isNotEmpty(mainFieldCodes)) {
            // 当前已有的code列表
            String existingCodesStr = "";
            if (WfUtils.isNotEmpty(existingMainFieldJson)) {
                try {
                    // A parse error is logged and leaves existingCodesStr empty, so every current
                    // code then counts as new.
                    JSONArray arr = JSON.parseArray(existingMainFieldJson);
                    StringBuilder sb = new StringBuilder();
                    if (arr != null && !arr.isEmpty()) {
                        for (int i = 0; i < arr.size(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            String code = obj.getString("code");
                            if (WfUtils.isNotEmpty(code)) {
                                sb.append(code).append(",");
                            }
                        }
                    }
                    existingCodesStr = sb.toString();
                } catch (Exception e) {
                    logger.error("checkAndUpdateYzjTpl parse existing json error: " + existingMainFieldJson, e);
                }
            }

            // 比较是否有新字段
            String[] codes = mainFieldCodes.split(",");
            for (String code : codes) {
                code = code.trim();
                // Codes are compared as comma-delimited tokens against the string built above.
                // Example: stored codes a and b give "a,b,". For mainfield "a, b ,c" the trimmed
                // code c is not found, so a template update is triggered. Only added codes are
                // detected; a code removed from mainfield never sets hasNewFields.
                if (WfUtils.isNotEmpty(code) && !("," + existingCodesStr).contains("," + code + ",")) {
                    hasNewFields = true;
                    break;
                }
            }
        }

        // 拼接新的fmainfield
        String newMainFieldJson = existingMainFieldJson;
        // Merging happens only when a code was added; otherwise the stored JSON is kept unchanged.
        if (hasNewFields) {
            // 重新拼接字段信息
            newMainFieldJson = YunzhijiaToDoUtil.computeMergeMainFieldJson(entityNumber, lang, existingMainFieldJson, mainFieldCodes);
        }


        // 如果mainfield有变，则调用初始化接口更新云之家模板并更新本地数据
        boolean needSyncApi = false;
        // A merge can still return identical JSON, in which case neither the remote template nor
        // the stored fields change; a blank stored lang alone only rewrites the local row.
        if (!StringUtils.equals(existingMainFieldJson, newMainFieldJson)) {
            // 更新新字段和lang
            needSyncApi = true;
            needUpdateDb = true;
        }

        if (needSyncApi) {
            // The remote update reuses the stored name, so the template keeps the name it was
            // created with.
            String newTypeName = tplData.getString("typename");
            // 转换为API格式
            JSONArray apiFieldArray = YunzhijiaToDoUtil.convertMainFieldJsonToApiFormat(newMainFieldJson);
            JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyDataInit(info, typeId, newTypeName, yzjTplCreator,
                lang, apiFieldArray);
            // Throws before the database update, so the stored fields stay old and the next call
            // detects the same new codes and retries.
            JSONObject result = sendHttpRequest(yzjBodyData, YzjToDoState.INIT.getNumber());
            if (fail(result)) {
                String resultStr = result != null ? result.toJSONString() : "result is null";
                throw new WFMessageServiceException(null, WFErrorCode.yzjSendTodoError(),
                    "checkAndUpdateYzjTpl error, update yzj body fail: " + resultStr);
            }
        }

        if (needUpdateDb) {
            // Reloads the row by primary key and writes the merged fields and the current lang; a
            // row that no longer exists is skipped without error.
            DynamicObject yzjtpl = BusinessDataServiceHelper.loadSingle(tplPkId, "msg_yzjtpl");
            if (yzjtpl != null) {
                yzjtpl.set("mainfield", newMainFieldJson);
                yzjtpl.set("lang", lang);
                yzjtpl.set("modifydate", new Date());
                SaveServiceHelper.update(yzjtpl);
            }
        }
    }

    /**
     * Appends (code) to every non-empty translation in place and returns the same object; e.g.
     * {en_US:"Expense", zh_CN:""} with code bt1 becomes {en_US:"Expense(bt1)", zh_CN:""}. A null
     * name or empty code returns the input untouched.
     */
    private static ILocaleString concatNewTypeName(ILocaleString entityName, String code) {
        if (entityName == null || StringUtils.isEmpty(code)) {
            return entityName;
        }

        for (Map.Entry<String, String> entry : entityName.entrySet()) {
            String lang = entry.getKey();
            String value = entry.getValue();
            if (StringUtils.isNotEmpty(value)) {
                String newValue = new StringBuilder(value)
                    .append("(")
                    .append(code)
                    .append(")")
                    .toString();
                entityName.setItem(lang, newValue);
            }
        }
        return entityName;
    }

    /**
     * Inserts a new msg_yzjtpl row; the entityNumber parameter receives the remote type id, such
     * as er_bill@bt1, which the template lookup reads back as fentitynumber.
     */
    private static void saveYzjTpl(String appId, String entityNumber, ILocaleString entityName, String mainFieldJson, String lang) {
        DynamicObject yzjtpl = ORM.create().newDynamicObject("msg_yzjtpl");
        yzjtpl.set("appId", appId);
        yzjtpl.set("entitynumber", entityNumber);
        yzjtpl.set("name", entityName);
        yzjtpl.set("mainfield", mainFieldJson);
        yzjtpl.set("lang", lang);
        yzjtpl.set("createdate", new Date());
        yzjtpl.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {yzjtpl});
    }

    public static JSONObject sendHttpRequest(JSONObject bodyData, String todoState) {
        JSONObject result = new JSONObject();
        String todoUrl = null;

        String approveAppId = WfConfigurationUtil.getLightApprovalAppId(YUNZHIJIANEW, FLOWASSIST, null);
        String approveAppKey = WfConfigurationUtil.getLightApprovalAppKey(YUNZHIJIANEW, FLOWASSIST, null);
        String eid = WfConfigurationUtil.getLightAppEid(YUNZHIJIANEW, FLOWASSIST, null);

        String authUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(AUTHURL);
        String appId = WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null);
        String appSecret = WfConfigurationUtil.getLightAppSecret(YUNZHIJIANEW, FLOWASSIST, null);

        String authorization = null;
        if (YzjToDoState.INIT.getNumber().equals(todoState)) {
            todoUrl = YUNZHIJIAUPINITURL;
        } else if (YzjToDoState.CREATE.getNumber().equals(todoState)) {
            todoUrl = YUNZHIJIAUPCREATURL;
        } else if (YzjToDoState.DEAL.getNumber().equals(todoState)) {
            todoUrl = YUNZHIJIAUPDEALURL;
        } else if (YzjToDoState.DELETE.getNumber().equals(todoState)) {
            todoUrl = YUNZHIJIAUPDELATEURL;
        } else if ("deleteprocess".equals(todoState)) {
            todoUrl = YUNZHIJIAUPDELETEPROCESSURL;
        } else if ("completeprocess".equals(todoState)) {
            todoUrl = YUNZHIJIAUPFINISHURL;
        } else if ("reset".equals(todoState)) {
            todoUrl = YUNZHIJIAUPRESETURL;
        } else if ("copysend".equals(todoState)) {
            todoUrl = YUNZHIJIAUPCOPYSENDURL;
        } else if ("copysendfinish".equals(todoState)) {
            todoUrl = YUNZHIJIAUPCOPYSENDFINISHURL;
        }else if ("sendmessagetonotifycenter".equals(todoState)) {
                todoUrl = SENDMSGTONOTIFYCENTERURL;
                authorization = getYzjAccessToken(authUrl, appId, appSecret, null, null, YUNZHIJIA, eid);
        } else if ("dealMessage".equals(todoState)) {
                todoUrl = DEALMESSAGE;
                authorization = getYzjAccessToken(authUrl, appId, appSecret, null, null, YUNZHIJIA, eid);
        }

        // Non-blank only after the two notify-center branches; every other state falls through to
        // the approval-app token.
        if (StringUtils.isBlank(authorization)) {
            authorization = getYzjAccessToken(authUrl, approveAppId, approveAppKey, null, null, YUNZHIJIANEW, eid);
        }
        result = doPsotWithToDoAuth(YunzhijiaToDoUtil.editYzjupUrlWithDomain(todoUrl), authorization, bodyData);
        return result;
    }

    public static void createNewYzjToDo(MessageContext ctx, ToDoInfo info) {
        createNewYzjToDo(ctx, info, "");
    }

    public static void createNewYzjToDo(MessageContext ctx, ToDoInfo info, String typeId) {
        createNewYzjToDo(ctx, info, typeId, null);
    }

    /**
     * Same flow as createUserToDo for yunzhijiaup: one create request with the approval-app token
     * and the given typeId, skipping properties whose msgResult, rather than msgState, is "1". An
     * empty property list reports all recipients to sj and sends nothing.
     */
    public static void createNewYzjToDo(MessageContext ctx, ToDoInfo info, String typeId, StringJoiner sj) {
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
        try {
            embellishTodoUrl(info, null, YUNZHIJIANEW);
            yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, YzjToDoState.CREATE, YUNZHIJIANEW);
            List<String> userOpenIdList = new ArrayList<String>(yzjToDoProperties.size());
            List<String> userNameList = new ArrayList<String>(yzjToDoProperties.size());
            List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
            List<YzjToDoProperty> newYzjToDoProperties = new ArrayList<>();

            if (yzjToDoProperties.isEmpty()) {
                concatFailUserIds(sj, userIds);
            } else {
                for (YzjToDoProperty todoProperty : yzjToDoProperties) {
                    if (!StringUtils.equalsIgnoreCase(todoProperty.getMsgResult(), "1")) {
                        userOpenIdList.add(todoProperty.getOpenId());
                        userNameList.add(todoProperty.getUserName());
                        newYzjToDoProperties.add(todoProperty);
                    }
                    userIds.remove(Long.valueOf(todoProperty.getUserid()));
                }
                YzjToDoProperty todoProperty = yzjToDoProperties.get(0);
                // The business key goes into info's params before the create body is built from
                // info.
                info.getParams().put("businessKey", ctx.getBusinessKey());
                if (!ObjectUtils.isEmpty(userOpenIdList)) {
                    JSONObject yzjBodyData =
                        YunzhijiaToDoUtil.buildYzjNewBodyDataCreate(info, userOpenIdList, typeId);
                    JSONObject result = sendHttpRequest(yzjBodyData, YzjToDoState.CREATE.getNumber());
                    if (fail(result)) {
                        throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                            new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
                    }
                    YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, newYzjToDoProperties, null,
                        YzjToDoState.CREATE, YUNZHIJIANEW);
                }
                concatFailUserIds(sj, userIds);
            }

            logger.info("云之家createToDo is ok , url is:" + info.getUrl());
            addCreateTODOLog(ctx.getTaskId(), userNameList);
        } catch (Exception e) {
            throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
        }
    } 

    /**
     * yunzhijiaup counterpart of updateUserToDo: each property is sent through the new or legacy
     * path by its own type, without the older-app replay. Every exception, including the
     * missing-openId check thrown inside the try, is wrapped as yzjdealTodoError, and in that case
     * the finally block records all properties as failed.
     */
    public static void updateNewYzjToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState) {
        List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
        boolean success = true;
        try {
            yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, YUNZHIJIANEW);
            List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
            // Returning here still runs the finally block, which records an empty success list.
            if (yzjToDoProperties.isEmpty()) {
                return;
            }
            for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
                JSONObject result;
                if (YUNZHIJIANEW.equals(yzjToDoProperty.getType())) {
                    JSONObject yzjBodyData =
                        YunzhijiaToDoUtil.buildYzjNewBodyData(info, yzjToDoProperty, null, todoState);
                    result = sendHttpRequest(yzjBodyData, todoState.getNumber());
                } else {
                    JSONObject yzjBodyData =
                        YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState, yzjToDoProperty.getType());
                    result = sendHttpRequest(yzjToDoProperty, yzjBodyData, todoState, yzjToDoProperty.getType());
                }
                if (failNew(result, todoState)) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                        new Object[] {result == null ? DOPOSTRESULTISNULL : result.toJSONString()});
                }
                userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
            }
            logger.info(String.format("[%s-%s]更新云之家待办状态成功", info.getTaskId(),
                RequestContext.get().getTraceId()));

            if (!userIds.isEmpty()) {
                if (YzjToDoState.DEAL == todoState) {
                    throw new WFMessageServiceException(
                        new KDBizException(ResManager.loadKDString(
                            "待办变已办失败，用户没有openID。", YUNZHIJIACOMMONUTIL7, "bos-wf-engine", new Object[0])),
                        WFErrorCode.yzjdealTodoError(),
                        String.format(
                            ResManager.loadKDString("待办变已办失败，用户%s缺少openId。", "YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]),
                            userIds.toString()));
                }
                throw new WFMessageServiceException(
                    new KDBizException(ResManager.loadKDString(
                        "删除待办失败，用户没有openID。", "YunzhijiaCommonUtil_10", "bos-wf-engine", new Object[0])),
                    WFErrorCode.yzjdeleteTodoError(), String.format(ResManager.loadKDString(
                        "用户%s缺少openID，删除待办失败。", "YunzhijiaCommonUtil_11", "bos-wf-engine", new Object[0]),
                        userIds.toString()));
            }
        } catch (Exception e) {
            success = false;
            throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
        } finally {
            if (success) {
                YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState,
                    YUNZHIJIANEW);
            } else {
                YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState,
                    YUNZHIJIANEW);
            }
        }
    }

    public static void deleteProcess(Long processInstanceId, String type, String entityNumber) {
        if (!WfConfigurationUtil.isEnabled(YUNZHIJIANEW)) {
            return;
        }
        if (YUNZHIJIANEW.equals(type)) {
            try {
                YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(processInstanceId);
                JSONObject bodyData = new JSONObject();
                bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
                bodyData.put(FLOWID, new String[] {entityNumber});
                logger.info(BODYDATAIS + bodyData.toString());
                JSONObject result = sendHttpRequest(bodyData,"deleteprocess");
                if (fail(result)) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                        new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
                }

            } catch (Exception e) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
            }
        }
    }

    /**
     * Same shape as deleteProcess, posting to the instance finish path instead of the delete path.
     */
    public static void completeProcess(Long processInstanceId, String type, String entityNumber) {
        if (!WfConfigurationUtil.isEnabled(YUNZHIJIANEW)) {
            return;
        }

        if (YUNZHIJIANEW.equals(type)) {
            try {
                YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(processInstanceId);
                JSONObject bodyData = new JSONObject();
                bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
                bodyData.put(FLOWID, new String[] {entityNumber});
                logger.info(BODYDATAIS + bodyData.toString());
                JSONObject result = sendHttpRequest(bodyData,"completeprocess");
                if (fail(result)) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                        new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
                }
            } catch (Exception e) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
            }
        }
    }

    /**
     * 当前节点是否为流程的第一个节点，是则需要重置
     *
     * @param taskId
     * @return
     */
    @Deprecated
    public static boolean isNeeedReeset(Long taskId) {
        // Answers true only when the process instance currently sits on a user task; the model
        // element is then looked up by the task's definition key and cast to UserTask.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        FlowElement currentElement = task.getProcessInstance().getCurrentFlowElement();
        if (currentElement instanceof UserTask) {
            BpmnModel bpmnModel =
                ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
            UserTask userTask = (UserTask)bpmnModel.getFlowElement(task.getTaskDefinitionKey());
            return BpmnModelUtil.isFirstNodeByModel(userTask);
        }
        return false;
    }

    /**
     * Resets a yunzhijiaup flow named by processInstanceId; unlike deleteProcess and
     * completeProcess there is no enabled check, and errors become a WFException carrying the
     * message.
     */
    public static void resetNewYzj(String processInstanceId) {
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
            bodyData.put(FLOWID, new String[] {processInstanceId});
            logger.info(BODYDATAIS + bodyData.toString());
            JSONObject result = sendHttpRequest(bodyData,"reset");
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                    new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
            }
        } catch (Exception e) {
            throw new WFException(e.getMessage(), e);
        }
    }

    /**
     * 轻应用抄送处理
     *
     * @param messageInfo
     * @param ctx
     */
    @Deprecated
    public static void copySendYunzhijiaUp(MessageInfo messageInfo, MessageContext ctx) {
        // Keeps only users with a non-empty open id, then delegates to the open-id overload.
        List<String> openIds = new ArrayList<String>();
        List<MessageUser> messageUsers = YunzhijiaToDoUtil.getMessageUsers(messageInfo.getUserIds());
        for (MessageUser messageUser : messageUsers) {
            if (WfUtils.isNotEmpty(messageUser.getOpenId())) {
                openIds.add(messageUser.getOpenId());
            }
        }
        int len = messageUsers.size();
        for (int i = 0; i < len; i++) {
            MessageUser user = messageUsers.get(i);
        }
        copySendYunzhijiaUp(messageInfo, openIds);

    }

    /**
     * Builds one carbon-copy request for all open ids from the MessageContext serialized in the
     * message params and from the running or historic task. Each copy entry's bizId is the message
     * id followed by the open id, and content is attached in message mode only when present. If
     * the process starter has no open id, the call returns without sending. Failures are wrapped
     * as yzjsendMsgError.
     */
    public static void copySendYunzhijiaUp(MessageInfo messageInfo, List<String> openIds) {
        try {
            // messageContext must be in params as a JSON string; the task id, entity number and
            // business key all come from it.
            MessageContext ctx = SerializationUtils.fromJsonString((String)messageInfo.getParams().get("messageContext"), MessageContext.class);
            DynamicObject taskDynobj = getTask(ctx.getTaskId());
            JSONObject bodyData = new JSONObject();
            String appId = WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null);
            bodyData.put("webLink", MessageServiceUtil.getReplacedUrl(messageInfo.getContentUrl(), YUNZHIJIANEW));
            bodyData.put("mobileLink", messageInfo.getMobContentUrl());
            String flowLink = YunzhijiaToDoUtil.getMyInitiatedUrl(taskDynobj.getLong("processinstanceid"), appId);
            String replacedUrl = MessageServiceUtil.getReplacedUrl(flowLink, YUNZHIJIANEW);
            bodyData.put("webFlowLink", replacedUrl);
            bodyData.put("mobileFlowLink", replacedUrl);
            bodyData.put(APPID, appId);

            JSONArray copyArray = new JSONArray();
            for (String openId : openIds) {
                JSONObject json = new JSONObject();
                json.put("bizId", messageInfo.getId() + openId);
                json.put("copyTo", openId);
                if (WfUtils.isNotEmpty(messageInfo.getContent())) {
                    json.put("messageContent", messageInfo.getContent());
                    json.put("messageMode", "MODE_MESSAGE");
                }
                copyArray.add(json);
            }
            bodyData.put("copy", copyArray);
            // typeId is the entity number, and flowId is the business key as a string.
            bodyData.put("typeId", ctx.getEntityNumber());
            bodyData.put("urgency", YunzhijiaToDoUtil.getTransformUrgency(taskDynobj.getInt("priority")));
            bodyData.put(FLOWID, String.valueOf(ctx.getBusinessKey()));
            String procTitle =
                    YunzhijiaToDoUtil.rebuildYZJNewProcessTitle(messageInfo.getTitle(), "message",
                            ctx.getBusinessKey(), ctx.getEntityNumber(), taskDynobj.getLocaleString(SUBJECT),
                            (String)messageInfo.getParams().get("lang"));
            bodyData.put("title", procTitle);
            bodyData.put("serialNo", taskDynobj.get("billno"));
            bodyData.put("field", YunzhijiaToDoUtil.getMainFieldValue(ctx.getEntityNumber(), ctx.getBusinessKey(),
                    (String)messageInfo.getParams().get("lang")));
            List<Long> list = new ArrayList<>(1);
            Long creatorId = taskDynobj.getLong("starterid");
            list.add(creatorId);
            List<MessageUser> createUser = YunzhijiaToDoUtil.getMessageUsers(list);
            // A starter without a stored open id ends the call here without error; nothing is
            // sent.
            if (createUser.isEmpty() || StringUtils.isBlank(createUser.get(0).getOpenId())) {
                logger.info(String.format("用户[%s]数据库中缺少openid", creatorId));
                return;
            }
            String creatorOpenId = createUser.get(0).getOpenId();
            bodyData.put("creator", creatorOpenId);
            bodyData.put("creatorOrgId", YunzhijiaToDoUtil.getYzjOrgIdByUserId(creatorId));

            // expireTime is in milliseconds and is sent as whole minutes rounded up; e.g. 90,500
            // ms gives 2. A value of zero or less sends no ttl.
            double expireTime =
                YunzhijiaToDoUtil.getTaskExpireTime(taskDynobj.getDate("createdate"),
                    taskDynobj.getDate("duedate"));
            if (expireTime > 0) {
                bodyData.put("ttlType", "standard");
                bodyData.put("ttl", (int)Math.ceil(expireTime / (60 * 1000))); // 单位：分钟
            }
            bodyData.put("activityId", taskDynobj.get("taskdefinitionkey"));
            bodyData.put("activityName", messageInfo.getParams().get("activityName"));
            JSONObject result = sendHttpRequest(bodyData,"copysend");
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                    new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
            }
        } catch (Exception e) {
            throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
        }
    }

    // 运行中的任务不存在时，取历史任务数据
    private static DynamicObject getTask(Long taskId) {
        WorkflowService service = (WorkflowService)ServiceFactory.getService("WorkflowService");
        TaskEntity task = (TaskEntity)service.getTaskService().getTask(taskId);
        DynamicObject taskDynobj = null;
        if (task == null) {
            HistoricTaskInstanceEntityImpl hisTask =
                (HistoricTaskInstanceEntityImpl)service.getTaskService().getHistoricTask(taskId);
            if (hisTask == null) {
                // Throws TASK_IS_NULL when neither a running nor a historic task exists for the
                // id.
                throw new WFMessageServiceException(null, WFErrorCode.emptyErrorCode(),
                    TodoErrorCodeEnum.TASK_IS_NULL.getDesc());
            }
            taskDynobj = hisTask.getDynamicObject();
        } else {
            taskDynobj = task.getDynamicObject();
        }
        return taskDynobj;
    }

    /**
     * Marks copy-sends read by their bizIds and never throws: besides the accepted error code, any
     * failure is only logged. Does nothing when yunzhijiaup is disabled.
     */
    public static void setCopyMsgRead(Object[] msgIds) {
        if (!WfConfigurationUtil.isEnabled(YUNZHIJIANEW)) {
            return;
        }
        logger.info("云之家标记抄送已读 copysend : " + Arrays.toString(msgIds));
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
            bodyData.put("bizId", msgIds);
            logger.info(BODYDATAIS + bodyData.toString());
            JSONObject result = sendHttpRequest(bodyData,"copysendfinish");
            if (fail(result)) {
                // 错误码1301002时忽略
                if (result == null || !String.valueOf(result.get("errorCode")).equals("1301002")) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                        new Object[] {result != null ? result.toJSONString() : RESULTISNULL});
                }
            }
        } catch (Exception e) {
            logger.info("云之家标记抄送已读失败 ： " + e.getMessage());
        }
    }

    /**
     * Pushes a notice to the notify center for the given open ids. tagId is alarm for alarm or
     * warning messages and notify otherwise. Only yunzhijiaup sends; for any other type the empty
     * result has no success flag, so fail rejects it and the call throws. Every exception ends up
     * as a KDException whose argument is the full stack-trace text.
     */
    public static void sendMessageToNoticeCenter(String eid, List<String> userOpenIds, MessageInfo message, String type){
        try {
            logger.info("云之家发送消息到通知中心的移动端链接是：" + message.getMobContentUrl());
            JSONObject bodyData = new JSONObject();
            String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
            bodyData.put(APPID, appId);
            bodyData.put("sourceId", message.getId());
            // The title is the public account name in the message's language, with the fallbacks
            // of getPubaccName.
            bodyData.put("title", getPubaccName(message.getParams().get("lang"), type));
            if (StringUtils.isNotBlank(message.getMobContentUrl())) {
                bodyData.put("url", message.getMobContentUrl());
            }
            bodyData.put("headImg", WfConfigurationUtil.getPubAppIcon(type, FLOWASSIST, null));
            bodyData.put("content", message.getContent());
            bodyData.put("itemtitle", message.getTitle());
            JSONArray params = new JSONArray();
            // Each recipient becomes an object holding only its openId, in the order given.
            for (String openId : userOpenIds) {
                JSONObject someOneAndTheStatus = new JSONObject();
                someOneAndTheStatus.put("openId", openId);
                params.add(someOneAndTheStatus);
            }
            bodyData.put("params", params);
            bodyData.put("sync", true);
            String tagId;
            if ("alarm".equals(message.getType()) || "warning".equals(message.getType())) {
                tagId = "alarm";
            } else {
                tagId = "notify";
            }
            bodyData.put("tagId", tagId);

            bodyData.put("todoType", 0);
            JSONObject result;
            if (YUNZHIJIANEW.equals(type)) {
                result = sendHttpRequest(bodyData, STR_SENDMESSAGETONOTIFYCENTER);
            } else {
                result = new JSONObject();
            }
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                        new Object[]{result != null ? result.toJSONString() : RESULTISNULL});
            }
        } catch (Exception e){
            throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                    new Object[]{WfUtils.getExceptionStacktrace(e)});
        }
    }

    /**
     * Marks the message read and handled without deleting it, by one dealMessage request sent only
     * for the yunzhijiaup type; any other type fails. Exceptions are rewrapped with emptyErrorCode.
     */
    public static void dealMessage(String userOpenId, MessageInfo message, String type) {
        try {
            // The actiontype mirrors a legacy DEAL: read and dealt, not deleted.
            JSONObject bodyData = new JSONObject();
            String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
            bodyData.put("sourcetype", appId);
            bodyData.put("sourceitemid", message.getId());
            JSONArray userOpenIdArray = new JSONArray();
            userOpenIdArray.add(userOpenId);
            bodyData.put("openids", userOpenIdArray);
            JSONObject actiontype = new JSONObject();
            actiontype.put("read", 1);
            actiontype.put("deal", 1);
            actiontype.put("delete", 0);
            bodyData.put("actiontype", actiontype);
            bodyData.put("sync", true);
            JSONObject result;
            if (YUNZHIJIANEW.equals(type)) {
                result = sendHttpRequest(bodyData, "dealMessage");
            } else {
                result = new JSONObject();
            }
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                        new Object[]{result != null ? result.toJSONString() : RESULTISNULL });
            }
        } catch (Exception e){
            throw new WFMessageServiceException(e, WFErrorCode.emptyErrorCode(), e.getMessage());
        }
    }

    public static void wrapContent(ToDoInfo info, Map<String, Object> map, String type, Map<String, Object> param) {
        if (!map.isEmpty()) {
            boolean isTemplate = (boolean)map.get(ISTEMPLATE);
            if (isTemplate) {
                LocaleString toDoTitle = new LocaleString();
                if (map.get(TODOTITLE) == null) {
                    String flowassist = getPubaccName(info.getParams().get("lang"), type);
                    if (WfUtils.isNotEmpty(flowassist)) {
                        toDoTitle = (LocaleString)WfUtils.getMultiLangValue(flowassist);
                        info.setToDoTitle(toDoTitle);
                    }
                }
            } else {
                if (!param.isEmpty()) {
                    Object entityName = param.get(ENTITYNAME);
                    if (entityName != null) {
                        LocaleString title = rebuildTitle(
                            SerializationUtils.fromJsonString((String)entityName, LocaleString.class));
                        if (WfUtils.isNotEmpty(title)) {
                            info.setToDoTitle(title);
                        }
                    }
                    Object subject = param.get(SUBJECT);
                    if (subject != null) {
                        info.setToDoContent(SerializationUtils.fromJsonString((String)subject, LocaleString.class));
                    }
                }
            }

        }
    }

    /**
     * The configured name is plain text or a JSON object keyed by language. E.g.
     * {"en_US":"Flow","GLang":"Assist"} gives Flow for en_US and Assist for zh_CN or a null lang;
     * plain text is returned for any language, and an unset name gives an empty string.
     */
    private static String getPubaccName(Object lang, String type) {
        String pubAppName = "";
        String pan = WfConfigurationUtil.getPubAppName(type, FLOWASSIST, null);
        if (WfUtils.isNotEmpty(pan)) {
            if (WfUtils.isJSONFormat(pan)) {
                JSONObject name = JSONObject.parseObject(pan);
                if (lang != null && WfUtils.isNotEmpty((String)lang)
                    && WfUtils.isNotEmpty(name.getString((String)lang))) {
                    pubAppName = name.getString((String)lang);
                }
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
     * For each language key of entityName, the prompt text for that key is put in front of the
     * name; e.g. en_US Expense becomes the en_US prompt followed by Expense. An empty input yields
     * an empty LocaleString.
     */
    public static LocaleString rebuildTitle(LocaleString entityName) {
        LocaleString title = new LocaleString();
        if (WfUtils.isNotEmpty(entityName)) {
            ILocaleString titlePrefix = WfUtils.getPromptWordLocaleString("请处理:",
                "YunzhijiaServiceHandler_13", "bos-wf-engine");
            for (String key : entityName.keySet()) {
                title.setItem(key, WfUtils.getEmptyStringValue(titlePrefix, key) + entityName.get(key));
            }
        }
        return title;
    }

    /**
     * Candidates are the process creator, skipped for business tasks, then the starter; the first
     * returned user whose open id is not null becomes the template creator, otherwise the result
     * is null.
     */
    private static MessageUser getYzjTplCreator(TaskEntity taskEntity) {
        List<Long> userIdList = new ArrayList<Long>(2);
        if (!taskEntity.isBizTask()) {
            userIdList.add(taskEntity.getProcessInstance().getCreatorId());
        }
        userIdList.add(taskEntity.getStarterId());
        List<MessageUser> messageUsers = YunzhijiaToDoUtil.getMessageUsers(userIdList);

        int len = messageUsers.size();
        for (int i = 0; i < len; i++) {
            if (messageUsers.get(i).getOpenId() != null) {
                return messageUsers.get(i);
            }
        }

        return null;
    }

    /**
     * value must not be null; an empty entry for lang falls back to the default item.
     */
    private static String getCurrentLangValue(ILocaleString value, String lang) {
        if (WfUtils.isEmpty(value.getItem(lang))) {
            return value.getDefaultItem();
        } else {
            return value.getItem(lang);
        }
    }

    /**
     * 将未成功发送待办的用户ID追加到sj中
     */
    private static void concatFailUserIds(StringJoiner sj, List<Long> userIds) {
        // Without a joiner nothing is reported; otherwise each id is added as its own element, so
        // the joiner's delimiter separates them.
        if (sj == null) {
            return;
        }
        for (long userId : userIds) {
            sj.add(String.valueOf(userId));
        }
    }
}
