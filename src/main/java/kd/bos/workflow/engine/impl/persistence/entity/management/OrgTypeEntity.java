/*
 * Read-only view of an organization type: its name, number, owning organization unit id and
 * number, and its entry rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_orgtype.
 */
public interface OrgTypeEntity extends Entity {

    String getName();

    String getNumber();

    List<OrgTypeEntryEntity> getOrgTypeEntryEntities();

    Long getOrgUnit();

    String getOrgUnitNumber();
}
