/*
 * Sends workflow to-dos and messages to the Dingding channel through the IMessageService web API.
 * It can also hand the work to a custom API, chosen by configuration when creating to-dos or
 * sending messages, and by the stored record type when dealing with or deleting them. createToDo
 * stores one Dingding to-do record per recipient through DingdingCommonUtil.saveDingTodo. dealToDo
 * and deleteToDo later read those records back through getDingTaskList, so they only find to-dos
 * that createToDo recorded earlier. Failures in the to-do methods are counted with
 * WfSurveillanceUtil.failToDo and rethrown as WFMessageServiceException.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingMsgOperateType;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.api.DingdingTodoOperateType;
import kd.bos.message.api.IMessageService;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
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

/**
 * @description: 钉钉待办消息传递
 *
 */
@SdkPublic
public class DingdingServiceHandler extends AbstractServiceHandler {

    private static final Log logger = LogFactory.getLog(DingdingServiceHandler.class);
    /**
     * Returned by getServiceType and also passed to getReplacedUrl when the instance page link is
     * built, so changing it affects both.
     */
    public static final String TYPE = "dingding";
    /**
     * 钉钉应用类型主键
     */
    public static final int DINGDINGTYPEID = 2;

    /**
     * Prefix of the error text that dealToDo and deleteToDo throw when a call's result code is not
     * "0"; the whole result map is appended after it.
     */
    private static final String EXCEPTIONDESCRIPTION = "take DingdingHandler has exception ";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    /**
     * @param ctx    消息上下文
     * @param info   待办
     */
    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // Runs the base class step first, before either path. When the configuration selects
        // custom tasks, everything after this branch is skipped and createToDoByCustomApi does the
        // work.
        super.createToDo(ctx,info);
        if (DingdingCommonUtil.isCustomTasksFromConfig()){
            this.createToDoByCustomApi(ctx,info);
            return;
        }
        try {
            // 云之家合并待办
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            // Decided once per process instance. The old API ("0") needs the starter's open id and
            // a template, while the new API ("1") needs neither.
            boolean isNewDingDingApi = DingdingCommonUtil.isNewTasks(ctx.getProcessInstanceId());
            for (ToDoInfo toDoInfo : toDoInfos) {
                List<Long> beforeUserIds = toDoInfo.getUserIds();
                // Keeps only the users whose to-dos belong to Dingding; a group with no such users
                // is skipped without error, and the next group is tried.
                List<Long> dingUserIds = DingdingCommonUtil.getdingTodoInfo(toDoInfo, beforeUserIds);
                if (dingUserIds.isEmpty()) {
                    continue;  // 非钉钉待办不处理
                }
                toDoInfo.setUserIds(dingUserIds);
                String startUserOpenId = "";
                if (!isNewDingDingApi){
                    // Old API only: the starter's Dingding open id becomes the originator, and a
                    // starter with no open id stops the whole call with an error.
                    Long startUserId = ctx.getStartUserId();
                    List<Long> startUserIds = new ArrayList<>();
                    startUserIds.add(startUserId);
                    List<MessageUser> startUserList = DingdingCommonUtil.getOpenIds(startUserIds,DINGDINGTYPEID);
                    if (startUserList==null || startUserList.size()==0){
                        throw new WFMessageServiceException(null,WFErrorCode.dingdingMsgError(),String.format(TodoErrorCodeEnum.DINGDING_STARTER_OPENID_IS_NULL.getDesc(),WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                    }
                    startUserOpenId = startUserList.get(0).getOpenId();
                }
                List<Long> userIds = toDoInfo.getUserIds();
                List<MessageUser> users = DingdingCommonUtil.getOpenIds(userIds, DINGDINGTYPEID);
                // 筛选钉钉id不为空的人员
                List<MessageUser> afterUsers = users.stream().filter(messageUser1 -> StringUtils.isNotBlank(messageUser1.getOpenId())).collect(Collectors.toList());
                String errorInfo = null;
                StringJoiner sj = new StringJoiner(",");
                if (afterUsers==null || afterUsers.size() == 0) {
                    for (Long userId : userIds) {
                        sj.add(userId.toString());
                    }
                    throw new WFMessageServiceException(null,WFErrorCode.dingdingMsgError(),String.format(TodoErrorCodeEnum.DINGDING_OPENID_IS_NULL_MORE_USER.getDesc(),sj,WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                } else {
                    // User ids for which getOpenIds returned no entry at all are collected into sj
                    // here; users that came back with a blank open id are added later in the send
                    // loop.
                    List<Long> openUserIds = users.stream().map(MessageUser::getUserId).collect(Collectors.toList());
                    for (Long userId : userIds) {
                        if (!openUserIds.contains(userId)) {
                            sj.add(userId.toString());
                        }
                    }

                    // 优先取当前处理人的语言环境，没有则取系统默认语言
                    String lang = Lang.get().toString();
                    // The language of the first user in the group is applied to the title and
                    // content for every recipient in that group.
                    if(userIds != null && !userIds.isEmpty()) {
                        lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
                    }
                        // When a Dingding process instance is already known, it is sent along;
                        // otherwise an instance URL for the "my initiation" page is sent instead.
                        String dingProcessInstanceId = DingdingCommonUtil.getDingProcessInstance(ctx.getProcessInstanceId());
                        JSONObject tplMap = new JSONObject();
                        if (!isNewDingDingApi){
                            tplMap = DingdingCommonUtil.getDingTpl(ctx.getEntityNumber(), ctx.getEntityName());

                            // Only reachable on the old API path, where a missing template map
                            // means the app ID is not configured.
                            if (tplMap==null){
                                throw new WFMessageServiceException(null,WFErrorCode.dingdingMsgError(),ResManager.loadKDString("应用ID未配置。","DingdingServiceHandler_4","bos-wf-engine"));
                            }
                        }

                        // Loops over all looked-up users, not only those in afterUsers, so users
                        // with a blank open id are recorded in sj and skipped here.
                        for (MessageUser messageUser : users) {
                            String openId = messageUser.getOpenId();
                            if (openId == null || StringUtils.isBlank(openId)) {
                                // 没有钉钉id的人员记入错误信息
                                sj.add(String.valueOf(messageUser.getUserId()));
                                continue;
                            }
                            DingdingTodoInfo dingdingTodoInfo = new DingdingTodoInfo();
                            // 待办标题增加国家化
                            String title = DingdingCommonUtil.wrapContent(lang,toDoInfo.getTitle());
                            if(!WfUtils.isEmpty(title)) {
                                dingdingTodoInfo.setTitle(title);
                            }
                            String content = DingdingCommonUtil.wrapContent(lang,toDoInfo.getContent());
                            if (!WfUtils.isEmpty(content)){
                                dingdingTodoInfo.setContent(content);
                            }
                            // Stays the empty string on the new API path, because the starter
                            // lookup is skipped there.
                            dingdingTodoInfo.setOriginatorUserId(startUserOpenId);
                            dingdingTodoInfo.setUserId(openId);
                            dingdingTodoInfo.setTodoUrl(toDoInfo.getUrl());
                            dingdingTodoInfo.setTodoType(DingdingTodoOperateType.CREATE.getNumber());
                            boolean isHasTpl = false;
                            if (!isNewDingDingApi){
                                // When the map says a template exists, its stored id, name and
                                // description are reused. Otherwise a "tplcode" is passed only if
                                // non-blank, and the entity name supplies the name and the "%s
                                // template" description.
                                isHasTpl = tplMap.getBoolean("ishastpl");
                                if (isHasTpl) {
                                    dingdingTodoInfo.setHasDingTpl(isHasTpl);
                                    dingdingTodoInfo.setTplProcessCode(tplMap.getString("tplid"));
                                    dingdingTodoInfo.setTplName(tplMap.getString("tplname"));
                                    dingdingTodoInfo.setTplDescription(tplMap.getString("tpldescription"));
                                } else {
                                    if (StringUtils.isNotBlank(tplMap.getString("tplcode"))){
                                        dingdingTodoInfo.setTplProcessCode(tplMap.getString("tplcode"));
                                    }
                                    dingdingTodoInfo.setHasDingTpl(isHasTpl);
                                    dingdingTodoInfo.setTplName(ctx.getEntityName());
                                    dingdingTodoInfo.setTplDescription(String.format(ResManager.loadKDString("%s审批模板","DingdingServiceHandler_1","bos-wf-engine"),ctx.getEntityName()));
                                }
                            }

                            if (StringUtils.isNotBlank(dingProcessInstanceId)){
                                dingdingTodoInfo.setProcessInstanceId(dingProcessInstanceId);
                            }else {
                                String instanceUrl = MessageServiceUtil.buildWebPageUrlForMyInitiation(ctx.getProcessInstanceId());
                                dingdingTodoInfo.setInstanceUrl(MessageServiceUtil.getReplacedUrl(instanceUrl, TYPE));
                            }
                            // This flag also selects the later dealToDo and deleteToDo behaviour,
                            // because it is stored with the record and read back as "type".
                            dingdingTodoInfo.setType(isNewDingDingApi?"1":"0");//"0"插入旧待办，1插入新待办
                            // 调用WebAPI--CreatTodo
                            IMessageService service = ServiceFactory.getService(IMessageService.class);
                            // A separate service call is made for each recipient; each result map
                            // is checked before the next recipient is sent.
                            Map<String, Object> resultMap = service.dingdingTodo(dingdingTodoInfo);
                            // Only on the old API without a template is the result handed to
                            // saveDingTpl together with the sent info.
                            if (!isHasTpl && StringUtils.equals("0", dingdingTodoInfo.getType())){
                                DingdingCommonUtil.saveDingTpl(ctx,dingdingTodoInfo, resultMap);
                            }
                            // 记录钉钉待办信息
                            DingdingCommonUtil.saveDingTodo(ctx.getProcessInstanceId(), toDoInfo.getTaskId(), messageUser.getUserId(), dingdingTodoInfo, resultMap);
                            // Success is only the string "0" under "code". If the map has an
                            // "errcode", the map itself becomes the error; otherwise the formatted
                            // send error is used. In both cases the loop stops, and the remaining
                            // recipients in this group are not sent.
                            if (resultMap == null || resultMap.get("code") == null || !"0".equals(resultMap.get("code"))) {
                                if (resultMap != null && null != resultMap.get("errcode")) {

                                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                                            resultMap);
                                }
                                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                                        String.format(TodoErrorCodeEnum.DINGDING_SEND_MSG_ERROR.getDesc(), resultMap));
                            }
                        }
                        // Thrown after the sends to the other recipients have already been made,
                        // so a group where some users lack open ids is reported as failed even
                        // though those users got their to-dos.
                        errorInfo = sj.toString();
                        if (StringUtils.isNotBlank(errorInfo)) {
                            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                                    String.format(TodoErrorCodeEnum.DINGDING_OPENID_IS_NULL_MORE_USER.getDesc(), errorInfo,WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                        }
                    logger.info("DingdingServiceHandler--createToDo success");
                }
            }
        }catch (WFMessageServiceException e){
            // Exceptions this method threw itself are logged, counted and rethrown as they are;
            // any other exception is logged, counted and wrapped with the Dingding error code.
            logger.info("DingdingServiceHandler--CreateToDoFail:" +e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * @param ctx    消息上下文
     * @param info   待办
     */
    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        // Marks every stored, non-canceled Dingding to-do for this task as done. The records are
        // read through getDingTaskList, and a single service call is made per record.
        try {
            JSONArray dingTaskList = getDingTaskList(info);
            if (dingTaskList.isEmpty()) {
                logger.info( "DingdingServiceHandler--dealToDo--钉钉任务task和实例ID为空 " );
                return;
            }
            // If any record was created through the custom API, the whole list goes to that path
            // instead of the calls below.
            boolean hasCustomType = DingdingCommonUtil.hasCustomTypeRecord(dingTaskList);
            if (hasCustomType){
                this.dealToDoByCustomApi(ctx,info,dingTaskList);
                return;
            }
            List<MessageUser> users = DingdingCommonUtil.getOpenIds(info.getUserIds(), DINGDINGTYPEID);
            // Every call uses the open id of the first user found, or "0" when getOpenIds returns
            // no users.
            String userid = "0";
            if (users.size()>0){
                userid = users.get(0).getOpenId();
            }
            /**
             * 统计处理成功的任务id，
             * 待全部处理完标记已办标志
             */
            List<String> successTaskIds = new ArrayList<>(dingTaskList.size());

            // Each record supplies its own task id, process instance id and old/new type, so
            // records of both types can be handled in one pass.
            for (int i = 0; i <dingTaskList.size() ; i++) {
                Long dingTaskId = dingTaskList.getJSONObject(i).getLong("taskid");
                String type = dingTaskList.getJSONObject(i).getString("type");
                String processInstanceId = dingTaskList.getJSONObject(i).getString("processinstanceid");
                DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                todoInfo.setProcessInstanceId(processInstanceId);
                todoInfo.setTaskId(dingTaskId);
                todoInfo.setTodoType(DingdingTodoOperateType.DEAL.getNumber());
                todoInfo.setUserId(userid);
                todoInfo.setType(type);//"0"旧待办；1新待办
                IMessageService service = ServiceFactory.getService(IMessageService.class);
                Map<String, Object> resultMap = service.dingdingTodo(todoInfo);
                // The first non-"0" result throws, so later records are not sent. updateDingTodo
                // is then never reached, and even the records that succeeded are not marked.
                if (resultMap == null || resultMap.get("code") == null || !resultMap.get("code").equals("0")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            EXCEPTIONDESCRIPTION + resultMap);
                }
                successTaskIds.add(String.valueOf(dingTaskId));
            }
            // Runs only after every record succeeded, and marks them all in one update.
            DingdingCommonUtil.updateDingTodo(successTaskIds);
            logger.info("DingdingServiceHandler--dealToDo success");
        }catch (WFMessageServiceException e){
            // Same handling as createToDo: WFMessageServiceException is logged, counted and
            // rethrown, and anything else is logged, counted and wrapped.
            logger.info("DingdingServiceHandler--dealTodoFail:" +e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * @param ctx    消息上下文
     * @param info   待办
     */
    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        // Works like dealToDo, but sends the DELETE operation and marks the records "canceled".
        // Because getDingTaskList skips records that are already canceled, a second call for the
        // same task finds nothing and returns early.
        try {
            logger.info("DingdingServiceHandler-- delete todo info:"+info);
            JSONArray dingTaskList = getDingTaskList(info);
            if (dingTaskList.isEmpty()) {
                logger.info( "DingdingServiceHandler--dealToDo--钉钉任务task和实例ID为空 " );
                return;
            }
            boolean hasCustomType = DingdingCommonUtil.hasCustomTypeRecord(dingTaskList);
            if (hasCustomType){
                this.deleteToDoByCustomApi(ctx,info,dingTaskList);
                return;
            }
            List<MessageUser> users = DingdingCommonUtil.getOpenIds(info.getUserIds(), DINGDINGTYPEID);
            String userid = "0";
            if (users.size()>0){
                userid = users.get(0).getOpenId();
            }
            /**
             * 统计处理成功的任务id，
             * 待全部处理完标记取消标志
             */
            List<String> successTaskIds = new ArrayList<>(dingTaskList.size());

            for (int i = 0; i <dingTaskList.size() ; i++) {
                Long dingTaskId = dingTaskList.getJSONObject(i).getLong("taskid");
                String processInstanceId = dingTaskList.getJSONObject(i).getString("processinstanceid");
                String type = dingTaskList.getJSONObject(i).getString("type");
                DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                todoInfo.setProcessInstanceId(processInstanceId);
                todoInfo.setTaskId(dingTaskId);
                todoInfo.setTodoType(DingdingTodoOperateType.DELETE.getNumber());
                todoInfo.setUserId(userid);
                todoInfo.setType(type);//"0"旧待办；1新待办
                IMessageService service = ServiceFactory.getService(IMessageService.class);
                Map<String, Object> resultMap = service.dingdingTodo(todoInfo);
                if (resultMap == null || resultMap.get("code") == null || !resultMap.get("code").equals("0")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            EXCEPTIONDESCRIPTION + resultMap);
                }
                successTaskIds.add(String.valueOf(dingTaskId));
            }
            // Runs only when every record's call returned code "0".
            DingdingCommonUtil.updateDingTodo(successTaskIds,"canceled");
            logger.info("DingdingServiceHandler--deleteToDo success");
        }catch (WFMessageServiceException e){
            logger.info("DingdingServiceHandler--deleteTodoFail:" +e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * 发送消息
     *
     * @param ctx    消息上下文
     * @param message 消息内容
     */
    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        try {
            // The base class step runs first. Unlike the to-do methods, a failure here is not
            // counted with WfSurveillanceUtil.
            super.sendMessage(ctx, message);
            List<Long> originUserIds = getMessageUserIds(message);
            //根据userIds获取macType为dingding的openIds
            List<MessageUser> messageUsers = getMessageUser(message);
            if (messageUsers.isEmpty()) {
                logger.info(String.format("content: %s, userIds not have openIds, and stop send message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), String.format(TodoErrorCodeEnum.DINGDING_OPENID_IS_NULL_MORE_USER.getDesc(), getFailMessageUserIds(originUserIds),
                        WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }else {
                //重新build message消息
                List<MessageInfo> messages = rebuildMessageInfos(message);
                // A rebuilt message set with no content is rejected before anything is sent.
                if (MessageUtils.isBlankMessage(messages)) {
                    logger.info("DingdingServiceHandler-- messagecontent is blank");
                    throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
                }

                // The users who do have open ids are sent to first.
                sendServiceMessage(messages, messageUsers, true);

                // After sending, any original users that have no open id are reported as an error,
                // so partly delivered messages still end in an exception.
                String validateMsg = validateMessageUsers(originUserIds, messageUsers);
                if (StringUtils.isNotEmpty(validateMsg)) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            String.format(TodoErrorCodeEnum.DINGDING_OPENID_IS_NULL_MORE_USER.getDesc(),
                                    validateMsg, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                }
            }

        }catch (WFMessageServiceException e){
            // Exceptions this method threw itself are rethrown after a debug log. Other exceptions
            // are wrapped with their stack trace as the message and no cause.
            logger.debug(e.getMessage());
            throw e;
        }catch (Exception e){
            throw new WFMessageServiceException(null,WFErrorCode.dingdingMsgError(),WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Returns false when any of the corp id, agent id, app key or app secret is empty, and true
     * only when all four are present.
     */
    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        String corpId = msgChannelInfo.getCorpid();
        String agentId = msgChannelInfo.getAgentid();
        String appKey = msgChannelInfo.getAppkey();
        String appSecret = msgChannelInfo.getAppsecret();
        if(WfUtils.isEmpty(corpId) || WfUtils.isEmpty(agentId) || WfUtils.isEmpty(appKey) || WfUtils.isEmpty(appSecret)) {
            return false;
        }
        return true;
    }

    /**
     * Sends one message to the given users. When the configuration selects custom tasks it uses
     * the custom API; otherwise it builds a DingdingMessageInfo and returns the raw result map of
     * the web API without checking it.
     */
    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        if (DingdingCommonUtil.isCustomTasksFromConfig()){
            return this.postMessageByCustomApi(messageInfo,messageUsers);
        }
        //组装WebAPI发送内容
        DingdingMessageInfo dingdingMessageInfo = buildDingdingMessageInfo(messageInfo, messageUsers);
        // 调用WebAPI--CreatMessage
        IMessageService service = ServiceFactory.getService(IMessageService.class);
        // The caller must read the result map to tell success from failure.
        return service.dingdingMessage(dingdingMessageInfo);
    }

    /**
     * Hands both arguments to DingdingCommonUtil and returns its result map unchanged.
     */
    private Map<String, Object> postMessageByCustomApi(MessageInfo messageInfo,List<MessageUser> messageUsers){

        return DingdingCommonUtil.sendMessageByCustomApi(messageInfo,messageUsers);
    }

    /**
     * Joins the users' open ids with commas and no trailing comma. For example, open ids "a", "b"
     * and "c" give "a,b,c", and an empty list gives "".
     */
    private DingdingMessageInfo buildDingdingMessageInfo(MessageInfo message, List<MessageUser> messageUsers) {
        StringBuilder dingUserIds = new StringBuilder();
        for (int i = 0; i < messageUsers.size(); i++) {
            MessageUser user=messageUsers.get(i);
            if (i == messageUsers.size() - 1) {
                dingUserIds.append(user.getOpenId());
            } else {
                dingUserIds.append(user.getOpenId()).append(',');
            }
        }
        DingdingMessageInfo messageInfo = new DingdingMessageInfo();
        messageInfo.setContent(message.getContent());
        messageInfo.setUserIds(dingUserIds.toString());
        // A non-blank mobile URL turns the message into a link message that carries that URL and
        // the title and opens in Dingding; otherwise only the plain content is sent.
        if(StringUtils.isBlank(message.getMobContentUrl())){
            messageInfo.setLinkMsg(false);
        } else{
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
            messageInfo.setOpenInDing(true);
        }
        messageInfo.setMessageType(DingdingMsgOperateType.CREATE.getNumber());
        return messageInfo;
    }

    /**
     * 获取需要处理的任务列表
     * */
    private JSONArray getDingTaskList(ToDoInfo info) {
        DynamicObjectCollection objist = DingdingCommonUtil.getDingTodoInfoObj(info);
        JSONArray array = new JSONArray();
        // A null or empty result gives an empty array, which dealToDo and deleteToDo treat as
        // nothing to do.
        if (null!=objist && !ObjectUtils.isEmpty(objist)) {
            for (int i = 0; i < objist.size(); i++) {
                String todostate = objist.get(i).getString("todostate");
                // Records whose state is "canceled" are left out, so deleted to-dos are never
                // dealt with or deleted again.
                if (!StringUtils.equals("canceled",todostate)){
                    JSONObject map = new JSONObject();
                    // The task id is stored as a string here and read back with getLong by the
                    // callers. For example, "123" becomes 123L.
                    map.put("taskid", objist.get(i).getString("dtodoid"));
                    map.put("processinstanceid", objist.get(i).getString("dprocinstid"));
                    map.put("type", objist.get(i).getString("type"));
                    array.add(map);
                }
            }
        }
        return array;
    }

    /**
     *更新已办状态
     * @param ctx
     * @param proceInstanceId
     */
    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Passes the context and the instance id straight to
        // DingdingCommonUtil.updateProcessInstanceState; deleteProcessInstance makes the same
        // call.
        DingdingCommonUtil.updateProcessInstanceState(ctx,proceInstanceId);
    }

    /**
     * 更新已办状态
     * @param ctx
     * @param proceInstanceId
     */
    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Same update as completeProcessInstance; both events lead to the same state change.
        DingdingCommonUtil.updateProcessInstanceState(ctx,proceInstanceId);
    }

    /**
     * Wraps the custom create call with the same error handling as createToDo.
     * WFMessageServiceException is counted and rethrown, and other exceptions are counted and
     * wrapped.
     */
    private void createToDoByCustomApi(MessageContext ctx, ToDoInfo info) {
        try{
            DingdingCommonUtil.createToDoByCustomApi(ctx,info);
        }catch (WFMessageServiceException e){
            logger.info("DingdingServiceHandler--createToDoByCustomApiFail:" +e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * Passes the already filtered task list to the custom deal call; ctx is not used. Errors are
     * counted and rethrown or wrapped in the same way.
     */
    private void dealToDoByCustomApi(MessageContext ctx, ToDoInfo info, JSONArray dingTaskList){
        try{
            DingdingCommonUtil.dealToDoByCustomApi(info, dingTaskList);
        }catch (WFMessageServiceException e){
            logger.info("DingdingServiceHandler--dealToDoByCustomApiFail:" +e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * Passes the already filtered task list to the custom delete call; ctx is not used. Errors are
     * counted and rethrown or wrapped in the same way.
     */
    private void deleteToDoByCustomApi(MessageContext ctx, ToDoInfo info, JSONArray dingTaskList){
        try{
            DingdingCommonUtil.deleteToDoByCustomApi(info, dingTaskList);
        }catch (WFMessageServiceException e){
            logger.info("DingdingServiceHandler--deleteToDoByCustomApiFail:" +e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }
}
