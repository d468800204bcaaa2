/*
 * Holds the state of one command run: the command, the engine configuration, an agenda built
 * around this context, a DbSqlSession opened on first use, an attribute map, close listeners and
 * the first failure seen. Code works through it while the command runs and then calls close().
 * close() runs listener callbacks, flushes and closes the session, schedules the after-transaction
 * callbacks and rethrows any recorded failure. The entity-manager and service getters delegate to
 * ProcessEngineConfigurationImpl on each call. Per-run caches (dynamic objects, user positions,
 * log contexts, quantity summaries) are final collections that last as long as this object.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpmn.deployer.DeploymentManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.log.LogContext;
import kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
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
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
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
import kd.bos.workflow.engine.impl.persistence.entity.job.ExecuteJobManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventManager;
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
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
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
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;

/**
 * 命令上下文：一次命令执行期间的会话、实体管理器、属性、议程与关闭监听
 */
public class CommandContext {

	/**
	 * Prefix for attribute keys that hold a withdrawn task's historic activity instance; the task
	 * id is appended, so task id "42" uses the key "withdrawHistActInst_42", which
	 * getWithdrawHistActInst reads back.
	 */
	public static final String WITHDRAW_HIST_ACT_INST = "withdrawHistActInst_";

	private static final Log logger = LogFactory.getLog(CommandContext.class);

	protected Command<?> command;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * Created in the constructor with this context as its owner, so it is non-null from
	 * construction on.
	 */
	protected ActivitiEngineAgenda agenda;
	protected AbstractOperation agendaOperation;
	/**
	 * Stays null until getDbSqlSession first asks for it; flushSessions and closeSessions skip a
	 * null session, so a command that never requested one has nothing to flush or close.
	 */
	protected DbSqlSession dbSqlSession;
	/**
	 * Created by the first addAttribute call; getAttribute and removeAttribute treat a null map as
	 * empty.
	 */
	protected Map<String, Object> attributes;
	/**
	 * Created by the first addCloseListener. Every callback loop checks for null and walks by
	 * index in insertion order, re-reading size() each pass, so a listener added during a callback
	 * is also called in that pass.
	 */
	protected List<CommandContextCloseListener> closeListeners;
	/**
	 * Holds the first failure recorded through exception(Throwable); later ones are only logged,
	 * and close() rethrows this one.
	 */
	protected Throwable exception;
	/**
	 * Only stored and returned here; this class never reads it itself.
	 */
	protected boolean reused;
	/**
	 * Set to true in close()'s outer finally, even when closing failed;
	 * executeCloseListenersAfterTransaction checks it.
	 */
	protected boolean closed;
	protected boolean getNextNodeCmd;
	/**
	 * Only stored and returned by this class; callers set and read it.
	 */
	protected DynamicObject parsedBusinessObject;
	/**
	 * A live map handed out by getCachedDynamicObj; keys and values are whatever callers put in,
	 * and it is never cleared here.
	 */
	protected final Map<String, Object> cachedDynamicObj = new HashMap<>();
	/**
	 * Keyed by the user id taken from each stored ParticipantPositionEntity; entries stay for the
	 * life of this context.
	 */
	protected final Map<Long, ParticipantPositionEntity> userPositionCache = new HashMap<>();
	/**
	 * Holds one LogContext per scene type; setLogContextMap replaces any earlier entry for the
	 * same type.
	 */
	protected final Map<String, LogContext> logContextMap = new HashMap<>();
	/**
	 * Used as a stack: setLogContext pushes to the front and getLogContext peeks at the front.
	 * Nothing in this class pops it, so callers that push must remove entries through
	 * getLogContextList.
	 */
	protected final LinkedList<LogContext> logContextList = new LinkedList<>();
	/**
	 * A live list returned by getQuantitySummaryInfos, to which callers add directly.
	 */
	protected final List<Object> quantitySummaryInfos = new ArrayList<>();

	/**
	 * The agenda gets this context while the constructor is still running. Field initializers have
	 * already run, so the final caches exist, but dbSqlSession, attributes and closeListeners are
	 * still null.
	 */
	public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.command = command;
		this.processEngineConfiguration = processEngineConfiguration;
		this.agenda = new DefaultActivitiEngineAgenda(this);
	}

	/**
	 * 关闭：依次回调 closing、刷新会话、afterSessionsFlush，事务结束后 closed 或 closeFailure；有异常则抛出
	 */
	public void close() {
		// Set first, so listeners and any code running during close can tell through
		// getAttribute("isClose") that closing has begun.
		addAttribute("isClose", Boolean.TRUE);
		try {
			try {
				try {
					// The closing callbacks run before the flush, so they can still add work to
					// the session. If one throws, the remaining closing callbacks and the flush
					// are skipped, and the error is recorded below.
					executeCloseListenersClosing();
					// A failure recorded while the command ran or during closing skips the flush,
					// so pending changes from a failed command are not written.
					if (exception == null) {
						flushSessions();
					}
				} catch (Throwable e) {
					// Recorded instead of thrown, so that the finally block below still schedules
					// the after-transaction callbacks and the session still gets closed.
					exception(e);
				} finally {
					try {
						if (exception == null) {
							// afterSessionsFlush runs only when the closing callbacks and the
							// flush both succeeded.
							executeCloseListenersAfterSessionFlushed();
						}
					} catch (Throwable e) {
						exception(e);
					}
					// Logged now, because a failure here is rethrown only at the end of close().
					if (exception != null) {
						logException();
					}
					// closed 在事务提交后回调，closeFailure 在命令失败或事务回滚后回调；没有事务时立即回调
					final boolean failed = exception != null;
					TX.addCommitListener(rollbacked -> executeCloseListenersAfterTransaction(failed || rollbacked));
				}
			} finally {
				// Runs in a finally block, so the session is closed even when a listener or the
				// flush threw; an error from closing it is recorded rather than thrown.
				closeSessions();
			}
		} catch (Throwable e) {
			// Catches anything thrown outside the inner handlers, such as from
			// TX.addCommitListener; as everywhere, only the first failure is kept.
			exception(e);
		} finally {
			// Set whether or not closing succeeded, and before the rethrow, so isClosed() is
			// already true when the caller catches the exception.
			closed = true;
		}
		if (exception != null) {
			rethrow();
		}
	}

	/**
	 * Reads exception.getMessage(), so it must only be called with a failure recorded; both calls
	 * in this class check for that first. A missing command is logged as an empty class name.
	 */
	protected void logException() {
		logger.info("命令执行失败: " + (command == null ? "" : command.getClass().getName()) + ", " + exception.getMessage());
	}

	protected void executeCloseListenersClosing() {
		// There is no per-listener catch: the first listener that throws ends the loop, and
		// close() records the error.
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			closeListeners.get(i).closing(this);
		}
	}

	protected void executeCloseListenersAfterSessionFlushed() {
		// As with closing, a throwing listener stops the loop here, and close() records the error.
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			closeListeners.get(i).afterSessionsFlush(this);
		}
	}

	protected void executeCloseListenersClosed() {
		// Each listener's failure is recorded through exception() and the loop goes on, so one bad
		// listener does not keep later ones from being called.
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			try {
				closeListeners.get(i).closed(this);
			} catch (Throwable e) {
				exception(e);
			}
		}
	}

	/**
	 * 事务结束后以本上下文为当前上下文回调 closed 或 closeFailure；上下文已关闭时监听的异常只记日志
	 */
	protected void executeCloseListenersAfterTransaction(boolean failed) {
		// Makes this context and its configuration current in Context for the duration of the
		// callbacks, so listeners that look up the current command context see this one; both are
		// removed in the finally block.
		Context.setCommandContext(this);
		Context.setProcessEngineConfiguration(processEngineConfiguration);
		try {
			// This is true when a failure had been recorded by the time close() scheduled the
			// callback, or when the transaction rolled back.
			if (failed) {
				executeCloseListenersCloseFailure();
			} else {
				executeCloseListenersClosed();
				// Once close() has finished, a failure recorded now, for example by a closed
				// callback, is no longer rethrown by close(), so it is logged here.
				if (closed && exception != null) {
					logException();
				}
			}
		} finally {
			// Removed in the reverse order of setting, even if a callback throws.
			Context.removeProcessEngineConfiguration();
			Context.removeCommandContext();
		}
	}

	protected void executeCloseListenersCloseFailure() {
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			// Failures are only logged, not recorded, so they neither replace the command's own
			// exception nor stop later listeners.
			try {
				closeListeners.get(i).closeFailure(this);
			} catch (Throwable e) {
				logger.info("closeFailure listener failed: " + e.getMessage());
			}
		}
	}

	protected void flushSessions() {
		// This is a no-op when no session was ever requested.
		if (dbSqlSession != null) {
			dbSqlSession.flush();
		}
	}

	protected void closeSessions() {
		if (dbSqlSession != null) {
			try {
				// A close error goes through exception(), so it is kept only if no earlier failure
				// exists, and close() rethrows it.
				dbSqlSession.close();
			} catch (Throwable e) {
				exception(e);
			}
		}
	}

	/**
	 * 记录异常，只保留第一个
	 */
	public void exception(Throwable exception) {
		// First failure wins. Example: the flush throws A and then closing the session throws B,
		// so A is stored and rethrown, and B is logged as masked.
		if (this.exception == null) {
			this.exception = exception;
		} else {
			logger.info("masked exception in command context: " + exception.getMessage());
		}
	}

	public void rethrow() {
		// An Error or RuntimeException is rethrown as is; any other Throwable is wrapped in
		// IllegalStateException with the same message and the original as cause. Call it only when
		// getException() is non-null.
		if (exception instanceof Error) {
			throw (Error) exception;
		} else if (exception instanceof RuntimeException) {
			throw (RuntimeException) exception;
		}
		throw new IllegalStateException(exception.getMessage(), exception);
	}

	public Throwable getException() {
		return exception;
	}

	public void addCloseListener(CommandContextCloseListener commandContextCloseListener) {
		// Listeners are appended in call order, and duplicates are kept, so the same listener
		// added twice is called twice per phase.
		if (closeListeners == null) {
			closeListeners = new ArrayList<>(1);
		}
		closeListeners.add(commandContextCloseListener);
	}

	/**
	 * Returns the live list, or null when no listener was ever added.
	 */
	public List<CommandContextCloseListener> getCloseListeners() {
		return closeListeners;
	}

	public void addAttribute(String key, Object value) {
		// A later put with the same key replaces the earlier value.
		if (attributes == null) {
			attributes = new HashMap<>(1);
		}
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		// This returns null both for a missing key and for a key stored with a null value.
		return attributes == null ? null : attributes.get(key);
	}

	/**
	 * 撤回时放在上下文中的、被撤回任务的节点实例（属性键为 withdrawHistActInst_任务id），没有时为 null
	 */
	public HistoricActivityInstanceEntity getWithdrawHistActInst(String taskId) {
		// The instanceof check makes a missing key, or a value of another type, give null instead
		// of a ClassCastException.
		Object value = getAttribute(WITHDRAW_HIST_ACT_INST + taskId);
		return value instanceof HistoricActivityInstanceEntity
				? (HistoricActivityInstanceEntity) value : null;
	}

	public void removeAttribute(String key) {
		if (attributes != null) {
			attributes.remove(key);
		}
	}

	public DbSqlSession getDbSqlSession() {
		// Creates the session on first call and keeps it, so each later call in the same context
		// returns the same DbSqlSession, which close() flushes and closes.
		if (dbSqlSession == null) {
			dbSqlSession = new DbSqlSession(this);
		}
		return dbSqlSession;
	}

	/**
	 * 按管理器接口取实体管理器
	 */
	public <T> T getEntityManager(Class<T> managerClass) {
		// This delegates to the configuration on every call; nothing is cached in this context.
		return processEngineConfiguration.getEntityManager(managerClass);
	}

	/**
	 * 按管理器接口的类名取实体管理器
	 */
	@SuppressWarnings("unchecked")
	public EntityManager<?> getEntityManager(String managerClassName) {
		try {
			// Loads the manager interface by its fully qualified name. An unknown name becomes an
			// IllegalArgumentException that keeps the cause. The result is cast to EntityManager,
			// so a manager of another type would throw ClassCastException.
			Class<?> managerClass = Class.forName(managerClassName);
			return (EntityManager<?>) processEngineConfiguration.getEntityManager(managerClass);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no entity manager " + managerClassName, e);
		}
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public Command<?> getCommand() {
		return command;
	}

	public ActivitiEngineAgenda getAgenda() {
		return agenda;
	}

	public AbstractOperation getAgendaOperation() {
		return agendaOperation;
	}

	/**
	 * Only stored here for later reading through getAgendaOperation.
	 */
	public void setAgendaOperation(AbstractOperation agendaOperation) {
		this.agendaOperation = agendaOperation;
	}

	public boolean isReused() {
		return reused;
	}

	/**
	 * Stored only; isReused returns whatever was last set, and it starts as false.
	 */
	public void setReused(boolean reused) {
		this.reused = reused;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isGetNextNodeCmd() {
		return getNextNodeCmd;
	}

	public void setGetNextNodeCmd(boolean getNextNodeCmd) {
		this.getNextNodeCmd = getNextNodeCmd;
	}

	public DynamicObject getParsedBusinessObject() {
		return parsedBusinessObject;
	}

	public void setParsedBusinessObject(DynamicObject parsedBusinessObject) {
		this.parsedBusinessObject = parsedBusinessObject;
	}

	public Map<String, Object> getCachedDynamicObj() {
		return cachedDynamicObj;
	}

	/**
	 * Returns null when this context has not cached a position for the user.
	 */
	public ParticipantPositionEntity getUserPosoitionCache(Long userId) {
		return userPositionCache.get(userId);
	}

	public void putUserPosoitionCache(ParticipantPositionEntity positionEntity) {
		// Keyed by positionEntity.getUserId(), so a second entity for the same user replaces the
		// first, and a null entity throws NullPointerException.
		userPositionCache.put(positionEntity.getUserId(), positionEntity);
	}

	public List<Object> getQuantitySummaryInfos() {
		return quantitySummaryInfos;
	}

	/**
	 * 当前（栈顶）的日志上下文
	 */
	public LogContext getLogContext() {
		// Returns the most recently pushed LogContext, or null when none has been pushed.
		return logContextList.peek();
	}

	public void setLogContext(LogContext logContext) {
		// Pushes onto the front without removing the previous entry, so getLogContext returns this
		// one until a caller removes it.
		logContextList.push(logContext);
	}

	/**
	 * A live list; removing its first element makes the previously pushed LogContext current
	 * again.
	 */
	public LinkedList<LogContext> getLogContextList() {
		return logContextList;
	}

	public Map<String, LogContext> getLogContextMap() {
		return logContextMap;
	}

	public void setLogContextMap(String sceneType, LogContext logContext) {
		// One entry per scene type; putting the same type again replaces the old LogContext.
		logContextMap.put(sceneType, logContext);
	}

	public TaskHelper getTaskHelper() {
		// Each service getter below asks the configuration every time, so a change made in the
		// configuration is seen at once.
		return processEngineConfiguration.getTaskHelper();
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return processEngineConfiguration.getEventDispatcher();
	}

	public JobManager getJobManager() {
		return processEngineConfiguration.getJobManager();
	}

	public HistoryManager getHistoryManager() {
		return processEngineConfiguration.getHistoryManager();
	}

	public DeploymentManager getDeploymentManager() {
		return processEngineConfiguration.getDeploymentManager();
	}

	public FailedJobCommandFactory getFailedJobCommandFactory() {
		return processEngineConfiguration.getFailedJobCommandFactory();
	}

	public MessageService getMessageService() {
		return processEngineConfiguration.getMessageService();
	}

	public EvtJobManager getEvtJobManager() {
		return processEngineConfiguration.getEvtJobManager();
	}

	public BillCalculatorExecutor getBillConversionCalculator() {
		return processEngineConfiguration.getBillConversionCalculator();
	}

	// managers:start
	public AdministratorEntityManager getAdministratorEntityManager() {
		// Each manager getter from here on looks up its manager on every call by interface class,
		// the same way getEntityManager(Class) does.
		return processEngineConfiguration.getEntityManager(AdministratorEntityManager.class);
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(AuditPointInstanceEntityManager.class);
	}

	public BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
		return processEngineConfiguration.getEntityManager(BaseChangeLogsEntityManager.class);
	}

	public BillRelationModelManager getBillRelationModelManager() {
		return processEngineConfiguration.getEntityManager(BillRelationModelManager.class);
	}

	public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return processEngineConfiguration.getEntityManager(BillSubjectModelEntityManager.class);
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(CirculateRelationEntityManager.class);
	}

	public CommentEntityManager getCommentEntityManager() {
		return processEngineConfiguration.getEntityManager(CommentEntityManager.class);
	}

	public CommonAuditCommentEntityManager getCommonAuditCommentEntityManager() {
		return processEngineConfiguration.getEntityManager(CommonAuditCommentEntityManager.class);
	}

	public CommonAuditCommentGroupEntityManager getCommonAuditCommentGroupEntityManager() {
		return processEngineConfiguration.getEntityManager(CommonAuditCommentGroupEntityManager.class);
	}

	/**
	 * Fetched through the same entity-manager lookup, even though it comes from the log package
	 * rather than persistence.entity.
	 */
	public ConditionParseLogManager getConditionParseLogManager() {
		return processEngineConfiguration.getEntityManager(ConditionParseLogManager.class);
	}

	public ConditionRuleEntityManager getConditionRuleEntityManager() {
		return processEngineConfiguration.getEntityManager(ConditionRuleEntityManager.class);
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return processEngineConfiguration.getEntityManager(DeadLetterJobEntityManager.class);
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return processEngineConfiguration.getEntityManager(DelegateSettingEntityManager.class);
	}

	public DetailLogEntityManager getDetailLogEntityManager() {
		return processEngineConfiguration.getEntityManager(DetailLogEntityManager.class);
	}

	public DurationDetailEntityManager getDurationDetailEntityManager() {
		return processEngineConfiguration.getEntityManager(DurationDetailEntityManager.class);
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return processEngineConfiguration.getEntityManager(DynamicConfigSchemeEntityManager.class);
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return processEngineConfiguration.getEntityManager(DynamicResourceEntityManager.class);
	}

	public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return processEngineConfiguration.getEntityManager(EventSubscriptionEntityManager.class);
	}

	public EvtAbnormalSubEntityManager getEvtAbnormalSubEntityManager() {
		return processEngineConfiguration.getEntityManager(EvtAbnormalSubEntityManager.class);
	}

	public EvtJobEntityManager getEvtJobEntityManager() {
		return processEngineConfiguration.getEntityManager(EvtJobEntityManager.class);
	}

	public ExeConversionEntityManager getExeConversionEntityManager() {
		return processEngineConfiguration.getEntityManager(ExeConversionEntityManager.class);
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getEntityManager(ExecutionEntityManager.class);
	}

	public ExpressionExtEntityManager getExpressionExtEntityManager() {
		return processEngineConfiguration.getEntityManager(ExpressionExtEntityManager.class);
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return processEngineConfiguration.getEntityManager(FailedJobEntityManager.class);
	}

	public FeedbackEntityManager getFeedbackEntityManager() {
		return processEngineConfiguration.getEntityManager(FeedbackEntityManager.class);
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return processEngineConfiguration.getEntityManager(HiUserActInstEntityManager.class);
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricActivityInstanceEntityManager.class);
	}

	public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricAttachmentEntityManager.class);
	}

	public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricConditionRuleInstanceEntityManager.class);
	}

	public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricDynamicResourceEntityManager.class);
	}

	public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricFeedbackEntityManager.class);
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricIdentityLinkEntityManager.class);
	}

	public HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricJobRecordEntityManager.class);
	}

	public HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricProcCompactEntityManager.class);
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricProcessInstanceEntityManager.class);
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricTaskInstanceEntityManager.class);
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricVariableInstanceEntityManager.class);
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getEntityManager(IdentityLinkEntityManager.class);
	}

	public JobEntityManager getJobEntityManager() {
		return processEngineConfiguration.getEntityManager(JobEntityManager.class);
	}

	public KeyAuditorEntityManager getKeyAuditorEntityManager() {
		return processEngineConfiguration.getEntityManager(KeyAuditorEntityManager.class);
	}

	public MobileBillSummaryEntityManager getMobileBillSummaryEntityManager() {
		return processEngineConfiguration.getEntityManager(MobileBillSummaryEntityManager.class);
	}

	public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return processEngineConfiguration.getEntityManager(ModelDataChangeLogEntityManager.class);
	}

	public ModelEntityManager getModelEntityManager() {
		return processEngineConfiguration.getEntityManager(ModelEntityManager.class);
	}

	/**
	 * Named getModifyLogEntityManager, but it returns the ModelModifyLogEntityManager.
	 */
	public ModelModifyLogEntityManager getModifyLogEntityManager() {
		return processEngineConfiguration.getEntityManager(ModelModifyLogEntityManager.class);
	}

	public OperationLogEntityManager getOperationLogEntityManager() {
		return processEngineConfiguration.getEntityManager(OperationLogEntityManager.class);
	}

	public OrgTypeEntityManager getOrgTypeEntityManager() {
		return processEngineConfiguration.getEntityManager(OrgTypeEntityManager.class);
	}

	public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return processEngineConfiguration.getEntityManager(ParticipantModelCfgEntityManager.class);
	}

	public ParticipantModelEntityManager getParticipantModelEntityManager() {
		return processEngineConfiguration.getEntityManager(ParticipantModelEntityManager.class);
	}

	/**
	 * Named getPreComputorEntityManager, but it returns the PreComputorInstanceEntityManager.
	 */
	public PreComputorInstanceEntityManager getPreComputorEntityManager() {
		return processEngineConfiguration.getEntityManager(PreComputorInstanceEntityManager.class);
	}

	public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcTemplateCategoryEntityManager.class);
	}

	public ProcTemplateEntityManager getProcTemplateEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcTemplateEntityManager.class);
	}

	public ProcTemplateReleaseLogEntityManager getProcTemplateReleaseLogEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcTemplateReleaseLogEntityManager.class);
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcessCategoryEntityManager.class);
	}

	public ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcessConfigEntityManager.class);
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcessDefinitionEntityManager.class);
	}

	public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcessDefinitionInfoEntityManager.class);
	}

	public ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processEngineConfiguration.getEntityManager(ProcessInfoEntityManager.class);
	}

	public ResourceEntityManager getResourceEntityManager() {
		return processEngineConfiguration.getEntityManager(ResourceEntityManager.class);
	}

	public ResourceRelationEntityManager getResourceRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(ResourceRelationEntityManager.class);
	}

	public RoleEntityManager getRoleEntityManager() {
		return processEngineConfiguration.getEntityManager(RoleEntityManager.class);
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(RuleTaskRelationEntityManager.class);
	}

	public SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return processEngineConfiguration.getEntityManager(SuspendedJobEntityManager.class);
	}

	public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return processEngineConfiguration.getEntityManager(TaskCenterNavigationEntityManager.class);
	}

	public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return processEngineConfiguration.getEntityManager(TaskCenterRuleEntityManager.class);
	}

	public TaskEntityManager getTaskEntityManager() {
		return processEngineConfiguration.getEntityManager(TaskEntityManager.class);
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return processEngineConfiguration.getEntityManager(TaskHandleLogEntityManager.class);
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return processEngineConfiguration.getEntityManager(TimerJobEntityManager.class);
	}

	/**
	 * Named getTrdCommentEntityManager, but it returns the ThirdCommentEntityManager.
	 */
	public ThirdCommentEntityManager getTrdCommentEntityManager() {
		return processEngineConfiguration.getEntityManager(ThirdCommentEntityManager.class);
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(VariableInstanceEntityManager.class);
	}

	public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return processEngineConfiguration.getEntityManager(WorksTransferLogEntityManager.class);
	}

	public HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return processEngineConfiguration.getEntityManager(HistoricTrdDataSourceRecordEntityManager.class);
	}

	public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return processEngineConfiguration.getEntityManager(TaskToDoGroupEntityManager.class);
	}

	public TaskMarkEntityManager getTaskMarkEntityManager() {
		return processEngineConfiguration.getEntityManager(TaskMarkEntityManager.class);
	}

	/**
	 * This is looked up with the same entity-manager lookup as the managers above it.
	 */
	public ExecuteJobManager getExecuteJobManager() {
		return processEngineConfiguration.getEntityManager(ExecuteJobManager.class);
	}

	public BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return processEngineConfiguration.getEntityManager(BaseDataRefRecordManager.class);
	}

	public TrdProcRelationEntityManager getTrdProcRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(TrdProcRelationEntityManager.class);
	}

	public EventLogEntryEntityManager getEventLogEntryEntityManager() {
		return processEngineConfiguration.getEntityManager(EventLogEntryEntityManager.class);
	}

	public BillRelationTypeManager getBillRelationTypeManager() {
		return processEngineConfiguration.getEntityManager(BillRelationTypeManager.class);
	}

	public ProcessEventManager getProcessEventManager() {
		// As with every getter in this block, nothing is cached here, and the configuration
		// decides what is returned.
		return processEngineConfiguration.getEntityManager(ProcessEventManager.class);
	}

	// managers:end
}
