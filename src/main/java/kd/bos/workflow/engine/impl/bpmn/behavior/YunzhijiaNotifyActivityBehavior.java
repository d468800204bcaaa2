/*
 * Runs a notification node the moment execution reaches it, without creating a to-do. First it
 * picks the node's inbound message configs that are enabled, have receivers, pass their send rule
 * and have type "notify". It resolves each picked config to user ids and sends all of them through
 * the message service in one call. It then writes one hidden, already-handled history task whose
 * present assignee is a per-language JSON summary of the receivers. Boot-skip, testing mode,
 * dynamic skip and multi-instance child executions of a YunzhijiaTask return early. Failures in
 * receiver calculation or sending are logged and do not stop the history write.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;

/**
 * 云之家通知节点行为。
 *
 * <p>不创建 TaskEntity，而是仅创建 HistoricTaskInstanceEntity：
 * <ul>
 *   <li>category = "NotifyTask"</li>
 *   <li>source = "WF"</li>
 *   <li>display = false</li>
 *   <li>handleState = "handled"（节点创建时即为已处理）</li>
 *   <li>executionType = "byAuto"（系统自动执行）</li>
 * </ul>
 *
 * <p>在节点执行时，调用消息服务发送消息给接收人。</p>
 *
 * @see kd.bos.workflow.bpmn.model.YunzhijiaTask
 */
public class YunzhijiaNotifyActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = -8283162682145004276L;

	private static final Log logger = LogFactory.getLog(YunzhijiaNotifyActivityBehavior.class);

	/**
	 * Node definition that supplies the message configs, id, name and number read by every method
	 * below; the setter can replace it.
	 */
	protected NotifyTask notifyTask;

	public YunzhijiaNotifyActivityBehavior(NotifyTask notifyTask) {
		this.notifyTask = notifyTask;
	}

	/**
	 * 执行通知节点。
	 * <p>
	 * 节点进入时立即执行（不等待，不创建待办）：
	 * <ol>
	 *   <li>发送消息给接收人</li>
	 *   <li>创建已处理任务历史记录</li>
	 * </ol>
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// The base task behavior runs before any of the early returns, so it also happens for
		// skipped and testing executions.
		super.execute(execution);

		// 跳过节点
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution,this.notifyTask);
		if (skipWhenBoot){
			return;
		}
		// In testing mode nothing is sent and no history record is written.
		if(WfUtils.isTesting()) {
			return;
		}

		// 检查是否为跳过节点
		SkipInfo skip = DynamicFlowUtil.isSkipNode((ExecutionEntity) execution);
		if (skip.isSkip()) {
			logger.debug(String.format("节点[%s-%s] skip", notifyTask.getId(), notifyTask.getName()));
			// A dynamically skipped node only records its execution type and skip reason in
			// history, then returns without sending messages.
			CommandContext commandContext = Context.getCommandContext();
			commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, skip.getExecutionType(), skip.getSkipReason());
			return;
		}

		// 多实例下的云之家节点子执行不在此处理
		FlowElement flowElement = execution.getCurrentFlowElement();
		if (flowElement instanceof YunzhijiaTask && execution.getParent().isMultiInstanceRoot()) {
			return;
		}

		// The element read above is reused below as the node id passed to the message service.
		CommandContext commandContext = Context.getCommandContext();

		// ──── 1. 计算接收人 + 发送消息 ────
		List<MessageSendModel> msgModels = notifyTask.getInMsg();
		// The LinkedHashSet keeps first-seen order and drops duplicates. For example, configs
		// resolving to [1001,1002] and [1002,1003] give 1001,1002,1003.
		Set<Long> allReceiverUserIds = new LinkedHashSet<>();
		List<MessageSendModel> msgRet = new ArrayList<>();
		if (msgModels != null && msgModels.size() > 0) {
			for (MessageSendModel sendModel : msgModels) {
				// The checks run in order, so the send rule is evaluated before the message type
				// is checked, even for configs that are not of type "notify".
				if (sendModel.isNotify()
						&& sendModel.getReceiver() != null
						&& !sendModel.getReceiver().isEmpty()
						&& this.isFulfillRule(execution, sendModel)
						&& "notify".equals(sendModel.getMessagetype())) {
					// 计算接收人
					List<Long> userIds = calculateReceiverUserIds(commandContext, execution, sendModel);
					// A config whose receivers resolve to nobody is left out of the send list.
					// This includes a failed calculation, which yields an empty list.
					if (userIds != null && !userIds.isEmpty()) {
						allReceiverUserIds.addAll(userIds);
						msgRet.add(sendModel);
					}
				}
			}
		}

		// 发送消息
		try {
			// Nothing is sent when no config qualified or when the current element is null;
			// otherwise all kept configs go out together with the phase "start".
			if (!msgRet.isEmpty() && flowElement != null) {
				commandContext.getMessageService().sendMessageForNode(
						execution,
						flowElement.getId(),
						msgRet,
						"start"
				);
			}
		} catch (Exception e) {
			// A send failure is logged with its stack trace and swallowed, so the history record
			// below is still written.
			logger.warn(String.format("消息节点[%s]发送消息异常: %s",
					notifyTask.getId(), WfUtils.getExceptionStacktrace(e)));
		}

		// ──── 2. 创建 HistoricTaskInstanceEntity（仅历史，不创建 TaskEntity）────
		createNotifyTaskHistory(commandContext, execution, new ArrayList<>(allReceiverUserIds));

		// ──── 不创建 TaskEntity，不调用 waitForReceipt() ────
	}

	/**
	 * 创建已处理的任务历史记录（NotifyTask category），此刻已经是"已处理"状态，没有待办。
	 *
	 * @param commandContext    命令上下文
	 * @param execution         执行对象
	 * @param receiverUserIds   接收人用户ID列表
	 */
	private void createNotifyTaskHistory(CommandContext commandContext, DelegateExecution execution,
										  List<Long> receiverUserIds) {
		// The history entity is built from a transient TaskEntityImpl template and then filled
		// with instance, bill and display fields before it is inserted. The template itself is
		// never inserted here.
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		HistoricTaskInstanceEntityManager hiTaskManager = commandContext.getProcessEngineConfiguration()
				.getHistoricTaskInstanceEntityManager();

		// 构建接收人 LocaleJson（用于 presentAssignee 字段）
		ILocaleString presentAssignee = buildReceiverLocaleJson(receiverUserIds);

		// 节点名称（多语言）
		ILocaleString taskName = WfUtils.isNotEmpty(notifyTask.getName()) ? 
				WfMultiLangUtils.getMultiLangValue(notifyTask.getName()) : new LocaleString("NotifyTask");

		// 流程发起人：优先 Execution，再回落 ProcessInstance
		Long startUserId = executionEntity.getStartUserId();
		// The start user comes from the execution first and otherwise from the process instance.
		// It can stay empty if both are empty or the instance is null.
		if (WfUtils.isEmpty(startUserId)) {
			ExecutionEntity mainExecution = executionEntity.getProcessInstance();
			if (mainExecution != null) {
				startUserId = mainExecution.getStartUserId();
			}
		}

		// 时间
		Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

		TaskEntityImpl tempTask = new TaskEntityImpl();
		tempTask.setName(taskName);
		tempTask.setTaskDefinitionKey(notifyTask.getId());
		tempTask.setCategory("NotifyTask");
		tempTask.setStarterId(startUserId);
		tempTask.setCreateDate(now);
		HistoricTaskInstanceEntity historicTask = hiTaskManager.create(tempTask, executionEntity);

		// 基础关联
		historicTask.setProcessDefinitionId(execution.getProcessDefinitionId());
		historicTask.setProcessInstanceId(execution.getProcessInstanceId());
		historicTask.setExecutionId(execution.getId());
		historicTask.setProcessType(executionEntity.getProcessType());
		historicTask.setBusinessKey(execution.getBusinessKey());
		historicTask.setEntityNumber(executionEntity.getEntityNumber());
		historicTask.setSource("WF");
		historicTask.setDisplay(false);
		historicTask.setBillNo(executionEntity.getBillNo());
		historicTask.setBizApp(executionEntity.getBizApp());

		// 显示字段
		historicTask.setStartNameFormat(WfUtils.findUserName(startUserId));
		// The record is set as automatic and handled when it is created; nothing in this class
		// changes it afterwards.
		historicTask.setExecutionType("byAuto");
		historicTask.setHandleState("handled");
		// 接收人（已多语言化的 JSON 格式）
		historicTask.setPresentAssignee(presentAssignee);

		// 处理时间与结束
		historicTask.setClaimTime(now);
		// The record is marked ended with reason "notifyCompleted" before it is inserted, so it is
		// stored already finished.
		historicTask.markEnded("notifyCompleted");

		hiTaskManager.insert(historicTask, false);
	}

	/**
	 * 计算消息接收人用户 ID 列表。
	 *
	 * @param commandContext 命令上下文
	 * @param execution      执行对象
	 * @param sendModel      消息发送模型（含接收人配置）
	 * @return 接收人用户 ID 列表
	 */
	private List<Long> calculateReceiverUserIds(CommandContext commandContext, DelegateExecution execution,
												  MessageSendModel sendModel) {
		// Any exception here is logged and turned into an empty list, so a bad config only drops
		// its own receivers and the loop goes on.
		try {
			ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
			ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
			List<ParticipantModelEntityImpl> receivers = sendModel.getReceiver();

			HashMap<String, Object> paramMap = new HashMap<>();
			paramMap.put("processInstanceId", execution.getProcessInstanceId());
			// Besides the instance id, the parameters set the process-start-user filter skip flag
			// to true.
			paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);

			// The result may be null; the caller checks for null as well as for an empty list.
			return participantCalculator.getUserIds(
					execution.getBusinessKey(),
					execution,
					receivers,
					paramMap
			);
		} catch (Exception e) {
			logger.warn(String.format("消息节点[%s]计算接收人异常: %s",
					notifyTask.getId(), WfUtils.getExceptionStacktrace(e)));
			return new ArrayList<>();
		}
	}

	/**
	 * 构建接收人多语言 JSON（写入 presentAssignee ILocaleString）。
	 *
	 * <p>每种语言都存储以下 JSON 格式：</p>
	 * <pre>
	 * {
	 *   "total": 2,
	 *   "receivers": [
	 *     {"id": "1001", "name": "张三"},
	 *     {"id": "1002", "name": "李四"}
	 *   ]
	 * }
	 * </pre>
	 *
	 * @param receiverUserIds 接收人用户ID列表
	 * @return ILocaleString 包含各语言版本 JSON，空列表返回 total=0 结构
	 */
	private ILocaleString buildReceiverLocaleJson(List<Long> receiverUserIds) {
		// Every supported language key plus "GLang" gets a JSON string. If listing the languages
		// throws, only "GLang" is written.
		ILocaleString result = new LocaleString();
		if (receiverUserIds == null || receiverUserIds.isEmpty()) {
			// JSONObject(true) keeps insertion order, so "total" is serialized before "receivers".
			String emptyJson = new JSONObject(true)
					.fluentPut("total", 0)
					.fluentPut("receivers", new JSONArray())
					.toJSONString();
			try {
				for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
					result.put(lang.name(), emptyJson);
				}
				result.put("GLang", emptyJson);
			} catch (Exception e) {
				result.put("GLang", emptyJson);
			}
			return result;
		}

		// 预先拉取每个接收人本地化姓名（一次拉取，多语言复用）
		Map<Long, ILocaleString> userNameMap = new HashMap<>(10);
		for (Long userId : receiverUserIds) {
			ILocaleString userName = WfUtils.findUserName(userId);
			userNameMap.put(userId, userName);
		}

		try {
			Lang[] langs = WfMultiLangUtils.getSupportLangs();
			for (Lang lang : langs) {
				String langKey = lang.name();
				String json = buildReceiverJsonForLang(receiverUserIds, userNameMap, langKey);
				result.put(langKey, json);
			}
			// 兜底 GLang（未知语言回落使用）
			String gLangJson = buildReceiverJsonForLang(receiverUserIds, userNameMap, "GLang");
			result.put("GLang", gLangJson);
		} catch (Exception e) {
			// 回落策略：仅写入 GLang
			String fallbackJson = buildReceiverJsonForLang(receiverUserIds, userNameMap, "GLang");
			result.put("GLang", fallbackJson);
		}
		return result;
	}

	/**
	 * 根据单一语言键构建接收人 JSON 字符串。
	 */
	private String buildReceiverJsonForLang(List<Long> receiverUserIds,
											Map<Long, ILocaleString> userNameMap,
											String langKey) {
		// For each id, the name comes from the langKey value, then the user's locale value, then
		// the id itself. For example, user 1001 with no name at all is written as
		// {"id":"1001","name":"1001"}, and total is the count of entries.
		JSONObject root = new JSONObject(true);
		JSONArray receiversArray = new JSONArray();
		for (Long userId : receiverUserIds) {
			JSONObject receiverObj = new JSONObject(true);
			receiverObj.put("id", String.valueOf(userId));
			ILocaleString userName = userNameMap.get(userId);
			String name = null;
			if (userName != null) {
				name = userName.get(langKey);
				if (WfUtils.isEmpty(name)) {
					name = userName.getLocaleValue();
				}
			}
			receiverObj.put("name", WfUtils.isNotEmpty(name) ? name : String.valueOf(userId));
			receiversArray.add(receiverObj);
		}
		root.put("total", receiversArray.size());
		root.put("receivers", receiversArray);
		return root.toJSONString();
	}

	public NotifyTask getNotifyTask() {
		return notifyTask;
	}

	public void setNotifyTask(NotifyTask notifyTask) {
		this.notifyTask = notifyTask;
	}
	
	/**
     * 校验消息发送规则是否满足，无规则时视为满足
     */
    protected boolean isFulfillRule(DelegateExecution execution, MessageSendModel sendModel) {
        // With a rule, the result is whatever hasTrueCondition returns for a key built from the
        // node number and "msg". With no rule, the config always passes.
        ConditionalRuleEntity messageSendRule = sendModel.getRule();
        boolean isFulfillRule = false;
        if (null != messageSendRule) {
            ConditionType.logOpDesc(messageSendRule);
            String key = ConditionUtil.getConInstKey(notifyTask.getNumber(), "msg");
            isFulfillRule = ConditionUtil.hasTrueCondition(messageSendRule, execution,key);
        } else {
            isFulfillRule = true;
        }
        return isFulfillRule;
    }
}
