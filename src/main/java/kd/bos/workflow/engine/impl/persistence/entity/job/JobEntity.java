package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * An asynchronous job of the engine (wf_job).
 */
public interface JobEntity extends AbstractWfJobEntity {

    String getAppNumForSubApp();

    void setAppNumForSubApp(String appNumForSubApp);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    String getOrgViewId();

    void setOrgViewId(String orgViewId);

    ExecutionEntity getExecution();

    /** How a repeated job behaves when its previous run is still going, read from its repeat setting. */
    RepeatJobModel getRepeatJobModel();
}
