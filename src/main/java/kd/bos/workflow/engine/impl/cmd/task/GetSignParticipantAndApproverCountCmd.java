/*
 * Reports, for a task found by id, the multi-instance counters held as variables on its execution:
 * nrOfInstances as participant and nrOfCompletedInstances as approver.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetSignParticipantAndApproverCountCmd implements Command<Map<String,Integer>>,Serializable{

	private static final long serialVersionUID = 4447046407846926599L;
	
	private Long taskId;
	
	public GetSignParticipantAndApproverCountCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public Map<String, Integer> execute(CommandContext commandContext) {
		Map<String, Integer> result = new HashMap<>();
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		// An unknown task id yields an empty map; a missing variable puts a null count under its
		// key.
		if(task == null) return result;
		result.put("participant", (Integer)task.getExecution().getVariable("nrOfInstances"));
		result.put("approver", (Integer)task.getExecution().getVariable("nrOfCompletedInstances"));
		return result;
	}
	
}
