/*
 * Workflow task model that holds a list of messages to send, the id, name and number of the entity
 * it is bound to, and a map of extension attribute groups. clone() makes a new instance and fills
 * it through setValues, which first copies the parent task values, then clones each message model
 * into a fresh list and copies the three entity fields. copy(DuplicateModel) runs copy on every
 * message model before handing over to the parent's copy. cleanPluginAndScriptInfo swaps the
 * message list for the one BpmnModelUtil returns after removing plugin settings.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 通知服务
 */
public class NotifyTask extends Task implements IEntitySupport, IPluginSupport {
    private static final long serialVersionUID = -3412549907545464958L;

    /**
     * Messages this task sends; it can be null until a setter runs, but after setValues it is
     * always a non-null list.
     */
    private List<MessageSendModel> inMsg;

    protected String entityId;

    protected String entityName;

    protected String entityNumber;

    private Map<String, ExtendAttributeGroup> extAttrGroup; // 扩展属性组

    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public NotifyTask clone() {
        NotifyTask clone = new NotifyTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(NotifyTask otherElement) {
        super.setValues(otherElement);
        // A new list is made even when the source has no messages, so the copy gets an empty list
        // rather than null. Changes to the copy's list never reach the source.
        inMsg = new ArrayList<MessageSendModel>(3);
        if (otherElement.getInMsg() != null && !otherElement.getInMsg().isEmpty()) {
            for (MessageSendModel sendModel : otherElement.getInMsg()) {
                // Each message is cloned, so editing a message on the copy leaves the original
                // task's message unchanged.
                inMsg.add(sendModel.clone());
            }
        }
        setEntityId(otherElement.getEntityId());
        setEntityName(otherElement.getEntityName());
        setEntityNumber(otherElement.getEntityNumber());
    }

    @Override
    public String getEntityId() {
        return this.entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String getEntityName() {
        return this.entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String getEntityNumber() {
        return this.entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, ExtendAttributeGroup> getExtAttrGroup() {
        return extAttrGroup;
    }

    public void setExtAttrGroup(Map<String, ExtendAttributeGroup> extAttrGroup) {
        this.extAttrGroup = extAttrGroup;
    }

    @Override
    public BaseElement copy(DuplicateModel model) {
        // The messages are updated in place for the duplicate model before the parent copy runs; a
        // null or empty list is skipped.
        copyInMsgs(model);
        return super.copy(model);
    }

    private void copyInMsgs(DuplicateModel model) {
        List<MessageSendModel> inMsgs = getInMsg();
        if (inMsgs == null || inMsgs.isEmpty())
            return;
        for (MessageSendModel msg : inMsgs) {
            msg.copy(model);
        }
    }

	@Override
	public void cleanPluginAndScriptInfo() {
		// Whatever list the utility returns becomes the task's message list.
		this.setInMsg(BpmnModelUtil.removePluginForMessageSendModel(getInMsg()));
	}
}
