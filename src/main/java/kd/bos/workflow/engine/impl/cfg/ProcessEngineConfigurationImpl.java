package kd.bos.workflow.engine.impl.cfg;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventDispatcherImpl;
import kd.bos.workflow.engine.task.center.EntityCreateListener;
import kd.bos.workflow.engine.task.center.EntityDeleteListener;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ProcessEngineImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.ScheduleBasedJobManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpmn.deployer.DeploymentManager;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.event.CompensationEventHandler;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.event.SignalEventHandler;
import kd.bos.workflow.engine.impl.event.WaitEventHandler;
import kd.bos.workflow.engine.impl.history.DefaultHistoryManager;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContextInterceptor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutorImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandInterceptor;
import kd.bos.workflow.engine.impl.interceptor.CommandInvoker;
import kd.bos.workflow.engine.impl.interceptor.TransactionInterceptor;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DefaultFailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.EventAddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MessageJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.msg.ToDoJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimerStartEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.util.DefaultClockImpl;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.runtime.Clock;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

/**
 * 流程引擎配置：创建命令执行器、服务、实体管理器及引擎运行所需的各个组件
 */
public class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {

	public static final String DEFAULT_ENGINE_NAME = "default";
	private static final String MESSAGE_SERVICE_CLASS = "kd.bos.workflow.engine.msg.MessageServiceImpl";

	protected String processEngineName = DEFAULT_ENGINE_NAME;
	protected CommandConfig defaultCommandConfig = new CommandConfig();
	protected CommandExecutor commandExecutor;

	protected TaskService taskService = new TaskServiceImpl(this);
	protected RuntimeService runtimeService = new RuntimeServiceImpl(this);
	protected RepositoryService repositoryService = new RepositoryServiceImpl(this);
	protected HistoryService historyService = new HistoryServiceImpl(this);

	protected final Map<Class<?>, Object> entityManagers = new ConcurrentHashMap<>();
	protected final Map<String, EventHandler> eventHandlers = new HashMap<>();
	protected final Map<String, JobHandler> jobHandlers = new HashMap<>();
	protected final Map<String, Map<String, UserTask>> dynModelConfigCache = new ConcurrentHashMap<>();

	protected Clock clock = new DefaultClockImpl();
	protected HistoryLevel historyLevel = HistoryLevel.AUDIT;
	protected boolean enableEventDispatcher = true;
	protected boolean enableBecEventDispatcher = true;
	protected boolean enableOperationLogging = true;
	protected int asyncJobLockTimeInMinutes = 5;

	protected ActivitiEventDispatcher eventDispatcher;
	protected TaskHelper taskHelper;
	protected ListenerNotificationHelper listenerNotificationHelper;
	protected ParticipantCalculator participantCalculator;
	protected ProcessInstanceHelper processInstanceHelper;
	protected DynamicProcessDefinitionHelper dynamicProcessDefinitionHelper;
	protected ExpressionManager expressionManager;
	protected HistoryManager historyManager;
	protected DeploymentManager deploymentManager;
	protected JobManager jobManager;
	protected AsyncExecutor asyncExecutor;
	protected FailedJobCommandFactory failedJobCommandFactory;
	protected BillCalculatorExecutor billConversionCalculator;
	protected MessageService messageService;
	protected EvtJobManager evtJobManager;

	public ProcessEngineConfigurationImpl() {
		init();
	}

	/**
	 * 按配置建出流程引擎
	 */
	public ProcessEngine buildProcessEngine() {
		return new ProcessEngineImpl(this);
	}

	protected void init() {
		CommandInterceptor transaction = new TransactionInterceptor();
		CommandInterceptor context = new CommandContextInterceptor(this);
		transaction.setNext(context);
		context.setNext(new CommandInvoker());
		commandExecutor = new CommandExecutorImpl(defaultCommandConfig, transaction);
		for (Object service : new Object[] { taskService, runtimeService, repositoryService, historyService }) {
			((ServiceImpl) service).setCommandExecutor(commandExecutor);
		}
		eventDispatcher = new ActivitiEventDispatcherImpl();
		eventDispatcher.setEnabled(enableEventDispatcher);
		eventDispatcher.addEventListener(new EntityCreateListener(), ActivitiEventType.ENTITY_CREATED);
		eventDispatcher.addEventListener(new EntityDeleteListener(), ActivitiEventType.ENTITY_DELETED);
		taskHelper = new TaskHelper();
		listenerNotificationHelper = new ListenerNotificationHelper();
		participantCalculator = new ParticipantCalculatorImpl(this);
		processInstanceHelper = new ProcessInstanceHelper();
		dynamicProcessDefinitionHelper = new DynamicProcessDefinitionHelper();
		expressionManager = new ExpressionManager();
		historyManager = new DefaultHistoryManager(this, historyLevel);
		deploymentManager = new DeploymentManager(this);
		jobManager = new ScheduleBasedJobManager(this);
		asyncExecutor = new AsyncExecutor(this);
		failedJobCommandFactory = new DefaultFailedJobCommandFactory();
		billConversionCalculator = new BillCalculatorExecutor();
		for (JobHandler handler : new JobHandler[] { new AsyncContinuationJobHandler(), new AsyncTriggerJobHandler(),
				new AddressProcessJobHandler(), new TimerStartEventJobHandler(), new CirculateJobHandler(), new MessageJobHandler(),
				new EventAddressProcessJobHandler(), new ToDoJobHandler(), new CompensationTaskJobHandler(),
				new WaitEventJobHandler(), new TaskRuleAnalysisJobHandler(), new AutoCoordinateJobHandler() }) {
			jobHandlers.put(handler.getType(), handler);
		}
		CompensationEventHandler compensationEventHandler = new CompensationEventHandler();
		eventHandlers.put(compensationEventHandler.getEventHandlerType(), compensationEventHandler);
		eventHandlers.put(WaitEventHandler.TYPE, new WaitEventHandler());
		eventHandlers.put("message", new WaitEventHandler("message"));
		eventHandlers.put(SignalEventHandler.TYPE, new SignalEventHandler());
	}

	/**
	 * 取实体管理器：按接口名加 Impl 找到实现类，以本配置构造，建一次后复用
	 */
	@SuppressWarnings("unchecked")
	public <T> T getEntityManager(Class<T> managerClass) {
		return (T) entityManagers.computeIfAbsent(managerClass, type -> {
			String className = type.isInterface() ? type.getName() + "Impl" : type.getName();
			return newInstance(className);
		});
	}

	/**
	 * 实体类（接口 XxxEntity 或实现 XxxEntityImpl）对应的实体管理器 XxxEntityManager
	 */
	@SuppressWarnings("unchecked")
	public <T extends kd.bos.workflow.engine.impl.persistence.entity.Entity> kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager<T> getEntityManagerByEntityClass(
			Class<? extends kd.bos.workflow.engine.impl.persistence.entity.Entity> entityClass) {
		String name = entityClass.getName();
		if (name.endsWith("Impl")) {
			name = name.substring(0, name.length() - 4);
		}
		try {
			return (kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager<T>) getEntityManager(Class.forName(name + "Manager"));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no entity manager for " + entityClass.getName(), e);
		}
	}

	protected Object newInstance(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			for (Constructor<?> constructor : clazz.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				if (types.length == 1 && types[0].isAssignableFrom(ProcessEngineConfigurationImpl.class)) {
					return constructor.newInstance(this);
				}
			}
			return clazz.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}

	public String getProcessEngineName() {
		return processEngineName;
	}

	public CommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

	public CommandConfig getDefaultCommandConfig() {
		return defaultCommandConfig;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public HistoryService getHistoryService() {
		return historyService;
	}

	public Clock getClock() {
		return clock;
	}

	public HistoryLevel getHistoryLevel() {
		return historyLevel;
	}

	public boolean isEnableEventDispatcher() {
		return enableEventDispatcher;
	}

	public boolean isEnableBecEventDispatcher() {
		return enableBecEventDispatcher;
	}

	public boolean isEnableOperationLogging() {
		return enableOperationLogging;
	}

	public int getAsyncJobLockTimeInMinutes() {
		return asyncJobLockTimeInMinutes;
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public TaskHelper getTaskHelper() {
		return taskHelper;
	}

	public ListenerNotificationHelper getListenerNotificationHelper() {
		return listenerNotificationHelper;
	}

	public ParticipantCalculator getParticipantCalculator() {
		return participantCalculator;
	}

	public ProcessInstanceHelper getProcessInstanceHelper() {
		return processInstanceHelper;
	}

	public DynamicProcessDefinitionHelper getDynamicProcessDefinitionHelper() {
		return dynamicProcessDefinitionHelper;
	}

	public ExpressionManager getExpressionManager() {
		return expressionManager;
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public DeploymentManager getDeploymentManager() {
		return deploymentManager;
	}

	public JobManager getJobManager() {
		return jobManager;
	}

	@Override
	public AsyncExecutor getAsyncExecutor() {
		return asyncExecutor;
	}

	public FailedJobCommandFactory getFailedJobCommandFactory() {
		return failedJobCommandFactory;
	}

	public BillCalculatorExecutor getBillConversionCalculator() {
		return billConversionCalculator;
	}

	/**
	 * 作业处理器：处理类型 -> 处理器
	 */
	public Map<String, JobHandler> getJobHandlers() {
		return jobHandlers;
	}

	public JobHandler getJobHandler(String jobHandlerType) {
		return jobHandlers.get(jobHandlerType);
	}

	public EventHandler getEventHandler(String eventType) {
		return eventHandlers.get(eventType);
	}

	/**
	 * 动态配置的节点缓存：流程定义 -> (节点 -> 节点模型)
	 */
	public Map<String, Map<String, UserTask>> getDynModelConfigCache() {
		return dynModelConfigCache;
	}

	/**
	 * 消息服务由消息模块提供，首次使用时按类名创建
	 */
	public synchronized MessageService getMessageService() {
		if (messageService == null) {
			messageService = (MessageService) newInstance(MESSAGE_SERVICE_CLASS);
		}
		return messageService;
	}

	public List<MessageServiceConfig> getMessageServiceConfigs() {
		List<MessageServiceConfig> configs = getMessageService().getMessageServiceConfigs();
		return configs == null ? new ArrayList<>() : configs;
	}

	/**
	 * 消息账号配置变更后重新建出消息服务，使其重新读取配置
	 */
	public synchronized void refreshAccountConfig() {
		messageService = null;
	}

	public synchronized EvtJobManager getEvtJobManager() {
		if (evtJobManager == null) {
			evtJobManager = (EvtJobManager) newInstance(EvtJobManager.class.getName());
		}
		return evtJobManager;
	}

	// managers:start
	public kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager getAdministratorEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager getBillRelationModelManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager getCommentEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentEntityManager getCommonAuditCommentEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentGroupEntityManager getCommonAuditCommentGroupEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentGroupEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager getConditionParseLogManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ConditionRuleEntityManager getConditionRuleEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ConditionRuleEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager getDetailLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager getDurationDetailEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager.class);
	}

	public kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager getEvtAbnormalSubEntityManager() {
		return getEntityManager(kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager.class);
	}

	public kd.bos.bec.engine.persistence.job.EvtJobEntityManager getEvtJobEntityManager() {
		return getEntityManager(kd.bos.bec.engine.persistence.job.EvtJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager getExeConversionEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager getExecutionEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager getExpressionExtEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager getFailedJobEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager getFeedbackEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager getJobEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager getKeyAuditorEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.basedata.MobileBillSummaryEntityManager getMobileBillSummaryEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.basedata.MobileBillSummaryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager getModelEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager getModifyLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager getOperationLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager getOrgTypeEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager getParticipantModelEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager getPreComputorEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager getProcTemplateEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager getProcTemplateReleaseLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager getProcessConfigEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager getProcessInfoEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager getResourceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager getResourceRelationEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager getRoleEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager getTaskEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager getTimerJobEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager getTrdCommentEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManager getDeploymentEntityManager() {
		return getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManager.class);
	}

	// managers:end
}
