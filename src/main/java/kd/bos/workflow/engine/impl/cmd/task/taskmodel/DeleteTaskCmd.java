/*
 * Deletes or closes a batch of tasks by id for an operator and returns a result for each task.
 * execute first calls verifyTaskEntity, which loads the tasks and records a failure for every
 * requested id not found. It throws when input is missing or no requested task was found. Each
 * loaded task then goes through handleTasks: capture participant ids, delete the task and its
 * related rows, dispatch an event, delete the to-dos and write operation logs. A failure on one
 * task is caught and counted, so the rest still run. taskIds, userId, taskOperation and
 * deleteOperationParam must be set before execute, and batchOperateResult accumulates results
 * across validation and handling.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.exception.WFErrorCode;

public class DeleteTaskCmd extends HandleTask implements Command<BatchOperateResult> {
    protected static Log logger = LogFactory.getLog(DeleteTaskCmd.class);

    /**
     * Compared case-insensitively with taskOperation to choose TASK_DELETED over TASK_SKIP.
     */
    private static final String DELETE = "delete";
    /**
     * Its ignoreDisplay flag decides whether hidden tasks are loaded too; it must be non-null when
     * verification runs.
     */
    protected DeleteOperationParam deleteOperationParam;
    protected List<Long> taskIds;
    protected Long userId;
    /**
     * Label written into every result and into the summary message. "delete" selects the delete
     * event and log; any other value is treated as close.
     */
    protected String taskOperation;

    /**
     * Filled by verifyTaskEntityExist and null before it runs. It holds only the tasks that were
     * found.
     */
    protected List<TaskEntity> taskEntities;
    /**
     * Shared by verification and handling, so missing-id failures and per-task outcomes end up in
     * one result.
     */
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        if (!resultInfo.isSuccess()) {
            // The exception carries the comma-joined ids and the result text, which lists any
            // per-id failures already recorded.
            throw new KDException(WFErrorCode.verifyNotPassError(), "delete",
                WfUtils.listToString(taskIds, ","), batchOperateResult.toString());
        }
        handleTaskEntities(commandContext);
        // Runs once after every task is handled and is empty in this class.
        triggerEvent(commandContext);
        return batchOperateResult;
    }

    protected void triggerEvent(CommandContext commandContext) {
        // TODO 删除/作废/关闭任务事件触发
    }

    protected void handleTaskEntities(CommandContext commandContext) {
        ResultInfo resultInfo;
        // Only tasks that were found are processed; missing ids were already counted as failures
        // during verification.
        for (TaskEntity taskEntity : taskEntities) {
            resultInfo = handleTasks(commandContext, taskEntity);
            if (resultInfo.isSuccess()) {
                batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "success", "",
                    taskEntity.getId(), taskEntity.getBillNo()));
            } else {
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "failed",
                    resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
            }
        }

        // Summary fields are the operation, requested count, success count and failure count. For
        // 3 ids with one missing and one that throws, this gives "delete3条任务，成功1条，失败2条。". The
        // failure count includes the missing id.
        String msgFormat = ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", "DeleteTaskCmd_0",
            "bos-wf-engine", new Object[] {});
        batchOperateResult.setValidateMsg(
            String.format(msgFormat, taskOperation, null == taskIds ? 0 : taskIds.size(),
                batchOperateResult.getSucessCount(), batchOperateResult.getFailedCount()));
    }

    /**
     * 处理逻辑
     *  
     * @param commandContext
     * @param taskEntity
     * @return
     */
    private ResultInfo handleTasks(CommandContext commandContext, TaskEntity taskEntity) {
        try {
            executeBeforeHandleTaskListeners(taskEntity, null);

            // Participant ids are captured before handleTaskInfo deletes the task, so deleteTodo
            // still knows whose to-dos to remove.
            List<Long> deleteUserIds = getTaskUserIds(taskEntity);

            executeHandleTaskListeners(taskEntity, null);

            handleTaskInfo(commandContext, taskEntity);

            dispatchTaskListener(taskEntity);

            deleteTodo(commandContext, taskEntity, deleteUserIds);

            addOperationLog(commandContext, taskEntity);

            executeAfterHandleTaskListeners(taskEntity, null);

        } catch (Exception e) {
            // Any exception becomes a failed result carrying the stack trace, so the loop in
            // handleTaskEntities continues with the next task.
            String description = String.format("task[%s-%s] %s fail, reason[%s]", taskEntity.getId(),
                taskEntity.getBillNo(), taskOperation, WfUtils.getExceptionStacktrace(e));
            return new ResultInfo(false, description);
        }
        return new ResultInfo(true);
    }

    /**
     * 获取任务上参与人
     *
     * @param taskEntity
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> getTaskUserIds(TaskEntity taskEntity) {
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        // One user id per identity link, in link order.
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            userIds.add(identityLink.getUserId());
        }
        return userIds;
    }

    /**
     * 操作日志记录
     *  
     * @param commandContext
     * @param taskEntity
     * @return void
     */
    protected void addOperationLog(CommandContext commandContext, TaskInfo taskEntity) {
        // Matched case-insensitively; every other operation is logged as closing the task.
        boolean isDelte = "delete".equalsIgnoreCase(taskOperation);

        ILocaleString note = isDelte ? WfUtils.getPromptWordLocaleString("删除任务", "DeleteTaskCmd_1", "bos-wf-engine")
            : WfUtils.getPromptWordLocaleString("关闭任务", "DeleteTaskCmd_2", "bos-wf-engine");
        MultiLangEnumBridge opNameBridge = isDelte
            ? new MultiLangEnumBridge("删除任务", "DeleteTaskCmd_1", "bos-wf-engine")
            : new MultiLangEnumBridge("关闭任务", "DeleteTaskCmd_2", "bos-wf-engine");
        String opKey = isDelte ? "delete" : "close";

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setTaskId(taskEntity.getId());
        // The log time comes from the engine clock, not the system clock.
        operationLog.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        operationLog.setType(isDelte ? "deleteTask" : "closeTask");
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNote(note);
        operationLog.setTerminalWay("background");

        // The same entity goes to WfOperationLogUtil and is then inserted into the operation log
        // table. Afterwards a platform operation log is also added for wf_task with a success
        // message.
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);

        commandContext.getOperationLogEntityManager().insert(operationLog);

        WfUtils.addOpLog("wf_task", opKey, opNameBridge,
            new MultiLangEnumBridge("操作成功。", "DeleteTaskCmd_6", "bos-wf-engine"));
    }

    /**
     * 删除任务
     *  
     * @param commandContext
     * @param taskEntity
     * @return void
     */
    protected void handleTaskInfo(CommandContext commandContext, TaskEntity taskEntity) {
        // 删除任务
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // After the task itself, the rows keyed by its id are removed: countersign details, old
        // comments, rule relations and handle logs.
        taskHelper.deleteTaskEntity(taskEntity, "deleteTaskApi[taskmodel]", true, false);
        // 删除会签明细
        Long taskId = taskEntity.getId();
        commandContext.getTrdCommentEntityManager().delete(taskId);
        // 删除旧表评论数据
        commandContext.getCommentEntityManager().deleteCommentsByTaskId(taskId);

        // One filter on the task id serves both the rule-relation delete and the handle-log
        // delete.
        QFilter[] filters = new QFilter[] {new QFilter("taskid", "=", taskId)};
        // 删除RuleTaskRelation
        commandContext.getRuleTaskRelationEntityManager().deleteByFilters(filters);
        // 删除handlelog
        commandContext.getTaskHandleLogEntityManager().deleteByFilters(filters);
    }

    /**
     * 发布任务监听事件
     *  
     * @param taskEntity
     * @return void
     */
    protected void dispatchTaskListener(TaskInfo taskEntity) {
        ActivitiEventType activitiEventType = null;
        // Unlike CreateTaskCmd, the event is dispatched without checking whether the dispatcher is
        // enabled.
        if (DELETE.equalsIgnoreCase(taskOperation)) {
            activitiEventType = ActivitiEventType.TASK_DELETED;
        } else {
            activitiEventType = ActivitiEventType.TASK_SKIP;
        }
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(activitiEventType, taskEntity));
        // TODO 事件配置
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {

    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {

    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {

    }

    /**
     * 待办删除
     *  
     * @param commandContext
     * @param taskEntity
     * @return void
     * @Title: deleteTodo
     * @Desc: 删除待办
     */
    private void deleteTodo(CommandContext commandContext, TaskEntity taskEntity, List<Long> userIds) {
        // userIds were taken before deletion because the task's identity links may no longer be
        // readable afterwards.
        commandContext.getMessageService().deleteToDo(taskEntity.getId(), userIds);
    }

    /**
     * 校验输入
     *  
     * @param commandContext
     * @return
     */
    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        // A null or empty id list fails before any lookup.
        if (taskIds == null || taskIds.isEmpty()) {
            String message =
                ResManager.loadKDString("传入的任务ID不能为空。", "DeleteTaskCmd_3", "bos-wf-engine", new Object[] {});
            return new ResultInfo(false, message);
        }
        // The operator is required because it becomes the owner of the operation log.
        if (WfUtils.isEmpty(userId)) {
            String message =
                ResManager.loadKDString("传入的操作人不能为空。", "DeleteTaskCmd_4", "bos-wf-engine", new Object[] {});
            return new ResultInfo(false, message);
        }

        verifyTaskEntityExist(commandContext);
        // Proceeds when at least one task was found, that is, when fewer failures were recorded
        // than ids were requested. For example, 3 ids with all 3 missing give 3 results, which is
        // not less than 3, so validation fails.
        if (batchOperateResult.getOperateResults().size() < taskIds.size()) {
            return new ResultInfo(true);
        } else {
            return new ResultInfo(false, String.format("%s task failed", taskOperation));
        }
    }

    /**
     * 任务数据校验
     *  
     * @return void
     */
    protected void verifyTaskEntityExist(CommandContext commandContext) {
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        if (deleteOperationParam.isIgnoreDisplay()) {
            // With ignoreDisplay set, tasks are loaded regardless of their display state.
            taskEntities = taskEntityManager.findByTaskIds(taskIds);

        } else {
            // 只查正在显示的任务。暂不提供查询已删除的任务
            taskEntities = taskEntityManager.findByTaskIds(taskIds.toArray(new Long[] {}), true);
        }

        // Runs only when the counts differ. The requested ids are copied, each found id is
        // removed, and whatever remains is reported missing.
        if (taskEntities.size() != taskIds.size()) {
            List<Long> tIds = new ArrayList<>(taskIds);
            for (TaskEntity taskEntity : taskEntities) {
                // getId() returns a Long, so remove(Object) is used, dropping one matching id
                // rather than removing by index. For example, ids [1,2,3] with 1 and 3 found leave
                // 2, which is recorded as failed with an empty bill number.
                tIds.remove(taskEntity.getId());
            }
            String msg;
            for (Long tId : tIds) {
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                msg = String.format(
                    ResManager.loadKDString("任务[%s]可能已经被处理完成。", "DeleteTaskCmd_5", "bos-wf-engine", new Object[] {}), tId);
                batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "failed", msg, tId, ""));
            }
        }
    }
}
