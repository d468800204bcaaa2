/*
 * Tests a cached process template against a parameter meant to hold several ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the templates whose ids are in the parameter collection.
 */
public class ProcTemplatesByIdsMatcher implements CachedEntityMatcher<ProcTemplateEntity> {

    @Override
    public boolean isRetained(ProcTemplateEntity entity, Object param) {
        // The id is named by the literal property "id", and the raw parameter is handed to
        // propertyMatches without any type check here.
        return CachedEntityMatcher.propertyMatches(entity, "id", param);
    }
}
