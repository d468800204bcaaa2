package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_testingplan.
 */
public interface TestingPlanEntity extends Entity {


}
