/*
 * Administrator entity that keeps every value in the DynamicObject held by AbstractEntity, read
 * and written under the AdministratorConstants names. The Long getters accept either a referenced
 * object or a raw Long. getPersistentState flattens the record into a map of plain values, and
 * getRoleEntryState converts the org entry rows for that map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.ADMINID;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.ADMINNAME;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.ADMINTYPE;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.BUSAPPID;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.BUSPROCESSID;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.ORGENTRY;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.PARENTID;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.STATUS;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.TYPE;
import static kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorConstants.USERID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 管理员实体
 * 
 * 后台数据
 * 
 */
public class AdministratorEntityImpl extends AbstractEntity implements AdministratorEntity, Serializable {

  private static final long serialVersionUID = 5066630512905329268L;

  public AdministratorEntityImpl() {
  }

  /**
   * Wraps an existing record, so every getter below reads straight from it.
   */
  public AdministratorEntityImpl(DynamicObject dynamicObject) {
    super(dynamicObject);
  }

  /**
   * id is always put, even when null; the other fields are put only when non-null. Because the
   * Long getters return 0L rather than null, userid, busappid and busprocessid always appear, as 0
   * when unset. Create and modify dates are added last.
   */
  @Override
  public Object getPersistentState() {
    Map<String, Object> persistentState = new HashMap<String, Object>();
    Long id = getId();
    persistentState.put("id", id);
    Long user = getUserId();
    if (user != null) {
      persistentState.put(USERID, user);
    }
    String type = getType();
    if (type != null) {
      persistentState.put(TYPE, type);
    }
    Long busApp = getBusAppId();
    if (busApp != null) {
      persistentState.put(BUSAPPID, busApp);
    }
    Long busProcess = getBusProcessId();
    if (busProcess != null) {
      persistentState.put(BUSPROCESSID, busProcess);
    }
    String status = getStatus();
    if (status != null) {
      persistentState.put(STATUS, status);
    }
    // Null only when the record has no org entry collection, so the orgentry key is left out; an
    // empty collection gives an empty list.
    List<Map<String, Object>> orgEntry = getRoleEntryState();
    if (orgEntry != null) {
      persistentState.put(ORGENTRY, orgEntry);
    }
    addToCreateAndModifyDate(persistentState);
    return persistentState;
  }

	/**
	 * Turns each org entry row into a map of its id, the primary key of its referenced org and its
	 * include-sub-org flag, so no DynamicObject reference reaches the state. A row with no org
	 * reference gets no orgid key. Example: row 5 pointing at org 100 with the flag true becomes
	 * {id=5, orgid=100, includesuborg=true}.
	 */
	private List<Map<String, Object>> getRoleEntryState() {
		List<Map<String, Object>> roleEntrys = null;
		if(this.getOrgEntry() != null) {
			roleEntrys = new ArrayList<Map<String, Object>>();
			for (DynamicObject roleEntry : this.getOrgEntry()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", roleEntry.get("id"));
				DynamicObject orgId = (DynamicObject)roleEntry.get("orgid");
				if(orgId != null) {
					map.put("orgid", orgId.getPkValue());
				}
				map.put("includesuborg", roleEntry.get("includesuborg"));
				roleEntrys.add(map);
			}
		}
		return roleEntrys;
	}

	/**
	 * A referenced user object yields its id and a raw Long is returned as is; null or any other
	 * type, such as an Integer, yields 0L, never null.
	 */
	@Override
	@SimplePropertyAttribute(name = USERID)
	public Long getUserId() {
		Object value = dynamicObject.get(USERID);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			return (Long) value;
		}
		return 0L;
	}

	@Override
	public void setUserId(Long userId) {
		dynamicObject.set(USERID, userId);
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

	/**
	 * Resolved as in getUserId: a referenced object's id, a raw Long, or 0L otherwise.
	 */
	@Override
	@SimplePropertyAttribute(name = BUSAPPID)
	public Long getBusAppId() {
		Object value = dynamicObject.get(BUSAPPID);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			return (Long) value;
		}
		return 0L;
	}

	@Override
	public void setBusAppId(Long busAppId) {
		dynamicObject.set(BUSAPPID, busAppId);
	}

	@Override
	@SimplePropertyAttribute(name = BUSPROCESSID)
	public Long getBusProcessId() {
		Object value = dynamicObject.get(BUSPROCESSID);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			return (Long) value;
		}
		return 0L;
	}
	
	@Override
	public void setBusProcessId(Long busProcessId) {
		dynamicObject.set(BUSPROCESSID, busProcessId);
	}
	
	/**
	 * The manager treats a record as active only when this field matches the character '1'.
	 */
	@Override
	@SimplePropertyAttribute(name = STATUS)
	public String getStatus() {
		return dynamicObject.getString(STATUS);
	}

	@Override
	public void setStatus(String status) {
		dynamicObject.set(STATUS, status);
	}

	/**
	 * Each row holds an orgid reference and an includesuborg flag, read by getRoleEntryState and
	 * by the manager's org matching.
	 */
	@Override
	@SimplePropertyAttribute(name = ORGENTRY)
	public DynamicObjectCollection getOrgEntry() {
		return dynamicObject.getDynamicObjectCollection(ORGENTRY);
	}

	@Override
	public void setOrgEntry(DynamicObjectCollection orgEntry) {
		dynamicObject.set(ORGENTRY, orgEntry);
	}

	@Override
	@SimplePropertyAttribute(name = ADMINTYPE)
	public String getAdminType() {
		return dynamicObject.getString(ADMINTYPE);
	}

	@Override
	public void setAdminType(String adminType) {
		dynamicObject.set(ADMINTYPE, adminType);
	}

	@Override
	@SimplePropertyAttribute(name = ADMINID)
	public String getAdminId() {
		return dynamicObject.getString(ADMINID);
	}

	@Override
	public void setAdminId(String adminId) {
		dynamicObject.set(ADMINID, adminId);
	}

	@Override
	@SimplePropertyAttribute(name = ADMINNAME)
	public ILocaleString getAdminName() {
		return dynamicObject.getLocaleString(ADMINNAME);
	}

	@Override
	public void setAdminName(ILocaleString adminName) {
		dynamicObject.set(ADMINNAME, adminName);
	}

	@Override
	@SimplePropertyAttribute(name = PARENTID)
	public Long getParentId() {
		Object value = dynamicObject.get(PARENTID);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			return (Long) value;
		}
		return 0L;
	}

	@Override
	public void setParentId(Long parentId) {
		dynamicObject.set(PARENTID, parentId);
	}

}
