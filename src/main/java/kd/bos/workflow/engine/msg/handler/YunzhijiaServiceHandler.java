/*
 * Connects the workflow engine's to-do and message services to the "yunzhijia" channel. Each
 * operation hands the actual remote work to the Yunzhijia utility classes and turns failures into
 * WFMessageServiceException with channel-specific error codes. Creating a to-do first rebuilds it
 * into a list and creates each entry, collecting the failures into one report. Dealing and
 * deleting can retry up to three more times with growing pauses when the context asks for it.
 * Sending a message resolves the recipients, rejects blank content, sends, and then reports any
 * users who could not be resolved.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaPubUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 云之家发消息
 *
 */
@SdkPublic
public class YunzhijiaServiceHandler extends AbstractServiceHandler {

    /**
     * Static and shared by every handler instance; retry attempts and failures are logged through
     * it.
     */
    private static Log logger = LogFactory.getLog(YunzhijiaServiceHandler.class);

    /**消息的类型*/
    public static final String TYPE = "yunzhijia";

    /**
     * The returned key identifies this channel and is also passed as the type argument to every
     * utility call below.
     */
    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void updateTodoContent(ToDoInfo todoInfo) {
        // Uses the inherited channel config; the returned map is applied to the to-do by
        // wrapContent, together with the to-do's own params.
        Map<String, Object> resultMap = MessageServiceUtil.updateToDoMsgContentForYunzhijia(config, todoInfo);
        YunzhijiaCommonUtil.wrapContent(todoInfo, resultMap, TYPE, todoInfo.getParams());
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // The base class runs first, before the to-do is split into the entries that are actually
        // created.
        super.createToDo(ctx, info);
        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        try {
            // Each createUserToDo call may append to this joiner, and every entry is still
            // attempted; a non-empty result after the loop means at least one entry failed, and
            // all of them are named in a single exception.
            StringJoiner sj = new StringJoiner(",");
            for (ToDoInfo toDoInfo : toDoInfos) {
                YunzhijiaCommonUtil.createUserToDo(ctx, toDoInfo, YzjToDoState.CREATE, TYPE, sj);
                logger.debug("create todo content=" + toDoInfo.getTaskId());
            }
            String errorInfo = sj.toString();
            if (StringUtils.isNotEmpty(errorInfo)) {
                // This throw is inside the try, so the catch below also counts it as a failed
                // to-do and rewraps it under the send-to-do error code, keeping its message.
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(),
                        String.format(TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), errorInfo, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
        } catch (Exception e) {
            // 处理待办失败 计数
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        logger.debug("云之家服务dealToDo ctx: " + ctx.toString() + ",taskId:" + info.getTaskId());
        // The task id is validated before the try, so a bad id is thrown as is, with no failure
        // count or retry.
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
        } catch (Exception e) {
            // Attempt number 0 logs with no retry prefix.
            logYzjError(e, 0, YzjToDoState.DEAL);
            // 处理待办失败 计数
            WfSurveillanceUtil.failToDo();
            // When the context does not ask for an immediate retry, the call fails after a single
            // attempt.
            if (!ctx.isImmediatelyRetry()) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
            }
            try {
                // The retry pauses are 500 ms, 1000 ms and 3000 ms. That makes at most four
                // attempts and about 4.5 s of sleeping in the worst case.
                Thread.sleep(500);
                YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
            } catch (Exception e1) {
                logYzjError(e1, 1, YzjToDoState.DEAL);
                // An interrupt during a pause restores the thread's interrupt flag and stops
                // retrying. The thrown exception wraps the first failure e, not the one just
                // caught.
                if (e1 instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
                }
                try {
                    Thread.sleep(1000);
                    YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
                } catch (Exception e2) {
                    logYzjError(e2, 2, YzjToDoState.DEAL);
                    if (e2 instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
                    }
                    try {
                        Thread.sleep(3000);
                        YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
                    } catch (Exception e3) {
                        logYzjError(e3, 3, YzjToDoState.DEAL);
                        if (e3 instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        // After the last retry fails, the exception still carries the first
                        // attempt's error and message. Each retry's own error is only logged.
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        // Same flow as dealToDo, but it targets the DELETE state and uses the delete error code.
        logger.info("云之家服务deleteToDo ctx: " + ctx.toString());
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            // The deletion goes through updateUserToDo with the DELETE state, not through a
            // separate delete call.
            YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
        } catch (Exception e) {
            logYzjError(e, 0, YzjToDoState.DELETE);
            // 处理待办失败 计数
            WfSurveillanceUtil.failToDo();
            if (!ctx.isImmediatelyRetry()) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
            }
            try {
                // Same 500/1000/3000 ms schedule and interrupt handling as dealToDo.
                Thread.sleep(500);
                YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
            } catch (Exception e1) {
                logYzjError(e1, 1, YzjToDoState.DELETE);
                if (e1 instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
                }
                try {
                    Thread.sleep(1000);
                    YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
                } catch (Exception e2) {
                    logYzjError(e2, 2, YzjToDoState.DELETE);
                    if (e2 instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
                    }
                    try {
                        Thread.sleep(3000);
                        YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
                    } catch (Exception e3) {
                        logYzjError(e3, 3, YzjToDoState.DELETE);
                        if (e3 instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        // As with deal, the original exception e is what is reported to the
                        // caller.
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 打印云之家错误信息
     *
     * @param e 云之家错误
     * @param times 第几次重试
     * @param todostate 待办状态
     */
    private void logYzjError(Exception e, int times, YzjToDoState todostate) {
        // Builds one info-level line from three parts: a retry prefix for attempts 1 to 3 (none
        // for 0 or any other number), an action text, and the error message. For example, times 2
        // with DELETE gives the second-retry prefix, then the delete-failed text, then e's
        // message.
        StringBuilder errorInfo = new StringBuilder();
        if (1 == times) {
            errorInfo.append(ResManager.loadKDString("[第一次重试]", "YunzhijiaServiceHandler_0", "bos-wf-engine", new Object[0]));
        } else if (2 == times) {
            errorInfo.append(ResManager.loadKDString("[第二次重试]", "YunzhijiaServiceHandler_1", "bos-wf-engine", new Object[0]));
        } else if (3 == times) {
            errorInfo.append(ResManager.loadKDString("[第三次重试]", "YunzhijiaServiceHandler_2", "bos-wf-engine", new Object[0]));
        }
        // Any state other than DELETE, including DEAL, gets the "mark as handled failed" text.
        if (YzjToDoState.DELETE == todostate) {
            errorInfo.append(ResManager.loadKDString("删除云之家待办失败。", "YunzhijiaServiceHandler_3", "bos-wf-engine", new Object[0]));
        } else {
            errorInfo.append(ResManager.loadKDString("更改云之家任务状态为“已办”失败。", "YunzhijiaServiceHandler_4", "bos-wf-engine",
                    new Object[0]));
        }
        errorInfo.append(e.getMessage());
        logger.info(errorInfo.toString());
    }

    @Override
    public void checkTodo(MessageContext ctx, ToDoInfo info) {
        logger.debug("云之家服务checkToDo ctx: " + ctx.toString());
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            // Checking makes one attempt only, with no retry and no failure count; any error is
            // rethrown under the check error code.
            YunzhijiaCommonUtil.checkUserToDo(ctx, info, YzjToDoState.CHECK, TYPE);
        } catch (Exception e) {
            // 检测待办失败
            logger.info("check user todo is error:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(), e.getMessage());
        }
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        try {
            // The base class handles the message first, then the to-do link in the message is
            // adjusted for this channel.
            super.sendMessage(ctx, message);
            YunzhijiaCommonUtil.embellishTodoUrl(null, message, TYPE);
            // The original user ids are kept so they can be compared with the users actually
            // resolved.
            List<Long> originUserIds = getMessageUserIds(message);
            List<MessageUser> messageUsers = getMessageUser(message);
            // If no recipient could be resolved, nothing is sent, and the error lists every
            // original user id.
            if (messageUsers.isEmpty()) {
                logger.debug(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(), String.format(TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), getFailMessageUserIds(originUserIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            // The message is rebuilt into a list before the content check; a blank result stops
            // the send with the no-content error.
            List<MessageInfo> messages = rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.debug("YunzhijiaServiceHandler-messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            // Whether all recipients share the same eid is worked out once and passed along to the
            // send.
            sendServiceMessage(messages, messageUsers, YunzhijiaPubUtil.isEidSame(messageUsers));
            // This check runs after sending, so resolved users already have the message. A
            // non-empty result only reports the users that were left out.
            String validateMsg = validateMessageUsers(originUserIds, messageUsers);
            if (StringUtils.isNotEmpty(validateMsg)) {
                logger.debug(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(), String.format(TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), validateMsg, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
        } catch (WFMessageServiceException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
        }
    }

    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        // An empty config is rejected. Otherwise every entry of the JSON array must have the id,
        // key, API URL and accredit URL fields, and any missing field returns false at once. An
        // empty array passes.
        String mobileappconfig = msgChannelInfo.getMobileappconfig();
        if (WfUtils.isEmpty(mobileappconfig)) {
            return false;
        }
        JSONArray configs = JSON.parseArray(mobileappconfig);
        for (int i = 0; i < configs.size(); i++) {
            JSONObject pubacc = configs.getJSONObject(i);
            String pubaccId = pubacc.getString("pubaccid");
            String pubaccKey = pubacc.getString("pubacckey");
            String pubaccApiUrl = pubacc.getString("pubaccapiurl");
            String accrEditUrl = pubacc.getString("accrediturl");
            if (WfUtils.isEmpty(pubaccId) || WfUtils.isEmpty(pubaccKey) || WfUtils.isEmpty(pubaccApiUrl)
                    || WfUtils.isEmpty(accrEditUrl)) {
                return false;
            }
            // Entries whose pubaccnumber equals "flowassist", ignoring case, must also have the
            // app id, app key and the create, handle and check to-do URLs.
            if ("flowassist".equalsIgnoreCase(pubacc.getString("pubaccnumber"))) {
                String appId = pubacc.getString("appid");
                String appKey = pubacc.getString("appkey");
                String createTodoUrl = pubacc.getString("createtodourl");
                String handleTodoUrl = pubacc.getString("handletodourl");
                String checkTodoUrl = pubacc.getString("checktodourl");
                if (WfUtils.isEmpty(appId) || WfUtils.isEmpty(appKey) || WfUtils.isEmpty(createTodoUrl)
                        || WfUtils.isEmpty(handleTodoUrl) || WfUtils.isEmpty(checkTodoUrl)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        // The eid comes from the first user only, so the list must not be empty and all of its
        // users are sent under that eid.
        String eId = messageUsers.get(0).getEid();
        List<String> openIds = new ArrayList<>(messageUsers.size());
        for (MessageUser messageUser : messageUsers) {
            openIds.add(messageUser.getOpenId());
        }
        YunzhijiaPubUtil.sendMessage(eId, openIds, messageInfo, TYPE);
        // Success is reported whenever sendMessage returns without throwing.
        return MessageUtils.wrapResult("success", null);
    }

    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Completing a process instance and deleting one both clear the stored to-do state for
        // that instance id.
        YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    }

    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    }

    @Override
    public boolean canSynch() {
        // Both flags are fixed to true for this channel.
        return true;
    }

    @Override
    public boolean canCheck() {
        return true;
    }

}
