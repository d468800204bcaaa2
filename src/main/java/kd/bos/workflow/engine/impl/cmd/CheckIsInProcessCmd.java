/*
 * Decides whether a bill is in a process by combining three checks, and any one of them is enough.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 单据是否在流程中：有运行中的流程实例，或有未完成、待重试的推动流程作业。
 */
public class CheckIsInProcessCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public CheckIsInProcessCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    /**
     * The checks run in order and stop at the first true result. A direct existence query on
     * wf_execution by business key runs first, then RuntimeUtil.isRunning, then
     * RuntimeUtil.isRetring, so the later calls run only when the earlier ones find nothing.
     */
    @Override
    public Boolean execute(CommandContext commandContext) {
        return QueryServiceHelper.exists("wf_execution", new QFilter[] { new QFilter("businesskey", "=", businessKey) })
            || RuntimeUtil.isRunning(commandContext, businessKey) || RuntimeUtil.isRetring(commandContext, businessKey);
    }
}
