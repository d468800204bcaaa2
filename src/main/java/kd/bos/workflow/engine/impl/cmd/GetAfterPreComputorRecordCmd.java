/*
 * Command that returns the map built by PreComputorHelper.getAfterPreComputorRecordItem for a
 * process instance, process definition, business object and current node. A decision option and
 * custom parameters can also be supplied. The constructors only store their arguments, and all
 * work happens in execute. That method picks between two helper overloads based on the signKey
 * entry of customParams.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetAfterPreComputorRecordCmd implements Command<Map<String, Object>> {
	private Long processInstanceId;

	private Long processDefinitionId;

	private String currentNodeId;

	private DynamicObject dynamicObject;

	/**
	 * Null unless the five- or six-argument constructor is used; it is passed unchanged to the
	 * helper in both branches.
	 */
	private DecisionOption decisionOption;

	/**
	 * Null unless the six-argument constructor is used; execute reads its signKey and
	 * isAssignPerson entries to decide how to call the helper.
	 */
	private Map<String, Object> customParams;

	/**
	 * @param processInstanceId
	 *            流程实例id
	 * @param processDefinitionId
	 *            流程定义id
	 * @param currentNodeId
	 *            待办nodeid
	 */
	public GetAfterPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId,
			DynamicObject dynamicObject, String currentNodeId) {
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.currentNodeId = currentNodeId;
		this.dynamicObject = dynamicObject;
	}

	public GetAfterPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId,
			DynamicObject dynamicObject, String currentNodeId, DecisionOption decisionOption) {
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.currentNodeId = currentNodeId;
		this.dynamicObject = dynamicObject;
		this.decisionOption = decisionOption;
	}

	public GetAfterPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId,
			DynamicObject dynamicObject, String currentNodeId, DecisionOption decisionOption, Map<String, Object> customParams) {
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.currentNodeId = currentNodeId;
		this.dynamicObject = dynamicObject;
		this.decisionOption = decisionOption;
		this.customParams = customParams;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		// The match ignores case and uses toString, so any non-null signKey whose text equals
		// mobAssignPerson, for example MOBASSIGNPERSON, selects the overload that also receives
		// customParams.
		if(customParams != null && customParams.get("signKey") != null && "mobAssignPerson".equalsIgnoreCase(customParams.get("signKey").toString())){
			return PreComputorHelper.getAfterPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject, commandContext, currentNodeId, decisionOption, customParams);
		}else{
			// Here customParams is not passed to the helper; only a non-null isAssignPerson value
			// is copied onto the command context under the same name, before the call, so it is
			// already present when the helper runs.
			if(customParams != null && customParams.get("isAssignPerson") != null){
				commandContext.addAttribute("isAssignPerson",customParams.get("isAssignPerson"));
			}

			return PreComputorHelper.getAfterPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject, commandContext, currentNodeId, decisionOption);
		}
	}

}
