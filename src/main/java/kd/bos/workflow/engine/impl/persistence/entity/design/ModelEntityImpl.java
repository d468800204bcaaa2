/*
 * Wraps a single workflow design-model row, held in the inherited dynamicObject, behind typed
 * getters and setters keyed by DesignConstants field names. Setters store raw values. Getters for
 * reference fields such as category, creator, org unit and template accept either a loaded
 * DynamicObject or a bare id, because the stored shape depends on how the row was filled.
 * getPersistentState reads back through those getters and gathers non-null values into a map keyed
 * by the same constants. Several interface methods are plain aliases onto these fields, and the
 * application id and biz app accessors share the BIZAPP field.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import static kd.bos.workflow.engine.impl.persistence.entity.design.DesignConstants.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps no state of its own apart from serialVersionUID; every accessor reads or writes the
 * inherited dynamicObject directly, so one must be present before any of them is called.
 */
public class ModelEntityImpl extends AbstractEntity implements ModelEntity, Serializable {

    private static final long serialVersionUID = -8864015323931997317L;

    public ModelEntityImpl() {

    }

    /**
     * Wraps the given row without copying it, so writes made through this entity land in the
     * caller's DynamicObject.
     */
    public ModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Builds the snapshot from the getters rather than from raw fields, so each value appears
        // in the normalized form its getter produces. Most keys are added only when the getter
        // returns non-null, but a getter that never returns null puts its key in on every call.
        Map<String, Object> persistentState = new HashMap<String, Object>(32);
        Long id = getId();
        // The id is put unconditionally, so the map holds an "id" key even when getId returns
        // null.
        persistentState.put("id", id);
        ILocaleString name = getName();
        // Uses WfUtils.isNotEmpty instead of a null check, so a locale string that WfUtils judges
        // empty is left out of the map.
        if (WfUtils.isNotEmpty(name)) {
            persistentState.put(NAME, name);
        }
        String key = getKey();
        if (key != null) {
            persistentState.put(KEYWORD, key);
        }
        String businessId = getBusinessId();
        if (businessId != null) {
            persistentState.put(BUSINESSID, businessId);
        }
        // getCategory_2 falls back to 0L instead of null, so this check always passes and an unset
        // category is recorded as 0.
        Long category = getCategory_2();
        if (category != null) {
            persistentState.put(CATEGORY, category);
        }
        String version = getVersion();
        if (version != null) {
            persistentState.put(VERSION, version);
        }
        Long deploymentId = getDeploymentId();
        if (deploymentId != null) {
            persistentState.put(DEPLOYMENTID, deploymentId);
        }
        Long bpmnxmlId = getBPMNXMLID();
        if (bpmnxmlId != null) {
            persistentState.put(BPMNXMLID, bpmnxmlId);
        }
        Long pngId = getPNGID();
        if (pngId != null) {
            persistentState.put(PNGID, pngId);
        }

        Long graphId = getGraphId();
        if (graphId != null) {
            persistentState.put(GRAPHID, graphId);
        }
        ILocaleString description = getDescription();
        if (WfUtils.isNotEmpty(description)) {
            persistentState.put(DESCRIPTION, description);
        }
        String entraBill = getEntraBill();
        if (entraBill != null) {
            persistentState.put(ENTRABILL, entraBill);
        }
        String entraBillId = getEntraBillId();
        if (entraBillId != null) {
            persistentState.put(ENTRABILLID, entraBillId);
        }
        Long orgUnitId = getOrgUnitId();
        if (orgUnitId != null) {
            persistentState.put(ORGUNITID, orgUnitId);
        }

        String orgViewId = getOrgViewId();
        if (orgViewId != null) {
            persistentState.put(ORGVIEWID, orgViewId);
        }

        String type = getType();
        if (type != null) {
            persistentState.put(TYPE, type);
        }
        String operation = getOperation();
        if (operation != null) {
            persistentState.put(OPERATION, operation);
        }
        Long parentprocid = getParentprocid();
        if (parentprocid != null) {
            persistentState.put(PARENTPROCID, parentprocid);
        }
        // isPublish returns a primitive boolean that is autoboxed here, so the check always passes
        // and PUBLISH is written on every call, as false when unset.
        Boolean isPublish = isPublish();
        if (isPublish != null) {
            persistentState.put(PUBLISH, isPublish);
        }

        // getApplicationId delegates to getBizApp, which never returns null, so APPLICATIONID is
        // always written, possibly as "".
        String applicationId = getApplicationId();
        if (applicationId != null) {
            persistentState.put(APPLICATIONID, applicationId);
        }

        // 模板信息
        Long templateId = getTemplateId();
        if (templateId != null) {
            persistentState.put(TEMPLATE, templateId);
        }
        String templateNumber = getTemplateNumber();
        if (templateNumber != null) {
            persistentState.put(TEMPLATENUMBER, templateNumber);
        }
        // A primitive int, so TEMPLATEVERSION is written on every call with no presence check.
        int templateVersion = getTemplateVersion();
        persistentState.put(TEMPLATEVERSION, templateVersion);

        // create modify date
        addToCreateAndModifyDate(persistentState);

        // biz app
        String appId = getBizApp();
        if (applicationId != null) {
            persistentState.put(BIZAPP, appId);
        }

        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = NAME)
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(NAME);
    }

    @Override
    public void setName(String name) {
        // Both setName overloads write the same NAME field; getName reads it back through
        // getLocaleString whichever form was stored.
        dynamicObject.set(NAME, name);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = KEYWORD)
    public String getKey() {
        return dynamicObject.getString(KEYWORD);
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set(KEYWORD, key);
    }

    @Override
    public ProcessCategoryEntity getCategoryEntity() {
        // Only a loaded reference is wrapped. If the field holds a bare id, this returns null even
        // though getCategory_2 still yields that id.
        Object obj = dynamicObject.get(CATEGORY);
        if (obj instanceof DynamicObject) {
            return new ProcessCategoryEntityImpl((DynamicObject) obj);
        }
        return null;
    }

    @Override
    @SimplePropertyAttribute(name = CATEGORY)
    public Long getCategory_2() {
        // Example: a loaded category whose id is 1001 gives 1001, a stored Long 1001 gives 1001,
        // and null or any other shape gives 0L rather than null.
        Object obj = dynamicObject.get(CATEGORY);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return 0L;
    }

    @Override
    public void setCategory(Long categoryId) {
        dynamicObject.set(CATEGORY, categoryId);
    }

    @Override
    @SimplePropertyAttribute(name = VERSION)
    public String getVersion() {
        return dynamicObject.getString(VERSION);
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set(VERSION, version);
    }

    @Override
    @SimplePropertyAttribute(name = DEPLOYMENTID)
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong(DEPLOYMENTID));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set(DEPLOYMENTID, deploymentId);
    }

    @Override
    @SimplePropertyAttribute(name = BPMNXMLID)
    public Long getBPMNXMLID() {
        return normalizeId(dynamicObject.getLong(BPMNXMLID));
    }

    @Override
    public void setBPMNXMLID(Long bpmnxmlId) {
        dynamicObject.set(BPMNXMLID, bpmnxmlId);
    }

    @Override
    @SimplePropertyAttribute(name = PNGID)
    public Long getPNGID() {
        return normalizeId(dynamicObject.getLong(PNGID));
    }

    @Override
    public void setPNGID(Long pngId) {
        dynamicObject.set(PNGID, pngId);
    }

    @Override
    public boolean hasBPMNXMLID() {
        // Tests the raw stored value for null instead of going through normalizeId as getBPMNXMLID
        // does.
        return dynamicObject.get(BPMNXMLID) != null;
    }

    @Override
    public boolean hasPNGID() {
        // Like hasBPMNXMLID, this checks the raw PNGID value rather than the normalized one.
        return dynamicObject.get(PNGID) != null;
    }

    @Override
    @SimplePropertyAttribute(name = DESCRIPTION)
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString(DESCRIPTION);
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set(DESCRIPTION, description);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set(DESCRIPTION, description);
    }

    @SimplePropertyAttribute(name = CREATORID)
    @Override
    public Long getCreatorId() {
        // The creator may be a loaded user reference or a bare Long. Any other value, null
        // included, gives null here, unlike getCategory_2, which falls back to 0L.
        Object obj = getCreator();
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    @Override
    public void setCreatorId(Long creatorId) {
        // Goes through setCreator so that this method, getCreatorId and getCreator all share the
        // single CREATOR field.
        this.setCreator(creatorId);
    }

    @SimplePropertyAttribute(name = MODIFIERID)
    @Override
    public Long getModifierId() {
        Object obj = getModifier();
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    @Override
    public void setModifierId(Long modifierId) {
        // Goes through setModifier for the same reason, sharing MODIFIER with getModifier and
        // getModifierId.
        this.setModifier(modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = GRAPHID)
    public Long getGraphId() {
        return normalizeId(dynamicObject.getLong(GRAPHID));
    }

    @Override
    public void setGraphId(Long graphId) {
        dynamicObject.set(GRAPHID, graphId);
    }

    @Override
    @SimplePropertyAttribute(name = ENTRABILL)
    public String getEntraBill() {
        return dynamicObject.getString(ENTRABILL);
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set(ENTRABILL, entraBill);
    }

    @Override
    @SimplePropertyAttribute(name = ENTRABILLID)
    public String getEntraBillId() {
        // Accepts three stored shapes. A loaded object gives its "id" as a string, a Long 42 gives
        // "42", and a String is returned unchanged. Anything else, including null, gives null.
        Object entraBill = dynamicObject.get(ENTRABILLID);
        if (entraBill instanceof DynamicObject) {
            return ((DynamicObject) entraBill).getString("id");
        } else if (entraBill instanceof Long) {
            return String.valueOf(entraBill);
        } else if (entraBill instanceof String) {
            return (String) entraBill;
        }
        return null;
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set(ENTRABILLID, entraBillId);
    }

    @Override
    @SimplePropertyAttribute(name = ORGUNITID)
    public Long getOrgUnitId() {
        // Unlike getOrgViewId, which reads a plain string, the org unit may be a loaded reference
        // or a bare Long. Any other shape reads as null, so the persistent-state map then omits
        // ORGUNITID.
        Object id = dynamicObject.get(ORGUNITID);
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getLong("id");
        } else if (id instanceof Long) {
            return (Long) id;
        }
        return null;
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set(ORGUNITID, orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = ORGVIEWID)
    public String getOrgViewId() {
        return dynamicObject.getString(ORGVIEWID);
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set(ORGVIEWID, orgViewId);
    }

    @Override
    @SimplePropertyAttribute(name = OPERATION)
    public String getOperation() {
        return dynamicObject.getString(OPERATION);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set(OPERATION, operation);
    }

    @Override
    @SimplePropertyAttribute(name = PARENTPROCID)
    public Long getParentprocid() {
        return normalizeId(dynamicObject.getLong(PARENTPROCID));
    }

    @Override
    public void setParentprocid(Long parentProcId) {
        dynamicObject.set(PARENTPROCID, parentProcId);
    }

    @Override
    @SimplePropertyAttribute(name = TYPE)
    public String getType() {
        return dynamicObject.getString(TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = PUBLISH)
    public boolean isPublish() {
        // Relies on DynamicObject.getBoolean for unset values, whereas isPreset type-checks the
        // raw value itself.
        return dynamicObject.getBoolean(PUBLISH);
    }

    @Override
    public void setPublish(boolean publish) {
        dynamicObject.set(PUBLISH, publish);
    }

    @Override
    public void setDiscard(boolean discard) {
        dynamicObject.set(DISCARD, discard);
    }

    @Override
    @SimplePropertyAttribute(name = DISCARD)
    public boolean isDiscard() {
        return dynamicObject.getBoolean(DISCARD);
    }

    @Override
    @SimplePropertyAttribute(name = APPLICATIONID)
    public String getApplicationId() {
        // The application id has no field of its own. It reads and writes BIZAPP, so
        // setApplicationId and setBizApp overwrite each other, and an unset value reads as "".
        return getBizApp();
    }

    @Override
    public void setApplicationId(String applicationId) {
        setBizApp(applicationId);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESSID)
    public String getBusinessId() {
        return dynamicObject.getString(BUSINESSID);
    }

    @Override
    public void setBusinessId(String businessid) {
        dynamicObject.set(BUSINESSID, businessid);
    }

    @Override
    @SimplePropertyAttribute(name = TEMPLATE)
    public Long getTemplateId() {
        // A loaded DynamicObject or a bare Long id yields an id; any other stored value reads as null.
        Object template = dynamicObject.get(TEMPLATE);
        if (template instanceof DynamicObject) {
            return ((DynamicObject) template).getLong("id");
        } else if (template instanceof Long) {
            return (Long) template;
        }
        return null;
    }

    @Override
    public void setTemplateId(Long templateId) {
        dynamicObject.set(TEMPLATE, templateId);
    }

    @Override
    @SimplePropertyAttribute(name = TEMPLATENUMBER)
    public String getTemplateNumber() {
        return dynamicObject.getString(TEMPLATENUMBER);
    }

    @Override
    public void setTemplateNumber(String templateNumber) {
        dynamicObject.set(TEMPLATENUMBER, templateNumber);
    }

    @Override
    @SimplePropertyAttribute(name = PRIMARYSUBPROCESS)
    public String getPrimarySubprocess() {
        return dynamicObject.getString(PRIMARYSUBPROCESS);
    }

    @Override
    public void setPrimarySubprocess(String primarySubprocessTag) {
        dynamicObject.set(PRIMARYSUBPROCESS, primarySubprocessTag);
    }

    @Override
    @SimplePropertyAttribute(name = TEMPLATEVERSION)
    public int getTemplateVersion() {
        // Read through getInt and returned as a primitive, so callers never see null for the
        // template version.
        return dynamicObject.getInt(TEMPLATEVERSION);
    }

    @Override
    public void setTemplateVersion(int templateVersion) {
        dynamicObject.set(TEMPLATEVERSION, templateVersion);
    }

    /**
     * The methods from here to getIdentification map generic interface names onto this model's
     * fields. Number maps to key, entity id to entraBillId, entity number to entraBill, resource
     * id to the BPMN XML id, org id to org unit, and identification to business id.
     */
    @Override
    public String getNumber() {
        return getKey();
    }

    @Override
    public String getEntityId() {
        // Inherits getEntraBillId's shape handling, so a Long stored in ENTRABILLID comes back as
        // its decimal string.
        return getEntraBillId();
    }

    @Override
    public String getEntityNumber() {
        return getEntraBill();
    }

    @Override
    public Long getResourceId() {
        // The resource id is the BPMN XML id, so it goes through the same normalizeId call as
        // getBPMNXMLID.
        return getBPMNXMLID();
    }

    @Override
    public Long getOrgId() {
        return getOrgUnitId();
    }

    @Override
    public String getIdentification() {
        return getBusinessId();
    }

    @Override
    @SimplePropertyAttribute(name = BIZAPP)
    public String getBizApp() {
        // Returns "" rather than null when the field holds neither a loaded DynamicObject nor a
        // String, so a null check never detects an unset biz app.
        Object obj = dynamicObject.get(BIZAPP);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getString("id");
        } else if (obj instanceof String) {
            return (String) obj;
        }
        return "";
    }

    @Override
    public void setBizApp(String bizApp) {
        dynamicObject.set(BIZAPP, bizApp);
    }

    @Override
    public void setCreator(Long creator) {
        // Stores a bare Long id, while a loaded row may hold a user DynamicObject here. That is
        // why getCreatorId checks both shapes.
        dynamicObject.set(CREATOR, creator);
    }

    @Override
    public Object getCreator() {
        // Returns the raw stored value without conversion. Callers who need a Long should use
        // getCreatorId.
        return dynamicObject.get(CREATOR);
    }

    @Override
    public void setModifier(Long modifier) {
        // Stores a bare Long, just as setCreator does. getModifierId then reads it back along with
        // the DynamicObject form a loaded row may carry.
        dynamicObject.set(MODIFIER, modifier);
    }

    @Override
    public Object getModifier() {
        return dynamicObject.get(MODIFIER);
    }

    @Override
    public void setPreset(boolean preset) {
        dynamicObject.set(PRESET, preset);
    }

    @Override
    public boolean isPreset() {
        // Type-checks the raw value, so null or any non-Boolean stored value reads as false
        // instead of going through getBoolean.
        Object obj = dynamicObject.get(PRESET);
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        } else {
            return false;
        }
    }
}
