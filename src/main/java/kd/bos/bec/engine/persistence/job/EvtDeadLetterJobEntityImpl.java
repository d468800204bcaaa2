/*
 * Writes the dead letter fields that an event job carries beyond a workflow job straight into the
 * wrapped record, each setter storing its value under a literal field name, and nothing is held in
 * the instance beyond the record.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntityImpl;

/**
 * Keeps a dead event job in the wrapped evt_deadletterjob record.
 */
public class EvtDeadLetterJobEntityImpl extends AbstractWfJobEntityImpl implements EvtDeadLetterJobEntity {

    private static final long serialVersionUID = 1L;

    public EvtDeadLetterJobEntityImpl() {
    }

    public EvtDeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Unlike the event job and abnormal subscription classes, the type name is fixed to
        // evt_deadletterjob and does not follow the wrapped record's type.
        return "evt_deadletterjob";
    }

    @Override
    public void setRootJobId(Long value) {
        dynamicObject.set("rootJobId", value);
    }

    @Override
    public void setAppNumForSubApp(String value) {
        dynamicObject.set("appNumForSubApp", value);
    }

    @Override
    public void setBizKey(String value) {
        dynamicObject.set("bizKey", value);
    }

    @Override
    public void setErrorCode(String value) {
        // The error code, type, solution and stack text are stored exactly as given, with no
        // trimming or length check here.
        dynamicObject.set("errorCode", value);
    }

    @Override
    public void setErrorType(String value) {
        dynamicObject.set("errorType", value);
    }

    @Override
    public void setSolution(String value) {
        dynamicObject.set("solution", value);
    }

    @Override
    public void setExceptionStackMessage(String value) {
        dynamicObject.set("exceptionStackMessage", value);
    }
}
