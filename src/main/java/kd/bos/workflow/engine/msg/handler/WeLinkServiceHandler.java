package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.welink.WeLinkCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkHandleUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.util.WfSurveillanceUtil;

public class WeLinkServiceHandler extends AbstractServiceHandler {

    private static Log logger = LogFactory.getLog(WeLinkServiceHandler.class);

    public static final String TYPE = "welink";

    public static final int WEIXINQYTYPEID = 4;

    /**
     * Key in the map returned by WeLinkHandleUtil.sendTodo; its value is appended to the per-user
     * failure text.
     */
    private static final String DESCRIPTION = "description";

    /**
     * Suffix for the failure lines written by addTodoLog.
     */
    private static final String LOGDESCRIPTION = " is fail";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {

        super.createToDo(ctx, info);
        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        for (ToDoInfo toDoInfo : toDoInfos) {

            List<WeLinkTodoInfo> successWeLinkTodo = new ArrayList<>();
            List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<>();

            try {
                List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, toDoInfo, WeLinkTodoType.CREATE);

                // A to-do that yields no WeLink items, null or empty, is an error. Because the
                // exception leaves the loop, any remaining rebuilt to-dos are not processed.
                if(weLinkTodoList == null || weLinkTodoList.size() == 0 ) {
                    throw new WFMessageServiceException(null, WFErrorCode.weLinkCreateTodoError(), String.format(TodoErrorCodeEnum.WELINKE_OPENID_IS_NULL.getDesc(), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                }

                StringBuilder errorUser = new StringBuilder();
                for (WeLinkTodoInfo weLinkTodoInfo : weLinkTodoList) {

                    // For create, the applicant id is replaced by the recipient's user id only
                    // while sending. The finally block restores it even if sendTodo throws, so the
                    // stored item and the uid in the error text keep the original applicant id.
                    String uid  = weLinkTodoInfo.getApplicantUserId();
                    weLinkTodoInfo.setApplicantUserId(weLinkTodoInfo.getUserId());
                    // Each item is added to the error list before sending and removed only on code
                    // "0". If sendTodo throws, the item stays counted as failed when the finally
                    // block stores state.
                    errorWeLinkTodo.add(weLinkTodoInfo);
                    Map<String, Object> res;
                    try {
                        res = WeLinkHandleUtil.sendTodo(weLinkTodoInfo, null);
                    } finally {
                        weLinkTodoInfo.setApplicantUserId(uid);
                    }
                    if (res.get("code").equals("0")) {
                        successWeLinkTodo.add(weLinkTodoInfo);
                        errorWeLinkTodo.remove(weLinkTodoInfo);
                    }else {
                        // Failures accumulate as uid-description pairs. For example, two failures
                        // give "u1-denied,u2-timeout,", and a non-empty string makes addTodoLog
                        // write the failure line.
                        errorUser.append(uid).append('-').append(res.get(DESCRIPTION)).append(',');
                    }
                }

                if(weLinkTodoList.size() != 0) {
                    addTodoLog(errorUser.toString(), toDoInfo.getUserIds(), toDoInfo.getTaskId(), WeLinkTodoType.CREATE);
                }

                // Any leftover error item raises an exception even when other recipients
                // succeeded, and the finally block still stores both lists.
                if(errorWeLinkTodo.size() != 0) {
                    throw new WFMessageServiceException(new Exception(), WFErrorCode.weLinkCreateTodoError(), "the part of user create welink todo is fail ");
                }
            }catch (WFMessageServiceException e) {
                logger.info("create todo is fail and the msg is " + e.getMessage());
                WfSurveillanceUtil.failToDo();
                throw e;
            }catch (Exception e) {
                logger.error(e);
                WfSurveillanceUtil.failToDo();
                throw new WFMessageServiceException(e, WFErrorCode.weLinkCreateTodoError(), e.getMessage());
            }finally {
                // Runs on success and failure alike. It is skipped only when nothing was
                // attempted, for example when transformTodo threw.
                if ((successWeLinkTodo.size() != 0) || (errorWeLinkTodo.size() != 0)){
                    WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), toDoInfo, successWeLinkTodo, errorWeLinkTodo, WeLinkTodoType.CREATE);
                }
            }
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {

        logger.info("deal welink todo begine");

        List<WeLinkTodoInfo> successWeLinkTodo = new ArrayList<>();
        List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<>();

        try {
            // Unlike createToDo, the to-do is not rebuilt and an empty result is not an error.
            // With no items, nothing is sent, logged or stored, and the method returns normally.
            List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, info, WeLinkTodoType.DEAL);

            StringBuilder errorUser = new StringBuilder();
            for (WeLinkTodoInfo weLinkTodoInfo : weLinkTodoList) {
                String uid  = weLinkTodoInfo.getApplicantUserId();
                // The item's task description is passed to sendTodo as its second argument,
                // whereas createToDo passes null.
                String configData = weLinkTodoInfo.getTaskDesc();
                errorWeLinkTodo.add(weLinkTodoInfo);
                // As in createToDo, an exception here leaves the item in the error list for the
                // finally block to store.
                Map<String, Object> res = WeLinkHandleUtil.sendTodo(weLinkTodoInfo, configData);
                if (res.get("code").equals("0")) {
                    successWeLinkTodo.add(weLinkTodoInfo);
                    errorWeLinkTodo.remove(weLinkTodoInfo);
                }else {
                    errorUser.append(uid).append('-').append(res.get(DESCRIPTION)).append(',');
                }
            }
            if(weLinkTodoList.size() != 0) {
                addTodoLog(errorUser.toString(), info.getUserIds(), info.getTaskId(), WeLinkTodoType.DEAL);
            }
            if(errorWeLinkTodo.size() != 0) {
                throw new WFMessageServiceException(new Exception(), WFErrorCode.weLinkDealTodoError(), "the part of user deal welink todo is fail ");
            }
        } catch(WFMessageServiceException e) {
            logger.info("deal todo is fail and the msg is " + e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        }catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weLinkDealTodoError(), e.getMessage());
        }finally {
            if ((successWeLinkTodo.size() != 0) || (errorWeLinkTodo.size() != 0)){
                WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), info, successWeLinkTodo, errorWeLinkTodo, WeLinkTodoType.DEAL);
            }
        }
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("delete welink todo begine");
        List<WeLinkTodoInfo> successWeLinkTodo = new ArrayList<>();
        List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<>();
        try {
            List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, info, WeLinkTodoType.DELETE);

            StringBuilder errorUser = new StringBuilder();
            for (WeLinkTodoInfo weLinkTodoInfo : weLinkTodoList) {
                String uid  = weLinkTodoInfo.getApplicantUserId();
                String configData = weLinkTodoInfo.getTaskDesc();
                errorWeLinkTodo.add(weLinkTodoInfo);
                Map<String, Object> res = WeLinkHandleUtil.sendTodo(weLinkTodoInfo, configData);
                if (res.get("code").equals("0")) {
                    successWeLinkTodo.add(weLinkTodoInfo);
                    errorWeLinkTodo.remove(weLinkTodoInfo);
                }else {
                    errorUser.append(uid).append('-').append(res.get(DESCRIPTION)).append(',');
                }
            }

            if(weLinkTodoList.size() != 0) {
                addTodoLog(errorUser.toString(), info.getUserIds(), info.getTaskId(), WeLinkTodoType.DELETE);
            }

            if(errorWeLinkTodo.size() != 0) {
                throw new WFMessageServiceException(new Exception(), WFErrorCode.weLinkDeleteTodoError(), "the part of user delete welink todo is fail ");
            }

        } catch(WFMessageServiceException e) {
            logger.info("delete todo is fail and the msg is " + e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        }catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.weLinkDeleteTodoError(), e.getMessage());
        }finally {
            if ((successWeLinkTodo.size() != 0) || (errorWeLinkTodo.size() != 0)){
                WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), info, successWeLinkTodo, errorWeLinkTodo, WeLinkTodoType.DELETE);
            }
        }
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        try {
            // The base-class step runs before recipients are resolved. An empty recipient list
            // stops sending with the WeLink send error.
            super.sendMessage(ctx, message);
            List<MessageUser> messageUsers = getMessageUser(message);

            if (messageUsers.isEmpty()) {
                logger.info(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(), String.format(TodoErrorCodeEnum.WELINKE_OPENID_IS_NULL.getDesc(), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }

            // The message may be split into several MessageInfo objects. If MessageUtils judges
            // them blank, sending stops with the no-content error.
            List<MessageInfo> messages = rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("WeLinkServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }

            sendServiceMessage(messages, messageUsers, true);

        } catch (WFMessageServiceException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(), WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 校验渠道配置信息
     * @param msgChannelInfo ::the msgChannelInfo
     * @return boolean
     */
    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {

        // The channel passes only if mobileappconfig is non-empty JSON holding non-empty wlcorpid,
        // wlappid, wlappsecret and wlpubaccid. A missing key reads as null and fails the check,
        // and a parse error is not caught here.
        String mobileAppConfig = msgChannelInfo.getMobileappconfig();
        if(WfUtils.isEmpty(mobileAppConfig)) {
            return false;
        }

        JSONObject configs = JSON.parseObject(mobileAppConfig);
        String corpId = configs.getString("wlcorpid");
        String appId = configs.getString("wlappid");
        String appSecret = configs.getString("wlappsecret");
        String pubaccId = configs.getString("wlpubaccid");
        if (WfUtils.isEmpty(corpId) || WfUtils.isEmpty(appId) || WfUtils.isEmpty(appSecret)
                || WfUtils.isEmpty(pubaccId)) {
            return false;
        }

        return true;
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        // Builds one WeLink payload addressed to all given users and returns the response map from
        // WeLinkHandleUtil unchanged.
        WeLinkMessageInfo weLinkMessageInfo = buildWeLinkMessageInfo(messageInfo, messageUsers);
        return WeLinkHandleUtil.sendMessage(weLinkMessageInfo);
    }

    private WeLinkMessageInfo buildWeLinkMessageInfo(MessageInfo message, List<MessageUser> messageUsers) {

        List<String> userOpenIds = new ArrayList<>();
        Long userId = null;
        // Encrypted users contribute their encrypted open id, the others their plain open id.
        // userId ends as the last user's id, so that user's default language picks the owner name
        // for the whole batch.
        for(MessageUser messageUser : messageUsers) {
            userId = messageUser.getUserId();
            userOpenIds.add(messageUser.isCipher()? messageUser.getEncryOpenId() : messageUser.getOpenId());
        }

        WeLinkMessageInfo messageInfo =new WeLinkMessageInfo();
        // Fixed values: msgRange 0 here and, further down, an empty public account id.
        messageInfo.setMsgRange(0);
        messageInfo.setToUserIds(userOpenIds);
        messageInfo.setTitle(message.getTitle());
        messageInfo.setContent(message.getContent());

        // The link is attached with URL type html only when a mobile content URL exists. Otherwise
        // the message carries just the title and content.
        if(!StringUtils.isEmpty(message.getMobContentUrl())) {
            messageInfo.setUrlType("html");
            messageInfo.setUrl(message.getMobContentUrl());
        }

        // With no users, userId stays null and the request context language is kept.
        String lang =  RequestContext.get().getLang().toString();
        if(userId != null) {
            lang = WfMultiLangUtils.getUserDefaultLang(userId);
        }
        ILocaleString messageOwnerName = WfUtils.getPromptWordLocaleString("消息中心", "WeLinkServiceHandler_1", "bos-wf-engine");
        // The owner name is set only if the prompt word has non-empty text in the chosen language.
        if (messageOwnerName != null && !WfUtils.isEmpty(messageOwnerName.get(lang))) {
            messageInfo.setOwnerName(messageOwnerName.get(lang));
        }

        messageInfo.setPublicAccID("");

        return messageInfo;
    }

    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Completion and deletion both clear all stored WeLink to-do state for the process
        // instance.
        WeLinkCommonUtil.deleteWeLinkTodoStateByProcessInstanceId(proceInstanceId);

    }

    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        WeLinkCommonUtil.deleteWeLinkTodoStateByProcessInstanceId(proceInstanceId);

    }

    private void addTodoLog(String errorUser, List<Long> userIds, Long taskId, WeLinkTodoType todoType) {

        // A blank errorUser means every sent item returned code "0", so the success line lists the
        // target user ids; otherwise the accumulated uid-description pairs are logged. The last
        // branch covers DELETE and any type other than CREATE and DEAL.
        if(todoType == WeLinkTodoType.CREATE) {
            if (!StringUtils.isNotBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s]create welink todo [taskId=%s] is ok",userIds.toString(), taskId));
            }else {
                logger.info("create welink todo of " + errorUser + LOGDESCRIPTION);
            }
        }else if(todoType == WeLinkTodoType.DEAL) {
            if (!StringUtils.isNotBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s] deal welink todo [taskId=%s] is ok",userIds.toString(), taskId));
            }else {
                logger.info("deal todo of " + errorUser + LOGDESCRIPTION);
            }
        }else {
            if (!StringUtils.isNotBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s] delete welink todo [taskId=%s] is ok",userIds.toString(), taskId));
            }else {
                logger.info("deal todo of " + errorUser + LOGDESCRIPTION);
            }
        }
    }

}
