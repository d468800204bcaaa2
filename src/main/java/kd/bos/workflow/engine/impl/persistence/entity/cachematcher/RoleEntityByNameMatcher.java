/*
 * Tests a cached role against a name parameter by exact equality.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the roles whose name is the parameter.
 */
public class RoleEntityByNameMatcher implements CachedEntityMatcher<RoleEntity> {

    @Override
    public boolean isRetained(RoleEntity entity, Object param) {
        // equals is called on the parameter, so a null parameter returns false, and a role whose
        // getName_2 is null matches no parameter.
        return param != null && param.equals(entity.getName_2());
    }
}
