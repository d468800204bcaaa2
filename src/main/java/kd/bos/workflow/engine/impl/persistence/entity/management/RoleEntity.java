package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_role.
 */
public interface RoleEntity extends Entity {

    String getEnable();

    Long getManager();

    String getName_2();

    String getNumber();

    Long getOrgUnit();

    String getRoleDimension();

    DynamicObjectCollection getRoleEntry();

    String getRoleType();

    void setRoleEntry(DynamicObjectCollection roleEntry);

    void setUseCount(int useCount);
}
