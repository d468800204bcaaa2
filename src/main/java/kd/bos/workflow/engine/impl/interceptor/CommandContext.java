package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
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
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;

/**
 * 命令上下文：一次命令执行期间的会话、实体管理器、属性、议程与关闭监听
 */
public class CommandContext {

	public static final String WITHDRAW_HIST_ACT_INST = "withdrawHistActInst_";

	private static final Log logger = LogFactory.getLog(CommandContext.class);

	protected Command<?> command;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	protected ActivitiEngineAgenda agenda;
	protected AbstractOperation agendaOperation;
	protected DbSqlSession dbSqlSession;
	protected Map<String, Object> attributes;
	protected List<CommandContextCloseListener> closeListeners;
	protected Throwable exception;
	protected boolean reused;
	protected boolean closed;
	protected boolean getNextNodeCmd;
	protected DynamicObject parsedBusinessObject;
	protected final Map<String, Object> cachedDynamicObj = new HashMap<>();
	protected final Map<Long, ParticipantPositionEntity> userPositionCache = new HashMap<>();
	protected final Map<String, LogContext> logContextMap = new HashMap<>();
	protected final LinkedList<LogContext> logContextList = new LinkedList<>();
	protected final List<Object> quantitySummaryInfos = new ArrayList<>();

	public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.command = command;
		this.processEngineConfiguration = processEngineConfiguration;
		this.agenda = new DefaultActivitiEngineAgenda(this);
	}

	/**
	 * 关闭：依次回调 closing、刷新会话、afterSessionsFlush，事务结束后 closed 或 closeFailure；有异常则抛出
	 */
	public void close() {
		addAttribute("isClose", Boolean.TRUE);
		try {
			try {
				try {
					executeCloseListenersClosing();
					if (exception == null) {
						flushSessions();
					}
				} catch (Throwable e) {
					exception(e);
				} finally {
					try {
						if (exception == null) {
							executeCloseListenersAfterSessionFlushed();
						}
					} catch (Throwable e) {
						exception(e);
					}
					if (exception != null) {
						logException();
					}
					// closed 在事务提交后回调，closeFailure 在命令失败或事务回滚后回调；没有事务时立即回调
					final boolean failed = exception != null;
					TX.addCommitListener(rollbacked -> executeCloseListenersAfterTransaction(failed || rollbacked));
				}
			} finally {
				closeSessions();
			}
		} catch (Throwable e) {
			exception(e);
		} finally {
			closed = true;
		}
		if (exception != null) {
			rethrow();
		}
	}

	protected void logException() {
		logger.info("命令执行失败: " + (command == null ? "" : command.getClass().getName()) + ", " + exception.getMessage());
	}

	protected void executeCloseListenersClosing() {
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			closeListeners.get(i).closing(this);
		}
	}

	protected void executeCloseListenersAfterSessionFlushed() {
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			closeListeners.get(i).afterSessionsFlush(this);
		}
	}

	protected void executeCloseListenersClosed() {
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
		Context.setCommandContext(this);
		Context.setProcessEngineConfiguration(processEngineConfiguration);
		try {
			if (failed) {
				executeCloseListenersCloseFailure();
			} else {
				executeCloseListenersClosed();
				if (closed && exception != null) {
					logException();
				}
			}
		} finally {
			Context.removeProcessEngineConfiguration();
			Context.removeCommandContext();
		}
	}

	protected void executeCloseListenersCloseFailure() {
		for (int i = 0; closeListeners != null && i < closeListeners.size(); i++) {
			try {
				closeListeners.get(i).closeFailure(this);
			} catch (Throwable e) {
				logger.info("closeFailure listener failed: " + e.getMessage());
			}
		}
	}

	protected void flushSessions() {
		if (dbSqlSession != null) {
			dbSqlSession.flush();
		}
	}

	protected void closeSessions() {
		if (dbSqlSession != null) {
			try {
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
		if (this.exception == null) {
			this.exception = exception;
		} else {
			logger.info("masked exception in command context: " + exception.getMessage());
		}
	}

	public void rethrow() {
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
		if (closeListeners == null) {
			closeListeners = new ArrayList<>(1);
		}
		closeListeners.add(commandContextCloseListener);
	}

	public List<CommandContextCloseListener> getCloseListeners() {
		return closeListeners;
	}

	public void addAttribute(String key, Object value) {
		if (attributes == null) {
			attributes = new HashMap<>(1);
		}
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}

	/**
	 * 撤回时放在上下文中的、被撤回任务的节点实例（属性键为 withdrawHistActInst_任务id），没有时为 null
	 */
	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity getWithdrawHistActInst(String taskId) {
		Object value = getAttribute(WITHDRAW_HIST_ACT_INST + taskId);
		return value instanceof kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity
				? (kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity) value : null;
	}

	public void removeAttribute(String key) {
		if (attributes != null) {
			attributes.remove(key);
		}
	}

	public DbSqlSession getDbSqlSession() {
		if (dbSqlSession == null) {
			dbSqlSession = new DbSqlSession(this);
		}
		return dbSqlSession;
	}

	/**
	 * 按管理器接口取实体管理器
	 */
	public <T> T getEntityManager(Class<T> managerClass) {
		return processEngineConfiguration.getEntityManager(managerClass);
	}

	/**
	 * 按管理器接口的类名取实体管理器
	 */
	@SuppressWarnings("unchecked")
	public EntityManager<?> getEntityManager(String managerClassName) {
		try {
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

	public void setAgendaOperation(AbstractOperation agendaOperation) {
		this.agendaOperation = agendaOperation;
	}

	public boolean isReused() {
		return reused;
	}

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

	public ParticipantPositionEntity getUserPosoitionCache(Long userId) {
		return userPositionCache.get(userId);
	}

	public void putUserPosoitionCache(ParticipantPositionEntity positionEntity) {
		userPositionCache.put(positionEntity.getUserId(), positionEntity);
	}

	public List<Object> getQuantitySummaryInfos() {
		return quantitySummaryInfos;
	}

	/**
	 * 当前（栈顶）的日志上下文
	 */
	public LogContext getLogContext() {
		return logContextList.peek();
	}

	public void setLogContext(LogContext logContext) {
		logContextList.push(logContext);
	}

	public LinkedList<LogContext> getLogContextList() {
		return logContextList;
	}

	public Map<String, LogContext> getLogContextMap() {
		return logContextMap;
	}

	public void setLogContextMap(String sceneType, LogContext logContext) {
		logContextMap.put(sceneType, logContext);
	}

	public TaskHelper getTaskHelper() {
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
	public kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager getAdministratorEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager getBillRelationModelManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager getCommentEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentEntityManager getCommonAuditCommentEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentGroupEntityManager getCommonAuditCommentGroupEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.basedata.CommonAuditCommentGroupEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager getConditionParseLogManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ConditionRuleEntityManager getConditionRuleEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ConditionRuleEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager getDetailLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager getDurationDetailEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager.class);
	}

	public kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager getEvtAbnormalSubEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager.class);
	}

	public kd.bos.bec.engine.persistence.job.EvtJobEntityManager getEvtJobEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.bec.engine.persistence.job.EvtJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager getExeConversionEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager getExpressionExtEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager getFailedJobEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager getFeedbackEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager getJobEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager getKeyAuditorEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.basedata.MobileBillSummaryEntityManager getMobileBillSummaryEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.basedata.MobileBillSummaryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager getModelEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager getModifyLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager getOperationLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager getOrgTypeEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager getParticipantModelEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager getPreComputorEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager getProcTemplateEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager getProcTemplateReleaseLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager getResourceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager getResourceRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager getRoleEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager getTaskEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager getTimerJobEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager getTrdCommentEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager getTaskMarkEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.job.ExecuteJobManager getExecuteJobManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.job.ExecuteJobManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.BaseDataRefRecordManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager getTrdProcRelationEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager getEventLogEntryEntityManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManager getBillRelationTypeManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManager.class);
	}

	public kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventManager getProcessEventManager() {
		return processEngineConfiguration.getEntityManager(kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventManager.class);
	}

	// managers:end
}
