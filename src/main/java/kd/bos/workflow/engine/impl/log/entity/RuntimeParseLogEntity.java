/*
 * Declares the fields of one runtime parse log record: the scene type, the process, activity and
 * task it concerns, the business document, process name and type, flags for subprocess and
 * started, the time parsing began, and the produced log text. ExecuteLogCreateListener fills these
 * from a log context, and RuntimeParseLogEntityImpl keeps them in a dynamic object.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 运行时解析日志：一次参与人、寻址等解析的过程文本
 */
public interface RuntimeParseLogEntity extends Entity {

	String getSceneType();

	void setSceneType(String sceneType);

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	String getActivityId();

	void setActivityId(String activityId);

	String getActivityName();

	void setActivityName(String activityName);

	Long getTaskId();

	void setTaskId(Long taskId);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getBillNo();

	void setBillNo(String billNo);

	String getProcessName();

	void setProcessName(String processName);

	String getProcessType();

	void setProcessType(String processType);

	/**
	 * Unlike the id fields, the two flags are primitive booleans, so they cannot be null through
	 * this interface.
	 */
	boolean getSubProcess();

	void setSubProcess(boolean subProcess);

	boolean getStarted();

	void setStarted(boolean started);

	/**
	 * Set from the log context's start parse time, so it marks when parsing began, not when the
	 * record was written.
	 */
	Date getParseTime();

	void setParseTime(Date parseTime);

	/**
	 * Holds the full text produced by the parser for one log context.
	 */
	String getLogContent();

	void setLogContent(String logContent);

}
