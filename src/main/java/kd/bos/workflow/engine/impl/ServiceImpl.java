/*
 * Base for engine services: keeps the engine configuration and the command executor that service
 * methods run their commands through.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * 服务基类：持有引擎配置与命令执行器，服务方法通过命令执行器执行命令
 */
public class ServiceImpl {

	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	protected CommandExecutor commandExecutor;

	public ServiceImpl() {
	}

	public ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
		// A null configuration is allowed, as with the no-argument constructor; the executor then
		// stays null until setCommandExecutor is called.
		if (processEngineConfiguration != null) {
			// The executor is read once here, so if the configuration later holds another
			// executor, this service keeps the old one unless setCommandExecutor is called.
			this.commandExecutor = processEngineConfiguration.getCommandExecutor();
		}
	}

	public CommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

	public void setCommandExecutor(CommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}
}
