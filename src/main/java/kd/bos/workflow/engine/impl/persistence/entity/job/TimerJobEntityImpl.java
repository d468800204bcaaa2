/*
 * Wraps a wf_timerjob record; all job properties come from the shared job base class, and the type
 * name is fixed rather than taken from the record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps the job in the wrapped wf_timerjob record.
 */
public class TimerJobEntityImpl extends AbstractWfJobEntityImpl implements TimerJobEntity {

    private static final long serialVersionUID = 1L;

    public TimerJobEntityImpl() {
    }

    public TimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_timerjob";
    }
}
