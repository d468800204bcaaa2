/*
 * Contract for a stored process definition, combining Entity, the ProcessDefinition view and
 * IModelModifyLog. Most members are paired getters and setters for identity, naming, category,
 * creator and modifier, organization and bill binding, state and engine metadata. Some members are
 * read-only here, such as getIdentityLinks, getVariables, isSuspended, getProcDefId and
 * getSchemeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * A record of wf_processdefinition.
 */
public interface ProcessDefinitionEntity extends Entity, ProcessDefinition, IModelModifyLog {

    List<IdentityLinkEntity> getIdentityLinks();

    /**
     * The name is written and read as an ILocaleString, so it can carry several languages.
     */
    void setName(ILocaleString name);

    ILocaleString getName();

    String getKey();

    void setKey(String key);

    void setDescription(ILocaleString description);

    ILocaleString getDescription();

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    String getVersion();

    void setVersion(String version);

    Long getResourceId();

    /**
     * Takes the id that getResourceId returns, although the parameter is named resourceName.
     */
    void setResourceId(Long resourceName);

    String getCategory();

    void setCategory(String category);

    String getGraphName();

    void setGraphName(String graphName);

    String getEntraBillId();

    void setEntraBillId(String entraBillId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    DynamicObject getCreator();

    /**
     * setCreator takes an id while getCreator returns the referenced DynamicObject. getCreatorId
     * and setCreatorId give separate access to the id.
     */
    void setCreator(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    DynamicObject getModifier();

    /**
     * Works like setCreator: an id goes in, and getModifier returns the referenced record.
     */
    void setModifier(Long modifierId);

    String getType();

    void setType(String type);

    Long getParentProcId();

    void setParentProcId(Long parentProcId);

    String getOperation();

    void setOperation(String operation);

    /**
     * The enable flag is kept as a String here, not as a boolean.
     */
    void setEnable(String enable);

    String getEnable();

    String getEngineVersion();

    void setEngineVersion(String engineVersion);

    String getEntraBill();

    void setEntraBill(String entraBill);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    String getOrgViewId();

    void setOrgViewId(String orgViewId);

    String getCategoryName();

    void setCategoryName(String categoryName);

    boolean isGraphicalDefined();

    void setGraphicalDefined(boolean graphicalDefined);

    Long getModelId();

    void setModelId(Long modelId);

    String getVersionDesc();

    void setVersionDesc(String versionDesc);

    Long getCategoryId();

    void setCategoryId(Long categoryId);

    String getVersionState();

    void setVersionState(String versionstate);

    /**
     * Sets the localized publish name, despite the parameter being named description.
     */
    void setPublishName(ILocaleString description);

    ILocaleString getPublishName();

    Integer getHistoryLevel();

    void setHistoryLevel(Integer historyLevel);

    Map<String, Object> getVariables();

    /**
     * Returns a boxed Boolean, not a primitive.
     */
    Boolean isSuspended();

    String getApplicationId();

    void setApplicationId(String applicationId);

    String getBusinessId();

    void setBusinessId(String businessId);

    String getPrimarySubprocess();

    void setPrimarySubprocess(String primarySubprocessTag);

    Long getProcDefId();

    Long getSchemeId();

    String getBizApp();

    void setBizApp(String bizApp);
}
