/*
 * Extends a chain link with a list of coordination chains started from it; toString appends these
 * after the main chain.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 任务的转交链上的一环，挂着这一环的处理人发起的协办（及协办人再转交的链）。
 */
public class TaskHandleRecord extends BaseTaskHandleRecord {

	/**
	 * Returned mutable by the getter; entries keep insertion order.
	 */
	private final List<BaseTaskHandleRecord> coordinateRecords = new ArrayList<>();

	public TaskHandleRecord(TaskHandleLogEntity entity) {
		super(entity);
	}

	public List<BaseTaskHandleRecord> getCoordinateRecords() {
		return coordinateRecords;
	}

	public void addCoordinateRecord(BaseTaskHandleRecord record) {
		coordinateRecords.add(record);
	}

	@Override
	public String toString() {
		return super.toString() + (coordinateRecords.isEmpty() ? "" : " coordinate" + coordinateRecords);
	}
}
