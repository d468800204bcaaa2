/*
 * Declares the accessors of a to-do group record: a localized name, a Long group number and a rule
 * string, each both readable and writable.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_tohandlegroup.
 */
public interface TaskToDoGroupEntity extends Entity {



    ILocaleString getName();

    void setName(ILocaleString name);

    Long getGroupNumber();

    void setGroupNumber(Long groupNumber);

    String getRule();

    void setRule(String rule);
}
