package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Stores an executable job, whatever its kind (process job, event job, ...), through the entity
 * manager of its own class.
 */
public class ExecuteJobManager {

    protected final ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    protected AbstractEntityManager<Entity> getManager(ExecuteJob job) {
        return processEngineConfiguration.getEntityManagerByEntityClass(((Entity) job).getClass());
    }

    /**
     * Updates the stored job, or inserts it when it is not stored yet.
     */
    public void saveOrUpdate(ExecuteJob job) {
        AbstractEntityManager<Entity> manager = getManager(job);
        if (job.getId() != null && manager.exist(job.getId())) {
            manager.update((Entity) job);
        } else {
            manager.insert((Entity) job);
        }
    }

    /**
     * Process jobs go to the job record table by verified SQL; other jobs have no record table
     * and are saved as entities.
     */
    public void saveOrUpdateByVerifySql(boolean ifWillInsert, ExecuteJob job) {
        if (job instanceof JobEntity) {
            processEngineConfiguration.getJobEntityManager().saveOrUpdateByVerifySql(job, ifWillInsert);
        } else {
            saveOrUpdate(job);
        }
    }

    public void delete(ExecuteJob job) {
        getManager(job).delete((Entity) job);
    }
}
