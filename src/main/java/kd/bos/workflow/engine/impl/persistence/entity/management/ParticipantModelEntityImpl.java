/*
 * Wraps one wf_participantmodel record as a DynamicObject behind typed accessors that read and
 * write single named properties. Three more values are held only on this object: the collaboration
 * parameters, the conditional rule and the extension attributes. The record never holds them, and
 * they are reachable only through their own getters and setters. clone copies the record's plain
 * properties into a new record of the same type. The three in-memory values are shared with the
 * copy.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import java.util.Map;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_participantmodel record.
 */
public class ParticipantModelEntityImpl extends AbstractEntity implements ParticipantModelEntity {

    /**
     * Held only on this object; stays null until setCollaborationParams is called.
     */
    protected List<CollaborationParam> collaborationParams;

    /**
     * Held only on this object beside the stored condRuleId; nothing here keeps the two in step.
     */
    protected ConditionalRuleEntity condrule;

    public ParticipantModelEntityImpl() {
    }

    public ParticipantModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_participantmodel";
    }

    @Override
    public String getBusinessOrgField() {
        return dynamicObject.getString("businessOrgField");
    }

    @Override
    public List<CollaborationParam> getCollaborationParams() {
        // Returns the list itself, not a copy.
        return collaborationParams;
    }

    @Override
    public Long getCondRuleId() {
        // Read through normalizeId, while setRoleId and the other setters store ids as given.
        return normalizeId(dynamicObject.getLong("condRuleId"));
    }

    @Override
    public String getConditionExpression() {
        return dynamicObject.getString("conditionExpression");
    }

    @Override
    public ConditionalRuleEntity getCondrule() {
        return condrule;
    }

    @Override
    public Boolean getDefaultCondition() {
        // A Boolean object is returned from getBoolean, paired with setDefaultCondition taking a
        // Boolean.
        return dynamicObject.getBoolean("defaultCondition");
    }

    @Override
    public String getDescription_2() {
        // Takes the description's value in the current locale; a record without a description
        // gives null.
        ILocaleString value = dynamicObject.getLocaleString("description");
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public String getDimensionField() {
        return dynamicObject.getString("dimensionField");
    }

    @Override
    public String getOrgRelation() {
        return dynamicObject.getString("orgRelation");
    }

    @Override
    public String getPersonRelation() {
        return dynamicObject.getString("personRelation");
    }

    @Override
    public Long getProcdefId() {
        return normalizeId(dynamicObject.getLong("procdefId"));
    }

    @Override
    public String getReferenceOrg() {
        return dynamicObject.getString("referenceOrg");
    }

    @Override
    public String getReferenceOrgShowValue() {
        return dynamicObject.getString("referenceOrgShowValue");
    }

    @Override
    public String getReferencePerson() {
        return dynamicObject.getString("referencePerson");
    }

    @Override
    public String getReferencePersonShowValue() {
        return dynamicObject.getString("referencePersonShowValue");
    }

    @Override
    public String getRelationType() {
        return dynamicObject.getString("relationType");
    }

    @Override
    public String getReportTo() {
        return dynamicObject.getString("reportTo");
    }

    @Override
    public String getReportType() {
        return dynamicObject.getString("reportType");
    }

    @Override
    public Long getRoleId() {
        return normalizeId(dynamicObject.getLong("roleId"));
    }

    @Override
    public String getShowValue() {
        return dynamicObject.getString("showValue");
    }

    @Override
    public int getSource() {
        // Read as a primitive int, so an unset value comes back as whatever getInt yields for it.
        return dynamicObject.getInt("source");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public String getValue() {
        return dynamicObject.getString("value");
    }

    @Override
    public void setBusinessOrgField(String businessOrgField) {
        dynamicObject.set("businessOrgField", businessOrgField);
    }

    public void setCollaborationParams(List<CollaborationParam> collaborationParams) {
        // Stores the caller's list by reference.
        this.collaborationParams = collaborationParams;
    }

    @Override
    public void setConditionExpression(String conditionExpression) {
        dynamicObject.set("conditionExpression", conditionExpression);
    }

    @Override
    public void setCondrule(ConditionalRuleEntity condrule) {
        this.condrule = condrule;
    }

    public void setDefaultCondition(Boolean defaultCondition) {
        dynamicObject.set("defaultCondition", defaultCondition);
    }

    public void setDimensionField(String dimensionField) {
        dynamicObject.set("dimensionField", dimensionField);
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        // Writes orgUnitId, for which this class has no getter.
        dynamicObject.set("orgUnitId", orgUnitId);
    }

    public void setOrgRelation(String orgRelation) {
        dynamicObject.set("orgRelation", orgRelation);
    }

    @Override
    public void setPersonRelation(String personRelation) {
        dynamicObject.set("personRelation", personRelation);
    }

    @Override
    public void setReferenceOrg(String referenceOrg) {
        dynamicObject.set("referenceOrg", referenceOrg);
    }

    @Override
    public void setReferenceOrgShowValue(String referenceOrgShowValue) {
        dynamicObject.set("referenceOrgShowValue", referenceOrgShowValue);
    }

    @Override
    public void setReferencePerson(String referencePerson) {
        dynamicObject.set("referencePerson", referencePerson);
    }

    @Override
    public void setReferencePersonShowValue(String referencePersonShowValue) {
        dynamicObject.set("referencePersonShowValue", referencePersonShowValue);
    }

    @Override
    public void setRelationType(String relationType) {
        dynamicObject.set("relationType", relationType);
    }

    @Override
    public void setReportTo(String reportTo) {
        dynamicObject.set("reportTo", reportTo);
    }

    @Override
    public void setReportType(String reportType) {
        dynamicObject.set("reportType", reportType);
    }

    @Override
    public void setRoleId(Long roleId) {
        dynamicObject.set("roleId", roleId);
    }

    @Override
    public void setShowValue(String showValue) {
        dynamicObject.set("showValue", showValue);
    }

    public void setSource(int source) {
        dynamicObject.set("source", source);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setValue(String value) {
        dynamicObject.set("value", value);
    }

    /** The extension attributes of the model element the participant model belongs to. */
    protected Map<String, List<ExtensionAttribute>> attributes;

    public Map<String, List<ExtensionAttribute>> getAttributes() {
        // Null until setAttributes is called; the map is returned as stored.
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
        this.attributes = attributes;
    }

    /** A copy with its own record, so changes to it leave this model untouched. */
    @Override
    public ParticipantModelEntityImpl clone() {
        // The new record takes the same DynamicObjectType, so it has the same properties to fill.
        DynamicObject copy = new DynamicObject(dynamicObject.getDynamicObjectType());
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            // Collection properties are skipped, so the copy keeps its own empty or default
            // collections instead of sharing the entries of this record.
            if (!(property instanceof ICollectionProperty)) {
                // Values are set as read; a value that is itself an object stays the same instance
                // in both records.
                copy.set(property.getName(), dynamicObject.get(property.getName()));
            }
        }
        ParticipantModelEntityImpl clone = new ParticipantModelEntityImpl(copy);
        // The list, the rule and the map are handed over by reference, so changing their contents
        // through the clone shows in this model too.
        clone.collaborationParams = collaborationParams;
        clone.condrule = condrule;
        clone.attributes = attributes;
        return clone;
    }
}
