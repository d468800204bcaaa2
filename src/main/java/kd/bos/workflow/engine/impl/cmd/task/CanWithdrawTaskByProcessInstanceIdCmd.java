/*
 * Checks whether a process instance can be withdrawn by running a list of validators and
 * collecting the error text of each one that fails. The continue-state check always runs. The
 * execution check runs only when the instance exists, using its current user activity instances.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ExecutionWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

public class CanWithdrawTaskByProcessInstanceIdCmd implements Command<Map<String, List<String>>>, Serializable {

	private static final Log logger = LogFactory.getLog(CanWithdrawTaskByProcessInstanceIdCmd.class);
	private static final long serialVersionUID = 1L;

	private final Long processInstanceId;

	public CanWithdrawTaskByProcessInstanceIdCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Map<String, List<String>> execute(CommandContext commandContext) {
		logger.debug("CanWithdrawTaskByProcessInstanceIdCmd is enter");
		Map<String, List<String>> map = new HashMap<>();
		ExecutionEntity procInst = commandContext.getExecutionEntityManager().findById(processInstanceId);
		List<IWithdrawValidate> validates = new ArrayList<>();
		// Added even when the lookup returns null, so this validator receives a null instance.
		validates.add(new ContinueStateWithdrawValidator(procInst));
		// The execution validator is added only for an existing instance, given that instance's
		// current user activity instances.
		if (procInst != null) {
			List<HiUserActInstEntity> userActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(processInstanceId);
			validates.add(new ExecutionWithdrawValidator(procInst, userActInsts));
		}
		List<String> resultList = new ArrayList<>();
		// Every validator runs; a failure does not stop later ones, so all errors are gathered.
		for (IWithdrawValidate validate : validates) {
			WithdrawValidateRet ret = validate.validate(commandContext);
			if (!ret.isSuccess()) {
				resultList.add(ret.getErrorInfo());
			}
		}
		logger.debug("CanWithdrawTaskByProcessInstanceIdCmd resultList : " + resultList.size());
		// The map has the single key errorInfo, and an empty list there means no validator failed.
		map.put("errorInfo", resultList);
		return map;
	}
}
