/*
 * Models a broadcast node: besides the entity and business event fields it inherits, it holds an
 * event id and two lists of message models, in and out. Cloning builds a fresh task and copies the
 * inherited values, the entity and event fields and cloned message lists into it. Copying for a
 * new model key hands both message lists to copyForMessage, with the old and new keys, before the
 * inherited copy runs.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * A node that broadcasts a business event of its entity and goes on.
 */
public class BroadcastTask extends EventSupportTask implements IMessageSupport {

    private static final long serialVersionUID = -6917012932356806254L;

    private Long eventId;
    private List<MessageSendModel> inMsg;
    private List<MessageSendModel> outMsg;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    @Override
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    @Override
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    @Override
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    @Override
    public BroadcastTask clone() {
        BroadcastTask clone = new BroadcastTask();
        clone.setValues(this);
        return clone;
    }

    /**
     * Copies each field from otherElement. A message list is replaced by a clone only when it is
     * non-empty, so a null or empty source list leaves this task's list untouched, which is null
     * for a task fresh from clone.
     */
    public void setValues(BroadcastTask otherElement) {
        super.setValues(otherElement);
        setEntityId(otherElement.getEntityId());
        setEntityName(otherElement.getEntityName());
        setEventId(otherElement.getEventId());
        cloneEventParams(otherElement);
        if (otherElement.getInMsg() != null && !otherElement.getInMsg().isEmpty()) {
            setInMsg(BpmnModelUtil.getClonedMessageModel(otherElement.getInMsg()));
        }
        if (otherElement.getOutMsg() != null && !otherElement.getOutMsg().isEmpty()) {
            setOutMsg(BpmnModelUtil.getClonedMessageModel(otherElement.getOutMsg()));
        }
    }

    @Override
    public BaseElement copy(DuplicateModel model) {
        // The messages are handed over with the keys from the DuplicateModel before super.copy
        // produces the returned element.
        copyForMessage(getInMsg(), model.getModelKeyOld(), model.getModelKey());
        copyForMessage(getOutMsg(), model.getModelKeyOld(), model.getModelKey());
        return super.copy(model);
    }
}
