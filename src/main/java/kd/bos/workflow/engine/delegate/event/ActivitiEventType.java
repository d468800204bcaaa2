/*
 * The kinds of engine events. Each kind pairs a camelCase code with a Chinese display name, and
 * both are fixed per constant. The entries cover entity lifecycle, job execution, activity
 * cancellation, task actions such as create, complete, transfer and delegate, and the outcome of
 * business execution.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 引擎事件类型
 */
public enum ActivitiEventType {
	/**
	 * The four ENTITY_ kinds are built through ActivitiEventBuilder.createEntityEvent, which takes
	 * the type as a parameter.
	 */
	ENTITY_CREATED("entityCreated", "实体创建"),
	ENTITY_INITIALIZED("entityInitialized", "实体初始化"),
	ENTITY_UPDATED("entityUpdated", "实体更新"),
	ENTITY_DELETED("entityDeleted", "实体删除"),
	JOB_EXECUTION_FAILURE("jobExecutionFailure", "作业执行失败"),
	JOB_EXECUTION_FINISH("jobExecutionFinish", "作业执行完成"),
	JOB_FINISH_DOTESTINGPLAN("jobFinishDoTestingPlan", "作业完成执行测试方案"),
	ACTIVITY_CANCELLED("activityCancelled", "节点取消"),
	TASK_CREATED("taskCreated", "任务创建"),
	TASK_COMPLETED("taskCompleted", "任务完成"),
	TASK_DELETED("taskDeleted", "任务删除"),
	TASK_SKIP("taskSkip", "任务跳过"),
	TASK_AUTOAUDIT("taskAutoAudit", "任务自动审批"),
	TASK_TRANSFER("taskTransfer", "任务转交"),
	TASK_DELEGATE("taskDelegate", "任务委托"),
	TASK_DELEGATERESUME("taskDelegateResume", "任务委托恢复"),
	TASKWITHDRAW_RESTORE("taskWithdrawRestore", "任务撤回恢复"),
	BUSINESS_EXECUTE_SUCCESS("businessExecuteSuccess", "业务执行成功"),
	BUSINESS_EXECUTE_FAIL("businessExecuteFail", "业务执行失败");

	/**
	 * The code is the stable key, for example "taskCreated", while the name is only display text.
	 */
	private final String code;
	private final String name;

	ActivitiEventType(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
