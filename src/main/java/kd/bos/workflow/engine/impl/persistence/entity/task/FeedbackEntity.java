/*
 * A wf_feedback record that can be given a business key, a localized feedback message and a
 * process instance id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_feedback.
 */
public interface FeedbackEntity extends Entity {

    void setBusinessKey(String businessKey);

    void setFeedbackMsg(ILocaleString feedbackMsg);

    void setProcessInstanceId(Long processInstanceId);
}
