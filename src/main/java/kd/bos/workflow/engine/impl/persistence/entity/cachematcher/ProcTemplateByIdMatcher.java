/*
 * Tests a cached process template against a single id parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the template whose id is the parameter.
 */
public class ProcTemplateByIdMatcher implements CachedEntityMatcher<ProcTemplateEntity> {

    @Override
    public boolean isRetained(ProcTemplateEntity entity, Object param) {
        // The entity's id goes first and the raw parameter second; sameValue decides how null or
        // differently typed values compare.
        return CachedEntityMatcher.sameValue(entity.getId(), param);
    }
}
