/*
 * Validates an approval-task node of a shared-service flow, treating the element as an AuditTask.
 * validate checks the task's entity against the flow's entity, each decision option's audit type,
 * reject settings, the operation string and the auto-circulate trigger. It then passes the node's
 * bill settings, messages and listeners to BillInfoCollectorStrategy through billInfoValidate. It
 * works on a copy of the incoming key map marked systemError and copies only the metadata cache
 * back at the end. collectValidationDatas is a separate pass that checks each explicit reject
 * target against the process's rejectable nodes and the model's reject nodes for this task,
 * emitting condrule validation data instead of errors.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 校验共享审批任务
 *
 *
 */
public class SSCApproveTaskValidator extends BaseElementValidatorImpl {
	
	
	/**
	 * Used only to log a failed reject-node lookup in collectValidationDatas.
	 */
	private final Log logger = LogFactory.getLog(this.getClass());
	
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		// 构建流程节点信息
		super.buildObjectInfo(flowElement, keyMapIn);
		
		// 用于记录元数据缓存
		Map<String, Object> keyMap = new HashMap<String, Object>();
		// A local copy, so the infoType override does not reach keyMapIn; only the metadata cache
		// goes back through copyMetadataCache at the end.
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		// 校验基本信息
		super.validateBaseInfo(flowElement, errors, keyMap);
			
		// The cast assumes every element routed here is an AuditTask; any other type throws
		// ClassCastException.
		AuditTask sscApproveTask = (AuditTask)flowElement;
		String objType = ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f", "AuditTaskValidator_2",
				"bos-wf-engine", new Object[0]);
		
		// ### 基本信息 ###
		// 1. 单据名必填
		String entityNumber = sscApproveTask.getEntityNumber();
		// An empty entity number is an error; otherwise it must match the flow's "entityNumber"
		// from the key map, and that comparison is skipped when the flow has no entity.
		if(StringUtils.isEmpty(entityNumber)){
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("\u5355\u636e\u4e0d\u80fd\u4e3a\u7a7a", "AuditTaskValidator_3",
					"bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}else{
			String entraBill = (String) keyMap.get("entityNumber");
			if (WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
				// The mismatch message shows the task's entity name, while the comparison uses
				// entity numbers.
				String info = String.format(
						ResManager.loadKDString("\u5355\u636e(%1$s)\u4e0e\u6d41\u7a0b\u5355\u636e\u4e0d\u4e00\u81f4", "AuditTaskValidator_125",
								"bos-wf-engine", new Object[0]),
						sscApproveTask.getEntityName());
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				errors.add(validationError);
			}
		}
		
		// ### 参与人 ###
		objType = ResManager.loadKDString("\u53c2\u4e0e\u4eba", "AuditTaskValidator_0",
				"bos-wf-engine", new Object[0]);
		
		List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
		// 1.审批决策项 审批类型不能为空
		if(decisionOptions != null && decisionOptions.size() > 0) {
			// An option with an empty audit type is reported and skipped, so the reject check
			// below never runs for it.
			for(DecisionOption decisionOption : decisionOptions){
				String auditType = decisionOption.getAuditType();
				if(WfUtils.isEmpty(auditType)) {
					String info = ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879 \u5ba1\u6279\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a", "AuditTaskValidator_14",
							"bos-wf-engine", new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType);
					errors.add(validationError);
					continue;
				}
				
				// 2.审批决策项：驳回时，可选节点不能为空
				if("reject".equals(auditType)){
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					// 驳回后流程返回节点： 默认上一个流转的节点、指定可驳回节点
					if(!decisionOption.isRejectPreNodeScene() && (rejectOptions == null || rejectOptions.isEmpty())){
						boolean needApprove = true;
						// Any outgoing flow whose condition mentions an audit decision clears
						// needApprove. The first pattern is case-sensitive, so an expression with
						// "Task1AuditNumber" does not match "auditNumber". For source id "Task1",
						// the second pattern "Task1AuditNumber" does match it.
						for(SequenceFlow sequenceFlow : sscApproveTask.getOutgoingFlows()){
							if(sequenceFlow.getConditionalRule() != null && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())){
								
								// 条件表达式引用了审批决策编码
								Pattern pattern = Pattern.compile("auditNumber");
								Matcher matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());

								if(matcher.find()){
									needApprove = false;
									break;
								}
								
								// 条件表达式引用了来源节点的审批决策编码
								pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
								matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
								if(matcher.find()) {
									needApprove = false;
									break;
								}
							}
						}
						// This error is marked "error", replacing the systemError type copied from
						// keyMap.
						if(needApprove) {
							 String info = ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879 \u9a73\u56de\u65f6\u53ef\u9009\u8282\u70b9\u4e3a\u7a7a", "SSCApproveTaskValidator_2",
						      "bos-wf-engine", new Object[0]);
							 ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							 validationError.setInfo(info);
							 validationError.setObjType(objType); validationError.setInfoType("error");
							 errors.add(validationError); 
						}
					}
				}
			}
		}
		
		// 3.审批决策项不能为空
		if(StringUtils.isEmpty(sscApproveTask.getOperationStr())) {
			String info = ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879\u4e0d\u80fd\u4e3a\u7a7a", "AuditTaskValidator_16",
					"bos-wf-engine", new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			errors.add(validationError);
		}
		
		// ### 节点控制 ###
		// 1. 设置自动传阅的触发时机时，审批决策项必须有自动触发的触发时机
		CirculateModel circulateModel = sscApproveTask.getCirculateModel();
		// Checked only when circulation is set and configured to fire on a match.
		if(circulateModel != null && circulateModel.getCirculate() != null 
				&& circulateModel.isCirculateWhenMatch()){
			String trigger = circulateModel.getCirculate().getTrigger();
			// "start" and "end" need no matching option; any other trigger must equal some
			// option's number. For example, with options numbered "approve" and "reject", the
			// trigger "approve" passes and "consult" raises the warning.
			if (trigger != null && CollectionUtils.isNotEmpty(decisionOptions)
					&& !"start".equals(trigger) && !"end".equals(trigger)) {
				Boolean flag = Boolean.FALSE;
				for (DecisionOption option : decisionOptions) {
					String optionNumber = option.getNumber();
					if (trigger.equals(optionNumber)) {
						flag = Boolean.TRUE;
						break;
					}
				}
				if (!flag) {
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(ResManager.loadKDString("\u81ea\u52a8\u4f20\u9605\u7684\u89e6\u53d1\u65f6\u673a\u4e0d\u80fd\u4e3a\u7a7a",
							"SSCApproveTaskValidator_1", "bos-wf-engine", new Object[0]));
					validationError.setObjType(ResManager.loadKDString("\u8282\u70b9\u63a7\u5236",
							"AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
					// Reported as a warning rather than an error.
					validationError.setInfoType("warning");
					errors.add(validationError);
				}
			}
		}
		
		// 校验节点引用的业务数据
		billInfoValidate(sscApproveTask, errors, keyMap);
		
		// Copies the metadata cache gathered during validation back to the caller's map.
		ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
	}
	
	/**
	 * 校验业务数据是否存在
	 * @param auditTask
	 * @param errors
	 * @param keyMap
	 */
	protected void billInfoValidate(AuditTask auditTask, List<ValidationError> errors, Map<String, Object> keyMap){
		// Each configuration part goes to BillInfoCollectorStrategy under a type key, together
		// with the task's entity number and id. One params map is reused and changed between
		// calls: isInMsg switches from "true" to "false" for the outgoing messages, and info and
		// objType are replaced before each listener group.
		String entityNumber = auditTask.getEntityNumber();
		String entityId = auditTask.getEntityId();
		
		Map<String, Object> params = new HashMap<>(3);
		// 单据设置
		if(auditTask.getBillSetting() != null)
		BillInfoCollectorStrategy.doCollect("BillSetting", auditTask.getBillSetting(), errors, keyMap, entityNumber, entityId, null);
		
		// 自动传阅
		BillInfoCollectorStrategy.doCollect("CirculateModel", auditTask.getCirculateModel(), errors, keyMap, entityNumber, entityId, null);
		
		// 消息通知 参数
		params.put("isInMsg", "true");
		// Incoming and outgoing message models share the "MessageSendModel" key and differ only in
		// isInMsg.
		BillInfoCollectorStrategy.doCollect("MessageSendModel", auditTask.getInMsg(), errors, keyMap, entityNumber, entityId, params);
		
		params.put("isInMsg", "false");
		BillInfoCollectorStrategy.doCollect("MessageSendModel", auditTask.getOutMsg(), errors, keyMap, entityNumber, entityId, params);
		
		// 监听器 参数
		params.put("info", ResManager.loadKDString("\u8fdb\u5165(\u79bb\u5f00)\u8282\u70b9\u65f6\u6267\u884c ", "UserTaskValidator_21", "bos-wf-engine", new Object[0]));
		// The plugin label is formatted with an empty string as its argument.
		params.put("objType", String.format(ResManager.loadKDString("\u63d2\u4ef6%s", "AuditTaskValidator_147", "bos-wf-engine", new Object[0]), ""));
		// Execution listeners and task listeners both use the "ActivitiListener" key, and only the
		// info text differs.
		BillInfoCollectorStrategy.doCollect("ActivitiListener", auditTask.getExecutionListeners(), errors, keyMap, entityNumber, entityId, params);
		
		// 任务监听
		params.put("info", ResManager.loadKDString("\u4efb\u52a1\u5904\u7406\u65f6\u6267\u884c ", "UserTaskValidator_22", "bos-wf-engine", new Object[0]));
		params.put("objType", String.format(ResManager.loadKDString("\u63d2\u4ef6%s", "AuditTaskValidator_147", "bos-wf-engine", new Object[0]), ""));
		BillInfoCollectorStrategy.doCollect("ActivitiListener", auditTask.getTaskListeners(), errors, keyMap, entityNumber, entityId, params);
	}


	/**
	 * 收集需要校验的数据
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
		// Reject targets are checked against two sets: every rejectable node in the process, and
		// the reject nodes the BPMN model gives for this task.
		AuditTask sscApproveTask = (AuditTask) flowElement;
		// 流程中可驳回的节点ID
		Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);
		// 流程图中的可驳回节点
		List<FlowElement> rightNodes = new ArrayList<FlowElement>();
		// If the model lookup fails, the error is logged and rightNodes stays empty. Every target
		// that exists in the process is then reported with the second message.
		try {
			BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
			rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, sscApproveTask.getId());
		} catch (Exception e) {
			logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
		}
		Set<String> rightTaskIds = new HashSet<String>(rightNodes.size());
		if (!rightNodes.isEmpty()) {
			for (int i = 0; i < rightNodes.size(); i++) {
				FlowElement fe = rightNodes.get(i);
				rightTaskIds.add(fe.getId());
			}
		}
		List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
		
		// A task without decision options contributes no data.
		if (decisionOptions == null || decisionOptions.isEmpty()) {
			return;
		}
		// 遍历决策项
		for (DecisionOption decisionOption : decisionOptions) {
			String auditType = decisionOption.getAuditType();
			//审批类型为驳回才校验其驳回节点
			if("reject".equals(auditType)) {
				List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
				// Reject options with no explicit target nodes are skipped here, because validate
				// handles that case.
				if (null == rejectOptions || rejectOptions.isEmpty()) {
					continue;
				}
				for (SelectNodesModel selectNodesModel : rejectOptions) {
					String itemId = selectNodesModel.getItemId();
					String itemName = selectNodesModel.getName();
					String objType = ResManager.loadKDString("\u53c2\u4e0e\u4eba", "AuditTaskValidator_0",
							"bos-wf-engine", new Object[0]);
					// A target missing from the process gets message AuditTaskValidator_109. A
					// target that exists but is not a reject node of this task gets
					// AuditTaskValidator_119. Both name the node.
					if (!canRejectTaskIds.contains(itemId)) {
						String info = String.format(
								ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879\u53ef\u9a73\u56de\u8282\u70b9(%1$s)\u4e0d\u5b58\u5728", "AuditTaskValidator_109",
										"bos-wf-engine", new Object[0]),
								itemName);
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						validationInfo.setInfo(info);
						validationInfo.setObjType(objType);
						validationInfo.setInfoType("systemError");
						// Emitted as "condrule" data carrying only the validation info, marked
						// systemError.
						validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
					} else if (!rightTaskIds.contains(itemId)) {
						String info = String.format(
								ResManager.loadKDString("\u5ba1\u6279\u51b3\u7b56\u9879\u53ef\u9a73\u56de\u8282\u70b9(%1$s)\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e", "AuditTaskValidator_119",
										"bos-wf-engine", new Object[0]),
								itemName);
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						validationInfo.setInfo(info);
						validationInfo.setObjType(objType);
						validationInfo.setInfoType("systemError");
						validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
					}
	
				}
			}
		}
	}

}
