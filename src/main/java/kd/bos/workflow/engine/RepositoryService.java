/*
 * Declares the workflow engine's repository contract: operations that create, save, publish,
 * deploy, query and delete process models and definitions, plus the design data around them such
 * as categories, process and node templates, schemes, testing plans, delegation settings and
 * operation logs. Apart from one default method, only signatures are given, so behavior comes from
 * the implementing class. Data crosses it mostly in three shapes: typed engine entities such as
 * ModelEntity and ProcessDefinitionEntity, platform DynamicObject rows for list and form data, and
 * loosely typed Map<String, Object> bags whose keys the implementation sets. Many operations come
 * as overloads where the longer form adds options to the shorter one.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impexp.model.AbnormalBaseData;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.generate.ModelExtend;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.validation.ValidationError;

/**
 * Ids cross this interface as boxed Long, so a caller can pass null where an unboxed long could
 * not be passed; how null is treated is decided by the implementing class.
 */
public interface RepositoryService {

	/**
	 * Creates a new deployment.
	 */
	DeploymentBuilder createDeployment();

	/**
	 * Suspends the process definition with the given id.
	 * 
	 * @param processDefinitionId
	 *            id of a {@link ProcessDefinition}
	 */
	ProcessDefinitionEntity suspendProcessDefinitionById(Long processDefinitionId);

	/**
	 * Activates the process definition with the given id.
	 * 
	 * @param processDefinitionId
	 *            id of a {@link ProcessDefinition}
	 */
	void activateProcessDefinitionById(final Long processDefinitionId);

	/**
	 * Gives access to a deployed process definition.
	 */
	ProcessDefinition getProcessDefinition(final Long processDefinitionId);

	/**
	 * Returns a long count for the given List<Long>, narrowed by the boolean state flag.
	 */
	long countOrgTypesByState(List<Long> model, boolean state);

	/**
	 * Returns true if the process definition is in suspended state.
	 */
	boolean isProcessDefinitionSuspended(final Long processDefinitionId);
	
	/**
	 * Answers for the whole list in one call, so a false result does not say which definition
	 * failed the check.
	 */
	boolean isAllProcessDefinitionEnable(List<Long> processDefinitionIds);
	
	/**
	 * A separate method from isAllProcessDefinitionEnable, so a caller should not take its answer
	 * as the negation of that one.
	 */
	boolean isAllProcessDefinitionDisable(List<Long> processDefinitionIds);

	/**
	 * Returns the process model for an existing process definition.
	 */
	BpmnModel getBpmnModel(Long processDefinitionId, Long billPk);
	
	/**
	 * Adds a userId argument to the two-argument getBpmnModel; the explicit public modifier is
	 * implicit on interface methods anyway.
	 */
	public BpmnModel getBpmnModel(Long processDefinitionId, Long billPk, Long userId);

	/**
	 * Looks up custom relation data by a process key string and a bill number string rather than
	 * by numeric ids.
	 */
	CustomRelationDatas getCustomRelationDatas(String processKey, String billNo);

	/**
	 * Saves the given model to the engine.
	 */
	Map<String, Object> saveModel(final Model modelData, Map<String, Object> restoreBackup);
	
	/**
	 * Takes the same model and restoreBackup map as saveModel but returns nothing, so a caller
	 * that needs saveModel's result map must call saveModel instead.
	 */
	void saveAndPublish(final Model modelData, Map<String, Object> restoreBackup);

	/**
	 * Deletes the given model from the engine.
	 */
	void deleteModel(Long modelId);
	
	/**
	 * Array form of deleteModel; the single Long[] parameter carries several model ids.
	 */
	void deleteModels(Long[] modelId);

	/**
	 * Filters go in as a QFilter array; findEntitiesByFilters below accepts the same filter shape
	 * for any entity name.
	 */
	List<ModelEntity> findModelsByFilters(final QFilter[] qFilters);

	<T extends Entity>  List<T> findEntitiesByFilters(String entityName,final QFilter... qFilters);
	
	<T extends Entity>  List<T> findEntitiesByFilters(String entityName,final QFilter[] qFilters,String orderClause,String selectFields);

	/**
	 * Returns the repository Model for the id, the same type that saveModel and saveAndPublish
	 * accept.
	 */
	Model getModel(final Long modelId);

	/**
	 * Counts models through an EntityQueryBuilder typed to ModelEntity, such as the one
	 * createModelQuery returns.
	 */
	Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> entityQueryBuilder);

	/**
	 * 校验流程图
	 * 
	 * @return 错误信息列表。
	 */
	List<ValidationError> validateProcesses(List<Long> processDefinitionIds);

	/**
	 * Validates an in-memory BpmnModel together with a ConditionalRuleEntity instead of loading
	 * definitions by id.
	 */
	List<ValidationError> validateProcesses(BpmnModel diagramModel, ConditionalRuleEntity conditionalRuleEntity);

	/**
	 * The four getResource methods reach a ResourceEntity from different ids: its own id, a
	 * deployment id, a process definition id, or a model id combined with a resource type string.
	 */
	ResourceEntity getResourceById(Long resourceId);

	ResourceEntity getResourceByDeploymentId(Long deploymentId);

	ResourceEntity getResourceByProcDefId(Long processDefineId);

	ResourceEntity getResourceByModelIdAndType(Long modelId, String resourceType);

	/**
	 * Loads a single participant model by its id; getParticipantByTaskId below returns a list for
	 * a definition id and node key.
	 */
	ParticipantModelEntity getParticipantById(final Long participantId);

	/**
	 * 发布流程定义。
	 * 
	 * @param modelIds
	 *            模型id集合。
	 */

	void publish(final Long[] modelIds);

	/**
	 * Overload of publish that also takes a map from string keys to property maps and returns a
	 * Long, where the one-argument form returns nothing.
	 */
	Long publish(final Long[] modelIds,final Map<String, Map<String, Object>> entityMap);

	/**
	 * 发布流程。
	 * @param modelId
	 * @param params 自定义参数
	 * @return 发布结果。
	 */
	ProcPublishResult publishProcess(final Long modelId, Map<String, Object> params);

	/**
	 * Returns a Long for the saved bill subject; updateBillSubject takes the same entity type and
	 * returns nothing.
	 */
	Long saveBillSubject(BillSubjectModelEntity billSubjectModelEntity);

	void updateBillSubject(BillSubjectModelEntity billSubjectModelEntity);

	/**
	 * Looks up by a key string, while findBillSubjectByPkid further down uses a pkid string.
	 */
	BillSubjectModelEntity findBillSubject(String key);

	/**
	 * 保存或更新指定实体。
	 * 
	 * @param entity
	 *            保存的实体。
	 */
	Entity saveOrUpdateEntity(Entity entity);

	/**
	 * 根据id删除实体。
	 * 
	 * @param entityId
	 *            实体Id。
	 */
	public void deleteEntity(Long entityId, String clazzName);

	/**
	 * The result type T is inferred from the caller's assignment, while className picks what is
	 * loaded; if the two disagree, Java's unchecked cast surfaces as a ClassCastException at the
	 * call site rather than here.
	 */
	public <T extends Entity> T findEntityById(Long id, String className);
	
	public <T extends Entity> T findEntityById(Long id, String className, String properties);

	/**
	 * Deletes a process config by its own id; getProcessConfigByProcDefId finds a config from a
	 * definition id instead.
	 */
	public void deleteProcessConfigById(Long id);

	/**
	 * Returns the historic conditional rules of one process instance, while getConditionalRuleById
	 * reads a single rule by its id.
	 */
	public List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long procInsId);

	public ConditionalRuleEntity getConditionalRuleById(Long id);

	ProcessConfigEntity getProcessConfigByProcDefId(Long id);

	/**
	 * 获取业务核心列表数据
	 * <p>
	 * 
	 * @param pageIndex
	 *            页码
	 * @param pageSize
	 *            每页条数
	 * @param qFilters
	 *            过滤条件
	 */
	DynamicObjectCollection getProcessDefinitionData(int pageIndex, int pageSize, List<QFilter> qFilters, String orderBy);

	/**
	 * 获取所有有效流程实体标识
	 * <p>
	 * 
	 */
	Set<String> getProcessEntityNumbers();
	/**
	 * Overload taking a contain flag; the no-argument form leaves that choice to the
	 * implementation.
	 */
	Set<String> getProcessEntityNumbers(boolean contain);

	/**
	 * 获取业务核心列表的记录总数
	 * <p>
	 * 
	 * @param qFilters
	 *            过滤条件
	 */
	long getProcessDefinitionCount(List<QFilter> qFilters);

	/**
	 * 获取流程列表数据
	 * <p>
	 * 
	 * @param pageIndex
	 *            页码
	 * @param pageSize
	 *            每页条数
	 * @param orderBy
	 *            排序字段
	 * @param args
	 *            过滤条件
	 */
	DynamicObjectCollection getProcessDefinitionInfoData(int pageIndex, int pageSize, String orderBy, List<Object> args);

	/**
	 * 获取流程列表的记录总数
	 * <p>
	 * 
	 * @param appId
	 *            应用Id
	 * @param args
	 *            过滤条件
	 */
	long getProcessDefinitionInfoCount(String appId, List<Object> args);

    /**
     * Takes a source model id plus a model data map and returns a Long.
     */
    Long dulicateAndSaveModel(Long modelId, Map<String, Object> modeldata);
    /**
	 * 模型的模型标识key自动取再取值
	 * <p>
	 *@param params
	 */
	int getModelKeyAutoNumber(Map<String, String> params);
	/**
	 * 根据部署Id获取流程定义。
	 * 
	 * @param deploymentId
	 * @param  billDefId
	 * @return ProcessdefineEntity 。
	 */
	ProcessDefinitionEntity getProcessdefineByDeploymentId(Long deploymentId, String billDefId);

	/**
	 * 根据流程定义Id获取流程定义。
	 * 
	 * @param processDefineId
	 * @return ProcessdefineEntity 。
	 */
	ProcessDefinitionEntity getProcessdefineById(Long processDefineId);

	/**
	 * Reads one deployment directly by id; createDeploymentQuery gives filtered queries over the
	 * same entity type.
	 */
	DeploymentEntity getDeploymentById(Long deploymentId);

	/**
	 * 根据流程定义Id和节点标识获取参与者。
	 * 
	 * @param procDefId
	 * @param nodeKey
	 */
	List<ParticipantModelEntity> getParticipantByTaskId(Long procDefId, String nodeKey);

	/**
	 * Returns Object, so callers must cast the page attribute config to the type the
	 * implementation builds.
	 */
	public Object getPageAttrCfg(String formId, Long procDefId, Long taskId, String nodeKey, String appId,
			Boolean applyByCurrentUser);

	/**
	 * Finds the process category from a process definition id.
	 */
	ProcessCategoryEntity getCateGory(Long procDefId);

	/**
	 * Finds an event subscription from a definition id and a task key.
	 */
	EventSubscriptionEntity getEventSubScrByProcdefId(Long procdefId, String taskKey);

	boolean validateUniqueModelByKey(String key);

	/**
	 * Returns sub-process definition ids of a main definition as lists grouped under string keys
	 * for deploy state.
	 */
	Map<String, List<Long>> getSubProcIdsClassifiedByDeployState(Long mainProcdefId);

	BillSubjectModelEntity findBillSubjectByPkid(String pkid);
	
	/**
	 * getAuditPointHistoryRecords takes the same instance id and entity number but no startNode
	 * flag.
	 */
	List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long processInstanceId, String entityNumber, boolean startNode);
	
	List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long processInstanceId, String entityNumber);

	void saveOrUpdateTaskCenterRule(TaskCenterRuleEntity taskCenterRuleEntity);
	
	/**
	 * The three create query methods return an EntityQueryBuilder typed to process definitions,
	 * deployments or models; the model one matches getModelCountByQuery's parameter.
	 */
	EntityQueryBuilder<ProcessDefinitionEntity> createProcessDefinitionQuery();
	
	EntityQueryBuilder<DeploymentEntity> createDeploymentQuery();
	
	EntityQueryBuilder<ModelEntity> createModelQuery();

	/**
	 * Category lookups come by one application id, by a list of them, by parent id, by parent id
	 * within an application, or by category id.
	 */
	List<ProcessCategoryEntity> getProcateByApplicationId(String appId);

	List<ProcessCategoryEntity> getProcateByApplicationIds(List<String> appIds);

	List<ProcessCategoryEntity> getProcateByParentId(Long pid);
	
	List<ProcessCategoryEntity> getProcateByParentId(Long pid, String appId);

	ProcessCategoryEntity getProcateById(Long categoryId);

	/** 按编号统计流程分类数量 */
	long getProcessCategoryCountByNumber(Long id, String number);

	/** 按名称统计流程分类数量 */
	long getProcessCategoryCountByName(Long id, String name);

	/**
	 * The boxed Void return type can only carry null, so a failure cannot be signalled through the
	 * return value.
	 */
	Void deleteProcessCategoriesByIds(List<Long> categoryIds);

	void deleteProcessCategory(ProcessCategoryEntity processCategoryEntity);

	/**
	 * Returns the root process category, a starting point for walking children with
	 * getProcateByParentId.
	 */
	ProcessCategoryEntity getRootProcessCategory();

	/**
	 * Picks the latest definition for a process key string, whereas getProcessdefineById needs an
	 * exact definition id.
	 */
	ProcessDefinitionEntity getLatestProcessDefinitionByKey(String processKey);

	/**
	 * Returns models as a DynamicObject array, unlike findModelsByFilters which returns typed
	 * ModelEntity objects.
	 */
	DynamicObject[] getModelByAppId(String appId);

	/**
	 * 部署流程模型
	 * @param deployModel
	 * @param isSupportMultiUpgrade
	 */
	void deployModel(DeployModel deployModel, boolean isSupportMultiUpgrade);

	/**
	 * Adds isUpgradeProc as a boxed Boolean, so callers can pass null as well as true or false.
	 */
	void deployModel(DeployModel deployModel, boolean isSupportMultiUpgrade,Boolean isUpgradeProc);

	/**
	 * Takes a primitive long model id, so null cannot be passed here as it can to the Long-based
	 * getters.
	 */
	DeployFile getDeployModel(long modelId);

	/**
	 * Imports one ExportScheme with an isReplace flag and returns a result map, while
	 * importSchemes below takes a list and returns validation errors.
	 */
	Map<String, Object> importScheme(ExportScheme customScheme, boolean isReplace);

	List<ValidationError> importSchemes(List<ImportSchemeParameter> schemes, String appId);

	/**
	 * Overload of importSchemes without an appId.
	 */
	List<ValidationError> importSchemes(List<ImportSchemeParameter> schemes);

	/**
	 * Takes a primitive long scheme id and returns a DeployFile, the same type getDeployModel
	 * returns.
	 */
	DeployFile getExportScheme(long customSchemeId);

	/**
	 * Node templates are exported by their template number string rather than by an id.
	 */
	DeployFile getExportNodeTemplate(String templateNumber);

	DynamicObject[] getAllProcessCategory();

	DynamicObject[] getModelByProcessCategoryId(Long id);

	List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs(); //获取扩展的配置插件列表

	List<MessageServiceConfig> getMessageConfigs();

	ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String number);
	
	List<Map<String, Object>> getConditionsByExpression(String expression);

	ExpressionExtEntity findExpressionExtEntityByNumber(String number);

	/**
	 * Returns boxed Void, so only null comes back; it takes the whole definition entity rather
	 * than an id.
	 */
	Void disableOtherProcess(ProcessDefinitionEntity processDefinitionEntity);

	Map<String, String>  validateChildrenSchemesConditions(Long historyProefId, Map<String, Object> variables);
	/**
	 * 获取流程定义下的动态配置方案
	 * @param procdefId
	 * @return
	 */
	List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long procdefId);

	/**
	 * Returns boxed Void, so the caller gets null; the target is named by process instance id.
	 */
	public Void deleteAllRuntimeDatasByProcessInstanceId(Long processInstanceId);
	
	/**
	 * Same QFilter array style as findModelsByFilters, returning process definition entities.
	 */
	public List<ProcessDefinitionEntity> findSubProcDefsByFilters(final QFilter[] qFilters);

	/**
	 * Returns a ProcessInstanceHandleState object rather than a boolean; isTaskHandled does the
	 * same with a String task id.
	 */
	ProcessInstanceHandleState isProcessInstanceHandled(Long processInstanceId);

	/**
	 * 判断流程任务的执行状态
	 * @param taskId
	 * @return
	 */
	public TaskHandleState isTaskHandled(String taskId);


	/**
	 * 重置审批人
	 * @param task
	 * @param billObj
	 * @param approvers
	 * @param isReplace   如果传true，会替换原来的审批人;传false，会增量添加审批人
	 */
	String resetApprover(DynamicObject task, DynamicObject billObj, List<Long> approvers, Boolean isReplace);


	/** 校验审核点 */
	Map<String, Object> calculateAuditPointCheckResult(String auditPointID, VariableScope model,String billEntityNumber);

	/** 获取单据表达式解析值 */
	String getBillExpressionParsedValue(String expression, String billEntityId, String businessKey, VariableScope model);

	/**
	 * 
	 * @param billDy  业务数据
	 * @param expression
	 * @param model
	 * @return
	 */
	String getBillExpressionParsedValue(DynamicObject billDy, String expression, VariableScope model);

	/**
	 * 消息产生消息体内容
	 * @param elParam
	 * @param billObj
	 * @param model
	 * @param repleaceParams
	 * @return
	 */
	String getMsgTemplateValuesCmd(String elParam,DynamicObject billObj, VariableScope model,Map<String, Object> repleaceParams);

	/**
	 * Overload that names the bill by entity id and business key strings instead of a loaded
	 * DynamicObject.
	 */
	String getMsgTemplateValuesCmd(String elParam, String billEntityId, String businessKey, VariableScope model);

	/**
	 * Returns an ExpressionParseResult object instead of the plain String that
	 * getMsgTemplateValuesCmd returns.
	 */
	ExpressionParseResult getMsgTemplateParseValuesCmd(String elParam, DynamicObject billObj, VariableScope model,
			Map<String, Object> repleaceParams);

	/**
	 * Adds an isFormatCurrency flag to the four-argument form.
	 */
	ExpressionParseResult getMsgTemplateParseValuesCmd(String elParam, DynamicObject billObj, VariableScope model,
			 Map<String, Object> repleaceParams,boolean isFormatCurrency);
	
	/**
	 * Names the bill by entity id and business key, like the four-argument
	 * getMsgTemplateValuesCmd.
	 */
	ExpressionParseResult getMsgTemplateParseValuesCmd(String elParam, String billEntityId, String businessKey, VariableScope model);

	/**
	 * Takes the revertToVersion and discardDraft flags once for the whole list of definition ids.
	 */
	void discardProcesses(List<Long> processDefinitionIds, boolean revertToVersion, boolean discardDraft);

	/**
	 * Returns a Long, and loadProcessModel takes a Long processModelID to read a ProcessModel
	 * back.
	 */
	Long saveProcessModel(ProcessModel processModel);
	
	ProcessModel loadProcessModel(Long processModelID);
	
	void updateLatestProcessDefaultScheme(Long latestProcDefId);
	
	/**
	 * Returns a String built from a process type and a properties map.
	 */
	String createBlankProcessResource(String processType, Map<String, Object> properties);
	
	/**
	 * Narrows by entity number and app id; getProcessesByEntityNumber takes only the entity
	 * number.
	 */
	List<ProcessModel> loadAllProcessModels(String entityNumber, String appId);
	
	List<ProcessModel> getProcessesByEntityNumber(String entityNumber);
	
	List<ProcessNode> getProcessNodes(String processKey);
	
	/**
	 * getNodeMacros has three overloads: by definition id and activity key, by process key and
	 * activity key, and the latter plus a macroType string.
	 */
	List<NodeMacro> getNodeMacros(Long procDefId, String activityKey);
	
	List<NodeMacro> getNodeMacros(String processKey, String activityKey);
	
	List<NodeMacro> getNodeMacros(String processKey, String activityKey, String macroType);
	
	/**
	 * Takes the same processNames and procNumbers map shapes as createProcessesByTemplates, and
	 * both return a Long-to-Long map.
	 */
	Map<Long, Long> saveProcessesAsTemplates(String category, List<Long> processDefinitionIds, Map<String, String> processNames, Map<String, String> procNumbers);
	
	List<ProcessTemplate> getProcessTemplatesByAppId(String appid);
	
	Map<Long, Long> createProcessesByTemplates(String appID, List<Long> templateIDs, Map<String, String> processNames, Map<String, String> procNumbers);
	
	/**
	 * Returns flowchart JSON as a String, chosen by a type string, for one definition id.
	 */
	String getFlowchartJson(String type, Long prcoDefID);
	
	/**
	 * Returns exported content as a String, the same form importProcessFileContent accepts.
	 */
	String getExportedProcessFileContent(Long prcoDefID);
	
	Map<String, Object> importProcessFileContent(String processFileContent, String appId);
	
	/**
	 * Adds overwriteExists to the two-argument import.
	 */
	Map<String, Object> importProcessFileContent(String processFileContent, String appId, boolean overwriteExists);
	
	/**
	 * getProcessInfo returns a WFProcess either from a loaded bill object and activity id or from
	 * an entity number and node id.
	 */
	WFProcess getProcessInfo(DynamicObject billObj, String activityid);
	
	WFProcess getProcessInfo(String entityNumber, String nodeId);
	
	/**
	 * Parameters come as an untyped map, so keys and value types are fixed by the implementation.
	 */
	List<WFFlowElement> getProcessElements(Map<String, Object> params);
	
	List<WFFlowElement> getSchemeProcessElements(Map<String, Object> params);
	
	/**
	 * Takes the API NodeTemplate type, while addNodeTemplateByStrategy below takes a map or a
	 * NodeTemplateEntity.
	 */
	void addNodeTemplate(NodeTemplate nodeTemplate);
	
	void updateNodeTemplateInfo(String number, Map<String, Object> infos);
	
	/**
	 * Builds a BpmnModel from a scheme id and a VariableScope, unlike getBpmnModel which starts
	 * from a definition id and bill key.
	 */
	BpmnModel getBpmnModelForScheme(Long schemeId, VariableScope model);
	
	/**
	 * Returns a Long count for an entity name and a QFilter array, the same arguments
	 * findEntitiesByFilters takes.
	 */
	Long getEntityCountByFilter(String entityName, QFilter[] filters);

	Map<String, List<String>> getChildrenSchemesDecisions(Long procInstanceId, String billNo);

	List<CommentEntity> getParticipantSettingCommentsByProcInstId(Long processInstanceId, String parentTaskId,String entityNumber);

	void deleteTestingCaseDatas(Long testingCaseId);
    
	/**
	 * convertProcessInstanceToCase and convertSchemeToCase both produce a TestingPlanEntity, one
	 * from a process instance and one from a definition plus scheme and variables.
	 */
	TestingPlanEntity convertProcessInstanceToCase(Long processInstanceId);

	TestingPlanEntity convertSchemeToCase(Long processDefinitionId, Long customSchemeId, Map<String, Object> variables);
	
	/**
	 * Runs testing cases by an id list with a reset flag and returns a HandleResult, while
	 * runTestingPlan runs one plan and returns nothing.
	 */
	HandleResult runTestingCase(List<Long> ids,boolean reset);
	
	void runTestingPlan(Long testingPlanId, boolean reset);
	
	/**
	 * Boxed Void again, so only null is returned.
	 */
	Void deleteAllTestingPlanRunningDatasByTestingPlanId(Long testingPlanId);

	List<TestingPlanEntity> getTestingPlanEntitysByTestingCaseId(Long id);

	Long countHisActivitiInstanceByBusinessKey(String businessKey);

	Boolean syncDynResourceDataToModel(Long modelId);

	/**
	 * Returns a String for applying one strategy string to a list of strings.
	 */
	String batchModifyStrategy(List<String> list, String strategy);
	
	/**
	 * Boxed Void return; besides the definition ids and business id it takes isUpdateEntityNumber.
	 */
	Void batchModifyProcDefOrg(List<Long> procdefIds, Long business,boolean isUpdateEntityNumber);

	/**
	 * Both log lists take pageIndex before pageSize; this one filters with an args list and
	 * applyType, the historic one with a QFilter list.
	 */
	DynamicObjectCollection getOperationLogList(int pageIndex, int pageSize, String orderBy, List<Object> args,String applyType);

	DynamicObjectCollection getHiOperationLogList(int pageIndex, int pageSize, List<QFilter> qFilters,String orderBy);
	
	/**
	 * Picks a scheme id for a definition from a loaded bill object.
	 */
	Long getSchemeIdByProcDefIdAndDym(Long procDefId, DynamicObject billObj);

	/**
	 * Checks a list of delegate ids in one call; enable and disable are separate methods, like the
	 * process definition pair above, so one answer is not the negation of the other.
	 */
	boolean isAllDelegateEnable(List<Long> list);
	
	boolean isAllDelegateDisable(List<Long> list);

	/**
	 * Maps Long keys to localized display names for the given participators, with the original
	 * name, process number and activity key as context.
	 */
	Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection participators, VariableScope model,ILocaleString originalName,String ProcessNumber, String activityKey);

	/**
	 * Takes a list of business keys with a params map and returns a result map.
	 */
	Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys,
			Map<String, Object> params);
	
	/**
	 * 获取当前启动的流程个数
	 * @return
	 */
	Long getEnableProcessCount();
	
	/**
	 * 获取当前启动流程个数(按交互模式)
	 * @return
	 */
	Long getEnableProcessCountByType(String interactionMode);
	
	/**
	 * Returns the template category hierarchy as one TreeNode root.
	 */
	TreeNode getProcTemplateCategoryTree();
	
	/**
	 * Deletes a template category by id and returns a String.
	 */
	String deleteProcTemplateCategory(Long id, boolean isBatch);
	
	/**
	 * Returns a Long; updateProcTemplate then changes the name by modelId.
	 */
	Long saveProcTemplate(DynamicObject proTemplateModel);
	
	void updateProcTemplate(Long modelId, String modelName);
	
	void deleteProcTemplates(List<Long> modelIds);
	
	/**
	 * Creates a model from a template id and a prepared ModelEntity and returns a Long.
	 */
	Long createModelByTemplate(Long templateId, ModelEntity modelEntity);
	
	/**
	 * Returns a List<Long> after enabling the given template ids.
	 */
	List<Long> enableProcTemplate(List<Long> templateIds);
	
	Long copyProcTemplate(DynamicObject dynamicObject);

	/**
	 * Overload of copyProcTemplate that also takes a new template name.
	 */
	Long copyProcTemplate(DynamicObject dynamicObject, String newProcTemplatName);

	Long saveAsProcTemplate(DynamicObject dynamicObject);
	
	List<Long> getReferencedProcTplIds(List<Long> tplIds);
	
	/**
	 * Produces a File of preset SQL for the given templates under an app number and preset process
	 * number; getProcTemplatePresetSQL returns such SQL as a String for one template.
	 */
	File exportProcTemplatePresetSQL(String appNumber, String presetProcessNumber,  List<Long> templateIds);
	
	String  getProcTemplatePresetSQL(String appNumber, Long templateId) ;
	
	/**
	 * Returns one DeployFile, while the preset getters below return a map of DeployFile values
	 * under string keys.
	 */
	DeployFile getProcTemplateExportFile(Long templateId);
	
	Map<String, DeployFile> getPreSetProcTemplateFile(Long id); 
	
	/**
	 * Adds packageFlag and an excludeFiles list to the one-argument form; getPreSetModelFile has
	 * the same pair of overloads.
	 */
	Map<String, DeployFile> getPreSetProcTemplateFile(Long id, boolean packageFlag, List<String> excludeFiles); 
	
	Map<String, DeployFile> getPreSetModelFile(Long id); 
	
	Map<String, DeployFile> getPreSetModelFile(Long id, boolean packageFlag, List<String> excludeFiles); 
	
	/**
	 * Takes a primitive isOverWrite and a boxed isUpgradeProc, the same boxed flag deployModel
	 * takes.
	 */
	void importProcTemplate(ProcTemplateExportModel bpmModel, boolean isOverWrite, Boolean isUpgradeProc);

	/**
	 * Release logs are addressed by template id plus a boxed Integer release number.
	 */
	ProcTemplateReleaseLogEntity getProcTemplateReleaseLog(Long templateId, Integer releaseNum);
	
	List<ModelModifyLogEntity> getProcTemplateChangeRecords(Long id);
	
	Boolean processCagetoryNameUpdate();
    
	/**
	 * Switches templates by a number list, with enable as a boxed Boolean, and returns a String.
	 */
	String switchNodeTemplateEnable(List<String> numbers, Boolean enable);
	
	/**
	 * Two overloads accept a map or an entity for the same strategy string.
	 */
	String addNodeTemplateByStrategy(String strategy, Map<String, Object> nodeTemplate);
	
	String addNodeTemplateByStrategy(String strategy,NodeTemplateEntity nodeTemplate);
	
	void updateNodeTemplateBaiscInfo(Map<String, Object> updateInfos);
	
	void deleteNodeTemplateByNumber(List<String> templateNumbers);
	
	/**
	 * Both forms take source and target objects, reason, validity start and end dates, enable and
	 * recover flags and a scope collection; the second also takes a groupNumber.
	 */
	void batchDelegationSettings(DynamicObject sourceObj,DynamicObject targetObj, String delegateReason,Date validityStartDate, Date validityEndDate, Boolean isEnable,Boolean isRecover,DynamicObjectCollection scopeColl);

	void batchDelegationSettings(DynamicObject sourceObj,DynamicObject targetObj, String delegateReason,Date validityStartDate, Date validityEndDate, Boolean isEnable,Boolean isRecover,DynamicObjectCollection scopeColl,String groupNumber);

	void activateDelegationSettings(Long delegationId);

	/**
	 * The three importMigrated methods share the file infos, the id- and number-inconsistent base
	 * data and the process entity number set; importMigratedSchemes adds an importType string.
	 */
	void importMigratedProcess(List<ImportFileInfo> importFileInfos, IDInconsistentBaseData idInconsistentBaseData,
			NumberInconsistentBaseData numberInconsistentBaseData,
			Set<String> processEntityNumbers);

	void importMigratedSchemes(List<ImportFileInfo> importFileInfos, IDInconsistentBaseData idInconsistentBaseData,
			NumberInconsistentBaseData numberInconsistentBaseData,
			Set<String> processEntityNumbers,String  importType);
	
	void importMigratedProcessTemplate(List<ImportFileInfo> importFileInfos, IDInconsistentBaseData idInconsistentBaseData,
			NumberInconsistentBaseData numberInconsistentBaseData,
			Set<String> processEntityNumbers);
	
	/**
	 * Returns a String for the given abnormal base data list.
	 */
	String getProcReferedAbnormalBaseDataDetailsFileUrl(List<AbnormalBaseData> abnormalBaseDatas);
	
   /**
    * Takes a string-to-string numberIdMap plus node template models.
    */
   void addNodeTemplateByImport(Map<String, String> numberIdMap, List<NodeTemplateModel> processActivityTemplates);
   
   /**
    * Takes a backup and a latest NodeTemplateEntity together with a save reason string.
    */
   void addNodeTemplateChangeLog(NodeTemplateEntity backupNodeTemplate, NodeTemplateEntity latestNodeTemplate, String savereason);
   
   
   /**
    * An overload below also takes a loaded bill object.
    */
   Map<String, Object> getFlowchartInitDataByProcDefId(Long procdefId);

   Map<String, Object> getFlowchartInitDataByProcDefId(Long procdefId, DynamicObject billObj);
   
   Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity hisProcInst);

   /**
    * Two overloads share isActiveProcess, isCompareWholeScheme and the historic instance but put
    * the instance first or last; this one adds isCompareProcessVersions. The Boolean arguments are
    * positional, so swapping them at a call site still compiles.
    */
   Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity hisProcInst, Boolean isActiveProcess, Boolean isCompareWholeScheme,
		   Boolean isCompareProcessVersions);

   Map<String, Object> getFlowchartInitDataByProcInstId(Boolean isActiveProcess, Boolean isCompareWholeScheme,
		   HistoricProcessInstanceEntity hisProcInst);

   /**
    * Three boxed Boolean flags in a row before the instance; as with the flowchart overloads, the
    * compiler cannot catch a swapped order.
    */
   Map<String, Object> getThumbnailInitDataByProcInstId(Boolean isActiveProcess, Boolean isRealTimeOperation,
		   Boolean isCompareProcessVersions, HistoricProcessInstanceEntity hisProcInst);

   /**
    * Definition-based thumbnail data, with a needGlobalSchemesData flag.
    */
   Map<String, Object> getThumbnailInitDataByProcDefId(Long procdefId, DynamicObject billObj, Boolean needGlobalSchemesData);

   List<NodeTemplate> getNodeTemplateExpendDatas(String nodeTempNumber);
   
   /**
    * Event parameters arrive as a fastjson JSONArray; getProcessEventParams returns the same type
    * for an event id.
    */
   ProcessEventEntity createProcessEvent(String name,String bpmElementId,JSONArray params);
   
   JSONArray getProcessEventParams(Long eventId);
   
   /**
    * Builds a ModelExtend from a JSON string, a model key and a node names map.
    */
   ModelExtend generateAuditProcessByJSON(String auditProcess,Long modelPk, Map<String, String> nodeNames);
   
   Long createEmptyModel(String appNumber);
   
   List<DynamicConfigSchemeEntity> findSchemeByIds(List<Long> ids);

   List<ProcessDefinitionEntity> findProcDefByIds(List<Long> ids);
   
   List<Long> getProcDefIdsByEntityNumber(String entityNumber);
   
   /**
    * Here pageSize comes before pageIndex, the reverse of getProcessDefinitionData;
    * getProcessInstanceCountByProcDefId gives a count for the same definition.
    */
   List<Long> getProcInstIdsByProcDefId(int pageSize, int pageIndex ,Long proDefId);
   
   Long getProcessInstanceCountByProcDefId(Long proDefId);
   
   /**
    * Same pageSize-first order; getProcessInstanceCountByEntityNumberOrBusinessKey takes the same
    * two strings.
    */
   List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int pageSize, int pageIndex ,String entityNumber,String businessKey);
   
   Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNumber,String businessKey);
   
   List<Long> getProcDefIdsByModelId(Long modelId);
   
   void deleteProcessInstanceInfoByProcInstId(Long procInstId);
   
   void deleteProcessByProcDefId(Long procDefId);
   
   /**
    * Returns a boolean, while the id-based deletes just above return nothing.
    */
   boolean deleteProcessByModelId(Long modelId);

   /**
    * The default body is empty, so an implementation that does not override it drops the log
    * entities without recording them.
    */
   default void recordWfOperationLog(List<OperationLogEntity> operationLogEntities) {
   }

   /**
    * Returns node info as a map for one process instance id and a task definition key.
    */
   Map<String, Object> getNotifyTaskNodeInfo(Long procinstID, String taskDefKey);
}
