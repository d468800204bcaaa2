package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the definitions of the model and version named in the parameter map.
 */
public class ProcDefByModelIdAndVersionMatcher implements CachedEntityMatcher<ProcessDefinitionEntity> {

    @Override
    public boolean isRetained(ProcessDefinitionEntity entity, Object param) {
        return param instanceof Map && CachedEntityMatcher.propertiesMatch(entity, (Map<?, ?>) param);
    }
}
