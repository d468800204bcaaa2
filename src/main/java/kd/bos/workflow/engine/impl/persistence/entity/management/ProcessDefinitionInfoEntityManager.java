package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashSet;
import java.util.HashMap;
import java.util.Set;
import java.util.Map;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessDefinitionInfoEntity records.
 */
public interface ProcessDefinitionInfoEntityManager extends EntityManager<ProcessDefinitionInfoEntity> {

    /** For each entity, the operations that start a process, of the entities given. */
    Map<String, Set<String>> findAllOperations(Set<String> entityNumbers);

    Set<Long> findProcDefIdsByEntityAndOperation(String entityNumber, String operation);
}
