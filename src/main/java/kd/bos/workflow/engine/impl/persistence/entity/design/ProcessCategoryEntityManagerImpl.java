/*
 * Keeps process categories in wf_processcagetory and finds, or creates on first use, the category
 * for an application and process type. getOrCreateCategory searches by that pair. When no match
 * exists, it creates a category numbered by the application id, places it under the cloud's
 * category when a cloud id is given, inserts it and returns its id. insertForMigrated writes a
 * category whose id is already fixed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.WfUtils;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessCategoryEntity records.
 */
public class ProcessCategoryEntityManagerImpl extends AbstractEntityManager<ProcessCategoryEntity> implements ProcessCategoryEntityManager {

    public ProcessCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessCategoryEntity> getManagedEntityClass() {
        return ProcessCategoryEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processcagetory";
    }

    /** Stores a category brought over from another system, keeping its id and its parent. */
    public void insertForMigrated(ProcessCategoryEntity entity) {
        // The check uses the entity's own id, so running the migration twice for the same category
        // updates the existing row instead of inserting it again.
        if (exist(entity.getId())) {
            update(entity, false);
        } else {
            // The new row goes to the session's insert directly, not through this manager's insert
            // method.
            getDbSqlSession().insert(entity);
        }
    }

    @Override
    public List<ProcessCategoryEntity> getAllProcessCategoryEntity() {
        return findByQueryFilters(new QFilter[0]);
    }

    @Override
    public Long getOrCreateCategory(String cloudId, String applicationId, String processType) {
        // A match on both applicationId and processType returns the existing id at once, and no
        // other field is checked.
        ProcessCategoryEntity category = findOneByCondition(new QFilter[] {
            new QFilter("applicationId", "=", applicationId), new QFilter("processType", "=", processType)},
            getSelectFields(), null);
        if (category != null) {
            return category.getId();
        }
        category = create();
        category.setApplicationId(applicationId);
        category.setProcessType(processType);
        category.setNumber(applicationId);
        // Without a cloud id the parent is never set and keeps what create() gave it. With one, a
        // missing cloud category gives 0L; for example, cloudId "c1" with no category whose
        // applicationId is "c1" stores parent 0.
        if (WfUtils.isNotEmpty(cloudId)) {
            ProcessCategoryEntity parent = findOneByCondition(new QFilter[] {
                new QFilter("applicationId", "=", cloudId)}, getSelectFields(), null);
            category.setParentId(parent == null ? 0L : parent.getId());
        }
        insert(category);
        // The id is read after insert, so it is the id the new category carries once stored.
        return category.getId();
    }

    @Override
    public ProcessCategoryEntity getProcessCategoryByApplicationId(String applicationId) {
        return findOneByCondition(new QFilter[] {new QFilter("applicationId", "=", applicationId)},
            getSelectFields(), null);
    }
}
