/*
 * Builds the bill page attribute settings that apply to one task, for either the "pc" or the
 * "mobile" page. execute loads the task, resolves its process model and finds the flow element
 * named by the task definition key. If that element is a user task with a bill setting, it picks
 * the page or mobile config model according to type. putResultsNew then flattens that model into a
 * map from a fixed category key to a one-entry map of field number to field name.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModel;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetail;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetailFieldInfo;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 获取审核任务的单据页面属性配置cmd。
 */
public class GetAuditBillPageAttributeConfigsCmd implements Command<Map<String, Map<String, String>>>, Serializable{

	private static final long serialVersionUID = 4784475301027144896L;
	private static final String PC = "pc";
	private static final String MOBILE = "mobile";

	private Long taskId;
	private String type;

	public GetAuditBillPageAttributeConfigsCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	@Override
	public Map<String, Map<String, String>> execute(CommandContext commandContext) {
		// An unknown task id ends here with an immutable empty map, before any model lookup.
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		if(taskEntity == null) {
			return Collections.emptyMap();
		}
		long procDefId = taskEntity.getProcessDefinitionId();
		long procInstId = taskEntity.getProcessInstanceId();
		String activityId = taskEntity.getTaskDefinitionKey();
		// The model is resolved from both the definition id and the instance id, and the element
		// is then looked up by the task definition key.
		BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId,procInstId).execute(commandContext);
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		Map<String, Map<String, String>> result = new HashMap<>(5);
		// If the element is not a UserTask, or it has no BillSetting, the caller gets the empty
		// mutable HashMap rather than Collections.emptyMap.
		if(flowElement instanceof UserTask) {
			UserTask userTask = (UserTask)flowElement;
			BillSetting billSetting = userTask.getBillSetting();
			if(billSetting != null) {
				BillPageAttributeConfigModel newConfigs = null;
				// type must equal "pc" or "mobile" exactly, case included. Any other value, null
				// included, leaves newConfigs null and returns an immutable empty map. Calling
				// equals on the constant keeps a null type from throwing.
				if(PC.equals(type)) {
					newConfigs = billSetting.getPageAttrConfigModel();
				}else if(MOBILE.equals(type)) {
					newConfigs = billSetting.getMobilePageAttrConfigModel();
				}

				if(newConfigs != null) {
					putResultsNew(result,newConfigs);
				}else {
					return Collections.emptyMap();
				}
			}
		}
		return result;
	}

	/**
	 * Fills result with at most six keys: modifyField, hideField and mustInputField from the field
	 * section, hideBtn and displayBtn from the button section, and hideImg from the image section.
	 * Each value is a new map with one entry, so a model whose modify part has field number
	 * "amount" and field name "Amount" adds {"modifyField": {"amount": "Amount"}}. A null model,
	 * section or part adds nothing.
	 */
	private void putResultsNew(Map<String, Map<String, String>> result, BillPageAttributeConfigModel configModel)
	{
		if (null != configModel)
		{
			BillPageAttributeConfigModelDetail configs = configModel.getField();
			if (null != configs)
			{
				BillPageAttributeConfigModelDetailFieldInfo modifyFieldConfigs = configs.getModify();
				if (null != modifyFieldConfigs)
				{
					String numbers = modifyFieldConfigs.getFieldnumber();
					// The whole field number string becomes the key without being split. An empty
					// field number skips the category even when a field name is set, and a null
					// field name is stored as a null value.
					if (WfUtils.isNotEmpty(numbers))
					{
						Map<String, String> attrMap = new HashMap<String, String>();
						attrMap.put(numbers, modifyFieldConfigs.getFieldname());
						result.put("modifyField", attrMap);
					}
				}
				BillPageAttributeConfigModelDetailFieldInfo hideFieldConfigs = configs.getHide();
				if (null != hideFieldConfigs)
				{
					String numbers = hideFieldConfigs.getFieldnumber();
					if (WfUtils.isNotEmpty(numbers))
					{
						Map<String, String> attrMap = new HashMap<String, String>();
						attrMap.put(numbers, hideFieldConfigs.getFieldname());
						result.put("hideField", attrMap);
					}
				}
				BillPageAttributeConfigModelDetailFieldInfo mustInputFieldConfigs = configs.getMustinput();
				if (null != mustInputFieldConfigs)
				{
					String numbers = mustInputFieldConfigs.getFieldnumber();
					if (WfUtils.isNotEmpty(numbers))
					{
						Map<String, String> attrMap = new HashMap<String, String>();
						attrMap.put(numbers, mustInputFieldConfigs.getFieldname());
						result.put("mustInputField", attrMap);
					}
				}
			}
			// The same local now holds the button section. The button section has no must-input
			// part, but it does have a display part.
			configs = configModel.getBtn();
			if (null != configs)
			{
				BillPageAttributeConfigModelDetailFieldInfo hideBtnConfigs = configs.getHide();
				if (null != hideBtnConfigs)
				{
					String numbers = hideBtnConfigs.getFieldnumber();
					if (WfUtils.isNotEmpty(numbers))
					{
						Map<String, String> attrMap = new HashMap<String, String>();
						attrMap.put(numbers, hideBtnConfigs.getFieldname());
						result.put("hideBtn", attrMap);
					}
				}
				BillPageAttributeConfigModelDetailFieldInfo displayBtnConfigs = configs.getDisplay();
				if (null != displayBtnConfigs)
				{
					String numbers = displayBtnConfigs.getFieldnumber();
					if (WfUtils.isNotEmpty(numbers))
					{
						Map<String, String> attrMap = new HashMap<String, String>();
						attrMap.put(numbers, displayBtnConfigs.getFieldname());
						result.put("displayBtn", attrMap);
					}
				}
			}
			// Only the hide part of the image section is read.
			configs = configModel.getImg();
			if (null != configs) {
				BillPageAttributeConfigModelDetailFieldInfo hideImgConfigs = configs.getHide();
				if (null != hideImgConfigs) {
					String numbers = hideImgConfigs.getFieldnumber();
					if (WfUtils.isNotEmpty(numbers)) {
						Map<String, String> attrMap = new HashMap<String, String>();
						attrMap.put(numbers, hideImgConfigs.getFieldname());
						result.put("hideImg", attrMap);
					}
				}
			}
		}
	}
}
