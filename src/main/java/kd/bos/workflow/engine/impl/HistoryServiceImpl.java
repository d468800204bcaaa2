/*
 * Gives callers read access to workflow history (process, activity, task and variable records,
 * condition-parse logs and third-party data-source records) and runs cleanup, compaction and
 * recovery of finished process data. Almost every method hands work to the inherited
 * commandExecutor, either as a dedicated command object or as a lambda that reaches an entity
 * manager through the supplied command context, so each lookup runs inside a command context. The
 * four create*Query methods differ: they build query builders straight from
 * processEngineConfiguration without going through the executor. Only the two-argument compaction
 * call overrides the executor's default configuration, running in its own transaction.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cmd.job.DeleteFinishedEvtJobCmd;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.cmd.GetHistoricVariablesForTaskCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskHistoricIdentityLink;
import kd.bos.workflow.engine.impl.cmd.history.CompactFinishProcDatasCmd;
import kd.bos.workflow.engine.impl.cmd.history.DeleteFinishedProcessDatasCmd;
import kd.bos.workflow.engine.impl.cmd.history.FindActivityByExecutionIdAndActId;
import kd.bos.workflow.engine.impl.cmd.history.FindConditionParseLogByBill;
import kd.bos.workflow.engine.impl.cmd.history.GetActInstInfoCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoriableVariableByExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetLatestTaskHandleStateCmd;
import kd.bos.workflow.engine.impl.cmd.history.RecoverProcDataFromCompactCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetHistoricalProcessesDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetHistoricalProcessesDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetViewBillsCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetViewBillsCountCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.QueryWrapper;

/**
 * Default implementation of the {@link HistoryService} interface.
 */
public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

  /**
   * Passes nothing to ServiceImpl; the query-builder factories below dereference
   * processEngineConfiguration directly, so it must be non-null by the time they are called on an
   * instance built this way.
   */
  public HistoryServiceImpl() {
	  
  }
  
  /**
   * Hands the configuration to ServiceImpl, which holds the processEngineConfiguration and
   * commandExecutor used by every method here.
   */
  public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
    super(processEngineConfiguration);
  }

  @Override
  public EntityQueryBuilder<HistoricProcessInstanceEntity> createHistoricProcessInstanceQuery() {
    // No command is executed here, so no command context is opened; the builder is handed the
    // configuration so it can run its query later, when the caller executes it.
    return processEngineConfiguration.getHistoricProcessInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
  }

  @Override
  public EntityQueryBuilder<HistoricActivityInstanceEntity> createHistoricActivityInstanceQuery() {
    return processEngineConfiguration.getHistoricActivityInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
  }

  @Override
  public EntityQueryBuilder<HistoricTaskInstanceEntity> createHistoricTaskInstanceQuery() {
    return processEngineConfiguration.getHistoricTaskInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
  }

  @Override
  public EntityQueryBuilder<HistoricVariableInstanceEntity> createHistoricVariableInstanceQuery() {
    return processEngineConfiguration.getHistoricVariableInstanceEntityManager().createQueryBuilder(processEngineConfiguration);
  }
  
  @Override
  public HistoricIdentityLinkEntity getHistoricIdentityLink(Long taskId, Long userId, String participateType) {
    // The three arguments are passed through unchanged to the command, which decides how a null or
    // unmatched combination is handled.
    return commandExecutor.execute(new GetTaskHistoricIdentityLink(taskId, userId, participateType));
  }
  
  @Override
  public List<HistoricVariableInstanceEntity> getHistoricVariableInstanceEntityByTaskId(Long taskId) {
    return commandExecutor.execute(new GetHistoricVariablesForTaskCmd(taskId));
  }
  
  @Override
	public HistoricProcessInstanceEntity getHistoricProcessInstance(Long id) {
	    return commandExecutor.execute(new GetHistoricProcessInstanceCmd(id));
	}
  
  @Override
  public List<HistoricProcessInstanceEntity> getSameRootHistoricProcessInstance(Long rootInstanceId) {
	  // The query runs as an inline command so that commandContext can supply the historic process
	  // instance manager.
	  return commandExecutor.execute(commandContext->{
		  // The null test must come first because the comparison with 0 unboxes the Long and would
		  // throw on null; both null and 0 return an empty list without querying the store.
		  if(rootInstanceId == null || rootInstanceId == 0) {
			  return new ArrayList<>(0);
		  }
		  
		  // Matches every historic instance whose rootProcessInstanceId equals the given id, e.g.
		  // root 1001 returns each stored instance whose root field is 1001.
		  QFilter qFilter = new QFilter("rootProcessInstanceId", "=", rootInstanceId);
		  return commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(qFilter.toArray());
	  });
  }
  
  @Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
	    return commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId));
	}
  
  @Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId) {
	    // Same command as the one-argument overload, with the activity id narrowing the result to
	    // that activity within the process instance.
	    return commandExecutor.execute(new GetHistoricActivityInstanceCmd(processInstanceId, activityId));
	}

  @Override
	public HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId) {
    return commandExecutor.execute(new GetHistoricActivityInstanceByTaskCmd(taskId));
  }
		  
  @Override
  public String getLatestTaskHandleState(Long procInstId, String activityId) {
	  return commandExecutor.execute(new GetLatestTaskHandleStateCmd(procInstId, activityId));
  }
  
  
  @Override
  public void deleteFinishedProcessDatas() {
  	// Takes no arguments, so which finished processes are deleted is decided entirely inside the
  	// command.
  	commandExecutor.execute(new DeleteFinishedProcessDatasCmd());
  }

	/**
	 * start and limit page through the results; filterSql and params are forwarded to the command
	 * untouched for it to apply.
	 */
	@Override
	public DynamicObjectCollection getHistoricalProcessesData(int start, int limit, String entityNumber, String filterSql, List<Object> params, String orderBy, boolean isAuditFlow) {
		//分页查询历史流程
		return this.commandExecutor.execute(new GetHistoricalProcessesDataCmd(start, limit, entityNumber, filterSql, params, orderBy, isAuditFlow));
	}
	
	@Override
	public DynamicObjectCollection getViewBillsData(int start, int limit, String processInstanceId, String filterSql, List<Object> params, String orderBy) {
		return this.commandExecutor.execute(new GetViewBillsCmd(start, limit, processInstanceId, filterSql, params, orderBy));
	}

	/**
	 * Counts with the same processInstanceId, filterSql and params that getViewBillsData pages
	 * through, so the two can back one paged view.
	 */
	@Override
	public long getViewBillsCount(String processInstanceId, String filterSql, List<Object> params) {
		return this.commandExecutor.execute(new GetViewBillsCountCmd(processInstanceId, filterSql, params));
	}
	
	@Override
	public long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params) {
		// Defaults isAuditFlow to false and reuses the four-argument overload.
		return getHistoricalProcessesDataCount(entityNumber, filterSql, params, false);
	}

	@Override
	public long getHistoricalProcessesDataCount(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow) {
		//历史流程总数
		return this.commandExecutor.execute(new GetHistoricalProcessesDataCountCmd(entityNumber, filterSql, params, isAuditFlow));
	}

	@Override
	public Map<String, Object> getHistoricVariableByExecution(Long executionId, String[] name) {
		return commandExecutor.execute(new GetHistoriableVariableByExecutionCmd(executionId, name));
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
			String entityNumber) {
		return commandExecutor.execute(new GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd(businessKey,entityNumber));
	}

	@Override
	public void deleteEventFinishedDatas() {
	  	// Uses a job command from the event engine package rather than the workflow history
	  	// commands, so its cleanup rules live there.
	  	commandExecutor.execute(new DeleteFinishedEvtJobCmd());
	}

	@Override
	public Map<String, List<Map<String, Object>>> getActInstInfo(String businessKey, List<String> activityIds,
			boolean isOnlyCompleted) {
		return commandExecutor.execute(new GetActInstInfoCmd(businessKey, activityIds, isOnlyCompleted));
	}

	@Override
	public HistoricActivityInstanceEntity findActivity(Long executionId, String activityId) {
		return commandExecutor.execute(new FindActivityByExecutionIdAndActId(executionId, activityId));
	}

	/**
	 * 根据单据编号或者业务Key获取条件解析记录
	 */
	@Override
	public List<ConditionParseLogEntity> findConditionParseListBy(String entityNumber, String billNumOrBizKey) {
		return commandExecutor.execute(new FindConditionParseLogByBill(entityNumber, billNumOrBizKey));
	}

	@Override
	public ConditionParseLogEntity findConditionParseListById(Long id) {
		return commandExecutor.execute(commandContext->{
			
			// A single equality filter on the log's id.
			QFilter[] qFilters = {
					new QFilter("id", "=", id)
			};
			
			// Accesses the condition-parse log manager through the command context instead of a
			// dedicated command.
			List<ConditionParseLogEntity> entities = commandContext.getConditionParseLogManager().findByQueryFilters(qFilters);
			
			// Returns the first entry when any match and null when the manager gives null or an
			// empty list; extra matches are ignored.
			if(entities != null && !entities.isEmpty())
				return entities.get(0);
			else
				return null;
		});
	}

	@Override
	public HistoricActivityInstanceEntity findHisActInstanceBy(String activityId, Long processInstanceId) {
		return commandExecutor.execute(commandContext->{
			
			//从历史查找
			QFilter[] qFilters = new QueryWrapper()
					.eq("processinstanceid", processInstanceId)
					.eq("activityid", activityId)
					.getQFilters();
			
			// The two eq calls on QueryWrapper produce filters on process instance id and activity
			// id that are passed together, so a row must match both.
			List<HistoricActivityInstanceEntity> result = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(qFilters);
			
			if(result != null && !result.isEmpty()) {
				// Only the first match is returned; if an activity ran several times in the
				// instance, which run comes back depends on the order the manager returns.
				return result.get(0);
			}
			
			// Returns a fresh, unsaved entity rather than null, so callers get a non-null object
			// with unset fields when nothing matched, unlike findConditionParseListById, which
			// returns null.
			return new HistoricActivityInstanceEntityImpl();
		});
	}

	@Override
	public HistoricActivityInstanceEntity getHistoricActivityByProcessInstanceIdAndActivityInstId(
			Long processInstanceId, Long activityInstId) {
		return commandExecutor.execute(commandContext->{
			
			// Delegates straight to the manager inside a command context; both ids are forwarded
			// as given.
			return commandContext.getHistoricActivityInstanceEntityManager().findByActivityInstId(processInstanceId, activityInstId);
			
		});
	}

	@Override
	public HistoricActivityInstanceEntity getHistoricActivityByBusinessKeyAndActivityInstId(String businessKey, Long activityInstId) {
		return commandExecutor.execute(commandContext->{
			
			// Looks up by business key plus activity instance id instead of process instance id;
			// null handling is left to the manager.
			return commandContext.getHistoricActivityInstanceEntityManager().findByBusinessKeyAndActivityInstId(businessKey, activityInstId);
			
		});
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys, String activityType, String fields, String otherFilter){
		return commandExecutor.execute(commandContext->{
			
			// fields selects the columns to load and otherFilter is extra filter text, both
			// forwarded to the manager unchanged.
			return commandContext.getHistoricActivityInstanceEntityManager().findByBusinessKeysAndActType(businessKeys, activityType, fields, otherFilter);
			
		});
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> processInstanceIds,String activityType,String fields,String otherFilter){
		return commandExecutor.execute(commandContext->{
			
			// Same shape as the business-key variant, but scoped by a set of process instance ids.
			return commandContext.getHistoricActivityInstanceEntityManager().findByActivityType(processInstanceIds, activityType, fields, otherFilter);
			
		});
	}

	@Override
	public void recoverProcDataFromWide(List<Long> procInstIds) {
		// Reverses compaction by running RecoverProcDataFromCompactCmd for each listed process
		// instance id.
		commandExecutor.execute(new RecoverProcDataFromCompactCmd(procInstIds));
	}

	@Deprecated
	@Override
	public void compactFinishedProcessDatas (List<Long> procinstIds) {
		// Runs under the executor's default configuration, so it joins the caller's transaction
		// according to that default instead of opening its own.
		commandExecutor.execute(new CompactFinishProcDatasCmd(procinstIds));
	}
	
	@Override
	public void compactFinishedProcessDatas(List<Long> procInstIds, EntityCompactConfigParam paramObj){
	    // 在新的独立事务中运行
        CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
		// REQUIRES_NEW makes the compaction commit or roll back on its own, separate from any
		// transaction the caller already holds; paramObj carries the compaction settings to the
		// command.
		commandExecutor.execute(commandConfig, new CompactFinishProcDatasCmd(procInstIds, paramObj));
	}

	@Override
	public Long getProcInstIdFromHistoricActivityByBusinessKey(String entityNumber, String businessKey) {
		return commandExecutor.execute(commandContext->{
			
			// Returns a single process instance id found from historic activity rows for the given
			// entity number and business key.
			return commandContext.getHistoricActivityInstanceEntityManager().getProcInstIdFromHistoricActivityByBusinessKey(entityNumber, businessKey);
			
		});
	}

	@Override
	public List<HistoricTrdDataSourceRecordEntity> findTrdDataSourceRecords(Long dataProcessId, String dataSourceFlag) {
		return commandExecutor.execute(commandContext->{
			// Reads third-party data-source records for a data process, narrowed by
			// dataSourceFlag, through the dedicated record manager.
			return commandContext.getHistoricTrdDataSourceRecordEntityManager().findTrdDataSourceRecords(dataProcessId,dataSourceFlag);
		});
	}

	@Override
	public HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfoByCallExecutionId(Long callExecutionId,
			String dataSourceFlag) {
		return commandExecutor.execute(commandContext->{
			// Finds the single record linked to the calling execution id for the given flag.
			return commandContext.getHistoricTrdDataSourceRecordEntityManager().getTrdDataSourceProcessInfoByCallExecutionId(callExecutionId,dataSourceFlag);
		});
	}

	@Override
	public List<HistoricTrdDataSourceRecordEntity> getTrdDataSourceProcessInfoBySuperProcInstId(
			Long superProcInstId, String dataSourceFlag) {
		return commandExecutor.execute(commandContext->{
			// Returns every record under the given parent process instance that carries the flag,
			// as a list.
			return commandContext.getHistoricTrdDataSourceRecordEntityManager().getTrdDataSourceProcessInfoBySuperProcInstId(superProcInstId,dataSourceFlag);
		});
	}
}
