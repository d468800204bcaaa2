/*
 * Collects what a deployment needs through chained calls: named resources with their model ids, a
 * name, properties and activation settings. deploy hands the builder itself to
 * RepositoryServiceImpl.deploy, which reads this state back through the getters. The getters
 * return the live maps, not copies.
 */
package kd.bos.workflow.engine.impl.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * 发布构建器：按资源名收集模型资源，由仓库服务执行发布
 */
public class DeploymentBuilderImpl implements DeploymentBuilder {

	protected final transient RepositoryServiceImpl repositoryService;
	/**
	 * Insertion-ordered, and kept paired with resourceModelIds under the same resource name.
	 */
	protected final Map<String, ResourceEntity> resources = new LinkedHashMap<>();
	protected final Map<String, Long> resourceModelIds = new LinkedHashMap<>();
	/**
	 * No builder method writes this map; it is filled only through the map returned by
	 * getDeploymentProperties.
	 */
	protected final Map<String, Object> deploymentProperties = new HashMap<>();
	protected String name;
	protected boolean activateProcessDefinitions;
	protected Date processDefinitionsActivationDate;

	public DeploymentBuilderImpl(RepositoryServiceImpl repositoryService) {
		this.repositoryService = repositoryService;
	}

	@Override
	public DeploymentBuilder addString(String resourceName, Long modelId, ResourceEntity resource) {
		// Adding a name again replaces both the resource and the model id but keeps the name's
		// first position in both maps. A null modelId is stored as given.
		resources.put(resourceName, resource);
		resourceModelIds.put(resourceName, modelId);
		return this;
	}

	@Override
	public DeploymentBuilder name(String name) {
		this.name = name;
		return this;
	}

	@Override
	public DeploymentBuilder activateProcessDefinitions() {
		this.activateProcessDefinitions = true;
		// Clears any date set by an earlier activateProcessDefinitionsOn call, so the last
		// activation call made wins.
		this.processDefinitionsActivationDate = null;
		return this;
	}

	@Override
	public DeploymentBuilder activateProcessDefinitionsOn(Date date) {
		this.activateProcessDefinitions = true;
		this.processDefinitionsActivationDate = date;
		return this;
	}

	@Override
	public Deployment deploy() {
		return repositoryService.deploy(this);
	}

	public String getName() {
		return name;
	}

	public Map<String, ResourceEntity> getResources() {
		return resources;
	}

	public Map<String, Long> getResourceModelIds() {
		return resourceModelIds;
	}

	public Map<String, Object> getDeploymentProperties() {
		return deploymentProperties;
	}

	public boolean isActivateProcessDefinitions() {
		return activateProcessDefinitions;
	}

	public Date getProcessDefinitionsActivationDate() {
		return processDefinitionsActivationDate;
	}
}
