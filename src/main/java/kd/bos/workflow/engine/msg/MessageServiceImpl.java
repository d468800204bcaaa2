/*
 * Implements MessageService on top of the workflow engine. To-do creation, handling and deletion
 * are wrapped in commands, and process-instance events are pushed to channel handlers. execute
 * runs each command inside the current command context, or through the default engine's command
 * executor, and throws WFException when the engine is not initialized. getService builds a channel
 * handler by reflection on first use and caches it in handlers under the trimmed channel code;
 * init empties that cache. getMessageServiceConfigs lists the standard channels first and then the
 * msg_channel rows whose codes are new. Both getDefaultNotifyType and notifyProcessInstance
 * consider only the configs marked available.
 */
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMessageService;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.cmd.CoordinateRecordToDoCmd;
import kd.bos.workflow.engine.msg.cmd.CreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DealMessageCmd;
import kd.bos.workflow.engine.msg.cmd.DealToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteToDoCmd;
import kd.bos.workflow.engine.msg.cmd.MessageScheduleHelper;
import kd.bos.workflow.engine.msg.cmd.SendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.handler.StandardChannel;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFException;

/**
 * 消息服务：待办的创建、处理、删除经命令交给渠道作业，消息经消息作业发往各渠道。
 * 渠道处理器按渠道编码取：渠道设置了处理器类时用它，否则用标准渠道的处理器。
 */
public class MessageServiceImpl implements MessageService {

    private static final Log logger = LogFactory.getLog(MessageServiceImpl.class);

    /**
     * This message type is passed to CreateToDoCmd for withdrawn transfers and is a literal string
     * rather than a MessageTypeEnum value.
     */
    private static final String WITHDRAW_TRANSFER = "withdrawTansferTask";

    /**
     * Only handlers that were built successfully are stored here. A ConcurrentHashMap lets
     * getService run from several threads at once; two threads that miss together each build a
     * handler, and the later put is the one kept.
     */
    private final Map<String, AbstractMessageServiceHandler> handlers = new ConcurrentHashMap<>();

    public MessageServiceImpl() {
        init();
    }

    @Override
    public void init() {
        // After clearing, every handler is rebuilt on the next getService call, so it picks up the
        // current channel settings.
        handlers.clear();
    }

    /**
     * 标准渠道及平台登记的其他渠道；消息中心总是可用，其余渠道在平台启用时可用
     */
    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        List<MessageServiceConfig> configs = new ArrayList<>();
        // numbers tracks the codes already added. A msg_channel row with a standard channel's
        // code, or with a code an earlier row already used, is skipped, so the first entry for a
        // code wins.
        Set<String> numbers = new LinkedHashSet<>();
        for (StandardChannel channel : StandardChannel.values()) {
            numbers.add(channel.getNumber());
            configs.add(buildConfig(channel.getNumber(), new LocaleString(channel.getName()), channel.getHandlerClass().getName()));
        }
        // A null filter array reads every msg_channel row.
        for (DynamicObject row : QueryServiceHelper.query("msg_channel", "number,name,serviceclass", null)) {
            String number = row.getString("number");
            if (WfUtils.isNotEmpty(number) && numbers.add(number)) {
                configs.add(buildConfig(number, new LocaleString(row.getString("name")), row.getString("serviceclass")));
            }
        }
        return configs;
    }

    private MessageServiceConfig buildConfig(String number, ILocaleString name, String serviceClass) {
        // A non-blank handler class in the channel cache, trimmed, overrides the class name passed
        // in.
        MsgChannelInfo channelInfo = MsgServiceCache.getMsgChannel(number);
        if (channelInfo != null && WfUtils.isNotEmpty(channelInfo.getServiceclass())) {
            serviceClass = channelInfo.getServiceclass().trim();
        }
        // The message center is always available; any other channel is available only when the
        // channel cache holds an entry for it. For example, a msg_channel row that has no cache
        // entry is listed but marked unavailable.
        boolean avaliable = StandardChannel.MCENTER.getNumber().equals(number) || channelInfo != null;
        return new MessageServiceConfig(number, number, name, serviceClass, avaliable);
    }

    /**
     * 渠道的处理器；渠道未知或处理器类不存在时为 null
     */
    public AbstractMessageServiceHandler getService(String channel) {
        if (WfUtils.isEmpty(channel)) {
            return null;
        }
        // Trimming lets " email" and "email" share one cache entry.
        String key = channel.trim();
        AbstractMessageServiceHandler handler = handlers.get(key);
        if (handler != null) {
            return handler;
        }
        String className = null;
        MsgChannelInfo channelInfo = MsgServiceCache.getMsgChannel(key);
        if (channelInfo != null && WfUtils.isNotEmpty(channelInfo.getServiceclass())) {
            className = channelInfo.getServiceclass().trim();
            // A class name stored with a file suffix is cut back to a loadable name; for example,
            // "a.b.Handler.java" becomes "a.b.Handler".
            if (className.endsWith(".java")) {
                className = className.substring(0, className.length() - ".java".length());
            }
        } else {
            // The standard channel's handler is used only when the channel cache has no handler
            // class for this code.
            StandardChannel standardChannel = StandardChannel.getStandardChannel(key);
            if (standardChannel != null) {
                className = standardChannel.getHandlerClass().getName();
            }
        }
        if (className == null) {
            logger.debug(String.format("message channel[%s] has no service handler", key));
            return null;
        }
        try {
            // This requires a no-argument constructor the caller can access. A missing or
            // inaccessible class or constructor, or a class that is not an
            // AbstractMessageServiceHandler, is logged and yields null. Nothing is cached in that
            // case, so the next call tries again.
            handler = (AbstractMessageServiceHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            logger.error(String.format("create service handler[%s] of channel[%s] failed: %s", className, key, e.getMessage()));
            return null;
        }
        // Attaches the config whose service key matches the code case-insensitively; with no match
        // the handler gets no config. Each new handler re-reads every msg_channel row here.
        for (MessageServiceConfig config : getMessageServiceConfigs()) {
            if (config.getServiceKey().equalsIgnoreCase(key)) {
                handler.setConfig(config);
                break;
            }
        }
        handlers.put(key, handler);
        return handler;
    }

    @Override
    public void createToDo(Long billId) {
        execute(new CreateToDoCmd(billId, null, true));
    }

    @Override
    public void createToDo(Long billId, List<Long> userIds) {
        execute(new CreateToDoCmd(billId, null, true, null, userIds));
    }

    @Override
    public void createTransferToDo(Long billId) {
        execute(new CreateToDoCmd(billId, null, true, MessageTypeEnum.TRANSFER.getNumber()));
    }

    @Override
    public void createTransferToDo(Long billId, List<Long> userIds) {
        execute(new CreateToDoCmd(billId, null, true, MessageTypeEnum.TRANSFER.getNumber(), userIds));
    }

    @Override
    public void createWithdrawTransferToDo(Long billId, List<Long> userIds) {
        execute(new CreateToDoCmd(billId, null, true, WITHDRAW_TRANSFER, userIds));
    }

    @Override
    public void createCoordinateToDo(Long billId, List<Long> userIds) {
        execute(new CreateToDoCmd(billId, null, true, MessageTypeEnum.COORDINATE.getNumber(), userIds));
    }

    @Override
    public void createToDo(TaskEntity task) {
        // The entity is passed along with its id, so the command is given the already loaded task
        // as well as its id.
        execute(new CreateToDoCmd(task.getId(), task, true));
    }

    /**
     * 不通知时不处理；刚创建的待办与批量操作只经作业异步处理，以免先于创建送达渠道
     */
    @Override
    public void dealToDo(TaskInfo taskInfo, Long userId, boolean isCreate, boolean isBatch, boolean isNotify) {
        // With notification off, or with no task, the call returns without running any command.
        if (!isNotify || taskInfo == null) {
            return;
        }
        // isCreate and isBatch are merged into one argument; for example, isCreate false with
        // isBatch true passes true.
        execute(new DealToDoCmd(taskInfo, userId, isCreate || isBatch, true));
    }

    @Override
    public void dealToDo(TaskInfo taskInfo, Long userId, boolean isCreate, boolean isBatch) {
        dealToDo(taskInfo, userId, isCreate, isBatch, true);
    }

    @Override
    public void dealToDo(TaskInfo taskInfo, Long userId, boolean isCreate) {
        dealToDo(taskInfo, userId, isCreate, false, true);
    }

    @Override
    public void batchDealToDo(List<TaskEntity> tasks, Long userId, boolean isCreate) {
        // A null or empty task list runs no command.
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        execute(new DealToDoCmd(tasks, userId, true, true));
    }

    /**
     * 未给接收人时删除任务全部参与人的待办
     */
    @Override
    public void deleteToDo(Long billId, List<Long> userIds) {
        // When no user list is given, getToDoUsers falls back to the task's participants; if that
        // also finds nobody, no command is run.
        List<Long> users = getToDoUsers(billId, userIds);
        if (!users.isEmpty()) {
            execute(new DeleteToDoCmd(billId, users, true, true));
        }
    }

    @Override
    public void deleteToDo(Long billId, List<Long> userIds, String toDoType, Map<String, Object> properties) {
        List<Long> users = getToDoUsers(billId, userIds);
        if (!users.isEmpty()) {
            execute(new DeleteToDoCmd(billId, users, true, toDoType, properties));
        }
    }

    @Override
    public void dealCoordinateRecordToDo(Long billId, List<Long> userIds) {
        // Unlike deleteToDo, this never falls back to the task's participants, so an empty user
        // list does nothing.
        if (userIds != null && !userIds.isEmpty()) {
            execute(new CoordinateRecordToDoCmd(billId, userIds, true, true));
        }
    }

    @Override
    public void deleteToDo(Long billId, List<Long> userIds, boolean isBatchDeleted, boolean deleteDealTodo) {
        List<Long> users = getToDoUsers(billId, userIds);
        if (users.isEmpty()) {
            return;
        }
        // Both flags reach DeleteToDoCmd as entries in its property map, under the keys
        // isBatchDeleted and deleteDealTodo.
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("isBatchDeleted", isBatchDeleted);
        params.put("deleteDealTodo", deleteDealTodo);
        execute(new DeleteToDoCmd(billId, users, true, null, params));
    }

    @Override
    public void deleteToDo(Long billId, List<Long> userIds, boolean isBatchDeleted) {
        deleteToDo(billId, userIds, isBatchDeleted, false);
    }

    /**
     * 删除参与人已处理的待办；任务仍在运行时重新给参与人创建待办：
     * 删除与创建在同一个待办作业中（DELETEANDCREATE）先删后建，新待办不会被随后的删除删掉
     */
    @Override
    public void deleteDealToDoAndCreateToDo(Long billId) {
        // If a wf_task row still exists, one DeleteAndCreateToDoCmd covers both steps. Otherwise
        // only a delete is issued for the participants that getToDoUsers finds, runtime first and
        // then history.
        if (QueryServiceHelper.exists("wf_task", billId)) {
            execute(new DeleteAndCreateToDoCmd(billId));
            return;
        }
        List<Long> users = getToDoUsers(billId, null);
        if (!users.isEmpty()) {
            execute(new DeleteToDoCmd(billId, users, true, true));
        }
    }

    /**
     * 创建待办，待办状态为先删后建（DELETEANDCREATE）
     */
    private static final class DeleteAndCreateToDoCmd extends CreateToDoCmd {

        private static final long serialVersionUID = 1L;

        /**
         * The ids of the participants to notify come from loading the task, because no entity is
         * passed in.
         */
        DeleteAndCreateToDoCmd(Long taskId) {
            super(taskId, null, true);
        }

        @Override
        protected ToDoInfo buildModel(CommandContext commandContext, TaskEntity task, List<Long> oriUserIds) {
            // The model is built exactly as in CreateToDoCmd; only its state is replaced
            // afterwards.
            ToDoInfo model = super.buildModel(commandContext, task, oriUserIds);
            model.setState(ToDoInfo.State.DELETEANDCREATE);
            return model;
        }
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }
        // A null context is replaced by an empty MessageContext so that the scheduler always
        // receives one.
        MessageContext context = ctx == null ? new MessageContext() : ctx;
        execute(commandContext -> {
            // The single message is wrapped in a new ArrayList and handed to
            // MessageScheduleHelper.sendMessageAsync from inside a command.
            MessageScheduleHelper.sendMessageAsync(context, new ArrayList<>(Collections.singletonList(messageInfo)));
            return null;
        });
    }

    @Override
    public void sendMessageForNode(DelegateExecution execution, String notifyType, List<MessageSendModel> userTaskConfigurations,
            String notifyDealUserNode) {
        execute(new SendTextMessageForNodeCmd(execution, notifyType, userTaskConfigurations, notifyDealUserNode, true));
    }

    @Override
    public void sendMessageForNode(TaskEntity taskEntity, String notifyType, List<MessageSendModel> userTaskConfigurations,
            String modifyToDoUser) {
        execute(new SendTextMessageForNodeCmd(taskEntity, notifyType, userTaskConfigurations, modifyToDoUser, true));
    }

    /**
     * 节点类型（task、message、alarm…）默认发送的渠道：可用的全部渠道，逗号分隔；
     * 待办（task）不发往消息中心，消息中心的待办即任务本身
     */
    @Override
    public String getDefaultNotifyType(String entityId) {
        StringJoiner channels = new StringJoiner(",");
        // The node type is compared case-insensitively, so "TASK" counts as a task.
        boolean isTask = "task".equalsIgnoreCase(entityId);
        for (MessageServiceConfig config : getMessageServiceConfigs()) {
            // For example, if the message center and one other channel are available, "task"
            // yields only the other channel's code, while "message" yields both codes separated by
            // a comma.
            if (config.isAvaliable() && !(isTask && StandardChannel.MCENTER.getNumber().equals(config.getServiceKey()))) {
                channels.add(config.getServiceKey());
            }
        }
        return channels.toString();
    }

    @Override
    public String getHashTag() {
        IMessageService service = ServiceFactory.getService(IMessageService.class);
        // The hash tag is looked up per account, using the account id of the current request.
        return service.getHashTag(String.valueOf(RequestContext.get().getAccountId()));
    }

    /**
     * 渠道移动应用配置（JSON）中的取值：先取公众号（applicationId）下的配置，没有时取顶层配置；
     * 云之家等渠道的配置是公众号配置的数组，取编码（pubaccnumber）为所要公众号的那一项
     *
     * @param key 渠道编码
     * @param applicationId 配置项名
     * @param defaultLocale 公众号编码
     * @param defaultValue 单据实体编码
     */
    @Override
    public String getCacheConfigValue(String key, String applicationId, String defaultLocale, String defaultValue) {
        MsgChannelInfo channelInfo = MsgServiceCache.getMsgChannel(key);
        // A channel with no cache entry, or with a blank mobile app config, yields null.
        if (channelInfo == null || StringUtils.isBlank(channelInfo.getMobileappconfig())) {
            return null;
        }
        Object parsed = JSON.parse(channelInfo.getMobileappconfig().trim());
        // When the top-level JSON is an array, config becomes an empty object, so the last
        // fallback below returns null for array configs.
        JSONObject config = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        // For an object config, the sub-object stored under the defaultLocale key is the
        // public-account section.
        JSONObject pubacc = WfUtils.isNotEmpty(defaultLocale) && config.get(defaultLocale) instanceof JSONObject
                ? config.getJSONObject(defaultLocale) : null;
        if (parsed instanceof JSONArray && WfUtils.isNotEmpty(defaultLocale)) {
            // The loop does not stop at the first match, so with duplicate pubaccnumber entries
            // the last one is used.
            for (Object entry : (JSONArray) parsed) {
                if (entry instanceof JSONObject && defaultLocale.equalsIgnoreCase(((JSONObject) entry).getString("pubaccnumber"))) {
                    pubacc = (JSONObject) entry;
                }
            }
        }
        if (pubacc != null) {
            // Lookup order: pubacc[defaultValue][applicationId], then pubacc[applicationId], then
            // config[applicationId]. For example, with the config {"k":"1","p":{"k":"2"}},
            // defaultLocale "p" and applicationId "k", the result is "2".
            if (WfUtils.isNotEmpty(defaultValue) && pubacc.get(defaultValue) instanceof JSONObject
                    && pubacc.getJSONObject(defaultValue).containsKey(applicationId)) {
                return pubacc.getJSONObject(defaultValue).getString(applicationId);
            }
            if (pubacc.containsKey(applicationId)) {
                return pubacc.getString(applicationId);
            }
        }
        return config.getString(applicationId);
    }

    @Override
    public void deleteProcessIntacne(Long processInstanceId) {
        // "delete" matches neither the start nor the complete/end branch, so each handler's
        // deleteProcessInstance is called immediately.
        notifyProcessInstance(processInstanceId, "delete");
    }

    /**
     * 命令结束后通知各可用渠道流程实例的启动（start）、结束（complete、end）或删除（其他）
     */
    @Override
    public void sendProcessInstanceAsync(Long processInstanceId, String messageType) {
        CommandContext commandContext = Context.getCommandContext();
        // Outside a command, the channels are notified at once and on the current thread.
        if (commandContext == null) {
            notifyProcessInstance(processInstanceId, messageType);
            return;
        }
        // Inside a command, notification is deferred until the command context closes. The
        // listener name combines a fixed prefix with the message type.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("msg-procinst-" + messageType) {
            @Override
            public void closed(CommandContext commandContext) {
                notifyProcessInstance(processInstanceId, messageType);
            }
        });
    }

    private void notifyProcessInstance(Long processInstanceId, String messageType) {
        // One context is shared by all channels, and ciChannelNumber is overwritten before each
        // handler call, so a handler sees its own channel code.
        MessageContext ctx = new MessageContext();
        ctx.setProcessInstanceId(processInstanceId);
        for (MessageServiceConfig config : getMessageServiceConfigs()) {
            if (!config.isAvaliable()) {
                continue;
            }
            AbstractMessageServiceHandler handler = getService(config.getServiceKey());
            if (handler == null) {
                continue;
            }
            try {
                ctx.getParams().put("ciChannelNumber", config.getServiceKey());
                // The message type is compared case-insensitively; any value other than start,
                // complete or end leads to deleteProcessInstance.
                if ("start".equalsIgnoreCase(messageType)) {
                    handler.startProcessInstance(ctx, processInstanceId);
                } else if ("complete".equalsIgnoreCase(messageType) || "end".equalsIgnoreCase(messageType)) {
                    handler.completeProcessInstance(ctx, processInstanceId);
                } else {
                    handler.deleteProcessInstance(ctx, processInstanceId);
                }
            } catch (Exception e) {
                logger.error(String.format("notify process instance[%s] %s to channel[%s] failed: %s", processInstanceId, messageType,
                        config.getServiceKey(), WfUtils.getExceptionStacktrace(e)));
            }
        }
    }

    /**
     * 无任务的协办通知：以当前用户名义给关注人发送协办消息
     */
    @Override
    public void createCoordinateToDo(Long currentUserId, List<Long> interestedUserIds, LocaleString coordinateTaskTitle) {
        // Without interested users, nothing is sent.
        if (interestedUserIds == null || interestedUserIds.isEmpty()) {
            return;
        }
        MessageInfo info = new MessageInfo();
        info.setType("message");
        info.setTplScene(MessageTypeEnum.COORDINATE.getNumber());
        info.setBizType(MessageTypeEnum.COORDINATE.getNumber());
        info.setSenderId(currentUserId);
        // The recipient list is copied, so the caller's list is not shared with the message.
        info.setUserIds(new ArrayList<>(interestedUserIds));
        info.setMessageTitle(coordinateTaskTitle);
        info.setMessageContent(coordinateTaskTitle);
        // The notify type is the default for the "message" node type, which comes from
        // MessageServiceUtil.
        info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
        sendMessage(new MessageContext(), info);
    }

    @Override
    public ILocaleString calcMessageTemplate(DynamicObject billObj, Map<String, String> config) {
        return MessageTemplateCalculate.calcMessageTemplate(billObj, config);
    }

    /**
     * 将流程实例发给各用户的消息中心消息置为已处理
     */
    @Override
    public void dealMessage(List<Long> userIdList, String processInstanceId, Long currentUserId, Boolean isAgree) {
        // processInstanceId must be numeric: Long.valueOf below throws NumberFormatException
        // otherwise.
        if (userIdList == null || userIdList.isEmpty() || WfUtils.isEmpty(processInstanceId)) {
            return;
        }
        List<Long> messageIds = new ArrayList<>();
        // First all message ids of the process instance are collected; each user's receiver rows
        // are then filtered against them, which issues one query per user.
        for (DynamicObject row : QueryServiceHelper.query("wf_msg_message", "id",
                new QFilter[] { new QFilter("processinstanceid", "=", Long.valueOf(processInstanceId)) })) {
            messageIds.add(row.getLong("id"));
        }
        if (messageIds.isEmpty()) {
            return;
        }
        for (Long userId : userIdList) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("wf_msg_receiver", "messageid",
                    new QFilter[] { new QFilter("messageid", "in", messageIds), new QFilter("receiverid", "=", userId) })) {
                ids.add(row.getLong("messageid"));
            }
            if (!ids.isEmpty()) {
                // One DealMessageCmd runs per user that has received messages; users with no
                // receiver rows are skipped.
                execute(new DealMessageCmd(ids, null, userId, Boolean.FALSE));
            }
        }
    }

    /**
     * 给定接收人时用它们，否则取任务（运行时或历史）全部参与人
     */
    private List<Long> getToDoUsers(Long taskId, List<Long> userIds) {
        if (userIds != null && !userIds.isEmpty()) {
            // A non-empty list is returned itself, not a copy.
            return userIds;
        }
        Set<Long> users = new LinkedHashSet<>();
        QFilter[] filters = new QFilter[] { new QFilter("taskid", "=", taskId) };
        for (DynamicObject row : QueryServiceHelper.query("wf_participant", "userid", filters)) {
            users.add(row.getLong("userid"));
        }
        // History participants are read only when the runtime table has no rows for the task.
        if (users.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("wf_hiparticipant", "userid", filters)) {
                users.add(row.getLong("userid"));
            }
        }
        // Duplicate ids collapse in the set and the id 0 is removed; for example, runtime user ids
        // [5, 0, 5] give [5].
        users.remove(0L);
        return new ArrayList<>(users);
    }

    /**
     * 在当前命令中执行，没有命令上下文时由引擎的命令执行器执行
     */
    private <T> T execute(Command<T> command) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            // Running in the caller's command context makes the command part of that command
            // rather than a separate one.
            return command.execute(commandContext);
        }
        // Without a command context, an engine that is not initialized causes a WFException
        // instead of a command run.
        if (!ProcessEngines.isInitialized()) {
            throw new WFException("process engine is not initialized");
        }
        return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor().execute(command);
    }
}
