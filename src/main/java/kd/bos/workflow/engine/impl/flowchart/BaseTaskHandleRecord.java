/*
 * One link in a singly linked chain of task-handling steps built from handle-log entries. Type,
 * from and to are copied from the entity at construction, and next points to the following link.
 * toString prints the whole chain by recursing through next.
 */
package kd.bos.workflow.engine.impl.flowchart;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 任务处理链上的一环（协办、转交）：由谁（from）交给谁（to），以及链上的下一环。
 */
public class BaseTaskHandleRecord {

	protected TaskHandleLogEntity entity;
	protected String type;
	protected Long from;
	protected Long to;
	protected BaseTaskHandleRecord next;

	public BaseTaskHandleRecord(TaskHandleLogEntity entity) {
		this.entity = entity;
		// A null entity makes a start link with no type, which toString prints as start.
		if (entity != null) {
			this.type = entity.getType();
			this.from = entity.getOwnerId();
			this.to = entity.getAssigneeid();
		}
	}

	public TaskHandleLogEntity getEntity() {
		return entity;
	}

	public String getType() {
		return type;
	}

	public Long getFrom() {
		return from;
	}

	public void setFrom(Long from) {
		this.from = from;
	}

	public Long getTo() {
		return to;
	}

	public void setTo(Long to) {
		this.to = to;
	}

	public BaseTaskHandleRecord getNext() {
		return next;
	}

	public void setNext(BaseTaskHandleRecord next) {
		this.next = next;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An entity with owner 1 and assignee 2 prints as its type followed by [1->2], then => and
		// the rest of the chain.
		sb.append(type == null ? "start" : type).append('[').append(from).append("->").append(to).append(']');
		if (next != null) {
			sb.append(" => ").append(next);
		}
		return sb.toString();
	}
}
