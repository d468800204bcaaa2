package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * Exposes methods to start and access process instances and their runtime attributes (eg. active tasks, previous
 * tasks...).
 * 
 */
public interface RuntimeService {
	
	/**
	 * Shortest key overload: no business key and no variables. The key must not be null, as in the
	 * overloads below.
	 */
	public ProcessInstance startProcessInstanceByKey(final String processDefinitionKey);
	
	/**
	 * Starts a new process instance in the latest version of the process definition with the given key.</p>
	 * 
	 * @param processDefinitionKey
	 *            key of process definition, cannot be null.
	 * @param businessKey
	 *            a key that uniquely identifies this process instance in combination with the process definition.
	 *            Providing this business key is optional, but recommended.
	 *            <p>
	 *            Example: in an order handling process, you will receive events from the outside world, eg. "Order XYZ
	 *            created". With the business key, you can "tag" your process instance with a value such that each
	 *            invocation to API methods can pass in this business key rather then the id of the process instance. A
	 *            major advantage is that you avoid a mandatory additional database roundtrip to "convert" the business
	 *            key to the process instance id for each call.
	 * @return the started process instance.
	 */
	public ProcessInstance startProcessInstanceByKey(final String processDefinitionKey, final String businessKey);

    /**
     * Starts a new process instance in the latest version of the process definition with the given key.</p>
     * 
     * @param processDefinitionKey
     *            key of process definition, cannot be null.
     * @param variables
     *            process variables
     * @return the started process instance.
     */
	public ProcessInstance startProcessInstanceByKey(final String processDefinitionKey, Map<String, Object> variables);
	
	/**
     * Starts a new process instance in the latest version of the process definition with the given key.</p>
     * 
     * @param processDefinitionKey
     *            key of process definition, cannot be null.
     * @param businessKey
     *            a key that uniquely identifies this process instance in combination with the process definition.
     *            Providing this business key is optional, but recommended.
     *            <p>
     *            Example: in an order handling process, you will receive events from the outside world, eg. "Order XYZ
     *            created". With the business key, you can "tag" your process instance with a value such that each
     *            invocation to API methods can pass in this business key rather then the id of the process instance. A
     *            major advantage is that you avoid a mandatory additional database roundtrip to "convert" the business
     *            key to the process instance id for each call.
     * @param variables
     *            process variables
     * @return the started process instance.
     */
	public ProcessInstance startProcessInstanceByKey(final String processDefinitionKey, final String businessKey,
			Map<String, Object> variables);
	
	/**
	 * Starts exactly the definition with this id rather than the latest version of a key, with no
	 * business key or variables. The id must not be null.
	 */
	public ProcessInstance startProcessInstanceById(final Long processDefinitionId);
	
	/**
	 * Starts a new process instance of the process definition with the given id.</p>
	 * 
	 * @param processDefinitionId
	 *            id of process definition, cannot be null.
	 * @param businessKey
	 *            a key that uniquely identifies this process instance in combination with the process definition.
	 *            Providing this business key is optional, but recommended.
	 *            <p>
	 *            Example: in an order handling process, you will receive events from the outside world, eg. "Order XYZ
	 *            created". With the business key, you can "tag" your process instance with a value such that each
	 *            invocation to API methods can pass in this business key rather then the id of the process instance. A
	 *            major advantage is that you avoid a mandatory additional database roundtrip to "convert" the business
	 *            key to the process instance id for each call.
	 * @return the started process instance.
	 */
	public ProcessInstance startProcessInstanceById(final Long processDefinitionId, final String businessKey);

    /**
     * Starts a new process instance of the process definition with the given id.</p>
     * 
     * @param processDefinitionId
     *            id of process definition, cannot be null.
     * @param variables
     *            process variables
     * @return the started process instance.
     */
	public ProcessInstance startProcessInstanceById(final Long processDefinitionId, Map<String, Object> variables);
	
	/**
     * Starts a new process instance of the process definition with the given id.</p>
     * 
     * @param processDefinitionId
     *            id of process definition, cannot be null.
     * @param businessKey
     *            a key that uniquely identifies this process instance in combination with the process definition.
     *            Providing this business key is optional, but recommended.
     *            <p>
     *            Example: in an order handling process, you will receive events from the outside world, eg. "Order XYZ
     *            created". With the business key, you can "tag" your process instance with a value such that each
     *            invocation to API methods can pass in this business key rather then the id of the process instance. A
     *            major advantage is that you avoid a mandatory additional database roundtrip to "convert" the business
     *            key to the process instance id for each call.
     * @param variables
     *            process variables
     * @return the started process instance.
     */
	public ProcessInstance startProcessInstanceById(final Long processDefinitionId, final String businessKey,
			Map<String, Object> variables);
	
	/**
	 * Unlike the startProcessInstanceBy overloads, this takes the definition entity itself rather
	 * than a key or id, and returns nothing.
	 */
	public void startProcessInstance(final ProcessDefinitionEntity processDefinition, final String businessKey);

	/**
	 * 获取全局变量
	 * 
	 * @param processInstanceId
	 * @return
	 */
	public Map<String, VariableInstance> getVariableInstances(Long processInstanceId);

	/**
	 * 设置全局变量
	 * 
	 * @param processInstanceId
	 * @param variableName
	 * @param variableValue
	 */
	public void setProcessInstanceVariable(Long processInstanceId, String variableName, Object variableValue);

	/**
	 * Retrieves the process instance {@link ExecutionEntity} by id.
	 * 
	 * @param id
	 *            The id of the process instance to retrieve.
	 * @return the retrieved process instance.
	 */
	ExecutionEntity getProcessInstance(Long id);

	List<ExecutionEntity> findExecutionListByIds(List<Long> ids);

	/**
	 * page and pageSize select the slice. Pass the same filter, list and isDto to
	 * getTaskMonitoringDataCount so the total covers the same rows as the pages.
	 */
	DynamicObjectCollection getTaskMonitoringData(int page, int pageSize, String filter, List<Object> list, String ext,
			boolean isDto);

	/**
	 * Takes no page arguments; it counts every row matching the filter.
	 */
	long getTaskMonitoringDataCount(String filter, List<Object> list, boolean isDto);

	/**
	 * 根据过滤条件获取流程实例数量
	 * 
	 * @param queryFilter
	 * @return
	 */
	long getProcessInstanceCount(QFilter[] queryFilter);

	/**
	 * Looks up a single dead-letter job by id; getDeadLetterJobCount counts all of them.
	 */
	DeadLetterJobEntity getDeadLetterJob(Long deadLetterJobId);

	/**
	 * Get count of dead-letter job.
	 * 
	 * @return
	 */
	long getDeadLetterJobCount();
	
	/**
	 * Both builders query ExecutionEntity; the second builds the process-instance query over the
	 * same entity type.
	 */
	public EntityQueryBuilder<ExecutionEntity> createExecutionQuery();
	public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery();

	/**
	 * activateProcessInstanceById takes the same instance id and is the counterpart of this call.
	 */
	void suspendProcessInstanceById(Long processInstanceId);

	void activateProcessInstanceById(Long processInstanceId);

    /**
     * Signal overloads differ only in scope: the name alone, the name plus one execution id, or
     * the name plus a bizKey. processVariables, when given, are passed along with the signal.
     */
    public void signalEventReceived(String signalName);

    public void signalEventReceived(String signalName, Map<String, Object> processVariables);
    
    public void signalEventReceived(String signalName, Long executionId);
    
    public void signalEventReceived(String signalName, Long executionId, Map<String, Object> processVariables);

	/**
	 * Async form of the bizKey overload below, with the same arguments.
	 */
	public void signalEventReceivedAsync(String signalName, String bizKey, Map<String, Object> processVariables);

	public void signalEventReceived(String signalName, String bizKey, Map<String, Object> processVariables);

	void waitActionsEventReceived(Long executionId, Map<String, Object> processVariables);

	void waitEventReceived(Long executionId, Map<String, Object> processVariables);

	/**
	 * Unlike the two synchronous forms above, this one also takes a waitId.
	 */
	void waitEventReceivedAsync(String waitId, Long executionId, Map<String, Object> processVariables);
	
	/**
	 * Returns the jobs as JobEntity values; excludeNodeMap is passed alongside the bills, appId
	 * and eventName.
	 */
	List<JobEntity> tryTriggerProcess(DynamicObject[] bills, String appId, String eventName,
			Map<String, Object> excludeNodeMap);

	/**
	 * Event-based form: takes form ids instead of bill objects, and passes extInfo through.
	 */
	List<JobEntity> tryTriggerProcessByEvent(String appId, String[] formIds, String eventName, Map<String, Object> extInfo);

	ProcessStatusEnum getProcessStatusByBill(String entityNumber, Long billId);

	/**
	 * Looks up by business key alone; the overload below also takes the entity number.
	 */
	Long getProcInstIdByBusKey(String businessKey);

	public String getBusinessKeyByProcessInstanceId(Long processInstanceId);

	/**
	 * 根据单据业务主键(businessKey)查询对应的流程实例ID
	 * 
	 * @param businessKey 单据业务主键
	 * @param entityNumber 流程绑定的实体编号
	 * @return 返回流程实例ID procInstId
	 */
	public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

	/**
	 * Reads the id from the bill relation, again keyed only by the business key.
	 */
	Long getProcInstIdFromBillRelation(String businessKey);

	Map<String, Object> getProcInstPropertiesByBusKey(String businessKey);

	List<Map<String, Object>> getProInstNavigationData();

	public Long getModelIdByProcDefId(Long processDefinitionId);

	List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long procInstId);

	void deleteAllByProcessInstanceId(Long processInstanceId);

    /**
     * 根据流程实例id查询流程动态资源
     *
     * @param procInstId
     *
     * @return 返回流程实例id对应的实例动态分配资源
     */
    List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long procInstId);

    /**
     * find the hang-up node ids of the process instance.
     * 
     * @param procInstId
     * @return
     */
    Set<String> getProcessHangUpNodeIds(Long procInstId);

    /**
     * find the manually hung-up node ids of the process instance.
     * 
     * @param procInstId
     * @return nodeId-message Map.
     */
    Map<String, String> getProcessManualHangUpNodeIds(Long procInstId);

    /**
     * 根据任务ID获取身份链接
     * 
     * @param id
     * @return
     */
    List<IdentityLinkEntity> getIdentityLinksByTaskId(Long id);

    /**
     * 根据流程实例id删除身份链接
     * 
     * @param id
     */
    void deleteIdentityLinkByProcessInstanceId(Long id);

    List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object type, boolean load);

    /**
     * 根据流程实例id查询历史流程动态资源
     * 
     * @param id 流程实例id
     * @return
     */
    List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long id);
    
    /**
     * 根据单据业务主键(businessKey)判断是否有流程在流转
     * 
     * @param businessKey String
     * @return boolean true 有运行的流程 false 无运行流程
     */
    boolean inProcess(String businessKey);

    /**
     * 根据流程实例id判断流程是否已结束
     * 
     * @param proInstId 流程实例id
     * @return boolean true 流程未结束 false 流程已结束
     */
    boolean inProcessByProcessInstanceId(Long proInstId);

	/**
	 * The overload below also takes failedReason; this one has none.
	 */
	void deleteFailedJobs(List<Long> jobIdList);

	void deleteFailedJobs(List<Long> jobIdList, String failedReason);

	/**
	 * Takes explicit job ids. scheduleHandleFailedJobs takes none and selects its own jobs.
	 */
	HandleFailedJobResult handleFailedJobs(List<Long> jobIdList);

    /**
     * 根据单据id、实体名称，判断流程实例是否处于重试状态
     * 
     * @param entityNumber 单据实体
     * @param billId 单据id
     * @param procInstId 流程实例id
     * @return boolean true 处于重试 false 不处于重试
     */
    boolean isRetrying(String entityNumber, Long billId, Long procInstId);

	/**
     * 根据单据id、实体名称，判断流程实例是否处于运行状态
     * 
     * @param entityNumber 单据实体
     * @param billId 单据id
     * @param procInstId 流程实例id
     * @return boolean true 运行中 false 非运行中
     */
    boolean isRunning(String entityNumber, Long billId, Long procInstId);

    /**
     * 根据数据实体判断其通过列表中相应的配置是否在流程中
     *
     * @param dataEntities 数据实体列表
     *
     * @return 在流程中的数据实体
     */
    ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities);

	/**
	 * executionId is a String here, while the process instance id is a Long.
	 */
	public String saveOrUpdateDynResource(Long processInstanceId, DynamicResourceEntity dynamicResourceEntity, List<Long> deleteTaskIds, String executionId);

	/**
	 * 根据流程实例id集合查询实例的暂停节点
	 * 
	 * @param procInstIds 流程实例id集合
	 * @return List<ExecutionEntity> 节点集合
	 */
	List<ExecutionEntity> getSuspendedExecutions(List<Long> procInstIds);

	/**
     * 根据流程实例id、任务id，获取暂停状态
     * 
     * @param procInstId
     * @param taskId
     * @return
     */
    String getSuspensionState(Long procInstId, String taskId);

	/**
     * 根据流程实例id获取所有的抄送任务、人工任务、通知任务的数量
     * 
     * @param procInstIds
     * @return
     */
    int getSSCOrAutoOrNotifyTaskCount(List<Long> procInstIds);
    
    void scheduleHandleFailedJobs();

    Map<String, Object> findBizApplierInfoByProcessInstanceId(Long procInstId);

	/**
	 * The overload below narrows the lookup with appId. Results are grouped in lists per string
	 * key.
	 */
	Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] billIds);

    Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] billIds, String appId);

	OperationResult invokeBusinessOperation(Long billId, String operationName, Map<String, String> invokeOperationParams);

    /**
     * The participant models in list are evaluated against variableScope for the given definition.
     */
    List<Long> getUserIdsByCalculate(String procDefId, VariableScope variableScope,
                                     List<ParticipantModelEntityImpl> list);

    /**
     * procDefId is passed as a String here, although other methods take definition ids as Long.
     */
    List<Long> getParticipantByInstanceFirst(String procDefId, String actDefId, String taskConfig, String userTaskId,
                                             Long billId, Long orgId, String businessKey);

	List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask userTask,
			Map<String, Object> transMap, DynamicObject billObj, BpmnModel bpmnModel, TaskInfo taskInfo);

	Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject dyo, String fromEntityId,
			String nodeId, String clickType);

	List<String> getEndRunningJobCache(String jobCacheKey);

    boolean hasTrueCondition(String conditionExpression, VariableScope variableScope);

    void validate(Long procDefId, Long billId, Long procInstId);

    List<ValidateModel> getBeValidatedModels(Long formId, Long orgId);

    boolean isAllProcInstAllowSuspend(List<Long> procInstIds);

    List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] inFilters);

	/**
	 * waitingDate is an int, while the two other bounds are Dates.
	 */
	void updateForBatchAutoImport(Date fstatic, Date finding, int waitingDate);

    void batchSubmitBill(int maxPlan, String entityNumber);
    
    List<BillRelation> getBillCirculateRelations(Long billId, String entityNumber);

	Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> inProcessDataEntityMap);

	Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> inProcessDataEntityMap);

	/**
	 * Paged counterpart of getTaskInTransitsListDataCount; keep filter and list identical across
	 * both calls.
	 */
	public DynamicObjectCollection getTaskInTransitsListData(int page, int pageSize, String filter, List<Object> list,
			String ext);

	public int getTaskInTransitsListDataCount(String filter, List<Object> list);

	/**
	 * Paged counterpart of getParticipativeProcDefListDataCount, which takes the same
	 * queryFilters.
	 */
	public DynamicObjectCollection getParticipativeProcDefListData(int page, int pageSize,
			List<QFilter> queryFilters, String param);

	public int getParticipativeProcDefListDataCount(List<QFilter> queryFilters);

	/**
	 * isAllTask and includeInstTask are Boolean objects, so callers may pass null. Each batch
	 * transfer returns a String-to-String map.
	 */
	public Map<String, String> batchTransferTasks(String sourceUserId, String targetUserId, String dynProcAdjust,
			ILocaleString adjustReason, Boolean isAllTask, Boolean includeInstTask);

	public Map<String, String> batchTransferProcessDefinitions(String sourceUserId, String targetUserId,
			String desc);

	/**
	 * The overload below omits roleId.
	 */
	public Map<String, String> batchTransferWorkflowRoles(String sourceUserId, String targetUserId, String desc,
			String roleId);
	
	public Map<String, String> batchTransferWorkflowRoles(String sourceUserId, String targetUserId, String desc);

	public Map<String, String> batchTransferWorkflowExecutions(String sourceUserId, String targetUserId,
			String desc);

	public Map<String, String> worksBatchTransfer(Long taskId, String executionId);

	/**
	 * The overload below limits the work to the given procInstIds.
	 */
	public String renovateWorkTransferRelatedData();

	public String renovateWorkTransferRelatedData(Set<Long> procInstIds);

    public Boolean existProcDefByEntityNumber(String billFormId);

	public void tryCloseBizFlow(List<String> billIds);

	void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> mountMap);

	List<String> getInBizJobPks(String entityName, List<String> billNos);

	List<EnabledProcessInfo> getEnabledProcesses(DynamicObject billObj, String clickType);

	EnabledProcessInfo getAddressingResult(DynamicObject billObj, String clickType);

	List<EnabledProcessInfo> getCustomAddressingResult(DynamicObject billObj, String customCategory, Map<String, Object> customAttrs);

	EvtJobEntity triggerCustomEvent(String customJobId, String extInfo);

    /**
     * Paged counterpart of getParseLogCountByEntityNumANdBillNo, which takes the same qFilters.
     */
    List<RuntimeParseLogEntity> getParseLogListDataByEntityNumANdBillNo(int page, int pageSize, QFilter[] qFilters,
        String param);

    int getParseLogCountByEntityNumANdBillNo(QFilter[] qFilters);

	/**
	 * 以不同工作流类型为维度，获取各自流程个数
	 * 
	 * @param type 工作流类型
	 * @return
	 */
	long getProcessInstanceCountByType(String type);

	/**
     * 根据单据id、单据实体编码查询流程启动评估日志
     * 
     * @param billId
     * @param entityNumber
     * @return
     */
    List<RuntimeParseLogEntity> findAddressParseLog(String billId, String entityNumber);

    /**
     * 根据主键id查询流程启动评估日志
     * 
     * @param pkId 主键id
     * @return 返回主键id对应的流程启动评估日志
     */
    RuntimeParseLogEntity findParseLogById(Long pkId);

    /**
     * 根据业务数据Id查询流程启动评估日志
     *
     * @param dataId

     * @return 返回数据id对应的流程启动评估日志
     */
    List<RuntimeParseLogEntity> findAddressParseLog(Long dataId);

    /**
     * 根据业务数据主键、单据实体编码查询流程启动评估日志
     * 
     * @param businessKey
     * @param entityNumber
     * @return
     */
    List<RuntimeParseLogEntity> findAddressParseLogByBusinessKey(String businessKey, String entityNumber);

	/**
	 * Takes its keys as one String, not as a list.
	 */
	void abandonRootProcessInstance(String _pks);
    
    Long findBillEnterProcessTimes(String billId);

	/**
	 * Same result shape as getBizProcessStatus, for no-code flows.
	 */
	Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] billIds);

    /**
     * 完成子流程实例的人工任务，触发子流程流转到结束节点
     * 
     * @param procInstId
     * @param procVariables
     */
	void completeCallActivity(Long procInstId, Map<String, Object> procVariables);
    
    /**
     * 更新流程定义->模型对象->节点对应的属性配置
     * 
     * @param procDefId
     * @param eleTyp
     * @param elePropertys
     */
    void updateBpmnModelPropertys(Long procDefId, String eleTyp, Map<String, Map<String, Object>> elePropertys);

    /**
     * 根据流程实例id查询所有当前节点ids，包含taskIds和executionIds
     * 
     * @param procInstId
     * @return
     */
    Set<String> findCurrentNodesByProcInstId(Long procInstId);
    
	List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> procInstIds);

	/**
	 * immediateTransfer is a primitive boolean, so it cannot be null.
	 */
	Map<String, String> batchWorkTransferTasks(List<Long> selectTaskPks, List<Long> selectProcInstIds,
			Long curUserId, ILocaleString message, boolean immediateTransfer);

	List<Map<String, Object>> getCurrentCallActivityMultiInstInfo(Long procInstId);

	/**
	 * 动态增加多实例调用子流程
	 * @param procInstId 当前子流程的procInstId
	 * @param nodeId 子流程节点Id
	 * @param addUserIds 增加的多实例人员id
	 * @param parentVars 父流程化格式化信息
	 */
	void addCallActivityMultiInst(Long procInstId, String nodeId, List<Object> addUserIds, Map<String, Object> parentVars);

	/**
	 * 动态减少多实例调用子流程
	 * @param procInstId  当前子流程的procInstId
	 * @param nodeId 父流程节点Id
	 * @param removeUserIds 删除的多实例人员id
	 * @param parentVars 父流程化格式化信息
	 */
	void removeCallActivityMultiInst(Long procInstId, String nodeId, List<Object> removeUserIds, Map<String, Object> parentVars);

	

}
