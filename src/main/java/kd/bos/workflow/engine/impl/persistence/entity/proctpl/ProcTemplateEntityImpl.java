/*
 * Wraps a DynamicObject and exposes process template fields as typed getters and setters that read
 * and write it directly, so the object given to the constructor is the single store of state.
 * Reference fields such as parent, copy source, category, org, creator, modifier, entity and
 * business app may hold either a loaded reference object or a raw value, and the getters accept
 * both. The enable flag is translated to and from a status string. getPersistentState flattens all
 * fields into a map keyed by the same property names the manager selects.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 流程实体类
 */
public class ProcTemplateEntityImpl extends AbstractEntity implements ProcTemplateEntity{
	
	public ProcTemplateEntityImpl() {
	}

	/**
	 * Every accessor reads and writes this wrapped object, so changes made through setters land in
	 * it immediately.
	 */
	public ProcTemplateEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.NAME)
	public ILocaleString getName() {
		return dynamicObject.getLocaleString(ProcTemplateEntityConstants.NAME);
	}

	@Override
	public void setName(ILocaleString name) {
		dynamicObject.set(ProcTemplateEntityConstants.NAME, name);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.NUMBER)
	public String getNumber() {
		return dynamicObject.getString(ProcTemplateEntityConstants.NUMBER);
	}

	@Override
	public void setNumber(String number) {
		dynamicObject.set(ProcTemplateEntityConstants.NUMBER, number);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.IDENTIFICATION)
	public String getIdentification() {
		return dynamicObject.getString(ProcTemplateEntityConstants.IDENTIFICATION);
	}

	@Override
	public void setIdentification(String identification) {
		dynamicObject.set(ProcTemplateEntityConstants.IDENTIFICATION, identification);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.ENTITY)
	public DynamicObject getEntity() {
		return dynamicObject.getDynamicObject(ProcTemplateEntityConstants.ENTITY);
	}
	
	/**
	 * The entity property may hold a loaded reference, whose id is returned, or a plain string,
	 * which is returned as is; null or any other type gives null. Because setEntityNumber loads
	 * the object using the number as its key, the id read here gives back that number.
	 */
	@Override
	public String getEntityNumber() {
		Object dbValue = dynamicObject.get(ProcTemplateEntityConstants.ENTITY);
		if (dbValue instanceof DynamicObject) {
			return ((DynamicObject) dbValue).getString("id");
		} 
		else if (dbValue instanceof String) {
			return String.valueOf(dbValue);
		}
		
		return null;
	}

	@Override 
	public void setEntityNumber(String entityNumber) {
		//entity是BosEntityObject实体中的一个引用属性 类型是dynamicObject
		DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "bos_entityobject");
		// The loaded object is stored rather than the string so that getEntity and getEntityId can
		// read its fields.
		dynamicObject.set(ProcTemplateEntityConstants.ENTITY, entity);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.DESCRIPTION)
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString(ProcTemplateEntityConstants.DESCRIPTION);
	}

	@Override
	public void setDescription(ILocaleString description) {
		dynamicObject.set(ProcTemplateEntityConstants.DESCRIPTION, description);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.LEVEL)
	public String getLevel() {
		return dynamicObject.getString(ProcTemplateEntityConstants.LEVEL);
	}

	@Override
	public void setLevel(String level) {
		dynamicObject.set(ProcTemplateEntityConstants.LEVEL, level);
	}
	
	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.PARENTID)
	public Long getParentId() {
		// Setters store a plain Long while loaded data may hold a reference object, so both cases
		// are handled: a reference yields its id, a Long or null is returned as is, and any other
		// type fails with ClassCastException. getCopyFromTplId, getCategoryId, getOrgId,
		// getCreatorId and getModifierId follow the same pattern.
		Object parent = dynamicObject.get(ProcTemplateEntityConstants.PARENTID);
		if (parent instanceof DynamicObject) {
			return ((DynamicObject) parent).getLong("id");
		} else {
			return (Long) parent;
		}
	}
	
	@Override
	public void setParentId(Long parentId) {
		// Stores the bare id, which getParentId returns through its cast branch.
		dynamicObject.set(ProcTemplateEntityConstants.PARENTID, parentId);
	}
	
	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.PARENTVERSION)
	public int getParentVersion() {
		return dynamicObject.getInt(ProcTemplateEntityConstants.PARENTVERSION);
	}
	
	@Override
	public void setParentVersion(int version) {
		dynamicObject.set(ProcTemplateEntityConstants.PARENTVERSION, version);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.COPYFROM)
	public Long getCopyFromTplId() {
		Object copyfromObj = dynamicObject.get(ProcTemplateEntityConstants.COPYFROM);
		if (copyfromObj instanceof DynamicObject) {
			return ((DynamicObject) copyfromObj).getLong("id");
		} else {
			return (Long) copyfromObj;
		}
	}
	
	@Override
	public void setCopyFromTplId(Long copyFromTplId) {
		dynamicObject.set(ProcTemplateEntityConstants.COPYFROM, copyFromTplId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.RESOURCEID)
	public Long getResourceId() {
		// Read with getLong directly, without the reference check that the parent and category
		// getters make.
		return dynamicObject.getLong(ProcTemplateEntityConstants.RESOURCEID);
	}

	@Override
	public void setResourceId(Long resourceId) {
		dynamicObject.set(ProcTemplateEntityConstants.RESOURCEID, resourceId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.CATEGORY)
	public Long getCategoryId() {
		Object categoryId = dynamicObject.get(ProcTemplateEntityConstants.CATEGORY);
		if (categoryId instanceof DynamicObject) {
			return ((DynamicObject) categoryId).getLong("id");
		} else {
			return (Long) categoryId;
		}
	}

	@Override
	public void setCategoryId(Long categoryId) {
		dynamicObject.set(ProcTemplateEntityConstants.CATEGORY, categoryId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.ORG)
	public Long getOrgId() {
		Object orgId = dynamicObject.get(ProcTemplateEntityConstants.ORG);
		if (orgId instanceof DynamicObject) {
			return ((DynamicObject) orgId).getLong("id");
		} else {
			return (Long) orgId;
		}
	}

	@Override
	public void setOrgId(Long orgId) {
		dynamicObject.set(ProcTemplateEntityConstants.ORG, orgId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.CREATORID)
	public Long getCreatorId() {
		Object creatorId = dynamicObject.get(ProcTemplateEntityConstants.CREATORID);
		if (creatorId instanceof DynamicObject) {
			return ((DynamicObject) creatorId).getLong("id");
		} else {
			return (Long) creatorId;
		}
	}

	@Override
	public void setCreatorId(Long creatorId) {
		dynamicObject.set(ProcTemplateEntityConstants.CREATORID, creatorId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.MODIFIERID)
	public Long getModifierId() {
		Object modifierId = dynamicObject.get(ProcTemplateEntityConstants.MODIFIERID);
		if (modifierId instanceof DynamicObject) {
			return ((DynamicObject) modifierId).getLong("id");
		} else {
			return (Long) modifierId;
		}
	}

	@Override
	public void setModifierId(Long modifierId) {
		dynamicObject.set(ProcTemplateEntityConstants.MODIFIERID, modifierId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.PROCESSTYPE)
	public String getProcessType() {
		return dynamicObject.getString(ProcTemplateEntityConstants.PROCESSTYPE);
	}

	@Override
	public void setProcessType(String procressType) {
		dynamicObject.set(ProcTemplateEntityConstants.PROCESSTYPE, procressType);
	}
	
	/**
	 * Status has no public accessor; callers see it only as the boolean from isEnable and
	 * setEnable, while the annotation still maps the property.
	 */
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.STATUS)
	private String getStatus() {
		return dynamicObject.getString(ProcTemplateEntityConstants.STATUS);
	}
	
	private void setStatus(String status) {
		dynamicObject.set(ProcTemplateEntityConstants.STATUS, status);
	}

	@Override
	public boolean isEnable() {
        // Only the exact string "enable" counts as enabled; "disable", null or any other value
        // reads as false.
        return ProcTemplateEntityConstants.STATUS_ENABLE.equals(getStatus()) ? true : false;
	}

	@Override
	public void setEnable(boolean isEnable) {
		// Writes only one of the two status strings, so setting true and then reading isEnable
		// gives true.
		setStatus(isEnable ? ProcTemplateEntityConstants.STATUS_ENABLE : ProcTemplateEntityConstants.STATUS_DISABLE);
	}

	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.PRESET)
	public boolean isPreset() {
		return dynamicObject.getBoolean(ProcTemplateEntityConstants.PRESET);
	}

	@Override
	public void setPreset(boolean isPreset) {
		dynamicObject.set(ProcTemplateEntityConstants.PRESET, isPreset);
	}
	
	@Override
	@SimplePropertyAttribute(name = ProcTemplateEntityConstants.BIZAPP)
	public String getBizApp() {
		// A loaded business app reference yields its id; otherwise the raw property is read as a
		// string, which also covers null.
		Object procressType = dynamicObject.get(ProcTemplateEntityConstants.BIZAPP);
		if (procressType instanceof DynamicObject) {
			return ((DynamicObject) procressType).getString("id");
		}
        return dynamicObject.getString(ProcTemplateEntityConstants.BIZAPP);
	}

	@Override
	public void setBizApp(String bizApp) {
		dynamicObject.set(ProcTemplateEntityConstants.BIZAPP, bizApp);
	}
	
	@Override
	public String getEntityId() {
		// Reads the dentityid field of the referenced entity object and gives null when no entity
		// is set; this differs from getEntityNumber, which returns the reference's id.
		DynamicObject bosObject = getEntity();
		return bosObject==null?null:bosObject.getString(ProcTemplateEntityConstants.ENTITY_ID);
	}

	@Override
	public Long getTemplateId() {
		// The generic template id and version of the designer contract map onto the parent
		// template fields, so getTemplateId equals getParentId and setTemplateVersion writes
		// parentversion.
		return getParentId();
	}
	
	@Override
	public int getTemplateVersion() {
		return getParentVersion();
	}

	@Override
	public void setTemplateVersion(int templateVersion) {
		setParentVersion(templateVersion);
	}
	
	@Override
	public Object getPersistentState() {
		// Builds a fresh snapshot of the current values; the 20 entries fit the initial capacity
		// of 20, which rounds up to a 32-slot table that resizes only after 24 entries.
		Map<String, Object> persistentState = new HashMap<String, Object>(20);
		persistentState.put(ProcTemplateEntityConstants.NAME, getName());
		persistentState.put(ProcTemplateEntityConstants.NUMBER, getNumber());
		persistentState.put(ProcTemplateEntityConstants.IDENTIFICATION, getIdentification());
		// The entity key stores the dentityid value from getEntityId, not the reference object or
		// its id.
		persistentState.put(ProcTemplateEntityConstants.ENTITY, getEntityId());
		persistentState.put(ProcTemplateEntityConstants.DESCRIPTION, getDescription());
		persistentState.put(ProcTemplateEntityConstants.LEVEL, getLevel());
		// Reference fields are flattened to their Long ids through the getters, so the map holds
		// ids rather than loaded objects for these keys.
		persistentState.put(ProcTemplateEntityConstants.PARENTID, getParentId());
		persistentState.put(ProcTemplateEntityConstants.PARENTVERSION, getParentVersion());
		persistentState.put(ProcTemplateEntityConstants.RESOURCEID, getResourceId());
		persistentState.put(ProcTemplateEntityConstants.CATEGORY, getCategoryId());
		persistentState.put(ProcTemplateEntityConstants.ORG, getOrgId());
		persistentState.put(ProcTemplateEntityConstants.STATUS, getStatus());
		persistentState.put(ProcTemplateEntityConstants.PRESET, isPreset());
		persistentState.put(ProcTemplateEntityConstants.PROCESSTYPE, getProcessType());
		persistentState.put(ProcTemplateEntityConstants.COPYFROM, getCopyFromTplId());
		persistentState.put(ProcTemplateEntityConstants.CREATORID, getCreatorId());
		persistentState.put(ProcTemplateEntityConstants.MODIFIERID, getModifierId());
		// The date keys are literal strings that match the first two fields in the manager's
		// select list.
		persistentState.put("createDate", getCreateDate());
		persistentState.put("modifyDate", getModifyDate());
		persistentState.put(ProcTemplateEntityConstants.BIZAPP, getBizApp());
		return persistentState;
	}
}
