/*
 * Declares the per-process-instance operations on pre-computation records: reading the highest
 * stored version, marking the valid records invalid, checking for a valid one, and deleting them
 * all.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds PreComputorInstanceEntity records.
 */
public interface PreComputorInstanceEntityManager extends EntityManager<PreComputorInstanceEntity> {

    int getMaxVersion(Long processInstanceId);

    void invalidInstanceByProcInstId(Long processInstanceId);

    boolean existValidInstanceByProcInstId(Long processInstanceId);

    void deleteInstanceByProcInstId(Long processInstanceId);
}
