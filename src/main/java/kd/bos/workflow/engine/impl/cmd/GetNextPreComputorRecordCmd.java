/*
 * Command that returns a map from PreComputorHelper describing the participants of the task that
 * follows the current one once it is submitted. Constructors only store their arguments. execute
 * calls getMobNextPreComputorRecordItem with customParams when signKey is mobAssignPerson, and
 * getNextPreComputorRecordItem otherwise.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取当任务提交后，下一个任务的参与者信息
 * 
 */
public class GetNextPreComputorRecordCmd implements Command<Map<String, Object>> {
	private Long processInstanceId;

	private Long processDefinitionId;

	private String currentNodeId;

	private DynamicObject dynamicObject;
	/**
	 * Null when the four-argument constructor is used, which always sends execute down the
	 * getNextPreComputorRecordItem branch.
	 */
	private Map<String,Object> customParams;

	/**
	 * @param processInstanceId 流程实例id
	 * @param processDefinitionId 流程定义id
	 * @param currentNodeId 待办nodeid
	 */
	public GetNextPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId,
			DynamicObject dynamicObject, String currentNodeId) {
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.currentNodeId = currentNodeId;
		this.dynamicObject = dynamicObject;
	}

	public GetNextPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId, DynamicObject dynamicObject
			, String currentNodeId,Map<String,Object> customParams) {
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.currentNodeId = currentNodeId;
		this.dynamicObject = dynamicObject;
		this.customParams = customParams;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		// The cast requires signKey to be a String, and a value of another type raises
		// ClassCastException here; the comparison itself ignores case.
		if(customParams != null && customParams.get("signKey") != null && "mobAssignPerson".equalsIgnoreCase((String) customParams.get("signKey"))){
			return PreComputorHelper.getMobNextPreComputorRecordItem(processInstanceId,processDefinitionId,dynamicObject,commandContext,currentNodeId,customParams);
		}else{
			// In this branch customParams reaches the helper only through the isAssignPerson
			// context attribute, which is set before the call when the value is non-null.
			if(customParams != null && customParams.get("isAssignPerson") != null){
				commandContext.addAttribute("isAssignPerson",customParams.get("isAssignPerson"));
			}
			return PreComputorHelper.getNextPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject, commandContext, currentNodeId);
		}

	}

}
