/*
 * Looks up deployed process definitions and holds a per-manager cache of definition entries. The
 * lookup asks the current command context's definition manager for the latest enabled definition
 * with the key. It throws when none exists, so callers never receive null. The cache is reached
 * only through its getter.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.deploy.DefaultDeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 已发布流程定义的查找与缓存
 */
public class DeploymentManager {

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	protected final DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = new DefaultDeploymentCache<>();

	public DeploymentManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public DeploymentCache<ProcessDefinitionCacheEntry> getProcessDefinitionCache() {
		return processDefinitionCache;
	}

	/**
	 * 按编码找最新启用的流程定义
	 */
	public ProcessDefinition findDeployedLatestProcessDefinitionByKey(String processDefinitionKey) {
		ProcessDefinitionEntity definition = Context.getCommandContext().getProcessDefinitionEntityManager()
				.findLatestEnableProcessDefinitionByKey(processDefinitionKey);
		// An unknown key, or one without an enabled version, ends in a WFEngineException naming
		// the key.
		if (definition == null) {
			throw new WFEngineException("no deployed process definition with key " + processDefinitionKey);
		}
		return definition;
	}
}
