/*
 * Withdraws a bill's submission from workflow, found by its business key. initData finds the
 * bill's first not-ended audit-flow process instance and stores the scene, that instance, the
 * withdraw type and the operation name in the shared withdrawContext. getValidate builds
 * continue-state validators for the instance. withdraw either runs an address-process operation
 * when no such instance exists, or walks from the instance up through its audit-flow parents and
 * picks one operation per level: abandon, back to the previous task, save to the submit node, or
 * delete the process. The fields set in initData are read by the later calls, so initData must run
 * first.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AddressProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.BackPreTaskWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class UnsubmitBillDealProcessCmd extends AbstractWithdrawCmd {

	protected static Log logger = LogFactory.getLog(UnsubmitBillDealProcessCmd.class);

	/**
	 * Keys read from param; a withdrawType equal to WITHDRAWTYPE_ABANDON sends every level down
	 * the abandon branch of doWithdraw.
	 */
	public static final String PARAM_WITHDRAWTYPE = "withdrawType";
	public static final String PARAM_OPERATIONNAME = "operationName";
	public static final String WITHDRAWTYPE_ABANDON = "abandon";

	private String businesskey;
	private Map<String, Object> param;

	/**
	 * Stays null when the bill has no unfinished audit flow, and that null decides the branch
	 * taken in getValidate and withdraw.
	 */
	private HistoricProcessInstanceEntity historyProcInstance;

	public UnsubmitBillDealProcessCmd(String businesskey, Map<String, Object> param) {
		this.businesskey = businesskey;
		this.param = param;
	}

	@Override
	public void initData(CommandContext commandContext) {
		withdrawContext.setScene("billUnsubmit");

		// the first unfinished audit flow of the bill
		List<HistoricProcessInstanceEntity> hiProcInsts = commandContext.getHistoricProcessInstanceEntityManager()
				.findNotEndProcessesByBusinesskey(businesskey);
		// Only the first audit-flow match is kept and other process types are skipped; if none
		// matches, the field keeps its earlier value, null on a fresh command.
		for (HistoricProcessInstanceEntity i : hiProcInsts) {
			if (ProcessType.AuditFlow.name().equals(i.getProcessType())) {
				historyProcInstance = i;
				break;
			}
		}

		// The historic instance id is also used as the runtime execution id.
		if (historyProcInstance != null) {
			ExecutionEntity procInst =
					commandContext.getExecutionEntityManager().findById(historyProcInstance.getId());
			withdrawContext.setProcInst(procInst);
		}

		// A missing key yields null, which is stored as is; a non-String value would fail the cast
		// with ClassCastException.
		String withdrawType = (String) param.get(PARAM_WITHDRAWTYPE);
		withdrawContext.setWithdrawType(withdrawType);

		String operationName = (String) param.get(PARAM_OPERATIONNAME);
		withdrawContext.setOperationName(operationName);
	}

	@Override
	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		List<IWithdrawValidate> validates = new ArrayList<>();

		// Without a process instance the list stays empty and nothing is validated.
		if (historyProcInstance != null) {
			ExecutionEntity execution =
					commandContext.getExecutionEntityManager().findById(historyProcInstance.getId());
			// When the parent execution is itself an audit flow, the parent is validated as well
			// as the instance.
			boolean isSub = execution.getSuperExecution() != null
					&& ProcessType.AuditFlow.name().equals(execution.getSuperExecution().getProcessType());
			if (isSub) {
				validates.add(new ContinueStateWithdrawValidator(execution.getSuperExecution()));
			}

			FlowElement ele = execution.getCurrentFlowElement();
			// An instance that is currently at a CallActivity gets a validator that also receives
			// the business key.
			if (ele != null && "CallActivity".equals(ele.getType())) {
				validates.add(new ContinueStateWithdrawValidator(execution, businesskey));
			} else {
				validates.add(new ContinueStateWithdrawValidator(execution));
			}
		}

		return validates;
	}

	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		// With no audit flow, only the business key is handed to the address-process operation;
		// both paths return a null result.
		if (historyProcInstance == null) {
			new AddressProcessWithdrawOp(businesskey).withdraw(commandContext);
			return null;
		}

		// A fresh set per call keeps the visited ids of separate runs apart.
		withdrawRecursively(commandContext, historyProcInstance.getProcessInstanceId(), businesskey, new HashSet<>());
		return null;
	}

	/**
	 * Withdraws the given process instance and, if it is a sub process of an audit flow, its parent as well.
	 */
	private void withdrawRecursively(CommandContext commandContext, Long procInstId, String businessKey,
			Set<Long> processedInstances) {
		// The visited set ends the recursion if a parent chain leads back to an instance that was
		// already withdrawn.
		if (processedInstances.contains(procInstId)) {
			return;
		}

		processedInstances.add(procInstId); // Mark the current process instance as processed
		
		ExecutionEntity currentExe = commandContext.getExecutionEntityManager().findById(procInstId);
		Long superExeId = currentExe.getSuperExecutionId();
		// Stays 0 when there is no super execution; it is then only logged.
		Long superProcInstId = 0L;
		boolean isSubProc = WfUtils.isNotEmpty(superExeId);
		if (isSubProc) {
			ExecutionEntity supExe = currentExe.getSuperExecution();
			// A parent of another process type ends the climb: isSubProc becomes false, so this
			// instance is handled as top level.
			isSubProc = ProcessType.AuditFlow.name().equals(supExe.getProcessType());
			superProcInstId = supExe.getProcessInstanceId();
		}
		logger.debug(String.format("\u6267\u884c%s\u7684\u64a4\u56de\uff0c\u5f53\u524d\u6d41\u7a0b\u5b9e\u4f8bId%s-\u7236\u6d41\u7a0b\u5b9e\u4f8bId%s", businessKey, procInstId, superProcInstId));

		// A child is withdrawn before its parent; for child C under top-level audit flow P,
		// doWithdraw(C, true, P) runs, then the recursion runs doWithdraw(P, false, 0).
		this.doWithdraw(commandContext, procInstId, isSubProc, superProcInstId);

		if (isSubProc) {
			withdrawRecursively(commandContext, superProcInstId, businessKey, processedInstances);
		}
	}

	
	private void doWithdraw(CommandContext commandContext, Long procInstId, boolean isSubProc,
			Long supProcId) {
		// Reloads the instance and overwrites the one initData put in withdrawContext, so each
		// operation sees the level being processed.
		ExecutionEntity procInstance = commandContext.getExecutionEntityManager().findById(procInstId);		
		withdrawContext.setProcInst(procInstance);
		
		String withdrawType = (String) param.get(PARAM_WITHDRAWTYPE);
		// Abandon is chosen by the withdraw type or by the cross-tenant call activity flag on the
		// command context; only a top-level instance reaches AbandonWithdrawOp.
		if (WITHDRAWTYPE_ABANDON.equals(withdrawType)
				|| Boolean.TRUE.equals(commandContext.getAttribute("isExistCrossTenantCallActivity"))) {
			// a sub process is ended by its parent process
			if (isSubProc) {
				logger.debug("\u5b50\u6d41\u7a0b\u7ec8\u6b62\u6709\u7236\u6d41\u7a0b\u89e6\u53d1\u3002");
				return;
			}
			
			logger.debug("\u6d41\u7a0b\u5df2\u5ba1\u6279\u3001\u6267\u884c\u7ec8\u6b62\u6d41\u7a0b\u3002");
			new AbandonWithdrawOp(procInstance, withdrawContext).withdraw(commandContext);
			return;
		}

		List<HiUserActInstEntity> userActInsts = commandContext.getHiUserActInstEntityManager()
				.findCurrentUserActInsts(procInstId);
		logger.debug("\u5173\u952e\u4fe1\u606f\uff1a" + WfUtils.listToString(userActInsts, ","));

		// approved as soon as a current user activity did not come from the start node
		boolean isApproved = false;
		for (HiUserActInstEntity userActInst : userActInsts) {
			// An activity whose last user node id contains "StartSignal" is still at submission;
			// any other id marks the flow as approved, and an empty list leaves it unapproved.
			if (!userActInst.getLastUserNodeActId().contains("StartSignal")) {
				isApproved = true;
				break;
			}
		}

		if (isApproved) {
			// An approved sub process is left alone; its parent is handled on the next recursion
			// step.
			if (isSubProc) {
				return;
			}
			
			// When the configuration does not allow unsubmitting after a user node, the
			// KDException aborts the withdraw.
			if (!WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()) {
				throw new KDException(WFErrorCode.withdrawErrorWithMessage(),
						ResManager.loadKDString("\u6d41\u7a0b\u5df2\u7ecf\u5ba1\u6279\uff0c\u4e0d\u80fd\u64a4\u56de\u3002", "UnsubmitBillDealProcess_1", "bos-wf-engine", new Object[0]));
			}
			
			// Output parameter that getHistoricTask fills with the activity instance ids belonging
			// to the found task.
			List<Long> hiTaskActInstIds = new ArrayList<>(); 
			HistoricTaskInstanceEntity hiTask = this.getHistoricTask(commandContext, userActInsts, hiTaskActInstIds);
			logger.debug("\u6267\u884c\u9a73\u56de\u5230\u63d0\u4ea4\u8282\u70b9\u540e\u518d\u6b21\u63d0\u4ea4\u540e\u64a4\u56de\u3002\u627e\u6253\u5386\u53f2\u4efb\u52a1:" + hiTask.getId());
			
			List<HiUserActInstEntity> hiTaskUserActInsts = new ArrayList<>();
			// Keeps only the user activities whose last node activity instance belongs to that
			// task; these are what BackPreTaskWithdrawOp receives.
			for (HiUserActInstEntity userInst : userActInsts) {
				Long lastedNodeActInstId = userInst.getLastNodeActinstId();
				if (hiTaskActInstIds.contains(lastedNodeActInstId)) {
					hiTaskUserActInsts.add(userInst);
				}
			}

			logger.debug("\u5173\u952e\u4fe1\u606f\uff1a" + WfUtils.listToString(hiTaskUserActInsts, ","));
			new BackPreTaskWithdrawOp(procInstId, hiTask, hiTaskUserActInsts, withdrawContext).withdraw(commandContext);
			return;
		}

		// Not yet approved: a top-level instance with strong control enabled is saved back to the
		// submit node, and everything else is deleted, always with this command's businesskey.
		if (WfConfigurationUtil.isSupportStrongControl() && !isSubProc) {
			new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);

		} else {
			new DeleteProcessWithdrawOp(procInstId, businesskey, userActInsts, withdrawContext).withdraw(commandContext);
			
		}
	}
	
	/**
	 * find the historic task that is "Submit"
	 * 
	 * @param commandContext
	 * @param userActInsts
	 * @param hiTaskActInstIds
	 * @return
	 */
	private HistoricTaskInstanceEntity getHistoricTask(CommandContext commandContext,
			List<HiUserActInstEntity> userActInsts, List<Long> hiTaskActInstIds) {
		// Removes duplicates while keeping their first-seen order, so the query below gets each id
		// once.
		List<Long> lastedNodeActInstIds = new ArrayList<>();
		for (HiUserActInstEntity userInst : userActInsts) {
			Long lastedNodeActInstId = userInst.getLastNodeActinstId();
			if (!lastedNodeActInstIds.contains(lastedNodeActInstId)) {
				lastedNodeActInstIds.add(lastedNodeActInstId);
			}
		}

		QFilter idsFilter = new QFilter("id", "in", lastedNodeActInstIds);
		List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { idsFilter });

		Long hiTaskId = null;
		for (HistoricActivityInstanceEntity actInst : actInsts) {
			String activityType = actInst.getActivityType();
			Long itemHiTaskId = actInst.getTaskId();
			// Activities without a task id cannot identify the submit task and are skipped.
			if (WfUtils.isEmpty(itemHiTaskId)) {
				continue;
			}
			// hiTaskId becomes the task of the last UserTask in the query result. Activities of
			// any type are then collected when their task id matches it.
			if ("UserTask".equals(activityType)) {
				hiTaskId = itemHiTaskId;
			}
		}
		// Example: results [UserTask t1, UserTask t2, other activity of t2] give hiTaskId t2, and
		// the ids of both t2 activities are collected; which task wins depends on the order of the
		// query result.
		for (HistoricActivityInstanceEntity actInst : actInsts) {
			if (hiTaskId != null && hiTaskId.equals(actInst.getTaskId())) {
				hiTaskActInstIds.add(actInst.getId());
			}
		}

		// Thrown when no UserTask with a task id was found, so this method never returns with a
		// null id; hiTaskActInstIds then stays empty.
		if (WfUtils.isEmpty(hiTaskId)) {
			throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("\u627e\u4e0d\u5230\u63d0\u4ea4\u8282\u70b9\u4efb\u52a1\u3002",
					"UnsubmitBillDealProcess_2", "bos-wf-engine", new Object[0]));
		}
		return commandContext.getHistoricTaskInstanceEntityManager().findById(hiTaskId);
	}
}
