package kd.bos.workflow.engine.task.center;

import java.util.Arrays;
import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.center.util.EntityListenerUtils;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

public class EntityDeleteListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();

			ActivitiEventType eventType = activitiEvent.getType();
			CommandContext commandContext = Context.getCommandContext();
			MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
			// The early return keeps batch events out of the single-entity branches below.
			if (entity == null && activitiEvent.getEntities() != null) {
				onEventByActivitiEntities(activitiEvent, service);
				return;
			}
			if (entity instanceof IdentityLinkEntity) {
				service.gatherQuantitySummaryInfosFromIdentityLink((IdentityLinkEntity) entity, eventType);
			} else if (entity instanceof CommentEntity) {
				service.gatherQuantitySummaryInfosFromHiComment((CommentEntity) entity, eventType);
			} else if (entity instanceof RuleTaskRelationEntity) {
				service.gatherQuantitySummaryInfosFromRuleTaskRelation((RuleTaskRelationEntity) entity, eventType);
			} else if (entity instanceof TaskHandleLogEntity) {
				service.gatherQuantitySummaryInfosFromTaskHandleLog((TaskHandleLogEntity) entity, eventType);
			} else if (entity instanceof HistoricProcessInstanceEntity) {
				// The MINUS summary is gathered and applied straight away, before the
				// initiated-process record is deleted.
				List<QuantitySummaryInfo> quantitySummaryInfos = service.gatherQuantitySummaryOfApplyed(
						(HistoricProcessInstanceEntity) entity, QuantitySummary.MINUS);
				service.updateQuantitySummary(quantitySummaryInfos);

				commandContext.getEntityManager(InitiateProcessEntityManager.class)
						.deleteInitiateProcess((HistoricProcessInstanceEntity) entity);
			} else if (entity instanceof JobEntity) {
				JobEntity jobEntity = (JobEntity) entity;
				if ("async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
					ServiceFactory.getService(IWorkflowCoreService.class)
							.getService(MessageLogService.class).createOrUpdateTaskJobFromEntity(jobEntity,
									ActivitiEventType.ENTITY_DELETED.getCode());
				}
			} else if (entity instanceof ExecutionEntity) {
				ExecutionEntity executionEntity = (ExecutionEntity) entity;
				// The execution's attribute modification records are cleared only after the
				// initiated-process update has been written.
				if (EntityListenerUtils.isUpdateInitiateProcess(executionEntity)) {
					commandContext.getEntityManager(InitiateProcessEntityManager.class)
							.updateInitiateProcess(executionEntity);
					executionEntity.clearAttributesModifyRecords();
				}
			}
		}
	}

	private void onEventByActivitiEntities(ActivitiEntityEvent activitiEvent,
			MessageQuantitySummaryServcie service) {
		Object[] entities = activitiEvent.getEntities();
		if (entities == null || entities.length == 0) {
			return;
		}
		// Only the first element's type is checked; every element must then be a
		// RuleTaskRelationEntity, or Arrays.copyOf throws ArrayStoreException. Other batch types
		// are ignored.
		if (entities[0] instanceof RuleTaskRelationEntity) {
			RuleTaskRelationEntity[] ruleTaskRelationEntities = Arrays.copyOf(entities, entities.length,
					RuleTaskRelationEntity[].class);
			// The whole batch is passed in one call together with the event type and the event's
			// reference data.
			service.gatherQuantitySummaryInfosFromRuleTaskRelations(ruleTaskRelationEntities, activitiEvent.getType(),
					activitiEvent.getReferenceData());
		}
	}

	/**
	 * Returning false makes the dispatcher log and ignore this listener's exceptions instead of
	 * failing the delete.
	 */
	@Override
	public boolean isFailOnException() {
		return false;
	}

}
