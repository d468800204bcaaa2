package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job of wf_failedjob: one that could not be run and was set aside.
 */
public interface FailedJobEntity extends AbstractWfJobEntity {
}
