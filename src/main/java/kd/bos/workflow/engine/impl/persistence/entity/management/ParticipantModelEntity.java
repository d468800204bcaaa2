/*
 * Contract for a participant model record. It describes how participants are picked: by type and
 * value, by relations to a reference person or organization, by reporting line, by role, or
 * through a conditional rule and expression. It also holds display values and the owning process
 * definition id. Collaboration params, the conditional rule object and extension attributes belong
 * to it too.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_participantmodel.
 */
public interface ParticipantModelEntity extends Entity {

    String getBusinessOrgField();

    List<CollaborationParam> getCollaborationParams();

    /**
     * The rule's id is kept in the record, while getCondrule returns a rule object that is held
     * separately.
     */
    Long getCondRuleId();

    String getConditionExpression();

    ConditionalRuleEntity getCondrule();

    Boolean getDefaultCondition();

    /**
     * Returns the description as a plain string, not as a localized value.
     */
    String getDescription_2();

    String getDimensionField();

    String getOrgRelation();

    String getPersonRelation();

    Long getProcdefId();

    String getReferenceOrg();

    String getReferenceOrgShowValue();

    String getReferencePerson();

    String getReferencePersonShowValue();

    String getRelationType();

    String getReportTo();

    String getReportType();

    Long getRoleId();

    String getShowValue();

    /**
     * Returns a primitive int, so there is no null case for source.
     */
    int getSource();

    String getType();

    String getValue();

    void setAttributes(Map<String,List<ExtensionAttribute>> attributes);

    void setBusinessOrgField(String businessOrgField);

    void setConditionExpression(String conditionExpression);

    void setCondrule(ConditionalRuleEntity condrule);

    /**
     * No getter for the organization unit id exists on this interface, and getOrgRelation has no
     * setter here.
     */
    void setOrgUnitId(Long orgUnitId);

    void setPersonRelation(String personRelation);

    void setReferenceOrg(String referenceOrg);

    void setReferenceOrgShowValue(String referenceOrgShowValue);

    void setReferencePerson(String referencePerson);

    void setReferencePersonShowValue(String referencePersonShowValue);

    void setRelationType(String relationType);

    void setReportTo(String reportTo);

    void setReportType(String reportType);

    void setRoleId(Long roleId);

    void setShowValue(String showValue);

    void setType(String type);

    void setValue(String value);
}
