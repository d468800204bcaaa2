package kd.bos.workflow.engine.repository;

/**
 * 流程模型
 */
public interface Model {

	Long getId();
}
