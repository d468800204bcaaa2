/*
 * Describes one message that a process node sends. It covers when the message fires (sendevt), its
 * message and notify types, a send condition, subject and content, the receiver participants,
 * template and SMS template settings, and a desensitized content. clone builds a deep copy of the
 * condition and receivers. copy rewrites model-key references in the condition, subject and
 * content when a model is duplicated, then hands over to the base copy. getPartialType and
 * getBaseDataType return fixed keys for the IDynamicPartial and IBaseData contracts.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.Expression;
import kd.bos.workflow.engine.impexp.Participant;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class MessageSendModel extends BaseElement implements IDynamicPartial, IBaseData {

    private static final long serialVersionUID = -3136641070719210520L;

    /**
     * 发生事件值：流出节点
     */
    public static final String SENTEVT_OUT = "end";

    /** 类型：待办消息 */
    public static final String MESSAGETYPE_TODO = "todo";
    /** 类型：通知消息 */
    public static final String MESSAGETYPE_NOTIFY = "notify";

    /**
     * 发生事件值：流入节点
     */
    public static final String SENTEVT_IN = "start";

    /**
     * 驳回消息
     */
    public static final String SENTEVT_INREJECT = "reject";

    /**
     * 任务接收消息
     */
    public static final String SENTEVT_INTASKRECEIVED = "taskReceived";

    /**
     * 事件发生点
     */
    private String sendevt;

    /**
     * 消息类型
     */
    private String messagetype;

    /**
     * 消息通知类型
     */
    private String notifytype;

    /**
     * notify
     * 
     */
    private boolean notify = false;
    /**
     * 消息通知条件
     */
    @ConditionRule
    private ConditionalRuleEntity rule;

    /**
     * 消息通知内容
     */
    @Expression
    private String content;

    /**
     * 消息通知主题
     */
    private String notifysubject;
    /**
     * 消息接收参与人
     */
    @Participant
    private List<ParticipantModelEntityImpl> receiver;

    private String templateid;

    /**
     * Starts false, as does notify, and clone carries both over.
     */
    private boolean msgurl = false;

    private String desensContent;

    private String smstplNumber;

    private String smstplVariable;

    public String getDesensContent() {
        return this.desensContent;
    }

    public void setDesensContent(String desensContent) {
        this.desensContent = desensContent;
    }

    /**
     * Copies the message fields onto a new instance, but inherited fields such as id and number
     * are not set here. The rule is cloned through BaseConditionalRuleEntity, so a rule of any
     * other type throws ClassCastException.
     */
    @Override
    public MessageSendModel clone() {
        MessageSendModel clone = new MessageSendModel();
        clone.setSendevt(this.getSendevt());
        clone.setMessagetype(this.getMessagetype());
        clone.setNotifytype(this.getNotifytype());
        clone.setNotify(this.isNotify());
        if (this.getRule() != null) {
            clone.setRule((ConditionalRuleEntity)((BaseConditionalRuleEntity)this.getRule()).clone());
        }
        clone.setContent(this.getContent());
        clone.setNotifysubject(this.getNotifysubject());

        // Receivers are cloned one by one into a new list. A null or empty list leaves the clone's
        // receiver null, so an empty list does not survive cloning.
        if (receiver != null && !receiver.isEmpty()) {
            List<ParticipantModelEntityImpl> target = new ArrayList<>(receiver.size());
            for (ParticipantModelEntityImpl impl : receiver) {
                target.add(impl.clone());
            }
            clone.setReceiver(target);
        }
        clone.setTemplateid(this.getTemplateid());
        clone.setMsgurl(this.isMsgurl());
        clone.setDesensContent(this.getDesensContent());
        clone.setSmstplNumber(this.getSmstplNumber());
        clone.setSmstplVariable(this.getSmstplVariable());
        return clone;
    }

    public boolean isMsgurl() {
        return msgurl;
    }

    public void setMsgurl(boolean msgurl) {
        this.msgurl = msgurl;
    }

    public String getTemplateid() {
        return templateid;
    }

    public void setTemplateid(String templateid) {
        this.templateid = templateid;
    }

    public String getSendevt() {
        return sendevt;
    }

    public void setSendevt(String sendEvt) {
        this.sendevt = sendEvt;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messageType) {
        this.messagetype = messageType;
    }

    public String getNotifytype() {
        return notifytype;
    }

    public void setNotifytype(String notifyType) {
        this.notifytype = notifyType;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public ConditionalRuleEntity getRule() {
        return rule;
    }

    public void setRule(ConditionalRuleEntity rule) {
        this.rule = rule;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return String return the notifysubject
     */
    public String getNotifysubject() {
        return notifysubject;
    }

    /**
     * @param notifySubject the notifysubject to set
     */
    public void setNotifysubject(String notifySubject) {
        this.notifysubject = notifySubject;
    }

    public List<ParticipantModelEntityImpl> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<ParticipantModelEntityImpl> receiver) {
        this.receiver = receiver;
    }

    public String getSmstplNumber() {
        return smstplNumber;
    }

    public void setSmstplNumber(String smstplNumber) {
        this.smstplNumber = smstplNumber;
    }

    public String getSmstplVariable() {
        return smstplVariable;
    }

    public void setSmstplVariable(String smstplVariable) {
        this.smstplVariable = smstplVariable;
    }

    /**
     * Always returns the fixed key receiver, which matches the name of the receiver field.
     */
    @Override
    public String getPartialType() {
        return "receiver";
    }

    /**
     * Always returns the fixed key messageSend.
     */
    @Override
    public String getBaseDataType() {
        return "messageSend";
    }

    /**
     * Edits this element in place before delegating. The rule goes to copyForConditionalRuleEntity
     * with the old and new model keys, and the subject and content are rewritten through
     * getCopyValueForReplace. The result of super.copy is what gets returned.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {

        String oldKey = model.getModelKeyOld();
        String newKey = model.getModelKey();

        super.copyForConditionalRuleEntity(this.getRule(), oldKey, newKey);

        String subject = super.getCopyValueForReplace(getNotifysubject(), oldKey, newKey);
        // Only a result that WfUtils.isNotEmpty accepts replaces the subject, so an empty result
        // keeps the current text. The same check guards the content below.
        if (WfUtils.isNotEmpty(subject)) {
            setNotifysubject(subject);
        }

        String result = super.getCopyValueForReplace(getContent(), oldKey, newKey);
        if (WfUtils.isNotEmpty(result)) {
            setContent(result);
        }
        return super.copy(model);
    }
}
