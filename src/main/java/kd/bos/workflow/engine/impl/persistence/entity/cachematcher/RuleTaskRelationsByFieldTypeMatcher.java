package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the relations whose task, user, rule, type and mark are those in the parameter map.
 */
public class RuleTaskRelationsByFieldTypeMatcher implements CachedEntityMatcher<RuleTaskRelationEntity> {

    @Override
    public boolean isRetained(RuleTaskRelationEntity entity, Object param) {
        return param instanceof Map && CachedEntityMatcher.propertiesMatch(entity, (Map<?, ?>) param);
    }
}
