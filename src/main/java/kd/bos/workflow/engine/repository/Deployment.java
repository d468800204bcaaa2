/*
 * A finished deployment, of which only its id is exposed.
 */
package kd.bos.workflow.engine.repository;

/**
 * 一次发布
 */
public interface Deployment {

	Long getId();
}
