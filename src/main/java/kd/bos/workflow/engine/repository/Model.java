/*
 * A process model's id, key, category, version, deployment, parent process and resource flags. The
 * category is read with getCategory_2 but written with setCategory.
 */
package kd.bos.workflow.engine.repository;

/**
 * 流程模型
 */
public interface Model {

	Long getId();

	void setName(String name);

	String getKey();

	void setKey(String key);

	Long getCategory_2();

	void setCategory(Long categoryId);

	String getVersion();

	void setVersion(String version);

	Long getDeploymentId();

	void setDeploymentId(Long deploymentId);

	boolean hasBPMNXMLID();

	boolean hasPNGID();

	Long getParentprocid();

	void setParentprocid(Long parentProcId);
}
