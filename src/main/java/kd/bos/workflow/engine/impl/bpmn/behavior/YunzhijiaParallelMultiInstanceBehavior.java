/*
 * Runs a Yunzhijia task as a parallel multi-instance activity. createInstances has the shared
 * helper create a parent task, lets the superclass spawn child instances, and rejects empty
 * participant sets. resolveCollection reuses a user list cached in the command context, and
 * createInstances removes that entry in its finally block. Each child report goes to
 * dispatchTaskReceivedListener, which keeps report and consent counts in process-instance
 * variables keyed by task number. When the report count reaches nrOfInstances, the node either
 * auto-approves or fires taskReceived listeners and refreshes the names; then the counters are
 * cleared.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * 云之家并行多实例
 */
public class YunzhijiaParallelMultiInstanceBehavior extends ParallelMultiInstanceBehavior{
	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;
	private static final String SUMDECISION = "sumDecision";
	// 云之家通用多实例能力
	private YunzhijiaCommonMultiInstanceBehavior yunzhijiaCommonMultiInstanceBehavior = new YunzhijiaCommonMultiInstanceBehavior();

	public YunzhijiaParallelMultiInstanceBehavior(Activity activity,AbstractBpmnActivityBehavior originalActivityBehavior) {
		super(activity, originalActivityBehavior);
	}

	@Override
	protected int createInstances(DelegateExecution execution) {
		int ret = 0;
		try {
			boolean skip = yunzhijiaCommonMultiInstanceBehavior.createParentTask(execution, activity, true);
			if(skip) {
				return 0;
			}
			
			ret = super.createInstances(execution);
			
			// A zero or negative count means no participant was resolved, which is raised as an
			// error instead of leaving a node with no tasks.
			if (ret <= 0) {
				throw ExceptionUtil.createWFNullParticipantException(execution);
			}
			// 按比例投票时至少需要两个参与人
			YunzhijiaTask yunzhijiaTask=(YunzhijiaTask)activity;
			if (ret <=1&&"voteOnProportion".equals(yunzhijiaTask.getBusinessModel())) {
				throw ExceptionUtil.createWFVoteParticipantException(execution,ret);
			}
		} finally {
			String key = String.format("%s_%s",execution.getId(),execution.getCurrentActInstId());
			Context.getCommandContext().removeAttribute(key);
			logger.debug("remove user list.");
		}
		return ret;
	}

	@Override
	protected int resolveLoopCardinality(DelegateExecution execution) {
		String userIdStr = null == execution.getCurrentTask() ? null
				: (String) execution.getCurrentTask().getVariable("teamMembers");
		if (null != userIdStr && 0 < userIdStr.length()) {
			String[] userIds = userIdStr.split(",");
			return userIds.length;
		}
		return super.resolveLoopCardinality(execution);
	}

	@Override
	protected Object resolveCollection(DelegateExecution execution) {
		String execId = String.valueOf(execution.getId());
		// Child executions under a multi-instance root use the root's id, so they build the same
		// key that the root's cached list is stored under.
		if (null != execution && null != execution.getParent() && execution.getParent().isMultiInstanceRoot()) {
			execId = String.valueOf(execution.getParent().getId());
		}
		String key = String.format("%s_%s",execId, execution.getCurrentActInstId());
		List<Long> userIds = (List<Long>) Context.getCommandContext().getAttribute(key);
		// A null or empty cached list counts as a miss, and the participants are resolved again
		// through the superclass.
		if (null != userIds && !userIds.isEmpty()) {
			logger.debug(String.format("cache user:[%s]", WfUtils.listToString(userIds, ",")));
		} else {
			Object obj = super.resolveCollection(execution);
			logger.debug("re parse user");
			return obj;
		}
		return userIds;
	}

	/**
	 * 离开节点
	 */
	@Override
	protected TaskEntity handleTaskLeave(DelegateExecution execution,boolean jump,ExecutionEntity executionToUse) {
		return yunzhijiaCommonMultiInstanceBehavior.handleTaskLeave(execution, jump, executionToUse, activity);
	}

	/**
	 * 完成规则判定
	 */
	@Override
	protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
		return yunzhijiaCommonMultiInstanceBehavior.completeNormalLevel(execution, activity);
	}

	@Override
	public void dealChildrenReport(ExecutionEntity execution, ChildInstanceReport report) {
		dispatchTaskReceivedListener(execution, report);
	}

	protected void dispatchTaskReceivedListener(ExecutionEntity execution, ChildInstanceReport report) {
		YunzhijiaTask yzjTask = (YunzhijiaTask) activity;
		ExecutionEntity procinst = execution.getProcessInstance();
		TaskEntity task = execution.getCurrentTask();
		// Falls back to the task carried by the report when the execution no longer has a current
		// task.
		task = task == null ? report.getTask() : task;
		Integer nrOfInstances = (Integer) task.getParentTaskInstance().getVariable("nrOfInstances");
		// Without nrOfInstances on the parent task there is nothing to compare against, so the
		// counters are left untouched.
		if (nrOfInstances == null) {
			return;
		}
		// 已汇报的子实例数
		String subInstNumKey = String.format("%s-%s", yzjTask.getNumber(), "yzjSubInstNum");
		// The first report stores 1; the third report of three stores 3, which triggers the final
		// block below.
		int subInstNum = procinst.getVariable(subInstNumKey) == null ? 1
				: ((Integer) procinst.getVariable(subInstNumKey)).intValue() + 1;
		procinst.setVariable(subInstNumKey, subInstNum);
		// 投票数变量
		String consentVoteNumKey = String.format("%s-%s", yzjTask.getNumber(), "yzjConsentVoteNum");
		int consentVoteNum = procinst.getVariable(consentVoteNumKey) == null ? 0
				: ((Integer) procinst.getVariable(consentVoteNumKey)).intValue();
		// 改派加签收到通知类型消息的当前处理人集合
		String vkey = String.format("%s-%s", yzjTask.getNumber(), "yzjReceivedTaskUsers");
		Object users = procinst.getVariable(vkey);
		// 改派加签单独处理，其余情况计入同意票数
		if ("byHand".equals(report.getExecutionType())) {
			// Reassign and add-signer reports add no consent vote; their receivers are appended to
			// the stored list, so "101" plus "202" becomes "101,202". Nothing is stored when
			// taskReceivers is null.
			Object taskReceivers = task.getTransientVariableLocal("taskReceivers");
			if (taskReceivers != null) {
				if (users == null) {
					users = taskReceivers;
				} else {
					users = String.format("%s,%s", users, taskReceivers);
				}
				procinst.setVariable(vkey, users);
			}
			logger.debug(String.format("dispatchTaskReceivedListener users[%s] execution[%s] taskReceivers[%s] task[%s]",
					users, execution, taskReceivers, task));
		} else {
			// Any report type other than "byHand" counts as one consent vote.
			consentVoteNum += 1;
			procinst.setVariable(consentVoteNumKey, consentVoteNum);
		}

		// 所有子实例都已汇报时，判断是否自动通过
		boolean autoAuditFlag = false;// true为不发送taskReceived
		// The Integer is unboxed, so this is a numeric comparison. Once every child has reported,
		// the counters are removed whether or not the node auto-approves, so a later round starts
		// from zero.
		if (subInstNum == nrOfInstances) {// 任务触发节点所有任务全部结束后
			autoAuditFlag = this.isAutoApproval(nrOfInstances, consentVoteNum,yzjTask);// 节点处理规则
			if (!autoAuditFlag) {
				// Must run before vkey is removed below, because it reads the accumulated
				// receivers from that variable.
				sendMessageWhenTaskReceived(execution, task);
				// 更新当前处理人
				BPMNUtil.updateHitaskInstPresentAssignee(execution, null);
				// 节点结束后更新多实例变量
				updateYzjNameVariables(execution);
			} 
			// 清理流程变量
			procinst.removeVariable(subInstNumKey);
			procinst.removeVariable(consentVoteNumKey);
			procinst.removeVariable(vkey);
		}
	}

	private void updateYzjNameVariables(ExecutionEntity execution) {
		// Collects "participant" links of the parent task. Links with both a delegate id and an
		// owner id are grouped as trustees under their owner; the others are keyed by user id in
		// first-seen order, and a duplicate id replaces the entry but keeps its position.
		Long parentTaskId = execution.getParent().getCurrentTask().getId();
		Long processInstanceId = execution.getProcessInstanceId();
		List<IdentityLinkEntity> identityLinkEntitys = Context.getCommandContext().getIdentityLinkEntityManager().findIdentityLinksByParentTaskId(parentTaskId,
				processInstanceId," ");
		Map<Long,IdentityLinkEntity> participantMap = new LinkedHashMap<>(16);//判重
		Map<Long,List<IdentityLinkEntity>> trusteeMap = new HashMap<>(16);//受托人列表
		for (IdentityLinkEntity entity : identityLinkEntitys) {
			if (!"participant".equals(entity.getType())) {
				continue;
			}
			if (!WfUtils.isEmpty(entity.getDelegateId()) && !WfUtils.isEmpty(entity.getOwnerId())) {
				trusteeMap.computeIfAbsent(entity.getOwnerId(), k->new ArrayList<>()).add(entity);
				continue;
			}
			participantMap.put(entity.getUserId(), entity);
		}
		List<ILocaleString> finalNames = new ArrayList<>(participantMap.size());
		List<ILocaleString> finalNameFormats = new ArrayList<>(participantMap.size());
		ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
		for(Map.Entry<Long, IdentityLinkEntity> entry : participantMap.entrySet()){
			Long userId = entry.getKey();
			IdentityLinkEntity participant = entry.getValue();
			List<IdentityLinkEntity> trustees = trusteeMap.get(userId);
			// A participant without trustees keeps its own name. Otherwise each supported language
			// fills the delegate pattern with the owner's name and the merged trustee names.
			// Trustee groups whose owner has no plain participant entry are never read.
			if(trustees==null||trustees.isEmpty()){
				finalNames.add(participant.getUserName());
				finalNameFormats.add(participant.getUserNameFormatter());
			}else{
				List<ILocaleString> trusteeNames = new ArrayList<>();
				List<ILocaleString> trusteeNameFormats = new ArrayList<>();
				for(IdentityLinkEntity trustee :trustees){
					trusteeNames.add(trustee.getUserName());
					trusteeNameFormats.add(trustee.getUserNameFormatter());
				}
				ILocaleString trusteeNameMerge = WfMultiLangUtils.getFormatMergeValue(trusteeNames);
				ILocaleString trusteeNameFormatMerge = WfMultiLangUtils.getFormatMergeValue(trusteeNameFormats);
				ILocaleString ownerName = participant.getUserName();
				ILocaleString ownerNameFormat = participant.getUserNameFormatter();
				ILocaleString wholeName = new LocaleString();
				ILocaleString wholeNameFormat = new LocaleString();
				for(Lang supportLang : WfMultiLangUtils.getSupportLangs()){
					String langStr = supportLang.toString();
					wholeName.put(langStr,String.format(delegate.get(langStr),ownerName.get(langStr),trusteeNameMerge.get(langStr)));
					wholeNameFormat.put(langStr,String.format(delegate.get(langStr),ownerNameFormat.get(langStr),trusteeNameFormatMerge.get(langStr)));
				}
				finalNames.add(wholeName);
				finalNameFormats.add(wholeNameFormat);
			}
		}
		// With no participants the existing name variables stay unchanged; otherwise both merged
		// values are stored on the parent task as JSON.
		if(!finalNames.isEmpty()){
			execution.getParent().getCurrentTask().setVariable("teamMemberNames", SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(finalNames)));
			execution.getParent().getCurrentTask().setVariable("teamMemberNamesFormat", SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(finalNameFormats)));
		}

	}

	private boolean isAutoApproval(int nrOfInstances, int consentVoteNum,YunzhijiaTask yzjTask) {
		// A zero count of either kind never auto-approves, so after this guard "passByOne" passes
		// on any consent.
		if (0 == nrOfInstances || 0 == consentVoteNum) {
			return false;
		}
		switch (yzjTask.getBusinessModel()) {
		case "passByOne": // 一票通过
			return consentVoteNum > 0;
		case "oneVoteVeto": // 一票否决
			// Every child must have consented; with 3 instances and 2 consents this and "allVote"
			// return false.
			return nrOfInstances == consentVoteNum;
		case "allVote": // 需全部通过
			return nrOfInstances == consentVoteNum;
		case "voteOnProportion": { // 按比例通过
			// Consent percentage: 2 of 3 gives 200/3.0 ≈ 66.67. Below votePercentage the result is
			// false; otherwise the final decision rests with AuditRuleForYzjUtil.
			double vp = (consentVoteNum * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
			if (vp >= yzjTask.getVotePercentage()) {// 已达到设置的比例
				return AuditRuleForYzjUtil.isThroughVotePercentage(consentVoteNum, nrOfInstances, yzjTask,
						"approve");
			}
			break;
		}
		case "voteByPassProportion": // 按通过比例
			return AuditRuleForYzjUtil.isThroughPassPercent(consentVoteNum, nrOfInstances, yzjTask, "approve");
		default:
			break;
		}
		return false;
	}

	protected void executeTaskReceivedExecutionListeners(ExecutionEntity execution) {
		// Fires this activity's execution listeners for the "taskReceived" event.
		Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(activity, execution, "taskReceived");
	}

	private void sendMessageWhenTaskReceived(ExecutionEntity execution, TaskEntity task) {
		YunzhijiaTask yzjTask = (YunzhijiaTask) activity;
		boolean flag = false;
		// Acts only when an inbound message setting uses the "taskReceived" send event; with no
		// settings nothing is sent.
		List<MessageSendModel> inMsgs = yzjTask.getInMsg();
		if (inMsgs == null) {
			return;
		}
		for (MessageSendModel msg : inMsgs) {
			// The assignment inside the condition stops the loop at the first match, leaving flag
			// true.
			if (flag = ("taskReceived".equals(msg.getSendevt()))) {
				break;
			}
		}
		if (flag) {
			// auditType and currentParticipant are swapped in only while the listeners run. The
			// accumulated receivers serve as the current participant, and the earlier value is
			// restored afterwards so later processing sees it unchanged.
			task.setTransientVariable("auditType", "Consent");
			Object currentParticipant = task.getTransientVariable("currentParticipant");
			// 改派加签收到通知类型消息的当前处理人集合 taskReceivers
			String vkey = String.format("%s-%s", yzjTask.getNumber(), "yzjReceivedTaskUsers");
			Object users = execution.getProcessInstance().getVariable(vkey);
			task.setTransientVariableLocal("currentParticipant", users);
			logger.debug(
					String.format("over, currentParticipant[%s]", task.getVariable("currentParticipant")));
			executeTaskReceivedExecutionListeners(execution);
			task.setTransientVariableLocal("currentParticipant", currentParticipant);
			task.removeTransientVariable("auditType");
		}
	}
	
}
