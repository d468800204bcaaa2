package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * <pre>
 * 消息服务
 * 提供ToDo的相关操作以及消息通知的服务。
 * </pre>
 */
public interface MessageService {

    /**
     * 获取所有注册的消息服务配置
     *
     * @return List<MessageServiceConfig> 消息服务配置列表
     */
    public List<MessageServiceConfig> getMessageServiceConfigs();

    /**
     * 创建审批单的ToDo
     *
     * @param billId
     */
    public void createToDo(Long billId);

    /**
     * 创建审批单的ToDo
     *
     * @param billId
     * @param userIds ToDo的接收人
     */
    public void createToDo(Long billId, List<Long> userIds);

    /**
     * 创建转办Todo
     *
     * @param billId
     */
    public void createTransferToDo(Long billId);

    /**
     * 创建特定转办人的ToDo
     *
     * @param billId
     * @param userIds 转办人
     */
    public void createTransferToDo(Long billId, List<Long> userIds);

    /**
     * 撤回转办时为原审核人添加新ToDo
     *
     * @param billId
     * @param userIds
     */
    public void createWithdrawTransferToDo(Long billId, List<Long> userIds);

    /**
     * 创建加签的ToDo
     *
     * @param billId
     * @param userIds ToDo的接收人
     */
    public void createCoordinateToDo(Long billId, List<Long> userIds);

    /**
     * 创建单据的ToDo
     *
     * @param task
     */
    public void createToDo(TaskEntity task);

    /**
     * 处理单据的ToDo (并通知消息中心)
     *
     * @param taskInfo 任务信息
     * @param userId   去除ToDo的用户
     * @param isCreate ToDo是否是创建
     * @param isBatch  操作是否是批量（true-代表来自流程管理中心的批量变更,false-不是来自流程管理中心的批量变更）
     * @param isNotify 是否通知消息中心
     */
    public void dealToDo(TaskInfo taskInfo, Long userId, boolean isCreate, boolean isBatch, boolean isNotify);

    /**
     * Overload of dealToDo without the isNotify flag.
     */
    public void dealToDo(TaskInfo taskInfo, Long userId, boolean isCreate, boolean isBatch);

    /**
     * 处理单据的ToDo (并通知消息中心)
     *
     * @param taskInfo 任务信息
     * @param userId   去除ToDo的用户
     * @param isCreate ToDo是否是创建
     */
    public void dealToDo(TaskInfo taskInfo, Long userId, boolean isCreate);

    /**
     * 处理单据的ToDo(并通知消息中心)
     *
     * @param tasks    任务todo待处理
     * @param isCreate ToDo是否是创建
     */
    public void batchDealToDo(List<TaskEntity> tasks, Long userId, boolean isCreate);

    /**
     * 删除单据的ToDo
     *
     * @param billId  单据ID
     * @param userIds 要删除ToDo的用户集合
     */
    public void deleteToDo(Long billId, List<Long> userIds);

    /**
     * 删除单据的ToDo
     *
     * @param billId     单据ID
     * @param userIds    要删除ToDo的用户集合
     * @param toDoType   要删除的待办类型类型
     * @param properties 要删除的待办类型的参数
     */
    public void deleteToDo(Long billId, List<Long> userIds, String toDoType, Map<String, Object> properties);

    /**
     * 加签结束时处理待办处理记录
     *
     * @param billId  单据Id
     * @param userIds 要处理的用户集合
     */
    public void dealCoordinateRecordToDo(Long billId, List<Long> userIds);

    /**
     * 删除ToDO
     *
     * @param billId         单据ID
     * @param userIds        要删除ToDo的用户集合
     * @param isBatchDeleted 是否批量删除
     * @param deleteDealTodo 是否删除处理后的消息
     */
    public void deleteToDo(Long billId, List<Long> userIds, boolean isBatchDeleted, boolean deleteDealTodo);

    /**
     * 删除已处理的ToDO
     *
     * @param billId         单据ID
     * @param userIds        要删除ToDo的用户集合
     * @param isBatchDeleted 是否批量删除
     */
    public void deleteToDo(Long billId, List<Long> userIds, boolean isBatchDeleted);

    /**
     * 删除已处理的待办并创建新的待办
     *
     * @param billId
     */
    public void deleteDealToDoAndCreateToDo(Long billId);

    /**
     * 发送自定义ctx消息
     *
     * @param ctx
     * @param messageInfo
     */
    public void sendMessage(MessageContext ctx, MessageInfo messageInfo);

    /**
     * 按照节点配置的单据状态推送消息
     *
     * @param execution
     * @param notifyType
     * @param userTaskConfigurations
     * @param notifyDealUserNode
     */
    public void sendMessageForNode(DelegateExecution execution, String notifyType, List<MessageSendModel> userTaskConfigurations, String notifyDealUserNode);

    /**
     * Counterpart of the execution-based sendMessageForNode that starts from a task entity
     * instead. Here the last argument is modifyToDoUser rather than notifyDealUserNode.
     */
    public void sendMessageForNode(TaskEntity taskEntity, String notifyType, List<MessageSendModel> userTaskConfigurations, String modifyToDoUser);

    /**
     * 初始化消息服务
     */
    public void init();

    /**
     * 消息服务中绑定的类型ID
     *
     * @param entityId
     * @return
     */
    public String getDefaultNotifyType(String entityId);

    /**
     * 消息服务使用的hashtag(用于服务注册)
     *
     * @return
     */
    public String getHashTag();

    /**
     * 获取资源中配置信息
     */
    String getCacheConfigValue(String key, String applicationId, String defaultLocale, String defaultValue);

    /**
     * 删除流程实例下的用户消息
     *
     * @param processInstanceId
     */
    public void deleteProcessIntacne(Long processInstanceId);

    /**
     * 清除指流程下实例下消息
     *
     * @param processInstanceId 流程实例Id
     * @param messageType       消息类型对应实现类
     */
    public void sendProcessInstanceAsync(Long processInstanceId, String messageType);

    /**
     * Unlike createCoordinateToDo(Long, List), this overload takes no bill id. It takes the
     * current user, the interested users and a localized title.
     */
    public void createCoordinateToDo(Long currentUserId, List<Long> interestedUserIds, LocaleString coordinateTaskTitle);

    /**
     * Builds localized message text from a bill object and a string-keyed configuration.
     */
    public ILocaleString calcMessageTemplate(DynamicObject billObj, Map<String, String> config);

    /**
     * Handles messages for the listed users within one process instance. Here the instance id is a
     * String, while other methods take a Long. isAgree is a boxed Boolean, so the type admits
     * null.
     */
    public void dealMessage(List<Long> userIdList, String processInstanceId, Long currentUserId, Boolean isAgree);
}
