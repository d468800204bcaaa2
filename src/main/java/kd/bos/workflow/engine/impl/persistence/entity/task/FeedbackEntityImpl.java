/*
 * Wraps a wf_feedback record; each setter writes its value into the wrapped dynamic object under a
 * property of the same name. The type offers no getters, so values are read back through the
 * record itself.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_feedback record.
 */
public class FeedbackEntityImpl extends AbstractEntity implements FeedbackEntity {

    public FeedbackEntityImpl() {
    }

    public FeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The type name has to match the one FeedbackEntityManagerImpl gives as its entity name.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_feedback";
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setFeedbackMsg(ILocaleString feedbackMsg) {
        dynamicObject.set("feedbackMsg", feedbackMsg);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }
}
