package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.CompleteTaskParam;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateParams;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 任务接口<br>
 * 提供对任务的操作
 * @see Task
 */
public interface TaskService {
    /**
     * 提交一个任务.<br>
     * <br>
     * 提交任务后那个任务的任务实例的结束时间就不为空.<br>
     * 任务的表单属性可以作为参数传入此方法，<br>
     * 任务的表单属性实际上代表了一个变量的集合，这个变量集合相当于启动一个流程实例时的变量集合.
     * 这些变量的作用范围为流程实例，他们将存放到流程范围的数据里(处于顶级execution).
     * @param taskId 任务ID
     * @param variables 变量集合,不能是null
     */
    public void complete(Long taskId, Long userId, Map<String, Object> variables);

    /**
     * Takes the same three arguments as complete but returns a String, so a caller switching from
     * complete gets a value back to read.
     */
    public String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables);
    /**
     * 配票审批-审批时允许修改关键字段
     * @param taskId
     * @return
     */
    public String updateBillAndComplete(Long taskId,Long userId, Map<String, Object> variables);

    /**
     * 创建一个任务实例查询.
     */
    public EntityQueryBuilder<TaskEntity> createTaskQuery();

    /**
     * 更新第三方业务关联的流程的审批意见
     * 
     * @param businessKey (mustn't null)
     * @param comment (mustn't null)
     */
    public void updateTrdRelatedProcComment(String businessKey, Comment comment);

    /**
     * 为流程实例或者指定的任务添加审批意见的注释.<br>
     * 如果任务ID不为null,那么将关联到该任务.当前已完成的任务不能添加注释<br>
     * 如果任务ID为null,流程实例ID不为null,那么将关联到流程实例.<br>
     * 流程实例必须是开始且没有结束的
     * @param userId 用户ID ，不能是null
     * @param taskId 任务ID, 可以是null (那么必须提供流程实例ID)
     * @param processInstanceId 流程实例ID, 如果任务ID不是null,那么可以是null
     * @param message 包含有审批意见.
     */
    public Comment addComment(Long taskId, Long processInstanceId, Long userId, String message, Map<String, Object> variables);

    /**
     * 获取全部的任务审批意见<br>
     * <ul>
     * <li>按时间降序排列
     * </ul>
     * @param taskId 任务ID，不能是null
     * @return
     */
    public List<CommentEntity> getTaskComments(Long taskId);

    /**
     * 根据当前节点，获取他后面所有的外部UserTask节点，带有审批人等信息
     * @param userTask
     * @return
     */
    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, String businessKey, Long entityNumber,
        Map<String, Object> variables);

    /**
     * This overload takes the task id as a String, unlike the Long task ids used across most of
     * this interface, so a caller holding a Long must convert it first.
     */
    public List<Map<String, Object>> getNextUserTaskNode(String taskId);

    /**
     * Takes a TaskInfo in place of the businessKey and entityNumber pair of the first overload.
     * The UserTask and variables arguments are shared with it.
     */
    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskInfo taskInfo,
        Map<String, Object> variables);

    /**
     * 计算任务列表中的每条数据，包括盘子列表中显示的数据，单据标题，盘子上显示的当前节点数据
     * @param pageSize
     * @param userIds
     * @return
     */
    public List<Map<String, Object>> queryTaskListData(int pageSize, String userIds);

    public List<Map<String, Object>> showBillInfo(Long taskId);

    /**
     * The first argument is an activity instance id, the same kind of id that
     * findTaskByActivityInstanceId takes, plus a String type.
     */
    public TaskInfo findTaskByIdAndType(Long activityInstanceId, String type);

    /**
     * 客户端用于根据流程实例的businesskey获取流程的第三方单据信息
     * 
     * @param processInstanceId
     * @param entityNumber kd-单据，多维表格
     * @return entityType earlyEntity - 前置(单据)，MapEntity - 多维表
     */
    public Map<String, String> getBillForTaskCenter(Long processInstanceId, String entityNumber);

    /**
     * 根据运行时ID查询其上两级运行时ID及多维表格控件ID
     * 
     * @param activityInstanceId
     * @return
     */
    public TaskInfo findTaskByActivityInstanceId(Long activityInstanceId);

    /**
     * 根据流程实例ID和单据标识，查询审批记录
     * 
     * @param procInstId
     * @param entityNumber
     * @return
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long procInstId, String entityNumber);
    
    /**
     * 根据流程实例ID和单据标识，查询审批记录
     * 
     * @param procInstId
     * @param entityNumber
     * @param activityId
     * @return
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long procInstId, String entityNumber, String activityId);
    
    /**
     * 
     * 根据流程实例ID和单据标识，查询审批记录
     * 
     * @param procInstId
     * @param entityNumber
     * @param activityId
     * @param includeCoordinate
     * @return
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long procInstId, String entityNumber, String activityId, Boolean includeCoordinate);
    
    /**
     * Returns the concrete ApprovalRecordItem list, not the IApprovalRecordGroup groups that the
     * queryApprovalRecord overloads return for the same procInstId and entityNumber pair.
     */
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long procInstId, String entityNumber);

    /**
     * 根据参数map查询审批记录
     * 
     * @param parameters 流程实例运行参数
     *            key bizModel 单据标识
     *            key businessKey 主单据内码
     *            key auditData 审批数据
     * @return
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(String mainBillEntityNumber, Long businessKey,
        Map<String, Object> parameters);

    /**
     * 根据第三方单据标识和内码，查询审批记录
     * 
     * @param thirdEntityNumber
     * @param thirdbillId
     * @return
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(String thirdEntityNumber, String thirdbillId,
        boolean viewRevokeRecord);
    /**
     * 根据单据类型和多个单据的主键批量查询审批记录
     * 单据类型与单据主键加一起必须唯一确定一个业务流程实例
     * 
     * @param businessKeyParams
     * @return
    */
    public Map<String, List<IApprovalRecord>> batchGetApprovalRecordByBusinessKey(List<String> businessKeyParams);

    /**
     * 根据第三方单据标识和内码，查询审批记录<br>
     * 该方法将防止单据的审批记录只包含撤销记录和审批记录，而缺失提交记录<br>
     * 通过传参进来的bizFlow的状态，来校验审批记录是否需要添加提交记录
     * @param thirdEntityNumber
     * @param thirdbillId
     * @param viewRevokeRecord
     * @param bizFlows
     * @return
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(String thirdEntityNumber, String thirdbillId,
            boolean viewRevokeRecord, List<HistoricProcessInstanceEntity> bizFlows);

    /**
     * pageNum and pageSize are primitive ints and cannot be null. userid is a single String, while
     * username is a List of Object, so the two are passed in different forms.
     */
    public DynamicObjectCollection getTaskCenterData(int pageNum, int pageSize, String type, String scope,
        String pendingType, String userid, String filter, List<Object> username, String order);

    /**
     * The order string travels beside the ProcessDataEntityQueryParams object, not inside it, so
     * it must be passed on each call.
     */
    public DynamicObjectCollection getTaskCenterDatas(ProcessDataEntityQueryParams queryParams, String order);

    /**
     * Returns a primitive long, so there is never a null count and callers can add counts together
     * without a null check.
     */
    public long getTaskCenterDataCount(ProcessDataEntityQueryParams queryParams, String username);

    public long getTaskCenterDataCount(String entitynumber, String type, String filter,
        String relatedType, List<Object> username);

    /**
     * Has the same five parameters as the getTaskCenterDataCount overload above. It is a separate
     * method under its own name, not an overload, so callers choose between them by name alone.
     */
    public long getTaskCenterUnionDataCount(String entitynumber, String type, String filter,
        String relatedType, List<Object> username);

    /**
     * 获取待办任务列表API，内部调用
     * @param pageNum
     * @param pageSize
     * @param type
     * @param userId
     * @param keyword
     * @param filters
     * @param order
     * @return
     */
    public DynamicObjectCollection getTasksDataForApi(int pageNum, int pageSize, String type,
        String userId, String keyword, List<Object> filters, String order);

    /**
     * 获取已办任务列表API，内部调用
     * @param pageNum
     * @param pageSize
     * @param type
     * @param userId
     * @param keyword
     * @param filters
     * @param order
     * @return
     */
    public DynamicObjectCollection getHistoryTasksDataForApi(int pageNum, int pageSize, String type,
        String userId, String keyword, List<Object> filters, String order);

    /**
     * A caller paging through results pairs this with getProcessDataCountForApi, which takes the
     * same ProcessDataEntityQueryParams type and returns a primitive long.
     */
    public DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams queryParams);

    public long getProcessDataCountForApi(ProcessDataEntityQueryParams queryParams);

    /**
     * 获取对应自定义任务列表的数据信息
     * 
     * @param pageNum 页面索引
     * @param pageSize 页面长度
     * @param customId 自定义列表的id
     * @param username
     * @param keyword 搜索单据编号或审批备注,模糊查询
     * @param pendingType 待办类型 1 普通待办; 2 指派待办; 3 会签待办; 4 协作待办
     * @return 对应自定义任务列表的数据信息
     */
    public DynamicObjectCollection getTaskCenterCustomData(int pageNum, int pageSize, long customId, String username,
        String keyword, List<Object> filters,String pendingType);

    /**
     * 获取对应自定义任务列表的数量
     * 
     * @param customId 自定义列表的id
     * @param username
     * @param keyword 搜索单据编号或审批备注,模糊查询
     * @return 对应自定义任务列表的数量
     */
    public long getTaskCenterCustomCount(long customId, String username, String keyword, List<Object> filters);

    /**
     * 获取任务转办/转交的列表数据
     * 
     * @param pageNum 页面索引
     * @param pageSize 页面长度
     * @param type 转办/转交类型
     * @param username
     * @param keyword 关键字
     * @return 任务转办/转交的列表数据
     */
    public DynamicObjectCollection getTaskCenterTransferData(int pageNum, int pageSize, String type, String username,
        String keyword, List<Object> username1,String username2);

    /**
     * 获取任务转办/转交的数量
     * 
     * @param type 转办/转交类型
     * @param username
     * @param keyword 关键字
     * @return 任务转办/转交的数量
     */
    public int getTaskCenterTransferCount(String type, String username, String keyword, List<Object> username1);

    /**
     * 获取任务委托时委托人的数据列表
     * 
     * @param pageNum 页索引
     * @param pageSize 页数
     * @param type 类型
     * @param username
     * @param keyword 关键字
     * @return 任务委托时委托人的数据列表
     */
    public DynamicObjectCollection getTaskCenterDelegateData(int pageNum, int pageSize, String type, String username,
        String keyword, List<Object> username1, String username2);

    /**
     * 获取任务委托时委托人的数量
     * 
     * @param type 类型
     * @param username
     * @param keyword 关键字
     * @return 任务委托时委托人的数量
     */
    public int getTaskCenterDelegateCount(String type, String username, String keyword, List<Object> username1);

    /**
     * 根据当前用户id获取任务中心左侧导航树节点
     * 使用种类查询 部署/编辑/盘子/导航三个表
     * 
     * @param userId
     * @return 导航树列表
     */
    public List<TaskCenterNavigationEntity> getTCNavigationTreeData(long userId);

    /**
     * 根据任务taskid 获取该待办的流程启动人id/启动人名称/第一个审批人名称/提交时间/审批时间
     * 
     * @param taskid
     * @param userid
     * @return map<startUserId，startUserName，srcRecentTaskUserName，
     *         srcSubmitDate， dstLastApproveDate>
     */
    public Map<String, Object> getTCTaskInfoById(Long taskid, String userid);

    /**
     * 撤回任务，同时撤回多个任务撤回后某个任务的结果
     * 
     * @param taskId 任务id
     * @param userId 用户id
     */
    public void withdrawAbandonTask(Long taskId, Long userId);
    /**
     * 撤回单一任务，此任务多实例同一人
     * 
     * @param taskId
     * @param userId
     */
    public void withdrawTask(Long taskId, Long userId);
    
    /**
     * 撤回单一任务，多实例可能存在同一人
     * 
     * @param taskId
     * @param userId
     * @param bizFlowId
     */
    public void withdrawTask(Long taskId, Long userId, Long bizFlowId);

    /**
     * 撤回流程至第一个userTask的前一个节点,清理活动实例，任务
     * 
     * @param processInstanceID 流程实例id
     * @param userId 用户id
     */
    public void withdrawProcess(String processInstanceID, String userId);

    /**
     * 批量撤回流程
     */
    public void batchWithdrawProcess(String[] processInstanceIDs, String userId);

    public void unsubmitBillAndProc(String businessKey, Map<String, Object> context);

    /**
     * 判断单据是否可撤回
     * 
     * @param bills 单据
     * @return 包含撤回结果的map：result, success为撤回成功, failed为撤回失败
     */
    public Map<String, List<String>> canWithdraw(DynamicObject[] bills);

    /**
     * 根据任务id获取一个task实例对象
     * 
     * @param taskId
     * @return
     */
    public Task getTask(Long taskId);

    /**
     * The default ignores taskIds and returns an empty list for any input, including null or a
     * list of many ids. An implementation that does not override it therefore reports no tasks
     * instead of failing, and a caller cannot tell an empty result from an unimplemented one.
     */
    default public List<Task> getTasks(List<Long> taskIds){
    	
    	// A new list is built on each call, so a caller may add to the result without touching any
    	// other caller's list. The initial capacity of 0 only sizes the backing array and does not
    	// limit later growth.
    	return new ArrayList<>(0);
    }
    
    /**
     * 获取一个历史的任务实例对象
     * @param taskId
     * @return 历史任务实例
     */
    public HistoricTaskInstance getHistoricTask(Long taskId);
    
    public HistoricTaskInstance getHisTaskByExecutionAndActivity(Long executionId, String activityId);
    
    /***
     * 根据流程实例ID获取未处理的任务实例
     * @param processInstanceId 流程实例id
     * @return
     */
	public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId);

    /**
     * 为任务发动消息提醒
     * 
     * @param taskId 任务ID
     * @param message 提醒文本内容
     * 
     * @return 结果对象，包含三类结果  
     * 1、真实的提醒结果循环Set列表。
     * 2、任务已经完成。
     * 3、找不到运行时任务，属于数据问题。
     */
    public Map<String, Object> taskReminders(Long taskId, ILocaleString message, String type);

    /**
     * Takes the same four argument types as the four-argument taskReminders overload, but under
     * its own name, so overload resolution never picks between the two.
     */
    public Map<String, Object> taskAssigneeReminders(Long taskId, ILocaleString message, String type, Long userId);

    /**
     * app端批量操作
     * @param taskIds
     * @param message
     * @return
     */
    public BatchOperateResult taskReminders(Long[] taskIds, ILocaleString message);

    /**
     * 为任务发动消息提醒，结果集为在给定消息的基础上，附带流程实例启动人名称
     * 
     * @param taskId 任务ID
     * @param message 提醒文本内容
     * @param type 当户类型
     * @param userId 流程实例启动人ID
     * 
     * @return 结果对象，包含三类结果  
     * 1、真实的提醒结果集合
     * 2、任务已经完成
     * 3、找不到运行时任务，属于数据问题
     */
    public Map<String, Object> taskReminders(Long taskId, ILocaleString message, String type, Long userId);

    /**
     * 任务转办
     * @param taskId
     * @param processInstanceID
     * @param message 提醒信息
     * @param notify 是否通知
     * @param userId 转办人
     */
    public void taskTransfer(Long taskId, Long processInstanceID, ILocaleString message, Boolean notify, Long userId,
        Boolean auto);

    /**
     * Batch form of taskTransfer: the list of task ids is passed with a single processInstID. It
     * has no auto flag, and it returns a String map where taskTransfer returns nothing.
     */
    public Map<String, String> tasksTransfer(List<Long> taskId, Long processInstID, ILocaleString message,
        Boolean msgNotify, Long userZj);

    /**
     * 任务转办
     * @param taskId
     * @param userId 要转办用户id
     * @param message 提交信息
     * @param notify 是否通知
     * @return
     */
    public Map<String, String> adminTransferTasks(String taskId, String userId, ILocaleString message, Boolean notify);

    /**
     * 任务抄送
     * @param taskId 任务ID
     * @param userIds 抄送人id
     * @param message 消息内容
     * @param userId 流程实例的启动者id
     * @return
     */
     public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString message, Long userId);

    /**
     * app端抄送
     * @param taskIds
     * @param userIds
     * @param operatorId
     * @param message
     * @return
     */
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> userIds, Long operatorId, ILocaleString message);

    public Map<String, Object> getUserInfosByUserId(Long userId);

    public void saveFeedbackInfo(Map<String, Object> feedbackInfo);

    /**
     * processInstanceId is a String here, while most methods in this interface take it as a Long.
     */
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId);

    /**
     * 获取任务中心的操作列表
     * 
     * @return 任务中心的操作列表
     */
    public List<Map<String, Object>> getTaskCenterOperations();

    public void executeFodler(Long folderId, Long userId, boolean async);

    /**
     * Has no async flag, unlike executeFodler, and returns a long instead of void.
     */
    public long executeFolderWithJob(Long folderId, Long userId);

    /**
     * Shares the folderId, userId and async parameter list with executeFodler.
     */
    public void executeTaskRule(Long folderId, Long userId, boolean async);

    public void syncFolderRulesForTasks(Long folderId, List<Long> taskIds);

    public void deleteFeedbackInfoById(String feedbackId);

    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId);

    /**
     * 根据父任务id得到对应的加签任务
     * 
     * @param parentTaskId
     * @return
     */
    public List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long parentTaskId);

    public List<String> getUserOpenIdsByIds(List<Long> userIds);

    /**
     * 获取加签任务的参与人和审批人数量
     * 
     * @param parentTaskId
     * @return
     */
    public Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId);

    /**
     * 得到加签任务的历史参与人
     * 
     * @param parentTaskId
     * @return
     */
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId);

    /**
     * The parameter here is the task's own id, while getHiParticipantByParentTaskId takes a
     * parentTaskId. Both return HistoricIdentityLinkEntity lists.
     */
    public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId);

    /**
     * pageNum and pageSize are boxed Integer, so a caller can pass null, and how null is treated
     * is up to the implementation. isAscending is a primitive boolean and always has a value.
     */
    public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer pageNum, Integer pageSize,
        String keyword, String queryTimeZone, String filters, boolean isAscending, String startTeime, String endTime);

    /**
     * Adds businessKeys as one String to the nine-argument overload above. Several keys therefore
     * travel in a single string, not as a list.
     */
    public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer pageNum, Integer pageSize,
        String keyword, String queryTimeZone, String filters, boolean isAscending, String startTeime, String endTime, String businessKeys);

    /**
     * Takes the same arguments as getTaskForProcessAssistant but without isAscending, so no sort
     * direction is passed.
     */
    public List<Map<String, Object>> getHandledTaskForProcessAssistant(Long userId, Integer pageNum, Integer pageSize,
        String keyword, String queryTimeZone, String filters, String startTeime, String endTime);

    public List<Map<String, Object>> getApplyTaskForProcessAssistant(Long userId, Integer pageNum, Integer pageSize,
    		String keyword, String queryTimeZone, String filters, String startTeime, String endTime);

    /**
     * type and type2 are separate String arguments, and businessKeys is again a single String, not
     * a list.
     */
    public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer pageNum, Integer pageSize,
        String keyword, String queryTimeZone, String filters, String type, String type2, String businessKeys);
    
	/**
	 * Takes the same nine arguments as getApplyedTaskForProcessAssistant, but returns a
	 * DynamicObjectCollection instead of a list of maps.
	 */
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer pageNum, Integer pageSize,
			String keyword, String queryTimeZone, String filters, String type, String type2, String businessKeys);

    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId);

    public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId);

    /**
     * Batch form of findCommentsByProcessInstanceIdAndActivityId for one process instance. The
     * result is a map keyed by String, with one CommentEntity list per key.
     */
    public Map<String, List<CommentEntity>> getCommentsByActivityIds(Long processInstanceId, List<String> activityIds);

    /**
     * 根据流程id 和活动的 id 返回 BPMN 的 task 节点数据
     * 
     * @param processInstanceId
     * @param taskInstanceId
     * @param activityId
     * @return
     */
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId,
        Long taskInstanceId, String activityId);

    /**
     * Takes only a type, with no user id, unlike the process assistant list methods that take a
     * userId.
     */
    public Map<String, Integer> getTaskCountForProcessAssistant(String type);

    public List<Long> getApproverByBusinessKey(String businessKey);

    /**
     * Batch form of getApproverByBusinessKey. It takes an array of business keys and returns a map
     * from String to lists of Long ids.
     */
    public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys);

    /**
     * 返回实体和businessKey组合
     * @param queryParams
     */
    public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams queryParams);

    /**
     * 获取最终节点的审批记录
     * @param businessKey
     * @return
     */
    public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey);

    /**
     * Returns a DynamicObjectCollection, while getTaskComments returns typed CommentEntity objects
     * for the same Long task id.
     */
    public DynamicObjectCollection getCommentsByTaskId(Long taskId);

    public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> userIds);
    
    /**
     * The default ignores both arguments and returns an empty result object, so an implementation
     * that does not override it updates nothing. It does not fall back to calling
     * updateTaskInfoAndParticipant once per entry of batchUpdateParamList.
     */
    public default TaskAndParticipantBatchUpdateResult batchUpdateTaskInfoAndParticipant(List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList,
        Map<Long,ILocaleString> userNameFormatterMap) {
        // A new result is built on each call, holding whatever state its no-argument constructor
        // sets; callers get no entry for any of the params they passed.
        return new TaskAndParticipantBatchUpdateResult();
    }

    /**
     * 根据当前任务和参与人，查找满足条件的已转办的任务是否存在(自时期主任务实例为null，转办的任务的父任务是当前任务)
     * @param currentTaskId 当前任务ID
     * @param userId 参与人
     */
    public Map<String, Object> withdrawTansferTask(Long currentTaskId, Long userId);

    /**
     * 撤回当前转办人对应的协作任务（协作任务的父任务对应的参与人是该转办人）
     * @param currentTaskId
     * @param userId
     */
    public void withdrawTransferCoordinateTask(Long currentTaskId, Long userId);
    
    /**
     * 现在评论录入
     * @param comment
     */
    public void addComment(Comment comment);
    
    /**
     * 通过第三方业务ID，设置某一个相关流程的审批记录
     * @param commentInfo
     */
    public void addTrdComment(ThirdCommentInfo commentInfo);
    
    /**
     * Batch form of addTrdComment, taking a list of the same ThirdCommentInfo type.
     */
    public void batchAddTrdComment(List<ThirdCommentInfo> commentInfos);
    
    /**
     * 通过第三方业务ID，更新某一个相关流程的审批记录
     * @param commentInfo
     */
    public void updateTrdComment(ThirdCommentInfo commentInfo);
    
    /**
     * Batch form of updateTrdComment, taking a list of the same ThirdCommentInfo type.
     */
    public void batchUpdateTrdComment(List<ThirdCommentInfo> commentInfos);
    
    /**
     * Takes the ExecutionEntity itself rather than an id, so the caller must already hold it.
     * isSystemSkip is a primitive boolean and cannot be null.
     */
    public void skipTaskAndContinue(ExecutionEntity execution, Long userId, Map<String, Object> map, boolean isSystemSkip);
    
    public String updateBillAndCompleteForBatch(String billId, ILocaleString message);
    
    /**
     * Adds a parameter map to the two-argument form. The two-argument form has no way to pass one.
     */
    public String updateBillAndCompleteForBatch(String billId, ILocaleString message, Map<String, Object> param);

    /**
     * 返回的map格式需要和getUnitChoosenUsers方法的入参保持一致
     * @param userId
     * @param scope
     * @return
     */
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer scope);
    
    /**
     * 根据业务流程实例ID获取流程最后一个审批节点为当前用户的taskID
     * @param bizFlowInstId
     * @param userId
     * @return
     */
    public Long getTaskIdByBusinessKeyAndUserId(String bizFlowInstId, Long userId);
    
    /**
     * 获取对应任务所属的待办Category（0 - 待审批， 1 - 指派待办， 2 - 会签待办， 3 - 协作待办， 4 - 沟通待办）
     * 和任务ID
     * @param taskIds
     * @return
     */
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds);
    
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String processStatus);
    
    /**
     * 获取当前流程实例的审批记录
     * 展示出每一条审批记录的各项明细（节点名称、审批人、日期、审批动作、审批意见）
     * 按审批记录展示顺序排序返回（按正序）
     * <ol>
     * <li><b>返回map示例</b>：<br>
     *      [
     *          {
                    processInstance = 1038302766496022528,
                    activityName = 开始,
                    activityId = start2,
                    auditOpinion = xxx情况xswx121etxxx,
                    activityType=start,
                    auditDate=2019-07-18T09:00:00.000+08:00,
                    handler=84129,
                    JOIN_TYPE=APPROVETYPE,
                    auditResult=按流程,
                    nodeResultType=1
                },
                {
                    processInstance = 1038302766496022528,
                    activityName = 流程结束,
                    activityId = end3,
                    auditOpinion = 结束, 通过,
                    activityType=end,
                    auditDate=2019-07-18T09:00:00.000+08:00,
                    handler=84129,
                    JOIN_TYPE=APPROVETYPE,
                    auditResult=按流程,
                    nodeResultType=1
                }
     *      ]</li>
     * </ol>
     * @param businessKey
     * @return
     */
    public List<Map<String, String>> getCommentForPrint(String businessKey);
    
    /**
     * 根据任务实例id，给出协作任务
     * 
     * @param taskId
     *            任务id
     * @param notify
     *            是否通知
     * @param userIds
     *            用户id集
     * @param message
     *            消息通知文本
     * @param user
     *            请求人
     */
    public String taskCoordinateRequest(Long taskId, Boolean notify, List<Long> userIds, ILocaleString message,
        Long user, Boolean msgNotify);
    
    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type);
    
    /**
     * This is the varargs form. Called with no types, the implementation receives an empty array,
     * not null. Unlike getTaskHandleLogEntitiesByTaskIdAndType, several types can be passed at
     * once.
     */
    public List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String... types);

    /**
     * 获取发生在userId身上的转办日志
     * @param taskId
     * @param userId
     * @return
     */
    public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId);

    /**
     * 
     * @param taskId
     * @param userId
     * @param type
     * @return
     */
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type);
    
    /**
     * Adds a jointType String to the three-argument form with the same name.
     */
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type, String jointType);

    /**
     * 根据任务id回复协作楼层，建立回复关系
     * @param taskId
     * @param message
     * @param historicAttachmentEntities
     */
    @Deprecated
    public void taskCoordinateReply(Long taskId, ILocaleString message, List<HistoricAttachmentEntity> historicAttachmentEntities);

    /**
     * Takes the same arguments as the deprecated overload above plus msgNotify. msgNotify is a
     * String here, while taskCoordinateRequest takes msgNotify as a Boolean.
     */
    public void taskCoordinateReply(Long taskId, ILocaleString message, List<HistoricAttachmentEntity> historicAttachmentEntities, String msgNotify);

    /**
     * 撤回协作任务
     * @param taskId
     * @param userId
     * @return
     */
    public String taskCoordinateWithdraw(Long taskId);
    /**
     * Adds a userId to the one-argument taskCoordinateWithdraw. Both return a String.
     */
    public String taskCoordinateWithdraw(Long taskId, Long userId);
    /**
     * Takes the same two arguments as the two-argument taskCoordinateWithdraw but under its own
     * name, so callers choose between them by name.
     */
    public String taskCoordinateWithdrawNewCmd(Long taskId, Long userId);
    /**
     * 回复协作记录
     * @param taskId
     * @param message
     */
    public void taskCoordinateReply(Long taskId, ILocaleString message, String workMode, Map<String, Object> param);
    /**
     * 回复协作记录
     * @param taskId
     * @param message
     */
    public void taskCoordinateReply(Long taskId, ILocaleString message, Map<String, Object> param, Long userId);
    
    /**
     * 回复协作记录
     * @param taskId
     * @param message
     */
    public void taskCoordinateReply(Long taskId, ILocaleString message, String workMode, Map<String, Object> param, String gbf);

    /**
     * 获取协作的审批记录
     * @param procInstId
     * @return
     */
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long procInstId);
    
    /**
     * 获取节点上自动协作的记录
     * 
     * @param taskId
     * @return
     */
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long taskId);
    
    /**
     * 管理中心左侧导航树
     */
    public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long userId);
    
    public List<TaskEntity> findTasksByFilter(QFilter[] filters);
    
    /**
     * Adds an order string and a primitive int limit. The one-argument overload passes neither.
     */
    public List<TaskEntity> findTasksByFilter(QFilter[] filters, String orders, int limit);
    
    /**
     * 判断该任务实例的原目标节点是否为驳回的节点
     * 
     * @param taskId
     * @param taskName
     * @return
     */
    public Boolean judgeForkTaskCanReject(Long taskId, String taskName);

    /**
     * Unlike getTasksDataForApi, it has no keyword or order argument.
     */
    public DynamicObjectCollection getApplyTasksDataForApi(int pageNum, int pageSize, String type, String userId,
        List<Object> filters);
    
    /**
     * 获取主题字段的值
     * @param entityNumber 单据编号
     * @param Id 单据Id
     * @param isWait 是否是待办
     * @return 多语言主题
     */
    public ILocaleString getSubjectValue(String entityNumber, String Id, Boolean isWait);
    
    /**
     * 获取审核点的值
     * @param auditPoints 审核点
     * @param processInstanceId 流程实例Id
     * @param calculateExecution 流程变量
     * @return
     */
    public List<String> getAuditPointValue(List<AuditPoint> auditPoints, String processInstanceId, String nodeActivityId, VariableScope calculateExecution);

    /**
     * Batch form of getGetLastNodesCommentsByBusinesskey. The result is a map keyed by String,
     * with one Comment list per key.
     */
    public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys);

    /**
     * 将当前处理任务进行预处理
     * 
     * @param taskId
     *            - 需要处理的任务ID
     * 
     * @return IPreComputorRecord Object
     */
    public IPreComputorRecord precomputationProcess(Long taskId);

    /**
     * isWaitProcess is a String flag, not a boolean, just as in the overload that also takes a
     * bill.
     */
    public IPreComputorRecord precomputationProcess(Long taskId, String isWaitProcess);

    /**
     * 将当前处理任务进行预处理
     * 
     * @param taskId
     *            - 需要处理的任务ID
     * 
     * @param bill-当前任务绑定的单据
     * 
     * @return IPreComputorRecord Object
     */
    public IPreComputorRecord precomputationProcess(Long taskId, DynamicObject bill);

    /**
     * 在指定用户环境下将当前处理任务进行预处理
     * 
     * @param taskId
     *            - 需要处理的任务ID
     * 
     * @param userId
     *            - 指定的工作用户ID，影响数据权限
     * 
     * @param bill-当前任务绑定的单据
     * 
     * @return IPreComputorRecord Object
     */
    public IPreComputorRecord precomputationProcess(Long taskId, Long userId, DynamicObject bill);
    
    /**
     * 将当前处理任务进行预处理（时间损耗较大，一般用于PC端全量跑批）
     * 
     * @param taskId
     *            - 需要处理的任务ID
     * 
     * @param bill-当前任务绑定的单据
     * 
     * @param isWaitProcess-预处理执行的结果是否异步
     *            0/null/""-结果不需要异步
     *            1-结果需要异步
     * 
     * @return IPreComputorRecord Object
     */
    public IPreComputorRecord precomputationProcess(Long taskId, DynamicObject bill, String isWaitProcess);
    
    /**
     * The getProcessWindow overloads are keyed either by a String processInstanceId or by a Long
     * taskId, and two of them also take the bill.
     */
    public List<Map<String, Object>> getProcessWindow(String processInstanceId);
    
    public List<Map<String, Object>> getProcessWindow(Long taskId, DynamicObject bill);
    
    public List<Map<String, Object>> getProcessWindow(String processInstanceId, DynamicObject bill);
    
    /**
     * renderUserName is a boxed Boolean, so a caller can pass null.
     */
    public IPreComputorRecord fullViewFlowchar(Long taskId, Boolean renderUserName);
    
    /**
     * 需要修复的评论数据时间区间的起始点
     * @param startDate
     * @param endDate
     */
    public void repairComment(Date startDate, Date endDate);
    
    /**
     * Declared without public. Interface methods are public anyway, so its access matches the rest
     * of this interface.
     */
    Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber);
    
    Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String printFormat);
    
    /**
     * 返回业务系统中定义的打印的格式
     * @param businessKey
     * @param printFormat
     * @param params
     * @return
     */
    Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String printFormat, Map<String, Object> params);
    
    /**
     * 处理节点Id
     * @param taskId
     * @param activityId
     */
    public void completeUserTaskById(Long taskId, String activityId);
    
    /**
     * These three builders share the TashHandleParam argument and differ only in the context type
     * they return.
     */
    public TaskHandleContext setUpTaskHandleContext(TashHandleParam tashHandleParam);
    
    public TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam tashHandleParam);
    
    public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam tashHandleParam);

    /**
     * Declared without public. Interface methods are public anyway, so its access matches the rest
     * of this interface.
     */
    Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId, Long userId);
    
    /**
     * 判断所有任务是否允许转办（根据流程模板中的配置判断）
     * @param taskIds
     * @return
     */
    public Boolean isAllTasksAllowTransfer(List<Long> taskIds);
    /**
     * 判断所有任务是否允许转办（根据流程模板中的配置判断）
     * @param taskIds
     * @param taskInfos 已有的任务实例集合
     * @return
     */
    public Boolean isAllTasksAllowTransfer(List<Long> taskIds, List<TaskInfo> taskInfos);
    /**
     * 判断所有任务是否允许转抄送（根据流程模板中的配置判断）
     * @param taskIds
     * @return
     */
    public Boolean isAllTasksAllowCirculate(List<Long> taskIds);
    /**
     * 判断所有任务是否允许转抄送（根据流程模板中的配置判断）
     * @param taskIds
     * @param taskInfos 已有的任务实例集合
     * @return
     */
    public Boolean isAllTasksAllowCirculate(List<Long> taskIds, List<TaskInfo> taskInfos);
    
    /**
     * 重新获取获取任务ID串的完成任务
     * @param taskIds 任务ID列表
     */
    public void revoteCompositeTaskId(Collection<Long> taskIds);

    /**
     * 批量处理复合任务
     * @param taskVariables
     */
    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> taskVariables);
    
    /**
     * 移除文件夹下的规则，并删除文件夹
     * @param folderId
     */
    public void clearFolderData(String folderId);
    /**
     * 获取审核点实例对象
     * 
     * @param taskId
     * @return
     */
    public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId);

    /**
     * 根据任务获取执行实例
     */
    public VariableScope getTaskExecutionById(long taskId);
    
    /**
     * 设置动态参与人的扩展参数
     * @param processInstanceId
     * @param participants
     */
    public void setDynParticipantVari(Long processInstanceId, List<Map<String, String>> participants);
    
    /**
     * 获取审核完当前节点的所有任务ID，并判断当前任务是否完成
     * @param cellId
     * @param processInstanceId
     * @return
     */
    public List<Long> GetTaskIdsByCellIdAndProcInstId(String cellId, String processInstanceId);
    
    /**
     * 获取指定关联审批记录ID的协作记录，并按照审批记录排列
     * @param approvalRecordIds
     * @return
     */
    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> approvalRecordIds);
    
    /**
     * 根据业务流程实例ID和节点ID获取流程最后一个审批节点为当前用户的taskID
     * @param bizFlowInstId
     * @param nodeId
     * @param srcUserId
     * @param latest
     * @return
     */
    public Long findCurTaskByBusinessKeyAndNodeId(String bizFlowInstId, String nodeId, Long srcUserId, 
            boolean latest);
    
    /**
     * Takes a list of CompleteTaskParam and returns void, so nothing per target is returned to the
     * caller.
     */
    public void setCurTaskByBusinessKeyAndNodeId(List<CompleteTaskParam> targets);
    
    public String getWebPageUrlByTaskId(Long taskId, String pageType);
    
    /**
     * Adds a userId and a type String to the task id, while getWebPageUrlByTaskId takes no user.
     */
    public String getUrlByType(Long taskId, Long userId, String type);
    /**
     * 清空流程实例里,所有加签人的审批记录.
     * @param proInstId - 流程实例id
     * @param userIdsStr 参与人id
     * @return
     */
    public String addSignClear(Long proInstId, String userIdsStr);
    /**
     * 管理员操作，强制清空流程实例里,所有加签人的审批记录.
     * @param proInstId 流程实例id
     * @param userIdsStr 参与人id
     * @return
     */
    public String addSignClearByAdmin(Long proInstId, String userIdsStr);

    /**
     * 根据任务和流程信息,生成节点的动态参与人
     * 
     * @param bizFlowId 业务流程实例id
     */
    public IPreComputorRecord getPreComputorRecord(Long bizFlowId);
    
    
    /**
     * 流程实例里，加签动作。并添加审批记录
     * @param taskId - 任务id
     * @param addSignInfo - 加签信息
     * @return
     */
    public String addSign(Long taskId, AddSignInfo addSignInfo);
    
    /**
     * 管理员操作-流程实例里，加签动作。并添加审批记录
     * @param taskId - 任务id
     * @param userId - 管理员id
     * @param addSignInfo - 加签信息
     * @return
     */
    public String addSignByAdmin(Long taskId, String userId, AddSignInfo addSignInfo);
    
    /**
     * 流程实例里，获取节点的动态参数信息
     * @param taskId - 任务id
     * @return 
     */
    public List<IDynamicResourceItem> getDynProcessContent(Long taskId, String nodeId);
    
    /**
     * 根据流程变量名称查询流程变量
     * @param executionId
     * @param variableNames
     * @return
     */
    public String findVariableInstancesByExecutionAndNames(Long executionId, String variableNames);
    
    /**
     * 根据流程实例ID和单据标识，查询变更后审批记录
     * 
     * @param procInstId
     * @param entityNumber
     * @return
     */
    List<IApprovalRecordGroup> queryApprovalRecordForApi(Long procInstId, String entityNumber);
    
    /**
     * 根据任务id和节点，加签人员
     * 
     * @param taskId
     * @param nodeId
     * @param participants
     * @param extParams
     */
    public void addJointAuditParticipants(String taskId , String nodeId,
            List<Long> participants, Map<String, String> extParams);

    /**
     * Declared without public, and interface methods are public anyway. processInstanceId is a
     * String here, while addJointAuditParticipants takes a String taskId.
     */
    void removeJointAuditParticipants(String processInstanceId, String pageDataVaribleName, List<Long> participants);

    public Map<String,Object> getWfAssignPersons(String entityNumber,String billId,DynamicObject bill);

    /**
     * Adds a loadTemplates map to the three-argument form with the same name.
     */
    public Map<String,Object> getWfAssignPersons(String entityNumber,String billId,DynamicObject bill,Map<String, Object> loadTemplates);
    
    /**
     * isMobile is a primitive boolean, and sensitiveBillHeadDys is an array of bills, not a single
     * bill.
     */
    public Map<String,Object> enterSensitiveFieldCmd(String userId, DynamicObject[] sensitiveBillHeadDys, String entityNumber, Map<String, Object> sensitiveMessage, String operateKey, boolean isMobile);

    public SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject bill, String auditBillPageDataVariable, String oper, Long userId);

    /**
     * Takes no user or filter argument. It returns a boxed Long, so unboxing the result without a
     * null check can throw.
     */
    public Long getToHandelGroupByCount();

    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds);

    public List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long processInstanceId);

    /**
     * includeSelf is a primitive boolean and always has a value. Both the businessKey and the
     * processInstanceId are passed as Strings.
     */
    public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String entityNumber, String businessKey,
            String processInstanceId, String type, boolean includeSelf);

	/**
	 * 通过业务流程实例id和单据
	 * @param bizFlowInsId
	 * @param dy
	 */
	public Long addressProcess(String bizFlowInsId, DynamicObject dy);

    /**
     * 获取任务的挂起状态
     * @param taskId
     * @return
     */
    public String getTaskSuspensionState(Long taskId);

    public List<HistoricActivityInstanceEntity> calcultorCircle(Long processInstanceId);
    
    /**
     * 新增评论
     * @param comment
     * @param paramesMap
     */
    public void addCommentWithAttachment(Comment comment,Map<String, Object> paramesMap);

    /**
     * Adds a variables map to the six-argument taskTransfer.
     */
    public void taskTransfer(Long taskId, Long processInstanceID, ILocaleString message, Boolean notify, Long userId,
        Boolean auto,Map<String, Object> variables);
    
    /**
     * 任务加协作
     * @param taskId
     * @param notify
     * @param userIds
     * @param message
     * @param userId
     * @param msgNotify
     * @param variables
     */
    public String taskCoordinateRequest(Long taskId, Boolean notify, List<Long> userIds, ILocaleString message,
            Long userId, Boolean msgNotify, Map<String, Object> variables);

    /**
     * 撤回协调申请
     * @param taskId
     * @param userIds
     * @return
     */
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userIds);
    
    /**
     * 撤回协调申请
     * @param taskId
     * @param userId
     * @param initiator
     * @return
     */
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userId, Long initiator);
    
    /**
     * 撤回协调申请
     * @param taskId
     * @param userId
     * @param initiator
     * @param needCheckCorrelation 校验有存在关联的协作实例
     * @return
     */
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userId, Long initiator, boolean needCheckCorrelation);
    
    /**
     * 回复协作记录
     * @param taskId
     * @param message 意见
     * @param variables 环境变量
     */
    public void taskCoordinateReply(Long taskId, ILocaleString message, Map<String, Object> variables);

    /**
     * 根据任务id回复协作楼层，建立回复关系
     * @param taskId 任务id
     * @param message 文本内容
     * @param variables 变量
     * @param msgNotify 消息通知
     */
    public void taskCoordinateReply(Long taskId, ILocaleString message, Map<String, Object> variables, String msgNotify);

    /**
     * 获取流程主题
     * @param businessKey
     * @return 多语言主题
     */
    public ILocaleString getProcessSubjectByBusinessKey(String businessKey);
    
    /**
     * @param processInstanceId 流程实例id
     * @param type(0:(重新/指定)发起 1:驳回 2:撤销(审批不通过) 3:撤回 4:提交 5:审批同意(审批通过) 6:发送 7:接收 100：管理员撤回)
     * @return
     */
    public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type);
    
    /**
     * 根据任务id返回操作记录
     * @param taskId 任务id
     * @return 操作记录列表
     */
    public List<OperationLogEntity> getOperationLogByTaskId(Long taskId);
    
    /**
     * 根据内容和业务对象，返回内容中的表达式，解析后的真正内容
     * @param content 需要解析的文本
     * @param bill 业务对象
     * @param calculateExecution 流程变量
     * @param isUseRex 是否使用rex
     * @return
     */
    public String contentParser(String content, DynamicObject bill, VariableScope calculateExecution, boolean isUseRex);
    
    /**
     * 委托和代理接口
     */
    public DynamicObjectCollection getDelegateTaskData(int pageNum, int pageSize, String type, List<Object> username, String operateField);

    public List<TaskHandleLogEntity> getDelegateTransferRecordsData(Long entityId, Long userId, boolean clearFlag);

    /**
     * Adds a primitive clearFlag to the five-argument getDelegateTaskData.
     */
    public DynamicObjectCollection getDelegateTaskData(int pageNum, int pageSize, String type, List<Object> username,
                                                       String operateField, boolean clearFlag);
    
    public long getDelegateTaskDataCount(String entityNumber, List<Object> username);

    /**
     * Adds a primitive clearFlag to the two-argument getDelegateTaskDataCount.
     */
    public long getDelegateTaskDataCount(String entityNumber, List<Object> username, boolean clearFlag);
    
    /**
     * 作废接口
     * @param businesskey
     */
    public void abandonBizFlowByBusinessKey(String businesskey);
    
    /**
     * 根据任务id获取对应流程实例的操作记录
     * @return
     */
	public List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long itaskInstanceId, Long bizFlowInstId, String type);

    /**
     * 根据参数获取自动通过后，下个节点人员信息
     * @param taskId
     * @param userId 流转人Id
     * @param bill 当前节点单据 
     * @param getExcludeUser
     * @return 下个节点人员信息
     */
    Map<String, Object> getNextPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill, String getExcludeUser);
    
    /**
	 * @param taskId
	 * @param userId
	 * @param bill
	 * @return
	 */
	@Deprecated
	public Map<String, Object> getAfterPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill,
			String getExcludeUser);
    /**
     * 获取驳回到指定节点，后面的审批人
     * @param taskId
     * @param userId 流转人Id
     * @param bill 当前节点单据 
     * @param getExcludeUser 是否生成下一节点记录
     * @return
     */
    public Map<String, Object> getAfterPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill, String getExcludeUser, DecisionOption option);
    
    /**
     * 返回算出来的参与人，业务单据，
     * @param processInstanceId
     * @param entityNumber
     * @param billId
     * @param taskId
     * @param userId
     * @param nodeId
     * @param bill
     * @return
     */
    public ParticipantScope getNodeParticipant(String processInstanceId, String entityNumber, 
    		String billId, Long taskId, Long userId, Long nodeId, DynamicObject bill);
    
    /**
     * Here the process instance id is a String, named theProcInstId.
     */
    public Long getLatestHiTaskIdByBusinessKeyAndUserId(String theProcInstId, Long userId);
    
    /**
    *
    * 获取审批流程节点
    */
   public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId);

   /**
    * 获取节点的类型
    * @param nodeId
    * @return
    */
   List<WFRejectNodesModel> getRejectNode(Long taskId, String nodeId);

   /**
    * 获取审批记录(抄送和加签)，递归返回有序的列表
    * @param bizFlowInsId
    * @return
    */
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String bizFlowInsId);

    /**
     * 获取审批通过后自动协作的节点审批人id
     * @param entityId
     * @return
     */
    public List<Long> getAutoCoorinateUsers(Long entityId);
    
    /**
     * 获取提交时的录入单据
     * @return 返回的内容中为节点传递内容+全局动态参与人信息变量名
     */
    public Map<String, Object> getPageVariables(Long taskId);
    
    /**
     * 获取人员允许被修改的字段
     * @param taskId
     * @param nodeId
     * @return
     */
    List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String nodeId);
    
    /**
     * Returns nested String maps for a task and node, while getBillPageAttributeConfig returns the
     * typed BillPageAttributeConfig for the same two arguments.
     */
    public Map<String, Map<String, String>> getAuditBillPageAttributeConfigs(Long taskId, String nodeId);

	public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String nodeId);
	
	/**
	 * The result is nested two levels deep, with lists of Long ids at the innermost level.
	 */
	public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String nodeId);
	
	/**
	 * 自动指派下个节点动态参与人，仅仅针对自动流转的并行节点
	 * @param taskId
	 * @param nodeParticpants
	 */
	public void assignNextParticipant(Long taskId, Map<String, List<String>> nodeParticpants);

	/**
	 * 获取要转换的记录
	 * @param bizFlowInsId
	 * @param operationKey
	 * @return
	 */
	public List<ExeConversionEntity> getExeConversionRecords(Long bizFlowInsId, String operationKey);
	
	public void closeTasks(List<Long> taskIds);
	
	public List<ExecutionEntity> getBillExecutionInBizFlow(Long bizFlowInsId);

	public Map<Long, ILocaleString> getNameFormatByTaskIdAndUserId(Long taskId, List<Long> userIds);
	
	/**
	 * 判断是否存在相关的待办规则实体
	 * @return
	 */
	public Boolean existTaskCenterRuleEntity(QFilter[] filters);
	
	/**
	 * 创建自定义任务
	 * @param taskEntityInfo
	 * @return
	 */
	public Map<String, Object> createTask(TaskEntityInfo taskEntityInfo);
	
	/**
	 * 批量处理自定义任务
	 * @param taskIds
	 * @return
	 */
	public String batchCompleteCustomTask(List<Long> taskIds, Long customerUser, ILocaleString message, boolean batchHandling, Map<String, Object> variables);
	
	/**
	 * 批量删除任务中心待办数据
	 * @param taskIds 任务ID集合
	 * @return
	 */
	public Map<String, Object> batchDeleteTasks(List<Long> taskIds);
	/**
	 * 返回目标对象的实体标识与主键id
	 * @param taskId
	 * @return
	 */
	public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId);
	
	/**
	 * 构建转换方案参数
	 * @param fromTaskId
	 * @param toEntityNumber
	 * @return
	 */
	public ConvertOpParameter buildDrawOpParameter(Long fromTaskId, String toEntityNumber);
	/**
	 * 获取单据主题信息
	 * @param entityNumber
	 * @return
	 */
	public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);

	/**
	 * 驳回到流程图中流程任务节点
	 * @param taskId 任务id
	 * @param userId 操作人id
	 * @param targetNodeId 目标节点id
	 * @param activityId
	 * @param assignParticipants 节点参与人ID列表
	 * @param force
	 * @param isSaveBill
	 */
	public void rejectToInnerNode(Long taskId, Long userId, String targetNodeId, String activityId, List<String> assignParticipants,
			boolean force, Map<String, Object> isSaveBill);
	
	/**
	 * 返回运行时环节来的信息
	 * @param taskId
	 * @return KEY-userTaskName, VALUE-userTaskName
	 */
	public List<Map<String, Object>> getRejectInnerNodes(Long taskId, String activityId);
	
	/**
	 * Batch form taking a list of Long task ids. The size and order of the result relative to the
	 * input are set by the implementation.
	 */
	public List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> taskIds);
	
	public List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskIds);
	
	/**
	 * needDisplay is a boxed Boolean and may be null, unlike the primitive includeDeleted in the
	 * two methods that follow. commentsSize is a primitive int.
	 */
	public List<CommentEntity> getTaskCommentsBetweenTime(Date starttime, Date endtime, String billNumber, int commentsSize, Boolean needDisplay);
	
	public List<CommentEntity> getCoordinateComments(Date starttime, Date endtime, String procDefKey, int commentsSize, boolean includeDeleted);
	
	public List<CommentEntity> getTaskCommentsByDisplay(Date starttime, Date endtime, String billNumber, int commentsSize, boolean includeDeleted);
	
	/**
	 * num is a primitive int passed beside the list, not derived from its size.
	 */
	public void updateHicommentsData(List<CommentEntity> commentEntitys, int num);
	
	/**
	 * 修复流程业务字段
	 * @param bizFlowId 流程id
	 */
	public void repairTaskBusinessField(String bizFlowId);

    /**
     * 根据任务ID获取任务相关信息（包括运行时任务和历史任务均可以获取到）
     * @param type - R：任务，H：历史任务
     * @return
     */
    public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String type);

	public List<Map<String, Object>> getNextMandatoryNodes(Long taskId);
	
	/**
	 * 获取流程附件信息
	 * @param processInstanceId 流程实例Id
	 * @return 流程附件信息 
	 */
	public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String processInstanceId, String pageId);

    public Map<String, Object> suspendTaskById(List<Long> targetTaskIds, Long userId, ILocaleString message,
        boolean isSystemSkip);
    
    /**
     * Returns a primitive boolean, so it never returns null.
     */
    public boolean getTaskExistStatus(Long taskId);

    public DynamicObjectCollection getNoCodeFlowTasksDataForApi(int pageNum, int pageSize, String type,
        String userId, String keyword, List<Object> filters, String order);

    public DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String entityNumber, String businessKey);

    public DynamicObjectCollection getNoCodeFlowProcessInstanceInfoByProcessCode(int pageNum, int pageSize, String processCode);

    public long getNoCodeFlowProcessInstanceCountByProcessCode(String processCode);

    public Map<String, Integer> getNoCodeFlowTaskCount(String userId);

    public void withdrawByProcessInstanceId(Long processInstanceId);

    public void setNoCodeFlowBillSubject(String businessKey, ILocaleString subject, ILocaleString mobileSubject);

    public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId);

    public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId);

    public List<WFFlowNode> getRejectedPreNode(Long taskId);

    public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId);

    public Map<String, Object> getMessageCenterDatas(String type, MessageCenterParams params);

    public Long getMessageCenterDataCount(String type, MessageCenterParams params);

    public List<IdentityLinkEntity> getTaskIdentityLinkEntityBetweenTime(Date starttime, Date endtime, String billNumber, int size);

    /**
     * Paired with getTaskIdentityLinkEntityBetweenTime, whose list type it accepts. num is a
     * primitive int, and values is keyed by Long.
     */
    public void updateIdentityLinkEntityData(List<IdentityLinkEntity> identityLinkEntitys, int num,
        Map<String, String> params, Map<Long, List<Object>> values);

    public List<TaskHandleLogEntity> getTaskHandleLogBetweenTime(Date starttime, Date endtime, String billNumber, int size);

    /**
     * Paired with getTaskHandleLogBetweenTime, whose list type it accepts. num is a primitive int.
     */
    public void updateTaskHandleLogEntityData(List<TaskHandleLogEntity> taskHandleLogEntitys, int num);

    public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams queryParams);

    public List<HistoricIdentityLinkEntity> findParticipantsByProcInstIds(List<Long> processInstanceIds, String type);

    public List<OperationLogEntity> findCirculationOperationLog(Long processInstanceId, String type);

    /**
     * selectFields is passed as one String, not a list. This overload also takes a userId, unlike
     * findOperationLogByBusinessKey.
     */
    public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, String type, Long userId, String selectFields);

    public List<OperationLogEntity> findOperationLogByProcInstId(Long processInstanceId, String type, String selectFields);

    public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String type, String selectFields);

    public List<Map<String, Object>> getAddressAndPreCompute(String entityNumber, String businessKey, String operation);

    public List<Map<String, Object>> getProcessWindowRecords(Long processInstanceId);

    public Map<String, Object> getParameterForYzjChatCmd(Long taskId);

    public void addOneYunzhijiaCompletedChildTask(AddYunzhijiaTaskParam param);

    public void addProcessRelationPerson(Long processInstanceId, List<Long> userIds);

    public List<Map<String, Object>> getNextNodeWhenRejectToParent(Long taskId, String nodeId, Map<String, Object> variables);

    public String canWithdrawValidate(String businessKey, boolean checkOnly);

    public Boolean isSubprocessFinished(String businessKey, Long processInstanceId);

    /**
     * Takes the same arguments as the six-argument getAfterPreComputorRecordItem, but under its
     * own name.
     */
    public Map<String, Object> getMobAfterPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill,
        String getExcludeUser, DecisionOption option, Map<String, Object> variables);

    /**
     * Takes the same arguments as the five-argument getNextPreComputorRecordItem, but under its
     * own name.
     */
    public Map<String, Object> getMobNextPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill,
        String getExcludeUser, Map<String, Object> variables);

    /**
     * Adds a variables map to the five-argument getAfterPreComputorRecordItem that takes a
     * DecisionOption.
     */
    public Map<String, Object> getAfterPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill,
        String getExcludeUser, DecisionOption option, Map<String, Object> variables);

    /**
     * Adds a variables map to the four-argument getNextPreComputorRecordItem.
     */
    public Map<String, Object> getNextPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill,
        String getExcludeUser, Map<String, Object> variables);

    /**
     * The default returns false for every task id, including null, so an implementation that does
     * not override it answers false everywhere. Callers that check this before calling addSign are
     * refused unless the implementation overrides it.
     */
    default public boolean canAddSign(Long taskId) {
        return false;
    }
}
