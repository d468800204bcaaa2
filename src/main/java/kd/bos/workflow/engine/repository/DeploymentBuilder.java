/*
 * Each configuring method returns a builder, so resources, name and activation can be chained
 * before deploy() returns the resulting Deployment.
 */
package kd.bos.workflow.engine.repository;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 发布构建器：收集要发布的模型资源，设置名称与激活方式后发布
 */
public interface DeploymentBuilder {

	DeploymentBuilder addString(String resourceName, Long modelId, ResourceEntity resource);

	DeploymentBuilder name(String name);

	DeploymentBuilder activateProcessDefinitions();

	DeploymentBuilder activateProcessDefinitionsOn(Date date);

	Deployment deploy();
}
