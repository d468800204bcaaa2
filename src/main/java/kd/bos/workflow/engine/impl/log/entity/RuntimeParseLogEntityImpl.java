/*
 * Stores a runtime parse log record in a dynamic object of type wf_runtimeparselog. Each getter
 * and setter reads or writes one lower-case property of the inherited dynamicObject. These
 * property names must match the field list in RuntimeParseLogManagerImpl.getSelectFields, because
 * rows loaded by that query are wrapped through the DynamicObject constructor. The no-argument
 * constructor is for new records built before insert.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 运行时解析日志：一次参与人、寻址等解析的过程文本（存于 wf_runtimeparselog）
 */
public class RuntimeParseLogEntityImpl extends AbstractEntity implements RuntimeParseLogEntity {

	private static final long serialVersionUID = 1L;

	public RuntimeParseLogEntityImpl() {
		super();
	}

	public RuntimeParseLogEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		// The same name as RuntimeParseLogManagerImpl.getEntityName; the two must agree so that
		// the records written and the rows queried share one type.
		return "wf_runtimeparselog";
	}

	@Override
	public String getSceneType() {
		// The scene type is kept as its text code; the listener converts the scene enum value to
		// that text before setting it.
		return dynamicObject.getString("scenetype");
	}

	@Override
	public void setSceneType(String sceneType) {
		dynamicObject.set("scenetype", sceneType);
	}

	@Override
	public Long getProcessDefinitionId() {
		return dynamicObject.getLong("processdefinitionid");
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		dynamicObject.set("processdefinitionid", processDefinitionId);
	}

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processinstanceid");
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processinstanceid", processInstanceId);
	}

	@Override
	public String getActivityId() {
		return dynamicObject.getString("activityid");
	}

	@Override
	public void setActivityId(String activityId) {
		dynamicObject.set("activityid", activityId);
	}

	@Override
	public String getActivityName() {
		return dynamicObject.getString("activityname");
	}

	@Override
	public void setActivityName(String activityName) {
		dynamicObject.set("activityname", activityName);
	}

	@Override
	public Long getTaskId() {
		// The task id may be absent for parses outside a task, since the listener copies it as
		// given.
		return dynamicObject.getLong("taskid");
	}

	@Override
	public void setTaskId(Long taskId) {
		dynamicObject.set("taskid", taskId);
	}

	@Override
	public String getBusinessKey() {
		return dynamicObject.getString("businesskey");
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set("businesskey", businessKey);
	}

	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entitynumber");
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entitynumber", entityNumber);
	}

	@Override
	public String getBillNo() {
		return dynamicObject.getString("billno");
	}

	@Override
	public void setBillNo(String billNo) {
		dynamicObject.set("billno", billNo);
	}

	@Override
	public String getProcessName() {
		return dynamicObject.getString("processname");
	}

	@Override
	public void setProcessName(String processName) {
		dynamicObject.set("processname", processName);
	}

	@Override
	public String getProcessType() {
		return dynamicObject.getString("processtype");
	}

	@Override
	public void setProcessType(String processType) {
		dynamicObject.set("processtype", processType);
	}

	@Override
	public boolean getSubProcess() {
		// Read with getBoolean because the interface returns a primitive boolean.
		return dynamicObject.getBoolean("subprocess");
	}

	@Override
	public void setSubProcess(boolean subProcess) {
		dynamicObject.set("subprocess", subProcess);
	}

	@Override
	public boolean getStarted() {
		return dynamicObject.getBoolean("started");
	}

	@Override
	public void setStarted(boolean started) {
		dynamicObject.set("started", started);
	}

	@Override
	public Date getParseTime() {
		// Returned as a java.util.Date from the parsetime property.
		return dynamicObject.getDate("parsetime");
	}

	@Override
	public void setParseTime(Date parseTime) {
		dynamicObject.set("parsetime", parseTime);
	}

	@Override
	public String getLogContent() {
		// The log content can be long text; it is copied here exactly as the parser returned it.
		return dynamicObject.getString("logcontent");
	}

	@Override
	public void setLogContent(String logContent) {
		dynamicObject.set("logcontent", logContent);
	}

}
