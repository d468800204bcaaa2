/*
 * Delivers workflow to-do items and ordinary messages through the Weixinqy public channel. Each
 * method maps workflow user IDs to encrypted open IDs, builds one WeixinqyMessageInfo per
 * recipient and hands it to WeixinqyPublicHandler to send, update or remove. A response whose
 * "result" is false becomes a WFMessageServiceException, which stops the remaining recipients. The
 * three to-do methods also count the failure with WfSurveillanceUtil.failToDo before rethrowing.
 * sendMessage runs the inherited resolve, split and send steps, and postMessage builds the payload
 * for a single recipient.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.handler.WeixinqyPublicHandler;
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

/**
 * 微信公众号消息推送
 *
 */
public class WeixinqyPublicServiceHandler extends AbstractServiceHandler {
    private static Log logger = LogFactory.getLog(WeixinqyPublicServiceHandler.class);
    /**
     * Service type key: getServiceType returns it, dealMessage checks it with
     * WfConfigurationUtil.isEnabled, and it is passed as the channel argument of dealMessageError
     * exceptions.
     */
    private static final String TYPE = "kingdee_sky";
    /**
     * Account type passed to DingdingCommonUtil.getOpenIds in every open ID lookup in this class,
     * so only users bound under this type are found.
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
        // The inherited step runs first and is not covered by the try block, so its exceptions are
        // neither counted by failToDo nor wrapped.
        super.createToDo(ctx, info);
        try {
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for(ToDoInfo toDoInfo:toDoInfos){
                //根据userIds获取微信Ids（加密后）
                List<Long> userIds = toDoInfo.getUserIds();
                // Users without an encrypted open ID are already filtered out here, so an empty or
                // null result means no user in this part can be reached.
                List<MessageUser> wxUsers = getUserOpenIds(userIds);
                if (wxUsers == null || wxUsers.isEmpty()) {
                    logger.info("createToDo-- wxUserIds is null");
                    // The error text lists the failing users, built by getFailMessageUserIds,
                    // together with the configured help document URL.
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),getFailMessageUserIds(userIds),WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                } else {
                    // One language is chosen per to-do part: the current Lang, replaced by the
                    // first user's default language when there are users, and it is used for every
                    // recipient's title.
                    String  lang = Lang.get().toString();
                    if (userIds != null && !userIds.isEmpty()) {
                        lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
                    }
                    //循环微信用户发待办
                    for (int i = 0; i < wxUsers.size(); i++) {
                        if(StringUtils.isNotBlank(wxUsers.get(i).getEncryOpenId())) {
                            WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
                            // The task id serves as the message id; dealToDo and deleteToDo
                            // likewise use a task id, taken from the context, to address their
                            // to-do messages.
                            weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
                            weixinqyMessageInfo.setToAlluser(false);
                            weixinqyMessageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
                            weixinqyMessageInfo.setContent(toDoInfo.getContent());
                            weixinqyMessageInfo.setMsgType(TODO);
                            weixinqyMessageInfo.setLinkMsg(true);
                            weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
                            //传递uid
                            Map<String, Object> params = new HashMap<String, Object>();
                            // The workflow user id travels as "uid" next to the encrypted open ID.
                            params.put("uid", wxUsers.get(i).getUserId());
                            weixinqyMessageInfo.setParams(params);
                            //设置标题字段
                            String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
                            // The title is set only when the wrapped result is not empty;
                            // otherwise the message goes out without one.
                            if(!WfUtils.isEmpty(title)) {
                                weixinqyMessageInfo.setTitle(title);
                            }
                            Map<String, Object> res = WeixinqyPublicHandler.sendMessage(weixinqyMessageInfo);
                            // The response map must hold a Boolean under "result"; if it is
                            // missing, unboxing null throws NullPointerException, which the
                            // generic catch below wraps. Recipients already sent before a failure
                            // are not undone.
                            if (!(boolean) res.get("result")) {
                                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError()
                                        , String.format(TodoErrorCodeEnum.WEIXIN_SEND_TODO_ERROR.getDesc(), res.get("description")));
                            }
                        }
                    }
                    logger.info("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
                }
            }
        } catch (WFMessageServiceException messageServiceException){
            logger.info("WeixinqyPublicServiceHandler--createTodoFail:" + messageServiceException.getMessage());
            WfSurveillanceUtil.failToDo();
            throw messageServiceException;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weixinqyMsgError(), e.getMessage());
        }
    }

    /**
     * 功能：根据userId获取到openId(加密)，并过滤构造新集合
     */
    private List<MessageUser> getUserOpenIds(List<Long> userIds) {
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        if (wxUsers != null){
            return wxUsers.stream().filter(item -> WfUtils.isNotEmpty(item.getEncryOpenId())).collect(Collectors.toList());
        }
        return null;
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        // Order matters: resolve recipients, reject when none are usable, split the message, send,
        // and only then report users who had no open ID. Reachable users are therefore sent to
        // even when the call finally throws.
        try{
            super.sendMessage(ctx, message);

            // 根据userIds获取微信Ids
            List<Long> originUserIds = getMessageUserIds(message);
            List<MessageUser> messageUsers = getMessageUser(message);
            if (messageUsers.isEmpty()){
                logger.info(String.format("content: %s, userIds not have openIds, and stop send message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(), getFailMessageUserIds(originUserIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            // Reached only with a non-empty list; it throws only when every recipient lacks an
            // open ID.
            if(checkOpenIdEmpty(messageUsers)) {
                logger.info("WeixinqyServiceHandler-- openId is blank");
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL.getDesc(), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            // 拆分消息体
            List<MessageInfo> messages = rebuildMessageInfos(message);
            // Splitting must leave some content; an all-blank result is rejected before any send.
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("WeixinqyPublicServiceHandler-- messagecontent is null");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            sendServiceMessage(messages, messageUsers, false);
            String validateMsg = validateMessageUsers(originUserIds, messageUsers);
            // A non-empty text from validateMessageUsers is put into the error as the list of
            // failing users, so a partly delivered message still ends in an exception.
            if (StringUtils.isNotEmpty(validateMsg)){
                logger.info(String.format("content: %s, userIds not have openIds, and stop send message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(), validateMsg, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
        } catch (WFMessageServiceException ex) {
            logger.debug(ex.getMessage());
            throw ex;
        } catch (Exception e) {
            // The cause is not attached; the full stack trace text becomes the message instead.
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), WfUtils.getExceptionStacktrace(e));
        }
    }

    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        // The channel is valid only when both the mobile app configuration and the agent id are
        // non-empty.
        String mobileAppConfig = msgChannelInfo.getMobileappconfig();
        String agentId = msgChannelInfo.getAgentid();
        //微信配置无内容返回false
        if (WfUtils.isEmpty(mobileAppConfig) || WfUtils.isEmpty(agentId)) {
            return false;
        }
        return true;
    }

    @Override
    public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
        // The "useCipher" flag is set on the caller's message before the inherited lookup so it
        // can see it. Each returned user is then marked cipher, so checkOpenIdEmpty and
        // postMessage read the encrypted open ID.
        messageInfo.addParam("useCipher",true);//配置用户获取openId加密
        List<MessageUser> messageUser = super.getMessageUser(messageInfo);
        messageUser.stream().forEach(item -> item.setCipher(true));
        return messageUser;
    }

    private boolean checkOpenIdEmpty(List<MessageUser> messageUsers){
        // Starts as true and turns false at the first usable ID. Example: users with IDs ["", "x"]
        // give false; an empty list gives true.
        boolean isEmpty = true;
        for (MessageUser messageUser : messageUsers){
            // The cipher flag decides which ID counts, which is why getMessageUser sets it on
            // every user.
            String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
            if (WfUtils.isNotEmpty(openId)){
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers){
        // Only the first user is addressed, so the list must hold at least one user, otherwise
        // get(0) throws IndexOutOfBoundsException.
        WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo, messageUsers.get(0));

        return WeixinqyPublicHandler.sendMessage(weixinqyMessageInfo);
    }

    private WeixinqyMessageInfo buildWeixinqyMessageInfo(MessageInfo message, MessageUser messageUser){
        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
        // A null message id is sent as 0.
        messageInfo.setMsgId(message.getId() == null ? 0 : message.getId());
        messageInfo.setToAlluser(false);
        messageInfo.setUserIds(messageUser.getEncryOpenId());
        messageInfo.setContent(message.getContent());
        messageInfo.setMsgType(COMMON);
        // A blank mobile URL gives a plain message with no title; a URL makes it a link message
        // carrying both the URL and the title.
        if (StringUtils.isBlank(message.getMobContentUrl())){
            messageInfo.setLinkMsg(false);
        }else{
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
        }
        //传递uid
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("uid", messageUser.getUserId());
        // The message's params map must not be null; "domain" is copied only when present, next to
        // "uid".
        if (message.getParams().containsKey("domain")) {
            params.put("domain", message.getParams().get("domain"));
        }
        messageInfo.setParams(params);
        return messageInfo;
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        try {
            List<Long> userIds = info.getUserIds();
            // Unlike createToDo, the open IDs are not filtered here, so each user returned by the
            // lookup is processed.
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
            if (wxUsers.isEmpty()) {
                logger.info("weixinqyuserid is null:" + userIds);
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),getFailMessageUserIds(userIds),WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            } else {
                //循环微信用户发送消息
                for (int i = 0; i < wxUsers.size(); i++) {

                    if(StringUtils.isNotBlank(wxUsers.get(i))) {

                        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                        messageInfo.setMsgId(ctx.getTaskId());

                        messageInfo.setMsgType(TODO);
                        messageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("uid", wxUsers.get(i).getUserId());
                        messageInfo.setParams(params);
                        Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
                        if (!(boolean) res.get("result")) {
                            logger.info("take WeixinqyHandler has exception " + res.get("description"));
                            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError()
                                    , String.format(TodoErrorCodeEnum.WEIXIN_SEND_TODO_ERROR.getDesc(), res.get("description")));
                        }
                    }
                }
            }
            logger.info("update todo state is success, msgId is " + ctx.getTaskId());
        } catch (WFMessageServiceException wfMsgException) {
            WfSurveillanceUtil.failToDo();
            throw wfMsgException;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weixinqyMsgError(),e.getMessage());
        }

    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        try {
            List<Long> userIds = info.getUserIds();
            // Removal uses the same dealMessage call and payload shape as dealToDo; only the
            // failure handling below differs.
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
            if (wxUsers.isEmpty()) {
                logger.info("weixinqyuserid is null:" + userIds);
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),getFailMessageUserIds(userIds),WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            } else {
                //循环微信用户发送消息
                for (int i = 0; i < wxUsers.size(); i++) {

                    if(StringUtils.isNotBlank(wxUsers.get(i))) {

                        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                        messageInfo.setMsgId(ctx.getTaskId());

                        messageInfo.setMsgType(TODO);
                        messageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("uid", wxUsers.get(i).getUserId());
                        messageInfo.setParams(params);
                        Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
                        if (!(boolean) res.get("result")) {
                            // A failed removal is ignored only when the to-do is being deleted to
                            // be recreated and the task category is a plain user task; in every
                            // other case it throws. The check looks the task up through
                            // getTaskCategory, and the log line below looks it up again.
                            if (ToDoInfo.State.DELETEANDCREATE.equals(info.getState())
                                    && BpmnModelUtil.instanceofUserTaskOnly(this.getTaskCategory(info))) {
                                // 删除后重建的纯用户任务，忽略删除失败
                            } else {
                                logger.info("TaskCategory is :" + this.getTaskCategory(info));
                                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError()
                                        , String.format(TodoErrorCodeEnum.WEIXIN_SEND_TODO_ERROR.getDesc(), res.get("description")));
                            }
                        }
                    }
                }
            }
            logger.info("delete todo is success, msgId is " + ctx.getTaskId());
        } catch (WFMessageServiceException wfMsgException) {
            WfSurveillanceUtil.failToDo();
            throw wfMsgException;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weixinqyMsgError(),e.getMessage());
        }

    }

    @Override
    public void dealMessage(MessageContext ctx, MessageInfo message) {
        // When this service type is disabled, the method returns before the inherited step and
        // before any lookup.
        if(!WfConfigurationUtil.isEnabled(TYPE)){
            return;
        }
        // This method has no try block, so exceptions here are neither counted by failToDo nor
        // wrapped.
        super.dealMessage(ctx, message);

        List<Long> userIds = message.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        if (wxUsers.isEmpty()) {
            logger.info("weixinqyuserid is null:" + userIds);
            throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(),TYPE,  String.format(TodoErrorCodeEnum.WEIXIN_OPENID_IS_NULL_MORE_USER.getDesc(),getFailMessageUserIds(userIds),WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
        } else {
            // An exception thrown inside forEach stops the remaining users and propagates to the
            // caller unchanged.
            wxUsers.forEach(wxUser -> {

                if(StringUtils.isNotBlank(wxUser)) {

                    WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                    // The message's own id is used here, with type COMMON, instead of a task id.
                    messageInfo.setMsgId(message.getId());
                    messageInfo.setUserIds(wxUser.getEncryOpenId());
                    messageInfo.setMsgType(COMMON);
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", wxUser.getUserId());
                    messageInfo.setParams(params);
                    Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
                    if (!(boolean) res.get("result")) {
                        throw new WFMessageServiceException(null, WFErrorCode.dealMessageError()
                                , TYPE , res.get("description"));
                    }
                }
            });
        }

    }

    @Override
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param){
        // Accepts every message, whatever its content or parameters.
        return true;
    }

    private String getTaskCategory(ToDoInfo info) {
        // Needs an active command context; an unknown task id gives a null category.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
        return task != null ? task.getCategory() : null;
    }

}
