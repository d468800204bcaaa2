/*
 * Static factories for engine events, one for each event class. The entity and delegate factories
 * call populateEventWithCurrentContext, which copies the execution, process instance and
 * definition ids from the entity. The remaining factories take those ids as arguments, or copy
 * them from the job. Fields without setters are written directly, since the event classes share
 * this package.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 构造引擎事件，并从实体上带出执行、流程实例与流程定义
 */
public class ActivitiEventBuilder {

	/**
	 * Only static methods are offered, so the class is never instantiated.
	 */
	private ActivitiEventBuilder() {
	}

	public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity) {
		ActivitiEntityEventImpl event = new ActivitiEntityEventImpl(entity, type);
		populateEventWithCurrentContext(event, entity);
		return event;
	}

	/**
	 * The ids are taken exactly as given and nothing is read from the entity, so this form suits
	 * entities that populateEventWithCurrentContext does not recognise.
	 */
	public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity, Long executionId,
			Long processInstanceId, Long processDefinitionId) {
		ActivitiEntityEventImpl event = new ActivitiEntityEventImpl(entity, type);
		event.setExecutionId(executionId);
		event.setProcessInstanceId(processInstanceId);
		event.setProcessDefinitionId(processDefinitionId);
		return event;
	}

	public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object[] entities, Map<String, Object> referenceData) {
		ActivitiEntityEventImpl event = new ActivitiEntityEventImpl(entities, type, referenceData);
		// The context comes from the first entity only: an empty array throws
		// ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
		populateEventWithCurrentContext(event, entities[0]);
		return event;
	}

	public static ActivitiEntityEvent createDelegateTaskEvent(ActivitiEventType type, Object task,
			List<DelegateTaskEventProperties> properties, String scene) {
		ActivitiDelegateTaskEventImpl event = new ActivitiDelegateTaskEventImpl(task, type, properties, scene);
		// The ids come from the task; if it is not a TaskInfo, ExecutionEntity or ExecuteJob, they
		// stay unset.
		populateEventWithCurrentContext(event, task);
		return event;
	}

	public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String jobHandlerType,
			String jobHandlerConfiguration, ExecuteJob job, Throwable cause) {
		ActivitiAsyncMessageEventImpl event = new ActivitiAsyncMessageEventImpl(type);
		event.jobHandlerType = jobHandlerType;
		event.jobHandlerConfiguration = jobHandlerConfiguration;
		event.job = job;
		event.cause = cause;
		// With a null job, only the handler type, configuration and cause are set; the event has
		// no job id, no business key and no process ids.
		if (job != null) {
			event.jobId = job.getId();
			event.activityId = job.getElementId();
			event.businessKey = job.getBusinessKey();
			event.entityNumber = job.getEntityNumber();
			// The execution and process ids come from the job, just as
			// populateEventWithCurrentContext would take them from an ExecuteJob.
			event.setExecutionId(job.getExecutionId());
			event.setProcessInstanceId(job.getProcessInstanceId());
			event.setProcessDefinitionId(job.getProcessDefinitionId());
		}
		return event;
	}

	/**
	 * This overload is for callers that hold the job's values but not an ExecuteJob, so the
	 * event's job field stays null.
	 */
	public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String jobHandlerType,
			String jobHandlerConfiguration, String activityId, Long executionId, Long processInstanceId,
			Long processDefinitionId, String businessKey, Long jobId, String entityNumber, Throwable cause) {
		ActivitiAsyncMessageEventImpl event = new ActivitiAsyncMessageEventImpl(type);
		event.jobHandlerType = jobHandlerType;
		event.jobHandlerConfiguration = jobHandlerConfiguration;
		event.activityId = activityId;
		event.businessKey = businessKey;
		event.jobId = jobId;
		event.entityNumber = entityNumber;
		event.cause = cause;
		event.setExecutionId(executionId);
		event.setProcessInstanceId(processInstanceId);
		event.setProcessDefinitionId(processDefinitionId);
		return event;
	}

	public static BusinessExecuteEvent createBusinessExecuteEvent(ActivitiEventType type, Long executionId,
			Long processInstanceId, Long processDefinitionId, Long taskId, String businessKey, String value,
			Object params, String result) {
		// The three ids go to the constructor, while the task, business key, value, params and
		// result are written afterwards as fields.
		BusinessExecuteEvent event = new BusinessExecuteEvent(type, executionId, processInstanceId, processDefinitionId);
		event.taskId = taskId;
		event.businessKey = businessKey;
		event.value = value;
		event.params = params;
		event.result = result;
		return event;
	}

	/**
	 * The activity data and cause are set directly, and the ids come from the arguments rather
	 * than from an entity.
	 */
	public static ActivitiEvent createActivityCancelledEvent(String activityId, String activityName, Long executionId,
			Long processInstanceId, Long processDefinitionId, String activityType, Object cause) {
		ActivitiActivityCancelledEventImpl event = new ActivitiActivityCancelledEventImpl();
		event.activityId = activityId;
		event.activityName = activityName;
		event.activityType = activityType;
		event.cause = cause;
		event.setExecutionId(executionId);
		event.setProcessInstanceId(processInstanceId);
		event.setProcessDefinitionId(processDefinitionId);
		return event;
	}

	/**
	 * The checks run in a fixed order. An object that is both an ExecutionEntity and a TaskInfo
	 * takes the first branch, and any other type leaves all three ids unset.
	 */
	protected static void populateEventWithCurrentContext(ActivitiEventImpl event, Object entity) {
		if (entity instanceof ExecutionEntity) {
			ExecutionEntity execution = (ExecutionEntity) entity;
			// For an execution, the execution id is the entity's own id, not a parent's id.
			event.setExecutionId(execution.getId());
			event.setProcessInstanceId(execution.getProcessInstanceId());
			event.setProcessDefinitionId(execution.getProcessDefinitionId());
		} else if (entity instanceof TaskInfo) {
			TaskInfo task = (TaskInfo) entity;
			event.setExecutionId(task.getExecutionId());
			event.setProcessInstanceId(task.getProcessInstanceId());
			event.setProcessDefinitionId(task.getProcessDefinitionId());
		} else if (entity instanceof ExecuteJob) {
			ExecuteJob job = (ExecuteJob) entity;
			event.setExecutionId(job.getExecutionId());
			event.setProcessInstanceId(job.getProcessInstanceId());
			event.setProcessDefinitionId(job.getProcessDefinitionId());
		}
	}
}
