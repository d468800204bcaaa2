/*
 * Validates an approval node of a workflow model in two passes that share the same setup.
 * `validate` checks the node's own settings and appends `ValidationError` entries for empty or
 * conflicting values. It ends with `billInfoValidate`, which hands each bill-related part of the
 * node to `BillInfoCollectorStrategy`. `collectValidationDatas` does not judge most values itself;
 * it gathers `ValidationData` items naming bills, embedded pages, condition rules and participants
 * for later checking. Both passes first call `buildObjectInfo` on the caller's map and then work
 * on a private copy, so the keys they set do not leak back. `validate` expects a `BpmnModel` under
 * "bpmnModel" in that map whenever reject options or data-signature checks are reached.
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
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 审批节点模型校验
 */
public class AuditTaskValidator extends UserTaskValidator {

	/**
	 * Per-instance logger; it is used only when looking up the nodes a task may reject to fails in
	 * `collectValidationDatas`.
	 */
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Runs inherited checks and then this node's own rules, appending to errors and never removing
	 * from it. The flow element must be an `AuditTask`, or the cast below throws
	 * `ClassCastException`.
	 */
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {

		// Called on the caller's map before the copy is made, so whatever it records there is
		// carried into the local map as well.
		super.buildObjectInfo(flowElement, keyMapIn);
		// A private copy, so the "infoType" default set next stays local and the caller's map
		// keeps its own value.
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");

		AuditTask auditTask = (AuditTask) flowElement;
		// Inherited checks run first, so their errors come before this class's errors in the list.
		super.validateBaseInfo(flowElement, errors, keyMap);
		super.validateCalculateParticipant(flowElement, errors, keyMap);
		super.validateParticipantValue(auditTask, errors, keyMap);
		// 参与人
		String objType2 = ResManager.loadKDString("参与人",
				"AuditTaskValidator_0", "bos-wf-engine", new Object[0]);
		// Stays false when there is no participant model, so a missing model always falls into the
		// empty-participant error below.
		boolean checkParticipant = false;
		ParticipatantModel participantModel = auditTask.getParticipant();
		if (null != participantModel)
			checkParticipant = participantModel.isAllowNoneParticipant();
		// Reports only when empty participants are not allowed. For example,
		// `allowNoneParticipant` true with an empty list gives no error, while false with a null
		// list gives one.
		if (!checkParticipant
				&& (null == participantModel
				|| null == participantModel.getParticipant()
				|| participantModel.getParticipant().isEmpty())) {
			// The info type is set explicitly to "error" here, overriding the "systemError"
			// default placed in the map.
			ValidationError validationError = ValidatorUtil
					.getValidationError(keyMap);
			String info = ResManager.loadKDString( "参与人设置不能为空",
					"AuditTaskValidator_1", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType2);
			validationError.setInfoType("error");
			validationError
					.setProperty("participant");
			errors.add(validationError);
		}

		// 基本信息
		String objType = ResManager.loadKDString( "基本信息",
				"AuditTaskValidator_2", "bos-wf-engine", new Object[0]);
		// 单据
		if (StringUtils.isEmpty(auditTask.getEntityNumber())) {
			// Uses the map's default info type, because no explicit `setInfoType` call follows.
			ValidationError validationError = ValidatorUtil
					.getValidationError(keyMap);
			String info = ResManager.loadKDString( "单据不能为空",
					"AuditTaskValidator_3", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError
					.setProperty("entityNumber");
			errors.add(validationError);
		}

		// When the bill setting is null, the form-key check and both mobile embedded-page checks
		// are skipped entirely.
		BillSetting billSetting = auditTask.getBillSetting();
		if (billSetting != null) {
			// PC端审批处理内嵌单据页面
			if (StringUtils.isEmpty(billSetting.getFormKey())) {
				ValidationError validationError = ValidatorUtil
						.getValidationError(keyMap);
				String info = ResManager.loadKDString(
						"PC端审批处理内嵌单据页面不能为空",
						"AuditTaskValidator_4", "bos-wf-engine", new Object[0]);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError
						.setProperty("formKey");
				errors.add(validationError);
			}
		}

		// PC端审批处理页面
		if (StringUtils.isEmpty(auditTask.getProcessingPage())) {
			// This check does not depend on the terminal type, so it applies even when only mobile
			// handling is configured.
			String info = ResManager.loadKDString("PC端审批处理页面不能为空",
					"AuditTaskValidator_5", "bos-wf-engine", new Object[0]);
			ValidationError validationError = ValidatorUtil
					.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError
					.setProperty("processingPage");
			errors.add(validationError);
		}

		// 终端类型
		String endType = auditTask.getEndType();
		// The literal is compared against `endType`, so a null or any other value skips both
		// mobile blocks. With "all", missing mobile pages are only warnings.
		if ("all".equals(endType)) {
			// 移动端审批处理页面
			if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
				String info = ResManager.loadKDString(
						"移动端审批处理页面为空",
						"AuditTaskValidator_6", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil
						.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType("warning");
				validationError.setProperty(
						"processingMobilePage");
				errors.add(validationError);
			}

			// 移动端审批处理内嵌单据页面
			if (billSetting != null
					&& StringUtils.isEmpty(billSetting.getMobilFormKey())) {
				String info = ResManager.loadKDString(
						"移动端审批处理内嵌单据页面为空",
						"AuditTaskValidator_7", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil
						.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType("warning");
				validationError.setProperty(
						"mobilFormKey");
				errors.add(validationError);
			}
		}
		// With "mobile" the same two fields are required, and they keep the map's default info
		// type instead of being downgraded to warnings.
		if ("mobile".equals(endType)) {
			// 移动端审批处理页面
			if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
				String info = ResManager.loadKDString(
						"移动端审批处理页面不能为空",
						"AuditTaskValidator_8", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil
						.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError
						.setProperty("processingMobilePage");
				errors.add(validationError);
			}

			// 移动端审批处理内嵌单据页面
			if (billSetting != null
					&& StringUtils.isEmpty(billSetting.getMobilFormKey())) {
				String info = ResManager.loadKDString(
						"移动端审批处理内嵌单据页面不能为空",
						"AuditTaskValidator_9", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil
						.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError
						.setProperty("mobilFormKey");
				errors.add(validationError);
			}
		}

		// 节点控制
		BtnModel btnModel = auditTask.getBtnModel();
		// Category label shared by the node-control checks below, including the batch approve and
		// reject errors.
		String objType1 = ResManager.loadKDString( "节点控制",
				"AuditTaskValidator_10", "bos-wf-engine", new Object[0]);

		// 聚合分支会签节点，提示启用“数字签名验证”和“添加数字签名”不能同时开启。
		if(auditTask.isCompositeTasks()){
			// For composite-branch tasks, the label is passed as the message prefix that
			// `validateDataSigned` joins to its conflict text.
			String info = ResManager.loadKDString("聚合分支任务",
					"AuditTaskValidator_52", "bos-wf-engine", new Object[0]);
			validateDataSigned(auditTask, errors ,info, objType1, keyMap);
		}

		// Extension buttons are checked only when the match flag is on. Each button can add up to
		// three errors: operation, name and code.
		if (btnModel != null) {
			if (btnModel.isExtendBtnsWhenMatch()) {
				List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
				if (extendBtns != null && extendBtns.size() > 0) {
					for (ExtendBtn extendBtn : extendBtns) {
						if (StringUtils.isEmpty(extendBtn.getOperationNumber())) {
							String info = ResManager.loadKDString("扩展业务按钮 操作不能为空",
									"AuditTaskValidator_11", "bos-wf-engine", new Object[0]);
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							validationError.setInfo(info);
							validationError.setObjType(objType1);
							validationError.setProperty("extendBtns");
							errors.add(validationError);
						}
						if (StringUtils.isEmpty(extendBtn.getBtnName())) {
							String info = ResManager.loadKDString("扩展业务按钮 按钮名称不能为空",
									"AuditTaskValidator_12", "bos-wf-engine", new Object[0]);
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							validationError.setInfo(info);
							validationError.setObjType(objType1);
							validationError.setProperty("extendBtns");
							errors.add(validationError);
						}
						if (StringUtils.isEmpty(extendBtn.getBtnNumber())) {
							String info = ResManager.loadKDString("扩展业务按钮 按钮编码不能为空",
									"AuditTaskValidator_13", "bos-wf-engine", new Object[0]);
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							validationError.setInfo(info);
							validationError.setObjType(objType1);
							validationError.setProperty("extendBtns");
							errors.add(validationError);
						}
					}
				}
			}
		}

		// A null or empty list skips the per-option checks and the default count; the
		// `getOperationStr` check below still runs.
		List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
		if (decisionOptions != null && decisionOptions.size() > 0) {
			// Counts options flagged as default; more than one is reported once after the loop.
			int defaultDecisionOptions = 0;
			FlowElementsContainer parent = flowElement.getParentContainer();
		  // True only when the parent container is a `Process` whose process type equals the
		  // `NoCodeFlow` enum name. In such flows the reject-target checks are skipped.
		  boolean isNoCodeFlow = parent instanceof Process && ModelType.NoCodeFlow.name().equals(((Process) parent).getProcessType());
			for (DecisionOption decisionOption : decisionOptions) {
				String auditType = decisionOption.getAuditType();
				// An option with no audit type gets this error and skips the reject checks, but it
				// is still counted below if it is flagged as default.
				if(WfUtils.isEmpty(auditType)){
					String info = ResManager.loadKDString("审批决策项 审批类型不能为空",
							"AuditTaskValidator_14", "bos-wf-engine", new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objType2);
					validationError.setProperty("decisionOptions");
					errors.add(validationError);
				}else if(!isNoCodeFlow && ("reject".equals(auditType) || "forceReject".equals(auditType))){
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					// Taken only when neither scene flag is set and there are no reject options.
					// With a scene flag set or options present, the else branch checks the options
					// instead.
					if (!decisionOption.isRejectPreNodeScene() && !decisionOption.isRejectToParentProcessScene() && (rejectOptions == null || rejectOptions.isEmpty())) {
						// Starts as true and is cleared when an outgoing flow's condition refers
						// to the audit number, because routing then already depends on the
						// decision taken.
						boolean needApprove = true;
						List<SequenceFlow> outgoingFlows = auditTask.getOutgoingFlows();
						// The first outgoing flow whose expression matches either pattern ends the
						// scan. Flows without a condition rule or expression are ignored.
						for (SequenceFlow sequenceFlow : outgoingFlows) {
							if (sequenceFlow.getConditionalRule() != null && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
								// Looks for the plain token "auditNumber" anywhere in the
								// expression, since `find` matches substrings.
								Pattern pattern = Pattern.compile("auditNumber");
								Matcher matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
								if (matcher.find()) {
									needApprove = false;
									break;
								}
								// Second form: the source node id followed by "AuditNumber". For a
								// source id "Task1" this searches for "Task1AuditNumber".
								pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
								matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
								if (matcher.find()) {
									needApprove = false;
									break;
								}
							}
						}
						// A plain reject without targets is an error. A force reject gets its own
						// message and only a warning.
						if (needApprove) {
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							String info = ResManager.loadKDString("审批决策项 驳回时可选节点为空", "AuditTaskValidator_15", "bos-wf-engine", new Object[0]);
							String infoType = "error";

							if ("forceReject".equals(auditType)) {
								info = ResManager.loadKDString("审批决策项 强制驳回时可选节点为空，如无可选数据可忽略此项",
										"AuditTaskValidator_93", "bos-wf-engine", new Object[0]);
								infoType = "warning";
							}
							validationError.setInfo(info);
							validationError.setObjType(objType2);
							validationError.setInfoType(infoType);
							validationError.setProperty("decisionOptions");
							errors.add(validationError);
						}
					} else if (rejectOptions != null) {
						// 校验审批决策项可驳回节点是否为当前节点的前驱节点
						BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
						List<String> preNodeIds = new ArrayList<String>(bpmnModel.getMainProcess().getFlowElementList().size());
						// Fills the list with every node reachable backwards from this task
						// through incoming flows.
						getPreNodeIds(auditTask, preNodeIds);

						// Each option that is not an ancestor yields its own error, named after
						// the decision option. No property is set on these errors.
						for(SelectNodesModel selectNodesModel : rejectOptions) {
							if (!preNodeIds.contains(selectNodesModel.getItemId())) {
								ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
								validationError.setInfo(String.format(ResManager.loadKDString(
										"审批决策项 %s 可选节点的前序节点已经不存在，请修改",
										"AuditTaskValidator_94", "bos-wf-engine", new Object[0]), decisionOption.getName()));
								validationError.setObjType(ResManager.loadKDString("决策项",
										"AuditTaskValidator_95", "bos-wf-engine", new Object[0]));
								validationError.setInfoType("error");
								errors.add(validationError);
							}
						}
					}
				}

				// Counted for every option, whatever branch it took above.
				if (decisionOption.isDefaultDecision()) {
					defaultDecisionOptions ++;
				}
			}
			// One error no matter how many extra defaults exist. For example, three defaults give
			// a single error.
			if (defaultDecisionOptions > 1) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(String.format(ResManager.loadKDString(
						"审批决策项存在多个默认决策项，请修改",
						"AuditTaskValidator_96", "bos-wf-engine", new Object[0])));
				validationError.setObjType(ResManager.loadKDString("决策项", "AuditTaskValidator_95", "bos-wf-engine", new Object[0]));
				validationError.setInfoType("error");
				errors.add(validationError);
			}
		}

		// Independent of the option loop: an empty operation string is reported even when decision
		// options exist.
		if (StringUtils.isEmpty(auditTask.getOperationStr())) {
			String info = ResManager.loadKDString("审批决策项不能为空", "AuditTaskValidator_16", "bos-wf-engine", new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType2);
			validationError.setProperty("decisionOptions");
			errors.add(validationError);
		}

		// 批量同意
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		// Only enabled batch approval needs a decision. A null model or a disabled flag skips the
		// check.
		if (null != batchApprove && batchApprove.isBatchApprove() && WfUtils.isEmpty(batchApprove.getBatchApproveDec())) {
			String info = ResManager.loadKDString("批量同意 决策不能为空", "AuditTaskValidator_53", "bos-wf-engine", new Object[0]);
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(objType1);
			validationError.setProperty("batchApproveDec");
			errors.add(validationError);
		}

		// 批量驳回
		BatchRejectModel batchReject = auditTask.getBatchReject();
		// Enabled batch rejection needs a decision, and also a target node unless the chosen
		// decision's scene supplies one.
		if(null != batchReject && batchReject.isBatchReject()){
			if(WfUtils.isEmpty(batchReject.getBatchRejectDec())){
				String info = ResManager.loadKDString("批量驳回决策不能为空", "AuditTaskValidator_54", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType1);
				validationError.setProperty("batchRejectDec");
				errors.add(validationError);
			}

			// Stays null when no option number matches the batch decision. The loop does not
			// break, so if numbers repeat, the last match's scene wins.
			String decisionScene = null;
			if (decisionOptions != null) {
				for(DecisionOption op : decisionOptions){
					if(op.getNumber().equals(batchReject.getBatchRejectDec()))
						decisionScene = op.getDecisionScene();
				}
			}

			// The node is required unless the matched scene is "rejectToPreAuditNode" or
			// "rejectToParentProcEditNode". For example, decision "r1" with the scene
			// "rejectToPreAuditNode" and no node gives no error.
			if(WfUtils.isEmpty(batchReject.getBatchRejectNode()) && !"rejectToPreAuditNode".equals(decisionScene)
					&& !"rejectToParentProcEditNode".equals(decisionScene)){
				String info = ResManager.loadKDString("批量驳回节点不能为空", "AuditTaskValidator_48", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objType1);
				validationError.setProperty("batchRejectNode");
				errors.add(validationError);
			}
		}

		// 指定下一处理人
		AllowNextPersonSettingModel allowNextPersonSettingModel = auditTask.getAllowNextPersonSettingModel();
		// Only the "assign" scene of an enabled next-person setting is checked. Other scenes and
		// missing settings pass.
		if (allowNextPersonSettingModel != null) {
			if (allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
				AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
				if (allowNextPersonSetting != null) {
					String personScene = allowNextPersonSetting.getAllowNextPersonScene();
					if ("assign".equals(personScene)) {
						String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
						// `isBlank` treats whitespace-only values as missing too.
						if (StringUtils.isBlank(nextNodeAssignValue)) {
							ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
							String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24",
									"bos-wf-engine", new Object[0]);
							validationError.setInfo(info);
							validationError.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51",
									"bos-wf-engine", new Object[0]));
							validationError.setInfoType("error");
							validationError.setProperty("allowNextPersonSetting");
							errors.add(validationError);
						}
					}
				}
			}
		}

		// 自动传阅
		CirculateModel circulateModel = auditTask.getCirculateModel();
		// Needs a model, a circulate setting and the match flag all present before the trigger is
		// inspected.
		if (circulateModel != null && circulateModel.getCirculate() != null && circulateModel.isCirculateWhenMatch()) {
			String trigger = circulateModel.getCirculate().getTrigger();
			// "start" and "end" are accepted as they are. Any other non-null trigger must equal
			// some decision option number, and with no options the check is skipped.
			if (trigger != null && CollectionUtils.isNotEmpty(decisionOptions) && !"start".equals(trigger) && !"end".equals(trigger)) {
				// For example, trigger "consent" with option numbers {"consent", "reject"} sets
				// this flag and no warning follows.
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
					validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空",
							"AuditTaskValidator_50", "bos-wf-engine", new Object[0]));
					validationError.setObjType(ResManager.loadKDString("节点控制",
							"AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
					validationError.setInfoType("warning");
					validationError.setProperty("circulate");
					errors.add(validationError);
				}
			}
		}

		// 与验证数字签名冲突
		if(null != billSetting && billSetting.isDataSignedVerify() ){
			// The model must be in the map here; the process-level settings are read from the main
			// process.
			BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
			Process mainProcess = bpmnModel.getMainProcess();
			String objTypeForSign =  ResManager.loadKDString( "节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]);

			// 审批人和业务发起人相同时处理方式控制
			if(Boolean.TRUE.equals(mainProcess.getAutoAuditWhenSamePerson())){
				String info = ResManager.loadKDString( "同时配置了“审批人和业务发起人相同时处理方式控制”和“验证数字签名”，可能存在跳过当前审批节点的场景，验签失败将导致流程挂起。", "AuditTaskValidator_56", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objTypeForSign);
				validationError.setProperty("datasignedverify");
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
			// 重复审批人控制不为手动处理时
			if(auditTask.isRepeaterbtn() && null != auditTask.getRepeaterModel() && !"manual".equals(auditTask.getRepeaterModel())){
				String info = ResManager.loadKDString( "同时配置了“重复审批人控制”和“验证数字签名”，可能存在重复审批人跳过当前审批节点的场景，验签失败将导致流程挂起。", "AuditTaskValidator_57", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objTypeForSign);
				validationError.setProperty("datasignedverify");
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
			// 1. 当前节点的参与人为空时，跳过本节点
			ParticipatantModel participant = auditTask.getParticipant();
			// Warns when the node is skipped for lack of participants.
			if(null != participant && participant.isSkipNodeWithoutPart()){
				String info = ResManager.loadKDString( "同时配置了“无参与人时跳过本节点”和“验证数字签名”，可能存在跳过当前审批节点的场景，验签失败将导致流程挂起。", "AuditTaskValidator_60", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objTypeForSign);
				validationError.setProperty("datasignedverify");
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
			// 2. 跳过条件
			if( null != auditTask.getSkipCondition()){
				String info = ResManager.loadKDString( "同时配置了“跳过条件设置”和“验证数字签名”，可能存在跳过当前审批节点的场景，验签失败将导致流程挂起。", "AuditTaskValidator_58", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objTypeForSign);
				validationError.setProperty("datasignedverify");
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
			// 3. 自动审批
			AutoAudit autoAudit = auditTask.getAutoAudit();
			// Warns only when automatic approval is enabled, not merely configured.
			if( null != autoAudit && autoAudit.isAutoAuditWhenMatch()){
				String info = ResManager.loadKDString( "同时配置了“允许自动审批”和“验证数字签名”，可能存在自动审批的场景，验签失败将导致流程挂起。", "AuditTaskValidator_59", "bos-wf-engine", new Object[0]);
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(objTypeForSign);
				validationError.setProperty("datasignedverify");
				validationError.setInfoType("warning");
				errors.add(validationError);
			}
			// 4. 审批人后审
			AfterAuditModel afterAudit = mainProcess.getAfterAudit();
			// Process-level post-approval control; a null flag counts as off.
			if (null != afterAudit) {
				Boolean afterAuditbtn = afterAudit.getAfterAuditbtn();
				if (null != afterAuditbtn && afterAuditbtn) {
					String info = ResManager.loadKDString("同时配置了“审批人后审控制”和“验证数字签名”，可能存在跳过当前审批节点场景，验签失败将导致流程挂起。", "AuditTaskValidator_61", "bos-wf-engine", new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(info);
					validationError.setObjType(objTypeForSign);
					validationError.setProperty("datasignedverify");
					validationError.setInfoType("warning");
					errors.add(validationError);
				}
			}
		}
		// 单据校验
		billInfoValidate(auditTask, errors, keyMap);

		// Last step, so anything cached in the local map during the checks is pushed back into the
		// caller's map.
		ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
	}

	/**
	 * Passes each bill-related part of the node to `BillInfoCollectorStrategy.doCollect` under a
	 * fixed type key, with the node's entity number and id. The `params` map is shared across
	 * calls: keys are overwritten but never removed, so later calls also receive keys set for
	 * earlier ones. For example, the listener calls still carry "isInMsg" as "false".
	 */
	protected void billInfoValidate(AuditTask auditTask, List<ValidationError> errors, Map<String, Object> keyMap) {
		String entityNumber = auditTask.getEntityNumber();
		String entityId = auditTask.getEntityId();
		// Capacity matches the three keys ever put here: "objType", "info" and "isInMsg".
		Map<String, Object> params = new HashMap<String, Object>(3);
		// 基本属性
		BillInfoCollectorStrategy.doCollect("BillSubjectModel", auditTask.getSubject(), errors, keyMap, entityNumber, entityId, null);
		// Page parameters and the bill setting itself are collected in that order, each only when
		// a bill setting exists.
		if (auditTask.getBillSetting() != null) {
			// 页面参数
			BillInfoCollectorStrategy.doCollect("PageParameter", auditTask.getBillSetting().getPageParameter(), errors, keyMap, entityNumber, entityId, null);
		}
		if (auditTask.getBillSetting() != null) {
			// 单据设置
			BillInfoCollectorStrategy.doCollect("BillSetting", auditTask.getBillSetting(), errors, keyMap, entityNumber, entityId, null);
		}
		// 敏感字段
		BillInfoCollectorStrategy.doCollect("SensitiveField", auditTask.getSensitiveField(), errors, keyMap, entityNumber, entityId, null);
		// 自定义业务插件参数
		if (auditTask instanceof YunzhijiaTask) {
			// Only the `YunzhijiaTask` subtype has a custom class name, and its plugin parameters
			// are checked against the bill only when `isValidValue` accepts the name.
			String customClassName = ((YunzhijiaTask) auditTask).getCustomClassName();
			if (ExternalInterfaceUtil.isValidValue(customClassName)) {
				ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap,
						ResManager.loadKDString("自定义业务模式插件参数", "AuditTaskValidator_140", "bos-wf-engine", new Object[0]), customClassName);
			}
		}

		// 参与人
		if (auditTask.getParticipant() != null) {
			// The participant model itself is not null-checked by the callee's caller beyond this
			// guard; only its inner list is passed.
			BillInfoCollectorStrategy.doCollect("ParticipatantModel", auditTask.getParticipant().getParticipant(), errors, keyMap, entityNumber, entityId, null);
		}

		// 可选人
		ParticipantRangeSettingModel participantRangeSetting = auditTask.getParticipantRangeSetting();
		// Allowed and blacklisted ranges share the same object type and differ only in the "info"
		// text.
		if (participantRangeSetting != null) {
			// 可选人：可选人员范围
			params.put("objType", ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]));
			// The format fills the placeholder with a single space, giving the label followed by a
			// space.
			params.put("info", String.format(ResManager.loadKDString("可选人员范围%s", "AuditTaskValidator_142", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ParticipatantModel", participantRangeSetting.getParticipantAllow(), errors, keyMap, entityNumber, entityId, params);
			// 可选人：不可选人员范围
			params.put("info", String.format(ResManager.loadKDString("不可选人员范围%s", "AuditTaskValidator_143", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ParticipatantModel", participantRangeSetting.getParticipantBlackList(), errors, keyMap, entityNumber, entityId, params);
		}

		// 节点控制
		// 自动传阅
		BillInfoCollectorStrategy.doCollect("CirculateModel", auditTask.getCirculateModel(), errors, keyMap, entityNumber, entityId, null);
		// 自动打开协办任务
		BillInfoCollectorStrategy.doCollect("AutoCoordinateModel", auditTask.getAutoCoordinateModel(), errors, keyMap, entityNumber, entityId, null);
		// 批量同意
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		// Each condition is collected only when its model and condition both exist, with the
		// object type reset to node control.
		if(batchApprove != null && batchApprove.getBatchApproveCond() != null){
			params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
			params.put("info", String.format(ResManager.loadKDString("批量同意条件%s", "AuditTaskValidator_141", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ConditionRule", batchApprove.getBatchApproveCond(), errors, keyMap, entityNumber, entityId, params);
		}
		// 批量驳回
		BatchRejectModel batchReject = auditTask.getBatchReject();
		if(batchReject != null && batchReject.getBatchRejectCond() != null){
			params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
			params.put("info", String.format(ResManager.loadKDString("批量驳回条件%s", "AuditTaskValidator_144", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ConditionRule", batchReject.getBatchRejectCond(), errors, keyMap, entityNumber, entityId, params);
		}
		// 跳过条件
		ConditionalRuleEntity skipCondition = auditTask.getSkipCondition();
		if (skipCondition != null) {
			params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
			params.put("info", String.format(ResManager.loadKDString("跳过条件%s", "AuditTaskValidator_145", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ConditionRule", skipCondition, errors, keyMap, entityNumber, entityId, params);
		}
		// 自动审批
		AutoAudit autoAudit = auditTask.getAutoAudit();
		if (autoAudit != null && autoAudit.getAutoAuditCondition() != null) {
			params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
			params.put("info", String.format(ResManager.loadKDString("自动审批条件%s", "AuditTaskValidator_146", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ConditionRule", autoAudit.getAutoAuditCondition(), errors, keyMap, entityNumber, entityId, params);
		}
		// 超期时间
		BillInfoCollectorStrategy.doCollect("ExpireModel", auditTask.getExpireModel(), errors, keyMap, entityNumber, entityId, null);
		// 按钮
		BillInfoCollectorStrategy.doCollect("BtnModel", auditTask.getBtnModel(), errors, keyMap, entityNumber, entityId, null);
		// 审批要点
		BillInfoCollectorStrategy.doCollect("AuditPointModel", auditTask.getAuditPointModel(), errors, keyMap, entityNumber, entityId, null);
		// 消息推送
		params.put("isInMsg", "true");
		// Incoming and outgoing message models use the same collector key; "isInMsg" tells them
		// apart.
		BillInfoCollectorStrategy.doCollect("MessageSendModel", auditTask.getInMsg(), errors, keyMap, entityNumber, entityId, params);
		params.put("isInMsg", "false");
		BillInfoCollectorStrategy.doCollect("MessageSendModel", auditTask.getOutMsg(), errors, keyMap, entityNumber, entityId, params);

		// 节点事件监听器（进入/离开）
		params.put("info", ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine", new Object[0]));
		params.put("objType", String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147", "bos-wf-engine", new Object[0]), ""));
		BillInfoCollectorStrategy.doCollect("ActivitiListener", auditTask.getExecutionListeners(), errors, keyMap, entityNumber, entityId, params);
		// 任务监听器
		params.put("info", ResManager.loadKDString("任务处理时执行 ", "UserTaskValidator_22", "bos-wf-engine", new Object[0]));
		params.put("objType", String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147", "bos-wf-engine", new Object[0]), ""));
		// Task listeners reuse the same key as execution listeners and differ only in the "info"
		// text.
		BillInfoCollectorStrategy.doCollect("ActivitiListener", auditTask.getTaskListeners(), errors, keyMap, entityNumber, entityId, params);
	}

	/**
	 * Depth-first walk backwards over incoming flows that appends every ancestor id once. The list
	 * doubles as the visited set, which stops cycles. For example, with S→A→T and a back edge T→A,
	 * starting at T gives [A, S, T], so the task itself is included when it lies on a loop.
	 */
	private void getPreNodeIds(FlowNode flowNode, List<String> preNodeIds) {
		List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
		// Incoming flows must be non-null. An empty list ends this branch of the walk.
		if (!incomingFlows.isEmpty()) {
			for (SequenceFlow sequenceFlow : incomingFlows) {
				// Flows without a source element are skipped rather than treated as an error.
				if (null == sequenceFlow.getSourceFlowElement()) {
					continue;
				}
				// The source is cast to `FlowNode`; a non-node source would throw
				// `ClassCastException`.
				FlowNode sourceFlowNode = (FlowNode) sequenceFlow.getSourceFlowElement();
				if (!preNodeIds.contains(sourceFlowNode.getId())) {
					preNodeIds.add(sourceFlowNode.getId());
					getPreNodeIds(sourceFlowNode, preNodeIds);
				}
			}
		}
	}

	/**
	 * Builds `ValidationData` items for later checks against bills, condition rules and
	 * participants. It also directly reports reject targets and batch decisions that do not match
	 * this node. The keys put into the local map ("infoType", "objType", "info", "ruleType") stay
	 * set and are passed to every later helper call.
	 */
	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// Although sized for three entries, the copy takes every entry of the caller's map.
		Map<String, Object> keyMap = new HashMap<String, Object>(3);
		keyMap.putAll(keyMapIn);
		AuditTask auditTask = (AuditTask) flowElement;
		// Without a bill, nothing is collected for this node, not even participants or plugins.
		if (StringUtils.isEmpty(auditTask.getEntityNumber()))
			return;

		// 参与人校验
		ParticipatantModel participantModel = auditTask.getParticipant();
		if (null != participantModel) {
			List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
			keyMap.put("objType", ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]));
			// When empty participants are allowed, participant findings are collected as warnings
			// instead.
			if(participantModel.isAllowNoneParticipant()){
				keyMap.put("infoType", "warning");
			}
			ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap, null);
			
			// 对象扩展属性校验
			String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(), participantModel.getDisplayInfo());
			if (WfUtils.isNotEmpty(expressionExtResult)) {
				String info = String.format(ResManager.loadKDString("对象扩展属性 %1$s不存在 ", "AuditTaskValidator_17", "bos-wf-engine",
						new Object[0]), expressionExtResult);
				String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setProperty("displayInfo");
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}
		// Reset here so the participant warning downgrade applies only to the participant
		// collection above.
		keyMap.put("infoType", "error");
		
		// Ids of all nodes in the process that can be rejected to, used to tell a missing target
		// from a wrong one.
		Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);
		Set<String> rightTaskIds = new HashSet<String>();
		Set<String> rightAuditNumber = new HashSet<String>();
		List<FlowElement> rightNodes = new ArrayList<FlowElement>();
		// On failure only a log entry is written and `rightNodes` stays empty. Every existing
		// reject target and any batch reject node is then reported as wrong.
		try {
			BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
			rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, auditTask.getId());
		} catch (Exception e) {
			// 查询驳回可选节点失败时仅记录日志
			logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
		}
		if (!rightNodes.isEmpty()) {
			for (int i = 0; i < rightNodes.size(); i++) {
				FlowElement fe = rightNodes.get(i);
				rightTaskIds.add(fe.getId());
			}
		}
		
		List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
		if (decisionOptions != null && !decisionOptions.isEmpty()) {
			for(DecisionOption decisionOption : decisionOptions){
				String auditType = decisionOption.getAuditType();
				// Collects the non-empty decision numbers, which the batch approve and reject
				// decisions are checked against below.
				if (WfUtils.isNotEmpty(decisionOption.getNumber())) {
					rightAuditNumber.add(decisionOption.getNumber());
				}
				
				// 驳回类型
				if("reject".equals(auditType)){
					// 可选节点
					List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
					if(null != rejectOptions && !rejectOptions.isEmpty()){
						for(SelectNodesModel selectNodesModel : rejectOptions){
							String itemId = selectNodesModel.getItemId();
							String itemName = selectNodesModel.getName();
						    
							// 参与人错误
							String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]);
							// Two levels: an id absent from the process is reported as not
							// existing, and an id present but not valid for this task is reported
							// as wrong.
							if (!canRejectTaskIds.contains(itemId)) {
								String info = String.format(ResManager.loadKDString("审批决策项可驳回节点(%1$s)不存在",
										"AuditTaskValidator_109",
										"bos-wf-engine", new Object[0]), itemName);
								ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
								validationInfo.setInfo(info);
								validationInfo.setObjType(objType);
								validationInfo.setInfoType("systemError");
								validationInfo.setProperty("decisionOptions");
								validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
							} else if (!rightTaskIds.contains(itemId)){
								String info = String.format(ResManager.loadKDString("审批决策项可驳回节点(%1$s)错误，请重新设置",
										"AuditTaskValidator_108",
										"bos-wf-engine", new Object[0]), itemName);
								ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
								validationInfo.setInfo(info);
								validationInfo.setObjType(objType);
								validationInfo.setInfoType("systemError");
								validationInfo.setProperty("decisionOptions");
								validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
							}
						}
					}
				}
			}
		}
		
		String objType2 = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]);
		// 批量同意
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
		// Only a non-empty decision is matched here; an empty one is already reported by
		// `validate`.
		if(null != batchApprove && batchApprove.isBatchApprove()){
			String approveDec = batchApprove.getBatchApproveDec();
			if(WfUtils.isNotEmpty(approveDec) && !rightAuditNumber.contains(approveDec)){
				String info = String.format(ResManager.loadKDString("批量同意决策项错误(%1$s)", "AuditTaskValidator_191",
						"bos-wf-engine", new Object[0]), batchApprove.getBatchApproveDec());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationInfo.setInfoType("systemError");
				validationInfo.setProperty("batchApproveDec");
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}
		// 批量驳回
		BatchRejectModel batchReject = auditTask.getBatchReject();
		if(null != batchReject && batchReject.isBatchReject()){
			String rejectDec = batchReject.getBatchRejectDec();
			if(WfUtils.isNotEmpty(rejectDec) && !rightAuditNumber.contains(rejectDec)){
				String info = String.format(ResManager.loadKDString("批量驳回决策项错误(%1$s)", "AuditTaskValidator_92",
						"bos-wf-engine", new Object[0]), batchReject.getBatchRejectDec());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationInfo.setInfoType("systemError");
				validationInfo.setProperty("batchRejectDec");
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
			// The target node must be one of the valid reject nodes found for this task.
			String rNodeId = batchReject.getBatchRejectNode();
			if(WfUtils.isNotEmpty(rNodeId) && !rightTaskIds.contains(rNodeId)){
				String info = String.format(ResManager.loadKDString("批量驳回节点(%1$s)错误，请重新设置", "AuditTaskValidator_192", "bos-wf-engine", new Object[0]), rNodeId);
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationInfo.setInfoType("systemError");
				validationInfo.setProperty("batchRejectNode");
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
			}
		}
		
		
		// 可选人校验
		ParticipantRangeSettingModel participantRangeSetting = auditTask.getParticipantRangeSetting();
		// Ranges are collected only when the participant model enables manual person ranges.
		if (participantRangeSetting != null && null != participantModel && participantModel.isPersonrangeformanual()) {
			List<ParticipantModelEntityImpl> participantAllow = participantRangeSetting.getParticipantAllow();
			// This "info" text stays in the map for later calls until the automatic approval or
			// audit point checks overwrite it.
			keyMap.put("info", ResManager.loadKDString("可选参与人范围  ", "AuditTaskValidator_22", "bos-wf-engine", new Object[0]));
			ValidatorUtil.collectValidationDatasFromParticipant(process, participantAllow, validationDatas, keyMap, null);
			List<ParticipantModelEntityImpl> participantBlackList = participantRangeSetting.getParticipantBlackList();
			keyMap.put("info", ResManager.loadKDString("不可选人员 ", "AuditTaskValidator_23", "bos-wf-engine", new Object[0]));
			ValidatorUtil.collectValidationDatasFromParticipant(process, participantBlackList, validationDatas, keyMap, null);
		}

		// 单据校验
		String objType1 = ResManager.loadKDString("基本信息",
				"AuditTaskValidator_2", "bos-wf-engine", new Object[0]);
		String entityNumber = auditTask.getEntityNumber();
		// Adds a bill item for the node's entity, with the entity name in the message.
		if (StringUtils.isNotEmpty(entityNumber)) {
			String info = String.format(ResManager.loadKDString("单据(%1$s)", "AuditTaskValidator_124",
					"bos-wf-engine", new Object[0]), auditTask.getEntityName());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber,
					validationInfo));
		}
		// 校验流程单据与标准流程的单据是否一致
		String entraBill = (String) keyMap.get("entityNumber");
		if (WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
			String info = String.format(ResManager.loadKDString("单据(%1$s)与流程单据不一致",
					"AuditTaskValidator_125", "bos-wf-engine", new Object[0]), auditTask.getEntityName());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setInfoType("warning");
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}

		// PC端审批处理页面
		if (StringUtils.isNotEmpty(auditTask.getProcessingPage())
				&& !"wf_approvalpage".equals(auditTask.getProcessingPage())) {
			String info = String.format(ResManager.loadKDString("PC端审批处理页面 单据(%1$s)", "AuditTaskValidator_126",
					"bos-wf-engine", new Object[0]), auditTask.getProcessingPage());
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty("processingPage");
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill",
					auditTask.getProcessingPage(), validationInfo));
		}

		// PC端审批处理内嵌单据页面
		BillSetting billSetting = auditTask.getBillSetting();
		// A null bill setting means no form key, so no embedded-page item is added.
		String formKey = billSetting != null ? billSetting.getFormKey() : null;
		if (StringUtils.isNotEmpty(formKey)) {
			String info = ResManager.loadKDString("PC端审批处理内嵌单据页面 ",
					"AuditTaskValidator_27", "bos-wf-engine", new Object[0]);
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty("formKey");
			validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill",
					formKey,validationInfo, entityNumber));
		}

		// 终端类型
		String endType = auditTask.getEndType();
		// The info type defaults to the map's "error". It is downgraded to "warning" for "all",
		// matching how `validate` grades the same fields.
		if ("all".equals(endType) || "mobile".equals(endType)) {
			String infoType1 = (String) keyMap.get("infoType");
			if ("all".equals(endType))
				infoType1 = "warning";

			// 移动端审批处理页面
			if (StringUtils.isNotEmpty(auditTask.getProcessingMobilePage())) {
				String info = String.format(
						ResManager.loadKDString("移动端审批处理页面 单据(%1$s)", "AuditTaskValidator_128",
								"bos-wf-engine", new Object[0]), auditTask.getProcessingMobilePage());
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType1);
				validationInfo.setInfoType(infoType1);
				validationInfo.setProperty(
						"processingMobilePage");
				validationDatas.add(ValidatorUtil.getValidationDataByBill("bill",
						auditTask.getProcessingMobilePage(), validationInfo));
			}

			// 移动端审批处理内嵌单据页面
			String mobilFormKey = billSetting != null ? billSetting.getMobilFormKey() : null;
			// "billSummary" is skipped. A key ending in "$" or containing "_@_" is checked as a
			// bill summary; for example "xyz$" goes that way, while "xyz" is checked as an
			// embedded bill.
			if (StringUtils.isNotEmpty(mobilFormKey) && !"billSummary".equals(mobilFormKey)) {
				// 以 $ 结尾或含 _@_ 的按单据摘要校验
				if(mobilFormKey.endsWith("$") || mobilFormKey.indexOf("_@_") != -1){
					String info = ResManager.loadKDString("移动端审批处理内嵌单据页面",
							"AuditTaskValidator_29", "bos-wf-engine", new Object[0]);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType1);
					validationInfo.setInfoType(infoType1);
					validationInfo.setProperty("mobilFormKey");
					validationDatas.add(ValidatorUtil.getValidationDataByBillSummary("billsummary",
							mobilFormKey, validationInfo));
				}else{
					String info = ResManager.loadKDString("移动端审批处理内嵌单据页面 ",
							"AuditTaskValidator_30", "bos-wf-engine", new Object[0]);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType1);
					validationInfo.setInfoType(infoType1);
					validationInfo.setProperty(
							"mobilFormKey");
					validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill",
							mobilFormKey, validationInfo, entityNumber));
				}
			}
		}
		// 驳回提交时校验
		String operationWhenReject = billSetting != null ? billSetting.getOperationWhenReject() : null;
		// Blank values are ignored. A non-blank value adds an item only when `isValidValue`
		// accepts it, so an invalid value adds nothing.
		if (StringUtils.isNotBlank(operationWhenReject)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty("operationWhenReject");
			if (ExternalInterfaceUtil.isValidValue(operationWhenReject)) {
				validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 ",
						"AuditTaskValidator_46", "bos-wf-engine", new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenReject, validationInfo));
			}
		}
		// 同意提交时校验
		String operationWhenSubmit = billSetting != null ? billSetting.getOperationWhenSubmit() : null;
		if (StringUtils.isNotBlank(operationWhenSubmit)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			validationInfo.setObjType(objType1);
			validationInfo.setProperty("operationWhenSubmit");
			if (ExternalInterfaceUtil.isValidValue(operationWhenSubmit)) {
				validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 ",
						"AuditTaskValidator_47", "bos-wf-engine", new Object[0]));
				validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenSubmit, validationInfo));
			}
		}

		// The inherited collectors receive the map as it stands, including the "info" and
		// "objType" left by earlier steps.
		collectTimeControl(process, validationDatas, keyMap, auditTask, null);
		collectMsgInfo(process, validationDatas, keyMap, auditTask, null);

		// 跳过条件
		collectSkipRuleInfo(process, validationDatas, keyMap, auditTask, null);

		// 自动传阅
		collectCirculateInfo(process, validationDatas, keyMap, auditTask, null);

		// 自动审批规则校验
		if (null != auditTask.getAutoAudit()
				&& auditTask.getAutoAudit().isAutoAuditWhenMatch()) {
			ConditionalRuleEntityImpl conditionalRule = auditTask.getAutoAudit().getAutoAuditCondition();
			if (null != conditionalRule) {
				keyMap.put("objType", objType2);
				keyMap.put("info", ResManager.loadKDString("自动审批条件 ",
						"AuditTaskValidator_40", "bos-wf-engine", new Object[0]));
				// The rule type is stored so the collector receives the kind of condition along
				// with its entries.
				keyMap.put("ruleType",
						conditionalRule.getType());
				ValidatorUtil.collectValidationDatasFromConditionRules(process,
						conditionalRule.getEntryentity(),
						validationDatas, keyMap, null);
				//后审条件校验
				ValidatorUtil.validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(),
						validationDatas, keyMap);
			}
		}

		// 审批要点自动检查项业务规则校验
		AuditPointModel auditPointModel = auditTask.getAuditPointModel();
		// Each audit point that has a business rule adds its entries. The map's "objType", "info"
		// and "ruleType" are refreshed before each one.
		if (null != auditPointModel && auditPointModel.isAuditPointWhenMatch()) {
			List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
			if (null != auditPoints && auditPoints.size() > 0) {
				for (AuditPoint auditPoint : auditPoints) {
					ConditionalRuleEntity condRule = auditPoint.getBizrule();
					if (null != condRule) {
						keyMap.put("objType", objType2);
						keyMap.put("info", ResManager.loadKDString("审批要点 自动检查项业务规则 ",
								"AuditTaskValidator_41", "bos-wf-engine", new Object[0]));
						keyMap.put("ruleType", condRule.getType());
						ValidatorUtil.collectValidationDatasFromConditionRules(process,
								condRule.getEntryentity(),
								validationDatas, keyMap, null);
					}
				}
			}
		}
		// Plugin data is collected last, with the map in its final state.
		collectPluginInfo(validationDatas, keyMap, auditTask);
	}

	/**
	 * Adds a single warning only when a bill setting exists, the global configuration requires
	 * data signing, and either signature verification or signature adding is on. The caller's info
	 * text is joined in front of the fixed conflict message.
	 */
	protected void validateDataSigned(AuditTask auditTask, List<ValidationError> errors ,String info, String objType, Map<String, Object> keyMap){
		BillSetting billSetting = auditTask.getBillSetting();
		if(billSetting != null) {
			if (WfConfigurationUtil.needDataSigned()) {
				if (billSetting.isDataSignedVerify() || billSetting.isDataSignedAdd()) {
					String errorInfo = ResManager.loadKDString("与验证数字签名、添加数字签名不能同时开启。", "AuditTaskValidator_51", "bos-wf-engine", new Object[0]);
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(ValidatorUtil.strConcat(info, errorInfo));
					validationError.setObjType(objType);
					validationError.setInfoType("warning");
					errors.add(validationError);
				}
			}
		}
	}

}
