/*
 * Accessors of a process template category: its number, its locale name, its parent category id
 * (Long) and its application id (String).
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_proctemplatecategory.
 */
public interface ProcTemplateCategoryEntity extends Entity {

    String getNumber();

    Long getParentId();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    void setParentId(Long parentId);

    String getApplicationId();

    void setApplicationId(String applicationId);
}
