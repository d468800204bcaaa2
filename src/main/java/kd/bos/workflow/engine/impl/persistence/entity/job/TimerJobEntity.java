package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job of wf_timerjob: waiting for its due date.
 */
public interface TimerJobEntity extends AbstractWfJobEntity {
}
