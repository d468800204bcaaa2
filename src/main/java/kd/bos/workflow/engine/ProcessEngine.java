package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;

/**
 * 流程引擎: hands out the engine's services and its configuration.
 */
public interface ProcessEngine {

    String getName();

    ProcessEngineConfigurationImpl getProcessEngineConfiguration();

    TaskService getTaskService();

    RuntimeService getRuntimeService();

    RepositoryService getRepositoryService();

    HistoryService getHistoryService();

    ManagementService getManagementService();

    void close();

    /**
     * A service by its type: one of the engine's own services, else the one implementation of that
     * type, made once.
     */
    default <T> T getService(Class<T> clazz) {
        for (Object service : new Object[]{getTaskService(), getRuntimeService(), getRepositoryService(),
                getHistoryService(), getManagementService()}) {
            if (clazz.isInstance(service)) {
                return clazz.cast(service);
            }
        }
        return ProcessEngines.getImplementation(clazz);
    }

    /**
     * A job manager by its type: the engine's own, else the one implementation of that type.
     */
    default <T> T getJobManager(Class<T> clazz) {
        JobManager jobManager = getProcessEngineConfiguration().getJobManager();
        return clazz.isInstance(jobManager) ? clazz.cast(jobManager) : ProcessEngines.getImplementation(clazz);
    }
}
