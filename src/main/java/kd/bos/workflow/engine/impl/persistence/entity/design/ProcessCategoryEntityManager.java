package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.WfUtils;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessCategoryEntity records.
 */
public interface ProcessCategoryEntityManager extends EntityManager<ProcessCategoryEntity> {

    List<ProcessCategoryEntity> getAllProcessCategoryEntity();

    /** The id of the category of the application for the process type, made when missing. */
    Long getOrCreateCategory(String cloudId, String applicationId, String processType);

    ProcessCategoryEntity getProcessCategoryByApplicationId(String applicationId);
}
