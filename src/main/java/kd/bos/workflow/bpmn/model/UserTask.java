/*
 * Holds the settings of one manual approval node in a workflow model: the bound entity, the
 * participants and their allowed range, decision options, in and out messages, expiry and time
 * limits, skip condition, circulation and display formats. setValues copies another node into this
 * one, and clone() uses it to build a new node, cloning most nested models so the two nodes can
 * change independently. copy(DuplicateModel) rewrites references from the old model key to the new
 * one across the nested settings, in place, before handing off to the parent class.
 * cleanPluginAndScriptInfo removes or blanks plugin-driven settings. replaceBillName passes the
 * node's entity name to every participant list and message model.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.ProcBaseDataBillSummary;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.ISupportExtension;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 人工节点
 */
public class UserTask extends Task implements IMessageSupport, IEntitySupport, ISupportSkipCondition,
		ISupportExtension, IPluginSupport {

	public static final String DECISIONOPTIONS_KEY = "decisionOptions";

	/**
	 * The entity number, name and id back the IEntitySupport accessors; replaceBillName uses
	 * entityName for every participant list it updates.
	 */
	protected String entityNumber;
	protected String entityName;

	protected String entityId;
	protected String processingPage;
	protected String processingMobilePage;
	/**
	 * setValues shares this object with the source node by reference instead of cloning it, so an
	 * edit through either node shows in both.
	 */
	protected BillSetting billSetting;
	protected ParticipatantModel participant;
	protected ParticipantRangeSettingModel participantRangeSetting;// 人员范围设置
	protected String priority;
	protected List<BillSubjectModel> subject;
	protected boolean hideTaskInCenter;// 是否在工作中心待办中隐藏

	/**
	 * Starts as an empty list, so getOperationStr, copy and setValues see no options rather than
	 * null unless a caller sets null.
	 */
	protected List<DecisionOption> decisionOptions = new ArrayList<DecisionOption>();

	/**
	 * The Boolean.TRUE initializer is unboxed, so a newly built node allows sending to-do items
	 * until this is set to false.
	 */
	private boolean allowSendTodo = Boolean.TRUE;// 允许发待办
	private boolean allowTransfer;// 转交
	protected boolean backRejectedActivity;
	protected boolean compositeTasks;
	protected String entryMode;
	protected ExpireModel expireModel;

	protected String businessCalendarName;
	protected TimeLimitControl timeLimitControl;
	protected AutoAudit autoAudit;
	@ConditionRule
	protected ConditionalRuleEntity skipCondition;

	/**
	 * Starts empty; setValues always replaces it with a fresh list of clones, and
	 * cleanPluginAndScriptInfo replaces it with whatever BpmnModelUtil returns.
	 */
	protected List<ActivitiListener> taskListeners = new ArrayList<ActivitiListener>();

	protected List<MessageSendModel> inMsg;
	protected List<MessageSendModel> outMsg;

	private String bizIdentifyKey;
	/**
	 * Copied by setValues as a plain string, with no null check, so a null in the source
	 * overwrites this node's value.
	 */
	protected String endType;// 到达当前节点以后采用的结束方式

	private boolean allowCoordinate;// 允许协商
	protected AutoCoordinateModel autoCoordinateModel;// 自动协商
	protected CirculateModel circulateModel;// 抄送

	// 流转（跟单）记录格式
	protected String flowRecordFormatter;
	// 跟单分组展示格式
	protected String flowRecordsFormatter;
	private AllowNextPersonSettingModel allowNextPersonSettingModel;
	private OptionalActions optionalActions;

	@ProcBaseDataBillSummary
	private String floatLayerBillSummary;
	@ProcBaseDataBillSummary
	private String bizFlowBillSummary;

	private SensitiveField sensitiveField;
	/**
	 * The key is the group name and the value is the group; setValues builds a new map but puts
	 * the same group objects in it.
	 */
	private Map<String, ExtendAttributeGroup> extAttrGroup;// 添加属性页签
	private SubmitRemarkModel submitRemarkModel;// 提交前填写备注

	public Map<String, ExtendAttributeGroup> getExtAttrGroup() {
		return extAttrGroup;
	}

	public void setExtAttrGroup(Map<String, ExtendAttributeGroup> extAttrGroup) {
		this.extAttrGroup = extAttrGroup;
	}

	public SubmitRemarkModel getSubmitRemarkModel() {
		return submitRemarkModel;
	}

	public void setSubmitRemarkModel(SubmitRemarkModel submitRemarkModel) {
		this.submitRemarkModel = submitRemarkModel;
	}

	public SensitiveField getSensitiveField() {
		return sensitiveField;
	}

	public void setSensitiveField(SensitiveField sensitiveField) {
		this.sensitiveField = sensitiveField;
	}

	@Override
	public List<DecisionOption> getDecisionOptions() {
		return decisionOptions;
	}

	public void setDecisionOptions(List<DecisionOption> list) {
		this.decisionOptions = list;
	}

	public List<BillSubjectModel> getSubject() {

		return subject;
	}

	public void setSubject(List<BillSubjectModel> subject) {
		this.subject = subject;
	}

	@Override
	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * Joins the number of each decision option with commas and then cuts off the trailing comma.
	 * For example, options numbered "agree" and "reject" build "agree,reject," and return
	 * "agree,reject". If the list is null, the result is null. The trim runs only when
	 * WfUtils.isNotEmpty accepts the built text, so an empty list also leaves the result at null.
	 */
	public String getOperationStr() {
		String realOperation = null;
		StringBuilder sb = new StringBuilder();
		if (null != decisionOptions) {
			for (DecisionOption option : decisionOptions) {
				sb.append(option.getNumber()).append(",");
			}
			if (WfUtils.isNotEmpty(sb.toString())) {
				String sbString = sb.toString();
				realOperation = sbString.substring(0, sbString.length() - 1);
			}
		}
		return realOperation;
	}

	/**
	 * Writes the same field as setDecisionOptions, so the two setters are interchangeable and the
	 * later call wins.
	 */
	public void setOperation(List<DecisionOption> operation) {
		this.decisionOptions = operation;
	}

	public boolean isBackRejectedActivity() {
		return backRejectedActivity;
	}

	public void setBackRejectedActivity(boolean backRejectedActivity) {
		this.backRejectedActivity = backRejectedActivity;
	}

	public boolean isCompositeTasks() {
		return compositeTasks;
	}

	public void setCompositeTasks(boolean compositeTasks) {
		this.compositeTasks = compositeTasks;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public ExpireModel getExpireModel() {
		return expireModel;
	}

	public void setExpireModel(ExpireModel expireModel) {
		this.expireModel = expireModel;
	}

	public String getBusinessCalendarName() {
		return businessCalendarName;
	}

	public void setBusinessCalendarName(String businessCalendarName) {
		this.businessCalendarName = businessCalendarName;
	}

	public List<ActivitiListener> getTaskListeners() {
		return taskListeners;
	}

	public void setTaskListeners(List<ActivitiListener> taskListeners) {
		this.taskListeners = taskListeners;
	}

	public boolean isAllowSendTodo() {
		return allowSendTodo;
	}

	public void setAllowSendTodo(boolean allowSendTodo) {
		this.allowSendTodo = allowSendTodo;
	}

	public boolean isAllowTransfer() {
		return allowTransfer;
	}

	public void setAllowTransfer(boolean allowTransfer) {
		this.allowTransfer = allowTransfer;
	}

	public String getProcessingPage() {
		return processingPage;
	}

	public void setProcessingPage(String processingPage) {
		this.processingPage = processingPage;
	}

	public String getProcessingMobilePage() {
		return processingMobilePage;
	}

	public void setProcessingMobilePage(String processingMobilePage) {
		this.processingMobilePage = processingMobilePage;
	}

	public String getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(String entryMode) {
		this.entryMode = entryMode;
	}

	public OptionalActions getOptionalActions() {
		return optionalActions;
	}

	public void setOptionalActions(OptionalActions optionalActions) {
		this.optionalActions = optionalActions;
	}

	/**
	 * Fields guarded by a null or empty check keep this node's current value when the source has
	 * nothing there. The unguarded fields, and the listener and decision option lists, are always
	 * overwritten. clone() calls this on a fresh node, so there the guarded fields simply stay at
	 * their defaults.
	 */
	public void setValues(UserTask otherElement) {
		super.setValues(otherElement);
		setProcessingPage(otherElement.getProcessingPage());
		setProcessingMobilePage(otherElement.getProcessingMobilePage());
		setExpireModel(otherElement.getExpireModel());
		setPriority(otherElement.getPriority());
		setBusinessCalendarName(otherElement.getBusinessCalendarName());
		setEntityNumber(otherElement.getEntityNumber());
		setEntityName(otherElement.getEntityName());
		setEntityId(otherElement.getEntityId());
		setHideTaskInCenter(otherElement.isHideTaskInCenter());
		setBackRejectedActivity(otherElement.isBackRejectedActivity());
		setCompositeTasks(otherElement.isCompositeTasks());
		setEntryMode(otherElement.getEntryMode());
		// Clones the circulate and auto-coordinate models, so later edits to the copy's recipients
		// do not reach the source.
		if (otherElement.getCirculateModel() != null)
			setCirculateModel(otherElement.getCirculateModel().clone());
		if (otherElement.getAutoCoordinateModel() != null) {
			setAutoCoordinateModel(otherElement.getAutoCoordinateModel().clone());
		}
		// Bill settings and the formatter strings are assigned as shared references, unlike the
		// cloned models around them.
		setBillSetting(otherElement.getBillSetting());
		setFlowRecordFormatter(otherElement.getFlowRecordFormatter());
		setFlowRecordsFormatter(otherElement.getFlowRecordsFormatter());
		setEndType(otherElement.getEndType());
		// The skip condition is first assigned by reference here. The guarded block further down
		// then replaces it with a clone, so after this method the two nodes do not share the rule
		// object.
		if (otherElement.getSkipCondition() != null) {
			setSkipCondition(otherElement.getSkipCondition());
		}
		if (otherElement.getBizIdentifyKey() != null) {
			setBizIdentifyKey(otherElement.getBizIdentifyKey());
		}
		if (otherElement.getTimeLimitControl() != null) {
			setTimeLimitControl(otherElement.getTimeLimitControl().clone());
		}
		if (otherElement.getAutoAudit() != null) {
			setAutoAudit(otherElement.getAutoAudit().clone());
		}

		setAllowSendTodo(otherElement.isAllowSendTodo());
		setAllowTransfer(otherElement.isAllowTransfer());
		// The participant and participant range models are cloned only when present. A null in the
		// source leaves whatever this node already holds.
		if (otherElement.getParticipant() != null) {
			setParticipant(otherElement.getParticipant().clone());
		}

		if (otherElement.getParticipantRangeSetting() != null) {
			setParticipantRangeSetting(otherElement.getParticipantRangeSetting().clone());
		}
		if (otherElement.getSkipCondition() != null) {
			// clone is reached through BaseConditionalRuleEntity, and the result is cast back to
			// ConditionalRuleEntity to fit the field type.
			setSkipCondition(
					(ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getSkipCondition()).clone());
		}

		List<BillSubjectModel> billSubjectModel = otherElement.getSubject();
		// A null or empty subject list in the source leaves this node's subjects unchanged.
		// Otherwise each subject is cloned into a new list of the same size.
		if (billSubjectModel != null && billSubjectModel.size() > 0) {
			List<BillSubjectModel> subjectModels = new ArrayList<BillSubjectModel>(billSubjectModel.size());
			for (BillSubjectModel subjectModel : billSubjectModel) {
				subjectModels.add(subjectModel.clone());
			}
			setSubject(subjectModels);
		}
		// The in and out message lists follow the same rule as the subjects. Each one is copied
		// only when the source list has elements, and each message is cloned.
		List<MessageSendModel> inMessages = otherElement.getInMsg();
		if (inMessages != null && inMessages.size() > 0) {
			List<MessageSendModel> inMessageClones = new ArrayList<MessageSendModel>(inMessages.size());
			for (MessageSendModel message : inMessages) {
				inMessageClones.add(message.clone());
			}
			setInMsg(inMessageClones);
		}
		List<MessageSendModel> outMessages = otherElement.getOutMsg();
		if (outMessages != null && outMessages.size() > 0) {
			List<MessageSendModel> outMessageClones = new ArrayList<MessageSendModel>(outMessages.size());
			for (MessageSendModel message : outMessages) {
				outMessageClones.add(message.clone());
			}
			setOutMsg(outMessageClones);
		}
		// The field is reset before copying, so the result holds only clones of the source's
		// listeners, or is empty if the source has none. The list is never appended to the
		// existing one.
		taskListeners = new ArrayList<ActivitiListener>();
		if (otherElement.getTaskListeners() != null && !otherElement.getTaskListeners().isEmpty()) {
			for (ActivitiListener listener : otherElement.getTaskListeners()) {
				taskListeners.add(listener.clone());
			}
		}
		setTaskListeners(taskListeners);

		// The decision options are reset the same way as the listeners. A node cloned from one
		// without options ends up with an empty list, not null.
		decisionOptions = new ArrayList<DecisionOption>();
		if (otherElement.getDecisionOptions() != null && !otherElement.getDecisionOptions().isEmpty()) {
			for (DecisionOption decisionOption : otherElement.getDecisionOptions()) {
				decisionOptions.add(decisionOption.clone());
			}
		}
		setDecisionOptions(decisionOptions);
		setAllowCoordinate(otherElement.isAllowCoordinate());
		AllowNextPersonSettingModel allowNextPersonSettingModel = otherElement.getAllowNextPersonSettingModel();
		if (null != allowNextPersonSettingModel) {
			setAllowNextPersonSettingModel(allowNextPersonSettingModel.clone());
		}
		if (otherElement.getOptionalActions() != null) {
			setOptionalActions(otherElement.getOptionalActions().clone());
		}
		setBizFlowBillSummary(otherElement.getBizFlowBillSummary());
		setFloatLayerBillSummary(otherElement.getFloatLayerBillSummary());
		if (otherElement.getSubmitRemarkModel() != null) {
			setSubmitRemarkModel(otherElement.getSubmitRemarkModel().clone());
		}

		if (otherElement.getSensitiveField() != null) {
			setSensitiveField(otherElement.getSensitiveField().clone());
		}

		// Only a non-empty source map replaces this node's map. The keys and group values are
		// reused as they are; only the map itself is new.
		Map<String, ExtendAttributeGroup> extAttrGroupMap = otherElement.getExtAttrGroup();
		if (extAttrGroupMap != null && !extAttrGroupMap.isEmpty()) {
			Map<String, ExtendAttributeGroup> extAttrGroupMapCloneMap = new HashMap<String, ExtendAttributeGroup>(
					extAttrGroupMap.size());
			Set<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupCloneEntrySet = extAttrGroupMap.entrySet();
			for (Map.Entry<String, ExtendAttributeGroup> extAttrGroupClone : extAttrGroupCloneEntrySet) {
				extAttrGroupMapCloneMap.put(extAttrGroupClone.getKey(), extAttrGroupClone.getValue());
			}
			setExtAttrGroup(extAttrGroupMapCloneMap);
		}
	}

	public ParticipatantModel getParticipant() {
		return participant;
	}

	public void setParticipant(ParticipatantModel participant) {
		this.participant = participant;
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	@Override
	public String getEntityName() {
		return entityName;
	}

	@Override
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public boolean isHideTaskInCenter() {
		return hideTaskInCenter;
	}

	public void setHideTaskInCenter(boolean hideTaskInCenter) {
		this.hideTaskInCenter = hideTaskInCenter;
	}

	@Override
	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	@Override
	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	@Override
	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	@Override
	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}

	public BillSetting getBillSetting() {
		return billSetting;
	}

	public void setBillSetting(BillSetting billSetting) {
		this.billSetting = billSetting;
	}

	@Override
	public ConditionalRuleEntity getSkipCondition() {
		return skipCondition;
	}

	public void setSkipCondition(ConditionalRuleEntity skipCondition) {
		this.skipCondition = skipCondition;
	}

	public String getFlowRecordFormatter() {
		return flowRecordFormatter;
	}

	public void setFlowRecordFormatter(String flowRecordFormatter) {
		this.flowRecordFormatter = flowRecordFormatter;
	}

	public String getFlowRecordsFormatter() {
		return flowRecordsFormatter;
	}

	public void setFlowRecordsFormatter(String flowRecordsFormatter) {
		this.flowRecordsFormatter = flowRecordsFormatter;
	}

	public TimeLimitControl getTimeLimitControl() {
		return timeLimitControl;
	}

	public void setTimeLimitControl(TimeLimitControl timeLimitControl) {
		this.timeLimitControl = timeLimitControl;
	}

	public AutoAudit getAutoAudit() {
		return autoAudit;
	}

	public void setAutoAudit(AutoAudit autoAudit) {
		this.autoAudit = autoAudit;
	}

	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	public ParticipantRangeSettingModel getParticipantRangeSetting() {
		return participantRangeSetting;
	}

	public void setParticipantRangeSetting(ParticipantRangeSettingModel participantRangeSetting) {
		this.participantRangeSetting = participantRangeSetting;
	}

	/**
	 * Builds a blank node and pulls every setting from this one through setValues, so the clone's
	 * nested models are independent copies wherever setValues clones them.
	 */
	@Override
	public FlowElement clone() {
		UserTask task = new UserTask();
		task.setValues(this);
		return task;
	}

	public boolean isAllowCoordinate() {
		return allowCoordinate;
	}

	public void setAllowCoordinate(boolean allowCoordinate) {
		this.allowCoordinate = allowCoordinate;
	}

	public CirculateModel getCirculateModel() {
		return circulateModel;
	}

	public void setCirculateModel(CirculateModel circulateModel) {
		this.circulateModel = circulateModel;
	}

	public AutoCoordinateModel getAutoCoordinateModel() {
		return autoCoordinateModel;
	}

	public void setAutoCoordinateModel(AutoCoordinateModel autoCoordinateModel) {
		this.autoCoordinateModel = autoCoordinateModel;
	}

	/**
	 * Each step edits this node's own nested objects, rewriting text that refers to the old model
	 * key so that it refers to the new key. The skip condition goes first, then the auto audit,
	 * decision options, subjects, participants, messages, circulation and next-person setting. The
	 * parent class's copy runs last, and its return value is what this method returns.
	 */
	@Override
	public BaseElement copy(DuplicateModel model) {
		super.copyForConditionalRuleEntity(getSkipCondition(), model.getModelKeyOld(), model.getModelKey());
		copyForAutoAudit(model);
		copyForDecisionOperations(model);
		copyForSubject(model);
		copyForParticipantModel(model);
		copyForMessage(model);
		copyForCirculate(model);
		copyPersonSetting(model);
		return super.copy(model);
	}

	private void copyPersonSetting(DuplicateModel model) {
		if (this.allowNextPersonSettingModel != null) {
			this.allowNextPersonSettingModel.copy(model);
		}
	}

	/**
	 * Removes options from the list this node actually holds, so the change persists on the node.
	 * When the duplicate is a subprocess, options whose audit type and decision scene are both
	 * "terminate" are dropped. Otherwise, including when getSubprocess returns null, options with
	 * a reject-to-parent or terminate-main-process scene are dropped.
	 */
	private void copyForDecisionOperations(DuplicateModel model) {
		List<DecisionOption> decisionOptions = getDecisionOptions();
		if (null != decisionOptions && 0 != decisionOptions.size()) {
			Boolean subprocess = model.getSubprocess();
			if (Boolean.TRUE.equals(subprocess)) {
				decisionOptions.removeIf(option1 -> "terminate".equals(option1.getAuditType())
						&& "terminate".equals(option1.getDecisionScene()));
			} else {
				decisionOptions
						.removeIf(option -> option.isRejectToParentProcessScene() || option.isTerminateMainProcessScene());
			}
			List<SelectNodesModel> rejectOptions = null;
			String oldValue = model.getModelKeyOld();
			String newValue = model.getModelKey();
			String itemIdNew = null;
			// Options without reject targets are skipped. For the rest, each target's item id is
			// replaced only when getCopyValueForReplace returns non-empty text; otherwise the old
			// id stays.
			for (DecisionOption option : decisionOptions) {
				rejectOptions = option.getRejectOptions();
				if (null == rejectOptions || 0 == rejectOptions.size()) {
					continue;
				}
				for (SelectNodesModel node : rejectOptions) {
					itemIdNew = super.getCopyValueForReplace(node.getItemId(), oldValue, newValue);
					if (WfUtils.isNotEmpty(itemIdNew)) {
						node.setItemId(itemIdNew);
					}
				}
			}
		}
	}

	/**
	 * For each subject, the condition rule is rewritten in place by the parent helper. The custom
	 * subject text is replaced only when the rewrite returns non-empty text.
	 */
	private void copyForSubject(DuplicateModel model) {
		List<BillSubjectModel> subjects = getSubject();
		if (null != subjects && 0 != subjects.size()) {
			String oldValue = model.getModelKeyOld();
			String newValue = model.getModelKey();
			ConditionalRuleEntity rule = null;
			String customSubject = null;
			for (BillSubjectModel subject : subjects) {
				rule = subject.getRule();
				super.copyForConditionalRuleEntity(rule, oldValue, newValue);
				customSubject = super.getCopyValueForReplace(subject.getCustomSubject(), oldValue, newValue);
				if (WfUtils.isNotEmpty(customSubject)) {
					subject.setCustomSubject(customSubject);
				}
			}
		}
	}

	/**
	 * The auto audit does its own key rewrite through its copy method; a null auto audit is
	 * skipped.
	 */
	private void copyForAutoAudit(DuplicateModel model) {
		AutoAudit autoAudit = getAutoAudit();
		if (null != autoAudit) {
			autoAudit.copy(model);
		}
	}

	/**
	 * Both message lists go to the parent helper with the same old and new keys, in and then out.
	 */
	private void copyForMessage(DuplicateModel model) {
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		super.copyForMessage(getInMsg(), oldValue, newValue);
		super.copyForMessage(getOutMsg(), oldValue, newValue);
	}

	/**
	 * Only the participant entries inside the participant model are rewritten; the range settings
	 * are not touched here.
	 */
	private void copyForParticipantModel(DuplicateModel model) {
		ParticipatantModel participantModel = getParticipant();
		if (null != participantModel) {
			List<ParticipantModelEntityImpl> participants = participantModel.getParticipant();
			copyForParticipants(participants, model);
		}
	}

	/**
	 * Circulation recipients use the same participant rewrite as the node's approvers. A missing
	 * circulate model or circulate object skips this step.
	 */
	private void copyForCirculate(DuplicateModel model) {
		CirculateModel circulateModel = getCirculateModel();
		if (null != circulateModel) {
			Circulate circulate = circulateModel.getCirculate();
			if (null != circulate) {
				copyForParticipants(circulate.getParticipant(), model);
			}
		}
	}

	/**
	 * Each entry has three text fields rewritten: the condition expression, the reference person
	 * and the value. Each is set only when the rewrite gives non-empty text. The entry's condition
	 * rule is rewritten in place between them. Empty or null lists are skipped as a whole.
	 */
	private void copyForParticipants(List<ParticipantModelEntityImpl> participants, DuplicateModel model) {
		if (WfUtils.isNotEmptyForCollection(participants)) {
			String oldValue = model.getModelKeyOld();
			String newValue = model.getModelKey();
			String conditionExpression = null;
			String referencePerson = null;
			String value = null;
			for (ParticipantModelEntityImpl entity : participants) {
				conditionExpression = getCopyValueForReplace(entity.getConditionExpression(), oldValue, newValue);
				if (WfUtils.isNotEmpty(conditionExpression)) {
					entity.setConditionExpression(conditionExpression);
				}
				super.copyForConditionalRuleEntity(entity.getCondrule(), oldValue, newValue);
				referencePerson = getCopyValueForReplace(entity.getReferencePerson(), oldValue, newValue);
				if (WfUtils.isNotEmpty(referencePerson)) {
					entity.setReferencePerson(referencePerson);
				}
				value = getCopyValueForReplace(entity.getValue(), oldValue, newValue);
				if (WfUtils.isNotEmpty(value)) {
					entity.setValue(value);
				}
			}
		}
	}

	public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
		return allowNextPersonSettingModel;
	}

	public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
		this.allowNextPersonSettingModel = allowNextPersonSettingModel;
	}

	public String getBizFlowBillSummary() {
		return bizFlowBillSummary;
	}

	public void setBizFlowBillSummary(String bizFlowBillSummary) {
		this.bizFlowBillSummary = bizFlowBillSummary;
	}

	public String getFloatLayerBillSummary() {
		return floatLayerBillSummary;
	}

	public void setFloatLayerBillSummary(String floatLayerBillSummary) {
		this.floatLayerBillSummary = floatLayerBillSummary;
	}

	@Override
	public void cleanPluginAndScriptInfo() {
		// Only subjects of type "expression" are kept, and a kept subject loses its rule when that
		// rule names a plugin. For example, the list [expression subject with a plugin rule,
		// subject of another type] becomes [that expression subject with a null rule]. When the
		// list is non-empty it is always replaced, even if nothing survives and the new list is
		// empty.
		List<BillSubjectModel> subject = getSubject();
		if (subject != null && subject.size() > 0) {
			List<BillSubjectModel> newSubject = new ArrayList<BillSubjectModel>(subject.size());
			for (BillSubjectModel billSubjectModel : subject) {
				if ("expression".equals(billSubjectModel.getType())) {
					ConditionalRuleEntity rule = billSubjectModel.getRule();
					if (rule != null) {
						if (StringUtils.isNotEmpty(rule.getPlugin())) {
							billSubjectModel.setRule(null);
						}
					}
					newSubject.add(billSubjectModel);
				}
			}
			setSubject(newSubject);
		}
		// The participant list, the allow list and the blacklist of the range setting, and the
		// circulate recipients are each replaced with what BpmnModelUtil.removePluginParticipant
		// returns for them.
		ParticipatantModel participant = getParticipant();
		if (participant != null) {
			participant.setParticipant(BpmnModelUtil.removePluginParticipant(participant.getParticipant()));
		}

		ParticipantRangeSettingModel participantRangeSetting = getParticipantRangeSetting();
		if (participantRangeSetting != null) {
			participantRangeSetting.setParticipantAllow(
					BpmnModelUtil.removePluginParticipant(participantRangeSetting.getParticipantAllow()));
			participantRangeSetting.setParticipantBlackList(
					BpmnModelUtil.removePluginParticipant(participantRangeSetting.getParticipantBlackList()));
		}

		// 抄送参与逻辑对象
		CirculateModel circulateModel = getCirculateModel();
		if (circulateModel != null) {
			if (circulateModel.getCirculate() != null) {
				Circulate circulate = circulateModel.getCirculate();
				circulate.setParticipant(BpmnModelUtil.removePluginParticipant(circulate.getParticipant()));
			}
		}

		// A skip condition that names a plugin is dropped entirely, not just emptied.
		ConditionalRuleEntity skipCondition = getSkipCondition();
		if (skipCondition != null) {
			if (StringUtils.isNotEmpty(skipCondition.getPlugin())) {
				setSkipCondition(null);
			}
		}

		ExpireModel expireModel = getExpireModel();
		if (expireModel != null) {
			String expireType = expireModel.getExpireType();
			// When the expiry type is "plugin", only the expire time is blanked; the type itself
			// is left as it is.
			if ("plugin".equals(expireType)) {
				expireModel.setExpireTime("");
			}
			// The time controls are rebuilt from a filtered copy. A control is dropped when its
			// operation is null, its config is empty, its operation number is "pluginExpire", or
			// its config parses to null. All other controls are kept, with the adjustments below.
			if (expireModel.getTimeControls() != null) {
				List<TimeControl> newTimeControls = new ArrayList<TimeControl>(expireModel.getTimeControls().size());
				for (TimeControl timeControl : expireModel.getTimeControls()) {
					ExpireOperation operation = timeControl.getOperation();
					if (operation != null) {
						if (!StringUtils.isEmpty(operation.getConfig())) {
							String configStr = operation.getConfig();
							String operationNumber = operation.getOperationNumber();
							if ("pluginExpire".equals(operationNumber)) {
								continue;
							}
							JSONObject config = JSONObject.parseObject(configStr);
							if (config == null) {
								continue;
							}
							// A send-message config has its "msgReceiverPlugin" entry set to empty
							// text and is re-serialized. A transfer config whose selectedType is
							// "plugin" has its whole config blanked, but the control itself stays
							// in the list.
							if ("sendMessageExpire".equals(operationNumber)) {
								config.put("msgReceiverPlugin", "");
								operation.setConfig(config.toJSONString());
							} else if ("transferExpire".equals(operationNumber)) {
								String selectedType = config.getString("selectedType");
								if ("plugin".equals(selectedType)) {
									operation.setConfig("");
								}
							}
							newTimeControls.add(timeControl);
						}
					}
				}
				expireModel.setTimeControls(newTimeControls);
			}
		}
		// 输出输入消息发送模型
		setInMsg(BpmnModelUtil.removePluginForMessageSendModel(getInMsg()));
		setOutMsg(BpmnModelUtil.removePluginForMessageSendModel(getOutMsg()));

		// 事件监听器清理插件
		setExecutionListeners(BpmnModelUtil.removePluginForActivitiListener(getExecutionListeners()));
		setTaskListeners(BpmnModelUtil.removePluginForActivitiListener(getTaskListeners()));

		// 跟单格式直接置空
		setFlowRecordFormatter("");
	}

	@Override
	public void replaceBillName() {
		// 更新审批流业务对象
		ParticipatantModel participant = getParticipant();
		if (participant != null) {
			BpmnModelUtil.replaceParticipantsBillName(participant.getParticipant(), getEntityName());
		}

		ParticipantRangeSettingModel participantRangeSetting = getParticipantRangeSetting();
		if (participantRangeSetting != null) {
			BpmnModelUtil.replaceParticipantsBillName(participantRangeSetting.getParticipantAllow(), getEntityName());
			BpmnModelUtil.replaceParticipantsBillName(participantRangeSetting.getParticipantBlackList(),
					getEntityName());
		}

		CirculateModel circulateModel = getCirculateModel();
		if (circulateModel != null) {
			if (circulateModel.getCirculate() != null) {
				BpmnModelUtil.replaceParticipantsBillName(circulateModel.getCirculate().getParticipant(),
						getEntityName());
			}
		}
		BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(getInMsg(), getEntityName());
		BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(getOutMsg(), getEntityName());
	}
}
