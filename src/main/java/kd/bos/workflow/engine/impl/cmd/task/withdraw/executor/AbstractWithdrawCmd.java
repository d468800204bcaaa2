/*
 * Runs a withdraw as a fixed template: initData fills the shared withdrawContext, a scene mark is
 * cached for the process instance, every validator from getValidate must succeed, and then
 * withdraw does the work. After each of the initData, validate and withdraw stages, the context's
 * dispatcher receives that stage's name, so listeners see the stages in that order. Subclasses
 * override the three hooks. The approved, abandon and sub process id values are kept here behind
 * setters and getters for subclasses and collaborators. Any failure surfaces as a KDException,
 * with the can-not-withdraw code unless it already carries an error code.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class AbstractWithdrawCmd implements Command<Void> {

	protected static Log logger = LogFactory.getLog(AbstractWithdrawCmd.class);

	private boolean approved;

	/**
	 * Starts empty rather than null, so a subclass can call isEmpty on it when nothing was set;
	 * setSubProcInstIds replaces the reference itself.
	 */
	private List<Long> subProcInstIds = new ArrayList<>();
	
	private boolean abandonProc;
	
	/**
	 * Shared state for the whole run: the hooks write the scene, process instance and other values
	 * into it, and the dispatcher is handed it at each stage.
	 */
	public WithdrawContext withdrawContext = new WithdrawContext();

	/**
	 * Empty hook; a subclass that does not override it leaves the context without a process
	 * instance, so no scene mark is cached.
	 */
	public void initData(CommandContext commandContext) {

	}

	/**
	 * Always returns null, as the Void result needs; the order of the stages below is fixed for
	 * every subclass.
	 */
	public Void execute(CommandContext commandContext) {
		try {
			logger.debug("\u6267\u884c\u6570\u636e\u521d\u59cb\u5316");
			this.initData(commandContext);
			withdrawContext.getDispatcher().dispatch("initData", withdrawContext, null);
			
			logger.debug("\u5bf9\u6574\u4e2a\u64a4\u56de\u4e8b\u52a1\u6dfb\u52a0\u4e00\u4e2a\u573a\u666f\u7f13\u5b58\uff0c\u9700\u8981\u7684\u5730\u65b9\u53ef\u4ee5\u5224\u65ad\u4e00\u4e0b");
			// Must follow initData, because it reads the process instance that initData puts into
			// the context.
			putWithdrawSceneCache(commandContext);
			
			logger.debug("\u6267\u884c\u6821\u9a8c");
			List<IWithdrawValidate> validates = this.getValidate(commandContext);
			// Validators run in list order and the first failure stops the run, so later
			// validators and the withdraw itself are skipped.
			for (IWithdrawValidate validate : validates) {
				WithdrawValidateRet ret = validate.validate(commandContext);
				if (!ret.isSuccess()) {
					throw new KDException(WFErrorCode.canNotWithdraw(), ret.getErrorInfo());
				}
			}
			withdrawContext.getDispatcher().dispatch("validate", withdrawContext, null);
			
			logger.debug("\u6267\u884c\u64a4\u56de");
			this.withdraw(commandContext);
			
			withdrawContext.getDispatcher().dispatch("withdrawOver", withdrawContext, null);
		
		} catch (Exception e) {
			// Every exception is logged with its stack trace before it is rethrown or wrapped.
			logger.warn("AbstractWithdrawCmd \r\n" + WfUtils.getExceptionStacktrace(e));
			
			if (e instanceof KDException) {
				KDException e1 = (KDException) e;
				if (e1.getErrorCode() != null) {
					// exceptions that already carry an error code are passed on unchanged
					throw e1;
				}
			}
			// Exceptions without an error code, including ones that are not KDException, are
			// wrapped so callers always get the can-not-withdraw code with the original message.
			throw new KDException(WFErrorCode.canNotWithdraw(), e.getMessage());
		}
		return null;
	}
	
	/**
	 * Marks the process instance as being withdrawn until the command context is closed.
	 */
	private void putWithdrawSceneCache(CommandContext commandContext) {
		ExecutionEntity procInst = withdrawContext.getProcInst();
		if (null == procInst) {
			return;
		} 
		// One key per process instance, so two withdraws of the same instance use the same mark.
		final String markId = String.format("withdrawMarkKey/%s", procInst.getProcessInstanceId());
		long current = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
		// The close listener is added only when the put reports a positive value; otherwise this
		// call removes nothing.
		if (current > 0) {
			logger.debug("putWithdrawSceneCache");
			// A normal close and a failed close both remove the same key, so the mark lasts only
			// as long as this command context.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("WITHDRAW") {
				public void closed(CommandContext commandContext) {
					WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
					AbstractWithdrawCmd.logger.debug("removeWithdrawSceneCache");
				}

				public void closeFailure(CommandContext commandContext) {
					WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
					AbstractWithdrawCmd.logger.debug("removeWithdrawSceneCache");
				}
			});
		}
	}

	/**
	 * The default is no validators, so a subclass that does not override this always passes
	 * validation.
	 */
	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		return Collections.emptyList();
	}

	/**
	 * Default does nothing; execute ignores the returned result.
	 */
	public WithdrawResult withdraw(CommandContext commandContext) {
		return null;
	}

	public void setAbandonProc(boolean abandonProc) {
		this.abandonProc = abandonProc;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public void setSubProcInstIds(List<Long> subProcInstIds) {
		this.subProcInstIds = subProcInstIds;
	}
	public boolean isAbandonProc() {
		return abandonProc;
	}
	
	public boolean isApproved() {
		return approved;
	}
	
	public List<Long> getSubProcInstIds() {
		return subProcInstIds;
	}
}
