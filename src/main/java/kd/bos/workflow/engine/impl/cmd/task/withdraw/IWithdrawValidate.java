package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One check a withdraw must pass before anything is changed.
 */
public interface IWithdrawValidate {
    WithdrawValidateRet validate(CommandContext commandContext);
}
