/*
 * Common read view of a task, shared by running and historic tasks. It exposes ids and process
 * links, localized texts, bill data, form and page keys, variables and state flags. Only the
 * subject, the mobile form key, the processing pages and the handle state have setters.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 任务信息（运行中与历史任务共有的视图）
 */
public interface TaskInfo {

	Long getId();

	ILocaleString getName();

	ILocaleString getSubject();

	ILocaleString getDescription();

	int getPriority();

	String getOwner();

	String getAssignee();

	ILocaleString getTaskAssignee();

	Long getProcessInstanceId();

	Long getExecutionId();

	Long getProcessDefinitionId();

	Date getCreateDate();

	String getTaskDefinitionKey();

	Date getDueDate();

	String getCategory();

	Long getParentTaskId();

	String getFormKey();

	String getMobileFormKey();

	String getProcessingPage();

	String getProcessingMobilePage();

	/**
	 * Task-local and process variables are exposed as separate maps.
	 */
	Map<String, Object> getTaskLocalVariables();

	Map<String, Object> getProcessVariables();

	Date getClaimTime();

	String getBusinessKey();

	String getEntityNumber();

	ILocaleString getEntityName();

	String getBillNo();

	Long getStarterId();

	ILocaleString getStartName();

	ILocaleString getParticipantName();

	ILocaleString getSenderName();

	String getSenderId();

	String getHandleState();

	String getSource();

	String getProcessType();

	String getControl();

	String getValidateOperation();

	String getExecutionType();

	String getBatchOp();

	String getBizTraceNo();

	ILocaleString getCaptionPC();

	ILocaleString getCaptionMob();

	/**
	 * 业务任务：由业务流（而非审批流）产生的任务
	 */
	boolean isBizTask();

	/**
	 * 是否取自历史任务
	 */
	boolean isFromHistory();

	void setSubject(ILocaleString subject);

	void setMobileFormKey(String mobileFormKey);

	void setProcessingPage(String processingPage);

	void setProcessingMobilePage(String processingMobilePage);

	void setHandleState(String handleState);
}
