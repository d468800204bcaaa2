/*
 * Exposes the workflow engine's services through one object built from an engine configuration.
 * The task, runtime, repository and history getters ask the configuration on every call, so they
 * return whatever the configuration holds at that moment. Only the management service is built
 * here, once, in the constructor. Closing the engine only clears the configuration's dynamic model
 * config cache.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 流程引擎：对外提供各个服务
 */
public class ProcessEngineImpl implements ProcessEngine {

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	protected final String name;
	protected final ManagementService managementService;

	public ProcessEngineImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
		// The name is copied at construction, so a later change to the configuration's name is not
		// seen by getName.
		this.name = processEngineConfiguration.getProcessEngineName();
		this.managementService = new ManagementServiceImpl(processEngineConfiguration);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	@Override
	public TaskService getTaskService() {
		return processEngineConfiguration.getTaskService();
	}

	@Override
	public RuntimeService getRuntimeService() {
		return processEngineConfiguration.getRuntimeService();
	}

	@Override
	public RepositoryService getRepositoryService() {
		return processEngineConfiguration.getRepositoryService();
	}

	@Override
	public HistoryService getHistoryService() {
		return processEngineConfiguration.getHistoryService();
	}

	@Override
	public ManagementService getManagementService() {
		return managementService;
	}

	@Override
	public void close() {
		// Only this cache is cleared; the configuration and its services are left as they are.
		processEngineConfiguration.getDynModelConfigCache().clear();
	}
}
