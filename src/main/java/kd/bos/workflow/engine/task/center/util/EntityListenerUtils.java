/*
 * Reports whether a persisted workflow entity has changed any of a fixed set of tracked
 * attributes, by checking the attribute modification records the entity keeps. Historic process
 * instances and executions are each checked against their own key list, and any other entity type
 * yields false.
 */
package kd.bos.workflow.engine.task.center.util;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public class EntityListenerUtils {
	
	/**
	 * 判断流程实例或执行实体是否修改了与发起流程相关的属性
	 */
	public static boolean isUpdateInitiateProcess(Entity entity) {
		// For historic instances, only changes to the end, duration and delete-reason fields
		// count, and one matching key among the records is enough to return true.
		if (entity instanceof HistoricProcessInstanceEntity) {
			HistoricProcessInstanceEntity historicProcessInstanceEntity = (HistoricProcessInstanceEntity) entity;
			Map<String,AttributeModifyRecord> records = historicProcessInstanceEntity.getAttributesModifyRecords();
			if (!records.isEmpty()
					&& (records.containsKey("endtype") || records.containsKey("endTime") || records.containsKey("durationInMillis") || records.containsKey("deleteReason") || records.containsKey("realdurationinmillis"))) {
				return true;
			}
		} else if (entity instanceof ExecutionEntity) {
			// Executions count changes to position, state, assignee and title fields; deleteReason
			// is in both key lists.
			ExecutionEntity executionEntity = (ExecutionEntity) entity;
			Map<String,AttributeModifyRecord> records = executionEntity.getAttributesModifyRecords();
			if (!records.isEmpty()
					&& (records.containsKey("currentTaskId") || records.containsKey("activityId") || records.containsKey("activityName") || records.containsKey("active") || records.containsKey("suspensionState")
							|| records.containsKey("presentassignee") || records.containsKey("deleteReason") || records.containsKey("subject") || records.containsKey("name"))) {
				return true;
			}
		}
		return false;
	}
}
