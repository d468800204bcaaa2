/*
 * Event-log entry that keeps each field as a keyed value in the DynamicObject it wraps, overriding
 * the parent accessors so each getter reads the key its setter writes. Persistent state is reduced
 * to the stored data text, and the timestamp is kept in step with the operation date. The org unit
 * and business app getters accept either a nested referenced object or a plain value.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityImpl;

public class EventLogEntryEsEntityImpl extends EventLogEntryEntityImpl
{
	private static final long serialVersionUID = 1L;
	public EventLogEntryEsEntityImpl()
	{
		super();
	}

	public EventLogEntryEsEntityImpl(DynamicObject dynamicObject)
	{
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState()
	{
		// The state map carries only the "logdata" value, so changes to the other fields are not
		// reflected in it.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("logdata", getData());
		return persistentState;
	}

	@Override
	@SimplePropertyAttribute(name = "username")
	public String getUserName()
	{
		return dynamicObject.getString("username");
	}

	@Override
	public void setUserName(String userName)
	{
		dynamicObject.set("username", userName);
	}

	@Override
	@SimplePropertyAttribute(name = "opname")
	public String getOpName()
	{
		return dynamicObject.getString("opname");
	}

	@Override
	public void setOpName(String opName)
	{
		dynamicObject.set("opname", opName);
	}

	@Override
	@SimplePropertyAttribute(name = "opdesc")
	public String getOpDesc()
	{
		return dynamicObject.getString("opdesc");
	}

	@Override
	public void setOpDesc(String opDesc)
	{
		dynamicObject.set("opdesc", opDesc);
	}

	@Override
	@SimplePropertyAttribute(name = "opdate")
	public Date getOpDate()
	{
		return dynamicObject.getDate("opdate");
	}

	@Override
	public void setOpDate(Date opDate)
	{
		dynamicObject.set("opdate", opDate);
	}

	@Override
	@SimplePropertyAttribute(name = "timeStamp")
	public Date getTimeStamp()
	{
		// Read from "opdate" rather than "timeStamp"; setTimeStamp writes both keys, so the two
		// stay equal when set through it.
		return getOpDate();
	}

	@Override
	public void setTimeStamp(Date timeStamp)
	{
		setOpDate(timeStamp);
		dynamicObject.set("timeStamp", timeStamp);
	}

	@Override
	@SimplePropertyAttribute(name = "logdata")
	public String getData()
	{
		return dynamicObject.getString("logdata");
	}

	@Override
	public void setData(String data)
	{
		// A null argument is ignored and leaves both stored keys unchanged.
		if (data != null)
		{
			// "logdata" keeps the text cut through subStringForMax with limit 200, and
			// "logdata_tag" keeps the full text; getData returns the cut form. For example, a
			// 500-character text leaves the whole 500 characters only in "logdata_tag".
			String subData = WfUtils.subStringForMax(data, 200);
			dynamicObject.set("logdata", subData);
			dynamicObject.set("logdata_tag", data);
		}
	}

	@Override
	@SimplePropertyAttribute(name = "processtype")
	public String getProcessType()
	{
		return dynamicObject.getString("processtype");
	}

	@Override
	public void setProcessType(String processType)
	{
		dynamicObject.set("processtype", processType);
	}

	@Override
	@SimplePropertyAttribute(name = "orgunit")
	public Long getOrgUnit()
	{
		Object orgUnit = dynamicObject.get("orgunit");
		// The field may hold a referenced DynamicObject, in which case its "id" is returned;
		// otherwise the raw value is read as a long.
		if (orgUnit instanceof DynamicObject)
			return ((DynamicObject) orgUnit).getLong("id");
		return dynamicObject.getLong("orgunit");
	}

	@Override
	public void setOrgUnit(Long orgunit)
	{
		dynamicObject.set("orgunit", orgunit);
	}

	@Override
	@SimplePropertyAttribute(name = "bizapp")
	public String getBizApp()
	{
		Object bizApp = dynamicObject.get("bizapp");
		// Same two cases as the org unit: a referenced object yields its "id" as a string,
		// otherwise the raw value is read as a string.
		if (bizApp instanceof DynamicObject)
			return ((DynamicObject) bizApp).getString("id");
		return dynamicObject.getString("bizapp");
	}

	@Override
	public void setBizApp(String bizApp)
	{
		dynamicObject.set("bizapp", bizApp);
	}
}
