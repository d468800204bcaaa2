/*
 * Contract for entities that expose their per-attribute change records as a map and can clear
 * them.
 */
package kd.bos.workflow.engine.task;

import java.util.Map;

/**
 * 记录属性修改的实体
 */
public interface AttributeModifyRecordWare {

	Map<String, AttributeModifyRecord> getAttributesModifyRecords();

	void clearAttributesModifyRecords();
}
