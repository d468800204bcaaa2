/*
 * Skips the current node's task, or a node with no task, and lets the execution continue,
 * reactivating the process instance first when the suspend flag is set. execute first finds the
 * task by its stored id and falls back to the first task of the execution. An audit abort started
 * by this same execution ends early with plain async continuation. For task-less call activities
 * and bill tasks, a local or cross-tenant subprocess check decides between continuing and calling
 * the abandon helper; other task-less nodes just continue. For real tasks, a distributed lock per
 * task id guards the skip.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityUtil;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

public class SkipTaskAndContinueCmd implements Command<Void> {

    /**
     * Read from the execution in the constructor, so it reflects the execution's task at that
     * moment and may be stale or missing by the time execute runs.
     */
    private Long currentTaskId;
    private Long curUserId;
    private Map<String, Object> variables;
    private ExecutionEntity execution;
    /**
     * Left false by the three-argument constructor, so that path never reactivates a process
     * instance.
     */
    private boolean isSuspendProcess;
    private Log log = LogFactory.getLog(this.getClass());

    public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables) {
        this.execution = execution;
        currentTaskId = execution.getCurrentTaskId();
        this.curUserId = curUserId;
        this.variables = variables;
    }

    public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
                                  boolean isSuspendProcess) {
        this.execution = execution;
        currentTaskId = execution.getCurrentTaskId();
        this.curUserId = curUserId;
        this.variables = variables;
        this.isSuspendProcess = isSuspendProcess;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        log.debug("SkipTaskAndContinueCmd");
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // May return null, in which case the first task of the execution is used; with several
        // tasks only index 0 is considered.
        TaskEntity task = commandContext.getTaskEntityManager().findById(currentTaskId);
        if (task == null) {
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByExecutionId(execution.getId());
            if (tasks != null && tasks.size() > 0) {
                task = tasks.get(0);
            }
        }

        // 审批中终止由当前执行触发时，直接继续往下执行
        if (leaveWhenAuditAbort(variables)) {
            // Returns before dynamic-flow variables are extracted or stored, so the passed map is
            // neither stored on the execution nor on a task here.
            taskHelper.planExecutionOperationAsync(commandContext, execution);
            return null;
        }

        // Replaces the field, so every later step, including the audit-free branches and the task
        // variables, uses the extracted map.
        variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(execution, variables);
        Object type = variables.get("dynType");
        // For example dynType "abortByParentProcessJump" makes cascade false, so reactivation
        // below does not cascade; null or any other value makes it true.
        boolean cascade = !isDynTypeFromParent(type); // 非父流程触发时级联激活

        if (task == null) {// 无任务的节点跳转
            DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);
            this.execution.setVariablesLocal(variables);
            // record activityExecution skipType
            String skipReason = (String)execution.getVariable("skipReason");
            String executionType = (String)execution.getVariable("executionType");
            commandContext.getHistoryManager().recordActivityExecutionType(execution, executionType, skipReason);
            FlowElement currentFlowElement = execution.getCurrentFlowElement();

            // 评论驳回不需要考虑子流程
            if (currentFlowElement instanceof CallActivity || currentFlowElement instanceof BillTask) {

                // String.valueOf turns a missing variable into the text "null", which
                // isSubprocessFinished treats as no cross-tenant info; for execution 100 at
                // activity "act1" the key is "100_act1_subCrossTenantInfo".
                String crossTenantInfoStr = String.valueOf(execution
                        .getVariable(String.format("%s_%s_subCrossTenantInfo", execution.getId(), execution.getActivityId())));
                // 准备异地子流程跳转所需的参数
                variables.put("crossTenantInfoStr", crossTenantInfoStr);

                if (isSubprocessFinished(commandContext, crossTenantInfoStr)) {// 子流程已结束
                    if (currentFlowElement instanceof CallActivity) {
                        if (isSuspendProcess) {// 挂起
                            // Call activities use ActivateProcessInstanceCmd without the cascade
                            // flag, unlike the bill task branch below.
                            new ActivateProcessInstanceCmd(execution.getProcessInstanceId()).execute(commandContext); // 子流程父节点激活
                        }
                        ExecutionEntity parent = execution.getParent();
                        // Variables are copied only to a non-scope parent that is a multi-instance
                        // root; the unfinished branch copies them to any non-scope parent.
                        if (parent != null && !parent.isScope() && parent.isMultiInstanceRoot()) {
                            parent.setVariablesLocal(variables);
                        }
                        // Continuation is planned for a call activity whether or not the process
                        // was suspended.
                        taskHelper.planExecutionOperationAsync(commandContext, execution);
                    } else {
                        if (isSuspendProcess) {
                            new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade)
                                    .execute(commandContext);// 通过激活父流程间接激活级联子流程引擎节点，往下执行.
                        } else {
                            taskHelper.planExecutionOperationAsync(commandContext, execution);
                        }
                    }
                } else {// 子流程未结束
                    log.info("subProcessNotFinished, executionId:" + execution.getId());
                    ExecutionEntity parent = execution.getParent();
                    if (parent != null && !parent.isScope()) {
                        parent.setVariablesLocal(variables);
                    }
                    // The subprocess is abandoned through the super execution, and no continuation
                    // is planned in this branch; only reactivation happens when suspended.
                    CallActivityUtil.abandonCallActivityBySuperExecution(commandContext, execution, variables);
                    if (isSuspendProcess) {//挂起
                        new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade)
                                .execute(commandContext);// 通过激活父流程间接激活级联子流程引擎节点，往下执行.
                    }
                }
                return null;
            } else {
                // Any other task-less element, such as one reached by a comment rejection,
                // continues without a subprocess check.
                log.info(this.execution.toString() + ":skip by comment");
                if (isSuspendProcess) {
                    new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade)
                            .execute(commandContext);// 通过激活父流程间接激活级联子流程引擎节点，往下执行.
                } else {
                    taskHelper.planExecutionOperationAsync(commandContext, execution);
                }
                return null;
            }
        }

        // 子流程结束去往上级流程时，需先更新变量
        String callActivityDynType = CallActivityUtil.getCallActivityFinishedDynType(type);
        // Variables are stored on the execution only when the dynType maps to a
        // call-activity-finished type.
        if (callActivityDynType != null) {
            this.execution.setVariablesLocal(variables);
        }

        // The key is built from the task id, so any code locking "wf/taskcomplete/" with the same
        // id is serialized against this skip.
        DLock lock = DLock.create(String.format("wf/taskcomplete/%s", task.getId()),
                String.format(ResManager.loadKDString("跳转[%1$s]", "SkipTaskAndContinueCmd_1", "bos-wf-engine",
                        new Object[0]), task.getId())).fastMode();
        // try-with-resources releases the lock on every exit, including the exception thrown when
        // the lock is not obtained.
        try (DLock ignored = lock) {
            // Waits up to 60000 ms (one minute) before giving up.
            boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
            if (!lockNotNeededOrSuccess) {
                throw new KDBizException(
                    ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。",
                        "WorkflowServiceImpl_51", "bos-wf-engine", new Object[0]));
            }

            if (isSuspendProcess) {
                // A displayed task with no running dead-letter job is reactivated and then
                // skipped, in that order.
                if (task.isDisplay() && !existRunningDeadLetterJob(commandContext, execution.getProcessInstanceId())) {// 显示的任务，且无待办死信任务
                    new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade)
                            .execute(commandContext);// 通过激活父流程间接激活级联子流程引擎节点，往下执行.
                    task.setVariablesLocal(variables);
                    taskHelper.skipTask(task, curUserId, variables);
                } else {// 非显示的任务 或 存在待办死信任务
                    // In this branch the task is not skipped; variables are stored, the instance
                    // is reactivated and only the execution type is recorded.
                    task.setVariablesLocal(variables);
                    new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade)
                            .execute(commandContext);
                    String skipReason = (String)variables.get("skipReason");
                    String executionType = (String)variables.get("executionType");
                    // record activityExecution skipType
                    commandContext.getHistoryManager().recordActivityExecutionType(execution, executionType, skipReason);
                }
            } else {// 不挂起
                // Without suspension the task is skipped directly and no activation command runs.
                task.setVariablesLocal(variables);
                taskHelper.skipTask(task, curUserId, variables);
            }

        }
        return null;
    }

    /**
     * True only when the source process instance id is a Long, "<sourceId>_triggerExecutionId"
     * holds a Long equal to this execution's id, dynType is absent and the source equals this
     * process instance; for source 5 and "5_triggerExecutionId" = 9 with execution 9 in instance
     * 5, it returns true.
     */
    private boolean leaveWhenAuditAbort(Map<String, Object> variables) {
        if (variables != null && variables.get("auditAbort_sourceProcessInstanceId") instanceof Long) {
            Long sourceProcInstId = (Long)variables.get("auditAbort_sourceProcessInstanceId");
            String triggerKey = String.format("%s_%s", sourceProcInstId, "triggerExecutionId");
            if (variables.get(triggerKey) instanceof Long) {
                Long triggerExecutionId = (Long)variables.get(triggerKey);
                Object dynType = variables.get("dynType");
                // dynType is checked on the raw map, before dynamic-flow extraction replaces it.
                return dynType == null && triggerExecutionId.equals(execution.getId())
                        && sourceProcInstId.equals(execution.getProcessInstanceId());
            }
        }
        return false;
    }

    /**
     * Local child executions are checked first; the cross-tenant handler is asked only when there
     * are none and the info string is neither empty nor "null".
     */
    private boolean isSubprocessFinished(CommandContext commandContext, String crossTenantInfoStr) {
        /** 是否存在子流程 */
        List<ExecutionEntity> childExecutions =
            commandContext.getExecutionEntityManager().findChildExecutionsBySuperExecId(execution.getId());
        boolean existSubExe = childExecutions != null && !childExecutions.isEmpty();

        // 判断异地子流程是否存在
        if (!existSubExe && WfUtils.isNotEmpty(crossTenantInfoStr) && !"null".equals(crossTenantInfoStr)) {
            CrossTenantInfo crossTenantInfo = SerializationUtils.fromJsonString(crossTenantInfoStr, CrossTenantInfo.class);
            CrossTenantProcessHandler crossTenantProcessHandler =
                CrossTenantInformationHelper.getCrossTenantProcessHandler(null);
            // The handler reports finished, so a finished remote subprocess leaves existSubExe
            // false and the method returns true.
            existSubExe = !crossTenantProcessHandler.isSubprocessFinished(crossTenantInfo, execution.getBusinessKey(), execution.getId());
        }
        // 子流程是否结束
        return !existSubExe;
    }

    private boolean existRunningDeadLetterJob(CommandContext commandContext, Long processInstanceId) {
        // Used only for suspended processes with a displayed task, to choose between skipping the
        // task and only reactivating.
        return commandContext.getDeadLetterJobEntityManager().existRunningDeadLetterJob(processInstanceId);
    }

    /**
     * True for exactly the three parent-triggered abort strings; null or non-string values return
     * false.
     */
    private boolean isDynTypeFromParent(Object type) {
        // 动态类型是否由父流程跳转、终止或撤回触发
        if (!("abortByParentProcessJump".equals(type) || "abortByParentProcessAbort".equals(type)
            || "abortByParentProcessWithdraw".equals(type))) {
            return false;
        }
        return true;
    }
}
