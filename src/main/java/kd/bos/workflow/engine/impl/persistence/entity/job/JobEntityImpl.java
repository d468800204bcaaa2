/*
 * Wraps a job record and reads or writes each job property as a named field of that record.
 * getDynObjTypeName picks the record type: a name given to the constructor wins, then the wrapped
 * record's own type, then wf_job when nothing is wrapped yet. getExecution fetches the owning
 * execution through the execution manager from Context's engine configuration at call time.
 * getRepeatJobModel parses the repeat setting as JSON only when it looks like an object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

/**
 * A job kept in the wrapped record of wf_job, or of the job entity named at creation.
 */
public class JobEntityImpl extends AbstractWfJobEntityImpl implements JobEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Type name given at construction; when set, it overrides the wrapped record's type in
     * getDynObjTypeName.
     */
    private String dynObjTypeName;

    public JobEntityImpl() {
    }

    public JobEntityImpl(String dynObjTypeName) {
        // Stored before initDynamicObject runs, because the initialisation reads it back through
        // getDynObjTypeName.
        this.dynObjTypeName = dynObjTypeName;
        initDynamicObject(getDynObjTypeName());
    }

    public JobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        if (WfUtils.isNotEmpty(dynObjTypeName)) {
            return dynObjTypeName;
        }
        // With no stored name, a wrapped record supplies its own type; an entity from the
        // no-argument constructor with no record yet falls back to wf_job.
        return dynamicObject != null ? super.getDynObjTypeName() : "wf_job";
    }

    @Override
    public String getAppNumForSubApp() {
        return dynamicObject.getString("appNumForSubApp");
    }

    @Override
    public void setAppNumForSubApp(String value) {
        dynamicObject.set("appNumForSubApp", value);
    }

    @Override
    public Long getRootJobId() {
        return normalizeId(dynamicObject.getLong("rootJobId"));
    }

    @Override
    public void setRootJobId(Long value) {
        dynamicObject.set("rootJobId", value);
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgUnitId"));
    }

    @Override
    public void setOrgUnitId(Long value) {
        dynamicObject.set("orgUnitId", value);
    }

    @Override
    public String getOrgViewId() {
        return dynamicObject.getString("orgViewId");
    }

    @Override
    public void setOrgViewId(String value) {
        dynamicObject.set("orgViewId", value);
    }

    @Override
    public ExecutionEntity getExecution() {
        Long executionId = getExecutionId();
        // A job with no execution id makes no lookup and gives null.
        return executionId == null ? null
            : Context.getProcessEngineConfiguration().getEntityManager(ExecutionEntityManager.class).findById(executionId);
    }

    @Override
    public RepeatJobModel getRepeatJobModel() {
        String repeat = getRepeat();
        // A repeat value such as "  {...}" (leading spaces are trimmed for the check) is parsed
        // into the model; an empty value, or text not starting with a brace, gives null instead of
        // reaching the parser.
        return WfUtils.isEmpty(repeat) || !repeat.trim().startsWith("{") ? null
            : JSON.parseObject(repeat, RepeatJobModel.class);
    }
}
