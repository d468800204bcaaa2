/*
 * Runs the task rule calculation of VerifyConditionUtils for one user, one rule and a source
 * string, as a Runnable that can be handed to any thread.
 */
package kd.bos.workflow.engine.impl.cmd.task.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;

/**
 * Applies one task centre rule of a user to the user's existing tasks, on a worker thread.
 */
public class ExecuteRuleThread implements Runnable {
    private static final Log logger = LogFactory.getLog(ExecuteRuleThread.class);
    private final Long ruleId;
    private final Long userId;
    private final String source;

    public ExecuteRuleThread(Long ruleId, Long userId, String source) {
        this.ruleId = ruleId;
        this.userId = userId;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            VerifyConditionUtils.executeTaskRuleCalculate(userId, ruleId, source);
        } catch (Exception e) {
            logger.error(String.format("执行任务规则%s失败：%s", ruleId, e.getMessage()), e);
        }
    }
}
