/*
 * Pushes workflow to-dos and notifications to the enterprise WeChat channel and updates or deletes
 * those to-dos. Each operation resolves the recipients' channel user records through
 * DingdingCommonUtil.getOpenIds, and isReplaceAppModel decides whether the encrypted or the plain
 * openid is used. It then builds one WeixinqyMessageInfo per recipient and sends it through
 * IMessageService or WeixinqyHandler.dealTodo. A false result or a missing openid becomes a
 * WFMessageServiceException; the to-do methods also record the failure with
 * WfSurveillanceUtil.failToDo. No mutable state is kept between calls, so the channel
 * configuration is re-read on each operation.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class WeixinqyServiceHandler extends AbstractServiceHandler {

    private static final Log logger = LogFactory.getLog(WeixinqyServiceHandler.class);
    public static final String TYPE = "weixinqy";
    /**
     * Channel type id passed to DingdingCommonUtil.getOpenIds, so that each lookup returns this
     * channel's openids for the given workflow user ids.
     */
    public static final int WEIXINQYTYPEID = 3;

    private static final String TODO = "todo";
    private static final String COMMON = "common";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        try {
            // The parent's bookkeeping runs before any channel lookup, so it has already happened
            // even when this method later throws for missing openids.
            super.createToDo(ctx, info);

            // 判断是否是新应用模式
            boolean isReplaceApp = isReplaceAppModel();
            // The same id list drives the openid lookup, the error text for failed users and the
            // language choice below.
            List<Long> userIds = info.getUserIds();
            // 获取企业微信用户的openid
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);

            // No channel record was found for any of the users, so nothing could be delivered; the
            // exception lists the failed user ids and the error document address.
            if (wxUsers.isEmpty()) {
                logger.debug("WeixinqyServiceHandler-- weixinqyuserid is blank");
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(), getFailMessageUserIds(userIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            // 判断openid是否全部为空
            boolean allOpenIdEmpty = true;
            // A single user with a non-empty id of the kind chosen by the mode is enough to
            // continue. For example, with three users where two have blank ids, the check passes
            // and only the third gets a to-do in the loop below.
            for (MessageUser messageUser : wxUsers) {
                String openId = isReplaceApp ? messageUser.getEncryOpenId() : messageUser.getOpenId();
                if (WfUtils.isNotEmpty(openId)) {
                    allOpenIdEmpty = false;
                    break;
                }
            }
            // 如果全部人员的openid都为空，那么判断目前为加密还是普通，抛出相应的日志错误。
            if (allOpenIdEmpty) {
                if (isReplaceApp) {
                    logger.debug("WeixinqyServiceHandler-- encryopenId is blank");
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_ENCRYOPENID_IS_NULL_MORE_USER.getDesc(),
                            getFailMessageUserIds(userIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                }
                logger.debug("WeixinqyServiceHandler-- openId is blank");
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),
                        getFailMessageUserIds(userIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }

            // YunzhijiaToDoUtil.rebuildToDoInfo may split the incoming to-do into several, each
            // with its own user list, task id, title and URL.
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);

            for (ToDoInfo toDoInfo : toDoInfos) {
                // 默认取当前语言，有接收人时取第一个接收人的默认语言
                String lang = Lang.get().toString();
                if (userIds != null && !userIds.isEmpty()) {
                    // The language always comes from the first user of the original list, not of
                    // the current rebuilt to-do, so every rebuilt to-do in one call uses the same
                    // language for its title.
                    lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
                }
                List<Long> currentUserIds = toDoInfo.getUserIds();
                // Keeps only the resolved channel users that belong to this rebuilt to-do, matched
                // by workflow user id.
                List<MessageUser> currentUsers = wxUsers.stream().filter(item -> currentUserIds.contains(item.getUserId())).collect(Collectors.toList());
                for (int i = 0; i < currentUsers.size(); i++) {
                    String openId = isReplaceApp ? currentUsers.get(i).getEncryOpenId() : currentUsers.get(i).getOpenId();
                    // Users whose id for the current mode is blank are skipped without an error,
                    // because the all-empty check above only rejects the case where every id is
                    // blank.
                    if (StringUtils.isNotBlank(openId)) {
                        WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
                        weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
                        weixinqyMessageInfo.setToAlluser(false);
                        // Each message carries exactly one openid, so one channel call is made per
                        // recipient.
                        weixinqyMessageInfo.setUserIds(openId);
                        weixinqyMessageInfo.setContent(toDoInfo.getContent());
                        // 新企业微信待办参数
                        weixinqyMessageInfo.setMsgType(TODO);
                        weixinqyMessageInfo.setLinkMsg(true);
                        weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
                        // 暂时先传个uid
                        Map<String, Object> params = new HashMap<>();
                        // The workflow user id goes along as the "uid" parameter next to the
                        // channel openid.
                        params.put("uid", currentUsers.get(i).getUserId());
                        weixinqyMessageInfo.setParams(params);
                        String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
                        // The title is set only when wrapContent returns something non-empty, so a
                        // blank title leaves the message's title field unset.
                        if (!WfUtils.isEmpty(title)) {
                            weixinqyMessageInfo.setTitle(title);
                        }
                        IMessageService service = ServiceFactory.getService(IMessageService.class);
                        Map<String, Object> res = service.sendWeixinqyMessage(weixinqyMessageInfo);
                        if (!(Boolean)res.get("result")) {
                            logger.info("WeixinqyServiceHandler-- result is blank");
                            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_SEND_TODO_ERROR.getDesc(), res.get("description")));
                        }
                    }
                }
                logger.debug("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
            }

        } catch (WFMessageServiceException e) {
            WfSurveillanceUtil.failToDo();
            throw e;
        }  catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weixinqyMsgError(), e.getMessage());
        }
    }


    /**
     * Reads the "isreplaceapp" flag from the channel's mobile app configuration JSON; true means
     * the encrypted openid must be used. A missing or blank config or a missing key gives false.
     * Any exception, such as an absent channel entry or unparsable JSON, is logged and also yields
     * false instead of stopping the send.
     */
    private boolean isReplaceAppModel() {
        // 判断是否是新应用模式
        boolean isReplaceApp = false;
        try {
            MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(TYPE);
            // 获取移动应用配置信息
            String mobileappconfig = weixinCacheInfo.getMobileappconfig();
            if (WfUtils.isNotEmpty(mobileappconfig)) {
                JSONObject config = JSONObject.parseObject(mobileappconfig);
                isReplaceApp = config.getBooleanValue("isreplaceapp");
            }
        } catch (Exception e) {
            logger.error(String.format("WeixinqyServiceHandler-error:%s", WfUtils.getExceptionStacktrace(e)));
        }
        return isReplaceApp;
    }

    /**
     * Returns true when every user lacks an id, and also for an empty list. It reads each user's
     * own cipher flag, set in getMessageUser, rather than the channel config, so it must run on
     * users returned by that method.
     */
    private boolean checkOpenIdEmpty(List<MessageUser> messageUsers) {
        boolean isEmpty = true;
        for (MessageUser messageUser : messageUsers) {
            String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
            if (WfUtils.isNotEmpty(openId)) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Passes the mode to the parent as the "useCipher" parameter before resolving users. It then
     * marks each returned user as cipher when the channel is in replace-app mode, so that
     * checkOpenIdEmpty and buildWeixinqyMessageInfo pick the encrypted id.
     */
    @Override
    public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
        // 填充参数
        boolean isReplaceApp = isReplaceAppModel();
        messageInfo.addParam("useCipher", isReplaceApp);
        List<MessageUser> messageUser = super.getMessageUser(messageInfo);
        messageUser.stream().forEach(item -> {
            if (isReplaceApp) {
                item.setCipher(true);
            }
        });
        return messageUser;
    }

    /**
     * The order of steps matters: resolve users, reject when none or all ids are empty, split the
     * message, reject blank content, send, and only then compare the resolved users with the
     * requested ids. A partial match therefore still throws, but only after the resolved users
     * have already been sent the message.
     */
    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        try {
            super.sendMessage(ctx, message);
            logger.debug("WeixinqyServiceHandler send message");

            // The original ids are read before resolution so that failures can be reported by
            // workflow user id later.
            List<Long> originUserIds = getMessageUserIds(message);
            List<MessageUser> messageUsers = getMessageUser(message);

            if (messageUsers.isEmpty()) {
                boolean isReplaceApp = isReplaceAppModel();
                if (isReplaceApp) {
                    logger.debug(String.format("content: %s, userIds not have encryopenIds, and stop send Message", message.getContent()));
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_ENCRYOPENID_IS_NULL_MORE_USER.getDesc(),
                            getFailMessageUserIds(originUserIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                }
                logger.debug(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),
                        getFailMessageUserIds(originUserIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }

            // 判断openid是否全部为空
            if (checkOpenIdEmpty(messageUsers)) {
                logger.debug("WeixinqyServiceHandler-- openId is blank");
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL.getDesc(),
                        WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }

            // The message may be split into several, and the blank-content check then covers the
            // whole list.
            List<MessageInfo> messages = rebuildMessageInfos(message);

            // content为空则不进行发送
            if (MessageUtils.isBlankMessage(messages)) {
                logger.debug("WeixinqyServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }

            sendServiceMessage(messages, messageUsers, false);

            // A non-empty result names the requested users that had no channel id; it is placed in
            // the error text instead of the full id list.
            String validateMsg = validateMessageUsers(originUserIds, messageUsers);
            if (StringUtils.isNotEmpty(validateMsg)) {
                boolean isReplaceApp = isReplaceAppModel();
                if (isReplaceApp) {
                    logger.debug(String.format("content: %s, userIds not have encryopenIds, and stop send Message", message.getContent()));
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_ENCRYOPENID_IS_NULL_MORE_USER.getDesc(),
                            validateMsg, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                }
                logger.debug(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),
                        validateMsg, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }

        } catch (WFMessageServiceException e) {
            logger.debug(e.getMessage());
            throw e;
        }
        catch (Exception e) {
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), WfUtils.getExceptionStacktrace(e));
        }

    }

    /**
     * The channel counts as usable only when corp id, app secret and agent id are all non-empty;
     * any one missing returns false.
     */
    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        String corpId = msgChannelInfo.getCorpid();
        String appSecret = msgChannelInfo.getAppsecret();
        String agentId = msgChannelInfo.getAgentid();
        if (WfUtils.isEmpty(corpId) || WfUtils.isEmpty(appSecret) || WfUtils.isEmpty(agentId)) {
            return false;
        }
        return true;
    }

    /**
     * Only the first user in the list is sent to, so the caller must pass a non-empty list,
     * normally of a single recipient; an empty list fails on get(0).
     */
    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        // 构建企业微信消息model
        WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo, messageUsers.get(0));
        IMessageService service = ServiceFactory.getService(IMessageService.class);
        return service.sendWeixinqyMessage(weixinqyMessageInfo);
    }

    /**
     * Uses the user's cipher flag to pick the encrypted or plain openid. A null message id becomes
     * 0.
     */
    private WeixinqyMessageInfo buildWeixinqyMessageInfo(MessageInfo message, MessageUser messageUser) {
        String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
        messageInfo.setMsgId(message.getId() == null ? 0L : message.getId());
        messageInfo.setToAlluser(false);
        messageInfo.setUserIds(openId);
        messageInfo.setContent(message.getContent());
        // 新企业微信参数
        messageInfo.setMsgType(COMMON);
        // Without a mobile content URL the message goes as plain text with no title and no uid
        // parameter. With one, it becomes a link message carrying the URL, title and the uid.
        if (StringUtils.isBlank(message.getMobContentUrl())) {
            messageInfo.setLinkMsg(false);
        } else {
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
            // 暂时先传个uid
            Map<String, Object> params = new HashMap<>();
            params.put("uid", messageUser.getUserId());
            messageInfo.setParams(params);
        }
        return messageInfo;
    }

    /**
     * Updates the state of an existing to-do for each resolved user, keyed by the context task id
     * as message id. The first false result throws, and earlier updates stay done.
     */
    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        try {
            List<Long> userIds = info.getUserIds();
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);

            // Same empty-lookup rule as createToDo: when no channel user is found at all, the call
            // fails before the mode is read.
            if (wxUsers.isEmpty()) {
                logger.debug("weixinqyuserid is blank:" + userIds);
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),
                        getFailMessageUserIds(userIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            boolean isReplaceApp = isReplaceAppModel();
            for (int i = 0; i < wxUsers.size(); i++) {
                if (StringUtils.isNotBlank(wxUsers.get(i))) {
                    // No blank check is made on the chosen openid, so a user without an id for the
                    // current mode is still passed to dealTodo.
                    String openId = isReplaceApp ? wxUsers.get(i).getEncryOpenId() : wxUsers.get(i).getOpenId();
                    WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                    messageInfo.setMsgId(ctx.getTaskId());
                    messageInfo.setMsgType(TODO);
                    messageInfo.setUserIds(openId);
                    // 暂时先传个uid
                    Map<String, Object> params = new HashMap<>();
                    params.put("uid", wxUsers.get(i).getUserId());
                    messageInfo.setParams(params);
                    Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
                    if (!(Boolean)res.get("result")) {
                        logger.debug("take WeixinqyHandler has exception "  + res.get("description"));
                        throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_SEND_TODO_ERROR.getDesc(), res.get("description")));
                    }
                }
            }
            logger.debug("update todo state is success, msgId is " + ctx.getTaskId());
        } catch (WFMessageServiceException e) {
            WfSurveillanceUtil.failToDo();
            throw e;
        }catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weixinqyMsgError(), e.getMessage());
        }
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        try {
            List<Long> userIds = info.getUserIds();
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);

            if (wxUsers.isEmpty()) {
                logger.debug("weixinqyuserid is blank:" + userIds);
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),
                        getFailMessageUserIds(userIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            boolean isReplaceApp = isReplaceAppModel();
            for (int i = 0; i < wxUsers.size(); i++) {
                if (StringUtils.isNotBlank(wxUsers.get(i))) {
                    String openId = isReplaceApp ? wxUsers.get(i).getEncryOpenId() : wxUsers.get(i).getOpenId();
                    WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                    messageInfo.setMsgId(ctx.getTaskId());
                    messageInfo.setMsgType(TODO);
                    messageInfo.setUserIds(openId);
                    // 暂时先传个uid
                    Map<String, Object> params = new HashMap<>();
                    params.put("uid", wxUsers.get(i).getUserId());
                    messageInfo.setParams(params);
                    Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
                    if (!(Boolean)res.get("result")) {
                        // 删除后重建的人工任务，删除失败时不报错，继续处理
                        if (ToDoInfo.State.DELETEANDCREATE.equals(info.getState()) && BpmnModelUtil.instanceofUserTaskOnly(getTaskCategory(info))) {
                            continue;
                        }
                        // getTaskCategory runs a second query here only to log the category before
                        // the error is thrown.
                        logger.debug("TaskCategory is :" + getTaskCategory(info));
                        throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_SEND_TODO_ERROR.getDesc(), res.get("description")));
                    }
                }
            }
            logger.debug("delete todo is success, msgId is " + ctx.getTaskId());
        }catch (WFMessageServiceException e) {
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weixinqyMsgError(), e.getMessage());
        }
    }

    /**
     * Does nothing when the channel is disabled in the workflow configuration, and the parent is
     * not called then either. Otherwise it updates each resolved user's message through dealTodo
     * with COMMON type, keyed by the message id.
     */
    @Override
    public void dealMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        super.dealMessage(ctx, message);
        List<Long> userIds = message.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        boolean isReplaceApp = isReplaceAppModel();
        // An exception thrown inside the lambda leaves forEach at once, so users after the first
        // failure are not processed. There is no catch here, so nothing is counted with failToDo.
        wxUsers.forEach(wxUser -> {
            if (StringUtils.isNotBlank(wxUser)) {
                String openId = isReplaceApp ? wxUser.getEncryOpenId() : wxUser.getOpenId();
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(message.getId());
                messageInfo.setUserIds(openId);
                messageInfo.setMsgType(COMMON);
                // 暂时先传个uid
                Map<String, Object> params = new HashMap<>();
                params.put("uid", wxUser.getUserId());
                messageInfo.setParams(params);
                Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
                if (!(Boolean)res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), TYPE, res.get("description"));
                }
            }
        });
    }

    /**
     * Accepts every message regardless of its content or parameters.
     */
    @Override
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        return true;
    }

    /**
     * Looks up the task through the current command context, so it must run inside a workflow
     * command; it returns null when no task has the to-do's task id.
     */
    private String getTaskCategory(ToDoInfo info) {
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
        if (task != null) {
            return task.getCategory();
        }
        return null;
    }
}
