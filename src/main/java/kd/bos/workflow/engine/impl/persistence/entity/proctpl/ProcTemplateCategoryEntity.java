package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_proctemplatecategory.
 */
public interface ProcTemplateCategoryEntity extends Entity {

    String getNumber();

    Long getParentId();
}
