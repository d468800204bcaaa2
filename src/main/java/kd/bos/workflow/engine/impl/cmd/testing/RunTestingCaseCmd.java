/*
 * Runs each plan of each listed testing case through RunTestingPlanCmd with the same republish
 * flag. Successes are counted in a HandleResult, and a message is added for each plan that throws.
 * A failing plan does not stop the remaining plans or cases.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

/**
 * 运行测试用例：逐个运行用例下的测试方案，记录成功数与失败信息。
 */
public class RunTestingCaseCmd implements Command<HandleResult>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> caseIds;
    private boolean republish;

    public RunTestingCaseCmd(List<Long> caseIds, boolean republish) {
        this.caseIds = caseIds;
        this.republish = republish;
    }

    @Override
    public HandleResult execute(CommandContext commandContext) {
        HandleResult result = new HandleResult();
        // A null list gives an empty result, and an empty list does the same by skipping the loop.
        if (caseIds == null) {
            return result;
        }
        for (Long caseId : caseIds) {
            for (TestingPlanEntity plan : TestingPlans.findByCase(caseId)) {
                // Only RuntimeException is caught, per plan, and recorded as "case[id] plan[id]:
                // stack trace" before moving on; an Error still propagates and ends the whole run.
                try {
                    new RunTestingPlanCmd(plan.getId(), republish).execute(commandContext);
                    result.addSuccess();
                } catch (RuntimeException e) {
                    result.addError(String.format("case[%s] plan[%s]: %s", caseId, plan.getId(),
                        WfUtils.getExceptionStacktrace(e)));
                }
            }
        }
        return result;
    }
}
