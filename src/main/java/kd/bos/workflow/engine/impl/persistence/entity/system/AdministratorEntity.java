/*
 * Contract for an administrator record: a user tied to a business app or process, with a status, a
 * type, an admin id, type and localized name, a parent id and a collection of org entry rows. Each
 * value is read and written through a getter and setter pair.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface AdministratorEntity extends Entity {
	
    void setStatus(String status);
    
    String getStatus();
	
	void setBusProcessId(Long processId);

	Long getBusProcessId();

	void setBusAppId(Long appId);

	Long getBusAppId();
	
	void setType(String type);
	
	String getType();
	
	void setUserId(Long userId);
	
	Long getUserId();
	
	DynamicObjectCollection getOrgEntry();

	void setOrgEntry(DynamicObjectCollection orgEntry);
	
	String getAdminType();
	
	void setAdminType(String adminType);
	
	String getAdminId();
	
	void setAdminId(String adminId);
	
	ILocaleString getAdminName();
	
	void setAdminName(ILocaleString adminName );
	
	Long getParentId();
	
	void setParentId(Long parentId);

}
