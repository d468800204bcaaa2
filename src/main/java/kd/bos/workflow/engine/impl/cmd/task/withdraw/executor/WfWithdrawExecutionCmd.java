/*
 * Withdraws a running process, reached through one of its executions, on behalf of a given user.
 * initData runs the parent's setup, sets the scene and user, and resolves the execution to its
 * process instance and that instance's current user activities; it throws when the execution no
 * longer exists. getValidate checks that instance. withdraw deletes the sub process instances
 * unless abandoning, then abandons the main instance, saves it back to the submit node, or deletes
 * it. procInst and userActInsts are filled by initData and read by both later calls, so initData
 * must run first.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ExecutionWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class WfWithdrawExecutionCmd extends AbstractWithdrawCmd {

	private Long executionId;
	private Long userId;
	/**
	 * Holds the process instance that owns executionId, not the execution itself.
	 */
	private ExecutionEntity procInst;
	private List<HiUserActInstEntity> userActInsts;

	public WfWithdrawExecutionCmd(Long executionId, Long userId) {
		this.executionId = executionId;
		this.userId = userId;
	}

	@Override
	public void initData(CommandContext commandContext) {
		super.initData(commandContext);
		
		withdrawContext.setScene("executionWithdraw");
		withdrawContext.setUserId(this.userId);

		// A deleted or finished execution is not found, and the command stops with the exception
		// below.
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(this.executionId);
		if (execution == null) {
			throw new KDException(WFErrorCode.canNotWithdraw(),
					ResManager.loadKDString("\u5bf9\u5e94\u6d41\u7a0b\u6570\u636e\u88ab\u5220\u9664\uff0c\u6216\u6d41\u7a0b\u5df2\u7ed3\u675f\u3002", "WfWithdrawExecutionCmd_1", "bos-wf-engine", new Object[0]));
		}
		// The given execution may be any execution of the process; its process instance id selects
		// the instance to withdraw and the user activities to load.
		Long procInstId = execution.getProcessInstanceId();
		this.procInst = commandContext.getExecutionEntityManager().findById(procInstId);
		this.userActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInstId);

		withdrawContext.setProcInst(this.procInst);
		
		logger.debug(String.format("\u521d\u59cb\u5316\u6570\u636e%s-%s-%s", this.executionId, procInstId, WfUtils.listToString(userActInsts, ",")));
	}

	@Override
	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		List<IWithdrawValidate> validates = new ArrayList<>();

		validates.add(new ContinueStateWithdrawValidator(this.procInst));
		// The command passes itself so the validator can work with its data.
		validates.add(new ExecutionWithdrawValidator(this.procInst, this.userActInsts, this));
		return validates;
	}

	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		// Both values are fixed before any operation runs, so the sub process handling and the
		// main operation follow the same decision.
		boolean isAbandon = this.isAbandonProc();
		List<Long> subProcInstIds = this.getSubProcInstIds();
		
		// With no sub process ids the whole block is skipped and only the main instance is
		// handled.
		if (!subProcInstIds.isEmpty()) { 
			List<ExecutionEntity> subProcInsts = commandContext.getExecutionEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("id", "in", subProcInstIds) });

			// current user activities of the sub processes, grouped by process instance
			Map<Long, List<HiUserActInstEntity>> subProcHiUserActInsts = new HashMap<>(16);
			// The current user activities of each sub process are loaded, then grouped by
			// proinstId. A sub process with no activity gets null from the map.
			List<HiUserActInstEntity> allSubHiUserActInsts = new ArrayList<>(16);
			// One lookup of current user activities per sub process id.
			for (Long subId : subProcInstIds) {
				allSubHiUserActInsts.addAll(commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(subId));
			}
			for (HiUserActInstEntity userActInst : allSubHiUserActInsts) {
				Long subProInstId = userActInst.getProinstId();
				List<HiUserActInstEntity> subUserActInsts = subProcHiUserActInsts.get(subProInstId);
				if (subUserActInsts == null) {
					subUserActInsts = new ArrayList<>(16);
					subProcHiUserActInsts.put(subProInstId, subUserActInsts);
				}
				subUserActInsts.add(userActInst);
			}
			// sub processes are deleted in the bill unsubmit scene
			if (!isAbandon) {
				// The scene is switched only for the sub process deletes and then set back, so the
				// operation on the main instance below runs under executionWithdraw.
				withdrawContext.setScene("billUnsubmit");
				
				for (ExecutionEntity subProcInst : subProcInsts) {
					Long subProcInstId = subProcInst.getId();
					// Each sub process is deleted with its own business key and its group, which
					// is null when it has no current activity.
					new DeleteProcessWithdrawOp(subProcInstId, subProcInst.getBusinessKey(), subProcHiUserActInsts.get(subProcInstId), withdrawContext).withdraw(commandContext);
				}
				
				withdrawContext.setScene("executionWithdraw");

			}
		}

		// When abandoning, sub processes were not touched above, and only the main instance goes
		// to AbandonWithdrawOp.
		if (isAbandon) {
			new AbandonWithdrawOp(procInst, withdrawContext).withdraw(commandContext);
		} else {
			Long procInstId = this.procInst.getId();
			// Same rule as for bill unsubmit: with strong control enabled the process is kept at
			// its submit node, otherwise it is deleted.
			if (WfConfigurationUtil.isSupportStrongControl()) {
				new SaveSubmitNodeWithdrawOp(procInstId, this.userActInsts, withdrawContext).withdraw(commandContext);
			} else {
				new DeleteProcessWithdrawOp(procInstId, this.procInst.getBusinessKey(), this.userActInsts, withdrawContext).withdraw(commandContext);
			}
		}
		return null;
	}
}
