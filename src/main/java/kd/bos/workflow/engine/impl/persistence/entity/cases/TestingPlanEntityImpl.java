/*
 * Binds the TestingPlanEntity contract to the wf_testingplan type name; it adds no typed
 * accessors, so the record's fields are reached only through what AbstractEntity offers.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_testingplan record.
 */
public class TestingPlanEntityImpl extends AbstractEntity implements TestingPlanEntity {

    public TestingPlanEntityImpl() {
    }

    /**
     * Wraps a record that was already loaded.
     */
    public TestingPlanEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_testingplan";
    }
}
