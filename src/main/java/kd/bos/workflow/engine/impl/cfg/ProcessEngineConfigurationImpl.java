/*
 * Assembles a workflow engine configuration and serves as the registry its components reach back
 * into. The constructor runs init, which chains the command interceptors, hands the resulting
 * executor to the four services, and registers the event listeners. init also builds the helpers
 * and managers and fills the job and event handler tables keyed by type. Entity managers are
 * created lazily by reflection from their interface names, one instance per class, and kept for
 * the life of this configuration. The message service and event job manager are also built on
 * first use, under the object's lock. buildProcessEngine wraps the finished configuration in an
 * engine.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventDispatcherImpl;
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
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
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
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DefaultFailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.EventAddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MessageJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimerStartEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.MobileBillSummaryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.util.DefaultClockImpl;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.ToDoJobHandler;
import kd.bos.workflow.engine.runtime.Clock;
import kd.bos.workflow.engine.task.center.EntityCreateListener;
import kd.bos.workflow.engine.task.center.EntityDeleteListener;

/**
 * 流程引擎配置：创建命令执行器、服务、实体管理器及引擎运行所需的各个组件
 */
public class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {

	/**
	 * Initial value of processEngineName.
	 */
	public static final String DEFAULT_ENGINE_NAME = "default";
	/**
	 * Loaded by name through newInstance, so this module compiles without a direct reference to
	 * the implementation class.
	 */
	private static final String MESSAGE_SERVICE_CLASS = "kd.bos.workflow.engine.msg.MessageServiceImpl";

	protected String processEngineName = DEFAULT_ENGINE_NAME;
	/**
	 * The same config object is given to the command executor in init; changes made to it later
	 * are seen by that executor.
	 */
	protected CommandConfig defaultCommandConfig = new CommandConfig();
	/**
	 * Assigned only in init; null until the constructor has run.
	 */
	protected CommandExecutor commandExecutor;

	/**
	 * Field initializers run before the constructor body, so these four services already exist
	 * when init wires the command executor into them.
	 */
	protected TaskService taskService = new TaskServiceImpl(this);
	protected RuntimeService runtimeService = new RuntimeServiceImpl(this);
	protected RepositoryService repositoryService = new RepositoryServiceImpl(this);
	protected HistoryService historyService = new HistoryServiceImpl(this);

	/**
	 * Keyed by the class passed to getEntityManager, not by the implementation class, so an
	 * interface and its Impl asked for separately get two entries. A ConcurrentHashMap lets
	 * several threads ask at once.
	 */
	protected final Map<Class<?>, Object> entityManagers = new ConcurrentHashMap<>();
	/**
	 * Plain HashMaps filled only during init; after that they are only read through the getters.
	 */
	protected final Map<String, EventHandler> eventHandlers = new HashMap<>();
	protected final Map<String, JobHandler> jobHandlers = new HashMap<>();
	/**
	 * A concurrent map, so several threads can use the cache returned by getDynModelConfigCache at
	 * the same time.
	 */
	protected final Map<String, Map<String, UserTask>> dynModelConfigCache = new ConcurrentHashMap<>();

	protected Clock clock = new DefaultClockImpl();
	/**
	 * Read once in init when the history manager is created. Changing it afterwards does not reach
	 * that manager.
	 */
	protected HistoryLevel historyLevel = HistoryLevel.AUDIT;
	/**
	 * Copied into the event dispatcher in init; later changes to this field do not enable or
	 * disable the dispatcher.
	 */
	protected boolean enableEventDispatcher = true;
	protected boolean enableBecEventDispatcher = true;
	protected boolean enableOperationLogging = true;
	/**
	 * Default of five minutes; only exposed through its getter in this class.
	 */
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

	/**
	 * Because init runs from this constructor, a subclass that overrides init runs before the
	 * subclass's own field initializers, and sees those fields unset.
	 */
	public ProcessEngineConfigurationImpl() {
		init();
	}

	/**
	 * 按配置建出流程引擎
	 */
	public ProcessEngine buildProcessEngine() {
		// Each call makes a new engine over this same configuration, so engines built from one
		// configuration share its services, managers and caches.
		return new ProcessEngineImpl(this);
	}

	/**
	 * The steps run in order. Components built here are given this configuration while init is
	 * still running, so any field assigned further down is still null at the moment they are
	 * constructed.
	 */
	protected void init() {
		CommandInterceptor transaction = new TransactionInterceptor();
		CommandInterceptor context = new CommandContextInterceptor(this);
		// The chain is transaction, then command context, then invoker. The transaction
		// interceptor is outermost, so the context opened for a command lies inside the
		// transaction that wraps it.
		transaction.setNext(context);
		context.setNext(new CommandInvoker());
		// The executor gets only the head of the chain; every command passes through all three
		// interceptors in that order.
		commandExecutor = new CommandExecutorImpl(defaultCommandConfig, transaction);
		// Each service is cast to ServiceImpl; a service field set to another kind of object would
		// fail here with ClassCastException.
		for (Object service : new Object[] { taskService, runtimeService, repositoryService, historyService }) {
			((ServiceImpl) service).setCommandExecutor(commandExecutor);
		}
		eventDispatcher = new ActivitiEventDispatcherImpl();
		// Uses the value of enableEventDispatcher at this moment.
		eventDispatcher.setEnabled(enableEventDispatcher);
		eventDispatcher.addEventListener(new EntityCreateListener(), ActivitiEventType.ENTITY_CREATED);
		EntityDeleteListener entityDeleteListener = new EntityDeleteListener();
		eventDispatcher.addEventListener(entityDeleteListener, ActivitiEventType.ENTITY_DELETED);
		// 参与人与执行实例的更新按其属性修改记录经同一监听计入数量；其余实体的分支只处理删除
		eventDispatcher.addEventListener(new ActivitiEventListener() {
			@Override
			public void onEvent(ActivitiEvent event) {
				// The cast assumes every ENTITY_UPDATED event is an ActivitiEntityEvent; any other
				// event type would throw ClassCastException.
				Object entity = ((ActivitiEntityEvent) event).getEntity();
				if (entity instanceof IdentityLinkEntity || entity instanceof ExecutionEntity) {
					entityDeleteListener.onEvent(event);
				}
			}

			@Override
			public boolean isFailOnException() {
				// Reuses the delete listener's setting, so update events forwarded to it fail or
				// continue on exceptions exactly as delete events do.
				return entityDeleteListener.isFailOnException();
			}
		}, ActivitiEventType.ENTITY_UPDATED);
		taskHelper = new TaskHelper();
		listenerNotificationHelper = new ListenerNotificationHelper();
		participantCalculator = new ParticipantCalculatorImpl(this);
		processInstanceHelper = new ProcessInstanceHelper();
		dynamicProcessDefinitionHelper = new DynamicProcessDefinitionHelper();
		expressionManager = new ExpressionManager();
		// Receives the historyLevel value held at this point, AUDIT unless a subclass has already
		// changed it.
		historyManager = new DefaultHistoryManager(this, historyLevel);
		deploymentManager = new DeploymentManager(this);
		jobManager = new ScheduleBasedJobManager(this);
		asyncExecutor = new AsyncExecutor(this);
		failedJobCommandFactory = new DefaultFailedJobCommandFactory();
		billConversionCalculator = new BillCalculatorExecutor();
		// Each handler is stored under its own getType value. If two handlers returned the same
		// type, the later one in this array would replace the earlier one.
		for (JobHandler handler : new JobHandler[] { new AsyncContinuationJobHandler(), new AsyncTriggerJobHandler(),
				new AddressProcessJobHandler(), new TimerStartEventJobHandler(), new CirculateJobHandler(), new MessageJobHandler(),
				new EventAddressProcessJobHandler(), new ToDoJobHandler(), new CompensationTaskJobHandler(),
				new WaitEventJobHandler(), new TaskRuleAnalysisJobHandler(), new AutoCoordinateJobHandler(),
				new ExpireModelJobHandler(), new StartRPAProcessJobHandler(), new DelayBroadcastJobHandler() }) {
			jobHandlers.put(handler.getType(), handler);
		}
		CompensationEventHandler compensationEventHandler = new CompensationEventHandler();
		// Keyed by whatever type the handler reports, not by a constant.
		eventHandlers.put(compensationEventHandler.getEventHandlerType(), compensationEventHandler);
		// WaitEventHandler serves four keys. The no-argument instance is registered under
		// WaitEventHandler.TYPE, and the other three receive the same string they are keyed by.
		eventHandlers.put(WaitEventHandler.TYPE, new WaitEventHandler());
		eventHandlers.put(WaitEventReceivedCmd.WAIT_EVENT, new WaitEventHandler(WaitEventReceivedCmd.WAIT_EVENT));
		eventHandlers.put(WaitActionsEventReceivedCmd.WAIT_ACTIONS, new WaitEventHandler(WaitActionsEventReceivedCmd.WAIT_ACTIONS));
		eventHandlers.put("message", new WaitEventHandler("message"));
		// getEventHandler returns null for any type not put into the map in these lines.
		eventHandlers.put(SignalEventHandler.TYPE, new SignalEventHandler());
	}

	/**
	 * 取实体管理器：按接口名加 Impl 找到实现类，以本配置构造，建一次后复用
	 */
	@SuppressWarnings("unchecked")
	public <T> T getEntityManager(Class<T> managerClass) {
		// computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, even if
		// several threads ask together. If newInstance throws, nothing is stored, and the next
		// call tries again.
		return (T) entityManagers.computeIfAbsent(managerClass, type -> {
			// For an interface such as TaskEntityManager the implementation is loaded as
			// TaskEntityManagerImpl in the same package. A concrete class is instantiated under
			// its own name.
			String className = type.isInterface() ? type.getName() + "Impl" : type.getName();
			return newInstance(className);
		});
	}

	/**
	 * 实体类（接口 XxxEntity 或实现 XxxEntityImpl）对应的实体管理器 XxxEntityManager
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> AbstractEntityManager<T> getEntityManagerByEntityClass(
			Class<? extends Entity> entityClass) {
		// For example, TaskEntityImpl loses its trailing "Impl", becomes TaskEntity and then
		// TaskEntityManager. That name goes through getEntityManager, which instantiates
		// TaskEntityManagerImpl.
		String name = entityClass.getName();
		if (name.endsWith("Impl")) {
			// Strips the four characters of "Impl". A name without that suffix is used as it is.
			name = name.substring(0, name.length() - 4);
		}
		try {
			// The result is cast without checking that the class found extends
			// AbstractEntityManager.
			return (AbstractEntityManager<T>) getEntityManager(Class.forName(name + "Manager"));
		} catch (ClassNotFoundException e) {
			// Wraps the checked exception so callers face only an unchecked failure naming the
			// entity class.
			throw new IllegalStateException("no entity manager for " + entityClass.getName(), e);
		}
	}

	/**
	 * Only public constructors are considered, because getConstructors returns only those. The
	 * first one with a single parameter that can hold this configuration (this class, a supertype
	 * of it, or Object) gets this configuration. Otherwise the public no-argument constructor is
	 * used.
	 */
	protected Object newInstance(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			for (Constructor<?> constructor : clazz.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				if (types.length == 1 && types[0].isAssignableFrom(ProcessEngineConfigurationImpl.class)) {
					return constructor.newInstance(this);
				}
			}
			// With no public no-argument constructor, getConstructor throws NoSuchMethodException,
			// which ends up in the IllegalStateException below.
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
		// Returns the live map, so entries put by a caller become visible to getJobHandler.
		return jobHandlers;
	}

	public JobHandler getJobHandler(String jobHandlerType) {
		// Returns null for an unregistered type; callers must handle that.
		return jobHandlers.get(jobHandlerType);
	}

	public EventHandler getEventHandler(String eventType) {
		return eventHandlers.get(eventType);
	}

	/**
	 * 动态配置的节点缓存：流程定义 -> (节点 -> 节点模型)
	 */
	public Map<String, Map<String, UserTask>> getDynModelConfigCache() {
		// Returns the live concurrent map itself; entries added or removed by callers are shared
		// by every user of this configuration.
		return dynModelConfigCache;
	}

	/**
	 * 消息服务由消息模块提供，首次使用时按类名创建
	 */
	public synchronized MessageService getMessageService() {
		// The lock on this object makes threads calling at the same time build the service only
		// once. It also orders this check against the reset in refreshAccountConfig.
		if (messageService == null) {
			// Goes through newInstance, so a public constructor taking this configuration is
			// preferred over the no-argument one.
			messageService = (MessageService) newInstance(MESSAGE_SERVICE_CLASS);
		}
		return messageService;
	}

	public List<MessageServiceConfig> getMessageServiceConfigs() {
		List<MessageServiceConfig> configs = getMessageService().getMessageServiceConfigs();
		// A null result becomes a new empty list. A list returned from the service is passed back
		// as it is, not copied.
		return configs == null ? new ArrayList<>() : configs;
	}

	/**
	 * 消息账号配置变更后重新建出消息服务，使其重新读取配置
	 */
	public synchronized void refreshAccountConfig() {
		// Clearing the field is enough. The next getMessageService call builds a fresh instance,
		// and because both methods hold the same lock, a caller never sees a half-finished reset.
		messageService = null;
	}

	public synchronized EvtJobManager getEvtJobManager() {
		// Built lazily under this object's lock, like the message service. refreshAccountConfig
		// does not reset it, so one instance lasts for the life of this configuration.
		if (evtJobManager == null) {
			// Created through newInstance rather than getEntityManager, so it is held in its own
			// field and never appears in entityManagers.
			evtJobManager = (EvtJobManager) newInstance(EvtJobManager.class.getName());
		}
		return evtJobManager;
	}

	// managers:start
	public AdministratorEntityManager getAdministratorEntityManager() {
		// Every getter from here to the end of the class delegates to getEntityManager. Each one
		// therefore shares the same one-instance-per-class cache, and on first use loads the Impl
		// class when the type is an interface.
		return getEntityManager(AdministratorEntityManager.class);
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return getEntityManager(AuditPointInstanceEntityManager.class);
	}

	public BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
		return getEntityManager(BaseChangeLogsEntityManager.class);
	}

	public BillRelationModelManager getBillRelationModelManager() {
		return getEntityManager(BillRelationModelManager.class);
	}

	public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return getEntityManager(BillSubjectModelEntityManager.class);
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return getEntityManager(CirculateRelationEntityManager.class);
	}

	public CommentEntityManager getCommentEntityManager() {
		return getEntityManager(CommentEntityManager.class);
	}

	public CommonAuditCommentEntityManager getCommonAuditCommentEntityManager() {
		return getEntityManager(CommonAuditCommentEntityManager.class);
	}

	public CommonAuditCommentGroupEntityManager getCommonAuditCommentGroupEntityManager() {
		return getEntityManager(CommonAuditCommentGroupEntityManager.class);
	}

	public ConditionParseLogManager getConditionParseLogManager() {
		// Although this manager sits in a log package, it is resolved by the same naming rule as
		// the entity managers.
		return getEntityManager(ConditionParseLogManager.class);
	}

	public ConditionRuleEntityManager getConditionRuleEntityManager() {
		return getEntityManager(ConditionRuleEntityManager.class);
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return getEntityManager(DeadLetterJobEntityManager.class);
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return getEntityManager(DelegateSettingEntityManager.class);
	}

	public DetailLogEntityManager getDetailLogEntityManager() {
		return getEntityManager(DetailLogEntityManager.class);
	}

	public DurationDetailEntityManager getDurationDetailEntityManager() {
		return getEntityManager(DurationDetailEntityManager.class);
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return getEntityManager(DynamicConfigSchemeEntityManager.class);
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return getEntityManager(DynamicResourceEntityManager.class);
	}

	public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return getEntityManager(EventSubscriptionEntityManager.class);
	}

	public EvtAbnormalSubEntityManager getEvtAbnormalSubEntityManager() {
		return getEntityManager(EvtAbnormalSubEntityManager.class);
	}

	public EvtJobEntityManager getEvtJobEntityManager() {
		return getEntityManager(EvtJobEntityManager.class);
	}

	public ExeConversionEntityManager getExeConversionEntityManager() {
		return getEntityManager(ExeConversionEntityManager.class);
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return getEntityManager(ExecutionEntityManager.class);
	}

	public ExpressionExtEntityManager getExpressionExtEntityManager() {
		return getEntityManager(ExpressionExtEntityManager.class);
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return getEntityManager(FailedJobEntityManager.class);
	}

	public FeedbackEntityManager getFeedbackEntityManager() {
		return getEntityManager(FeedbackEntityManager.class);
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return getEntityManager(HiUserActInstEntityManager.class);
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return getEntityManager(HistoricActivityInstanceEntityManager.class);
	}

	public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return getEntityManager(HistoricAttachmentEntityManager.class);
	}

	public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return getEntityManager(HistoricConditionRuleInstanceEntityManager.class);
	}

	public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return getEntityManager(HistoricDynamicResourceEntityManager.class);
	}

	public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return getEntityManager(HistoricFeedbackEntityManager.class);
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return getEntityManager(HistoricIdentityLinkEntityManager.class);
	}

	public HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return getEntityManager(HistoricJobRecordEntityManager.class);
	}

	public HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return getEntityManager(HistoricProcCompactEntityManager.class);
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return getEntityManager(HistoricProcessInstanceEntityManager.class);
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return getEntityManager(HistoricTaskInstanceEntityManager.class);
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return getEntityManager(HistoricVariableInstanceEntityManager.class);
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return getEntityManager(IdentityLinkEntityManager.class);
	}

	public JobEntityManager getJobEntityManager() {
		return getEntityManager(JobEntityManager.class);
	}

	public KeyAuditorEntityManager getKeyAuditorEntityManager() {
		return getEntityManager(KeyAuditorEntityManager.class);
	}

	public MobileBillSummaryEntityManager getMobileBillSummaryEntityManager() {
		return getEntityManager(MobileBillSummaryEntityManager.class);
	}

	public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return getEntityManager(ModelDataChangeLogEntityManager.class);
	}

	public ModelEntityManager getModelEntityManager() {
		return getEntityManager(ModelEntityManager.class);
	}

	/**
	 * The getter name and the returned type differ, so a search for the type name will not find
	 * this getter by name.
	 */
	public ModelModifyLogEntityManager getModifyLogEntityManager() {
		return getEntityManager(ModelModifyLogEntityManager.class);
	}

	public OperationLogEntityManager getOperationLogEntityManager() {
		return getEntityManager(OperationLogEntityManager.class);
	}

	public OrgTypeEntityManager getOrgTypeEntityManager() {
		return getEntityManager(OrgTypeEntityManager.class);
	}

	public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return getEntityManager(ParticipantModelCfgEntityManager.class);
	}

	public ParticipantModelEntityManager getParticipantModelEntityManager() {
		return getEntityManager(ParticipantModelEntityManager.class);
	}

	/**
	 * Returns PreComputorInstanceEntityManager, although the getter name leaves out "Instance".
	 */
	public PreComputorInstanceEntityManager getPreComputorEntityManager() {
		return getEntityManager(PreComputorInstanceEntityManager.class);
	}

	public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return getEntityManager(ProcTemplateCategoryEntityManager.class);
	}

	public ProcTemplateEntityManager getProcTemplateEntityManager() {
		return getEntityManager(ProcTemplateEntityManager.class);
	}

	public ProcTemplateReleaseLogEntityManager getProcTemplateReleaseLogEntityManager() {
		return getEntityManager(ProcTemplateReleaseLogEntityManager.class);
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return getEntityManager(ProcessCategoryEntityManager.class);
	}

	public ProcessConfigEntityManager getProcessConfigEntityManager() {
		return getEntityManager(ProcessConfigEntityManager.class);
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return getEntityManager(ProcessDefinitionEntityManager.class);
	}

	public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return getEntityManager(ProcessDefinitionInfoEntityManager.class);
	}

	public ProcessInfoEntityManager getProcessInfoEntityManager() {
		return getEntityManager(ProcessInfoEntityManager.class);
	}

	public ResourceEntityManager getResourceEntityManager() {
		return getEntityManager(ResourceEntityManager.class);
	}

	public ResourceRelationEntityManager getResourceRelationEntityManager() {
		return getEntityManager(ResourceRelationEntityManager.class);
	}

	public RoleEntityManager getRoleEntityManager() {
		return getEntityManager(RoleEntityManager.class);
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return getEntityManager(RuleTaskRelationEntityManager.class);
	}

	public SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return getEntityManager(SuspendedJobEntityManager.class);
	}

	public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return getEntityManager(TaskCenterNavigationEntityManager.class);
	}

	public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return getEntityManager(TaskCenterRuleEntityManager.class);
	}

	public TaskEntityManager getTaskEntityManager() {
		return getEntityManager(TaskEntityManager.class);
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return getEntityManager(TaskHandleLogEntityManager.class);
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return getEntityManager(TimerJobEntityManager.class);
	}

	/**
	 * Returns ThirdCommentEntityManager under the getter name shown here.
	 */
	public ThirdCommentEntityManager getTrdCommentEntityManager() {
		return getEntityManager(ThirdCommentEntityManager.class);
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return getEntityManager(VariableInstanceEntityManager.class);
	}

	public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return getEntityManager(WorksTransferLogEntityManager.class);
	}

	public HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return getEntityManager(HistoricTrdDataSourceRecordEntityManager.class);
	}

	public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return getEntityManager(TaskToDoGroupEntityManager.class);
	}

	public DeploymentEntityManager getDeploymentEntityManager() {
		// Like the other getters here, this one creates the manager on first call and returns the
		// cached instance after that.
		return getEntityManager(DeploymentEntityManager.class);
	}

	// managers:end
}
