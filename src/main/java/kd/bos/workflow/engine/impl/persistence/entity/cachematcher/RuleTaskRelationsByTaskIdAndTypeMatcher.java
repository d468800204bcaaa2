package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the relations of the task and type in the parameter map, for any of its users.
 */
public class RuleTaskRelationsByTaskIdAndTypeMatcher implements CachedEntityMatcher<RuleTaskRelationEntity> {

    @Override
    public boolean isRetained(RuleTaskRelationEntity entity, Object param) {
        return param instanceof Map && CachedEntityMatcher.propertiesMatch(entity, (Map<?, ?>) param);
    }
}
