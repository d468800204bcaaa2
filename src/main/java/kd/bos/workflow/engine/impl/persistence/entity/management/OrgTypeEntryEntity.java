/*
 * One entry row of an organization type, giving an organization's id and number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of OrgTypeEntryEntity.
 */
public interface OrgTypeEntryEntity extends Entity {

    Long getOrgid();

    String getOrgnumber();
}
