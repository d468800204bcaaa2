/*
 * Applies rule ruleId for userId to existing work, either in the calling thread through
 * VerifyConditionUtils.executeTaskRuleCalculate or on the workflow thread pool through
 * ExecuteRuleThread. Both paths receive userId, ruleId and "rule", and execute returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.cmd.task.thread.ExecuteRuleThread;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.thread.WorkFlowThreadPool;
import kd.bos.workflow.thread.WorkFlowThreadTaskType;

/**
 *任务规则应用到在途工作
 */
public class ApplyRuleToExistTaskCmd implements Command<Object> {

    private Long userId;
    private Long ruleId;
    private boolean async;

    public ApplyRuleToExistTaskCmd(Long userId, Long ruleId, boolean async) {
        this.userId = userId;
        this.ruleId = ruleId;
        this.async = async;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // In async mode the thread is queued with the request context under TASK_CENTER_RULE, and
        // execute returns before the work finishes.
        if (async) {
            WorkFlowThreadPool.executeIncludeRequestContext(new ExecuteRuleThread(ruleId, userId, "rule"),
                WorkFlowThreadTaskType.TASK_CENTER_RULE);
        } else {
            VerifyConditionUtils.executeTaskRuleCalculate(userId, ruleId, "rule");
        }
        return null;
    }
}
