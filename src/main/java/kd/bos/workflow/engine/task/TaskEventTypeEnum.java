/*
 * Task event types, each mapped to a fixed event code string.
 */
package kd.bos.workflow.engine.task;

/**
 * 任务事件（业务事件中心）的类型
 */
public enum TaskEventTypeEnum {
	TASK_CREATE_EVENT("wf_task_create"),
	COMPLATE_TASK_EVENT("wf_task_complete"),
	TASK_TRANSFER_EVENT("wf_task_transfer"),
	TASK_REMINDER_EVENT("wf_task_reminder"),
	TASK_WITHDRAE_EVENT("wf_task_withdraw"),
	UPDATE_TASK_PARTICIPANT_EVENT("wf_task_updateparticipant");

	/**
	 * The code returned by getCode, set once per constant.
	 */
	private final String code;

	TaskEventTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
