/*
 * Manager contract for AdministratorEntity records, with one extra lookup that takes a process
 * definition id and returns a set of Long values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.util.Set;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds AdministratorEntity records.
 */
public interface AdministratorEntityManager extends EntityManager<AdministratorEntity> {

    Set<Long> findAdminsByProcessDefinitionId(Long id);
}
