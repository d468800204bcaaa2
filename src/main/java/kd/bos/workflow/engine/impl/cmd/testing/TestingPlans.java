/*
 * Gathers the testing plan row access used by the testing commands: listing the plans of a case,
 * loading one row and saving a new one, with listed and saved rows wrapped in
 * TestingPlanEntityImpl.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityImpl;

/**
 * Reads and writes the testing plans (wf_testingplan) of the testing commands.
 */
final class TestingPlans {

    static final String ENTITY = "wf_testingplan";

    private TestingPlans() {
    }

    /**
     * Builds a new list on each call, so callers may change it without touching other results.
     */
    static List<TestingPlanEntity> findByCase(Long testingCaseId) {
        List<TestingPlanEntity> plans = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY, null,
            new QFilter[] { new QFilter("testingcaseid", "=", testingCaseId) })) {
            plans.add(new TestingPlanEntityImpl(obj));
        }
        return plans;
    }

    static DynamicObject load(Long planId) {
        // Returns the raw row rather than an entity; RunTestingPlanCmd reads procdefid, variables
        // and businesskey straight from it.
        return BusinessDataServiceHelper.loadSingle(planId, ENTITY);
    }

    static TestingPlanEntity save(DynamicObject plan) {
        // The entity wraps the very object that was saved.
        SaveServiceHelper.save(new DynamicObject[] { plan });
        return new TestingPlanEntityImpl(plan);
    }
}
