/*
 * Checks a workflow user task in two passes. validate() adds ValidationError entries at once for
 * required settings that are missing or inconsistent, such as participants, bill, processing
 * pages, operations, the next-person scene and the circulation trigger, then hands bill-bound
 * settings to BillInfoCollectorStrategy. collectValidationDatas() builds ValidationData requests
 * instead, for bills, pages, operations, participants, rules, messages and plugins, with each item
 * naming the place it came from. Both passes work on a copy of the caller's key map. The collect
 * helpers write objType, info and ruleType into that shared copy right before each ValidatorUtil
 * call, so each call's context depends on the keys set just before it.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 用户节点
 */
public class UserTaskValidator extends BaseElementValidatorImpl {

	/**
	 * Builds object info into keyMapIn first and copies the map afterwards, so whatever
	 * buildObjectInfo adds is also in the working copy. The metadata cache is copied back to
	 * keyMapIn as the last step.
	 */
	@Override
	public void validate(final FlowElement flowElement, final List<ValidationError> errors,
			final Map<String, Object> keyMapIn) {

		super.buildObjectInfo(flowElement, keyMapIn);
		// Works on a copy so the systemError default for infoType does not leak into the caller's
		// map. Individual errors replace it with setInfoType where they need "error" or "warning".
		final Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");

		// The cast means this validator expects only UserTask elements; any other FlowElement
		// subtype throws ClassCastException here.
		final UserTask userTask = (UserTask) flowElement;
		super.validateBaseInfo(flowElement, errors, keyMap);

		// Both checks run before the participant emptiness check, so their errors appear earlier
		// in the list.
		this.validateCalculateParticipant(flowElement, errors, keyMap);
		this.validateParticipantValue(userTask, errors, keyMap);

		// 参与人设置是否允许为空
		String partType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]);

		// A missing participant model leaves the check enabled, and so does a model that does not
		// allow an empty participant list.
		ParticipatantModel participantModel = userTask.getParticipant();
		boolean needCheckParticipant = true;
		if (participantModel != null) {
			needCheckParticipant = !participantModel.isAllowNoneParticipant();
		}
		// The emptiness check only applies to processes whose processType in the key map is the
		// string "AuditFlow". For example, allowNoneParticipant false with processType "AuditFlow"
		// keeps it on, while any other type turns it off.
		needCheckParticipant = needCheckParticipant && "AuditFlow".equals(keyMap.get("processType"));
		// 查看是否为开始节点连接的用户任务
		if (needCheckParticipant) {
			// A task directly reached from a StartEvent is exempt; one such incoming flow is
			// enough. Null flows in the list are skipped.
			List<SequenceFlow> incomingFlows = userTask.getIncomingFlows();
			if (incomingFlows != null && !incomingFlows.isEmpty()) {
				for (SequenceFlow incomingFlow : incomingFlows) {
					if (incomingFlow != null && incomingFlow.getSourceFlowElement() instanceof StartEvent) {
						needCheckParticipant = false;
						break;
					}
				}
			}
		}
		if (needCheckParticipant) {
			// A null model, a null list and an empty list are all treated as "no participant".
			if (null == participantModel || null == participantModel.getParticipant()
					|| participantModel.getParticipant().isEmpty()) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String info = ResManager.loadKDString("参与人设置不能为空", "AuditTaskValidator_1", "bos-wf-engine",
						new Object[0]);
				validationError.setInfo(info);
				validationError.setObjType(partType);
				// Overrides the systemError default so this entry is reported as a hard error.
				validationError.setInfoType("error");
				validationError.setProperty("participant");
				errors.add(validationError);
			}
		}

		String objType = ResManager.loadKDString("基本信息", "UserTaskValidator_0", "bos-wf-engine", new Object[0]);
		// An empty entity number also makes collectValidationDatas return early, so no bill checks
		// are collected for this task.
		if (StringUtils.isEmpty(userTask.getEntityNumber())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "UserTaskValidator_1", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty("entityNumber");
			errors.add(validationError);
		}

		if (StringUtils.isEmpty(userTask.getProcessingPage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "UserTaskValidator_2", "bos-wf-engine",
					new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty("processingPage");
			errors.add(validationError);
		}

		String endType = userTask.getEndType();
		// For endType "all" a missing mobile page is only a warning. For "mobile" (next block) it
		// keeps the map's default infoType. Any other endType skips both checks.
		if ("all".equals(endType) && StringUtils.isEmpty(userTask.getProcessingMobilePage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("移动端审批处理页面为空", "UserTaskValidator_3", "bos-wf-engine",
					new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("warning");
			validationError.setProperty("processingMobilePage");
			errors.add(validationError);
		}
		if ("mobile".equals(endType) && StringUtils.isEmpty(userTask.getProcessingMobilePage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("移动端审批处理页面不能为空", "UserTaskValidator_4", "bos-wf-engine",
					new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setProperty("processingMobilePage");
			errors.add(validationError);
		}

		// Compares against the enum name; a missing processType in the map does not equal it, so
		// the operation check still applies.
		if (!ProcessType.NoCodeFlow.name().equals(keyMap.get("processType"))
				&& StringUtils.isEmpty(userTask.getOperationStr())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String objType1 = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]);
			String info = ResManager.loadKDString("参与人可选择的操作不能为空", "UserTaskValidator_6", "bos-wf-engine",
					new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType1);
			validationError.setProperty("decisionOptions");
			errors.add(validationError);
		}

		AllowNextPersonSettingModel allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
		// Only checked when next-person selection is enabled and the scene is "assign". isBlank
		// treats a whitespace-only value as missing.
		if (allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
			AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
			if (allowNextPersonSetting != null) {
				String personScene = allowNextPersonSetting.getAllowNextPersonScene();
				if ("assign".equals(personScene)) {
					String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
					if (StringUtils.isBlank(nextNodeAssignValue)) {
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24", "bos-wf-engine",
								new Object[0]);
						validationError.setInfo(info);
						validationError
								.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51", "bos-wf-engine", new Object[0]));
						validationError.setInfoType("error");
						validationError.setProperty("allowNextPersonSetting");
						errors.add(validationError);
					}
				}
			}
		}

		// 节点操作
		final List<DecisionOption> decisionOptions = userTask.getDecisionOptions();

		// 自动传阅的触发时机
		final CirculateModel circulateModel = userTask.getCirculateModel();
		// Checked only when auto circulation is on and has a circulate setting. The triggers
		// "start" and "end" are accepted as they are; any other trigger must equal the number of
		// one of the task's decision options.
		if (circulateModel != null && circulateModel.getCirculate() != null
				&& circulateModel.isCirculateWhenMatch()) {
			String trigger = circulateModel.getCirculate().getTrigger();
			// With no decision options the trigger is not checked at all. Example: trigger
			// "approve" with option numbers "consent" and "reject" finds no match and adds a
			// warning.
			if (trigger != null && CollectionUtils.isNotEmpty(decisionOptions) && !"start".equals(trigger)
					&& !"end".equals(trigger)) {
				Boolean flag = false;
				for (DecisionOption option : decisionOptions) {
					String optionNumber = option.getNumber();
					if (trigger.equals(optionNumber)) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空", "UserTaskValidator_24",
							"bos-wf-engine", new Object[0]));
					validationError
							.setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
					validationError.setInfoType("warning");
					validationError.setProperty("circulate");
					errors.add(validationError);
				}
			}
		}

		// Runs after all direct checks, so bill-related entries follow the task-level errors.
		billInfoValidate(userTask, errors, keyMap);

		// 复制元数据缓存
		ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
	}

	/**
	 * 流程单据校验
	 */
	protected void billInfoValidate(UserTask userTask, List<ValidationError> errors, Map<String, Object> keyMap) {
		// One params map is reused across the collector calls and its keys are only overwritten,
		// never removed. For example, the message calls still carry the objType and info last set
		// for the skip condition or participant range, together with isInMsg.
		Map<String, Object> params = new HashMap<>(3);
		// 流程主题
		BillInfoCollectorStrategy.doCollect("BillSubjectModel",
				userTask.getSubject(), errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(), null);
		// 流程页面参数
		if (userTask.getBillSetting() != null) {
			// Page parameters are only collected when a bill setting exists; the subject and
			// sensitive field are passed even when null.
			BillInfoCollectorStrategy.doCollect("PageParameter", userTask.getBillSetting().getPageParameter(), errors,
					keyMap, userTask.getEntityNumber(), userTask.getEntityId(), null);
		}

		// 流程敏感字段
		BillInfoCollectorStrategy.doCollect("SensitiveField",
				userTask.getSensitiveField(), errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(),
				null);
		// 参与人
		if (userTask.getParticipant() != null) {
			BillInfoCollectorStrategy.doCollect(
					"ParticipatantModel", userTask.getParticipant().getParticipant(), errors, keyMap,
					userTask.getEntityNumber(), userTask.getEntityId(), null);
		}
		// 操作
		String operationStr = userTask.getOperationStr();
		if (StringUtils.isNotEmpty(operationStr)) {
			// The operation string is comma-separated and split without trimming. For example,
			// "audit,reject" yields two bill-operation checks, each with its own message naming
			// the operation.
			String[] operations = operationStr.split(",");
			for (String operation : operations) {
				String showInfo = String.format(
						ResManager.loadKDString("参与人可选择的操作配置的操作(%s)在流程单据中不存在", "", "bos-wf-engine", new Object[0]),
						operation);
				ValidatorUtil.validateBillOperation(userTask.getEntityId(), userTask.getEntityNumber(), errors, keyMap,
						showInfo, operation);
			}
		}
		// 参与人范围模型
		ParticipantRangeSettingModel participantRangeSetting = userTask.getParticipantRangeSetting();
		// Allow list and black list are sent with the same objType; only the info text changes
		// between the two calls.
		if (participantRangeSetting != null) {
			params.put("objType",
					ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine", new Object[0]));
			params.put("info", String.format(
					ResManager.loadKDString("可选人员范围%s", "AuditTaskValidator_142", "bos-wf-engine", new Object[0]),
					" "));
			BillInfoCollectorStrategy.doCollect("ParticipatantModel", participantRangeSetting.getParticipantAllow(),
					errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(), params);
			params.put("info", String.format(
					ResManager.loadKDString("不可选人员范围%s", "AuditTaskValidator_143", "bos-wf-engine", new Object[0]),
					" "));
			BillInfoCollectorStrategy.doCollect("ParticipatantModel",
					participantRangeSetting.getParticipantBlackList(), errors, keyMap, userTask.getEntityNumber(),
					userTask.getEntityId(), params);
		}
		// 自动传阅
		BillInfoCollectorStrategy.doCollect("CirculateModel",
				userTask.getCirculateModel(), errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(),
				null);
		// 跳过条件
		ConditionalRuleEntity skipCondition = userTask.getSkipCondition();
		// Without a skip condition, objType and info keep their participant-range values, if any,
		// for the later calls.
		if (skipCondition != null) {
			params.put("objType",
					ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
			params.put("info", String.format(
					ResManager.loadKDString("跳过条件%s", "AuditTaskValidator_145", "bos-wf-engine", new Object[0]), " "));
			BillInfoCollectorStrategy.doCollect("ConditionRule", skipCondition, errors, keyMap, userTask.getEntityNumber(),
					userTask.getEntityId(), params);
		}
		// 时限控制
		BillInfoCollectorStrategy.doCollect("ExpireModel", userTask.getExpireModel(),
				errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(), null);
		// 流入消息
		params.put("isInMsg", "true");
		BillInfoCollectorStrategy.doCollect("MessageSendModel",
				userTask.getInMsg(), errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(), params);
		// 流出消息
		params.put("isInMsg", "false");
		BillInfoCollectorStrategy
				.doCollect("MessageSendModel", userTask.getOutMsg(), errors, keyMap, userTask.getEntityNumber(),
						userTask.getEntityId(), params);
		// 流入流出插件
		params.put("info", ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine", new Object[0]));
		params.put("objType",
				String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147", "bos-wf-engine", new Object[0]), ""));
		BillInfoCollectorStrategy.doCollect(
				"ActivitiListener", userTask.getExecutionListeners(), errors, keyMap, userTask.getEntityNumber(),
				userTask.getEntityId(), params);
		// 任务处理插件
		params.put("info", ResManager.loadKDString("任务处理时执行 ", "UserTaskValidator_22", "bos-wf-engine", new Object[0]));
		params.put("objType",
				String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147", "bos-wf-engine", new Object[0]), ""));
		BillInfoCollectorStrategy.doCollect("ActivitiListener",
				userTask.getTaskListeners(), errors, keyMap, userTask.getEntityNumber(), userTask.getEntityId(), params);
	}

	/**
	 * 参与人取值校验
	 */
	protected void validateParticipantValue(UserTask userTask, List<ValidationError> errors,
			Map<String, Object> keyMap) {
		// Adds property and objType on a fresh copy so the shared keyMap used by the rest of
		// validate() keeps its own values. The base check is skipped when there is no participant
		// model.
		ParticipatantModel participatantModel = userTask.getParticipant();
		if (participatantModel != null) {
			Map<String, Object> participantKeyMap = new HashMap<>(keyMap);
			participantKeyMap.put("property", "participant");
			participantKeyMap.put("objType",
					ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]));
			super.validateParticipantValue(participatantModel.getParticipant(), errors, participantKeyMap);
		}
	}

	/**
	 * Collects deferred checks rather than reporting errors. It returns with nothing added when
	 * the task has no entity number, so the later isNotEmpty test on the same value always passes.
	 */
	@Override
	public void collectValidationDatas(final kd.bos.workflow.bpmn.model.Process process, final FlowElement flowElement,
			final List<ValidationData> validationDatas, final Map<String, Object> keyMapIn) {

		super.buildObjectInfo(flowElement, keyMapIn);
		final Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);

		final UserTask userTask = (UserTask) flowElement;
		String entityNumber = userTask.getEntityNumber();
		if (StringUtils.isEmpty(entityNumber)) {
			return;
		}
		String objType = ResManager.loadKDString("基本信息", "UserTaskValidator_0", "bos-wf-engine", new Object[0]);
		// 校验单据、表单是否存在
		if (StringUtils.isNotEmpty(userTask.getEntityNumber())) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = String.format(ResManager.loadKDString("单据(%1$s)", "UserTaskValidator_100", "bos-wf-engine", new Object[0]),
					userTask.getEntityName());
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", userTask.getEntityNumber(), validationInfo));
		}

		// 通过BPMN模型判断主流程节点并校验节点单据是否于主流程单据一致
		String entraBill = (String) keyMap.get("entityNumber");
		// Only runs when the key map holds a BpmnModel whose main process is AuditFlow and a
		// non-empty process bill. Example: process bill "a" with task bill "b" adds a warning
		// entry.
		BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
		if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())
				&& WfUtils.isNotEmpty(entraBill) && !entraBill.equals(userTask.getEntityNumber())) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = String.format(ResManager.loadKDString("单据(%s)与流程单据不一致", "UserTaskValidator_25", "bos-wf-engine", new Object[0]),
					userTask.getEntityName());
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setInfoType("warning");
			validationInfo.setProperty("entityNumber");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}

		// 校验单据、表单是否存在
		String processingPage = userTask.getProcessingPage();
		// The PC page is checked as a form embedded under the task's entity number; an empty page
		// is left to validate().
		if (StringUtils.isNotEmpty(processingPage)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面 ", "UserTaskValidator_12", "bos-wf-engine", new Object[0]);
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setProperty("processingPage");
			validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill", processingPage, validationInfo,
					entityNumber));
		}
		String endType = userTask.getEndType();
		String processingMobilePage = userTask.getProcessingMobilePage();
		// infoType starts from the key map value. endType "all" forces "warning", matching
		// validate(), while "mobile" keeps the map's value. An empty mobile page adds nothing
		// here.
		if ("all".equals(endType) || "mobile".equals(endType)) {
			String infoType = (String) keyMap.get("infoType");
			if ("all".equals(endType)) {
				infoType = "warning";
			}
			if (StringUtils.isNotEmpty(processingMobilePage)) {
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info = ResManager.loadKDString("移动端审批处理页面 ", "UserTaskValidator_13", "bos-wf-engine",
						new Object[0]);
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType);
				validationInfo.setInfoType(infoType);
				validationInfo.setProperty("processingMobilePage");
				validationDatas.add(ValidatorUtil.getValidationDataByBillEmbedded("bill", processingMobilePage,
						validationInfo, entityNumber));
			}
		}

		// The business entity number is resolved from the process for this task id and passed on
		// to every rule-based collector below.
		String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, userTask.getId(), false);
		// 参与人
		this.collectParticipatantInfo(process,validationDatas,keyMap,userTask,bizEntityNumber);
		// 时限规则
		this.collectTimeControl(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 消息提醒
		this.collectMsgInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 跳过条件
		this.collectSkipRuleInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 自动传阅
		this.collectCirculateInfo(process, validationDatas, keyMap, userTask, bizEntityNumber);
		// 流入流出插件
		this.collectPluginInfo(validationDatas, keyMap, userTask);
	}

	/**
	 * Sets objType but not info, so info still holds whatever an earlier helper or the caller
	 * left. The display-extension check adds an entry only when checkoutExpressionExt returns a
	 * non-empty result.
	 */
	protected void collectParticipatantInfo(final kd.bos.workflow.bpmn.model.Process process, final List<ValidationData> validationDatas,
						final Map<String, Object> keyMap, final UserTask userTask, String bizEntityNumber) {
		ParticipatantModel participantModel = userTask.getParticipant();
		if (null != participantModel) {
			List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
			keyMap.put("objType",
					ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]));
			ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap,
					bizEntityNumber);
			String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(), participantModel.getDisplayInfo());
			if (WfUtils.isNotEmpty(expressionExtResult)) {
				ValidationInfo validationInfo2 = ValidatorUtil.buildValidationInfo(keyMap);
				String info2 = String.format(
						ResManager.loadKDString("对象扩展属性%s不存在 ", "UserTaskValidator_56", "bos-wf-engine", new Object[0]),
						expressionExtResult);
				String objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]);
				validationInfo2.setInfo(info2);
				validationInfo2.setObjType(objType);
				validationInfo2.setProperty("displayInfo");
				validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo2));
			}
		}
		// Operation checks are collected only when elementType in the key map is "BillTask". Each
		// comma-separated entry is labelled with its decision option name, or "" when none
		// matches.
		if ("BillTask".equals(keyMap.get("elementType"))) {// 仅单据任务节点收集操作
			String operationStr = userTask.getOperationStr();
			if (StringUtils.isNotEmpty(operationStr)) {
				String[] operations = operationStr.split(",");
				for (String operation : operations) {
					String operationName = getOperationName(operation, userTask);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String objType = ResManager.loadKDString("参与人", "UserTaskValidator_5", "bos-wf-engine", new Object[0]);
					String info = String.format(
							ResManager.loadKDString("参与人可选择的操作 %s", "UserTaskValidator_9", "bos-wf-engine", new Object[0]),
							operationName);
					validationInfo.setInfo(info);
					validationInfo.setObjType(objType);
					validationInfo.setProperty("decisionOptions");
					validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation",
							userTask.getEntityNumber(), operation, validationInfo));
				}
			}
		}
	}

	/**
	 * Requires auto circulation to be on and a non-null circulate participant list. Only
	 * participants carrying a condition rule are checked, and the keys are reset for each one
	 * before both the rule-entry and expression checks.
	 */
	protected void collectCirculateInfo(final kd.bos.workflow.bpmn.model.Process process, final List<ValidationData> validationDatas,
										final Map<String, Object> keyMap, final UserTask userTask, String bizEntityNumber) {
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (null != circulateModel && circulateModel.isCirculateWhenMatch() && null != circulateModel.getCirculate()
				&& null != circulateModel.getCirculate().getParticipant()) {
			List<ParticipantModelEntityImpl> participantList = circulateModel.getCirculate().getParticipant();
			if (CollectionUtils.isNotEmpty(participantList)) {
				for (ParticipantModelEntityImpl p : participantList) {
					ConditionalRuleEntity condRule = p.getCondrule();
					if (null != condRule) {
						keyMap.put("objType", ResManager.loadKDString("节点控制", "UserTaskValidator_17", "bos-wf-engine", new Object[0]));
						keyMap.put("info", String.format(ResManager.loadKDString("自动%s 条件规则  ", "UserTaskValidator_19", "bos-wf-engine", new Object[0]),
								WfConfigurationUtil.getCirculationName()));
						keyMap.put("ruleType", condRule.getType());
						// Each rule goes through two calls: one for its entry entity rows with
						// bizEntityNumber, and one for its expression.
						ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(), validationDatas, keyMap,
								bizEntityNumber);
						ValidatorUtil.validateAfterAuditFromConditionRules(process, condRule.getExpression(), validationDatas, keyMap);
					}
				}
			}
		}
	}

	/**
	 * With no skip condition nothing is collected, and the key map keeps the values from the
	 * previous helper.
	 */
	protected void collectSkipRuleInfo(final kd.bos.workflow.bpmn.model.Process process, final List<ValidationData> validationDatas,
									   final Map<String, Object> keyMap, final UserTask userTask, String bizEntityNumber) {
		ConditionalRuleEntity conditionalRule = userTask.getSkipCondition();
		if (null != conditionalRule) {
			keyMap.put("objType", ResManager.loadKDString("节点控制", "UserTaskValidator_17", "bos-wf-engine", new Object[0]));
			keyMap.put("info", ResManager.loadKDString("跳过条件 ", "UserTaskValidator_18", "bos-wf-engine", new Object[0]));
			keyMap.put("ruleType", conditionalRule.getType());
			ValidatorUtil.collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(),
					validationDatas, keyMap, bizEntityNumber);
			ValidatorUtil.validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(),
					validationDatas, keyMap);
		}
	}

	/**
	 * objType "插件" is set once and shared by both listener lists and the formatter entry. Only
	 * info is switched between the execution and task listener calls.
	 */
	protected void collectPluginInfo(final List<ValidationData> validationDatas, final Map<String, Object> keyMap,
							final UserTask userTask) {
		List<ActivitiListener> executionListeners = userTask.getExecutionListeners();
		keyMap.put("objType", ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine", new Object[0]));
		keyMap.put("info", ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromActivitiListener(executionListeners, validationDatas,
				userTask.getEntityNumber(), keyMap);

		List<ActivitiListener> taskListeners = userTask.getTaskListeners();
		keyMap.put("info", ResManager.loadKDString("任务处理时执行 ", "UserTaskValidator_22", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromActivitiListener(taskListeners, validationDatas,
				userTask.getEntityNumber(), keyMap);

		// 节点记录格式化插件
		String flowRecordFormatter = userTask.getFlowRecordFormatter();
		if (StringUtils.isNotEmpty(flowRecordFormatter)) {
			// The formatter is a JSON object. Only type "script" adds a check, which uses the
			// "number" field of its "value" object as the script to look up; other types add
			// nothing.
			JSONObject flowRecordFormat = (JSONObject) JSONObject.parse(flowRecordFormatter);
			String type = flowRecordFormat.getString("type");
			if ("script".equals(type)) {
				JSONObject value = flowRecordFormat.getJSONObject("value");
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String objType2 = ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine", new Object[0]);
				String info = String.format(
						ResManager.loadKDString("节点记录格式化插件 (%s)", "UserTaskValidator_23", "bos-wf-engine", new Object[0]),
						value.getString("number"));
				validationInfo.setInfo(info);
				validationInfo.setObjType(objType2);
				validationDatas
						.add(ValidatorUtil.getValidationDataByKSScript("ks", value.getString("number"), validationInfo));
			}
		}

	}

	/**
	 * Only active when the expire button is on. It gathers a participant for each "transferExpire"
	 * operation whose config JSON has selectedType "person". A config that is null, or of any
	 * other selectedType, is skipped.
	 */
	protected void collectTimeControl(final kd.bos.workflow.bpmn.model.Process process, final List<ValidationData> validationDatas,
							final Map<String, Object> keyMap, final UserTask userTask, String bizEntityNumber) {
		ExpireModel expireModel = userTask.getExpireModel();
		if (expireModel != null && expireModel.isExpirebtn()){
			List<TimeControl> timeControls = expireModel.getTimeControls();
			List<ParticipantModelEntityImpl> participant = new ArrayList<>();
			// 超时转交的参与人
			if(timeControls!=null&&timeControls.size()>0) {
				for (TimeControl timeControl : timeControls) {
					ExpireOperation operation = timeControl.getOperation();
					if(operation!=null&& StringUtils.equals(operation.getOperationNumber(),"transferExpire")) {
						String configStr = operation.getConfig();
						JSONObject config = JSONObject.parseObject(configStr);
						if(config==null||!StringUtils.equals(config.getString("selectedType"),"person")) {
							continue;
						}
						ParticipantModelEntityImpl participantFromJson = ValidatorUtil.createParticipantFromJson(config);
						participant.add(participantFromJson);
					}
				}
				// Runs once for any non-empty timeControls list, even if no transfer participant
				// was found, and passes null instead of bizEntityNumber. Example: two controls
				// where only one transfers to a person gives a one-element list.
				keyMap.put("objType", ResManager.loadKDString("任务时限控制", "UserTaskValidator_26", "bos-wf-engine", new Object[0]));
				keyMap.put("info", ResManager.loadKDString("转交 ", "UserTaskValidator_27", "bos-wf-engine", new Object[0]));
				ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap, null);
			}

		}
	}

	/**
	 * The same objType is used for incoming and outgoing messages; info alone tells them apart.
	 */
	protected void collectMsgInfo(final kd.bos.workflow.bpmn.model.Process process, final List<ValidationData> validationDatas,
							final Map<String, Object> keyMap, final UserTask userTask, String bizEntityNumber) {
		List<MessageSendModel> inMsg = userTask.getInMsg();
		keyMap.put("objType", ResManager.loadKDString("消息通知", "UserTaskValidator_14", "bos-wf-engine", new Object[0]));
		keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "UserTaskValidator_15", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);
		List<MessageSendModel> outMsg = userTask.getOutMsg();
		keyMap.put("info", ResManager.loadKDString("离开节点时消息 ", "UserTaskValidator_16", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap,
				bizEntityNumber);
	}

	/**
	 * Returns the name of the first decision option whose number equals the operation, or "" when
	 * the operation is null, the list is empty or nothing matches.
	 */
	private String getOperationName(String operation, UserTask userTask) {
		String operationName = "";
		List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
		if (CollectionUtils.isNotEmpty(decisionOptions)) {
			for (DecisionOption decisionOption : decisionOptions) {
				if (operation != null) {
					if (operation.equals(decisionOption.getNumber())) {
						operationName = decisionOption.getName();
						break;
					}
				}
			}
		}
		return operationName;
	}

	/**
	 * Counts execution listeners whose operation is "calculate_participant". One or none is
	 * accepted; two or more add a single error with no property set.
	 */
	protected void validateCalculateParticipant(final FlowElement flowElement, final List<ValidationError> errors,
			final Map<String, Object> keyMap) {
		List<ActivitiListener> executionListeners = flowElement.getExecutionListeners();
		if (WfUtils.isNotEmptyForCollection(executionListeners)) {
			int num = 0;
			for (ActivitiListener executionListener : executionListeners) {
				if ("calculate_participant".equals(executionListener.getOperation())) {
					num++;
				}
			}
			if (num > 1) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String objType = ResManager.loadKDString("插件", "UserTaskValidator_20", "bos-wf-engine", new Object[0]);
				String info = ResManager.loadKDString("计算任务参与人时，只能设置一个节点任务插件", "UserTaskValidator_52", "bos-wf-engine",
						new Object[0]);
				validationError.setInfo(info);
				validationError.setObjType(objType);
				validationError.setInfoType("error");
				errors.add(validationError);
			}
		}
	}

	/**
	 * Compares each configured sensitive field against the runtime entity metadata read by entity
	 * id. A null sensitive field or empty data adds nothing.
	 */
	protected void validateSensitiveField(UserTask userTask, List<ValidationError> errors, Map<String, Object> keyMap) {
		SensitiveField sensitiveField = userTask.getSensitiveField();
		if (sensitiveField == null) {
			return;
		}
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(userTask.getEntityId(),
				MetaCategory.Entity);
		Set<String> itemsSet = this.getItems(entityMetadata);
		String sensitiveFieldData = sensitiveField.getSensitiveFieldData();
		if (WfUtils.isNotEmpty(sensitiveFieldData)) {
			// The data is a JSON array of maps with "fieldkey" and a "fieldname" map keyed by
			// language. Example: fieldkey "amount" not among the entity items adds an error
			// showing the name for the current request language.
			List<Map<String, Object>> sensitiveFieldList = SerializationUtils.fromJsonString(sensitiveFieldData,
					List.class);
			for (Map<String, Object> sensitiveFieldMap : sensitiveFieldList) {
				if (!itemsSet.contains(sensitiveFieldMap.get("fieldkey"))) {
					Map<String, String> fieldnameMap = (HashMap<String, String>) sensitiveFieldMap.get("fieldname");
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					String objType = ResManager.loadKDString("关键字段", "UserTaskValidator_53", "bos-wf-engine",
							new Object[0]);
					String info = String.format(
							ResManager.loadKDString("字段( %s )不存在", "UserTaskValidator_54", "bos-wf-engine",
									new Object[0]),
							fieldnameMap.get(RequestContext.get().getLang().name()));
					validationError.setInfo(info);
					validationError.setObjType(objType);
					validationError.setInfoType("error");
					validationError.setProperty("sensitiveFieldData");
					errors.add(validationError);
				}
			}
		}
	}

	/**
	 * Collects the key of every item of the entity metadata, so lookups by field key take constant
	 * time.
	 */
	private Set<String> getItems(EntityMetadata entityMetadata) {
		List<EntityItem<?>> items = entityMetadata.getItems();
		Set<String> itemsSet = new HashSet<>(items.size());
		for (EntityItem<?> item : items) {
			itemsSet.add(item.getKey());
		}
		return itemsSet;
	}
}
