/*
 * Declares the writable contract of a process template on top of DesignerEntity: localized name
 * and description, number, identification, target entity, level, parent template and its version,
 * copy source, resource, category, org, creator and modifier, process type, enable and preset
 * flags, and business app. Several fields declare only a setter here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;

public interface ProcTemplateEntity extends DesignerEntity {

	void setName(ILocaleString name);
	
	void setNumber(String number);
	
	void setIdentification(String identification);
	
	DynamicObject getEntity();
	
	/**
	 * Takes an entity number, while getEntity returns the referenced entity object rather than
	 * that string.
	 */
	void setEntityNumber(String entityNumber);
	
	void setDescription(ILocaleString description);
	
	String getLevel();
	
	void setLevel(String level);
	
	Long getCopyFromTplId();
	
	void setCopyFromTplId(Long copyFromTplId);
	
	Long getParentId();
	
	void setParentId(Long parentId);
	
	int getParentVersion();
	
	void setParentVersion(int parentVersion);
	
	void setResourceId(Long resourceId);
	
	Long getCategoryId();
	
	void setCategoryId(Long categoryId);
	
	void setOrgId(Long orgId);
	
	Long getCreatorId();
	
	void setCreatorId(Long creatorId);
	
	Long getModifierId();
	
	void setModifierId(Long modifierId);
	
	String getProcessType();
	
	void setProcessType(String processType);
	
	boolean isEnable();
	
	void setEnable(boolean isEnable);
	
	boolean isPreset();
	
	void setPreset(boolean isPreset);
	
	String getBizApp();
	
	void setBizApp(String bizApp);
}
