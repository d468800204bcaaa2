/*
 * A serializable snapshot of a task that is handed out to external interface code. From a
 * TaskEntity, the constructor goes through initTask, which also takes the task's local variables
 * and looks up its participant ids. From any other AgentTask it copies the plain fields, and from
 * another AgentTaskImpl it also copies variables and participants into new collections. The
 * execution is transient, so it is lost in serialization and getExecution returns null afterwards.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 任务的快照（可序列化，随外部接口调用传出）：编号、名称、单据、变量与参与人
 */
public class AgentTaskImpl implements AgentTask, Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private ILocaleString name;
	private String eventName;
	private String businessKey;
	private String entityNumber;
	private Long processInstanceId;
	/**
	 * Starts empty, so getVariable still works on a snapshot made from a null task or by the
	 * no-arg constructor.
	 */
	private Map<String, Object> variables = new HashMap<>();
	private List<Long> participants = new ArrayList<>();
	private transient AgentExecution execution;

	public AgentTaskImpl() {
	}

	public AgentTaskImpl(AgentTask task) {
		// A TaskEntity goes through initTask so that variables and participants get filled; a null
		// task leaves every field at its default.
		if (task instanceof TaskEntity) {
			initTask((TaskEntity) task);
		} else if (task != null) {
			id = task.getId();
			name = task.getName();
			eventName = task.getEventName();
			businessKey = task.getBusinessKey();
			entityNumber = task.getEntityNumber();
			processInstanceId = task.getProcessInstanceId();
			execution = task.getExecution();
			if (task instanceof AgentTaskImpl) {
				// New collections are made so that the snapshot and its source share no mutable
				// lists or maps.
				variables = new HashMap<>(((AgentTaskImpl) task).variables);
				participants = new ArrayList<>(((AgentTaskImpl) task).participants);
			}
		}
	}

	/**
	 * 由任务取快照（任务为空时保持为空）
	 */
	public void initTask(TaskEntity task) {
		if (task == null) {
			return;
		}
		id = task.getId();
		name = task.getName();
		eventName = task.getEventName();
		businessKey = task.getBusinessKey();
		entityNumber = task.getEntityNumber();
		processInstanceId = task.getProcessInstanceId();
		execution = task.getExecution();
		// Only the task's local variables are taken, copied into a new map.
		variables = new HashMap<>(task.getVariablesLocal());
		// A task without an id keeps an empty participant list and no query is made.
		participants = id == null ? new ArrayList<>() : TaskUtils.getParticipantIdsByTaskId(id);
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public ILocaleString getName() {
		return name;
	}

	@Override
	public String getEventName() {
		return eventName;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	@Override
	public AgentExecution getExecution() {
		return execution;
	}

	@Override
	public Object getVariable(String variableName) {
		return variables.get(variableName);
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller affect this snapshot.
	 */
	public List<Long> getParticipants() {
		return participants;
	}
}
