/*
 * A deployed process definition, exposing only its id and key.
 */
package kd.bos.workflow.engine.repository;

/**
 * 流程定义
 */
public interface ProcessDefinition {

	Long getId();

	String getKey();
}
