/*
 * Stores a condition parse log record in a dynamic object of type wf_conditionparselog. Each
 * getter reads one named property of the inherited dynamicObject, and each setter writes the same
 * property, so a value set here can be read back at once without any store. The no-argument
 * constructor is for new records. The DynamicObject constructor wraps a row that has already been
 * loaded, and reads then return that row's values.
 */
package kd.bos.workflow.engine.impl.log.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 条件解析日志：一次条件计算的表达式、结果与所在流程节点（存于 wf_conditionparselog）
 */
public class ConditionParseLogEntityImpl extends AbstractEntity implements ConditionParseLogEntity {

	/**
	 * Fixed so that serialized records stay compatible while the class keeps the same fields.
	 */
	private static final long serialVersionUID = 1L;

	public ConditionParseLogEntityImpl() {
		super();
	}

	/**
	 * The given object becomes the backing store; later setters change that object itself.
	 */
	public ConditionParseLogEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		// The property names used below must exist on this type; a name missing from it would make
		// get or set fail for that field.
		return "wf_conditionparselog";
	}

	@Override
	public Long getProcessDefinitionId() {
		// Identifier fields are read with getLong and text fields with getString, matching the
		// types the interface declares.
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
	public Long getExecutionId() {
		return dynamicObject.getLong("executionid");
	}

	@Override
	public void setExecutionId(Long executionId) {
		dynamicObject.set("executionid", executionId);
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
	public Long getActivityInstId() {
		return dynamicObject.getLong("activityinstid");
	}

	@Override
	public void setActivityInstId(Long activityInstId) {
		dynamicObject.set("activityinstid", activityInstId);
	}

	@Override
	public String getExpression() {
		return dynamicObject.getString("expression");
	}

	@Override
	public void setExpression(String expression) {
		dynamicObject.set("expression", expression);
	}

	@Override
	public String getLogMsg() {
		return dynamicObject.getString("logmsg");
	}

	@Override
	public void setLogMsg(String logMsg) {
		dynamicObject.set("logmsg", logMsg);
	}

	@Override
	public String getLogMsgDetail() {
		// The detail is read from logmsg_tag, not from a property named after the method; renaming
		// either side separates reads from stored rows.
		return dynamicObject.getString("logmsg_tag");
	}

	@Override
	public void setLogMsgDetail(String logMsgDetail) {
		dynamicObject.set("logmsg_tag", logMsgDetail);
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
	public String getKey() {
		// Maps to the property named key, separate from businesskey above.
		return dynamicObject.getString("key");
	}

	@Override
	public void setKey(String key) {
		dynamicObject.set("key", key);
	}

	@Override
	public String getUserName() {
		return dynamicObject.getString("username");
	}

	@Override
	public void setUserName(String userName) {
		dynamicObject.set("username", userName);
	}

	@Override
	public String getOpName() {
		return dynamicObject.getString("opname");
	}

	@Override
	public void setOpName(String opName) {
		dynamicObject.set("opname", opName);
	}

	@Override
	public String getOpDesc() {
		return dynamicObject.getString("opdesc");
	}

	@Override
	public void setOpDesc(String opDesc) {
		dynamicObject.set("opdesc", opDesc);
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
	public String getItemName() {
		return dynamicObject.getString("itemname");
	}

	@Override
	public void setItemName(String itemName) {
		dynamicObject.set("itemname", itemName);
	}

	@Override
	public String getEntityNumber() {
		// Entity number and bill number describe the business document whose process produced this
		// log.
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
	public String getSuperProcessName() {
		// The parent process name is stored as plain text, not as an id.
		return dynamicObject.getString("superprocessname");
	}

	@Override
	public void setSuperProcessName(String superProcessName) {
		dynamicObject.set("superprocessname", superProcessName);
	}

}
