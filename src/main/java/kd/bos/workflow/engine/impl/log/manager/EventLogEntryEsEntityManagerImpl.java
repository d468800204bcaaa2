/*
 * Manages event-log entries held in the "wf_eventlogentryes" log table through LogORM, with
 * EventLogEntryEsEntityImpl as the entity type. Rows are deleted either by business key or by
 * filters, and in both cases failures are logged and swallowed. Deletion for a timer job waits
 * until the active command context closes, then queries that business key's "async-timing" rows
 * and deletes those whose job or source job id matches the job.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.EventLogEntry;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.entity.EventLogEntryEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class EventLogEntryEsEntityManagerImpl extends AbstractLogItemManager<EventLogEntryEntity> implements EventLogEntryEsEntityManager
{
	public EventLogEntryEsEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration)
	{
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EventLogEntryEntity> getManagedEntityClass()
	{
		return EventLogEntryEsEntityImpl.class;
	}

	@Override
	public String getEntityName()
	{
		return "wf_eventlogentryes";
	}

	@Override
	public String getSelectFields()
	{
		// Field list returned to the base manager for queries on this entity.
		return "id,username,opname,opdesc,opdate,type,processDefinitionId,jobId,"
				+ "billNo,processInstanceId,executionId,taskId,timeStamp,userId,data,businessKey,srcjobid,traceno,jobtype,elementId,orgunit,bizapp";
	}

	@Override
	public void deleteLogsByBusinessKey(String busKey)
	{
		// Removes every row with the given business key through deleteByFilters.
		QFilter[] qFilters = new QFilter[]{ new QFilter("businesskey", "=", busKey)};
		this.deleteByFilters(qFilters);
	}

	@Override
	public void deleteLogsByJob(JobEntity timerEntity)
	{
		// Nothing is done for a null job or one without a business key.
		if (timerEntity == null || WfUtils.isEmpty(timerEntity.getBusinessKey()))
			return;
		// Without an active command context no deletion is scheduled.
		if (Context.getCommandContext() != null)
		{
			Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("deleteEvtLogs")
			{
				@Override
				public void closed(CommandContext commandContext)
				{
					LogORM logORM = LogORM.create();
					// Only rows of jobtype "async-timing" for the job's business key are loaded,
					// at most 20000 from offset 0, and only their job, source job and row ids.
					QFilter[] qFilters = new QFilter[] { new QFilter("businesskey", "=", timerEntity.getBusinessKey()), new QFilter("jobtype", "=", "async-timing") };
					String selectProperties = String.format("%s,%s,%s", "jobid", "srcjobid", "id");
					DynamicObjectCollection logs = logORM.query("wf_eventlogentryes", selectProperties, qFilters, 20000, 0);
					if (logs == null || logs.isEmpty())
					{
						return;
					}
					Long srcJobId = timerEntity.getSrcJobId(), jobId = timerEntity.getId();
					List<Object> ids = new ArrayList<>(logs.size());
					for (DynamicObject entry : logs)
					{
						// A row is kept when its srcjobid equals the job's source job id or its
						// jobid equals the job's id, each side checked only when set. With job id
						// 5 and source id 3: (jobid 5, srcjobid 9) and (jobid 7, srcjobid 3) are
						// deleted, (jobid 7, srcjobid 8) is kept.
						if ((WfUtils.isNotEmpty(srcJobId) && srcJobId.equals(entry.getLong("srcjobid"))) || (WfUtils.isNotEmpty(jobId) && jobId.equals(entry.getLong("jobid"))))
						{
							ids.add(entry.getLong("id"));
						}
					}
					qFilters = new QFilter[] { new QFilter("id", "in", ids) };
					try
					{
						// Failures are logged at info level and swallowed, so closing the command
						// context is not interrupted.
						logORM.delete("wf_eventlogentryes", qFilters);
					}
					catch (Throwable e)
					{
						EventLogEntryEsEntityManagerImpl.this.logger.info("wf_eventlogentryes deleteByFilters is error");
					}
					return;
				}
			});
		}
	}

	@Override
	public List<EventLogEntry> findAllEventLogEntries()
	{
		return null;
	}

	@Override
	public List<EventLogEntry> findEventLogEntries(long startLogNr, long pageSize)
	{
		return null;
	}

	@Override
	public List<EventLogEntry> findEventLogEntriesByProcessInstanceId(Long processInstanceId)
	{
		return null;
	}

	@Override
	public void deleteEventLogEntry(long logNr)
	{
	}

	@Override
	public void deleteByFilters(QFilter[] qFilters)
	{
		try
		{
			// Any Throwable from the delete is caught and logged at info level; callers get no
			// signal of failure.
			LogORM.create().delete("wf_eventlogentryes", qFilters);
		}
		catch (Throwable e)
		{
			logger.info("wf_eventlogentryes deleteByFilters is error");
		}
	}
}
