/*
 * Accessors for a key auditor record: its number, localized name and description, organization
 * unit id, and the collection of key audit rows. The name is read as a String but written as an
 * ILocaleString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_keyauditor.
 */
public interface KeyAuditorEntity extends Entity {

    DynamicObjectCollection getKeyAudit();

    String getName();

    String getNumber();

    Long getOrgUnit();

    void setNumber(String number);

    void setName(ILocaleString name);

    void setOrgUnit(Long orgUnit);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    void setKeyAudit(DynamicObjectCollection keyAudit);
}
