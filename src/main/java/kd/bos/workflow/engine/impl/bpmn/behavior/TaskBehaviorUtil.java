/*
 * Static helpers that build TaskEntity objects from an execution and a UserTask model and fill in
 * derived task data. buildTaskEntity copies process, bill and starter data from the execution,
 * sets the task's state, computes the due date from the expire model and links a multi-instance
 * child's task to the root's task. buildTaskEntityWithParticipant adds computed participants and
 * optional per-node values as transient variables. The remaining helpers compute subjects, bill
 * numbers, the main organization, operation names, validation operations and participant names;
 * they also record audit points, resolve auto coordinators and dispatch assignment listeners.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 人工节点的任务构建：由执行实例与节点模型填出待办任务，计算主题、单据编号、参与人变量等
 */
public class TaskBehaviorUtil {

	private static final Log logger = LogFactory.getLog(TaskBehaviorUtil.class);
	private static final String BILLNO = "billno";
	private static final String TASK_STATE_ACTIVE = "active";
	private static final String HANDLE_STATE_UNHANDLED = "unhandle";
	private static final String MODEL_PREFIX = "model.";
	/**
	 * DateUtils tries these patterns in order, so a value with seconds, with minutes only, or with
	 * the date only all parse; anything else yields null.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private TaskBehaviorUtil() {
	}

	/**
	 * 建出（未保存的）待办任务
	 */
	public static TaskEntity buildTaskEntity(DelegateExecution execution, UserTask userTask) {
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		TaskEntity task = commandContext.getTaskEntityManager().create();
		task.setName(WfMultiLangUtils.getMultiLangValue(userTask.getName()));
		task.setTaskDefinitionKey(userTask.getId());
		task.setCategory(userTask.getType());
		task.setExecution(executionEntity);
		task.setExecutionId(execution.getId());
		task.setProcessInstanceId(execution.getProcessInstanceId());
		task.setProcessDefinitionId(execution.getProcessDefinitionId());
		task.setProcessType(executionEntity.getProcessType());
		task.setBusinessKey(execution.getBusinessKey());
		// The node's own entity number overrides the execution's.
		String entityNumber = WfUtils.isNotEmpty(userTask.getEntityNumber()) ? userTask.getEntityNumber() : execution.getEntityNumber();
		task.setEntityNumber(entityNumber);
		task.setEntityName(WfUtils.getEntityNameByNumber(entityNumber));
		task.setBillNo(executionEntity.getBillNo());
		task.setBillType(executionEntity.getBillType());
		task.setBizTraceNo(executionEntity.getBizTraceNo());
		task.setSource(TaskUtils.SOURCE_WF);
		// The execution's suspension state is used if set, otherwise the active state code.
		task.setSuspensionState(WfUtils.isNotEmpty(executionEntity.getSuspensionState()) ? executionEntity.getSuspensionState()
				: ManagementConstants.ACTIVE.getStateCode());
		task.setStarterId(executionEntity.getStartUserId());
		task.setStartName(WfUtils.findUserName(executionEntity.getStartUserId()));
		task.setProcessingPage(userTask.getProcessingPage());
		task.setProcessingMobilePage(userTask.getProcessingMobilePage());
		// Tasks hidden in the task center are created with display off.
		task.setDisplay(!userTask.isHideTaskInCenter());
		task.setActive(true);
		task.setTaskState(TASK_STATE_ACTIVE);
		// 驳回回来的任务标为被驳回（待办按驳回发送，不参与自动审批，驳回后再提交可直达驳回节点）
		boolean isReject = commandContext.getProcessEngineConfiguration().getTaskHelper().isRejectTask(
				execution.getProcessInstanceId(), executionEntity.getCurrentActInstId(), userTask.getId());
		task.setHandleState(isReject ? VariableConstants.DISMISSED : HANDLE_STATE_UNHANDLED);
		// 待人工处理（跳过、自动审批时再改）；规则分析作业与按单据找待办都认此值
		task.setExecutionType(SkipInfo.EXECUTIONTYPE_BYHAND);
		task.setEndType(userTask.getEndType());
		// The create date must be set before the due date, because getExpireDueDate adds its
		// duration to it and reads the task's entity number and business key.
		task.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		// 任务处理时限：到期时间，EntityCreateListener 据此写出超期处理的定时作业
		task.setDueDate(getExpireDueDate(executionEntity, userTask.getExpireModel(), task));
		// 多实例子任务挂到多实例根上的父任务（云之家节点的汇总任务）
		ExecutionEntity parent = executionEntity.getParent();
		// Linking needs the parent to be the multi-instance root and to have a current task.
		if (parent != null && parent.isMultiInstanceRoot() && parent.getCurrentTask() != null) {
			task.setParentTaskId(parent.getCurrentTask().getId());
		}
		// A non-numeric priority is only logged, and the priority stays unset.
		if (WfUtils.isNotEmpty(userTask.getPriority())) {
			try {
				task.setPriority(Integer.parseInt(userTask.getPriority()));
			} catch (NumberFormatException e) {
				logger.debug("task priority is not a number: " + userTask.getPriority());
			}
		}
		return task;
	}

	/**
	 * 任务期限：固定时长为创建时间加 expireTime 个 timeUnit（minute、day，其余按小时）；expression 取 expireTime
	 * 所指的单据日期字段（或日期常量）；plugin 由插件的 getExpireTime 算出时长（同样按 timeUnit）。未启用时为空
	 */
	private static Date getExpireDueDate(ExecutionEntity execution, ExpireModel expireModel, TaskEntity task) {
		// A disabled model, missing model or blank expire time gives no due date.
		if (expireModel == null || !expireModel.isExpirebtn() || WfUtils.isEmpty(expireModel.getExpireTime())) {
			return null;
		}
		String expireTime = expireModel.getExpireTime().trim();
		if ("expression".equals(expireModel.getExpireType())) {
			Object value = expireTime;
			// A date-format literal is parsed directly; otherwise the first keyword, or the whole
			// text if there are none, is read as a bill field with the "model." prefix dropped
			// ("model.deadline" reads "deadline").
			if (!ExpressionPropUtils.isDateFormatExpressionValue(expireTime)) {
				List<String> keys = ExpressionCalculatorUtil.getKeywords(expireTime);
				String field = keys.isEmpty() ? expireTime : keys.get(0);
				field = field.startsWith(MODEL_PREFIX) ? field.substring(MODEL_PREFIX.length()) : field;
				value = ExpressionCalculatorUtil.getFieldValue(task.getEntityNumber(), task.getBusinessKey(), field);
			}
			return toDate(value);
		}
		BigDecimal amount;
		if ("plugin".equals(expireModel.getExpireType())) {
			Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TIMECONTROL, expireTime, execution);
			// A null plugin result gives no due date; a non-numeric result makes BigDecimal throw.
			amount = result == null ? null : new BigDecimal(result.toString());
		} else {
			// For the fixed type the expire time itself must be a number.
			amount = new BigDecimal(expireTime);
		}
		if (amount == null) {
			return null;
		}
		// With amount 1.5: "day" gives 1.5 × 1440 = 2160 minutes, "minute" gives 1 after intValue
		// truncates, and "hour" or any other unit gives 90.
		int minutesOfUnit = "minute".equals(expireModel.getTimeUnit()) ? 1 : "day".equals(expireModel.getTimeUnit()) ? 24 * 60 : 60;
		Calendar c = Calendar.getInstance();
		c.setTime(task.getCreateDate());
		c.add(Calendar.MINUTE, amount.multiply(BigDecimal.valueOf(minutesOfUnit)).intValue());
		return c.getTime();
	}

	private static Date toDate(Object value) {
		// Dates and null are returned as they are; any other value is parsed from its trimmed
		// string.
		if (value instanceof Date || value == null) {
			return (Date) value;
		}
		try {
			return DateUtils.parseDate(value.toString().trim(), DATE_PATTERNS);
		} catch (ParseException e) {
			logger.debug("expire time is not a date: " + value);
			return null;
		}
	}

	/**
	 * 建出预测用的任务并算出参与人（不保存），参与人放在任务的瞬时变量 participants 中
	 */
	public static TaskEntity buildTaskEntityWithParticipant(ExecutionEntity execution, UserTask userTask,
			Map<String, String> nodeIdMapAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
			Map<String, String> nodeIdMapExecutionType) {
		TaskEntity task = buildTaskEntity(execution, userTask);
		List<Long> userIds = Context.getProcessEngineConfiguration().getParticipantCalculator()
				.getUserIds(execution.getProcessInstanceId(), userTask.getId(), execution.getBusinessKey(), execution, false);
		// Empty participants are allowed here, so nothing is logged for them.
		updateParticipantVariable(task, userIds, true);
		// Each map is optional, and only the entry for this node's id is copied.
		if (nodeIdMapAuditNumber != null && nodeIdMapAuditNumber.get(userTask.getId()) != null) {
			task.setTransientVariableLocal("auditNumber", nodeIdMapAuditNumber.get(userTask.getId()));
		}
		if (nodeIdMapAgreePersonId != null && nodeIdMapAgreePersonId.get(userTask.getId()) != null) {
			task.setTransientVariableLocal("agreePersonId", nodeIdMapAgreePersonId.get(userTask.getId()));
		}
		if (nodeIdMapExecutionType != null && nodeIdMapExecutionType.get(userTask.getId()) != null) {
			task.setExecutionType(nodeIdMapExecutionType.get(userTask.getId()));
		}
		if (lastAssign != null) {
			task.setTransientVariableLocal("lastAssign", lastAssign);
		}
		// The raw participant list is kept as well, next to the joined string set above.
		task.setTransientVariable("participants", userIds);
		return task;
	}

	/**
	 * 参与人写入任务变量：当前参与人编号（逗号分隔，瞬时变量）与人数；参与人名称写入任务
	 */
	public static void updateParticipantVariable(TaskEntity task, List<Long> userIds, boolean allowNoneParticipant) {
		// A null list is treated as empty; an empty list is only logged (when not allowed) and
		// still written.
		List<Long> ids = userIds == null ? new ArrayList<>() : userIds;
		if (ids.isEmpty() && !allowNoneParticipant) {
			logger.debug(String.format("task %s has no participant", task.getTaskDefinitionKey()));
		}
		// The same joined id string is used both for the current participants and to look up
		// participant names.
		task.setTransientVariableLocal(VariableConstants.CURRENTPARTICIPANT, WfUtils.listToString(ids, ","));
		task.setVariableLocal("nrOfParticipants", ids.size());
		task.setParticipantName(getMultiNameById(WfUtils.listToString(ids, ",")));
	}

	/**
	 * 待办主题：按节点的主题配置（条件成立的第一条）解析，未配置时用单据名称与编号
	 */
	public static ILocaleString getTaskSubject(UserTask userTask, TaskEntity task, String businessKey, String entityNumber) {
		List<BillSubjectModel> subjects = userTask.getSubject();
		if (subjects != null) {
			// The first subject with non-empty custom text whose rule is absent or true wins; the
			// bill is loaded only for that subject.
			for (BillSubjectModel subject : subjects) {
				if (WfUtils.isEmpty(subject.getCustomSubject())) {
					continue;
				}
				if (subject.getRule() != null && !ConditionUtil.hasTrueCondition(subject.getRule(), task, "subject")) {
					continue;
				}
				DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
				String text = ExpressionCalculatorUtil.contentParser(subject.getCustomSubject(), bill, task, true);
				return WfMultiLangUtils.getMultiLangValue(text);
			}
		}
		// When no subject qualifies, the default uses the task's entity name and bill number.
		return getDefaultSubject(task.getEntityName(), task.getBillNo());
	}

	/**
	 * 默认主题：单据名称与编号
	 */
	public static ILocaleString getDefaultSubject(ILocaleString name, String number) {
		// A name with an English value "Expense" and number "BX-001" gives "Expense BX-001" for
		// that language; a null name gives just "BX-001"; a null number gives "Expense " with a
		// trailing space.
		ILocaleString entityName = name == null ? new LocaleString() : name;
		String billNo = number == null ? "" : number;
		LocaleString result = new LocaleString();
		for (String lang : entityName.keySet()) {
			result.setItem(lang, entityName.get(lang) + " " + billNo);
		}
		if (result.isEmpty()) {
			result.setLocaleValue(billNo);
		}
		return result;
	}

	/**
	 * 单据编号：单据上的 billno 字段
	 */
	public static String getTaskBillNo(MainEntityType type, DynamicObject bill) {
		// An entity type without a billno property gives an empty string, as do null arguments.
		if (bill == null || type == null || type.findProperty(BILLNO) == null) {
			return "";
		}
		Object billNo = bill.get(BILLNO);
		return billNo == null ? "" : billNo.toString();
	}

	public static String getTaskBillNo(String entityNumber, DynamicObject bill) {
		if (bill == null || WfUtils.isEmpty(entityNumber)) {
			return "";
		}
		// Resolves the entity type from the metadata cache, then reads the bill number.
		return getTaskBillNo(EntityMetadataCache.getDataEntityType(entityNumber), bill);
	}

	public static String getTaskBillNo(String entityNumber, String businessKey) {
		if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
			return "";
		}
		// Loads the bill by business key first; blank arguments give an empty string.
		return getTaskBillNo(entityNumber, WfUtils.findBusinessObject(businessKey, entityNumber));
	}

	/**
	 * 单据的主组织；单据没有主组织时用给定的组织
	 */
	public static Long getMainOrgId(String entityNumber, DynamicObject bill, Long defaultOrgId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		String mainOrg = type == null ? null : type.getMainOrg();
		// The main-org field may hold an object, whose id is used, or a number; any other value,
		// or no main org, falls back to defaultOrgId.
		if (bill != null && WfUtils.isNotEmpty(mainOrg)) {
			Object org = bill.get(mainOrg);
			if (org instanceof DynamicObject) {
				return ((DynamicObject) org).getLong("id");
			} else if (org instanceof Number) {
				return ((Number) org).longValue();
			}
		}
		return defaultOrgId;
	}

	/**
	 * 任务改挂到另一单据：单据编码、名称、编号与主键
	 */
	public static void setEntityProperties(TaskEntity task, String entityNumber, String businessKey) {
		task.setEntityNumber(entityNumber);
		task.setBusinessKey(businessKey);
		task.setEntityName(WfUtils.getEntityNameByNumber(entityNumber));
		// The bill number is re-read from the new bill, so it matches the new entity and business
		// key.
		task.setBillNo(getTaskBillNo(entityNumber, businessKey));
	}

	/**
	 * 操作名称：单据上该操作的名称，取不到时用默认值
	 */
	public static ILocaleString getOperationName(String entityNumber, String operation, ILocaleString defaultValue) {
		if (WfUtils.isNotEmpty(entityNumber) && WfUtils.isNotEmpty(operation)) {
			ILocaleString name = WfUtils.getOperationLocaleName(entityNumber, operation);
			// A name whose locale value is empty counts as not found.
			if (name != null && WfUtils.isNotEmpty(name.getLocaleValue())) {
				return name;
			}
		}
		return defaultValue;
	}

	/**
	 * 按决策类型取出任务要执行的校验操作。配置为 JSON（决策类型 -> 操作）时按类型取，否则只在同意时校验
	 */
	public static String getValidateOpByAuditTypeForTask(String validateOperation, String auditType, String category) {
		if (WfUtils.isEmpty(validateOperation)) {
			return null;
		}
		String value = validateOperation.trim();
		// With {"approve":"submit","reject":"unsubmit"} and auditType "reject" the result is
		// "unsubmit"; a missing key or null auditType gives null. A plain value such as "audit"
		// applies only when auditType is null or "approve".
		if (value.startsWith("{")) {
			JSONObject ops = JSON.parseObject(value);
			return auditType == null ? null : ops.getString(auditType);
		}
		return auditType == null || "approve".equals(auditType) ? value : null;
	}

	/**
	 * 多个人员编号（逗号分隔）对应的名称，以顿号相连
	 */
	public static ILocaleString getMultiNameById(String userIds) {
		ILocaleString names = new LocaleString();
		if (WfUtils.isEmpty(userIds)) {
			return names;
		}
		// "1001,1002" gives the two names joined by "、"; blank entries are skipped, and the first
		// name is taken unchanged.
		for (String id : userIds.split(",")) {
			if (WfUtils.isEmpty(id.trim())) {
				continue;
			}
			ILocaleString name = WfUtils.findUserName(Long.valueOf(id.trim()));
			names = names.isEmpty() ? name : WfMultiLangUtils.jointILocaleString(names, name, "、");
		}
		return names;
	}

	/**
	 * 审批要点：节点配置的审批要点按当前执行实例记下，供审批时读取
	 */
	public static void calculateAuditPoint(DelegateExecution execution, AuditTask auditTask) {
		if (auditTask.getAuditPointModel() == null) {
			return;
		}
		// The node id and the current time are stored on the execution only when the node has an
		// audit point model.
		execution.setVariableLocal("auditPointNode", auditTask.getId());
		execution.setVariableLocal("auditPointTime", new Date());
	}

	/**
	 * 自动协办人：节点配置的自动协办参与人
	 */
	public static List<Long> calcAutoCoordinatorIds(CommandContext commandContext, ExecutionEntity execution, TaskEntity task, UserTask userTask) {
		AutoCoordinateModel model = userTask.getAutoCoordinateModel();
		// Returns an empty list when no auto-coordinate participant is configured.
		if (model == null || model.getAutoCoordinate() == null || model.getAutoCoordinate().getParticipant() == null
				|| model.getAutoCoordinate().getParticipant().isEmpty()) {
			return new ArrayList<>();
		}
		return commandContext.getProcessEngineConfiguration().getParticipantCalculator()
				.getUserIds(execution.getBusinessKey(), execution, model.getAutoCoordinate().getParticipant());
	}

	/**
	 * 派发任务分配监听（节点任务监听中的 assignment 事件）
	 */
	public static void dispatchTaskAssignListener(TaskEntity task, String taskType) {
		logger.debug(String.format("dispatch task assign listener, task[%s] type[%s]", task.getId(), taskType));
		// Fires the task listeners for the "assignment" event; taskType appears only in the log.
		Context.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(task, "assignment");
	}
}
