/*
 * Clears add-sign resources of a given type from a task's current node. execute first records a
 * "withdraw" operation log and a platform log. It then looks up dynamic resources that match this
 * process instance, activity, activity instance and type. If there is nothing to clear it returns
 * "noresource"; otherwise DynProcessProcessorHelper.clearDynProcess does the clearing and supplies
 * the result string.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 清除加签
 * 
 */
public class TaskAddSignClearCmd extends TaskAddSignValidate implements Command<String>, Serializable {
	private static final long serialVersionUID = 1L;

	private Long taskId;

	/**
	 * The resource type to clear; it is used both as the query filter and as the argument to
	 * clearDynProcess.
	 */
	private String type;

	public TaskAddSignClearCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// 1.记录操作日志
		saveOperationLog(commandContext, taskId);
		addPlantformLog(true, new MultiLangEnumBridge("taskId[%s]清除后加签", "TaskAddSignClearCmd_1", "bos-wf-engine"), taskId);


		// 查询当前节点实例上类型为type的动态资源
		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
		// All four filters scope the search to the current activity instance, so resources from
		// earlier visits to the same node are not matched.
		QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter qActivityId = new QFilter("activityid", "=", execution.getActivityId());
		QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		QFilter qType = new QFilter("type", "=", type);
		QFilter[] qFilters = new QFilter[] { qActivityId, qActInstId, qType, qInstanceId };
		List<DynamicResourceEntity> dynamicResourceEntities = commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);
		// Only an empty list gives "noresource"; a null result goes on to clearDynProcess.
		if (dynamicResourceEntities != null && dynamicResourceEntities.isEmpty()){
			return "noresource";
		}
		return DynProcessProcessorHelper.clearDynProcess(execution, type);
	}

	/**
	 * 记录操作日志
	 * 
	 * @param commandContext
	 * @param taskId
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		// Records a "withdraw" entry for the requesting user, with the engine clock time and the
		// note "清除加签".
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("withdraw");
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNote(WfUtils.getPromptWordLocaleString("清除加签", "TaskAddSignClearCmd_0", "bos-wf-engine"));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
}
