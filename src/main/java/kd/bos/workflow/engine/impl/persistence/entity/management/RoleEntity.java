/*
 * Declares the accessors of a wf_role record. The name can be read two ways: getName returns a
 * plain string and getName_2 returns a locale value, and the implementation reads both from the
 * same name property. roleEntry exposes the role's entry rows as a collection.
 */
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

    void setNumber(String number);

    String getName();

    void setName(String name);

    void setRoleDimension(String roleDimension);

    void setOrgUnit(Long orgUnit);

    void setManager(Long manager);

    String getDescription();

    void setDescription(String description);

    void setRoleType(String roleType);
}
