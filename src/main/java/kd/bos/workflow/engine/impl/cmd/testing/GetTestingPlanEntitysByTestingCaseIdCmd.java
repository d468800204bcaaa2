/*
 * Lists the testing plans whose testingcaseid equals the given case id, each wrapped as a
 * TestingPlanEntity by TestingPlans.findByCase. The command context is not used; the lookup goes
 * straight through the business data service.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

/**
 * 测试用例下的测试方案。
 */
public class GetTestingPlanEntitysByTestingCaseIdCmd implements Command<List<TestingPlanEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long testingCaseId;

    public GetTestingPlanEntitysByTestingCaseIdCmd(Long testingCaseId) {
        this.testingCaseId = testingCaseId;
    }

    @Override
    public List<TestingPlanEntity> execute(CommandContext commandContext) {
        return TestingPlans.findByCase(testingCaseId);
    }
}
