/*
 * Defers a task listener's after-handle or after-cancel callback until the surrounding command
 * context has closed, then runs it in a fresh transaction through the engine's command executor.
 * While the callback runs, the task and its execution carry the captured event name. Afterwards
 * the task's event name is cleared and the execution's previous name is restored. A callback
 * exception is logged and, when event dispatching is enabled, reported as a job-execution-failure
 * event. Exceptions are not rethrown, so the callback does not interrupt the close of the original
 * context.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WfTraceType;

public class ExecuteTaskListenerTransactionListener extends DefaultCommandContextCloseListener {

    /**
     * Captured at construction and read only inside closed(); eventName decides which callback
     * runs and labels the task and execution, while params is passed to the callback as given.
     */
    protected TaskListener listener;
    protected TaskEntity taskEntity;
    protected String eventName;
    protected Map<String, Object> params;

    public ExecuteTaskListenerTransactionListener(String name, TaskListener listener, TaskEntity taskEntity,
                                                  String eventName, Map<String, Object> params) {
        super(name);
        this.listener = listener;
        this.taskEntity = taskEntity;
        this.eventName = eventName;
        this.params = params;
    }

    /**
     * Does nothing when no listener was supplied; otherwise the whole callback is wrapped in a new
     * command.
     */
    @Override
    public void closed(CommandContext commandContext) {
        if (listener != null) {
            try {
                // transactionRequiresNew makes the callback's database work commit or roll back on
                // its own, apart from the transaction that has just closed.
                CommandConfig commandConfig = commandContext.getProcessEngineConfiguration().getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(commandConfig, new Command<Void>() {
                    public Void execute(CommandContext commandContext) {
                        String lName = "";
                        ExecutionEntity execution = taskEntity.getExecution();
                        // Remember the execution's current event name so the finally block can put
                        // it back after the callback.
                        String event = execution.getEventName();
                        try {
                            lName = listener.getClass().getName();
                            log.debug(String.format("execution after task listener[%s] when tx[%s] is closed.", lName, eventName));
                            taskEntity.setEventName(eventName);
                            execution.setEventName(eventName);
                            // Only the exact name "afterCancel" routes to afterCancelTask; every
                            // other name, null included, goes to afterHandleTask.
                            if ("afterCancel".equals(eventName)) {
                                listener.afterCancelTask(taskEntity, eventName, params);
                            } else {
                                listener.afterHandleTask(taskEntity, eventName, params);
                            }

                            log.debug(String.format(ResManager.loadKDString("成功执行监听[%s]", "ExecuteExecutionListenerTransactionListener_1", "bos-wf-engine", new Object[0]), lName));
                        } catch (Exception e) {
                            String eInfo = WfUtils.getExceptionStacktrace(e);
                            log.debug(String.format(ResManager.loadKDString("监听[%1$s]执行失败[%2$s]", "ExecuteExecutionListenerTransactionListener_2", "bos-wf-engine", new Object[0]), lName, eInfo));
                            // The failure is reported as an event only when the dispatcher is
                            // enabled; otherwise the debug log entry is the only trace.
                            if (commandContext.getEventDispatcher().isEnabled()) {
                                try {
                                    String activityId = "";
                                    if (taskEntity != null && taskEntity.getTaskDefinitionKey() != null) {
                                        activityId = taskEntity.getTaskDefinitionKey();
                                    }

                                    // Each id falls back to 0 and each string to empty when there
                                    // is no task, and the job id is 0 when the trace context holds
                                    // no job info.
                                    Long executionId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getExecutionId();
                                    Long processInstanceId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getProcessInstanceId();
                                    Long processDefId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getProcessDefinitionId();
                                    String businessKey = taskEntity == null ? "" : taskEntity.getBusinessKey();
                                    Long jobId = WfTraceType.get().getJobInfo() == null ? Long.valueOf(0L) : WfTraceType.get().getJobInfo().getCurrentJobId();
                                    String entityNumber = taskEntity == null ? "" : taskEntity.getEntityNumber();
                                    commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE, "listenerErrorWhenCommit", null, activityId, executionId, processInstanceId, processDefId, businessKey, jobId, entityNumber, e));
                                } catch (Exception dispatchException) {
                                    // A failure while dispatching is only warned about, so it
                                    // cannot replace the original listener error.
                                    log.warn(String.format("Exception occurred while dispatching job failure event, ignoring[%s].", WfUtils.getExceptionStacktrace(dispatchException)));
                                }
                            }
                        } finally {
                            // Runs on success and failure alike, so the task does not keep the
                            // temporary event name and the execution returns to the name it had
                            // before.
                            if (taskEntity != null) {
                                taskEntity.setEventName(null);
                            }
                            execution.setEventName(event);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                // Catches anything thrown by the new-transaction command, including exceptions
                // raised before the inner try, and logs it instead of propagating it.
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
    }
}
