/*
 * Configures automatic coordination for a node: a localized display text, the list of coordinating
 * participants and a submission opinion expression. It reports itself as partial type
 * "coordinator" and base-data type "autoCoordinate". clone gives the copy its own participant list
 * of cloned entries but shares the display-text object.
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

/**
 * 自动协办节点
 */
public class AutoCoordinate extends BaseElement implements IDynamicPartial, IBaseData {

    private static final long serialVersionUID = 1L;

    private ILocaleString showtext;

    @Participant
    private List<ParticipantModelEntityImpl> participant;//协办人员

    @Expression
    private String suggestion;//单据提交处理意见

    public ILocaleString getShowtext() {

        return showtext;
    }

    public void setShowtext(ILocaleString showtext) {

        this.showtext = showtext;
    }

    public List<ParticipantModelEntityImpl> getParticipant() {

        return participant;
    }

    public void setParticipant(List<ParticipantModelEntityImpl> participant) {

        this.participant = participant;
    }

    public String getSuggestion() {

        return suggestion;
    }

    public void setSuggestion(String suggestion) {

        this.suggestion = suggestion;
    }

    @Override
    public BaseElement clone() {

        AutoCoordinate clone = new AutoCoordinate();
        // The localized text object is shared by reference, not cloned.
        clone.setShowtext(getShowtext());

        List<ParticipantModelEntityImpl> participantClone = new ArrayList<ParticipantModelEntityImpl>();
        if (getParticipant() != null && !getParticipant().isEmpty()) {
            for (ParticipantModelEntityImpl participantImpl : getParticipant()) {
                participantClone.add(participantImpl.clone());
            }
        }
        clone.setParticipant(participantClone);
        clone.setSuggestion(getSuggestion());
        return clone;
    }

    @Override
    public String getPartialType() {

        return "coordinator";
    }

    @Override
    public String getBaseDataType() {

        return "autoCoordinate";
    }

}
