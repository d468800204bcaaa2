/*
 * Describes one circulation entry: display text, a participant list, a suggestion expression and a
 * trigger. It reports the fixed keys "circulator" and "circulate" to the partial and base-data
 * interfaces. clone gives the copy its own participant objects but shares the display text object
 * with the source.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impexp.Expression;
import kd.bos.workflow.engine.impexp.Participant;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class Circulate extends BaseElement implements IDynamicPartial, IBaseData {

    private static final long serialVersionUID = 8410928083803280969L;

    // 显示文本
    private ILocaleString showtext;

    /**
     * May be null until set; clone copes with that case by producing an empty list.
     */
    @Participant
    private List<ParticipantModelEntityImpl> participant;
    // 审批意见
    @Expression
    private String suggestion;
    // 抄送时机
    private String trigger;

    /**
     * Copies only the four fields of this class. The clone always gets a non-null participant
     * list, which is empty when this entry's list is null or empty. Participants are cloned one by
     * one, while showtext is assigned by reference and so is shared with the source.
     */
    @Override
    public Circulate clone() {
        Circulate clone = new Circulate();
        clone.setShowtext(this.getShowtext());
        List<ParticipantModelEntityImpl> participantClone = new ArrayList<ParticipantModelEntityImpl>();
        if (this.getParticipant() != null && !this.getParticipant().isEmpty()) {
            for (ParticipantModelEntityImpl participantImpl : this.getParticipant()) {
                participantClone.add(participantImpl.clone());
            }
        }
        clone.setParticipant(participantClone);
        clone.setSuggestion(this.getSuggestion());
        clone.setTrigger(this.getTrigger());
        return clone;
    }

    public ILocaleString getShowtext() {
        return showtext;
    }

    public void setShowtext(ILocaleString showtext) {
        this.showtext = showtext;
    }

    public List<ParticipantModelEntityImpl> getParticipant() {
        return participant;
    }

    public void setParticipant(List<ParticipantModelEntityImpl> sendTobParticipant) {
        this.participant = sendTobParticipant;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    /**
     * Fixed key this element reports to IDynamicPartial.
     */
    @Override
    public String getPartialType() {
        return "circulator";
    }

    /**
     * Fixed key this element reports to IBaseData.
     */
    @Override
    public String getBaseDataType() {
        return "circulate";
    }
}
