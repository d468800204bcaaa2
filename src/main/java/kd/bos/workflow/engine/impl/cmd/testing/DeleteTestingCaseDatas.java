/*
 * Deletes a testing case's plans together with the process data they produced. The run data of
 * each plan is cleared through DeleteAllTestingPlanRunningDatasCmd, then all plan rows of the case
 * are removed in one filtered delete.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

/**
 * 删除测试用例的数据：各测试方案运行产生的流程数据及测试方案。
 */
public class DeleteTestingCaseDatas implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long testingCaseId;

    public DeleteTestingCaseDatas(Long testingCaseId) {
        this.testingCaseId = testingCaseId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        for (TestingPlanEntity plan : TestingPlans.findByCase(testingCaseId)) {
            new DeleteAllTestingPlanRunningDatasCmd(plan.getId()).execute(commandContext);
        }
        // Plan rows must be deleted last: the loop above finds plans through findByCase, which
        // would return nothing once the rows were gone, leaving their run data behind.
        DeleteServiceHelper.delete(TestingPlans.ENTITY, new QFilter[] { new QFilter("testingcaseid", "=", testingCaseId) });
        return null;
    }
}
