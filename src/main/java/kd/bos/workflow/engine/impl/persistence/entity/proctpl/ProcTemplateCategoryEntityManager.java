package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcTemplateCategoryEntity records.
 */
public interface ProcTemplateCategoryEntityManager extends EntityManager<ProcTemplateCategoryEntity> {

    /** A category with the values of the given record (an exported one), not yet stored. */
    ProcTemplateCategoryEntity createProcTemplateCategory(DynamicObject category);
}
