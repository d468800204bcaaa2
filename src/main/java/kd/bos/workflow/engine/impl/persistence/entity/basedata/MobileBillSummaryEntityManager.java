/*
 * Declares the entity manager type for MobileBillSummaryEntity, adding nothing to EntityManager's
 * generic contract.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface MobileBillSummaryEntityManager extends EntityManager<MobileBillSummaryEntity> {}
