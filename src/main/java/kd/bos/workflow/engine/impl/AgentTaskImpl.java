package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 任务的快照（可序列化，随外部接口调用传出）：编号、节点、单据与参与人
 */
public class AgentTaskImpl implements AgentTask, Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String taskDefinitionKey;
	private String businessKey;
	private String entityNumber;
	private Long processInstanceId;
	private List<Long> participants = new ArrayList<>();

	public AgentTaskImpl() {
	}

	public AgentTaskImpl(AgentTask task) {
		if (task instanceof TaskEntity) {
			initTask((TaskEntity) task);
		} else if (task instanceof AgentTaskImpl) {
			AgentTaskImpl other = (AgentTaskImpl) task;
			id = other.id;
			taskDefinitionKey = other.taskDefinitionKey;
			businessKey = other.businessKey;
			entityNumber = other.entityNumber;
			processInstanceId = other.processInstanceId;
			participants = new ArrayList<>(other.participants);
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
		taskDefinitionKey = task.getTaskDefinitionKey();
		businessKey = task.getBusinessKey();
		entityNumber = task.getEntityNumber();
		processInstanceId = task.getProcessInstanceId();
		participants = id == null ? new ArrayList<>() : TaskUtils.getParticipantIdsByTaskId(id);
	}

	public Long getId() {
		return id;
	}

	public String getTaskDefinitionKey() {
		return taskDefinitionKey;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public List<Long> getParticipants() {
		return participants;
	}
}
