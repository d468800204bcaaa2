/*
 * Completes a batch of approval tasks for one user, or re-runs deferred follow-up work for tasks
 * that were already completed, and returns a result message. The constructor taking a List and
 * opinion serves the normal path, while the array constructor sets the compensation flag that
 * routes execute to the compensation branch. The normal path checks the ids, loads the pending
 * tasks, merges the opinion into the variables, stamps and completes each task through the
 * inherited helpers, and then hands the tasks to TaskHelper for fast completion, follow-up job
 * planning and operation logging. The task cache mark is cleared at the end, whatever the outcome.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

public class BatchComplateCustomTasksCmd extends BatchComplateMCTasks implements Command<String> {

	private Log logger = LogFactory.getLog(this.getClass());
	// task id数组
	private Long[] taskids;
	// 用户id
	private Long userId;
	// 意见内容
	private ILocaleString opinion;
	// 流程变量
	private Map<String, Object> variables;
	// 提交校验
	private boolean verify = false;
	// 是否为补偿
	private boolean compensation = false;

	public BatchComplateCustomTasksCmd(List<Long> taskIds, Long userId, ILocaleString opinion,
			boolean verify, Map<String, Object> variables) {
		// A null or empty list leaves taskids null; the ids are otherwise copied in list order.
		if (taskIds != null && taskIds.size() > 0) {
			this.taskids = new Long[taskIds.size()];
			for (int i = 0; i < taskIds.size(); i++) {
				taskids[i] = taskIds.get(i);
			}
		}
		this.userId = userId;
		this.opinion = opinion;
		this.verify = verify;
		this.variables = variables;
	}

	public BatchComplateCustomTasksCmd(Long[] taskids, Long userId, boolean compensation,
			Map<String, Object> variables) {
		this.taskids = taskids;
		this.compensation = compensation;
		this.variables = variables;
		this.userId = userId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		JSONArray successIds = new JSONArray();
		int failedCount = 0;
		int successCount = 0;
		int taskBalance = 0;
		StringBuilder failedBillnos = new StringBuilder();
		List<TaskEntity> tasks = null;
		// In compensation mode there is no check, counting or cache clearing; the result is either
		// a "task already handled" message naming the first id, or null once the compensation
		// handling has run.
		if (compensation) {
			// task补偿
			tasks = super.getTaskEntityList(commandContext, compensation, null, taskids);
			if (tasks == null || tasks.isEmpty()) {
				return String.format(ResManager.loadKDString("任务“%s”已处理。",
						"BatchCompleteTask_6", "bos-wf-engine", new Object[0]), taskids[0]);
			}
			super.handleTaskWhenCompensation(commandContext, tasks, variables, userId);
			return null;
		}
		if (!super.checkTasks(taskids, null)) {
			return null;
		}
		try {
			// 查询待处理的任务
			tasks = super.getTaskEntityList(commandContext, compensation, null, taskids);
			int resultSize = tasks.size();
			// Ids that produced no pending task are counted as the balance, e.g. 5 ids with 3
			// tasks found gives 2.
			taskBalance = taskids.length - resultSize;
			variables = super.getVariables(commandContext, variables, opinion, userId);
			// 设置task意见，并且处理task
			Map<String, Object> map = super.setTaskComplate(commandContext, tasks, verify, variables,
					failedBillnos, successIds);
			failedCount += (int) map.get("failedCount");
			successCount += (int) map.get("successCount");
			StringBuilder handleTaskNotice = (StringBuilder) map.get("handleTaskNotice");
			List<TaskEntity> taskEntityList = (List<TaskEntity>) map.get("taskEntityList");
			// task快速流转,使用quickBatchCompleteTask方法
			try {
				TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
				// Completion runs asynchronously only when more than one task was loaded.
				boolean async = tasks.size() > 1;
				taskHelper.quickBatchCompleteTask(taskEntityList, super.getUserId(userId), async);
				// These flags are stored in the variables before the compensation job is planned,
				// so the planned job receives them.
				variables.put("updateQuantitySummaryDone", Boolean.TRUE);
				variables.put("savedLogMark", "true");
				taskHelper.planBatchCompensationTaskJob(taskEntityList, variables);
				// 记录任务操作日志
				taskHelper.addOperationLogForTasks(commandContext, taskEntityList, variables, userId);
			} catch (Exception e) {
				// A failure anywhere in the fast-completion block counts as a single failure,
				// whatever the number of tasks, and its message is appended to the notice from
				// setTaskComplate.
				failedCount += 1;
				handleTaskNotice.append(e.getMessage());
				logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
			}
			WfUtils.addOpLog("wf_task", "submit",
					new MultiLangEnumBridge("提交审批任务", "BatchCompleteTask_4", "bos-wf-engine"),
					new MultiLangEnumBridge("审批任务提交成功。", "BatchCompleteTask_9", "bos-wf-engine"));
		} catch (Exception e) {
			failedCount += 1;
			logger.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			// The cache mark is removed in finally so that it is cleared after a failure as well
			// as after success.
			super.removeTaskCacheSign(taskids, null);
		}
		// 组装处理结果
		return super.getResultOfTaskComplate(taskBalance, failedCount, successCount, successIds,
				failedBillnos, tasks);
	}
}
