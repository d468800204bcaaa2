/*
 * Acts as the workflow and business-event service facade: most public methods fetch one of five
 * engine services (runtime, repository, history, task, management) through lazy getters and
 * delegate to it, adding argument checks, default variables and result shaping on the way. Each
 * getter calls init(), which refuses to run when workflow is not allowed, starts the shared
 * default process engine if needed and stores its services in instance fields. The trigger paths
 * load bills, build job entities, insert them inside the current transaction and register commit
 * listeners that send the jobs to MQ only after a commit, optionally deferring them through a
 * thread-bound truck. Several task operations take a cache-based execution mark per task id and
 * release it in finally, so concurrent duplicate handling of the same task is refused. The last
 * part decides whether a form operation must first open an assign-person dialog, a submit-remark
 * dialog or both, and stores the callback state in the page cache.
 */
package kd.bos.workflow.service.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.ICombinOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.api.BatchResult;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.ModelModifyLogInfo;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.OperationLog;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.api.model.CompleteTaskParam;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SubmitRemarkModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDateUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfQueryServiceFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AssignPersonUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BillSummaryRebuildUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.precomputor.ParticipantScopeParams;
import kd.bos.workflow.engine.precomputor.PreComputorParams;
import kd.bos.workflow.engine.process.ProcessInstData;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateParams;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.service.TryTriggerProcessTask;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.AssignPersonFormUtil;
import kd.bos.workflow.util.WfComConfigurationUtil;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import org.apache.commons.beanutils.MethodUtils;

public class WorkflowServiceImpl implements WorkflowService, IEventService {
	/**
	 * Only ever passed as a varargs element of assertInServiceAndLog by the event-trigger entry
	 * points, so the Object type is enough; the string itself is never parsed or compared anywhere
	 * in this class.
	 */
	private static final Object TRIGGEREVENTSUBSCRIPTJOB = "triggerEventSubscribeJobs";
	private static final String NUMBER = "number";
	/**
	 * Label passed to assertInServiceAndLog by the task-completion entry points:
	 * batchCompleteCompositeTasks, the completeTask overloads, batchCompleteTask and
	 * completeTaskForNewPage.
	 */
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
	/**
	 * Shared label for billUnsubmit and batchWithdraw when they call assertInServiceAndLog.
	 */
	private static final Object BATCHWITHDRAW = "bathWithdraw";
	/**
	 * Created from getClass(), so a subclass logs under its own class name; the anonymous commit
	 * listeners further down reach it through the enclosing instance.
	 */
	private final Log logger = LogFactory.getLog(this.getClass());
	private static final String ORDER_BY_DESC = "%s DESC";
	private static final String TRIGGERMODE_NEWSUBMIT = "newSubmit";
	private static final String TRIGGERMODE_EDITSUBMIT = "editSubmit";
	private static final String TRIGGERMODE_NEWANDEDITSUBMIT = "newAndEditSubmit";
	/**
	 * Separator used to split the abandonPks string read in billUnsubmit, for example "11,13".
	 */
	private static final String JOINER_COMMA = ",";
	/**
	 * Upper bound on how many jobs one tryTriggerProcess commit hands to MQ. When the variables
	 * flag a batch operation, the bound applies to the running total kept in WfCacheHelper for the
	 * same entity and operation, so all calls of that batch share the 1000 together.
	 */
	private static final int ADDRESS_MAX_MQ = 1000;

	/**
	 * The five engine services are plain instance fields, null until init() fills them from the
	 * default process engine. The getters below fill them on first use, and many methods write the
	 * getter's result back into the same field, which stores the same value again.
	 */
	private RuntimeService runtimeService;
	private TaskService taskService;
	private RepositoryService repositoryService;
	private HistoryService historyService;
	private ManagementService managementService;

	/**
	 * 该变量用于标识一个线程的执行入口是否是Workflow,将同一个线程的WorkflowServiceImpl的api调用堆栈化避免递归调用
	 */
	private static final ThreadLocal<String> threadLocalForWfs = ThreadLocals.create();

	@Override
	public RuntimeService getRuntimeService() {
		// Lazy start: the first caller pays for init() and later callers reuse the cached service.
		// init() throws workflowEngineNotConfiguration when workflow may not run here, which
		// methods such as getInProcessDataEntity and getApproverByBusinessKey turn into empty
		// results.
		if (runtimeService == null) {
			init();
		}
		// Guards against init() returning without a service, so callers of this getter never
		// receive null.
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return runtimeService;
	}

	@Override
	public RepositoryService getRepositoryService() {
		// Same lazy pattern as getRuntimeService, for the repository service used by model,
		// definition, deployment and operation-log calls.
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
		// Same lazy pattern, for the history service; in this class only getActInstInfo uses it.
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
		// Same lazy pattern, for the task service that most task, comment, withdraw and query
		// operations delegate to.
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
		// Same lazy pattern, for the management service used by role, suspend, activate, abandon
		// and process comparison calls.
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
		// runtimeService serves as the marker that init() has already run. The service is then
		// looked up by class on the default engine, without the null check that the typed getters
		// perform.
		if (runtimeService == null) {
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getService(clazz);
	}

	public <T> T getJobManager(Class<T> clazz) {
		// Same init marker as getService; the job manager of the requested class comes from the
		// default engine.
		if (runtimeService == null) {
			init();
		}
		return ProcessEngines.getDefaultProcessEngine().getJobManager(clazz);
	}

	@Override
	public List<MessageServiceConfig> getMessageServiceConfigs() {
		// Reads the configuration straight from the default engine and, unlike the getters above,
		// does not call init() before reading it.
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()
				.getMessageServiceConfigs();

	}

	/**
	 * 初始化
	 */
	protected void init() {
		// Checked before the engine is touched: when workflow may not run in this environment the
		// KDException carries workflowEngineNotConfiguration, the code that getInProcessDataEntity
		// turns into an empty array and that many query methods map to empty or null results.
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		if (!canRunWf) {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
		}
		try {
			// 先判断Engine是否被初始化
			if (!ProcessEngines.isInitialized()) {
				// Starts the shared default engine only when ProcessEngines reports it is not yet
				// initialized, so repeated init() calls from any instance reuse the same engine.
				ProcessEngines.init();
			}
			// All five services come from the same default engine, so they share one engine
			// configuration and command executor.
			repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
			runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
			historyService = ProcessEngines.getDefaultProcessEngine().getHistoryService();
			taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
			managementService = ProcessEngines.getDefaultProcessEngine().getManagementService();
		} catch (KDException e) {
			// A KDException is rethrown unchanged so its error code reaches the caller intact; any
			// other failure is wrapped below as engineStartErrored with the original message as
			// its argument.
			throw e;
		} catch (Exception e) {
			throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
		}
	}

	/**
	 * 反射调用业务插件方法
	 */
	public Object invokeBizPlugin(String clazz, String method, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Creates the plugin by class name through TypesContainer and calls the named method with
		// MethodUtils.invokeMethod, which picks a method whose parameter types accept the given
		// arguments. On success the method's return value replaces the false default. Lookup
		// failures such as NoSuchMethodException are rethrown as declared.
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, method, args);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				// An exception thrown inside the plugin is unwrapped: a KDBizException passes
				// through untouched so its own code and message stay visible, anything else
				// becomes a KDBizException with code wf.invokeBizPlugin, whose "%s" template takes
				// the target's message.
				if (t instanceof KDBizException) {
					throw (KDBizException) t;
				} else {
					throw new KDBizException(t, new ErrorCode("wf.invokeBizPlugin", "%s"), t.getMessage());
				}
			}
			throw e;
		}
		return result;
	}

	public Object invokeEventPlugin(String clazz, String methodName, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Same reflective call and unwrapping as invokeBizPlugin; only the error code for wrapped
		// plugin failures differs, here bec.invokeEventPlugin.
		Object obj = TypesContainer.createInstance(clazz);
		Object result = false;
		try {
			result = MethodUtils.invokeMethod(obj, methodName, args);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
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
		// Same reflective pattern, with wf.invokeParseExpression as the code for wrapped plugin
		// failures.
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
		// Same reflective pattern, with wf.invokeBillRelationMethod as the code for wrapped plugin
		// failures.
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
		// Only the listed columns are loaded; resourceid is among them because the model data is
		// fetched from wf_resource right after. An id that matches no definition yields null
		// rather than an exception.
		ProcessDefinitionEntity entity = (ProcessDefinitionEntity) getRepositoryService().findEntityById(procDefId, "wf_processdefinition",
				"id,name,key,version,enable,versionstate,entrabill,entrabillid,orgunitid,operation,type,modelid,resourceid,createdate,creatorid,creator");
		if (entity != null) {
			// The info object carries ids, names, version, state, entity and creator from the
			// definition row; the model body itself is attached below from the resource row.
			ProcessDefinitionInfo info = getProcessDefinitionInfo(entity);
			ResourceEntity resource = (ResourceEntity) getRepositoryService().findEntityById(entity.getResourceId(), "wf_resource");

			// 设置数据
			if (ModelType.NoCodeFlow.name().equals(info.getProcessType())) {
				// For no-code flows the stored workflow JSON is parsed with fastjson and converted
				// to the no-code JSON shape before being returned as text; every other process
				// type returns the stored resource data unchanged.
				info.setData(NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(JSONObject.parseObject(resource.getData())).toJSONString());
			} else {
				info.setData(resource.getData());
			}

			return info;
		}
		return null;
	}

	public ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(Long procInstId) {
		// Only processDefinitionId is read from the wf_hiprocinst row; an unknown instance id
		// returns null before any definition lookup takes place.
		HistoricProcessInstanceEntity hiProcInst = (HistoricProcessInstanceEntity) getRepositoryService().findEntityById(procInstId, "wf_hiprocinst",
				"processDefinitionId");
		if (hiProcInst == null) {
			return null;
		}
		return getProcessDefinitionInfoById(hiProcInst.getProcessDefinitionId());
	}

	private ProcessDefinitionInfo getProcessDefinitionInfo(ProcessDefinitionEntity entity) {
		// Field mapping used by getProcessDefinitionInfoById: key becomes number, entraBill the
		// entity number, entraBillId the entity id, enable the state and type the process type.
		// Data is left unset here and filled by the caller.
		ProcessDefinitionInfo info = new ProcessDefinitionInfo();
		info.setId(entity.getId());
		info.setModelId(entity.getModelId());
		info.setName(entity.getName());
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
		// The repository's getProcessElements selects by the keys present in the map: this
		// overload passes bill and operation, the overload below number and version, and
		// getProcElementsByProcDefId passes procDefId alone.
		Map<String, Object> params = new HashMap<>(2);
		params.put("bill", bill);
		params.put("operation", operation);
		return getRepositoryService().getProcessElements(params);
	}

	public WFProcess getProcessInfo(String number, String version) {
		return getRepositoryService().getProcessInfo(number, version);
	}

	public List<WFFlowElement> getProcessElements(String number, String version) {
		// Number and version select the definition; see the bill-based overload above for the
		// other key set accepted by the same repository method.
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
		// Entry point by bill id: returns quietly when no process can start, otherwise loads the
		// bill and hands it to the array-based trigger path as a one-element array.
		logger.info(String.format("tryTriggerProcess,bill[%s],operation[%s],entityNumber[%s]", billId, operation, entityNumber));
		assertInServiceAndLog("tryTriggerProcess", billId, operation, entityNumber);

		TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
		// The existence check for entity plus operation is skipped when FreeFlowUtil.isFreeFlow
		// accepts the variables; any other call with no process for this entity and operation ends
		// here without loading the bill.
		if (!FreeFlowUtil.isFreeFlow(variable) && !tryTrigger.existProcess(entityNumber, operation)) {
			logger.info(String.format("no process exist,operation[%s],entityNumber[%s]", operation, entityNumber));
			return;
		}
		// Cross-tenant variables are swapped before findBusinessObject, which receives the same
		// map; the swap edits the caller's map in place, so the caller sees the swapped tenant ids
		// afterwards.
		variablesCorrection(variable);
		DynamicObject obj = WfUtils.findBusinessObject(billId, entityNumber, null, variable);
		if (obj == null) {
			// A bill id that cannot be loaded is an error here, unlike the silent return above
			// when no process exists.
			throw new KDBizException("no bill exist!");
		}
		DynamicObject[] objs = {obj};
		tryTriggerProcess(objs, operation, variable);
	}

	/**
	 * 跨租户实体调换租户时候涉及到的一些流程变量进行修正
	 */
	private void variablesCorrection(Map<String, Object> variable) {
		// Only runs when isCrossTenant is present and not Boolean.FALSE; a null map, a missing
		// flag or Boolean.FALSE leave the variables untouched. Any other value, including the
		// string "false", still triggers the swap.
		if (variable == null || variable.get("isCrossTenant") == null || Boolean.FALSE.equals(variable.get("isCrossTenant"))) {
			return;
		}

		// 调换目标租户与当前租户
		Object targetTenantId = variable.get("targetTenantId");
		Object currentTenantId = variable.get("currentTenantId");
		// Example: targetTenantId=A and currentTenantId=B become targetTenantId=B and
		// currentTenantId=A; the original values are read into locals first so the second put does
		// not see the first.
		variable.put("targetTenantId",currentTenantId);
		variable.put("currentTenantId",targetTenantId);

		// CrossTenantInfo 中的目标租户信息也随之调换
		CrossTenantInfo crossTenantInfo = null;
		// The serialized CrossTenantInfo is updated to match: its target tenant becomes the old
		// current tenant, its target account becomes currentTenantAccountId (which itself is not
		// swapped), and the JSON string is written back under the same key.
		if(variable.get("crossTenantInfo") != null){
			String crossTenantInfoStr = (String)variable.get("crossTenantInfo");
			crossTenantInfo = SerializationUtils.fromJsonString(crossTenantInfoStr, CrossTenantInfo.class);
		}

		if(crossTenantInfo != null){
			crossTenantInfo.setTargetTenantAccountId((String)variable.get("currentTenantAccountId"));
			crossTenantInfo.setTargetTenantId((String)currentTenantId);
			variable.put("crossTenantInfo", SerializationUtils.toJsonString(crossTenantInfo));
		}

	}

	public void tryTriggerProcessByProcNumber(String businessKey, String processNumber, String entityNumber,
											  Map<String, Object> variables) {
		// Starts a specific process by number for one bill. Validation order is: the bill exists,
		// then an enabled definition with that key exists, then the bill is not already in a
		// process; each failure throws KDBizException.
		logger.debug(String.format("tryTriggerProcessByProcNumber: entityNumber: %s, businessKey: %s, processNumber: %s", entityNumber, businessKey, processNumber));
		assertInServiceAndLog("tryTriggerProcessByProcNumber", entityNumber, businessKey, processNumber);
		DynamicObject obj = WfUtils.findBusinessObject(businessKey, entityNumber);
		if (obj == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据不存在。", "WorkflowServiceImpl_60", "bos-wf-engine", new Object[0]));
		}
		// A definition counts only when its key matches and enable equals "enable"; disabled
		// versions with the same key do not qualify.
		QFilter[] filters = {new QFilter("key", "=", processNumber),
				new QFilter("enable", "=", "enable")};
		if (!QueryServiceHelper.exists("wf_processdefinition", filters)) {
			throw new KDBizException("process does not exist or is not enabled.");
		}
		// Refuses a second process for the same business key instead of starting a parallel
		// instance.
		if (getRuntimeService().inProcess(businessKey)) {
			throw new KDBizException(String.format("the businessKey %s is already in process.", businessKey));
		}

		DynamicObject[] objs = {obj};
		tryTriggerProcessByProcNumber(objs, processNumber, variables);

	}

	public void tryTriggerProcessByEvent(final String entityNumber, final String[] billIds, final String eventNumber,
			final Map<String, Object> variables) {
		// Joins the current transaction or opens one. Jobs are inserted inside it and sent to MQ
		// only from the commit listener, so a rollback never publishes jobs whose rows were
		// discarded.
		final TXHandle tx = TX.required();
		try {
			JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
			// The runtime service turns the event into job entities for the given bills; null or
			// empty means there is nothing to persist or send and no listener is registered.
			final List<JobEntity> jobs = getRuntimeService().tryTriggerProcessByEvent(entityNumber, billIds, eventNumber, variables);
			if (jobs != null && !jobs.isEmpty()) {
				// 存入job表
				dao.insert(jobs, eventNumber, entityNumber);
				// 事务提交后往MQ中发送消息
				TX.addCommitListener(new CommitListener() {
					@Override
					public void onEnded(boolean rollbacked) {
						// On rollback the inserted rows are gone with the transaction, so nothing
						// is sent and only a debug line records the event number.
						if (rollbacked) {
							logger.debug(String.format("rollback is true,don't send.%s", eventNumber));
							return;
						}
						JobUtil.sendJobToMQ(jobs);
					}
				});
			}
		} catch (Exception e) {

			// Marking rollback before rethrowing makes the listener above see rollbacked=true;
			// close() in finally ends the handle on every path.
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}

	@Override
	public void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable) {
		// Operation-based trigger: procNumber is null, so the engine addresses the process from
		// entity and operation.
		tryTriggerProcess(objs, operation, null, variable);
	}

	public void tryTriggerProcessByProcNumber(DynamicObject[] objs, String processNumber,
			Map<String, Object> variables) {
		// Number-based trigger: operation is null, so the engine starts the named process, and the
		// job key built in the private overload ends in "null".
		tryTriggerProcess(objs, null, processNumber, variables);
	}

	private void tryTriggerProcess(DynamicObject[] objs, String operation, String procNumber,
			Map<String, Object> variable) {
		assertInServiceAndLog("tryTriggerProcess", objs == null ? null : objs.length, operation, variable);
		// Null or empty input ends the call before any DAO, engine or cache work.
		if (objs == null || objs.length == 0) {
			logger.debug(String.format("obj is null for [%s]", operation));
			return;
		}

		// Bills are keyed by primary key as text, so duplicates collapse: two objects with pk 1001
		// trigger once, the later one in the array winning. The key list is kept for the commit
		// listener's address cache and logs.
		Map<String, DynamicObject> objsMap = new HashMap<>(objs.length);

		for (DynamicObject o : objs) {
			String pk = o.getPkValue().toString();
			objsMap.put(pk, o);
		}
		List<String> ids = new ArrayList<>(objsMap.keySet());
		// The entity number comes from the first bill only; every bill in the array is treated as
		// that entity for the DAO, the job key and the caches.
		String entityNumber = objs[0].getDataEntityType().getName();
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());

		// Only the bills returned by JobDAO.createTableAndFilter go on to the engine; the
		// filtering rule lives in the DAO.
		Collection<DynamicObject> insertObjs = dao.createTableAndFilter(operation, entityNumber, objsMap);
		RuntimeService rs = getRuntimeService();

		// The _fromOperation_ marker is read through WfUtils.pop before the variables reach the
		// engine; a non-null value is one of the two conditions for deferred MQ sending below.
		Object fromOperation = WfUtils.pop(variable, "_fromOperation_");
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}

		// Tells the engine how many bills are triggered together, only when the caller supplied a
		// non-empty map without its own value. Example: 3 bills left after filtering set
		// serialexecutecount=3; a single bill, or a null or empty map, leaves it unset.
		if (variable != null && !variable.isEmpty() && variable.get("serialexecutecount") == null) {
			if (insertObjs.size() > 1) {
				variable.put("serialexecutecount", insertObjs.size());
			}
		}

		// Hands the filtered bills to the engine, which returns the jobs to persist; with no jobs
		// there is nothing to insert or send and no listener is registered.
		List<JobEntity> jobs = rs.tryTriggerProcess(
				insertObjs.toArray(new DynamicObject[insertObjs.size()]), operation, procNumber, variable);
		if (jobs == null || jobs.isEmpty()) {
			return;
		}

		// Rows are inserted within the caller's transaction; MQ sending waits for the commit
		// listener below.
		dao.insert(jobs, operation, entityNumber);

		// marks the jobs of this operation for delayed sending from the thread copy
		String key = String.format("release-wfJobMsg-%1$s-%2$s", entityNumber, operation);
		// The key looks like release-wfJobMsg-bill_a-submit for entity bill_a and operation
		// submit; rollback and dispatch look up the same key. Deferral needs both direct MQ
		// sending disabled in configuration and a call coming from an operation, and the "false"
		// entry written below is what dispatch checks at commit time.
		boolean ifSendNotDirectly = !WfConfigurationUtil.ifSendMqDirect() && fromOperation != null;
		if (ifSendNotDirectly) {
			WfJobThreadTruck.put(key, "false");
			logger.debug(key);
		}

		// Runs when the enclosing transaction ends. On commit it records the bill keys, works out
		// how many jobs may still go to MQ and sends or defers them; on rollback it clears the
		// deferral marker and logs the keys.
		TX.addCommitListener(new CommitListener() {

			@Override
			public void onEnded(final boolean rollbacked) {
				if (!rollbacked) {
					// Recorded before sending so getInProcessDataEntity can count these bills as
					// in process through existAddressPk while their jobs have not yet produced
					// process data.
					WfCacheHelper.putAddressPks(entityNumber, ids);
					int allowance = calculateAllowance();
					// With a zero allowance the jobs stay inserted but none are sent from here;
					// only a log line is written.
					if (allowance <= 0) {
						logAllowanceZero(allowance);
						return;
					}
					// Example: an allowance of 1000 with 1500 jobs sends the first 1000 in list
					// order; the remaining 500 are not sent by this listener.
					List<JobEntity> toSend = jobs.stream().limit(allowance).collect(Collectors.toList());
					// The sent count is recorded before dispatch, so later triggers of the same
					// batch operation already see it.
					recordSent(toSend.size());
					dispatch(toSend);
				} else {
					// Clears the deferral marker so a later commit in the same thread does not
					// read a stale "false" entry.
					if (WfJobThreadTruck.exists(key)) {
						WfJobThreadTruck.remove(key);
					}
					logger.debug("entityNumber:" + entityNumber + "+pks:" + WfUtils.listToString(ids, ",") + " error！");
				}
			}

			// at most 1000 jobs are sent to mq, counted across a batch operation
			private int calculateAllowance() {
				// Non-batch calls get the full ADDRESS_MAX_MQ. Batch calls subtract what earlier
				// calls for the same entity and operation already sent: 800 before gives 200, 1200
				// before gives 0, never a negative number.
				if (!isBatchOpExec()) {
					return ADDRESS_MAX_MQ;
				}
				int alreadySent = WfCacheHelper.getAddressLimitSendBefore(entityNumber, operation);
				return Math.max(0, ADDRESS_MAX_MQ - alreadySent);
			}

			private void dispatch(List<JobEntity> toSend) {
				// Nothing to send when limit() produced an empty list.
				if (toSend.isEmpty()) {
					return;
				}
				// Deferred only while the key still reads "false" at commit; any other value, or a
				// call that did not request deferral, sends the jobs to MQ straight away.
				if (ifSendNotDirectly && "false".equalsIgnoreCase((String) WfJobThreadTruck.get(key))) {
					delaySend(toSend);
				} else {
					JobUtil.sendJobToMQ(toSend);
				}
			}

			private void delaySend(List<JobEntity> toSend) {
				// The marker is removed first so the deferral is consumed once. Jobs are merged
				// into the thread truck's wfJobMsg map, keyed by job id with
				// "source,jobHandlerType,entityNumber" as value, and the map is created on first
				// use.
				WfJobThreadTruck.remove(key);
				Map<Long, String> msgMap = Optional.ofNullable((Map<Long, String>) WfJobThreadTruck.get("wfJobMsg"))
						.orElseGet(HashMap::new);
				toSend.forEach(j -> msgMap.put(j.getId(),
						String.join(",", j.getSource(), j.getJobHandlerType(), j.getEntityNumber())));
				WfJobThreadTruck.put("wfJobMsg", msgMap);
				logger.debug("workflow onEnded {}", WfUtils.mapToStr(msgMap));
			}

			private void logAllowanceZero(int allowance) {

				// Logs the zero-allowance case; the earlier-sent count is read from the cache only
				// for batch operations and shown as 0 otherwise.
				logger.info(
						"tryTriggerProcess-entityNumber:{}, created jobs:{}, sendMq:{}, byBatchOp-traceId:{}, byBatchOp-sendBefore:{}",
						entityNumber, jobs.size(), allowance, RequestContext.get().getTraceId(),
						isBatchOpExec() ? WfCacheHelper.getAddressLimitSendBefore(entityNumber, operation) : 0);
			}

			private void recordSent(int sent) {
				// Batch operations add this send to the cached running total: 300 before and 200
				// now store "500". Outside a batch nothing is stored, and a line is logged only
				// when the allowance cut jobs off.
				if (isBatchOpExec()) {
					int before = WfCacheHelper.getAddressLimitSendBefore(entityNumber, operation);
					WfCacheHelper.putAddressLimitSendBefore(entityNumber, operation,
							String.valueOf(before + sent));
					logger.info(
							"tryTriggerProcess-entityNumber:{}, created jobs:{}, sendMq:{}, byBatchOp-traceId:{}, byBatchOp-sendBefore:{}",
							entityNumber, jobs.size(), sent, RequestContext.get().getTraceId(), before);

				} else if (sent != jobs.size()) {
					logger.info("tryTriggerProcess-entityNumber:{}, created jobs:{}, sendMq:{}",
							entityNumber, jobs.size(), sent);
				}
			}

			private boolean isBatchOpExec() {
				// Two spellings of the batch flag are accepted, batchOpExecute first. The value is
				// read through toString and Boolean.parseBoolean, so "TRUE" counts while anything
				// other than a case-insensitive "true" does not; a null map means no batch.
				if (variable == null) {
					return false;
				}
				Object objBatchOpExe = variable.get("batchOpExecute");
				if (objBatchOpExe != null) {
					return Boolean.parseBoolean(objBatchOpExe.toString());
				}
				objBatchOpExe = variable.get("batchopexecute");
				if (objBatchOpExe != null) {
					return Boolean.parseBoolean(objBatchOpExe.toString());
				}
				return false;
			}
		});
		objsMap = null;
	}

	private Map<String, String> existEvent(String evtNumber) {
		// Returns the enabled event's id, type and, when its source app resolves, the app number
		// under "source"; null when no active subscription exists. A cached map is used only when
		// it holds an id, otherwise the database is asked.
		Map<String, String> eventParams = null;
		if (StringUtils.isNotEmpty(evtNumber)) {
			eventParams = EvtCacheHelper.getCacheEventMap(evtNumber);
			if (eventParams != null && eventParams.size() > 0 && eventParams.get("id") != null) {
				return eventParams;
			}
		}
		// appid keeps the last row's fsource; with top 1 at most one row is read, so the map holds
		// that row's values.
		String appid = "";
		// The event must have an active subscription matched by event number and must be active
		// itself: both FSTATUS columns must equal '1'.
		String sql = "select top 1 b.ftype ftype, b.fsource fsource, b.fid fid from t_evt_subscription a "
				+ "INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and "
				+ "a.feventnumber = ? AND b.FSTATUS = '1'";
		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet ds = DB.queryDataSet("be.event", DBRoute.workflow, sql, new Object[] { evtNumber })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (eventParams == null) {
					eventParams = new HashMap<>();
				}
				appid = row.getString("fsource");
				eventParams.put("id", row.getString("fid"));
				eventParams.put("type", row.getString("ftype"));
			}
		}
		if (eventParams != null && eventParams.size() > 0) {
			// The app id is translated to its app number; a blank id or an unresolved number
			// leaves "source" unset, and the rest of the map is still returned.
			if (appid != null && appid.trim().length() > 0) {
				String appNum = BizAppServiceHelp.getAppNumByAppId(appid);
				if (WfUtils.isNotEmpty(appNum)) {
					eventParams.put("source", appNum);
				}
			}
			// Only found events are cached; an unknown event number reaches the database again on
			// every call.
			EvtCacheHelper.addCacheEventMap(evtNumber,eventParams);
			return eventParams;
		} else {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object triggerEventSubscribe(String eventNumber, String json) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, json);
		// Trace text collected along the way; it is written to the error log only if a runtime
		// exception is caught at the end of this method.
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(ResManager.loadKDString("开始执行triggerEventSubscribe：%s", "WorkflowServiceImpl_63", "bos-wf-engine", new Object[0]), System.currentTimeMillis()));
		TriggerEventResult result = new TriggerEventResult();
		try {
			Map<String, String> eventParams = existEvent(eventNumber);
			// Unknown or inactive events produce a fail result instead of an exception.
			if (eventParams == null || eventParams.isEmpty()) {
				result.setType("fail");
				result.setDesc(String.format(ResManager.loadKDString("未找到事件编码为“%s”的事件，或未启用服务。！", "WorkflowServiceImpl_44", "bos-wf-engine", new Object[0]), eventNumber));
				return result;
			}
			// Custom events carry their own JSON payload and are dispatched as a single jsonEvent
			// job; other event types are routed through the bill-based entity-event path in the
			// else branch.
			if ("custom".equals(eventParams.get("type"))) {
				sb.append(String.format(ResManager.loadKDString("自定义事件【%1$s】被触发，参数【%2$s】；", "WorkflowServiceImpl_25", "bos-wf-engine", new Object[0]), eventNumber, json));
				assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, json);
				// Custom events need a payload; an empty json returns fail without creating a job.
				if (WfUtils.isEmpty(json)) {
					result.setType("fail");
					String info = "has not event source data for[" + eventNumber + "] ! ";
					result.setDesc(info);
					logger.debug(info);
					return result;
				}
				ProcessEngineConfigurationImpl impl = ProcessEngines
						.getDefaultProcessEngine().getProcessEngineConfiguration();
				EvtJobManager jobManager = impl.getEvtJobManager();
				List<EvtJobEntity> jobs = new ArrayList<>();
				// Dispatch parameters for the job; appNumForSubApp is added only when existEvent
				// resolved a source app.
				Map<String, Object> params = new HashMap<>();
				params.put("eventType", "jsonEvent");
				params.put("eventNumber", eventNumber);
				params.put("json", json);
				params.put("eventParamsId", eventParams.get("id"));
				String appNum = eventParams.get("source");
				if (appNum != null && appNum.trim().length() > 0) {
					sb.append(String.format("triggerEventSubscribeAppId--[%s]", appNum));
					params.put("appNumForSubApp", appNum);
				}

				// The job gets its id from ORM.genLongId("evt_job") right after creation, before
				// the business key is filled in.
				EvtJobEntity job = jobManager.createEventDispatchJob(params, null);

				Long id = ORM.create().genLongId("evt_job");
				job.setId(id);
				// 处理业务主键
				JSONObject jobj = JSON.parseObject(json);
				// The payload's businesskey may list several keys separated by commas. Up to 100
				// keys pass without a check; above 100 the count is compared with the configured
				// maximum and exceeding it throws triggerEventMaxCountError. Only the first key
				// becomes the job's business key. Example: "1001,1002,1003" gives 3 keys and
				// business key "1001".
				if (jobj != null) {
					String businesskeys = jobj.getString("businesskey");
					if (businesskeys != null && businesskeys.trim().length() > 0) {
						if (businesskeys.contains(",")) {
							String[] pk = businesskeys.split("\\,");
							if (pk.length > 100) {
								int maxCount = EvtConfigurationUtil.getBecTriggerBusinesskeyMaxCount();
								if (pk.length > maxCount) {
									throw new KDBizException(new ErrorCode("triggerEventMaxCountError", String.format(
											ResManager.loadKDString("事件中心触发单据数量超过限制:%s。", "WorkflowServiceImpl_159", "bos-wf-engine", new Object[0]), maxCount
									)));
								}
							}
							if (pk.length > 0 && pk[0] != null) {
								job.setBusinessKey(pk[0]);
							}
						} else {
							job.setBusinessKey(businesskeys);
						}
					}
				}
				jobs.add(job);
				sb.append(String.format(ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine", new Object[0]), job.getId()));
				// The job insert and the commit listener registered by sendAndInsertEventJobs run
				// inside this transaction; a failure marks rollback, so the listener sends
				// nothing.
				TXHandle tx = TX.required();
				try {
					// entityNumber and appId from the payload choose the database route. The
					// operation is passed as an empty string, which rules out deferred sending, so
					// the job goes to MQ directly at commit.
					Map<String, Object> evtData = SerializationUtils.fromJsonString(json, Map.class);
					this.sendAndInsertEventJobs("", (String) evtData.get("entityNumber"), jobs, sb,
							(String) evtData.get("appId"));
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				} finally {
					if (tx != null) {
						tx.close();
					}
				}
				result.setType("success");
			} else {
				if (WfUtils.isEmpty(json)) {
					result.setType("fail");
					String errorInfo = ResManager.loadKDString("参数为空。", "WorkflowServiceImpl_38", "bos-wf-engine", new Object[0]);
					result.setDesc(errorInfo);
					sb.append(errorInfo);
				} else {
					// Non-custom events need businesskey and entityNumber in the payload; either
					// one missing gives a fail result with a message and no job.
					Map<String, Object> map = (Map<String, Object>) SerializationUtils
							.fromJsonString(json, Map.class);
					String businesskey = (String) map.get("businesskey");
					String entityNumber = (String) map.get("entityNumber");
					if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
						result.setType("fail");
						String errorInfo = ResManager.loadKDString("参数错误，没有实体编码（entityNumber）和主键（businesskey）。", "WorkflowServiceImpl_39", "bos-wf-engine", new Object[0]);
						result.setDesc(errorInfo);
						sb.append(errorInfo);
					} else {
						result.setType("success");
						// Loads the bill and dispatches it through triggerEventSubscribeJobs.
						// success is set before the call; a runtime failure there is turned into a
						// fail result by the catch below, except for the max-count error.
						this.triggerEventSubscribeJobs(eventNumber, businesskey, entityNumber);
					}
				}
			}
		} catch (RuntimeException e) {
			// Exceptions are logged together with the collected trace. The max-count error is
			// rethrown so the caller sees the limit; every other runtime exception becomes a fail
			// result carrying the throwable and its message.
			sb.append(ResManager.loadKDString("出现error，【/r/n", "WorkflowServiceImpl_28", "bos-wf-engine", new Object[0])).append(WfUtils.getExceptionStacktrace(e))
					.append("/r/n】");
			logger.error(sb.toString());
			if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null &&
					"triggerEventMaxCountError".equalsIgnoreCase(((KDBizException) e).getErrorCode().getCode())) {
				throw e;
			}
			result.setThrowable(e);
			result.setType("fail");
			result.setDesc(e.getMessage());
			return result;
		}
		return result;
	}

	public void triggerEventSubscribeJobs(String eventNumber, String businessKey, String entityNumber) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, eventNumber, businessKey, entityNumber);
		// Loads one bill by key through the entity's metadata and dispatches it via the overload
		// that first checks the event exists.
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[] { businessKey }, type);
		triggerEventSubscribeJobs(eventNumber, objs);
	}

	@Override
	public void triggerEventSubscribeJobs(final DynamicObject[] objs, String operation, Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, objs == null ? null : objs.length, operation, variable);
		// No bills means nothing to dispatch. The event number is "<entity>.<operation>", e.g.
		// bill_a.audit; unlike the string-based overloads, this path does not check existEvent
		// before building the job.
		if (objs != null && objs.length > 0) {
			String entityNumber = objs[0].getDataEntityType().getName();
			String eventNumber = String.format("%s.%s", entityNumber, operation);
			triggerEventSubscribeJobs(eventNumber, objs, variable);
		}
	}

	public void triggerEventSubscribeJobs(String businessKey, String operation, String entityNumber,
			Map<String, Object> variable) {
		assertInServiceAndLog(TRIGGEREVENTSUBSCRIPTJOB, businessKey, entityNumber, operation, variable);
		// Same event-number format, but the bill is loaded by key and the existence check in the
		// two-argument overload applies.
		String eventNumber = String.format("%s.%s", entityNumber, operation);
		triggerEventSubscribeJobs(eventNumber, businessKey, entityNumber);
	}

	public void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs) {
		// A non-empty event number must match an active event; otherwise the call ends with a
		// debug log and no job.
		if (StringUtils.isNotEmpty(eventNumber)) {
			Map<String, String> eventParams = existEvent(eventNumber);
			if (eventParams == null || eventParams.size() < 1) {
				String info = "has not event source data for[" + eventNumber + "] ! ";
				logger.debug(info);
				return;
			}
		}
		triggerEventSubscribeJobs(eventNumber, objs, null);
	}

    private void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs, Map<String, Object> variable) {
        // Trace text for the error path; it is used only when a runtime exception is caught below.
        StringBuilder sb = new StringBuilder();
        long begin = System.currentTimeMillis();
        sb.append(String.format(ResManager.loadKDString("开始执行triggerEventSubscribeJobs：%s", "WorkflowServiceImpl_65", "bos-wf-engine", new Object[0]), begin));
        try {
            ProcessEngineConfigurationImpl pe = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            EvtJobManager jobManager = pe.getEvtJobManager();
            // All bills are assumed to share the first bill's entity.
            String entityNumber = objs[0].getDataEntityType().getName();
            List<String> pkVals = new ArrayList(objs.length);
            String pkVal = "";
            DynamicObject[] objArray = objs;
            int length = objs.length;

            // Collects every bill key as text; pkVal ends up holding the last one, which becomes
            // the job's business key. Example: keys 11, 12 and 13 give businesskeys [11, 12, 13]
            // and business key "13".
            for (int i = 0; i < length; ++i) {
                DynamicObject obj = objArray[i];
                pkVal = String.valueOf(obj.getPkValue());
                pkVals.add(pkVal);
            }

            // The operation is the part after the first dot of the event number: bill_a.audit
            // yields audit.
            String operation = eventNumber.split("\\.")[1];
            sb.append(String.format(ResManager.loadKDString("苍穹事件【%1$s】被触发，实体编码【%2$s】，pk【%3$s】，操作【%4$s】；", "WorkflowServiceImpl_29", "bos-wf-engine", new Object[0]), eventNumber, entityNumber, WfUtils.listToString(pkVals, ","), operation));
            Map<String, Object> params = new HashMap();
            params.put("eventType", "entityEvent");
            params.put("eventNumber", eventNumber);
            params.put("entityNumber", entityNumber);
            params.put("businesskeys", pkVals);
            params.put("operation", operation);
            // Same limit rule as triggerEventSubscribe: more than 100 bills are compared with the
            // configured maximum, and exceeding it throws triggerEventMaxCountError.
            int evtTriggerMaxCount = objs.length;
            if (evtTriggerMaxCount > 100) {
                int maxCount = EvtConfigurationUtil.getBecTriggerBusinesskeyMaxCount();
                if (evtTriggerMaxCount > maxCount) {
                    throw new KDBizException(new ErrorCode("triggerEventMaxCountError", String.format(ResManager.loadKDString("事件中心触发单据数量超过限制:%s。", "WorkflowServiceImpl_159", "bos-wf-engine", new Object[0]), maxCount)), new Object[0]);
                }
            }

            // One entity-event dispatch job covers all bills; its id comes from ORM.genLongId
            // before the insert.
            EvtJobEntity job = jobManager.createEventDispatchJob(params, variable);
            job.setBusinessKey(pkVal);
            List<EvtJobEntity> jobs = new ArrayList();
            Long id = ORM.create().genLongId("evt_job");
            job.setId(id);
            jobs.add(job);
            sb.append(String.format(ResManager.loadKDString("生成事件分发job【%d】。", "WorkflowServiceImpl_27", "bos-wf-engine", new Object[0]), id));
            // The real operation is passed here, so deferred MQ sending may apply in
            // sendAndInsertEventJobs.
            this.sendAndInsertEventJobs(operation, entityNumber, jobs, sb, "");
        } catch (RuntimeException e) {
            sb.append(String.format(ResManager.loadKDString("出现异常，原因：%s。", "WorkflowServiceImpl_32", "bos-wf-engine", new Object[0]), WfUtils.getExceptionStacktrace(e)));
            // The max-count error is rethrown as is; every other runtime failure is wrapped with
            // error code triggerEventError and a localized message that includes the cause's text.
            if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null && "triggerEventMaxCountError".equalsIgnoreCase(((KDBizException) e).getErrorCode().getCode())) {
                throw e;
            }

            throw new KDBizException(e, new ErrorCode("triggerEventError", e.getMessage()), new Object[]{String.format(ResManager.loadKDString("触发事件失败，原因：%s。", "WorkflowServiceImpl_332", "bos-wf-engine", new Object[0]), e.getMessage())});
        }

    }

    private void sendAndInsertEventJobs(final String operation, final String entityNumber, final List<EvtJobEntity> jobs, StringBuilder sb, final String appId) throws RuntimeException {
        // Persists event jobs and arranges their MQ sending at transaction end. The route starts
        // as the workflow route and is replaced by the entity's route when an entity number is
        // given, otherwise by the app's configured route when an app id is given.
        try {
            final EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
            String dbRoute = DBRoute.workflow.getRouteKey();
            MainEntityType entity;
            if (WfUtils.isNotEmpty(entityNumber)) {
                entity = MetadataServiceHelper.getDataEntityType(entityNumber);
                dbRoute = entity.getDBRouteKey();
            } else if (WfUtils.isNotEmpty(appId)) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                dbRoute = appMeta.getAppElement().getDbRoute();
            }

            // An empty entity number is stored as "" rather than null.
            dao.insert(jobs, operation, WfUtils.isEmpty(entityNumber) ? "" : entityNumber, dbRoute);
            // Reports the number of jobs for this entity to the devops indicator collection,
            // stamped with the current time.
            IndicatorInfo indicatorInfo = new IndicatorInfo("businessEventEntityNumber", entityNumber, jobs.size());
            indicatorInfo.addToSpecialProperty("createDate", WfUtils.now());
            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
            sb.append(String.format(ResManager.loadKDString("jobs入库【%s】；", "WorkflowServiceImpl_33", "bos-wf-engine", new Object[0]), dbRoute));
            final String key = String.format("release-evtJobMsg-%1$s-%2$s", entityNumber, operation);
            // Deferral requires all of: direct MQ sending disabled, no ifEventFromApi entry in
            // ThreadTruck, a non-blank operation and at least one job. Example:
            // triggerEventSubscribe passes operation "", so its jobs are always sent directly at
            // commit.
            final boolean ifSendNotDirectly = !WfConfigurationUtil.ifSendMqDirect() && ThreadTruck.get("ifEventFromApi") == null && operation != null && operation.trim().length() > 0 && jobs != null && jobs.size() > 0;
            if (ifSendNotDirectly) {
                WfJobThreadTruck.put(key, "false");
            }

            TX.addCommitListener(new CommitListener() {
                public void onEnded(boolean rollbacked) {
                    // On rollback the marker is cleared and nothing is sent, since the job rows
                    // were rolled back with the transaction.
                    if (rollbacked) {
                        WorkflowServiceImpl.this.logger.debug(String.format("rollback is true,don't send.%s", operation));
                        if (WfJobThreadTruck.exists(key)) {
                            WfJobThreadTruck.remove(key);
                        }

                    } else {
                        // Only the first job is recorded in the thread truck's evtJobMsg map, as
                        // "source,appNumForSubApp,processInstanceId" under its id; both callers in
                        // this class pass one-job lists.
                        if (ifSendNotDirectly && "false".equalsIgnoreCase((String) WfJobThreadTruck.get(key))) {
                            WfJobThreadTruck.remove(key);
                            Map<Long, String> evtJobMsg = (Map) WfJobThreadTruck.get("evtJobMsg");
                            if (evtJobMsg == null) {
                                evtJobMsg = new HashMap();
                            }

                            evtJobMsg.put(jobs.get(0).getId(), String.format("%1$s,%2$s,%3$s", jobs.get(0).getSource(), jobs.get(0).getAppNumForSubApp(), jobs.get(0).getProcessInstanceId()));
                            WfJobThreadTruck.put("evtJobMsg", evtJobMsg);
                            WorkflowServiceImpl.this.logger.debug(String.format("bec onEnded %s", WfUtils.mapToStr(evtJobMsg)));
                        } else {
                            // Direct path: any leftover marker is cleared, then every job is sent
                            // to MQ.
                            if (WfJobThreadTruck.exists(key)) {
                                WfJobThreadTruck.remove(key);
                            }

                            EvtJobUtil.sendMqDirect(jobs);
                        }

                    }
                }
            });
        } catch (Exception e) {
            // Without an active transaction the jobs are sent right away.
            if (!"No transaction exists(ensure call begin before).".equals(e.getMessage())) {
                throw e;
            } else {
                // The match is on the exact message text, so a change of that wording in the
                // transaction layer would route the failure to the rethrow branch instead of
                // sending.
                EvtJobUtil.sendMqDirect(jobs);
            }
        }
    }

    public void updateParticipant(Long taskId, List<Long> userIds) {
        this.assertInServiceAndLog(new Object[]{"updateParticipant", taskId, userIds});
        // Execution mark per task, e.g. taskId 5 gives wf/updateparticipant/5. A positive result
        // from putCurrentExecuteBySceneAndKey means this call took the mark; otherwise another
        // execution holds it and the update is skipped without an error.
        String markId = String.format("wf/updateparticipant/%s", taskId);
        boolean flag = false;

        try {
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = this.getTaskService();
                // Participants are replaced through an admin transfer: the user ids are joined as
                // "1,2", the opinion is empty and false is passed as the last flag.
                this.taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","), new LocaleString(""), false);
            }
        } finally {
            // Only the holder releases the mark, so a skipped call cannot free a mark taken by
            // another execution.
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }

        }

    }

    public List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        try {
            this.assertInServiceAndLog(new Object[]{"getNextUserTaskNode", businessKey});
            // Any exception, including an engine that is not configured or fails to start, is
            // swallowed and yields an empty list.
            return this.getTaskService().getNextUserTaskNode(businessKey);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {
        // Each task's variable map gets terminal "api" when it has none; a task id mapped to null
        // would fail on the get. Example: {7: {}} becomes {7: {terminal=api}}.
        Long[] taskids = variables.keySet().toArray(new Long[0]);
        Long[] taskidArray = taskids;
        int length = taskids.length;

        for (int i = 0; i < length; ++i) {
            Long taskid = taskidArray[i];
            Map<String, Object> map = variables.get(taskid);
            if (WfUtils.isEmpty((String) map.get("terminal"))) {
                map.put("terminal", "api");
            }

            // Writing the same map back does not change the key set, so iterating the previously
            // copied key array stays valid.
            variables.put(taskid, map);
        }

        this.assertInServiceAndLog(new Object[]{COMPLETETASK, variables});
        this.getTaskService().batchCompleteCompositeTasks(variables);
    }

    public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
        try {
            this.assertInServiceAndLog(new Object[]{"canWithdraw", objs});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                Map<String, List<String>> notInProcessAndWfCanUnSubmit = new HashMap();
                List<String> pks = new ArrayList(10);
                DynamicObject[] objArray = objs;
                int length = objs.length;

                for (int i = 0; i < length; ++i) {
                    DynamicObject o = objArray[i];
                    pks.add(o.getPkValue().toString());
                }

                notInProcessAndWfCanUnSubmit.put("notInProcess", pks);
                return notInProcessAndWfCanUnSubmit;
            }

            throw e;
        }

        // The task service decides per bill which keys can be withdrawn and, for the others, why
        // not.
        this.taskService = this.getTaskService();
        return this.taskService.canWithdraw(objs);
    }

    public void withdraw(DynamicObject obj, String operationName) {
        try {
            this.assertInServiceAndLog(new Object[]{"withdraw", obj});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }

            throw e;
        }

        // A null bill is rejected with businessKeynullError before any engine access.
        if (obj == null) {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        } else {
            String businessKey = obj.getPkValue().toString();
            this.taskService = this.getTaskService();
            this.runtimeService = this.getRuntimeService();
            boolean inProcess;
            // Old mode withdraws through withdrawProcess only when the bill is in a process; a
            // bill outside any process returns silently.
            if (WfConfigurationUtil.userOldWithdraw()) {
                inProcess = this.runtimeService.inProcess(businessKey);
                if (inProcess) {
                    this.taskService.withdrawProcess(businessKey, operationName);
                }

            } else {
                // New mode asks canWithdraw for this one bill and acts on the first non-empty
                // category: normal withdraw keys, then keys withdrawn by abandoning the process,
                // otherwise a recorded cause is raised as canNotWithdraw.
                Map<String, List<String>> ret = this.taskService.canWithdraw(new DynamicObject[]{obj});
                Map<String, Object> params = new HashMap(2);
                List inProcessPks;
                if (ret.get("wfCanWithdraw") != null && !ret.get("wfCanWithdraw").isEmpty()) {
                    inProcessPks = ret.get("wfCanWithdraw");
                    Iterator iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        String businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                } else if (ret.get("wfCanWithdrawByAbandonProc") != null && !ret.get("wfCanWithdrawByAbandonProc").isEmpty()) {
                    // The abandon withdraw type is put into params before the abandon-category
                    // keys are passed to unsubmitBillAndProc.
                    params.put("withdrawType", "abandon");
                    inProcessPks = ret.get("wfCanWithdrawByAbandonProc");
                    Iterator iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        String businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                } else {
                    List<String> causes = ret.get("notWithdrawCause");
                    // A bill with no recorded cause for its key returns silently without
                    // withdrawing anything.
                    if (causes != null) {
                        Map<String, String> notWithdrawCause = new HashMap();
                        Iterator causeIterator = causes.iterator();

                        // Each cause has the form "<businessKey>_<cause>".
                        while (causeIterator.hasNext()) {
                            String cause = (String) causeIterator.next();
                            // Entries that split into anything other than two parts are ignored:
                            // "1001_reason" maps 1001 to reason, while "1001_a_b" is dropped.
                            String[] arr = cause.split("_");
                            if (arr.length == 2) {
                                notWithdrawCause.put(arr[0], arr[1]);
                            }
                        }

                        String cause = notWithdrawCause.get(businessKey);
                        if (WfUtils.isNotEmpty(cause)) {
                            throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{cause});
                        }
                    }
                }

            }
        }
    }

    public void billUnsubmit(DynamicObject[] objs, String operationName, Map<String, Object> params) {
        try {
            this.assertInServiceAndLog(new Object[]{BATCHWITHDRAW, objs, operationName});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }

            throw e;
        }

        // Null or empty bills are rejected with businessKeynullError in the else branch at the
        // end.
        if (objs != null && objs.length != 0) {
            try {
                String abandonPks;
                // Old mode withdraws all bills in one batchWithdrawProcess call and returns;
                // params is not read on this path.
                if (WfConfigurationUtil.userOldWithdraw()) {
                    List<String> pks = new ArrayList(16);
                    DynamicObject[] objArray = objs;
                    int length = objs.length;

                    for (int i = 0; i < length; ++i) {
                        DynamicObject obj = objArray[i];
                        pks.add(String.valueOf(obj.getPkValue()));
                    }

                    this.getTaskService().batchWithdrawProcess(pks.toArray(new String[0]), operationName);
                    return;
                }

                // abandonPks is a comma-separated key list; missing or empty means no bill is
                // abandoned. params must be non-null from here on.
                abandonPks = (String) params.get("abandonPks");
                if (WfUtils.isEmpty(abandonPks)) {
                    abandonPks = "";
                }

                DynamicObject[] objArray = objs;
                int length = objs.length;

                for (int i = 0; i < length; ++i) {
                    DynamicObject obj = objArray[i];
                    String businesskey = String.valueOf(obj.getPkValue());
                    // params is shared across bills, so withdrawType is reset each time before the
                    // abandon check. Example: abandonPks "11,13" with bills 11, 12 and 13 gives
                    // abandon, "" and abandon.
                    params.put("withdrawType", "");
                    if (Arrays.asList(abandonPks.split(JOINER_COMMA)).contains(businesskey)) {
                        params.put("withdrawType", "abandon");
                    }

                    params.put("operationName", operationName);
                    this.getTaskService().unsubmitBillAndProc(businesskey, params);
                }

            } catch (WFBizException e) {
                // Engine business errors become businessUnknowOperationError carrying the cause's
                // stack trace text.
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    // Strips the error code's own template, formatted with an empty argument, from
                    // the message so only the detail is passed on. Example: template "Cannot
                    // withdraw: %s" removes "Cannot withdraw: " from "Cannot withdraw: locked".
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                // Any other failure uses its own message, or a localized retry-later text when it
                // has none.
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }

    public String batchWithdraw(DynamicObject[] objs, String operationName) {
        try {
            this.assertInServiceAndLog(new Object[]{BATCHWITHDRAW, objs, operationName});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return "";
            }

            throw e;
        }

        if (objs != null && objs.length != 0) {
            Map<String, Object> params = new HashMap();

            try {
                // Unlike withdraw, both categories are processed in turn: normal keys first with
                // empty params, then abandon keys after withdrawType is set to abandon, so a batch
                // may mix both kinds.
                Map<String, List<String>> ret = this.getTaskService().canWithdraw(objs);
                List inProcessPks;
                Iterator iterator;
                String businesskey;
                if (ret.get("wfCanWithdraw") != null) {
                    inProcessPks = ret.get("wfCanWithdraw");
                    iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                if (ret.get("wfCanWithdrawByAbandonProc") != null) {
                    params.put("withdrawType", "abandon");
                    inProcessPks = ret.get("wfCanWithdrawByAbandonProc");
                    iterator = inProcessPks.iterator();

                    while (iterator.hasNext()) {
                        businesskey = (String) iterator.next();
                        this.getTaskService().unsubmitBillAndProc(businesskey, params);
                    }
                }

                // Returns the job ids that the withdraw deleted, joined with commas, or "" when
                // there are none.
                List<String> bizJobIds = ret.get("withdrawDeleteBizJobIds");
                return bizJobIds != null && !bizJobIds.isEmpty() ? WfUtils.listToString(bizJobIds, ",") : "";
            } catch (WFBizException e) {
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(), new Object[]{WfUtils.getExceptionStacktrace(e.getCause())});
            } catch (KDException e) {
                String tip = e.getMessage();
                if (tip != null && e.getErrorCode() != null) {
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }

                throw new KDBizException(e, e.getErrorCode(), new Object[]{tip});
            } catch (Exception e) {
                String exceptionMessage = WfUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("当前状态暂不可以撤回，请稍后再试。", "WorkflowServiceImpl_62", "bos-wf-engine", new Object[0]) : e.getMessage();
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), new Object[]{exceptionMessage});
            }
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0])});
        }
    }

    public boolean inProcess(String businessKey) {
        try {
            this.assertInServiceAndLog(new Object[]{"inProcess", businessKey});
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return false;
            }

            throw e;
        }

        // Empty keys are rejected with businessKeynullError rather than answered with false.
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("是否在流程中", "WorkflowServiceImpl_4", "bos-wf-engine", new Object[0])});
        } else {
            this.runtimeService = this.getRuntimeService();
            return this.runtimeService.inProcess(businessKey);
        }
    }

    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {
        try {
            assertInServiceAndLog("getInProcessDataEntity", (Object)dataEntities);

            // Null or empty input is returned unchanged.
            if (dataEntities == null || dataEntities.length <= 0) {
                return dataEntities;
            }
            // 仅适用的实体可查询
            String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
            // An entity without any process definition cannot have bills in process, so an empty
            // array is returned without further lookups.
            if (!ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber)) {
                logger.debug(String.format("no process definition exists, entityNumber[%s].", entityNumber));
                return new ExtendedDataEntity[0];
            }

            List<String> entityPks = Arrays.stream(dataEntities).
                map(entity -> entity.getDataEntity().getPkValue().toString()).collect(Collectors.toList());

            // The cache returns which of the requested keys it currently marks as executing; each
            // bill is then sorted into the cached or the uncached map by its key.
            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber, entityPks);
            List<ExtendedDataEntity> inProcessExtendedDataEntity = new ArrayList<>();
            Set<String> businessKeysSet = new HashSet<>(businessKeys.length);
            Collections.addAll(businessKeysSet, businessKeys);
            // 请求的数据没有在工作流缓存中的集合
            Map<String, ExtendedDataEntity> notInCacheEntitys = new HashMap<>(dataEntities.length);
            Map<String, ExtendedDataEntity> inCacheEntitys = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity i : dataEntities) {
                String pk = i.getDataEntity().getPkValue().toString();
                if (businessKeysSet.contains(pk)) {
                    inCacheEntitys.put(pk, i);
                } else {
                    notInCacheEntitys.put(pk, i);
                }
            }
            // 没有在缓存中的数据， 最终判断逻辑来源于流程db查询
            // 判断流程综合视图DB中对应的数据
            if (!notInCacheEntitys.isEmpty()) {
                // Bills unknown to the cache are decided in three steps: the runtime's data view,
                // then the address cache filled by tryTriggerProcess's commit listener, then the
                // bill database's t_wf_jobrecord table when it exists. Example: keys 2, 3 and 4
                // found by the view, the address cache and the job table respectively are all
                // returned.
                Collection<ExtendedDataEntity> inWfDbObjs = getRuntimeService().getInProcessEntitys(notInCacheEntitys);
                Set<ExtendedDataEntity> inWfDbObjsSet = new HashSet<>(inWfDbObjs);
                inProcessExtendedDataEntity.addAll(inWfDbObjs);
                // 流程视图和缓存都没有的数据
                List<String> notInCacheAndNotInWfDbPks = new ArrayList<>();
                for (ExtendedDataEntity ei : notInCacheEntitys.values()) {
                    if (!inWfDbObjsSet.contains(ei)) {
                        notInCacheAndNotInWfDbPks.add(String.valueOf(ei.getDataEntity().getPkValue()));
                    }
                }
                // 判断缓存中是否有等待异步进缓存的请求数据
                List<String> onlyAddressPks = new ArrayList<>();
                if (!notInCacheAndNotInWfDbPks.isEmpty()) {
                    for (String pk : notInCacheAndNotInWfDbPks) {
                        if (!businessKeysSet.contains(pk)) {
                            if (WfCacheHelper.existAddressPk(entityNumber, pk)) {
                                onlyAddressPks.add(pk);
                            }
                        }
                    }
                    // Keys found in the address cache are removed from the list so the job-table
                    // query only covers the rest.
                    notInCacheAndNotInWfDbPks.removeAll(onlyAddressPks);
                }
                // 判断数据源中间表是否在后台作业中
                String routeKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
                // The job-table check runs only when that table exists in the bill entity's route.
                if (DB.exitsTable(DBRoute.of(routeKey), "t_wf_jobrecord")) {
                    if (!notInCacheAndNotInWfDbPks.isEmpty()) {
                        List<String> inBizDBJobPks = getRuntimeService().getInBizJobPks(routeKey, notInCacheAndNotInWfDbPks);
                        onlyAddressPks.addAll(inBizDBJobPks);
                    }
                }
                for (String apk : onlyAddressPks) {
                    ExtendedDataEntity ede = notInCacheEntitys.get(apk);
                    if (ede != null) {
                        inProcessExtendedDataEntity.add(ede);
                    }
                }
            }
            // 判断只在缓存中
            if (!inCacheEntitys.isEmpty()) {
                // Cached bills are still passed through removeOnlyBizFlowEntitys, and only its
                // result is added.
                inProcessExtendedDataEntity.addAll(getRuntimeService().removeOnlyBizFlowEntitys(inCacheEntitys));
            }
            return inProcessExtendedDataEntity.toArray(new ExtendedDataEntity[inProcessExtendedDataEntity.size()]);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // Reached when init() finds workflow not configured, since the try covers
                // getRuntimeService; every other KDException code propagates.
                return new ExtendedDataEntity[0];
            }
            throw e;
        }
    }

    public List<Long> getApproverByBusinessKey(String businessKey) {
        try {
            try {
                assertInServiceAndLog("getApproverByBusinessKey", businessKey);
            } catch (KDException e) {
                // 适配可移除配置
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            // An empty key throws here, but the outer catch turns any KDException, this one
            // included, into an empty list.
            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("获取当前审批人", "WorkflowServiceImpl_5",
                        "bos-wf-engine", new Object[0]) });
            }
            // 通过businessKey获取任务
            // 获取任务后，取出任务下当前参与者对象中的参与者用户
            this.taskService = getTaskService();
            return this.taskService.getApproverByBusinessKey(businessKey);
        } catch (KDException e) {
            // Every KDException, including engine start or configuration errors from
            // getTaskService, yields an empty list.
            return Collections.emptyList();
        }
    }

    public List<Comment> getLastNodesComment(String businessKey) {
        try {
            try {
                assertInServiceAndLog("getLastNodesComment", businessKey);
            } catch (KDException e) {
                // 适配可移除配置
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            // An empty key throws here and the outer catch returns null for it, not an empty list.
            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6",
                        "bos-wf-engine", new Object[0]) });
            }
            // 通过businessKey获取任务
            // 获取任务后，取出任务下当前任务审计对象中的历史审计用户
            this.taskService = getTaskService();
            return this.taskService.getGetLastNodesCommentsByBusinesskey(businessKey);
        } catch (KDException e) {
            // Returns null for any KDException, unlike getApproverByBusinessKey, which returns an
            // empty list.
            return null;
        }
    }

    public Map<String, List<Comment>> getLastNodesComments(List<String> businessKeys) {
        try {
            try {
                assertInServiceAndLog("getLastNodesComment", businessKeys);
            } catch (KDException e) {
                // 适配可移除配置
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyMap();
                }
                throw e;
            }

            // A null or empty key list throws, and the outer catch converts it into null.
            if (businessKeys == null || businessKeys.isEmpty()) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6",
                        "bos-wf-engine", new Object[0]) });
            }
            // 通过businessKey获取任务
            // 获取任务后，取出任务下当前任务审计对象中的历史审计用户
            this.taskService = getTaskService();
            return this.taskService.getGetLastNodesCommentsByBusinesskeys(businessKeys);
        } catch (KDException e) {
            return null;
        }
    }

    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        try {
            assertInServiceAndLog("getCommentsByTaskId", taskId);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        // 通过taskId获取任务审计数据
        this.taskService = getTaskService();
        // 适配历史批注数据归档
        ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("taskid", taskId);
        // Registers archive routing for wf_hicomment keyed by this task id before the query, so
        // comments held in an archive can still be read.
        ArchiveService.create().injectArchiveRouteInfo("wf_hicomment", condition);
        return this.taskService.getCommentsByTaskId(taskId);
    }

    public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
        assertInServiceAndLog("updateTaskInfoAndParticipant", taskinfo, userIds);
        // Per-task execution mark; a call that cannot take the mark returns without updating
        // anything, and only the holder releases it.
        String markId = String.format("wf/updatetaskandparticipant/%s", taskinfo.getId());
        boolean flag = false;
        try {
            // 标记当前任务正在执行，避免并发重复更新
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = getTaskService();
                this.taskService.updateTaskInfoAndParticipant(taskinfo, userIds);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    public TaskAndParticipantBatchUpdateResult batchUpdateTaskInfoAndParticipant(
        List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList) {
        // Convenience overload that passes an empty user-name formatter map.
        return batchUpdateTaskInfoAndParticipant(batchUpdateParamList, new HashMap<Long, ILocaleString>());
    }

    public TaskAndParticipantBatchUpdateResult batchUpdateTaskInfoAndParticipant(
        List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList,
        Map<Long, ILocaleString> userNameFormatterMap) {
        assertInServiceAndLog("updateTaskInfoAndParticipant", batchUpdateParamList);
        this.taskService = getTaskService();
        return this.taskService.batchUpdateTaskInfoAndParticipant(batchUpdateParamList, userNameFormatterMap);
    }

    public void addComment(Comment comment) {
        assertInServiceAndLog("addComment", comment);
        // addComment and addCommentWithAttachment use the same wf/updatecomment/<taskId> mark, so
        // for one task only one of them runs at a time; the one that loses returns without adding
        // a comment.
        String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
        boolean flag = false;
        try {
            // 标记当前任务正在执行，避免并发重复提交
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = getTaskService();
                this.taskService.addComment(comment);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }
    
    @Override
    public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
        assertInServiceAndLog("updateTrdRelatedProcComment", relationValue, comment);
        this.getTaskService().updateTrdRelatedProcComment(relationValue, comment);
    }

    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        Long taskId = thirdCommentInfo.getTaskId();
        String businesskey = thirdCommentInfo.getBusinesskey();
        Long processInstanceId = thirdCommentInfo.getProcessInstanceId();
        // At least one of task id, business key and process instance id must be given to locate
        // where the third-party comment belongs.
        if (WfUtils.isEmpty(taskId) && WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
            throw new KDException(WFErrorCode.emptyErrorCode(),
                new Object[] { "interface input parameter of [taskId or businessKey or procId] is empty" }
            );
        }
        assertInServiceAndLog("addTrdComment", thirdCommentInfo);
        this.taskService = getTaskService();
        this.taskService.addTrdComment(thirdCommentInfo);
    }

    public BatchResult batchAddTrdComment(List<ThirdCommentInfo> thirdCommentInfos) {
        BatchResult batchResult = new BatchResult(true);
        // Accepts 1 to 100 items; an empty list or more than 100 fails the whole batch with a
        // message and no service call.
        if (WfUtils.isEmptyForCollection(thirdCommentInfos) || thirdCommentInfos.size() > 100) {
            batchResult
                .setMsg(ResManager.loadKDString("批量新增三方审批记录为空或者超过100条，请调整。", "WorkflowServiceImpl_71",
                    "bos-wf-engine", new Object[0]));
            batchResult.setSuccess(false);
            return batchResult;
        }
        // 返回处理成功和处理失败的情况
        List<ThirdCommentInfo> list = new ArrayList<>(thirdCommentInfos.size());
        for (ThirdCommentInfo thirdCommentInfo : thirdCommentInfos) {
            Long taskId = thirdCommentInfo.getTaskId();
            String businesskey = thirdCommentInfo.getBusinesskey();
            Long processInstanceId = thirdCommentInfo.getProcessInstanceId();
            // Items with no locator are recorded as failures and skipped.
            if (WfUtils.isEmpty(taskId) && WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
                batchResult.addFailResult(thirdCommentInfo, ResManager.loadKDString("任务主键，业务单据主键，流程实例主键不能同时为空。",
                    "WorkflowServiceImpl_72", "bos-wf-engine", new Object[0]));
                continue;
            }
            list.add(thirdCommentInfo);
        }
        // All items invalid: success is false and the individual failures are already recorded;
        // counts stay unset.
        if (list.size() == 0) {
            batchResult.setSuccess(false);
            return batchResult;
        }
        try {
            this.taskService = getTaskService();
            // Valid items are written in one service call, so they succeed or fail together.
            this.taskService.batchAddTrdComment(list);
            for (ThirdCommentInfo thirdCommentInfo : list) {
                batchResult.addSuccessResult(thirdCommentInfo);
            }
            // 设置成功和失败数量
            batchResult.setSuccess((list.size() == thirdCommentInfos.size()));
            // Example: 10 items with 2 invalid give successCount 8, failCount 2 and success false;
            // success is true only when every item was valid.
            batchResult.setSuccessCount(list.size());
            batchResult.setFailCount(thirdCommentInfos.size() - list.size());
        } catch (Exception e) {
            // A service failure fails the whole batch: failCount becomes the full input size,
            // though success results added before the failure and earlier per-item failures stay
            // recorded.
            batchResult.setMsg(e.getMessage());
            batchResult.setSuccess(false);
            // 设置成功和失败数量
            batchResult.setFailCount(thirdCommentInfos.size());
            batchResult.setSuccessCount(0);
        }
        return batchResult;
    }

    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        assertInServiceAndLog("updateTrdComment", thirdCommentInfo);
        this.taskService = getTaskService();
        this.taskService.updateTrdComment(thirdCommentInfo);
    }

    public void batchUpdateTrdComment(List<ThirdCommentInfo> thirdCommentInfos) {
        assertInServiceAndLog("updateTrdComment", thirdCommentInfos);
        this.taskService = getTaskService();
        this.taskService.batchUpdateTrdComment(thirdCommentInfos);
    }

    public void addCommentWithAttachment(Comment comment, List<Map<String, Object>> attch) {
        assertInServiceAndLog("addComment", comment);
        String markId = String.format("wf/updatecomment/%s", comment.getTaskId());
        boolean flag = false;
        try {
            // 标记当前任务正在执行，避免并发重复提交
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                this.taskService = getTaskService();
                Map<String, Object> variables = new HashMap<>();
                // Attachments travel as JSON under procAttachInfos; null or empty attachments
                // leave the variables empty.
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos",
                        SerializationUtils.toJsonString(attch));
                }
                this.taskService.addCommentWithAttachment(comment, variables);
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    public TaskInfo findTaskById(Long taskId) {
        try {
            assertInServiceAndLog("findTaskById", taskId);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }

        this.taskService = getTaskService();
        return this.taskService.getTask(taskId);
    }

    public List<TaskInfo> findTaskByIds(List<Long> taskIds) {
        try {
            assertInServiceAndLog("findTaskById", taskIds);
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return new ArrayList<TaskInfo>();
            }
            throw e;
        }
        this.taskService = getTaskService();
        // Returns a new empty list when none of the ids match; otherwise each Task is added as a
        // TaskInfo in the order the service returned them.
        List<Task> tasks = this.taskService.getTasks(taskIds);
        if (WfUtils.isEmptyForCollection(tasks)) {
            return new ArrayList<TaskInfo>();
        }
        List<TaskInfo> res = new ArrayList<TaskInfo>(taskIds.size());
        tasks.forEach(e -> {
            res.add(e);
        });
        return res;
    }

    @Override
    public Comment createNewComment() {
        // Factories for caller-filled objects: a comment entity here, a third-party comment and an
        // approval record item below.
        return new CommentEntityImpl();
    }

    public ThirdCommentInfo createNewTrdComment() {
        return new ThirdCommentInfo();
    }

    public IApprovalRecordItem createApprovalRecordItem() {
        return new ApprovalRecordItem();
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid) {
        try {
            assertInServiceAndLog("getToHandleTasksByUserId", start, limit, uid);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        this.taskService = getTaskService();
        // 如果配置不使用新SQL查询, 或者未更新完成任务到参与者表

        if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
            // The legacy query is used when new-SQL querying is disabled or the
            // task-to-participant data update has not completed; it takes no extra filter, the pc
            // terminal and no ordering.
            return this.taskService.getTasksDataForApi(start, limit, uid, null, "pc", Collections.emptyList(), "");
        } else {
            // The new path parses uid as a long, so a non-numeric uid fails here.
            ProcessDataEntityQueryParams processDataEntityQueryParams =
                new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit,
                    "toHandle", "").setEndType("pc");
            return this.taskService.getProcessDataForApi(processDataEntityQueryParams);
        }
    }

    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
        Map<String, String> sqlFilterMap) {
    		// Delegates with an empty order-by.
    		return getToHandleTasksByUserId(start,  limit,  uid, sqlFilterMap, "");
    }

    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap, String orderBy) {
        try {
            assertInServiceAndLog("getToHandleTasksByUserId", start, limit, uid, sqlFilterMap);
        } catch (KDException e) {
            // 适配可移除配置
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }

        this.taskService = getTaskService();
        // 如果配置不使用新SQL查询, 或者未更新完成任务到参与者表
        if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
            // sqlFilterMap must be non-null on both paths. The legacy branch appends parameterized
            // fragments: subject as a contains match, billno as exact, entityName as prefix.
            // Example: subject pay and billno B1 give " and ( b.fsubject like ? )  and ( a.fbillno
            // = ? ) " with params ["%pay%", "B1"].
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                filterSql = " and ( b.fsubject like ? ) ";
                params.add("%" + sqlFilterMap.get("subject") + "%");
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
                filterSql = filterSql + " and ( a.fbillno = ? ) ";
                params.add(sqlFilterMap.get("billno"));
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                filterSql = filterSql + " and ( b.fentityName like ? ) ";
                params.add(sqlFilterMap.get("entityName") + "%");
            }
            // Only the legacy path passes orderBy through handOrderBy; the new path hands it to
            // ProcessDataEntityQueryParams as given.
            return this.taskService.getTasksDataForApi(start, limit, uid, filterSql,
                sqlFilterMap.get("terminalType"), params, handOrderBy(orderBy));
        } else {
            ProcessDataEntityQueryParams processDataEntityQueryParams =
                new ProcessDataEntityQueryParams(Long.valueOf(Long.parseLong(uid)), start, limit,
                    "toHandle", orderBy).setSqlFilterMap(sqlFilterMap);
            return this.taskService.getProcessDataForApi(processDataEntityQueryParams);
        }
    }
	/**
	 * Accepts a comma-separated order-by only if every segment is a whitelisted column, optionally
	 * followed by asc or desc; any other shape gives "". Checks are case-insensitive, but an
	 * accepted input is returned unchanged, original casing included.
	 */
	public static String handOrderBy(String orderBy) {
		try {
			if (orderBy == null || orderBy.trim().isEmpty()) {
				return "";
			}
			Set<String> allowedFields = new HashSet<>(Arrays.asList(
					"a.fid", "a.fbillno", "a.fcreatedate", "a.fhandlestate",
					"fid", "fbillno", "fcreatedate", "fhandlestate",
					"id", "billno", "createdate", "handlestate",
					"a.fendtime", "d.ftime", "fendtime", "ftime",
					"endtime", "time", "c.fpriority", "c.fcreatedate",
					"fpriority", "priority"
			)
			);
			Set<String> allowedTypes = new HashSet<>(Arrays.asList("asc", "desc"));

			// Example: "a.fcreatedate desc, fbillno" passes as is; "a.fcreatedate desc nulls" has
			// three tokens and "name asc" names an unlisted column, so both give ""; empty
			// segments such as in "fid,,fbillno" are skipped.
			String[] segments = orderBy.split(",");
			for (String segment : segments) {
				segment = segment.trim();
				if (segment.isEmpty()) {
					continue;
				}
				String[] tokens = segment.split("\\s+");
				// 三个及以上token为非法注入
				if (tokens.length > 2) {
					return "";
				}
				String field = tokens[0].toLowerCase(Locale.ENGLISH);
				if (!allowedFields.contains(field)) {
					return "";
				}
				if (tokens.length == 2) {
					String type = tokens[1].toLowerCase(Locale.ENGLISH);
					if (!allowedTypes.contains(type)) {
						return "";
					}
				}
			}
			return orderBy;
		} catch (Exception e) {
			return orderBy;
		}
	}
	public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
		Map<String, String> sqlFilterMap) {
		// Delegates with an empty order-by.
		return getHandledTasksByUserId(start,limit,uid,sqlFilterMap,"");
	}

	@Override
	public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
														   Map<String, String> sqlFilterMap, String orderBy) {
		try {
			assertInServiceAndLog("getHandledTasksByUserId", start, limit, uid, sqlFilterMap);
		} catch (KDException e) {
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return null;
			}
			throw e;
		}
		// Archive routing is set up first so either query path can reach archived history.
		if (sqlFilterMap.containsKey("archiveRouteKey")) {
			ArchiveService.create().injectArchiveRouteInfo(sqlFilterMap.get("archiveRouteKey"));
		}

		taskService = this.getTaskService();
		// The new path requires new-SQL querying enabled and the historic task-to-comment data
		// update complete; otherwise the legacy SQL path below is used.
		if (!WfConfigurationUtil.isNotQueryByNewSql()&&WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
			ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.parseLong(uid), start, limit, "handled",orderBy).setEndType(sqlFilterMap.get("terminalType")).setSqlFilterMap(sqlFilterMap);
			return taskService.getProcessDataForApi(processDataEntityQueryParams);
		}
		String filterSql = "";
		List<Object> params = new ArrayList<>();

		if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
			filterSql = " and ( b.fsubject like ? ) ";
			params.add("%" + sqlFilterMap.get("subject") + "%");
		}

		if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
			filterSql += " and ( a.fbillno = ? ) ";
			params.add(sqlFilterMap.get("billno"));
		}

		if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
			filterSql += " and ( b.fentityName like ? ) ";
			params.add(sqlFilterMap.get("entityName")+"%");
		}

		// Legacy time window on d.FTIME: with neither bound given, a configured default number of
		// days sets only the start. Example: 30 days gives a start 30 days ago and " and ( d.FTIME
		// >= ? )". A bound that does not parse is dropped, and any exception only logs a warning,
		// keeping the filter built so far.
		String startTime = sqlFilterMap.get("startTime");

		String endTime = sqlFilterMap.get("endTime");

		try {
			if(WfUtils.isEmpty(startTime) &&WfUtils.isEmpty(endTime)) {
				Integer defaultDays = WfComConfigurationUtil.getHandledTaskDefaultTimeRangeDays();
				if (defaultDays != null) {
					startTime = WfDateUtil.getDaysAgoTimeString(defaultDays);
				}
			}
			if (WfUtils.isNotEmpty(startTime)) {
				Timestamp startTimestamp = WfDateUtil.parseToTimestamp(startTime);
				if (startTimestamp != null) {
					filterSql += " and ( d.FTIME >= ? ) ";
					params.add(startTimestamp);
				}
			}
			if (WfUtils.isNotEmpty(endTime)) {
				Timestamp endTimestamp = WfDateUtil.parseToTimestamp(endTime);
				if (endTimestamp != null) {
					filterSql += " and ( d.FTIME <= ? ) ";
					params.add(endTimestamp);
				}
			}
		} catch (Exception e) {
			this.logger.warn("getHandledTasksByUserId_e = ",e);
		}
		// The order-by is passed through handOrderBy on this legacy path.
		return taskService.getHistoryTasksDataForApi(start, limit, uid, filterSql, sqlFilterMap.get("terminalType"), params,handOrderBy(orderBy));
	}

	@Override
	public DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap) {
		try {
			try {
				assertInServiceAndLog("getApplyTasksByStartId", start, limit, uid, sqlFilterMap);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return null;
				}
				throw e;
			}
			taskService = this.getTaskService();
			// Here the new path depends only on new-SQL querying being enabled; no data-update
			// check applies to applied tasks.
			if (!WfConfigurationUtil.isNotQueryByNewSql()) {
				ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.parseLong(uid), start, limit, "toApply","").setSqlFilterMap(sqlFilterMap);
				return taskService.getProcessDataForApi(processDataEntityQueryParams);
			}

			List<Object> params = new ArrayList<Object>();

			String filterSql = "";
			if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
				filterSql = " and ( b.fsubject like ? ) ";
				params.add("%" + sqlFilterMap.get("subject") + "%");
			}

			// The entity-name filter matches FENTRABILLNAME by prefix, e.g. "exp" becomes "exp%".
			if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
				filterSql += " and ( b.FENTRABILLNAME like ? ) ";
				// 实体名称
				params.add(sqlFilterMap.get("entityName") + "%");
			}

			return taskService.getApplyTasksDataForApi(start, limit, uid, filterSql, params);
		} catch (KDException e) {
			// Any KDException, including engine configuration or start errors, gives null.
			return null;
		}
	}
	
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeyArr) {
		try {
			try {
				assertInServiceAndLog("getApproversMapByBusinessKeys", businessKeyArr);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyMap();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getApproversMapByBusinessKeys(businessKeyArr);
		} catch (KDException e) {
			// Any KDException yields an empty map.
			return Collections.emptyMap();
		}
	}
	
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams businessKeyQueryParams) {
		try {
			try {
				assertInServiceAndLog("getBusinessKeyByEntityNumberUIds", businessKeyQueryParams);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			// A null query object throws, and the outer catch turns it into an empty list.
			if (WfUtils.isNullObject(businessKeyQueryParams)) {
				throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("获取业务主键", "WorkflowServiceImpl_61", "bos-wf-engine")});
			}
			
			taskService = this.getTaskService();
			return taskService.getBusinessKeyByEntityNumberUIds(businessKeyQueryParams);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	@Override
	public Long getTaskCountByType(String uid, String type) {
		try {
			try {
				assertInServiceAndLog("getTaskCountByType", uid, type);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return 0L;
				}
				throw e;
			}
			taskService = this.getTaskService();
			// New counting is used when new-SQL querying is enabled and either: type handled with
			// the historic data update complete, type toHandle with the participant data update
			// complete, or type applyed or toApply. Example: handled before its update completes
			// falls back to getTaskCenterDataCount.
			if (!WfConfigurationUtil.isNotQueryByNewSql()&&(("handled".equals(type)&&WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())||(("toHandle".equals(type)&&WfConfigurationUtil.isUpdateTaskToParticipantComplete())||"applyed".equals(type)||"toApply".equals(type)))) {
				    ProcessDataEntityQueryParams processDataEntityQueryParams=new ProcessDataEntityQueryParams(type,Long.parseLong(uid)).setEndType("pc");
					return taskService.getProcessDataCountForApi(processDataEntityQueryParams);
			}
			return taskService.getTaskCenterDataCount(uid, type, null,"", Collections.emptyList());
		} catch (Exception e) {
			this.logger.warn("getTaskCountByType出错，参数：uid=" + uid + "；type=" + type + "；详细信息：" + e.getMessage());
		}
		return 0L;
	}

	public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
		try {
			try {
				assertInServiceAndLog("getToHandleTasksMessage", userId, topCount);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			// topCount below 1 throws, and the outer catch converts it into an empty list.
			if (topCount < 1) {
				throw new KDException(WFErrorCode.getToHandleTasksMessageError(), new Object[]{ResManager.loadKDString("获取数目topCount < 1", "WorkflowServiceImpl_7", "bos-wf-engine")});
			}
			
			taskService = this.getTaskService();
			return taskService.getToHandleTasksMessage(userId, topCount);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	public List<Map<String, String>> getCommentForPrint(String businessKey) {
		try {
			try {
				assertInServiceAndLog("getCommentForPrint", businessKey);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getCommentForPrint(businessKey);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	public Map<String, String> getApprovalRecordMeta() {
		// Builds a new map on each call, so callers may change it; it holds nine fixed keys with
		// localized labels.
		Map<String, String> approvalRecordMeta = new HashMap<String, String>();
		approvalRecordMeta.put("assignee", ResManager.loadKDString("审批人", "WorkflowServiceImpl_8", "bos-wf-engine"));
		approvalRecordMeta.put("activityName", ResManager.loadKDString("节点名称", "WorkflowServiceImpl_9", "bos-wf-engine"));
		approvalRecordMeta.put("resultName", ResManager.loadKDString("审批结果", "WorkflowServiceImpl_10", "bos-wf-engine"));
		approvalRecordMeta.put("message", ResManager.loadKDString("审批意见", "WorkflowServiceImpl_11", "bos-wf-engine"));
		approvalRecordMeta.put("time", ResManager.loadKDString("审批时间", "WorkflowServiceImpl_12", "bos-wf-engine"));
		approvalRecordMeta.put("throughRule", ResManager.loadKDString("审批通过规则", "WorkflowServiceImpl_13", "bos-wf-engine"));
		approvalRecordMeta.put("auditPropName", ResManager.loadKDString("任务属性", "WorkflowServiceImpl_40", "bos-wf-engine"));
		approvalRecordMeta.put("userNameFormatter", ResManager.loadKDString("参与人显示信息", "WorkflowServiceImpl_52", "bos-wf-engine"));
		approvalRecordMeta.put("signature", ResManager.loadKDString("审批人签名", "WorkflowServiceImpl_66", "bos-wf-engine"));
		return approvalRecordMeta;
	}

	public Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber) {
		try {
			try {
				assertInServiceAndLog("getPrintMetaEntityNumber", entityNumber);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			// One entry per business identify key of the entity; every entry shares the same meta
			// map instance from getApprovalRecordMeta.
			Collection<Map<String, String>> bizIdentifyKey = taskService.getBizIdentifyKeyByEntityNumber(entityNumber);
			List<Map<String, Object>> printMeta = new ArrayList<Map<String, Object>>(10);
			Map<String, String> meta = getApprovalRecordMeta();
			for (Map<String, String> bizKey : bizIdentifyKey) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("bizIdentifyKey", bizKey.get("bizIdentifyKey"));
				map.put("activityName", bizKey.get("activityName"));
				map.put("printMeta", meta);
				printMeta.add(map);
			}
			return printMeta;
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	public Collection<Map<String, String>> getCommentForPrintByType(String buinessKey, String type,
			Map<String, Object> printParam) {
		// Both print overloads funnel into getPrintCommentWithParam; this one forwards the
		// caller's print parameters.
		return getPrintCommentWithParam(buinessKey, type, printParam);
	}

	public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type) {
		// Uses a fresh empty parameter map.
		return getPrintCommentWithParam(businessKey, type, new HashMap<String, Object>());
	}

	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String type,
			Map<String, Object> printParam) {
		try {
			try {
				assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", businessKey, type, printParam);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getPrintCommentWithParam(businessKey, type, printParam);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}
	
	@Override
	public void startProcessInstanceByKeyAndVersion(String busId, String processKey, String version, Map<String, Object> variables) {
		this.logger.debug(String.format("businessObject[%s] is preparing to start process[%s],version is [%s]", busId, processKey, version));
		
		this.assertInServiceAndLog("startProcessInstanceByKeyAndVersion", busId, processKey, version, variables);
		
		// A null variables map is replaced; otherwise the caller's map gets _businessKey_ and,
		// when absent, _initiator_ set to the current user id.
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		variables.put("_businessKey_", busId);
		if(variables.get("_initiator_")==null){
			variables.put("_initiator_", RequestContext.get().getUserId());
		}
		RuntimeService runtimeService = this.getRuntimeService();
		if (runtimeService != null) {
			// The start is requested as an asynchronous signal carrying key, version and
			// variables; no instance id comes back to the caller.
			runtimeService.signalEventReceivedAsync(processKey, version, variables);
		}
	}

	private void assertInServiceAndLog(Object... args) {
	}

	public void viewFlowchart(String pageId, Object billId) {
		// The viewFlowchart overloads fill missing arguments with null and all end in the private
		// five-argument version, which opens the chart through WorkflowFormService.
		viewFlowchart(pageId, billId, null);
	}

	public void viewFlowchart(String pageId, Object billId, OpenStyle openStyle) {
		viewFlowchart(pageId, openStyle, billId, null);
	}

	public void viewFlowchart(String pageId, OpenStyle openStyle, Object billId, Long procDefId) {
		viewFlowchart(pageId, openStyle, null, billId, procDefId);
	}

	private void viewFlowchart(String pageId, OpenStyle openStyle, String entityNumber, Object billId,
			Long procDefId) {
		WorkflowFormService.create().viewFlowchart(billId, entityNumber, pageId, openStyle, procDefId);
	}

	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId) {
		viewFlowchart(pageId, null, entityNumber, billId, null);
	}

	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle openStyle) {
		viewFlowchart(pageId, openStyle, entityNumber, billId, null);
	}

	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle openStyle,
			Long procDefId) {
		viewFlowchart(pageId, openStyle, entityNumber, billId, procDefId);
	}

	public void showBillRelationGraph(String pageId, List<BillCard> billCards, String currentEntityNumber,
			String currentBusinessKey) {
		WorkflowFormService.create().showBillRelationGraph(pageId, billCards, currentEntityNumber, currentBusinessKey);
	}

	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		return getManagementService().isUserBelongToRole(userId, roleNumber);
	}

	public DynamicObject[] getModelByAppId(String appId) {
		return getRepositoryService().getModelByAppId(appId);
	}

	public String getDeployModel(long modelId) {
		// Returns the deploy file as a JSON object with keys name and content.
		DeployFile deployFile = getRepositoryService().getDeployModel(modelId);
		String name = deployFile.getFileName();
		String content = deployFile.getFileContent();
		HashMap<String, String> map = new HashMap<>();
		map.put("name", name);
		map.put("content", content);
		return SerializationUtils.toJsonString(map);
	}

	public void deployModel(String content) {
		// Deserializes the DCXML deploy package while ignoring collection primary key values. The
		// first model's key decides whether a wf_model with that key already exists, and the
		// repository deploys with that flag; the package must contain at least one model.
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployModel deployModel = (DeployModel) serializer.deserializeFromString(content, null);

		DynamicObject model = deployModel.getModels().get(0);
		QFilter filter = new QFilter("key", "=", model.getString("key"));
		boolean exist = QueryServiceHelper.exists("wf_model", new QFilter[] { filter });
		getRepositoryService().deployModel(deployModel, exist);
	}

	public DynamicObject[] getAllProcessCategory() {
		return getRepositoryService().getAllProcessCategory();
	}

	public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId) {
		return getRepositoryService().getModelByProcessCategoryId(processCategoryId);
	}


	public List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
		try {
			assertInServiceAndLog("getAllApprovalRecord", businessKey);	
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyList();
			}else{
				throw e;
			}
		}
		
		// Unlike the print queries, an empty key throws here rather than returning an empty list.
		if (WfUtils.isEmpty(businessKey)) {
			throw new KDException(WFErrorCode.businessKeynullError(), ResManager.loadKDString("获取单据审批记录异常。",
					"WorkflowServiceImpl_14", "bos-wf-engine", new Object[0]));
		}
		
		taskService = getTaskService();
		// Archive routing for wf_hiprocinst is keyed by business key before querying, so records
		// of archived instances are included.
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);

		List<IApprovalRecordGroup> approvalRecordGroups = taskService.queryApprovalRecordForApi(null, businessKey);
		// Signature data in the returned groups is handled in place before they are returned.
		SignatureUtils.handleApprovalRecordGrpApiSignature(approvalRecordGroups);
		return approvalRecordGroups;
	}
	
	public List<IApprovalRecordGroup> getAllOriginalApprovalRecord(String businessKey, Long processInstanceId,Map<String, Object> params) {
		try {
			assertInServiceAndLog("getAllApprovalRecord", businessKey);
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyList();
			}else{
				throw e;
			}
		}
		
		if (WfUtils.isEmpty(businessKey))
			throw new KDException(WFErrorCode.businessKeynullError(), ResManager.loadKDString("获取单据审批记录",
					"WorkflowServiceImpl_64", "bos-wf-engine", new Object[0]));
		
		taskService = getTaskService();
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);

		// A null map is replaced; otherwise the caller's map gains isNotUsePlugin=true, which
		// stays in it after the call.
		if (null == params) {
			params = new HashMap<>();
		}
		params.put("isNotUsePlugin", "true");
		//默认是获取原始审批记录
		return taskService.queryApprovalRecord(businessKey, processInstanceId,params);
	}


	public Map<String, List<IApprovalRecord>> batchGetApprovalRecordByBusinessKey(List<String> businessKeyList) {
		taskService = getTaskService();
		return taskService.batchGetApprovalRecordByBusinessKey(businessKeyList);
	}


	@Override
	public List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecord) {
		assertInServiceAndLog("getApprovalRecords", entityNumber, businessKey, allRecord);
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("entityNumber", entityNumber);
		checkParams.put("businessKey", businessKey);
		// Both values must be non-empty; checkParamsEmpty throws one error naming every empty one.
		checkParamsEmpty(checkParams);
		
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
        taskService = getTaskService();
		List<IApprovalRecordGroup> approvalRecordGroups =taskService.queryApprovalRecord(businessKey, entityNumber, allRecord);
		SignatureUtils.handleApprovalRecordGrpApiSignature(approvalRecordGroups);
		return approvalRecordGroups;
	}
	
	/**
	 * 校验参数是否为空，为空则返回错误信息给调用方
	 */
	private void checkParamsEmpty(Map<String, Object> checkParams) {
		// Builds one message listing every empty entry. Example: entityNumber "" and businessKey
		// null give "entityNumber,businessKey" in HashMap order once the trailing comma is cut
		// off; a map with no empty values returns silently.
		if (null == checkParams || checkParams.isEmpty()) {
			return;
		}
		
		StringBuilder exceptionMsg = new StringBuilder();
		Set<Map.Entry<String, Object>> entrySet = checkParams.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			if (WfUtils.isEmptyString(entry.getValue())) {
				exceptionMsg.append(entry.getKey()).append(",");
			}
		}
		
		if (0 == exceptionMsg.length()) {
			return;
		}
		
		String checkMsgStr = exceptionMsg.substring(0, exceptionMsg.length() - 1);
		throw new KDBizException(String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), checkMsgStr));
	}


	public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		try{
			assertInServiceAndLog("getTaskIdByBusinessKeyAndUserId", businessKey, userId);	
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return 0L;
			}else{
				throw e;
			}
		}
		taskService = getTaskService();
		return taskService.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
	}

	public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
		taskService = getTaskService();
		// The current user from RequestContext, parsed as a long, is passed as the owner with the
		// final flag true; the overload below lets the caller choose the owner.
		taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.valueOf(true));
	}

	public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe,
			Long ownerId) {
		taskService = getTaskService();
		taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
				ownerId, Boolean.TRUE);
	}

	public void taskTransfer(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
		taskService = getTaskService();
		// Same call as taskTransferNew; the plain-string opinion is wrapped in a LocaleString.
		taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.valueOf(true));
	}


	public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe) {
		taskService = getTaskService();
		taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.valueOf(true));
	}


	public Map<String, String> batchWorkTransferTasks(List<Long> taskIds, Long transferId, List<Long> receiverIds,
			ILocaleString transferOpinion) {
		// A null opinion is replaced by a localized default text.
		if (transferOpinion == null) {
			transferOpinion = WfUtils.getPromptWordLocaleString("管理员将工作批量移交","WorkflowBatchTransferPlugin_2", "bos-wf-formplugin");
		}
		
		return getRuntimeService().batchWorkTransferTasks(taskIds, receiverIds, transferId, transferOpinion, Boolean.TRUE);
	}


	public Map<String, String> batchTransferProcessDefinitions(List<Long> participantModelIds, Long transferId,
			List<Long> receiverIds) {
		
		// Ids travel as comma-joined strings: [1, 2] becomes "1,2", and transferId is passed as
		// text too.
		String participantModelStrIds = participantModelIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		String receiverStrIds = receiverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return getRuntimeService().batchTransferProcessDefinitions(participantModelStrIds, String.valueOf(transferId), receiverStrIds);
	}


	public Map<String, String> batchTransferWorkflowRoles (List<Long> roleIds, Long transferId, List<Long> receiverIds) {
		
		String roleStrIds = roleIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		String receiverStrIds = receiverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return getRuntimeService().batchTransferWorkflowRoles(roleStrIds, String.valueOf(transferId), receiverStrIds);
	}


	public Map<String, String> batchTransferWorkflowExecutions(List<Long> executionIds, Long transferId,
			Long receiverId) {
		
		String executionStrIds = executionIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return getRuntimeService().batchTransferWorkflowExecutions(executionStrIds, String.valueOf(transferId), String.valueOf(receiverId));
	}


	public Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg) {
		taskService = getTaskService();
		// The current user is the sender of the circulation.
		return taskService.taskCirculation(taskId, userIds, circulationMsg,
				Long.valueOf(RequestContext.get().getUserId()));
	}
	
	@Override
	public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,ILocaleString circulationMsg) {
		taskService = getTaskService();
		return taskService.taskCirculateForBatch(taskIds, circulationUserIds, senderUserId, circulationMsg);
	}

	/**
	 * 添加协作
	 */
	public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic) {
		// false is passed as the second argument and the current user as the owner; the overloads
		// below take the owner from the caller.
		taskService = getTaskService();
		return taskService.taskCoordinateRequest(taskId, Boolean.valueOf(false), userIds, coordinateMsg,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), isPublic);
	}

	/**
	 * 添加协作
	 */
	public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
								 Long ownerId) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequest(taskId, Boolean.valueOf(false), userIds, coordinateMsg,
				ownerId, isPublic);
	}

	/**
	 * 添加协作
	 */
	public String taskCoordinateNew(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
			Long ownerId) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequest(taskId, Boolean.valueOf(false), userIds, coordinateMsg,
				ownerId, isPublic);
	}

	/**
	 * 撤回协作申请
	 */
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds);
	}

	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds, userId);
	}

	public Object getNodeProp(Long processInstanceId, String nodeId, String propName) {
		repositoryService = getRepositoryService();
		 // The BPMN model is looked up by process instance only; a missing model or node gives
		 // null, and a failing property read is logged and also gives null.
		 BpmnModel model = repositoryService.getBpmnModel(null, processInstanceId);
		 if (model != null) {
			 FlowElement elem = model.getMainProcess().getFlowElement(nodeId);
			 if (elem != null) {
				try {
					return GraphCodecUtils.safeGetPropertyValue(elem, propName);
				} catch (Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
			 }
		 }
		return null;
	}

	public List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId) {
		// The multi-language methods from here on delegate to ExtractMultiLanguageWordsUtil
		// without touching the engine services.
		return ExtractMultiLanguageWordsUtil.getWorkflowMultiLanguageIds(applicationId);
	}

	@Override
	public List<Long> getWorkflowModelMultiLanguageIdsByAppId(String applicationId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowModelMultiLanguageIds(applicationId);
	}

	@Override
	public List<Map<String, Object>> getWorkflowTemplateMultiLanguageIdsByCategoryId(Long categoryId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowTemplateMultiLanguageIds(categoryId);
	}

	@Override
	public List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowResourceIdsByCategoryId(categoryId);
	}

	@Override
	public List<Map<String, Object>> getWorkflowModelResourceIdsByCategoryId(Long categoryId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowModelResourceIdsByCategoryId(categoryId);
	}

	@Override
	public Object getProcessCategoryData() {
		return ExtractMultiLanguageWordsUtil.getProcessCategoryData();
	}

	@Override
	public Object getProcessTemplateCategoryData() {
		return ExtractMultiLanguageWordsUtil.getProcessTemplateCategoryData();
	}

	public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId) {
		return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId);
	}

	public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId, String lang) {
		return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId, lang);
	}
	
	public void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas) {
		ExtractMultiLanguageWordsUtil.applyMultiLanguageWords(mutiLangDatas);
	}

	@Override
	public void applyWorkflowMultiLanguageWords4ModelAndTpl(Map<String, Object> mutiLangDatas) {
		ExtractMultiLanguageWordsUtil.applyMultiLanguageWords4ModelAndTpl(mutiLangDatas);
	}

	public Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
		return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage(mutiLangDatas);
	}

	@Override
	public Map<String, Object> makeWorkflowMultiLanguagePackage4ModelAndTpl(Map<String, Object> mutiLangDatas) {
		return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage4ModelAndTpl(mutiLangDatas);
	}

	@Override
	public Map<String, Object> makeMultiLanguagePackage4PreSetFile(Map<String, Object> mutiLangDatas) {
		return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage4PreSetFile(mutiLangDatas);
	}

	public Long getProcessInstanceIdByBusinessKey(String businessKey) {
		return getRuntimeService().getProcInstIdByBusKey(businessKey);
	}

	@Override
	public Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey) {
		return getRuntimeService().getProcInstPropertiesByBusKey(businessKey);
	}

	public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
		try {
			assertInServiceAndLog("getBizProcessStatus", businessKeys);
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyMap();
			}else{
				throw e;
			}
		}
		runtimeService = getRuntimeService();
		return runtimeService.getBizProcessStatus(businessKeys);
	}

	public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys, String name) {
		try {
			assertInServiceAndLog("getBizProcessStatus", businessKeys, name);
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyMap();
			}else{
				throw e;
			}
		}
		runtimeService = getRuntimeService();
		return runtimeService.getBizProcessStatus(businessKeys, name);
	}

	public Map<String, Object> checkMetadataNumberUniqueness(String entityKey) {
	     Map<String, Object> map = new HashMap<>();
	     // The uniqueness answer is wrapped under the key numberHasExit.
	     map.put("numberHasExit", BillSummaryRebuildUtil.checkBillSummaryCfgNumber(entityKey));
	     return map;
	}
	
	public void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {

		// Re-entrance guard per thread: while a rebuild runs on this thread, a nested call returns
		// at once. The marker is always removed in finally, and exceptions from the rebuild are
		// only logged as warnings.
		String threadLocalForWfsValue = threadLocalForWfs.get();
		if (WfUtils.isNotEmpty(threadLocalForWfsValue)) {
			return;
		}

		try {
			threadLocalForWfs.set("rebuildAllMetadataOfBillSummaryCfg");
			BillSummaryRebuildUtil.rebuildAllMetadataOfBillSummaryCfg(summaryTplId, billSummaryCfgNumber);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		} finally {
			threadLocalForWfs.remove();
		}
		
	}

	@Override
	public void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummmaryConfigObject) {
		BillSummaryRebuildUtil.rebuildBillSummaryConfigRuntimeMeta(billSummmaryConfigObject);
	}

	@Override
	public void applyRuleToExistTask(Long userId, Long ruleId, String sence) {
		// sence is not passed on; the rule is applied with false as the last flag.
		getTaskService().executeTaskRule(userId, ruleId, false);
	}
	
	public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity) {
		return getWfAssignPersons(formId, opKey, dataEntity, Collections.emptyMap());
	}
	
	public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {
        try {
            // When the task service cannot be obtained, for example because workflow is not
            // configured, the result is null rather than an exception.
            taskService = getTaskService();
        } catch (Exception e1) {
        	return null;
        }
        try {
        	// A failed basic check for the form and operation also gives null.
        	boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
        	if (!isThroughBasicCheck) {
        		return null;
        	}
			return taskService.getWfAssignPersons(formId, opKey, dataEntity, param);
		} catch (Exception e) {
			// Five stop-process error codes are rethrown so the operation can be stopped; every
			// other failure is logged and null is returned.
			if (e instanceof KDBizException) {
				KDBizException exception = (KDBizException) e;
				if (WFErrorCode.stopProcessWhenNextPersonEmptyError().getCode().equals(exception.getErrorCode().getCode())) {
					throw e;
				}
				if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle().getCode().equals(exception.getErrorCode().getCode())) {
					throw e;
				}
				if (WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty().getCode().equals(exception.getErrorCode().getCode())) {
					throw e;
				}
                if (WFErrorCode.stopProcessWhenNextPersonEmptyConfigError().getCode().equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
                if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes().getCode().equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
			}
            logger.error(WfUtils.getExceptionStacktrace(e));
            return null;
        }
	}

	public Map<String, Object> getSensitiveFieldInfo(String entityId, DynamicObject[] dataEntities, String operationKey,
													 Map<String, Object> wfVar, String category, boolean fromApi) {
		return getTaskService().enterSensitiveFieldCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi);
	}

	private DynamicObject getFullDataEntity(String entityId, DynamicObject dataEntity, Map<String, Object> wfVar) {
		if (wfVar == null || wfVar.get("byIds") == null
				|| !(Boolean.parseBoolean(wfVar.get("byIds").toString())) || dataEntity == null || dataEntity.getPkValue() == null) {
			return dataEntity;
		}
		try {
			return WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
		} catch (Exception ex) {
			logger.warn("get wfmsg:" + WfUtils.getExceptionStacktrace(ex));
			return dataEntity;
		}
	}
	
    public ListShowParameter getAllowPersonListShowParameter(
            Long processDefinitionId, Long processInstId, DynamicObject dataEntity, CloseCallBack closeCallBack) {
        // The variables name the definition, the instance and the first user task of the
        // definition, each only when present, and go to the map-based overload.
        UserTask userTask = getFirstUserTask(processDefinitionId);
        Map<String, String> variables = new HashMap<String, String>();
        if(WfUtils.isNotEmpty(processDefinitionId))
            variables.put("procdefid", processDefinitionId.toString());
        if(WfUtils.isNotEmpty(processInstId))
            variables.put("procinstid", processInstId.toString());
        if(userTask != null)
            variables.put("nodeId", userTask.getId());
        return this.getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
    }
    
    private UserTask getFirstUserTask(Long processDefinitionId) {
        // Returns the first user task of the definition's main process.
        BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processDefinitionId, null);
        return BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
    } 
	
	
    public List<Map<String, Object>> getNextUserTaskNodeByModel(DynamicObject dataEntity, String operation, String entityNumber){
        // If the bill already has tasks, the first one's definition, instance and node compute the
        // next node, with the bill model as variable scope; otherwise the first-start addressing
        // path is used.
        String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
        if(WfUtils.isNotEmpty(businessKey)) {
            QFilter[] filters = { new QFilter("businessKey", "=", businessKey)};
            List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(filters);
            if(WfUtils.isNotEmptyForCollection(taskEntities)) {
                TaskEntity taskEntity = taskEntities.get(0);
                Map<String, Object> variables = new HashMap<String, Object>();
                VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
                UserTask userTask = ParticipantRangeUtil.getFlowElement(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId(), 
                        taskEntity.getTaskDefinitionKey(), variableScope);
                return getTaskService().getNextUserTaskNode(userTask, taskEntity, variables);
            }
        }
        return getNextUseableNodeInfoForFirstStart(dataEntity, operation, entityNumber, businessKey);
    }
    
    private List<Map<String, Object>> getNextUseableNodeInfoForFirstStart(DynamicObject dataEntity, 
            String operation, String entityNumber, String businessKey) {
        // First-start preview: finds the latest definition for the bill and operation, takes the
        // first next useable node after its first user task and computes that node's persons. The
        // list holds at most one map: nextNode plus users (id and name from bos_user), where
        // SSCApprove nodes omit users.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        Map<String, Object> processDefMap = getRuntimeService().
                findFinalLatestProcessDefinitionByEntityType(dataEntity, businessKey, operation, entityNumber);
        if(WfUtils.isNotEmptyForMap(processDefMap)) {
            Object processDefIdObj = processDefMap.get("id");
            if(WfUtils.isNotEmptyString(processDefIdObj)) {
                Long processDefinitionId = Long.parseLong(processDefIdObj.toString());
                UserTask userTask = getFirstUserTask(processDefinitionId);
                List<Map<String, Object>> nextNodes = GetNextUseableUserTaskNodeUtil.getNextUseableUserTaskNode(
                        processDefinitionId, userTask.getId(), dataEntity);
                if(WfUtils.isNotEmptyForCollection(nextNodes)) {
                    Map<String, Object> node = nextNodes.get(0);
                    FlowNode flowNode = (FlowNode) node.get("nextNode");
                    UserTask nextNodeTask = ParticipantRangeUtil.getFlowElement(processDefinitionId, null, 
                            flowNode.getId(), variableScope);
                    // Participant calculation runs inside the command executor so it has an engine
                    // command context.
                    List<Object> userIds = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()
                            .getCommandExecutor().execute(commandContext -> ParticipantRangeUtil.getTaskDefinitionKeyPersons(nextNodeTask, businessKey, variableScope));
                    ORM orm = ORM.create();
                    QFilter[] qFilters = { new QFilter("id", "in", userIds)};
                    DynamicObjectCollection users = orm.query("bos_user", "id,name", qFilters);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("nextNode", nextNodeTask);
                    if(!"SSCApprove".equals(nextNodeTask.getType()))
                        map.put("users", users);
                    list.add(map);
                }
            }
        }
        return list;
    }

	
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
		// Only the instance id and name are logged, not the value.
		logger.debug(String.format("setProcessInstanceVariable: procInstId: %s, variableName: %s", procInstId, variableName));
        getRuntimeService().setProcessInstanceVariable(procInstId, variableName, value);
    }
	
    public void setDynPanticipant(Long taskId, List<Map<String,String>> list){
		this.assertInServiceAndLog("getExecutionByTaskId", taskId, list);
        getTaskService().setDynParticipantVari(taskId, list);
    }

	
	public Map<String, Integer> getTaskCounts(String userId) {	
		return getTaskService().getTaskCountForProcessAssistant(userId);
	}


	public List<Map<String, Object>> getApplyedProcessAssistant(Long userId, Integer start, Integer limit, 
			String starterOrSubjectFilter, String timeFilter) {	
		return getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter, timeFilter, null,null,null,null);
	}

	public List<Map<String, Object>> getApplyedProcessAssistantDatas(Long userId, Integer start, Integer limit, 
			String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
		 
		// paramFilter must be non-null. entityName defaults to ""; begin and end dates are read
		// only when timeFilter is timecustom.
		String entityName = "";
		if(WfUtils.isNotEmptyString(paramFilter.get("entityName"))){
			entityName = (String) paramFilter.get("entityName");	
		}
		String beginDate = null;
		String endDate = null;
		if("timecustom".equals(timeFilter)){
	        beginDate = (String) paramFilter.get("beginDate");
	        endDate = (String) paramFilter.get("endDate");
		}
		if(paramFilter.containsKey("archiveRouteKey"))
		   ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
		// With new-SQL querying enabled, the filters go into a string map under
		// starterOrSubjectFilter, timeFilter, beginDate, endDate and entityName for the process
		// assistant query.
		if(!WfConfigurationUtil.isNotQueryByNewSql()) {
		    Map<String, String> sqlFilterMap = new HashMap<>();
		    sqlFilterMap.put("starterOrSubjectFilter", starterOrSubjectFilter);
		    sqlFilterMap.put("timeFilter", timeFilter);
		    sqlFilterMap.put("beginDate", beginDate);
		    sqlFilterMap.put("endDate", endDate);
		    sqlFilterMap.put("entityName", entityName);
		    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                    userId, start, limit, "applyed", "").setSqlFilterMap(sqlFilterMap);
		    return getTaskService().getProcessAssistantData(processDataEntityQueryParams);
		}
        return getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter, timeFilter,null,beginDate,endDate,entityName);			
	}

	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, 
			Integer start, Integer limit,String starterOrSubjectFilter, 
			String timeFilter,Map<String, Object> paramFilter) {
		// Same inputs as getApplyedProcessAssistantDatas, but the new path uses the keys subject
		// and entrabillname and returns a DynamicObjectCollection.
		String entityName = "";
		if(WfUtils.isNotEmptyString(paramFilter.get("entityName"))){
			entityName = (String) paramFilter.get("entityName");	
		}
		String beginDate = null;
		String endDate = null;
		if("timecustom".equals(timeFilter)){
		    beginDate = (String) paramFilter.get("beginDate");
	        endDate = (String) paramFilter.get("endDate");
		}
		if(paramFilter.containsKey("archiveRouteKey"))
			   ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
        if(!WfConfigurationUtil.isNotQueryByNewSql()) {
            Map<String, String> sqlFilterMap = new HashMap<>();
            sqlFilterMap.put("subject", starterOrSubjectFilter);
            sqlFilterMap.put("entrabillname",entityName);
            sqlFilterMap.put("timeFilter", timeFilter);
            sqlFilterMap.put("beginDate", beginDate);
            sqlFilterMap.put("endDate", endDate);
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                userId, start, limit, "applyed", "").setSqlFilterMap(sqlFilterMap);
            return getTaskService().getProcessDataForApi(processDataEntityQueryParams);
        }
        return getTaskService()
                .getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter,
                        timeFilter, null, beginDate, endDate, entityName);
	}
	
	public List<Map<String, Object>> getTaskEntityName(Long uid, String type){
		
		return getTaskService().processAssisantGetEntityNumbers(uid, type);
	}
	
	public String batchAgreeTask(String taskIds, String opinion) {
		
		// Defaults the terminal to api.
		return batchAgreeTask(taskIds, opinion, "api");
	}
	
	public String batchAgreeTask(String taskIds, String opinion, String terminalWay) {
		
		Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("terminal", terminalWay);
        return getTaskService().updateBillAndCompleteForBatch(taskIds, new LocaleString(opinion), variables);
	}

	public String batchAgreeTaskWithUserId(String taskIds, ILocaleString opinion, Long userId) {
		// Ids are parsed as longs, so a non-numeric id throws; duplicates collapse, e.g. "1,2,2"
		// gives {1, 2}.
		String[] str = taskIds.split(",");
		Set<Long> taskIdz = new HashSet<>(str.length);
		for(String id : str){
			taskIdz.add(Long.valueOf(id));
		}
		List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(new QFilter[] {new QFilter("id", "in", taskIdz)});
		// When none of the tasks exist, a JSON result with success false and a message is returned
		// instead of an exception.
		if (CollectionUtil.isEmpty(taskEntities)) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("success", false);
			map.put("message", ResManager.loadKDString("任务不存在，可能已被处理。", "workflowserviceimpl_158",
					"bos-wf-engine", new Object[0]));
			return SerializationUtils.toJsonString(map);
		}
		// Unless service API permission checks are disabled, userId must be a participant of all
		// tasks; otherwise the same JSON failure shape is returned.
		if (!WfConfigurationUtil.disableServiceApiPer()
				&& !WfPermUtils.isTaskParticipantByType(new ArrayList<>(taskIdz), userId, "participant")) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("success", false);
			map.put("message", ResManager.loadKDString("userId不是所有任务的参与人，不能批量处理任务。", "workflowserviceimpl_58",
					"bos-wf-engine", new Object[0]));
			return SerializationUtils.toJsonString(map);
		}
		Map<String, Object> variables = new HashMap<String, Object>();
		// userId travels in the variables; the original id string is passed on for batch
		// completion.
		variables.put("terminal", "api");
		variables.put("userId", userId);
		return getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	public String batchAgreeTask(String taskIds, ILocaleString opinion){
		
		return batchAgreeTask(taskIds, opinion, "api");
	}
	
	public String batchAgreeTask(String taskIds, ILocaleString opinion, String terminalWay){
		
		Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("terminal", terminalWay);
        return getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {

		/**
		 * 参数校验。参数：任务id，加签信息
		 */
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// Only the two http_api_ types are validated: substring(9) drops the nine-character
		// prefix, so http_api_addsignbefore becomes addsignbefore before validateApi checks it.
		// Any other type skips validation.
		if(addSignInfo != null && ("http_api_addsignbefore".equals(addSignInfo.getAddSignType()) || "http_api_addsignafter".equals(addSignInfo.getAddSignType()))){
			// 去掉 "http_api_" 前缀
			addSignInfo.setAddSignType(addSignInfo.getAddSignType().substring(9));
			String validate = workflowService.validateApi(taskId,"addsign",addSignInfo);
			// validateApi returns an error code or null; a code becomes a KDException with the
			// enum's description.
			if(validate != null){
				throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
			}
		}
		
		return getTaskService().addSign(taskId, addSignInfo);
	}

	public String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo) {
		return getTaskService().addSignByAdmin(procInstId, activityId, addSignInfo);
	}

	public String addSignClear(Long taskId, String type){
		return getTaskService().addSignClear(taskId,type);
	}
	
    public String addSignClearByAdmin(Long procinstId,String activityId) {
        return getTaskService().addSignClearByAdmin(procinstId,activityId);
    }
	
	@Override
	public IPreComputorRecord getPreComputorRecord(Long procInstId) {

		/**
		 * 参数校验。参数：流程实例id
		 */
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// The instance is validated first; a non-null code throws before the record is read.
		String validate = workflowService.validateApi(procInstId,"preComputor");
		if(validate != null){
			throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
		}
		return getTaskService().getPreComputorRecord(procInstId);
	}

    public IPreComputorRecord getPreComputorRecordWithOutCurrentNodes(Long procInstId) {
        // An empty id gives null.
        if (WfUtils.isEmpty(procInstId)) {
            return null;
        }
        IPreComputorRecord result = getPreComputorRecord(procInstId);
        Set<String> currentNodes = getRuntimeService().findCurrentNodesByProcInstId(procInstId);
        // Removes records for nodes that are currently active in the instance, in place on the
        // returned record's list.
        if (result != null && WfUtils.isNotEmptyForCollection(result.getPcrData())) {
            List<IPreComputorRecordItem> pcrData = result.getPcrData();
            Iterator<IPreComputorRecordItem> iterator = pcrData.iterator();
            while (iterator.hasNext()) {
                IPreComputorRecordItem item = iterator.next();
                if (currentNodes.contains(item.getNodeId())) {
                    iterator.remove();
                }
            }
        }
        return result;
    }

	public void updateBpmnModelPropertys(Long procInstId, String actId, Map<String, Map<String, Object>> params) {
        // Empty id, activity or params end the call without an update.
        if(WfUtils.isEmpty(procInstId) 
                || WfUtils.isEmpty(actId) 
                        || WfUtils.isEmptyForMap(params))
            return;
		getRuntimeService().updateBpmnModelPropertys(procInstId,actId, params);
	}

	public void createProcessAndStart(String businessKey, String operation, String entityNumber,
			Map<String, Object> variables, WFProcess wfProcess) {

        // variables must be non-null. Without procdefid a fixed default definition id is used; the
        // map is marked as a free flow with the entity number and the serialized process.
        String prodefId = (String)variables.get("procdefid");
        if(WfUtils.isEmpty(prodefId))
            prodefId = "886006942529487872";
        variables.put("procdefid", prodefId);
        variables.put("dynType", "freeflow");
        variables.put("entityNumber", entityNumber);
        variables.put("freeflowmodelstr", SerializationUtils.toJsonString(wfProcess));
        // Runs in a new transaction of its own, independent of the caller's.
        TXHandle tx = TX.requiresNew();
        try {
            tryTriggerProcess(businessKey, operation, entityNumber, variables);
        }catch(WFEngineException e) {
            // License verification failures are rethrown as KDBizException with the same message
            // and without marking rollback; other engine and general failures mark rollback first.
            if(e.getErrorCode() != null 
                    && WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            tx.markRollback();
            throw e;
        }catch(Exception e) {
            tx.markRollback();
            throw e;
        }finally {
            tx.close();
        }
    
	}

	public void abandonProInstance(long proInstanceId) {
		// The localized abandon name is used as the cause.
		ILocaleString cause = WFMultiLangConstants.getAbandonName();
		
		getManagementService().abandonProcessInstance(proInstanceId,cause);
		
	}

	@Override
    public void addExistTaskToFold(Long userId, Long folderId, boolean async){
		// async is not passed on; folder assignment is executed with false.
		getTaskService().executeFodler( userId, folderId, false);
	}

	public void addJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds, 
	        Map<String, String> variables){
        // User ids are logged as one comma-joined string.
        this.assertInServiceAndLog("addJointAuditParticipants", businesskey, nodeId, 
                WfUtils.listToString(userIds, ","));
        getTaskService().addJointAuditParticipants(businesskey, nodeId, userIds, variables);
    }
	
	public void removeJointAuditParticipants(String businesskey, String nodeId, 
            List<Long> userIds){
        this.assertInServiceAndLog("removeJointAuditParticipants", businesskey, nodeId, 
                WfUtils.listToString(userIds, ","));
        getTaskService().removeJointAuditParticipants(businesskey, nodeId, userIds);
    }
	
	public ListShowParameter getMobAllowPersonList(Map<String, String> variables, DynamicObject dataEntity,
			CloseCallBack closeCallBack) {

		// Ids arrive as strings and are parsed to longs only when present.
		Long processDefinitionId = null;
		if (variables.get("procdefid") != null) {
			processDefinitionId = Long.parseLong(variables.get("procdefid"));
		}
		Long processInstId = null;
		if (variables.get("procinstid") != null) {
			processInstId = Long.parseLong(variables.get("procinstid"));
		}
		ListShowParameter formFormShow = null;
		VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
		String nextNodeId = null;
		if (variables.get("nextNodeId") != null) {
			nextNodeId = variables.get("nextNodeId");
		}
		String nextNodeName = null;
		if (variables.get("nextnodename") != null) {
			nextNodeName = variables.get("nextnodename");
		}
		// nextNodes is a JSON list; every assignee list in it is collected. Example:
		// [{"assignee":[1,2]},{"assignee":[3]}] gives [1, 2, 3].
		List<Object> selectedPersonValues = new ArrayList<Object>();
		if (variables.get("nextNodes") != null) {
			String nextNodes = variables.get("nextNodes");
			if (WfUtils.isNotEmpty(nextNodes)) {

				List<Map<String, Object>> selectValues = (List<Map<String, Object>>) SerializationUtils
						.fromJsonString(nextNodes, List.class);
				for (Map<String, Object> selectValue : selectValues) {
					if (selectValue.get("assignee") != null) {
						List<Long> assignList = (List<Long>) selectValue.get("assignee");
						selectedPersonValues.addAll(assignList);
					}
				}
			}
		}
		// A bill without a primary key uses an empty business key.
		Object pkValue = dataEntity.getPkValue();
		String businesskey = "";
		if (pkValue != null)
			businesskey = String.valueOf(pkValue);

		// The node's persons are computed by the engine's calculator, inside an engine command.
		final Long procDefId = processDefinitionId, procInstId = processInstId;
		final String nodeId = nextNodeId, nodeName = nextNodeName, bizKey = businesskey;
		formFormShow = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()
				.getCommandExecutor().execute(commandContext -> ParticipantRangeUtil.getListShowParameter(procDefId, nodeId,
						bizKey, closeCallBack, Boolean.TRUE, nodeName, selectedPersonValues, variableScope, procInstId));
		// A non-null parameter receives the bill, an optional scheme id, the form number and node
		// type UserTask as custom parameters.
		if (null != formFormShow) {
			formFormShow.setCustomParam("billentity", dataEntity);
			if (variables.get("schemeid") != null) {
				formFormShow.setCustomParam("schemeid", Long.valueOf(variables.get("schemeid")));
			}
			if (dataEntity != null && dataEntity.getDataEntityType() != null) {
				String formNum = dataEntity.getDataEntityType().getName();
				formFormShow.setCustomParam("formnum", formNum);
			}
			formFormShow.setCustomParam("nodetype", "UserTask");
		}

		return formFormShow;
	}

    public ListShowParameter getAllowPersonListShowParameter(Map<String, String> variables, DynamicObject dataEntity,
            CloseCallBack closeCallBack) {
        return AssignPersonFormUtil.getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
    }

	@Override
	public boolean hasTrueCondition(String expression, VariableScope variableScope) {
		assertInServiceAndLog("hasTrueCondition", expression, variableScope);
		RuntimeService runtimeService = this.getRuntimeService();
		if (runtimeService != null) {
			return runtimeService.hasTrueCondition(expression, variableScope);
		} else {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
	}

	public void suspendProcessInstanceByUserId(Long userId, ILocaleString suspendReason) {
         // 用户ID或挂起原因为空时抛出参数错误异常
		if (userId == null || userId == 0 || WfUtils.isEmpty(suspendReason)) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("参数错误", "WorkflowServiceImpl_43", "bos-wf-engine", new Object[0]));
		}
		// Suspends the user's process instances and rules together.
		ManagementService managementService = getManagementService();
		managementService.suspendProcessInstanceAndRuleByUserId(userId, suspendReason);
	}

	public void activateProcessInstanceByUserId(Long userId) {
		// 用户ID为空时抛出参数错误异常
		if (userId == null || userId == 0) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("参数错误", "WorkflowServiceImpl_43", "bos-wf-engine", new Object[0]));
		}

		final ManagementService managementService = getManagementService();
		managementService.activateProcessInstanceAndRuleByUserId(userId);

	}

	public List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
		return getTaskService().getProcessWindow(businessKey);
	}

	public List<Map<String, Object>> getProcessWindowRecords(Long procDefId, DynamicObject billObj) {
		return getTaskService().getProcessWindow(procDefId, billObj);
	}

	public List<Map<String, Object>> getProcessWindowRecords(String opKey, DynamicObject billObj) {
		return getTaskService().getProcessWindow(opKey, billObj);
	}

    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
        Map<String, Object> dynInfo) {
        this.taskService = this.getTaskService();
        // The owner is the current user; dynInfo is passed through with the transfer.
        taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
            Long.parseLong(RequestContext.get().getUserId()), true, dynInfo);
    }

    public String taskCoordinate(Long taskId, List<Long> coordinatorIds, ILocaleString coordinateMsg,
        Boolean publicAdvice, Map<String, Object> dynInfo) {
    	this.taskService = this.getTaskService();
    	// Coordination request by the current user, with dynInfo passed through.
    	return taskService.taskCoordinateRequest(taskId, false, coordinatorIds, coordinateMsg,
            Long.parseLong(RequestContext.get().getUserId()), publicAdvice, dynInfo);
    }

    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
        String auditMessage, boolean isCheck) {
        completeTask(businessKey, nodeId, userId, decOptionNumber, auditMessage, isCheck, new HashMap<String, Object>());
    }

    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
        String auditMessage, boolean isCheck, Map<String, Object> variables) {
        assertInServiceAndLog(COMPLETETASK, businessKey, nodeId, userId, decOptionNumber, auditMessage);
        // The current task is looked up by business key, node and user, with isCheck passed
        // through; no task means a KDBizException.
        Long taskId = getTaskService().findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, userId, isCheck);
        if (taskId != null) {
        	completeTask(taskId, userId, decOptionNumber, auditMessage, variables);
        } else {
            throw new KDBizException(
                ResManager.loadKDString("未找到对应的任务，或传递给了不可用的用户。", "WorkflowServiceImpl_18", "bos-wf-engine", new Object[0]));
        }
    }
    
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        completeTask(taskId, userId, decOptionNumber, auditMessage, new HashMap<String, Object>());
    }
    
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage,
        Map<String, Object> variables) {
    	
    	// A single completion runs through batchCompleteTask so both share validation, locking and
    	// variable defaults; a failed item is rethrown with its error message.
    	List<CompleteTaskParam> completeTaskParamList = new ArrayList<>(1);
    	CompleteTaskParam completeTaskParam = new CompleteTaskParam();
    	completeTaskParam.setTaskId(taskId);
    	completeTaskParam.setUserId(userId);
    	completeTaskParam.setDecOptionNumber(decOptionNumber);
    	completeTaskParam.setAuditMessage(auditMessage);
    	completeTaskParam.setVariables(variables);
    	
    	logger.info("completeTask.param:{}", completeTaskParam);
    	completeTaskParamList.add(completeTaskParam);
    	
    	BatchResult batchResult = batchCompleteTask(completeTaskParamList);
    	if (batchResult != null && WfUtils.isNotEmptyForCollection(batchResult.getResults())) {
    		BatchResult.ItemResult itemResult = batchResult.getResults().get(0);
    		if (!itemResult.isSuccess()) {
    			throw new KDBizException(itemResult.getErrorMessage());
    		}
    	}
    }
    
	public BatchResult batchCompleteTask(List<CompleteTaskParam> completeTaskParamList) {
		// Lists from 1 to 99 items are accepted; 100 or more, or an empty list, throws.
		assertInServiceAndLog(COMPLETETASK, completeTaskParamList);

		// 是否为空或超过100条
		if (WfUtils.isEmptyForCollection(completeTaskParamList) || completeTaskParamList.size() >= 100) {
			throw new KDBizException(ResManager.loadKDString("批量完成任务为空或超过100条，请调整。", "WorkflowServiceImpl_73", "bos-wf-engine", new Object[0]));
		}

		logger.info("batchCompleteTask.completeTaskParamList:{}", completeTaskParamList);

		BatchResult batchResult = new BatchResult(true);
		int successCount = 0;

		List<CompleteTaskParam> needQueryTaskIdParamList = new ArrayList<>(completeTaskParamList.size());
		List<CompleteTaskParam> successParamList = new ArrayList<>(completeTaskParamList.size());

		// First pass sorts items: a missing decision fails, no task id with business key and node
		// id waits for lookup, no task id without them fails, and a given task id is ready.
		for (CompleteTaskParam completeTaskParam : completeTaskParamList) {
			String decOptionNumber = completeTaskParam.getDecOptionNumber();
			Long taskId = completeTaskParam.getTaskId();

			// 是否输入了决策项
			if (WfUtils.isEmpty(decOptionNumber)) {
				batchResult.addFailResult(completeTaskParam,
						ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
				continue;
			}

			// 是否输入了当前任务ID(或业务key和节点ID不为空)
			if (WfUtils.isEmpty(taskId)) {
				if (WfUtils.isEmpty(completeTaskParam.getBusinessKey())
						|| WfUtils.isEmpty(completeTaskParam.getNodeId())) {
					batchResult.addFailResult(completeTaskParam,
							ResManager.loadKDString("当任务ID为空时，需要传入业务主键ID和流程节点ID。", "WorkflowServiceImpl_74", "bos-wf-engine",
									new Object[0]));
					continue;
				}

				needQueryTaskIdParamList.add(completeTaskParam);
			} else {
				successParamList.add(completeTaskParam);
			}
		}

		if (needQueryTaskIdParamList.size() > 0) {
			// The task service fills in task ids on the waiting items in place; items it cannot
			// match stay empty and fail in the next loop.
			getTaskService().setCurTaskByBusinessKeyAndNodeId(needQueryTaskIdParamList);
		}

		for (CompleteTaskParam completeTaskParam : needQueryTaskIdParamList) {
			// 是否找到了当前任务ID
			if (WfUtils.isEmpty(completeTaskParam.getTaskId())) {
				batchResult.addFailResult(completeTaskParam,
						ResManager.loadKDString("未找到对应的任务，或传递给了不可用的用户。", "WorkflowServiceImpl_18", "bos-wf-engine", new Object[0]));
				continue;
			}
			
			successParamList.add(completeTaskParam);
		}
		
		// With nothing completable, the batch reports every item as failed.
		if (successParamList.size() == 0) {
			batchResult.setSuccess(false);
			batchResult.setSuccessCount(0);
			batchResult.setFailCount(completeTaskParamList.size());
			return batchResult;
		}
		
		for (CompleteTaskParam completeTaskParam : successParamList) {
			String decOptionNumber = completeTaskParam.getDecOptionNumber();
			Long taskId = completeTaskParam.getTaskId();
			Long userId = completeTaskParam.getUserId();
			Map<String, Object> variables = completeTaskParam.getVariables();
			String auditMessage = completeTaskParam.getAuditMessage();

			// Per-task mark, e.g. wf/taskcomplete/42; a task whose mark is held elsewhere fails
			// with a locked message instead of waiting.
			String markId = String.format("wf/taskcomplete/%s", taskId);
			boolean needRemove = false;
			String jsonObject = null;
			try {
				long cnl = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
				if (cnl > 0) {
					needRemove = true;
					boolean varify = true;
					// The verify variable, when a Boolean, picks the checked completion; an empty
					// map is replaced and verification stays on.
					if (WfUtils.isEmptyForMap(variables)) {
						variables = new HashMap<>(8);
					} else {
						Object varifyObj = variables.get("verify");
						if (varifyObj instanceof Boolean) {
							varify = (Boolean) varifyObj;
						}
					}

					Object auditMessageVariables = variables.get("auditMessage");
					// A localized auditMessage already in the variables is kept; anything else is
					// overwritten by the plain message.
					if (!(auditMessageVariables instanceof ILocaleString)) {
						variables.put("auditMessage", auditMessage);
					}

					// 变量赋值
					variables.put("auditNumber", decOptionNumber);
					if (WfUtils.isEmpty((String) variables.get("terminal"))) {
						variables.put("terminal", "api");
					}
					// For reject decisions without rejectBackToNode, both reject flags are set to
					// "false"; an explicit "true" sets both to "true". Example: auditType reject
					// and no rejectBackToNode gives allowRejectAndGoBack=false and
					// rejectBackToNode=false.
					String auditType = (String) variables.get("auditType");
					if ("reject".equalsIgnoreCase(auditType)) {
						Object rejectBackToNodeObj = variables.get("rejectBackToNode");
						if (rejectBackToNodeObj == null) {
							variables.put("allowRejectAndGoBack", "false");
							variables.put("rejectBackToNode", "false");
						}
					}
					if("true".equalsIgnoreCase((String) variables.get("rejectBackToNode"))){
						variables.put("allowRejectAndGoBack", "true");
						variables.put("rejectBackToNode", "true");
					}
					if (varify) {
						jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
					} else {
						jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
					}

					// The service answers with JSON: success true counts the item, false records
					// its result text as the failure, and an empty or unparsable answer records a
					// generic failure.
					if (WfUtils.isNotEmpty(jsonObject)) {
						JSONObject val = JSON.parseObject(jsonObject);
						if (val != null) {
							boolean ret = val.getBoolean("success");
							String msg = val.getString("result");
							if (!ret) {
								batchResult.addFailResult(completeTaskParam, msg);
							} else {
								batchResult.addSuccessResult(completeTaskParam);
								successCount++;
							}
						} else {
							batchResult.addFailResult(completeTaskParam, ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2",
									"bos-wf-engine", new Object[0]));
						}
					} else {
						batchResult.addFailResult(completeTaskParam,
								ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
					}
				} else {
					batchResult.addFailResult(completeTaskParam,
							ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。", "WorkflowServiceImpl_51", "bos-wf-engine",
									new Object[0]));
				}
			} catch (Exception e) {
				// An exception fails only this item; the batch continues with the next one.
				batchResult.addFailResult(completeTaskParam, e.getMessage());
			} finally {
				// Only the mark's holder releases it.
				if (needRemove) {
					WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
				}
			}
		}

		// Counts include items failed in the earlier passes: failCount is the total minus
		// successes.
		batchResult.setSuccess((completeTaskParamList.size() == successCount) ? true : false);
		batchResult.setFailCount(completeTaskParamList.size() - successCount);
		batchResult.setSuccessCount(successCount);
		logger.info("batchCompleteTask.batchResult:{}", batchResult.toString());
		
		return batchResult;
	}

    @Override
    public void completeTaskForNewPage(Long taskId, Long userId, String decOptionNumber, String auditMessage,
        Map<String, Object> variables) {
        // Single-task completion that throws instead of collecting results, with no execution mark
        // and no reject flag handling.
        assertInServiceAndLog(COMPLETETASK, taskId, userId, decOptionNumber, auditMessage, variables);
        // 是否输入了决策项
        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(
                ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        }
        boolean varify = true;
        if (WfUtils.isEmptyForMap(variables)) {
            variables = new HashMap<String, Object>();
        } else {
            Object varifyObj = variables.get("verify");
            if (varifyObj instanceof Boolean) {
                varify = (Boolean) varifyObj;
            }
        }
        // 变量赋值
        Object auditMessageVariables = variables.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            variables.put("auditMessage", auditMessage);
        }
        variables.put("auditNumber", decOptionNumber);
        if (WfUtils.isEmpty((String)variables.get("terminal"))) {
            variables.put("terminal", "api");
        }
        String jsonObject = null;
        if (varify) {
            jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
        } else {
            jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
        }
        if (WfUtils.isNotEmpty(jsonObject)) {
            JSONObject val = JSON.parseObject(jsonObject);
            if (val != null) {
                boolean ret = val.getBoolean("success");
                String msg = val.getString("result");
                if (!ret) {
                    throw new KDBizException(msg);
                }
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
        } else {
            throw new KDBizException(
                ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
        }
    }

	@Override
	public void completeCallActivity(Long runtimeExecuteId, Map<String, Object> vars) {
		getRuntimeService().completeCallActivity(runtimeExecuteId, vars);
	}

	public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
		this.taskService = this.getTaskService();
		return taskService.taskReminders(processInstanceId, reminderMsg, type);
	}

	public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg) {
		this.taskService = this.getTaskService();
		// Defaults the reminder type to submit.
		return taskService.taskReminders(processInstanceId, reminderMsg, "submit");
	}

	public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
		return getTaskService().taskReminders(processInstanceIds, reminderMsg);
	}

	public void taskCoordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attch) {
		assertInServiceAndLog("taskCoordinateReply", taskId, opinion, attch);
		// Execution mark wf/lockjob/<taskId>; a held mark makes the call return without replying.
		String markId = String.format("wf/lockjob/%s", taskId);
		boolean needRemove = false;
		try {
			long cnl = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
			if (cnl > 0) {
				needRemove = true;
				this.taskService = this.getTaskService();
				TaskEntity taskEntity = taskService.createTaskQuery()
						.addFilter("id", taskId).singleResult();
				// The task must still exist; otherwise a WFException with the TASK_NOT_EXITS text
				// is thrown.
				if (taskEntity == null) {
					throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
				}

				Map<String, Object> variables = new HashMap<>();
				if (attch != null && !attch.isEmpty()) {
					variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
				}
				taskService.taskCoordinateReply(taskId, opinion, variables);
			}
		} finally {
			if (needRemove) {
				WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
			}
		}
	}

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attch, Long userId) {
        assertInServiceAndLog("taskCoordinateReply", taskId, opinion, attch);
        // Same flow as the overload above, with the replying user passed on.
        String markId = String.format("wf/lockjob/%s", taskId);
        boolean needRemove = false;
        try {
            long cnl = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
            if (cnl > 0) {
                needRemove = true;
                this.taskService = this.getTaskService();
                TaskEntity taskEntity = taskService.createTaskQuery()
                    .addFilter("id", taskId).singleResult();
                if (taskEntity == null) {
                    throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
                }

                Map<String, Object> variables = new HashMap<>();
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                taskService.taskCoordinateReply(taskId, opinion, variables, userId);
            }
        } finally {
            if (needRemove) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

	public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
		return getTaskService().getProcessSubjectByBusinessKey(businessKey);
	}

    public List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type) {
        List<OperationLogEntity> entities = getTaskService().getOperationLogs(processInstanceId, type);
        return getOperationLogInfos(entities);
    }

    private List<Map<String, Object>> getOperationLogInfos(List<OperationLogEntity> entities) {
        // Returns null, not an empty list, when there are no entities. Each entry's opinion
        // prefers NOpinion and falls back to Opinion when it is empty.
        List<Map<String, Object>> operationLog = null;
        if (WfUtils.isNotEmptyForCollection(entities)) {
            operationLog = new ArrayList<>(entities.size());
            Map<String, Object> operationLogInfo = null;
            ILocaleString opinion = null;
            for (OperationLogEntity operationLogEntity : entities) {
                operationLogInfo = new HashMap<>(4);
                operationLogInfo.put("ownerId", operationLogEntity.getOwnerId());
                operationLogInfo.put("assigneeId", operationLogEntity.getAssigneeId());
                operationLogInfo.put("opinion",
                    WfUtils.isEmpty(operationLogEntity.getNOpinion()) ? operationLogEntity.getOpinion()
                        : operationLogEntity.getNOpinion());
                operationLogInfo.put("createDate", operationLogEntity.getCreateDate());
                operationLogInfo.put("type", operationLogEntity.getType());
                operationLog.add(operationLogInfo);
            }

        }

        return operationLog;
    }    
	
    public List<Map<String,Object>> getOperationLogByTaskId(Long taskId){
        List<OperationLogEntity> entities = getTaskService().getOperationLogByTaskId(taskId);
        return getOperationLogInfos(entities);
    }


    public FormShowParameter getAllowPersonParameter(Map<String, String> variables, DynamicObject bizObject, CloseCallBack closeCallBack, String devicecategory) {
		// mob, in any case, selects the mobile assign-person parameter, which takes no close
		// callback.
		if ("mob".equalsIgnoreCase(devicecategory)) {
			return AssignPersonFormUtil.getMobAssignPersonShowParameter(variables, bizObject);
		}
		return getAllowPersonListShowParameter(variables, bizObject, closeCallBack);
	}
    @Override
    public void withdrawTaskByBusinessKeyAndUserId(String bizKey,Long userId) {
        // An empty key is rejected before any lookup.
        if(WfUtils.isEmpty(bizKey)){
            throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0]) });
        }
        try{
            // The user's latest historic task on the bill is withdrawn. Unless useNewTaskWithdraw
            // is exactly "false", the variant that passes the user id is used; no such task throws
            // canNotWithdraw.
            Long taskId = getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId(bizKey, userId);
            if(WfUtils.isNotEmpty(taskId)){
				// 兼容性开关 useNewTaskWithdraw=false时走旧的撤回方式，否则走新的撤回方式
				if (!"false".equals(WfConfigurationUtil.getConfigCenterVal("useNewTaskWithdraw"))) {
					getTaskService().withdrawTask(taskId, null, userId);
					return;
				}
				getTaskService().withdrawTask(taskId, null);
            }else{
                throw new KDException(WFErrorCode.canNotWithdraw(),
                        new Object[] { ResManager.loadKDString("该用户没有对应的已办任务，请检查单据和用户参数的有效性。", "UpgradeWithdrawTaskCmd_112", "bos-wf-engine", new Object[0]) });
            }
        } catch(Exception e){
            // KD exceptions pass through; others are wrapped with code
            // wf.withdrawTaskByBusinessKeyAndUserId and their message.
            if(e instanceof KDException){
                throw e;
            }
            throw new KDBizException(e.getCause(), new ErrorCode("wf.withdrawTaskByBusinessKeyAndUserId", "%s"), new Object[] { e.getMessage() });
        }
    }
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
		return getTaskService().getApprovalDecisionOptions(taskId);
	}
    public List<WFRejectNodesModel> getRejectNodes(Long taskId, String elementId) {
		return getTaskService().getRejectNode(taskId, elementId);
	}
	// 通过bizkey查询当前单据的审批记录（含协同审批）
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String bizKey) {
		// Archive routing by business key precedes the query.
		ArchiveRouteIndexCondition indexCondition = new ArchiveRouteIndexCondition("businessKey", bizKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", indexCondition);
		return getTaskService().getAllApprovalRecordInclCoordinate(bizKey);
	}
    public List<Long> getAutoCoorinateUsers(Long taskId) {
		return getTaskService().getAutoCoorinateUsers(taskId);
	}
    public Map<String, Object> getPageVariables(Long taskId) {
		return getTaskService().getPageVariables(taskId);
	}
    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
		return getTaskService().getAuditAllowModifiedFields(taskId, type);
	}
    public Map<String, Map<String, String>> getAuditBillPageAttributeConfigs(Long taskId, String type) {
		return getTaskService().getAuditBillPageAttributeConfigs(taskId, type);
	}
    public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type) {
		return getTaskService().getBillPageAttributeConfig(taskId, type);
	}
    /**
	 * 获取下一人工节点可用的接收范围和用户
	 * 
	 * @param taskId              当前任务Id
	 * @param auditNumber 决策项编码
	 */
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
    	return getTaskService().getNextUseableUserAndScope(taskId, auditNumber);
    }
    /**
	 * 指定动态人工节点参与人。
	 * 
	 * @param taskId              当前任务Id
	 * @param dynParticipants key=人工节点唯一标识
	 */
    public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
    	getTaskService().assignNextParticipant(taskId, dynParticipants);
    }
    /**
	 * 根据实体编码判断是否在运行中存在流程定义
	 * 
	 * @param entityNumber 实体编码
	 */
    public Boolean existProcDefByEntityNumber(String entityNumber) {
		return getRuntimeService().existProcDefByEntityNumber(entityNumber);
	}
    @Override
    public List<String> getArchiveRouteKeys(String baseEntityId,
            List<ArchiveRouteIndexCondition> indexConditions) {
        try {
            // Empty conditions give an empty list; any failure is logged and also yields an empty
            // list.
            if (indexConditions == null || indexConditions.isEmpty()) {
                return Collections.emptyList();
            }
            ArchiveService archiveService = ArchiveService.create();
            return archiveService.getArchiveRouteKeys(baseEntityId, indexConditions);
        } catch (Exception e) {
            error("getArchiveRouteKeys error", e);
            return Collections.emptyList();
        }
    }
    public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> auditInfoMap) {
		// auditInfoMap must be non-null; it gets terminal api when none is set.
		if (WfUtils.isEmpty((String) auditInfoMap.get("terminal"))) {
			// 如果为空默认为 api
			auditInfoMap.put("terminal", "api");
		}
		return getRepositoryService().batchAuditByBusinesskeys(businessKeys, auditInfoMap);
	}
    public void tryCloseBizFlow(List<String> bos) {
		getRuntimeService().tryCloseBizFlow(bos);
	}
    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> mainBos) {
        getRuntimeService().tryMountTargetBySrcBill(mainBos);
    }
    public void rejectToInnerNode(Long taskId, Long userId, String auditNumber, String message,
			List<String> rejectNodes, boolean useRejectNode, Map<String, Object> variables) {
    	assertInServiceAndLog("rejectToInnerNode", taskId, userId, auditNumber, message, rejectNodes, variables);
		getTaskService().rejectToInnerNode(taskId, userId, auditNumber, message, rejectNodes, useRejectNode, variables);
	}
    public List<Map<String, Object>> getRejectInnerNodes(Long procInstId, String actDefId) {
    	assertInServiceAndLog("rejectToInnerNode", procInstId, actDefId);
    	return getTaskService().getRejectInnerNodes(procInstId, actDefId);
    }
	public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject business, String operation) {
		return getRuntimeService().getEnabledProcesses(business, operation);
	}
	public long getEnabledProcessCount() {
		return getRepositoryService().getEnableProcessCount();
	}
    @Override
    public Map<String, Object> withdrawTransferTask(Long taskId, Long userId) {
        Map<String, Object> map =  new HashMap<>();
        // 1.校验权限
        QFilter q1 = new QFilter("taskid", "=", taskId);
        // Only transfer records that are not admin forwards are considered.
        QFilter q3 = new QFilter("type", "=", "transfer");
        QFilter q5 = new QFilter("isadminforward", "=", '0'); //过滤管理员转办的记录
        DynamicObjectCollection taskhandlelogs = QueryServiceHelper.query("wf_taskhandlelog",
                "id,assigneeid,ownerid", new QFilter[] { q1, q3, q5 });
        // Exactly one transfer record is required: none, and two or more, each return their own
        // error code in the map.
        if (taskhandlelogs.size() == 0) {
            map.put(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getCode(),TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getDesc());
            return map;
        } else if (taskhandlelogs.size() >= 2) {
            map.put(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getCode(),TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getDesc());
            return map;
        }
        Long taskOwnerId = taskhandlelogs.get(0).getLong("ownerid");
        // The record's owner must be userId; a null owner passes the check.
        if(taskOwnerId != null &&  !taskOwnerId.equals(userId)){
            map.put(TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getCode(),TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getDesc());
            return map;
	}
        Long transferId = taskhandlelogs.get(0).getLong("assigneeid");
        QFilter q4 = new QFilter("userid", "=", transferId);
        // The transferee's participant row on the task decides the withdraw: participant goes
        // through withdrawTansferTask, whose map is returned; coordinate through
        // withdrawTransferCoordinateTask; any other type returns TASKTYPENOTEXTIS.
        DynamicObjectCollection participants = QueryServiceHelper.query("wf_participant", "id,type",
                new QFilter[] { q1, q4 });
        // 2.是否有待办任务撤回判断任务类型
        if (participants.size() > 0) {
            String taskType = participants.get(0).getString("type");
            if ("participant".equals(taskType)) {//普通任务撤回
                map = getTaskService().withdrawTansferTask(taskId,userId);
            } else if ("coordinate".equals(taskType)) {
                getTaskService().withdrawTransferCoordinateTask(taskId, userId);
            } else {
                map.put(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getCode(), String.format(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getDesc(),taskType));
                return map;
            }
            // Both withdraw kinds add a success entry to the returned map.
            map.put("success", ResManager.loadKDString("转交任务已撤回。","workflowServiceImpl_57", "bos-wf-engine", new Object[0]));
            return map;
        }
        // No participant row for the transferee returns TASK_NOT_EXITS.
        map.put(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        return map;

    }

    @Override
	public void withdrawTask(Long historicTaskId, Long nextTaskAssignId) {
		// nextTaskAssignId is passed as the third argument, with null in the middle.
		getTaskService().withdrawTask(historicTaskId, null, nextTaskAssignId);
	}
	@Override
	public void withdrawCoordinateTaskReply(Long coordinateId, Long replierId) {
		getTaskService().taskCoordinateWithdrawNewCmd(coordinateId, replierId);
	}
	/**
	 * 通过单据实体获取启用的流程列表
	 * 
	 * @param businessEntity 单据实体编码
	 */
	@Override
	public List<Map<String, Object>> getEnabledProcDefByEntityNumber(String businessEntity) {
		// Enabled definitions of the entity, newest id first; each row is converted to a map by
		// serializing it to JSON and parsing it with fastjson.
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("entrabill", "=", businessEntity);
		qFilters[1] = new QFilter("enable", "=", "enable");
		RepositoryService service = getRepositoryService();
		String selectFields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";
		String orderBy = String.format("%s DESC", "id");
		List<ProcessDefinitionEntity> entities = service.findEntitiesByFilters("wf_processdefinition", qFilters,
				selectFields, orderBy);
		List<Map<String, Object>> objects = new ArrayList<>(entities.size());
		for (ProcessDefinitionEntity entity : entities) {
			Map<String, Object> map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
			objects.add(map);
		}
		return objects;
	}
	/**
	 * 根据流程定义字段id获取流程定义对象
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public Map<String, Object> getProcDefById(Long procDefId) {
		RepositoryService service = getRepositoryService();
		String selectFields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";
		// Null when the id matches no definition.
		ProcessDefinitionEntity processDefinition = (ProcessDefinitionEntity) service.findEntityById(procDefId, "wf_processdefinition", selectFields);
		Map<String, Object> map = null;
		if (processDefinition != null) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(processDefinition.getDynamicObject()));
		}
		return map;
	}
	/**
	 * 根据流程定义字段id停用流程
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public void disableProcess(Long procDefId) {
		RepositoryService service = getRepositoryService();
		// The id is normalized with WfUtils.normalizeId before suspending.
		service.suspendProcessDefinitionById(WfUtils.normalizeId(procDefId));
	}
	/**
	 * 根据流程定义字段id启用流程
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public void enableProcess(Long procDefId) {
		RepositoryService service = getRepositoryService();
		// Same normalization before activating.
		service.activateProcessDefinitionById(WfUtils.normalizeId(procDefId));
	}

	/**
	 * 根据流程方案id获取流程方案
	 * 
	 * @param procSchemeId 流程方案id
	 */
	@Override
	public Map<String, Object> getProcSchemeBySchemeId(Long procSchemeId) {
		RepositoryService service = getRepositoryService();
		// Returns null when no scheme has this id.
		String selectFields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
		DynamicConfigSchemeEntity entity = (DynamicConfigSchemeEntity) service.findEntityById(procSchemeId,
				"wf_processdynamicconfig", selectFields);
		Map<String, Object> map = null;
		if (entity != null) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
		}
		return map;
	}

	/**
	 * 根据流程方案编号获取流程方案
	 * 
	 * @param schemeNumber 流程方案编号
	 */
	@Override
	public Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber) {
		RepositoryService service = getRepositoryService();
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("number", "=", schemeNumber);
		String selectFields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
		// When several schemes share the number, the one with the largest id is returned; none
		// gives null.
		String orderBy = String.format("%s DESC", "id");
		List<DynamicConfigSchemeEntity> entitys = service.findEntitiesByFilters("wf_processdynamicconfig",
				qFilters, selectFields, orderBy);
		Map<String, Object> map = null;
		if (!WfUtils.isEmptyForCollection(entitys)) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(entitys.get(0).getDynamicObject()));
		}
		return map;
	}

	/**
	 * 根据流程定义ID获取流程图元素
	 */
	@Override
	public List<WFFlowElement> getProcElementsByProcDefId(Long processDefId) {
		// 包含所有节点的流程图元素
		Map<String, Object> params = new HashMap<String, Object>(1);
		// Passing procDefId alone asks the repository for the elements of that definition.
		params.put("procDefId", processDefId);
		return getRepositoryService().getProcessElements(params);
	}

	/**
	 * 根据流程方案Id获取流程图元素
	 */
	@Override
	public List<WFFlowElement> getProcElementsBySchemeId(Long schemeId) {
		Map<String, Object> params = new HashMap<String, Object>(1);
		// Scheme lookups use getSchemeProcessElements, keyed by schemeId here and by schemeNumber
		// below.
		params.put("schemeId", schemeId);
		return getRepositoryService().getSchemeProcessElements(params);
	}

	/**
	 * 根据流程方案编号获取流程图元素
	 */
	@Override
	public List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber) {
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("schemeNumber", schemeNumber);
		return getRepositoryService().getSchemeProcessElements(params);
	}

	/**
	 * 根据流程定义id获取流程方案
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId) {
		RepositoryService service = getRepositoryService();
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("processdefinitionid", "=", procDefId);
		String selectFields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
		// All schemes of the definition, largest id first.
		String orderBy = String.format("%s DESC", "id");
		List<DynamicConfigSchemeEntity> entitys = service.findEntitiesByFilters("wf_processdynamicconfig",
				qFilters, selectFields, orderBy);
		List<Map<String, Object>> objects = new ArrayList<>(entitys.size());
		for (DynamicConfigSchemeEntity entity : entitys) {
			Map<String, Object> map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
			objects.add(map);
		}
		return objects;
	}

	/**
	 * 根据流程编号和版本获取流程定义，版本为空则获取最大版本
	 * 
	 * @param processNumber 流程编号
	 * @param version       版本号
	 */
	@Override
	public Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version) {
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("key", "=", processNumber);
		// With a version, both key and version must match; without one, the row with the largest
		// id for that key is returned. No match gives null.
		if (WfUtils.isNotEmpty(version)) {
			qFilters = new QFilter[2];
			qFilters[0] = new QFilter("key", "=", processNumber);
			qFilters[1] = new QFilter("version", "=", version);
		}
		RepositoryService service = getRepositoryService();
		String selectFields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";
		String orderBy = String.format("%s DESC", "id");
		List<ProcessDefinitionEntity> entities = service.findEntitiesByFilters("wf_processdefinition", qFilters,
				selectFields, orderBy);
		Map<String, Object> map = null;
		if (!WfUtils.isEmptyForCollection(entities)) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(entities.get(0).getDynamicObject()));
		}
		return map;
	}

	/**
	 * 根据流程实例ID获取指定的流程变量值
	 */
	@Override
	public Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys) {
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("processInstanceId", "=", procInstId);
		// Only variables whose names are in variableKeys are read; names with no stored value are
		// absent from the result rather than mapped to null.
		qFilters[1] = new QFilter("name", "in", variableKeys);
		RepositoryService service = getRepositoryService();
		List<VariableInstanceEntity> entities = service.findEntitiesByFilters("wf_variableinstance",
				qFilters);
		Map<String, Object> result = new HashMap<>(variableKeys.length);
		for (VariableInstanceEntity variableInstanceEntity : entities) {
			result.put(variableInstanceEntity.getName_2(), variableInstanceEntity.getValue());
		}
		return result;
	}

	/**
	 * 根据流程实例ID暂停流程实例
	 * 
	 * @param procInstId 流程实例id
	 */
	@Override
	public void suspendProcessInstanceByProcessInstanceId(Long procInstId) {
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// validateApi returns null when the suspend is allowed and an error code otherwise.
		String errorCode = workflowService.validateApi(procInstId, "suspend");
		if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.suspendProcessInstanceByProcessInstanceId(procInstId);

		}
	}
	
	@Override
	/**
	 * 根据流程实例ID撤销流程实例的暂停状态
	 * 
	 * @param procInstId 流程实例id
	 */
	public void revokeSuspendProcessInstancesByIds(Long procInstId) {
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// Same validation, with revoke as the operation.
		String errorCode = workflowService.validateApi(procInstId, "revoke");
		if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.revokeSuspendProcessInstancesByIds(null, procInstId);

		}

	}
	
	@Override
	/**
	 * 根据流程实例ID废弃流程实例
	 * 
	 * @param procInstId 流程实例id
	 */
	public void abortProcessInstance(Long procInstId) {
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// Validated as abort; the instance is then abandoned.
		String errorCode = workflowService.validateApi(procInstId, "abort");
		if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.abandonProInstance(procInstId);
		}

	}
	
	@Override
	/**
	 * 根据流程实例ID跳转流程实例
	 * 
	 * @param procInstId 流程实例id
	 */
	public void jumpToNode(Long procInstId, String targetDefKey, String sourceDefKey) {
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// A suspended instance is not an error for jumps: it jumps with the extra flag true; any
		// other code throws, and no code jumps normally.
		String errorCode = workflowService.validateApi(procInstId, "jump", sourceDefKey, targetDefKey);
		if ("suspended".equals(errorCode)) {
			workflowService.jumpToNode(procInstId, targetDefKey, true, sourceDefKey);
		} else if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.jumpToNode(procInstId, targetDefKey, sourceDefKey);
		}

	}
	
	@Override
	/**
	 * 根据流程实例ID跳转流程实例，同时提供跳转原因
	 * 
	 * @param procInstId 流程实例id
	 */
	public void jumpToNodeWithReason(Long procInstId, String targetDefKey, String sourceDefKey, ILocaleString reson) {
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// Same rules as jumpToNode, with the reason passed on and false given explicitly for an
		// active instance.
		String errorCode = workflowService.validateApi(procInstId, "jump", sourceDefKey, targetDefKey);
		if ("suspended".equals(errorCode)) {
			workflowService.jumpToNode(procInstId, targetDefKey, true, sourceDefKey, reson);
		} else if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.jumpToNode(procInstId, targetDefKey, false, sourceDefKey, reson);
		}

	}

    @Override
    public WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> param) {
        assertInServiceAndLog("updateWorkflowRoleApi", param);
        return getManagementService().updateWorkflowRoleApi(param);
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return getRuntimeService().getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
    }

    public List<Map<String, Object>> getNextMandatoryNodes(Long procInstId) {
        return getTaskService().getNextMandatoryNodes(procInstId);
    }

    public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber, String businessKey) {
        return getTaskService().getProcessAttachmentsInfo(entityNumber, businessKey);
    }

    public Map<String, List<Map<String, Object>>> getActInstInfo(String tableName, List<String> ids, boolean allInfo) {
        return getHistoryService().getActInstInfo(tableName, ids, allInfo);
    }

    public void withdrawByProcessInstanceId(Long processId) {

        try {
            assertInServiceAndLog("withdrawByProcessInstanceId", processId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }
            throw e;
        }

        getTaskService().withdrawByProcessInstanceId(processId);
    }

    public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {

        try {
            assertInServiceAndLog("canWithdrawByProcessInstanceId", processInstanceId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return Collections.emptyMap();
            }
            throw e;
        }

        taskService = getTaskService();
        return taskService.canWithdrawByProcessInstanceId(processInstanceId);
    }

    public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId,
                                                                   Long userId) {
        try {
            assertInServiceAndLog("getTaskIdByProcessInstanceIdAndActivityIdAndUserId", processInstanceId, activityId,
                    userId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return 0l;
            }
            throw e;
        }

        taskService = getTaskService();
        return taskService.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(processInstanceId, activityId, userId);
    }

    public Map<String, Object> suspendTaskById(Long taskId, Long userId, ILocaleString message) {

        // Suspension runs on a one-element list with true; activateTaskById uses the same call
        // with false and no message.
        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(taskId);

        return getTaskService().suspendTaskById(taskIds, userId, message, true);
    }

    public Map<String, Object> activateTaskById(Long taskId, Long userId) {

        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(taskId);

        return getTaskService().suspendTaskById(taskIds, userId, null, false);
    }

    public List<WFFlowNode> getRejectedPreNode(Long taskId) {
        try {
            try {
                assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", taskId);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            taskService = getTaskService();
            return taskService.getRejectedPreNode(taskId);
        } catch (KDException e) {
            // Any KDException gives an empty list.
            return Collections.emptyList();
        }
    }

    public void abandonRootProcessInstance(String businessKey) {
        getRuntimeService().abandonRootProcessInstance(businessKey);
    }

    public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId) {
        return getTaskService().getAuditPointResultsByTaskId(taskId);
    }

    public void makeProcessInst(ProcessInstData data) {
        WorkflowDevopsService.create().makeProcessInst(data);
    }

    public List<DynamicObject> findOperationLogByProcInstId(Long processInstanceId, String selectFeilds,
                                                            String orderBy) {
        List<OperationLogEntity> entitys = getTaskService().findOperationLogByProcInstId(processInstanceId,
                selectFeilds, orderBy);

        // No logs gives an empty list; otherwise each entity's DynamicObject is returned in
        // service order.
        if (WfUtils.isEmptyForCollection(entitys)) {
            return Collections.emptyList();
        }

        List<DynamicObject> result = new ArrayList<DynamicObject>(entitys.size());
        for (OperationLogEntity entity : entitys) {
            result.add(entity.getDynamicObject());
        }

        return result;
    }

    public List<DynamicObject> findOperationLogByBusinessKey(String businessKey, String selectFeilds, String orderBy) {

        List<OperationLogEntity> entitys = getTaskService().findOperationLogByBusinessKey(businessKey, selectFeilds,
                orderBy);

        if (WfUtils.isEmptyForCollection(entitys)) {
            return Collections.emptyList();
        }

        List<DynamicObject> result = new ArrayList<DynamicObject>(entitys.size());
        for (OperationLogEntity entity : entitys) {
            result.add(entity.getDynamicObject());
        }

        return result;
    }

    public List<Map<String, Object>> getAddressAndPreCompute(String operationType, String entityOrModel,
                                                             String businessKey) {
        // Any blank argument gives an empty list without calling the service.
        if (WfUtils.isEmpty(operationType) || WfUtils.isEmpty(entityOrModel) || WfUtils.isEmpty(businessKey)) {
            return Collections.emptyList();
        }
        return getTaskService().getAddressAndPreCompute(operationType, entityOrModel, businessKey);
    }

    public List<Map<String, Object>> getProcessWindowRecords(Long processInstanceId) {

        // Null or 0 gives an empty list.
        if (null == processInstanceId || 0l == processInstanceId) {
            return Collections.emptyList();
        }

        return getTaskService().getProcessWindowRecords(processInstanceId);
    }

    public void addOneYunzhijiaCompletedChildTask(AddYunzhijiaTaskParam yunzhijiaTaskParam) {
        getTaskService().addOneYunzhijiaCompletedChildTask(yunzhijiaTaskParam);
    }

    @Override
    public void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds) {
        getTaskService().addProcessRelationPerson(processInstanceId, assigneeIds);
    }

    @Override
    public void addProcessRelationPerson(String processNumber, String businessKey, List<Long> assigneeIds) {
        // The instance id is resolved first, then the persons are added to that instance.
        Long processInstanceId = getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, processNumber);
        addProcessRelationPerson(processInstanceId, assigneeIds);
    }

    public Map<String, Object> getAfterPreComputorRecordItem(PreComputorParams preComputorParams) {
        // Records come from the task service for the instance, definition, bill and current node;
        // null or empty gives an empty map.
        Map<String, Object> records = getTaskService().getAfterPreComputorRecordItem(preComputorParams.getProcInstId(),
                preComputorParams.getProcdefId(), preComputorParams.getDynamicObject(),
                preComputorParams.getCurrentNodeId(), null);
        if (null == records || records.isEmpty()) {
            return Collections.emptyMap();
        }

        // afternodes is narrowed to audit-type nodes whose id is a key of assignNode; assignNode
        // must be non-null whenever the list is not empty. Example: nodes A (audit), B (audit) and
        // C (non-audit) with assignNode {A} keep only A.
        List<IPreComputorRecordItem> afterNodeList = (List<IPreComputorRecordItem>) records.get("afternodes");
        if (null == afterNodeList || afterNodeList.isEmpty()) {
            return records;
        }

        Map<String, String> assignNode = preComputorParams.getAssignNode();

        List<IPreComputorRecordItem> afterNodeListFilter = new ArrayList<>(records.size());
        for (IPreComputorRecordItem item : afterNodeList) {
            String nodeType = item.getNodeType();
            if (!WfUtils.isAuditTypeNode(nodeType)) {
                continue;
            }
            String nodeId = item.getNodeId();
            if (!assignNode.containsKey(nodeId)) {
                continue;
            }

            afterNodeListFilter.add(item);
        }

        records.put("afternodes", afterNodeListFilter);

        return records;
    }

    public ParticipantScope getNodeParticipantScop(ParticipantScopeParams participantScopeParams) {
        return getTaskService().getNodeParticipant(participantScopeParams.getSchemeId(),
                participantScopeParams.getBusinessKey(), participantScopeParams.getCurrentNodeId(),
                participantScopeParams.getProcdefId(), participantScopeParams.getProcInstId(),
                participantScopeParams.getTaskId(), participantScopeParams.getDynamicObject());
    }

    @Override
    public List<Map<String, Object>> getNextNodeWhenRejectToParent(Long subProcInstId, String activityId,
                                                                   Map<String, Object> otherParams) {
        return getTaskService().getNextNodeWhenRejectToParent(subProcInstId, activityId, otherParams);
    }

    @Override
    public boolean abandonProcessForApi(Long procInstanceId, Map<String, String> userInfo, String reason,
                                        Map<String, Object> messages) {
        return getManagementService().abandonProcessForApi(procInstanceId, userInfo, reason, messages);
    }

    @Override
    public Map<String, Object> getSubmitRemarkConfig(String entityNumber, String operateKey,
                                                      kd.bos.dataentity.entity.DynamicObject dataEntity,
                                                      Map<String, Object> paramMap) {
        // Both flags default to false, and any failure returns these defaults.
        Map<String, Object> result = new HashMap<>(4);
        result.put("enabled", false);
        result.put("required", false);
        try {
            // 从paramMap获取procdefid（优先使用）
            Object procdefIdObj = paramMap != null ? paramMap.get("procdefid") : null;
            // procdefid from paramMap wins; only when it is missing is the process addressed from
            // the bill.
            Long procdefId = null;
            if (WfUtils.isNotEmptyString(procdefIdObj)) {
                procdefId = Long.parseLong(procdefIdObj.toString());
            }

            if (WfUtils.isEmpty(procdefId) && dataEntity != null) {
                // 从dataEntity获取procdefid
                // 如果传入了byIds，需要重新查询业务实体对象
                if (paramMap != null && paramMap.get("byIds") != null
                        && dataEntity != null && dataEntity.getPkValue() != null) {
                    // With byIds set, the bill is reloaded from its key and entity; a failed
                    // reload keeps the given object.
                    try {
                        entityNumber = dataEntity.getDataEntityType().getName();
                        kd.bos.dataentity.entity.DynamicObject dta = WfUtils.findBusinessObject(
                                dataEntity.getPkValue().toString(), entityNumber);
                        if (dta != null) {
                            dataEntity = dta;
                        }
                    } catch (Exception ex) {
                        logger.warn("GetWfAssignPersonsCmd.execute get exception wfmsg:"
                                + WfUtils.getExceptionStacktrace(ex));
                    }
                }

                try {
                    // Addressing runs as an engine command to find the definition for the
                    // operation and bill; failures only log a warning.
                    AddressProcessCmd addressCmd = new AddressProcessCmd(operateKey, dataEntity);
                    procdefId = ProcessEngines.getDefaultProcessEngine()
                            .getProcessEngineConfiguration().getCommandExecutor()
                            .execute(addressCmd);
                } catch (Exception e) {
                    warn("getSubmitRemarkConfig: address failed", e);
                }
            }

            if (WfUtils.isEmpty(procdefId)) {
                return result;
            }

            ProcessEngineConfigurationImpl engineConfig =
                    ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            final Long finalProcdefId = procdefId;
            // The BPMN model is read inside an engine command; the main process's submit remark
            // model supplies enabled and required.
            BpmnModel bpmnModel = engineConfig
                    .getCommandExecutor()
                    .execute(commandContext -> ProcessDefinitionUtil.getBpmnModel(finalProcdefId, null));

            if (bpmnModel != null && bpmnModel.getMainProcess() != null) {
                SubmitRemarkModel remarkModel = bpmnModel.getMainProcess().getSubmitRemarkModel();
                if (remarkModel != null) {
                    result.put("enabled", remarkModel.isSubmitremarkenabled());
                    result.put("required", remarkModel.isSubmitremarkrequired());
                }
            }
        } catch (Exception e) {
            warn("getSubmitRemarkConfig error", e);
        }
        return result;
    }

    @Override
    public boolean isSubprocessFinished(String bussinessKey, Long superExecutionId) {
        boolean result = false;
        result = getTaskService().isSubprocessFinished(bussinessKey, superExecutionId);
        return result;
    }

    @Override
    public String canWithdrawValidate(String businessKey, boolean HasReadAuth) {
        return getTaskService().canWithdrawValidate(businessKey, HasReadAuth);
    }

    public List<ModelModifyLogInfo> compareProcessDifference(String newestJsonDifference,
                                                             String currentVersionJsonDifference, String processNeedCompare, Set<String> selectPoint) {
        return getManagementService().compareProcessDifference(newestJsonDifference, currentVersionJsonDifference,
                processNeedCompare, selectPoint);
    }

    public List<Map<String, Object>> getCurrentCallActivityMultiInstInfo(Long processInstanceId) {
        if (WfUtils.isEmpty(processInstanceId)) {
            return Collections.emptyList();
        }
        return getRuntimeService().getCurrentCallActivityMultiInstInfo(processInstanceId);
    }

    public void addCallActivityMultiInst(Long processInstanceId, String callActivityId, List<Object> dimensionValues,
                                         Map<String, Object> varsMap) {
        getRuntimeService().addCallActivityMultiInst(processInstanceId, callActivityId, dimensionValues, varsMap);
    }

    public void removeCallActivityMultiInst(Long processInstanceId, String callActivityId,
                                            List<Object> dimensionValues, Map<String, Object> delpolicy) {
        getRuntimeService().removeCallActivityMultiInst(processInstanceId, callActivityId, dimensionValues, delpolicy);
    }

    public List<Map<String, Object>> getAllProcInstPropertiesByBusKey(String businessKey) {
        return WfQueryServiceFactory.getHistoryQueryService().getAllProcInstPropertiesByBusKey(businessKey);
    }

    public Object invokeKingScriptPlugin(String filePath, String methodName, Object[] args) {

        try {
            // The plugin proxy for filePath is created with an auto-debug lookup per path, and the
            // named method is called reflectively; any failure is logged and rethrown as
            // RuntimeException.
            IWorkflowPlugin workflowPlugin = (IWorkflowPlugin) ScriptProxyFactory.createPluginProxy(filePath,
                    path -> ProjectInitializerManager.getEngineAutoDebug(path));
            return MethodUtils.invokeMethod(workflowPlugin, methodName, args);
        } catch (Exception ex) {
            error("invokeKingScriptPlugin error", ex);
            throw new RuntimeException(ex);
        }

    }

    public EnabledProcessInfo getAddressingResult(DynamicObject dataObject, String operationNumber) {
        return getRuntimeService().getAddressingResult(dataObject,operationNumber);
    }

    public List<EnabledProcessInfo> getCustomAddressingResult(DynamicObject dataObject, String operationNumber, Map<String, Object> sceneCode) {
        return getRuntimeService().getCustomAddressingResult(dataObject,operationNumber,sceneCode);
    }

    public void recordWfOperationLog(List<OperationLog> operationLogs) {
        // Null or empty input does nothing.
        if(operationLogs == null || operationLogs.size()==0){
            return;
        }

        List<OperationLogEntity> logEntities = new ArrayList<>(operationLogs.size());
        // Each log is copied field by field into a new entity; all entities are saved in one
        // repository call.
        for(OperationLog operationLog : operationLogs){
            OperationLogEntity operationLogEntity = new OperationLogEntityImpl();
            operationLogEntity.setCommentId(operationLog.getCommentId());
            operationLogEntity.setBizIdentifyKey(operationLog.getBizIdentifyKey());
            operationLogEntity.setTaskId(operationLog.getTaskId());
            operationLogEntity.setActivityId(operationLog.getActivityId());
            operationLogEntity.setStep(operationLog.getStep());
            operationLogEntity.setOwnerId(operationLog.getOwnerId());
            operationLogEntity.setAssigneeId(operationLog.getAssigneeId());
            operationLogEntity.setType(operationLog.getType());
            operationLogEntity.setProcDefId(operationLog.getProcDefId());
            operationLogEntity.setProcInstId(operationLog.getProcInstId());
            operationLogEntity.setBusinessKey(operationLog.getBusinessKey());
            operationLogEntity.setBillNo(operationLog.getBillNo());
            operationLogEntity.setTerminalWay(operationLog.getTerminalWay());

            operationLogEntity.setOwner(operationLog.getOwner());
            operationLogEntity.setAssignee(operationLog.getAssignee());
            operationLogEntity.setActivityName(operationLog.getActivityName());
            operationLogEntity.setNOpinion(operationLog.getnOpinion());
            operationLogEntity.setNote(operationLog.getNote());
            operationLogEntity.setBizNote(operationLog.getBizNote());
            operationLogEntity.setResultNumber(operationLog.getResultNumber());
            operationLogEntity.setResultName(operationLog.getResultName());
            operationLogEntity.setDecisionType(operationLog.getDecisionType());

            operationLogEntity.setIsPublic(operationLog.getPublic());
            operationLogEntity.setCreateDate(operationLog.getCreateDate());

            operationLogEntity.setModifyDate(operationLog.getModifyDate());

            logEntities.add(operationLogEntity);
        }
        getRepositoryService().recordWfOperationLog(logEntities);
    }

    public boolean handleWfDialogStrategy(OperationResult operationResult, EntityOperate operate,
                                          Map<String, String> wfOptionsMap) {
        // Decides whether the operation must stop for a workflow dialog and opens it. Returns
        // false when no process exists for entity and operation, when preCheck rejects, or when
        // neither assignment nor a submit remark is needed; the assign-person dialog wins and
        // chains the remark when both are needed.
        IFormView view = operate.getView();
        OperateOption option = operate.getOption();
        String modelType = view.getFormShowParameter().getFormConfig().getModelType();
        String scene = resolveScene(modelType);
        String entityId = operate.getEntityId();
        String pageId = operate.getPageId();
        ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
        // For a combined operation the original operation key is used.
        String opKey = operate instanceof ICombinOperate ? ((ICombinOperate) operate).getOriOperateKey()
                : operate.getOperateKey();
        // The modeltypeforwf option variable overrides the form's model type when present.
        String modeType = option.getVariableValue("modeltypeforwf", "");
        if (WfUtils.isEmpty(modeType)) {
            modeType = modelType;
        }

        TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
        if (!tryTrigger.existProcess(entityId, opKey)) {
            return false;
        }
        if (!preCheck(option, modeType)) {
            return false;
        }

        // A non-empty map means persons must be assigned; it is the wfOptionsMap filled by
        // checkNeedAssignPerson.
        Map<String, String> assignPersonOptions = checkNeedAssignPerson(view, option, entityId, opKey, modeType,
                listSelectedData, wfOptionsMap);
        boolean needAssignPerson = assignPersonOptions != null && !assignPersonOptions.isEmpty();
        boolean[] remarkResult = checkNeedSubmitRemark(view, option, entityId, opKey, modeType, listSelectedData,
                needAssignPerson, wfOptionsMap);
        boolean needSubmitRemark = remarkResult[0];
        boolean remarkRequired = remarkResult[1];
        if (!needAssignPerson && !needSubmitRemark) {
            return false;
        }

        // 需要指定处理人时优先弹出指定处理人对话框，否则只弹出提交备注对话框
        boolean shown = false;
        if (needAssignPerson) {
            shown = showAssignPersonDialog(view, option, wfOptionsMap, opKey, scene, modelType, entityId, pageId,
                    listSelectedData, needSubmitRemark, remarkRequired);
        } else if (needSubmitRemark) {
            shown = showSubmitRemarkDialog(view, option, wfOptionsMap, opKey, remarkRequired);
        }

        // When a dialog opened, the operation result is flagged so the caller knows persons are
        // pending.
        if (shown && operationResult != null) {
            operationResult.setNeedWfAssignPersons(true);
        }
        return shown;
    }

    // 移动端模型返回mob，其余返回pc
    private String resolveScene(String modelType) {
        // Example: mobilebill gives mob, bill gives pc.
        if (!"mobilebase".equalsIgnoreCase(modelType) && !"mobilebill".equalsIgnoreCase(modelType)
                && !"mobileform".equalsIgnoreCase(modelType) && !"mobilelist".equalsIgnoreCase(modelType)) {
            return "pc";
        }
        return "mob";
    }

	/**
	 * 前置检查：跳过回调场景，并校验 ignoreAssignPerson / modeType 是否有效。
	 * 
	 * @param option   单据操作参数
	 * @param modeType 工作流模式，由调用方传入
	 * @return 是否需要继续处理弹窗逻辑
	 */
	private boolean preCheck(OperateOption option, String modeType) {
		// 如果是弹窗回调回来的二次执行，不再触发弹窗
		if (Boolean.parseBoolean(option.getVariables().get("wfassigncallbackflag"))
				|| Boolean.parseBoolean(option.getVariables().get("wfsubmitremarkcallbackflag"))) {
			// Callback re-executions carry one of these flags and must not open the dialog again.
			info("handleWfDialogStrategy: callback flag detected, skip");
			return false;
		}
		// 忽略人员指定
		String ignoreAssignPerson = option.getVariables().get("ignoreAssignPerson");
		// Any ignoreAssignPerson value other than blank or "false" skips the dialogs.
		if (ignoreAssignPerson != null && !ignoreAssignPerson.trim().isEmpty()
				&& !"false".equalsIgnoreCase(ignoreAssignPerson)) {
			info("handleWfDialogStrategy: ignoreAssignPerson, skip");
			return false;
		}
		// 非工作流操作，跳过弹窗逻辑
		if (WfUtils.isEmpty(modeType)) {
			info("handleWfDialogStrategy: modeType is empty, skip");
			return false;
		}
		return true;
	}

	/**
	 * 检查是否需要指派人员。
	 * 若已指派或无需指派则返回结果参数，否则返回 null。
	 *
	 * @param wfOptionsMap         wfOptions 变量（会被填充指派结果）
	 */
	private Map<String, String> checkNeedAssignPerson(IFormView view, OperateOption option,
													  String entityId, String opKey, String modeType,
													  ListSelectedRowCollection listSelectedData,
													  Map<String, String> wfOptionsMap) {
		// Multi-row selections skip assignment. Without a wfAssignPersons option the engine is
		// asked; with it, the answer is rebuilt from the option alone, and "true" counts only when
		// procdefid is also present.
		String isWfAssignPerson = option.getVariables().get("wfAssignPersons");
		Map<String, Object> wfAssignResult = null;
		// 多选场景（超过1条数据）不执行指派人员逻辑
		if (listSelectedData != null && listSelectedData.size() > 1) {
			return null;
		}
		if (StringUtils.isBlank(isWfAssignPerson)) {
			DynamicObject dataEntity = view.getModel().getDataEntity();
			// 单据列表操作，需从选中行加载 DynamicObject 来调用流程引擎
			if (("list".equalsIgnoreCase(modeType) || modeType.contains("list")) && listSelectedData != null
					&& listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
				// modeType is non-empty here because preCheck returned true; list-like modes load
				// the first selected row as the bill.
				Object pk = listSelectedData.get(0).getPrimaryKeyValue();
				DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
				dataEntity = BusinessDataReader.loadSingle(pk, type);
			}
			Map<String, Object> wfVar = new HashMap<>();
			// 工作流相关
			wfVar.put("modeltype", modeType);
			// procdefid from the option defaults to "", and rejectBackToNode is forwarded only
			// when non-blank.
			wfVar.put("procdefid", option.getVariableValue("procdefid", ""));
			// 驳回到指定节点的目标节点 ID，透传给流程引擎
			String rejectBackToNode = option.getVariableValue("wfop_rejectbacktonode", "");
			if (StringUtils.isNotBlank(rejectBackToNode)) {
				wfVar.put("wfop_rejectbacktonode", rejectBackToNode);
			}
			// 列表操作
			if ("list".equalsIgnoreCase(modeType) || modeType.contains("list")) {
				wfVar.put("byIds", Boolean.TRUE);
			}

			try {
				// A failing call is logged and treated as no assignment.
				wfAssignResult = this.getWfAssignPersons(entityId, opKey, dataEntity, wfVar);
			} catch (Exception e) {
				warn("handleWfDialogStrategy: getWfAssignPersons error", e);
				return null;
			}
			// 将流程引擎返回的 procdefid 保存到操作参数中
			if (wfAssignResult != null && wfAssignResult.containsKey("procdefid")) {
				// The addressed definition is saved back to the option so later steps use the same
				// definition.
				Object addressedProcdefId = wfAssignResult.get("procdefid");
				if (addressedProcdefId != null) {
					option.setVariableValue("procdefid", addressedProcdefId.toString());
				}
			}
		} else {
			// 已带有指派标识，不再请求流程引擎，使用操作参数中已有的信息
			if (Boolean.parseBoolean(isWfAssignPerson)) {
				wfAssignResult = new HashMap<>();
				String procDefId = option.getVariables().get("procdefid");
				if (StringUtils.isNotBlank(procDefId)) {
					wfAssignResult.put("wfAssignPersons", Boolean.TRUE);
				}
			}
		}
		// 有指派
		if (wfAssignResult != null && Boolean.TRUE.equals(wfAssignResult.get("wfAssignPersons"))) {
			// Non-null entries are copied as strings into the caller's wfOptionsMap, which is also
			// the return value; the map then holds procdefid for showAssignPersonDialog.
			for (Map.Entry<String, Object> entry : wfAssignResult.entrySet()) {
				if (entry == null || entry.getValue() == null) {
					continue;
				}
				wfOptionsMap.put(entry.getKey(), entry.getValue().toString());
			}
			return wfOptionsMap;
		}
		return null;
	}

	/**
	 * 检查是否需要配置反馈意见。
	 *
	 * @return boolean[]{needSubmitRemark, remarkRequired}
	 */
	private boolean[] checkNeedSubmitRemark(IFormView view, OperateOption option,
											 String entityId, String opKey, String modeType,
											 ListSelectedRowCollection listSelectedData,
											 boolean needAssignPerson,
											 Map<String, String> wfOptionsMap) {
		// Returns {needSubmitRemark, remarkRequired}. Mobile mode and multi-row selections give
		// {false, false}.
		boolean needSubmitRemark = false;
		boolean remarkRequired = false;
		// 移动端不弹反馈意见对话框
		if ("mob".equalsIgnoreCase(resolveScene(modeType))) {
			return new boolean[]{false, false};
		}
		// 多选场景（>1条数据）不执行反馈意见逻辑
		if (listSelectedData != null && listSelectedData.size() > 1) {
			return new boolean[]{false, false};
		}
		// 重新提交场景（已有流程实例）按当前节点的配置判断
		boolean isResubmit = isResubmitWithExistingProcess(view, listSelectedData);
		// A bill that already has a process instance is judged by its current node's
		// configuration; a new submission by the definition-level configuration.
		if (!isResubmit) {
			try {
				Map<String, Object> remarkParam = new HashMap<>(4);
				remarkParam.put("modeltype", modeType);
				// When assignment is needed, procdefid is the one checkNeedAssignPerson put in
				// wfOptionsMap; otherwise the option's value.
				String procdefid = needAssignPerson
						? wfOptionsMap.get("procdefid")
						: option.getVariableValue("procdefid", "");
				remarkParam.put("procdefid", procdefid);
				remarkParam.put("operationKey", opKey);
				if ("list".equalsIgnoreCase(modeType) || modeType.contains("list")) {
					remarkParam.put("byIds", Boolean.TRUE);
				}
				DynamicObject dataEntity = view.getModel().getDataEntity();
				if (("list".equalsIgnoreCase(modeType) || modeType.contains("list")) && listSelectedData != null
						&& listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
					Object pk = listSelectedData.get(0).getPrimaryKeyValue();
					DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
					dataEntity = BusinessDataReader.loadSingle(pk, type);
				}
				Map<String, Object> remarkResult = getSubmitRemarkConfig(entityId, opKey, dataEntity, remarkParam);
				if (remarkResult != null) {
					Object enabledObj = remarkResult.get("enabled");
					// Flags accept Boolean true or the string "true" in any case.
					needSubmitRemark = Boolean.TRUE.equals(enabledObj) || "true".equalsIgnoreCase(String.valueOf(enabledObj));
					Object requiredObj = remarkResult.get("required");
					remarkRequired = Boolean.TRUE.equals(requiredObj) || "true".equalsIgnoreCase(String.valueOf(requiredObj));
				}
			} catch (Exception e) {
				warn("handleWfDialogStrategy: getSubmitRemarkConfig error", e);
			}
		} else {
			// 重新提交：不请求流程引擎，直接根据当前流程的 procdefid + 节点 key 查询节点配置
			String taskDefKey = resolveTaskDefinitionKey(view, option, wfOptionsMap, listSelectedData);
			// procdefid lookup order: option, then wfOptionsMap, then the bill's wf_task row.
			String procdefidStr = option.getVariableValue("procdefid", "");

			if (StringUtils.isBlank(procdefidStr)) {
				procdefidStr = wfOptionsMap.get("procdefid");
			}
			// 仍然没有 procdefid 时，从 wf_task 表根据 businessKey 查询
			if (StringUtils.isBlank(procdefidStr)) {
				try {
					String businessKey = resolveBusinessKey(view, listSelectedData);
					if (StringUtils.isNotBlank(businessKey)) {
						DynamicObject taskObj = QueryServiceHelper.queryOne("wf_task",
								"processdefinitionid",
								new QFilter[]{new QFilter("businesskey", "=", businessKey)});
						if (taskObj != null) {
							procdefidStr = taskObj.getString("processdefinitionid");
						}
					}
				} catch (Exception e) {
					logger.warn("handleWfDialogStrategy: query procdefid from task error: " + e.getMessage());
				}
			}
			// Both node key and definition are needed; the node must be a user task with remark
			// enabled and with this operation in its configured list.
			if (StringUtils.isNotBlank(taskDefKey) && StringUtils.isNotBlank(procdefidStr)) {
				try {
					Long procDefIdLong = Long.parseLong(procdefidStr);
					String finalTaskDefKey = taskDefKey;
					ProcessEngineConfigurationImpl engineConfig =
							ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
					BpmnModel bpmnModel = engineConfig.getCommandExecutor().execute(
							commandContext -> ProcessDefinitionUtil.getBpmnModel(procDefIdLong, null));
					if (bpmnModel != null) {
						FlowElement element = bpmnModel.getFlowElement(finalTaskDefKey);
						if (element instanceof UserTask) {
							SubmitRemarkModel remarkModel = ((UserTask) element).getSubmitRemarkModel();
							if (remarkModel != null && remarkModel.isSubmitremarkenabled() &&
									isOpKeyInNodeOperations((UserTask) element, opKey)) {
								needSubmitRemark = true;
								remarkRequired = remarkModel.isSubmitremarkrequired();
							}
						}
					}
				} catch (Exception e) {
					warn("handleWfDialogStrategy: check node-level submitRemark error", e);
				}
			}
		}
		return new boolean[]{needSubmitRemark, remarkRequired};
	}

	/**
	 * 判断给定的操作 key 是否在节点配置的操作列表中。
	 * 操作 key 或节点操作列表为空时，视为允许。
	 */
	private boolean isOpKeyInNodeOperations(UserTask userTask, String opKey) {
		// Empty opKey or no configured operations counts as allowed; otherwise the match is exact:
		// "submit,audit" contains audit but not aud, and " audit" with a space does not match.
		if(WfUtils.isEmpty(opKey)){
			return true;
		}
		String operationStr = userTask.getOperationStr();
		if (WfUtils.isEmpty(operationStr)) {
			return true;
		}
		return Arrays.asList(operationStr.split(",")).contains(opKey);
	}

	/**
	 * 判断当前单据是否已有关联的流程实例（重新提交场景）。
	 */
	private boolean isResubmitWithExistingProcess(IFormView view, ListSelectedRowCollection listSelectedData) {
		try {
			String businessKey = null;
			// The selected row's key is used when a row exists, otherwise the form's bill key.
			if (listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
				Object pk = listSelectedData.get(0).getPrimaryKeyValue();
				if (pk != null) {
					businessKey = pk.toString();
				}
			} else {
				DynamicObject entity = view.getModel().getDataEntity();
				if (entity != null && entity.getPkValue() != null) {
					businessKey = entity.getPkValue().toString();
				}
			}
			// Blank keys and "0" count as having no process.
			if (!StringUtils.isNotBlank(businessKey) || "0".equalsIgnoreCase(businessKey)) {
				return false;
			}
			// Resubmit means a positive instance id for the key; any failure counts as no process.
			Long procInstId = this.getProcessInstanceIdByBusinessKey(businessKey);
			return procInstId != null && procInstId > 0;
		} catch (Exception e) {
			logger.warn("isResubmitWithExistingProcess error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * 显示指派人员弹窗。
	 *
	 * @param wfOptionsMap                wfOptions 变量（存放指派结果参数）
	 * @param opKey                       操作 key
	 * @param scene                       当前场景
	 * @param modelType                   模式类型
	 * @param entityId                    实体标识符
	 * @param pageId                      父弹窗 pageId
	 * @param listSelectedData            列表选中行
	 * @param needSubmitRemark            是否同时配置反馈意见
	 * @param remarkRequired              反馈意见是否必填
	 * @return 是否成功弹窗
	 */
	private boolean showAssignPersonDialog(IFormView view, OperateOption option, Map<String, String> wfOptionsMap,
										   String opKey, String scene, String modelType,
										   String entityId, String pageId,
										   ListSelectedRowCollection listSelectedData,
										   boolean needSubmitRemark, boolean remarkRequired) {
		// Without procdefid in wfOptionsMap no dialog opens.
		String val = wfOptionsMap.get("procdefid");
		if ((val == null) || val.isEmpty()) {
			return false;
		}
		DynamicObject dataEntity = view.getModel().getDataEntity();
		// 移动端表单和列表场景，用选中行的 id 加载业务数据
		if (("mobileform".equalsIgnoreCase(modelType) || "list".equalsIgnoreCase(modelType)) && listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
			Object pk = listSelectedData.get(0).getPrimaryKeyValue();
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
			dataEntity = BusinessDataReader.loadSingle(pk, type);
		}

		// The parent page id goes into both the option and wfOptionsMap.
		String parentPageId = pageId == null ? view.getPageId() : pageId;
		option.setVariableValue("parentPageId", parentPageId);
		wfOptionsMap.put("parentPageId", parentPageId);

		// Step mode: the person dialog closes into the submit-remark callback, which shows the
		// remark dialog next.
		if (needSubmitRemark) {
			// 同时需要指派人员和配置反馈意见：先打开人员指派对话框，回调中再打开反馈意见
			FormShowParameter para = this.getAllowPersonParameter(wfOptionsMap, dataEntity,
					new CloseCallBack("kd.bos.workflow.taskcenter.plugin.SubmitRemarkCloseCallBack", "wfAssignPersonStep1ForRemark"), scene);
			if (para != null) {
				copyServiceAppId(view, para);
				para.setCustomParam("wf_stepMode", "true");
				para.setCustomParam("needSubmitRemark", "true");
				// Page-cache state is written right after this showForm for the close callback to
				// read.
				view.showForm(para);
				// 缓存人员指派所需的状态和变量到 page cache
				cacheForAssignPersonWithRemark(view, option, wfOptionsMap, opKey, para, remarkRequired);
				return true;
			} else {
				// A null parameter shows a tip and returns false.
				view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理",
						"WorkflowServiceImpl_assignPerson", "bos-wf-engine"));
			}
		} else {
			// 仅指派人员
			FormShowParameter para = this.getAllowPersonParameter(wfOptionsMap, dataEntity,
					new CloseCallBack("kd.bos.entity.wf.WfAssignNextPersonCloseCallBack", "wfAssignNextAllowPerson"), scene);
			// Person assignment alone closes into WfAssignNextPersonCloseCallBack.
			if (para != null) {
				copyServiceAppId(view, para);
				view.showForm(para);
				// 缓存状态变量到 page cache，供回调使用
				cacheForAssignPersonOnly(view, option, wfOptionsMap, opKey, para);
				return true;
			} else {
				view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理",
						"WorkflowServiceImpl_assignPerson", "bos-wf-engine"));
			}
		}
		return false;
	}

	/**
	 * 显示反馈意见对话框。
	 *
	 * @param wfOptionsMap  wfOptions 变量（存放流程相关参数）
	 * @param opKey         操作 key
	 * @param remarkRequired 反馈意见是否必填
	 * @return 是否成功弹窗
	 */
	private boolean showSubmitRemarkDialog(IFormView view, OperateOption option, Map<String, String> wfOptionsMap,
										   String opKey, boolean remarkRequired) {
		// 单独配置反馈意见：直接打开反馈意见对话框
		FormShowParameter remarkParam = new FormShowParameter();
		// Modal remark dialog without a previous-step button, closing into wfSubmitRemarkConfirm;
		// this method always returns true.
		remarkParam.setFormId("wf_submitremarkdialog");
		remarkParam.getOpenStyle().setShowType(ShowType.Modal);
		remarkParam.setCaption(ResManager.loadKDString("填写反馈意见",
				"WorkflowServiceImpl_submitRemark", "bos-wf-engine"));
		remarkParam.setCustomParam("remarkRequired", remarkRequired);
		// 单独弹出时不显示上一步
		remarkParam.setCustomParam("showPrevStep", false);
		remarkParam.setCloseCallBack(new CloseCallBack(
				"kd.bos.workflow.taskcenter.plugin.SubmitRemarkCloseCallBack", "wfSubmitRemarkConfirm"));
		view.showForm(remarkParam);

		// 缓存操作变量到 page cache，供反馈意见回调使用
		IPageCache cache = view.getPageCache();
		cache.put("operateKey", opKey);
		Map<String, String> optionVariables = option.getVariables();
		if (optionVariables != null) {
			// wfOptionsMap is merged into the map returned by option.getVariables() and cached as
			// JSON under wf_remarkOptionVariables, a key separate from the optionVariables key of
			// the assign paths.
			optionVariables.putAll(wfOptionsMap);
			cache.put("wf_remarkOptionVariables", SerializationUtils.toJsonString(optionVariables));
		}
		return true;
	}

	/**
	 * 将人员指派+反馈意见场景的变量缓存到 page cache。
	 */
	private void cacheForAssignPersonWithRemark(IFormView view, OperateOption option,
												Map<String, String> wfOptionsMap, String opKey, FormShowParameter para,
												boolean remarkRequired) {
		// Cache keys for the step-mode callback: operateKey, optionVariables, wf_wfOptionsMap,
		// taskdefinitionkey (empty when the parameter has none), wf_needSubmitRemark=true and
		// wf_remarkRequired.
		IPageCache cache = view.getPageCache();
		// 1. operateKey
		cache.put("operateKey", opKey);
		// 2. OptionVariables
		Map<String, String> optionVariables = option.getVariables();
		if (optionVariables != null) {
			optionVariables.putAll(wfOptionsMap);
			cache.put("optionVariables", SerializationUtils.toJsonString(optionVariables));
		}
		// 3. WfOptionsMap
		cache.put("wf_wfOptionsMap", SerializationUtils.toJsonString(wfOptionsMap));
		// 4. taskdefinitionkey
		Object taskdefinitionkey = para.getCustomParam("taskdefinitionkey");
		cache.put("taskdefinitionkey", taskdefinitionkey != null ? taskdefinitionkey.toString() : "");
		// 5. needSubmitRemark 标志
		cache.put("wf_needSubmitRemark", "true");
		// 6. remarkRequired
		cache.put("wf_remarkRequired", String.valueOf(remarkRequired));
	}

	/**
	 * 将仅人员指派场景的变量缓存到 page cache。
	 */
	private void cacheForAssignPersonOnly(IFormView view, OperateOption option,
										  Map<String, String> wfOptionsMap, String opKey, FormShowParameter para) {
		// Same as the step-mode cache, without wf_wfOptionsMap and the remark flags.
		IPageCache cache = view.getPageCache();
		// 1. operateKey
		cache.put("operateKey", opKey);
		// 2. OptionVariables
		Map<String, String> optionVariables = option.getVariables();
		if (optionVariables != null) {
			optionVariables.putAll(wfOptionsMap);
			cache.put("optionVariables", SerializationUtils.toJsonString(optionVariables));
		}
		// 3. taskdefinitionkey
		Object taskdefinitionkey = para.getCustomParam("taskdefinitionkey");
		cache.put("taskdefinitionkey", taskdefinitionkey != null ? taskdefinitionkey.toString() : "");
	}

	/**
	 * 将父窗口的 serviceAppId 传递到子弹窗。
	 */
	private void copyServiceAppId(IFormView view, FormShowParameter para) {
		// Only a non-empty serviceAppId of the parent form is copied.
		FormShowParameter formShowParameter = view.getFormShowParameter();
		if (formShowParameter != null) {
			String pServiceAppId = formShowParameter.getServiceAppId();
			if (StringUtils.isNotEmpty(pServiceAppId)) {
				para.setCustomParam("serviceAppId", pServiceAppId);
			}
		}
	}

	/**
	 * 解析任务定义 key。优先级：wfOptionsMap -> option变量 -> 表单参数 -> 查task表
	 */
	private String resolveTaskDefinitionKey(IFormView view, OperateOption option,
											Map<String, String> wfOptionsMap,
											ListSelectedRowCollection listSelectedData) {
		// Fallback order: nodeid in wfOptionsMap, the option's taskdefinitionkey, the form's
		// taskDefinitionKey custom parameter, then the bill's wf_task row.
		String taskDefKey = wfOptionsMap.get("nodeid");
		if (StringUtils.isBlank(taskDefKey)) {
			taskDefKey = option.getVariableValue("taskdefinitionkey", "");
		}
		if (StringUtils.isBlank(taskDefKey)) {
			Object obj = view.getFormShowParameter().getCustomParam("taskDefinitionKey");
			if (obj != null) {
				taskDefKey = obj.toString();
			}
		}
		// 如果仍然没有，从任务表查询当前任务的 taskdefinitionkey
		if (StringUtils.isBlank(taskDefKey)) {
			String businessKey = null;
			if (listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
				Object pk = listSelectedData.get(0).getPrimaryKeyValue();
				if (pk != null) {
					businessKey = pk.toString();
				}
			} else {
				DynamicObject entity = view.getModel().getDataEntity();
				if (entity != null && entity.getPkValue() != null) {
					businessKey = entity.getPkValue().toString();
				}
			}
			if (StringUtils.isNotBlank(businessKey)) {
				try {
					// queryOne reads one wf_task row for the key; a query failure only logs a
					// warning and leaves the key blank.
					DynamicObject taskObj = QueryServiceHelper.queryOne("wf_task",
							"taskdefinitionkey",
							new QFilter[]{new QFilter("businesskey", "=", businessKey)});
					if (taskObj != null) {
						taskDefKey = taskObj.getString("taskdefinitionkey");
					}
				} catch (Exception e) {
					logger.warn("resolveTaskDefinitionKey: query task error: " + e.getMessage());
				}
			}
		}
		return taskDefKey;
	}

	/**
	 * 解析 businessKey（从列表选中行或表单数据实体）。
	 */
	private String resolveBusinessKey(IFormView view, ListSelectedRowCollection listSelectedData) {
		// A selected row with a null key falls through to the form's bill key.
		if (listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
			Object pk = listSelectedData.get(0).getPrimaryKeyValue();
			if (pk != null) {
				return pk.toString();
			}
		}
		DynamicObject entity = view.getModel().getDataEntity();
		if (entity != null && entity.getPkValue() != null) {
			return entity.getPkValue().toString();
		}
		// Null when neither source has a key.
		return null;
	}

	// ==================== 日志工具方法 ====================

	private void warn(String log, Throwable e) {
		// Logging helpers for the dialog, script-plugin and archive code, wrapping the instance
		// logger.
		logger.warn(log, e);
	}

	private void error(String log, Throwable e) {
		logger.error(log, e);
	}

	private void info(String log) {
		logger.info(log);
	}

}
