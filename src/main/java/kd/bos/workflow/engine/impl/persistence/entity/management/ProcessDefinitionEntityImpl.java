/*
 * Wraps a process definition record held in the inherited dynamicObject, reading and writing each
 * property by its field name, with id-like getters passing the stored value through normalizeId.
 * getPersistentState collects those property values into a map keyed by field name. Reference
 * fields such as creator, modifier, orgunitid, entrabillid and bizapp may hold either a nested
 * DynamicObject or a raw value, and their getters unwrap the nested "id" when present. Identity
 * links are loaded lazily through the current command context and cached on the instance.
 * historyLevel and variables live only in plain fields, outside the dynamic object and outside the
 * persistent state.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.exception.WFEngineException;

public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity, Serializable {

    private static final long serialVersionUID = -780334249043523521L;

    /**
     * Kept outside dynamicObject, so this value is never written by getPersistentState and is only
     * what setHistoryLevel last stored.
     */
    protected Integer historyLevel;
    /**
     * Returned by getVariables as the same reference setVariables received, with no copy; null
     * until set.
     */
    protected Map<String, Object> variables;

    /**
     * Becomes true only after the identity-link query in getIdentityLinks returns, so a query that
     * throws leaves it false and the next call queries again.
     */
    protected boolean identityLinksInitialized;
    /**
     * Starts as an empty list but is replaced by the query result on the first getIdentityLinks
     * call, so callers never receive this initial instance through that getter.
     */
    private List<IdentityLinkEntity> definitionIdentityLinkEntities = new ArrayList<>();

    public ProcessDefinitionEntityImpl() {
        super();
    }

    public ProcessDefinitionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Capacity 23 gives a 32-slot table that holds 24 entries before growing; up to 27 keys
        // can be put below before the date entries, so the map may resize.
        Map<String, Object> persistentState = new HashMap<>(23);
        Long id = getId();
        // The id is stored without a null check, so a new entity with no id still gets an "id"
        // entry mapped to null; every other property below is added only when non-null.
        persistentState.put("id", id);
        ILocaleString name = getName();
        if (name != null) {
            persistentState.put("name", name);
        }

        ILocaleString description = getDescription();
        if (description != null) {
            persistentState.put("description", description);
        }

        String key = getKey();
        if (key != null) {
            persistentState.put("key", key);
        }

        String businessId = getBusinessId();
        if (businessId != null) {
            persistentState.put("businessid", businessId);
        }
        String category = getCategory();
        if (category != null) {
            persistentState.put("category", category);
        }

        String version = getVersion();
        if (version != null) {
            persistentState.put("version", version);
        }

        Long deploymentId = getDeploymentId();
        if (deploymentId != null) {
            persistentState.put("deploymentid", deploymentId);
        }
        Long resourceName = getResourceId();
        if (resourceName != null) {
            persistentState.put("resourceid", resourceName);
        }
        String graphName = getGraphName();
        if (graphName != null) {
            persistentState.put("graphname", graphName);
        }
        String enable = getEnable();
        if (enable != null) {
            persistentState.put("enable", enable);
        }
        String entraBill = getEntraBill();
        if (entraBill != null) {
            persistentState.put("entrabill", entraBill);
        }
        String entraBillId = getEntraBillId();
        if (entraBillId != null) {
            persistentState.put("entrabillid", entraBillId);
        }
        Long orgUnitId = getOrgUnitId();
        if (orgUnitId != null) {
            persistentState.put("orgunitid", orgUnitId);
        }
        String orgViewId = getOrgViewId();
        if (orgViewId != null) {
            persistentState.put("orgviewid", orgViewId);
        }
        // 添加creatorId，modifierId字段
        Long creatorId = getCreatorId();
        if (creatorId != null) {
            persistentState.put("creatorid", creatorId);
        }

        // This entry is keyed "modifierId" in mixed case, unlike the lowercase field names used
        // for the other keys, so any reader of the map must use that exact spelling.
        Long modifierId = getModifierId();
        if (modifierId != null) {
            persistentState.put("modifierId", modifierId);
        }
        // 添加分类的名称
        String categoryName = getCategoryName();
        if (categoryName != null) {
            persistentState.put("categoryname", categoryName);
        }

        // 增加流程类型字段
        String type = getType();
        if (type != null) {
            persistentState.put("type", type);
        }

        // 添加父流程ID
        Long parentProcId = getParentProcId();
        if (parentProcId != null) {
            persistentState.put("parentprocid", parentProcId);
        }

        // 添加流程挂到操作上
        String operation = getOperation();
        if (operation != null) {
            persistentState.put("operation", operation);
        }

        // 添加流程的模型标识
        Long modelId = getModelId();
        if (modelId != null) {
            persistentState.put("modelid", modelId);
        }

        // 添加流程的graph设计标识
        Boolean graphicalDefined = isGraphicalDefined();
        if (graphicalDefined != null) {
            persistentState.put("graphicaldefined", graphicalDefined);
        }

        String versionDesc = getVersionDesc();
        if (versionDesc != null) {
            persistentState.put("versiondesc", versionDesc);
        }
        String versionstate = getVersionState();
        if (versionstate != null) {
            persistentState.put("versionstate", versionstate);
        }
        // getApplicationId delegates to getBizApp, which returns an empty string instead of null,
        // so both "applicationid" and "bizapp" are always put, carrying the same value.
        String applicationId = getApplicationId();
        if (applicationId != null) {
            persistentState.put("applicationid", applicationId);
        }
        String bizApp = getBizApp();
        if (bizApp != null) {
            persistentState.put("bizapp", bizApp);
        }
        // Runs after all property entries are added, handing the finished map to
        // addToCreateAndModifyDate so its entries are included in the returned state.
        addToCreateAndModifyDate(persistentState);

        return persistentState;
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
        // The first call needs an active command context to reach the identity-link manager; later
        // calls return the cached list even if links were added or removed since.
        if (!identityLinksInitialized) {
            definitionIdentityLinkEntities = Context.getCommandContext().getIdentityLinkEntityManager()
                .findIdentityLinksByProcessDefinitionId(getId());
            identityLinksInitialized = true;
        }

        return definitionIdentityLinkEntities;
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    @SimplePropertyAttribute(name = "key")
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setKey(String key) {
        // The limit is read from configuration on every call, so a changed setting applies to the
        // next key set.
        int maxKeyLength = WfConfigurationUtil.getWorkflowProcessKeyMaxLength();
        // A null key skips the check and is stored. For example, with a limit of 30, a
        // 31-character key throws before dynamicObject.set runs, leaving the previous key in
        // place.
        if (key != null && key.length() > maxKeyLength) {
            // The localized template gets maxKeyLength inserted at its %1$s placeholder via
            // String.format.
            throw new WFEngineException(String.format(ResManager.loadKDString("流程编码长度不能超过%1$s个字符",
                "ProcessDefinitionEntityImpl_0", "bos-wf-engine", new Object[0]), maxKeyLength));
        }
        dynamicObject.set("key", key);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    @SimplePropertyAttribute(name = "deploymentid")
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    @SimplePropertyAttribute(name = "version")
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    @SimplePropertyAttribute(name = "resourceid")
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceid"));
    }

    @Override
    public void setResourceId(Long resourceName) {
        dynamicObject.set("resourceid", resourceName);
    }

    @Override
    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    @SimplePropertyAttribute(name = "graphname")
    public String getGraphName() {
        return dynamicObject.getString("graphname");
    }

    @Override
    public void setGraphName(String graphName) {
        dynamicObject.set("graphname", graphName);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillid")
    public String getEntraBillId() {
        Object entraBill = dynamicObject.get("entrabillid");
        // The field may hold the referenced bill as a nested object; then its "id" string is
        // returned instead of the object.
        if (entraBill instanceof DynamicObject) {
            return ((DynamicObject)entraBill).getString("id");
        }
        // A null field returns null; a value that is neither a DynamicObject nor a String fails
        // this cast with ClassCastException.
        return (String)entraBill;
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entrabillid", entraBillId);
    }

    @Override
    public Long getCreatorId() {
        // Returns null unless the stored creator value is a nested DynamicObject, because
        // getCreator discards any other type.
        DynamicObject creator = getCreator();
        if (creator != null) {
            return creator.getLong("id");
        }
        return null;
    }

    @Override
    public void setCreatorId(Long creatorId) {
        // Stores the bare id in the "creator" field; the getters above read an id back only when
        // that field holds a DynamicObject.
        setCreator(creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "creator")
    public DynamicObject getCreator() {
        // Any non-DynamicObject value, including a raw id, yields null here.
        Object creator = dynamicObject.get("creator");
        if (creator instanceof DynamicObject) {
            return (DynamicObject)creator;
        }
        return null;
    }

    @Override
    public void setCreator(Long creatorId) {
        dynamicObject.set("creator", creatorId);
    }

    @Override
    public Long getModifierId() {
        // Same unwrapping as getCreatorId: an id comes back only when "modifier" holds a nested
        // DynamicObject.
        DynamicObject modifier = getModifier();
        if (modifier != null) {
            return modifier.getLong("id");
        }
        return null;
    }

    @Override
    public void setModifierId(Long modifierId) {
        setModifier(modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifier")
    public DynamicObject getModifier() {
        // Mirrors getCreator: only a nested DynamicObject is returned, and every other value gives
        // null.
        Object modifier = dynamicObject.get("modifier");
        if (modifier instanceof DynamicObject) {
            return (DynamicObject)modifier;
        }
        return null;
    }

    @Override
    public void setModifier(Long modifierId) {
        dynamicObject.set("modifier", modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "parentprocid")
    public Long getParentProcId() {
        return normalizeId(dynamicObject.getLong("parentprocid"));
    }

    @Override
    public void setParentProcId(Long parentProcId) {
        dynamicObject.set("parentprocid", parentProcId);
    }

    @Override
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setEnable(String enable) {
        dynamicObject.set("enable", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "enable")
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

    @Override
    @SimplePropertyAttribute(name = "engineversion")
    public String getEngineVersion() {
        return dynamicObject.getString("engineversion");
    }

    @Override
    public void setEngineVersion(String engineVersion) {
        dynamicObject.set("engineversion", engineVersion);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabill")
    public String getEntraBill() {
        return dynamicObject.getString("entrabill");
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set("entrabill", entraBill);
    }

    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        // Accepts two shapes, a nested object whose "id" is read or a Long stored directly; any
        // other type, such as a String id, gives null.
        Object orgUnit = dynamicObject.get("orgunitid");
        if (orgUnit instanceof DynamicObject) {
            return ((DynamicObject)orgUnit).getLong("id");
        } else if (orgUnit instanceof Long) {
            return (Long)orgUnit;
        }
        return null;
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgviewid")
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgviewid", orgViewId);
    }

    @Override
    @SimplePropertyAttribute(name = "categoryname")
    public String getCategoryName() {
        return dynamicObject.getString("categoryname");
    }

    @Override
    public void setCategoryName(String categoryName) {
        dynamicObject.set("categoryname", categoryName);
    }

    @Override
    @SimplePropertyAttribute(name = "graphicaldefined")
    public boolean isGraphicalDefined() {
        // Yields a primitive, so a missing value cannot surface as null to callers.
        return dynamicObject.getBoolean("graphicaldefined");
    }

    @Override
    public void setGraphicalDefined(boolean graphicalDefined) {
        dynamicObject.set("graphicaldefined", graphicalDefined);
    }

    @Override
    @SimplePropertyAttribute(name = "modelid")
    public Long getModelId() {
        return normalizeId(dynamicObject.getLong("modelid"));
    }

    @Override
    public void setModelId(Long modelId) {
        dynamicObject.set("modelid", modelId);
    }

    @Override
    @SimplePropertyAttribute(name = "versiondesc")
    public String getVersionDesc() {
        return dynamicObject.getString("versiondesc");
    }

    @Override
    public void setVersionDesc(String versionDesc) {
        dynamicObject.set("versiondesc", versionDesc);
    }

    @Override
    @SimplePropertyAttribute(name = "categoryid")
    public Long getCategoryId() {
        return normalizeId(dynamicObject.getLong("categoryid"));
    }

    @Override
    public void setCategoryId(Long categoryId) {
        dynamicObject.set("categoryid", categoryId);
    }

    @Override
    public String getVersionState() {
        return dynamicObject.getString("versionstate");
    }

    @Override
    @SimplePropertyAttribute(name = "versionstate")
    public void setVersionState(String versionstate) {
        dynamicObject.set("versionstate", versionstate);
    }

    @Override
    public void setPublishName(ILocaleString description) {
        dynamicObject.set("publishname", description);
    }

    @Override
    @SimplePropertyAttribute(name = "publishname")
    public ILocaleString getPublishName() {
        return dynamicObject.getLocaleString("publishname");
    }

    @Override
    public Integer getHistoryLevel() {
        return historyLevel;
    }

    @Override
    public void setHistoryLevel(Integer historyLevel) {
        this.historyLevel = historyLevel;
    }

    @Override
    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    @Override
    public Boolean isSuspended() {
        // Only the exact string "disable" counts as suspended; a null or any other enable value
        // returns false.
        return "disable".equals(getEnable()) ? true : false;
    }

    @Override
    public String toString() {
        // Example: an entity with id 42 prints as ProcessDefinitionEntity[42], and one without an
        // id prints ProcessDefinitionEntity[null].
        return "ProcessDefinitionEntity[" + getId() + "]";
    }

    @Override
    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        // Alias for bizapp: there is no separate application id field, so reading and writing go
        // through getBizApp and setBizApp.
        return getBizApp();
    }

    @Override
    public void setApplicationId(String applicationId) {
        // Writes the given string into the "bizapp" field, the same field setBizApp writes.
        setBizApp(applicationId);
    }

    @Override
    @SimplePropertyAttribute(name = "businessid")
    public String getBusinessId() {
        return dynamicObject.getString("businessid");
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessid", businessId);
    }

    @Override
    @SimplePropertyAttribute(name = "primarysubprocess")
    public String getPrimarySubprocess() {
        return dynamicObject.getString("primarysubprocess");
    }

    @Override
    public void setPrimarySubprocess(String primarySubprocessTag) {
        dynamicObject.set("primarysubprocess", primarySubprocessTag);
    }

    @Override
    public Long getProcDefId() {
        // Returns the entity's own id, so for this entity the process definition id and the record
        // id are the same value.
        return getId();
    }

    @Override
    public Long getSchemeId() {
        // Always null for this entity type.
        return null;
    }

    @Override
    @SimplePropertyAttribute(name = "bizapp")
    public String getBizApp() {
        Object bizApp = dynamicObject.get("bizapp");
        // Only a nested DynamicObject yields an id; a plain string stored by setBizApp is not
        // returned here.
        if (bizApp instanceof DynamicObject) {
            return ((DynamicObject)bizApp).getString("id");
        }
        // Returns an empty string rather than null for a missing or non-object value, so callers
        // such as getPersistentState always see a non-null result.
        return "";// 为空时返回空字符串
    }

    @Override
    public void setBizApp(String bizApp) {
        // Stores the raw string; a later getBizApp returns it only if this field is read back as a
        // nested DynamicObject.
        dynamicObject.set("bizapp", bizApp);
    }

}
