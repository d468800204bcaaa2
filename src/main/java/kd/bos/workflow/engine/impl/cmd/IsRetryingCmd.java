/*
 * Reports whether retrying work is pending. It first checks the business key through RuntimeUtil
 * and, if that finds nothing, checks the execution through wf_deadletterjob rows.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 单据（或执行实例）是否有失败待重试的推动流程作业。
 */
public class IsRetryingCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    protected String businessKey;
    protected Long taskId;
    protected Long executionId;

    public IsRetryingCmd(String businessKey, Long taskId, Long executionId) {
        this.businessKey = businessKey;
        this.taskId = taskId;
        this.executionId = executionId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // A non-empty business key that is not retrying does not end the check; the execution id
        // is still tried.
        if (WfUtils.isNotEmpty(businessKey) && RuntimeUtil.isRetring(commandContext, businessKey)) {
            return true;
        }
        // With no execution id the answer is false; otherwise it is true once any wf_deadletterjob
        // row has that executionid.
        return executionId != null && QueryServiceHelper.exists("wf_deadletterjob",
            new QFilter[] { new QFilter("executionid", "=", executionId) });
    }
}
