/*
 * Declares the fields of one condition parse log record. These cover where the evaluation happened
 * (process definition, instance, execution, activity and activity instance), what was evaluated
 * (the expression, the message and its detail) and descriptive text (user, operation, process,
 * item, entity, bill and parent process name). ConditionParseLogEntityImpl keeps each getter and
 * setter pair in one property of a dynamic object.
 */
package kd.bos.workflow.engine.impl.log.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 条件解析日志：一次条件计算的表达式、结果与所在流程节点
 */
public interface ConditionParseLogEntity extends Entity {

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	Long getExecutionId();

	void setExecutionId(Long executionId);

	String getActivityId();

	void setActivityId(String activityId);

	Long getActivityInstId();

	void setActivityInstId(Long activityInstId);

	String getExpression();

	void setExpression(String expression);

	String getLogMsg();

	void setLogMsg(String logMsg);

	/**
	 * The detail is separate from the message: the implementation stores it under the logmsg_tag
	 * property, not under logmsg.
	 */
	String getLogMsgDetail();

	void setLogMsgDetail(String logMsgDetail);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	/**
	 * Unlike the business key, this is a free key of its own; the implementation maps it to the
	 * property named key.
	 */
	String getKey();

	void setKey(String key);

	String getUserName();

	void setUserName(String userName);

	String getOpName();

	void setOpName(String opName);

	String getOpDesc();

	void setOpDesc(String opDesc);

	String getProcessName();

	void setProcessName(String processName);

	String getItemName();

	void setItemName(String itemName);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getBillNo();

	void setBillNo(String billNo);

	String getSuperProcessName();

	void setSuperProcessName(String superProcessName);

}
