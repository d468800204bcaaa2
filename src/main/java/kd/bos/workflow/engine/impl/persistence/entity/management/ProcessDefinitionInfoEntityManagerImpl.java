/*
 * Looks up wf_processdefinitioninfo records, each tying a bill entity number and an operation to a
 * process definition id, and folds them into a grouped map or an id set. Both queries go through
 * the inherited findByQueryFilters and collect into a collection made fresh on each call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashSet;
import java.util.HashMap;
import java.util.Set;
import java.util.Map;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessDefinitionInfoEntity records.
 */
public class ProcessDefinitionInfoEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionInfoEntity> implements ProcessDefinitionInfoEntityManager {

    public ProcessDefinitionInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessDefinitionInfoEntity> getManagedEntityClass() {
        return ProcessDefinitionInfoEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processdefinitioninfo";
    }

    @Override
    public Map<String, Set<String>> findAllOperations(Set<String> entityNumbers) {
        Map<String, Set<String>> result = new HashMap<>();
        for (ProcessDefinitionInfoEntity info : findByQueryFilters(new QFilter[] {
            new QFilter("entityNumber", "in", entityNumbers)})) {
            // Groups operations by entity number, and the set drops repeats: records (A, submit),
            // (A, audit), (A, submit) give {A=[submit, audit]}. A requested number with no record
            // gets no key at all.
            result.computeIfAbsent(info.getEntityNumber(), k -> new HashSet<>()).add(info.getOperation());
        }
        return result;
    }

    @Override
    public Set<Long> findProcDefIdsByEntityAndOperation(String entityNumber, String operation) {
        Set<Long> result = new HashSet<>();
        for (ProcessDefinitionInfoEntity info : findByQueryFilters(new QFilter[] {
            new QFilter("entityNumber", "=", entityNumber), new QFilter("operation", "=", operation)})) {
            // Records that share a definition id collapse to one entry, and no match yields an
            // empty set, never null.
            result.add(info.getProcDefId());
        }
        return result;
    }
}
