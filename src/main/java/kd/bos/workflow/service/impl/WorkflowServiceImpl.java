package kd.bos.workflow.service.impl;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.service.TryTriggerProcessTask;
import kd.bos.workflow.service.WorkflowService;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Facade over the default process engine's services, plus reflective calls into business, event
 * and expression plugin classes.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {
	private static final Object TRIGGEREVENTSUBSCRIPTJOB = "triggerEventSubscribeJobs";
	private static final String NUMBER = "number";
	private static final Object COMPLETETASK = "completeTaskInvoke";
	private static final String SUBJECTLIKESQL = " and ( b.fsubject like ? ) ";
	private static final String NAME = "name";
	private static final String NODEID = "nodeId";
	private static final String NEXTNODE = "nextNode";
	private static final String CONTENT = "content";
	private static final String EMPTYALLOW = "emptyallow";
	private static final String AFTERASSIGNNODE = "afterAssignNode";
	private static final String DATAENTITY = "dataentity";
	private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";
	private static final String ALLINSTANCE = "all";
	private static final Object BATCHWITHDRAW = "bathWithdraw";
	private final Log logger = LogFactory.getLog(this.getClass());
	private static final String ORDER_BY_DESC = "%s DESC";
	private static final String TRIGGERMODE_NEWSUBMIT = "newSubmit";
	private static final String TRIGGERMODE_EDITSUBMIT = "editSubmit";
	private static final String TRIGGERMODE_NEWANDEDITSUBMIT = "newAndEditSubmit";
	private static final String JOINER_COMMA = ",";
	private static final int ADDRESS_MAX_MQ = 1000;

	private RuntimeService runtimeService;
	private TaskService taskService;
	private RepositoryService repositoryService;
	private HistoryService historyService;
	private ManagementService managementService;

	private static final ThreadLocal<String> threadLocalForWfs = ThreadLocals.create();

	/**
	 * Services are fetched lazily. The first call runs init(). If init() leaves the field null,
	 * the call fails with "engine unstarted" instead of returning null.
	 */
	@Override
	public RuntimeService getRuntimeService() {
		if (runtimeService == null) {
			init();
		}
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return runtimeService;
	}

	@Override
	public RepositoryService getRepositoryService() {
		if (repositoryService == null) {
			init();
		}
		if (repositoryService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return repositoryService;
	}

	@Override
	public HistoryService getHistoryService() {
		if (historyService == null) {
			init();
		}
		if (historyService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return historyService;
	}

	@Override
	public TaskService getTaskService() {
		if (taskService == null) {
			init();
		}
		if (taskService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return taskService;
	}

	@Override
	public ManagementService getManagementService() {
		if (managementService == null) {
			init();
		}
		if (managementService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return managementService;
	}

	@Override
	public <T> T getService(Class<T> clazz) {
		// This only initializes when runtimeService is null. After that it always asks the default
		// engine, not a cached field.
		if (runtimeService == null) {
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getService(clazz);
	}

	public <T> T getJobManager(Class<T> clazz) {
		if (runtimeService == null) {
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getJobManager(clazz);
	}

	@Override
	public List<MessageServiceConfig> getMessageServiceConfigs() {
		// Unlike the getters, this does not run init(), so it relies on the default engine already
		// being started.
		return ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration())
				.getMessageServiceConfigs();

	}

	/**
	 * 初始化
	 */
	protected void init() {
		// When the workflow is not configured, this throws before any engine is touched, so no
		// service field is set.
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		if (!canRunWf) {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
		}
		try {
			// 先判断Engine是否被初始化
			if (!ProcessEngines.isInitialized()) {
				ProcessEngines.init();
			}
			repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
			runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
			historyService = ProcessEngines.getDefaultProcessEngine().getHistoryService();
			taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
			managementService = ProcessEngines.getDefaultProcessEngine().getManagementService();
		} catch (KDException e) {
			// KDExceptions are rethrown unchanged so their error codes survive. Any other failure
			// is wrapped as an engine-start error.
			throw e;
		} catch (Exception e) {
			throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
		}
	}

	/**
	 * 反射调用业务插件方法
	 */
	public Object invokeBizPlugin(String clazz, String method, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Creates a new plugin instance on every call and invokes the named method with the given
		// arguments.
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				// A KDBizException thrown inside the plugin reaches the caller as is. Any other
				// exception from the plugin is wrapped with the "wf.invokeBizPlugin" code and
				// keeps the cause's message.
				if (t instanceof KDBizException) {
					throw (KDBizException) t;
				} else {
					throw new KDBizException(t, new ErrorCode("wf.invokeBizPlugin", "%s"), t.getMessage());
				}
			}
			// Failures before the plugin body runs, such as no matching method or access denied,
			// propagate unchanged as the declared checked exceptions.
			throw e;
		}
		return result;
	}

	public Object invokeEventPlugin(String clazz, String methodName, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, methodName, args);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				// Same unwrapping as invokeBizPlugin, but foreign exceptions get the
				// "bec.invokeEventPlugin" code.
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof KDBizException) {
					throw (KDBizException) t;
				} else {
					throw new KDBizException(t, new ErrorCode("bec.invokeEventPlugin", "%s"), t.getMessage());
				}
			}
			throw e;
		}
		return result;
	}

	public Object invokeParseExpression(String clazz, String method, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof KDBizException) {
					throw (KDBizException) t;
				} else {
					throw new KDBizException(t, new ErrorCode("wf.invokeParseExpression", "%s"), t.getMessage());
				}
			}
			throw e;
		}
		return result;
	}

	public Object invokeBillRelationMethod(String clazz, String method, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof KDBizException) {
					throw (KDBizException) t;
				} else {
					throw new KDBizException(t, new ErrorCode("wf.invokeBillRelationMethod", "%s"), t.getMessage());
				}
			}
			throw e;
		}
		return result;
	}

	public void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		getRepositoryService().discardProcesses(modelIds, disableProcDefinition, terminalProcInst);
	}

	public Long saveProcess(ProcessModel model) {
		return getRepositoryService().saveProcessModel(model);
	}

	public ProcPublishResult publishProcess(Long modelId, Map<String, Object> deploymentProperty) {
		return getRepositoryService().publishProcess(modelId, deploymentProperty);
	}

	public void updateLatestProcessDefaultScheme(Long modelId) {
		getRepositoryService().updateLatestProcessDefaultScheme(modelId);
	}

	public ProcessModel getProcess(Long modelId) {
		return getRepositoryService().loadProcessModel(modelId);
	}

	public List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
		return getRepositoryService().getProcessesByEntityNumber(entityNumber);
	}

	public ProcessDefinitionInfo getProcessDefinitionInfoById(Long procDefId) {
		// Only these columns are loaded. resourceid is required for the resource lookup below, and
		// getProcessDefinitionInfo reads only these fields.
		ProcessDefinitionEntity entity = (ProcessDefinitionEntity) getRepositoryService().findEntityById(procDefId, "wf_processdefinition",
				"id,name,key,version,enable,versionstate,entrabill,entrabillid,orgunitid,operation,type,modelid,resourceid,createdate,creatorid,creator");
		if (entity != null) {
			ProcessDefinitionInfo info = getProcessDefinitionInfo(entity);
			ResourceEntity resource = (ResourceEntity) getRepositoryService().findEntityById(entity.getResourceId(), "wf_resource");

			// 设置数据
			if (ModelType.NoCodeFlow.name().equals(info.getProcessType())) {
				info.setData(NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(JSONObject.parseObject(resource.getData())).toJSONString());
			} else {
				info.setData(resource.getData());
			}

			return info;
		}
		return null;
	}

	public ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(Long procInstId) {
		HistoricProcessInstanceEntity hiProcInst = (HistoricProcessInstanceEntity) getRepositoryService().findEntityById(procInstId, "wf_hiprocinst",
				"processDefinitionId");
		// A missing history record gives null, the same result as a missing definition.
		if (hiProcInst == null) {
			return null;
		}
		return getProcessDefinitionInfoById(hiProcInst.getProcessDefinitionId());
	}

	private ProcessDefinitionInfo getProcessDefinitionInfo(ProcessDefinitionEntity entity) {
		ProcessDefinitionInfo info = new ProcessDefinitionInfo();
		info.setId(entity.getId());
		info.setModelId(entity.getModelId());
		info.setName(entity.getName());
		// The definition key is exposed as the number, enable as the state, and entrabill as the
		// entity number.
		info.setNumber(entity.getKey());
		info.setVersion(entity.getVersion());
		info.setState(entity.getEnable());
		info.setVersionState(entity.getVersionState());
		info.setEntityNumber(entity.getEntraBill());
		info.setEntityId(entity.getEntraBillId());
		info.setOrgId(entity.getOrgUnitId());
		info.setOperation(entity.getOperation());
		info.setProcessType(entity.getType());
		info.setCreateDate(entity.getCreateDate());
		info.setCreatorId(entity.getCreatorId());
		return info;
	}

	public List<ProcessNode> getProcessNodes(String procType) {
		return getRepositoryService().getProcessNodes(procType);
	}

	public WFProcess getProcessInfo(DynamicObject bill, String operation) {
		return getRepositoryService().getProcessInfo(bill, operation);
	}

	public List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("bill", bill);
		params.put("operation", operation);
		return getRepositoryService().getProcessElements(params);
	}

	public WFProcess getProcessInfo(String number, String version) {
		return getRepositoryService().getProcessInfo(number, version);
	}

	public List<WFFlowElement> getProcessElements(String number, String version) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("number", number);
		params.put("version", version);
		return getRepositoryService().getProcessElements(params);
	}

	public void addNodeTemplate(NodeTemplate template) {
		getRepositoryService().addNodeTemplate(template);
	}

	public void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
		getRepositoryService().updateNodeTemplateInfo(nodeTemplateNumber, nodeTemplateInfo);
	}

	@Override
	public void tryTriggerProcess(String billId, String operation, String entityNumber, Map<String, Object> variable) {
		logger.info(String.format("tryTriggerProcess,bill[%s],operation[%s],entityNumber[%s]", billId, operation, entityNumber));
		assertInServiceAndLog("tryTriggerProcess", billId, operation, entityNumber);

		TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
		// Free-flow variables bypass the check for a process bound to this entity and operation.
		// Otherwise, an entity and operation with no process returns silently.
		if (!FreeFlowUtil.isFreeFlow(variable) && !tryTrigger.existProcess(entityNumber, operation)) {
			logger.info(String.format("no process exist,operation[%s],entityNumber[%s]", operation, entityNumber));
			return;
		}
		// Tenant variables must be swapped before the bill lookup, because the same map is passed
		// to it and to the trigger.
		variablesCorrection(variable);
		// The explicit null cast selects the four-argument overload.
		DynamicObject obj = WfUtils.findBusinessObject(billId, entityNumber, (String) null, variable);
		if (obj == null) {
			// A missing bill is an error, unlike a missing process, which is silently ignored.
			throw new KDBizException("no bill exist!");
		}
		DynamicObject[] objs = {obj};
		tryTriggerProcess(objs, operation, variable);
	}

	/**
	 * 跨租户实体调换租户时候涉及到的一些流程变量进行修正
	 */
	private void variablesCorrection(Map<String, Object> variable) {
		// Only a null map, a missing flag, or Boolean.FALSE skips the swap. Any other value,
		// including the string "false", proceeds.
		if (variable == null || variable.get("isCrossTenant") == null || Boolean.FALSE.equals(variable.get("isCrossTenant"))) {
			return;
		}

		// 调换目标租户与当前租户
		Object targetTenantId = variable.get("targetTenantId");
		// Swaps the two ids in place. For example, target=A, current=B becomes target=B,
		// current=A.
		Object currentTenantId = variable.get("currentTenantId");
		variable.put("targetTenantId",currentTenantId);
		variable.put("currentTenantId",targetTenantId);

		// CrossTenantInfo 中的目标租户信息也随之调换
		CrossTenantInfo crossTenantInfo = null;
		if(variable.get("crossTenantInfo") != null){
			// crossTenantInfo must be stored as a JSON string. Any other type fails this cast.
			String crossTenantInfoStr = (String)variable.get("crossTenantInfo");
			crossTenantInfo = SerializationUtils.fromJsonString(crossTenantInfoStr, CrossTenantInfo.class);
		}

		if(crossTenantInfo != null){
			// The account id comes from currentTenantAccountId, which is not swapped, while the
			// target id becomes the old current tenant. This matches the swapped targetTenantId.
			crossTenantInfo.setTargetTenantAccountId((String)variable.get("currentTenantAccountId"));
			crossTenantInfo.setTargetTenantId((String)currentTenantId);
			variable.put("crossTenantInfo", SerializationUtils.toJsonString(crossTenantInfo));
		}

	}

	public void tryTriggerProcessByProcNumber(String businessKey, String processNumber, String entityNumber,
											  Map<String, Object> variables) {
		logger.debug(String.format("tryTriggerProcessByProcNumber: entityNumber: %s, businessKey: %s, processNumber: %s", entityNumber, businessKey, processNumber));
		assertInServiceAndLog("tryTriggerProcessByProcNumber", entityNumber, businessKey, processNumber);
		DynamicObject obj = WfUtils.findBusinessObject(businessKey, entityNumber);
		if (obj == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据不存在。", "WorkflowServiceImpl_60", "bos-wf-engine", new Object[0]));
		}
		// The process must exist by key and be enabled. A bill already in a process is rejected
		// below rather than triggered twice.
		QFilter[] filters = {new QFilter("key", "=", processNumber),
				new QFilter("enable", "=", "enable")};
		if (!QueryServiceHelper.exists("wf_processdefinition", filters)) {
			throw new KDBizException("process does not exist or is not enabled.");
		}
		if (getRuntimeService().inProcess(businessKey)) {
			throw new KDBizException(String.format("the businessKey %s is already in process.", businessKey));
		}

		DynamicObject[] objs = {obj};
		tryTriggerProcessByProcNumber(objs, processNumber, variables);

	}

	public void tryTriggerProcessByEvent(final String entityNumber, final String[] billIds, final String eventNumber,
			final Map<String, Object> variables) {
		// Joins the caller's transaction or starts one, so the job rows are inserted together with
		// whatever the runtime call wrote.
		final TXHandle tx = TX.required();
		try {
			JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
			final List<JobEntity> jobs = getRuntimeService().tryTriggerProcessByEvent(entityNumber, billIds, eventNumber, variables);
			// A null or empty job list inserts nothing and registers no listener.
			if (jobs != null && !jobs.isEmpty()) {
				// 存入job表
				dao.insert(jobs, eventNumber, entityNumber);
				// 事务提交后往MQ中发送消息
				TX.addCommitListener(new CommitListener() {
					@Override
					public void onEnded(boolean rollbacked) {
						// Jobs go to MQ only after commit, so consumers never receive a job whose
						// row was rolled back. On rollback nothing is sent.
						if (rollbacked) {
							logger.debug(String.format("rollback is true,don't send.%s", eventNumber));
							return;
						}
						JobUtil.sendJobToMQ(jobs);
					}
				});
			}
		} catch (Exception e) {

			// Any failure marks the transaction for rollback before rethrowing. The finally block
			// always closes the handle.
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}

	@Override
	public void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable) {
		// Triggering by operation passes a null process number. The overload below does the
		// reverse, so exactly one selector is set per call.
		tryTriggerProcess(objs, operation, null, variable);
	}

	public void tryTriggerProcessByProcNumber(DynamicObject[] objs, String processNumber,
			Map<String, Object> variables) {
		tryTriggerProcess(objs, null, processNumber, variables);
	}

}
