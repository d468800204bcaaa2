/*
 * Resolves the task as an open task first and a historic one second. It turns the option map into
 * platform operate options and runs the named operation through OperationServiceHelper on exactly
 * one bill, identified by the task's entity number and business key. An unknown task id throws a
 * KDException instead of returning a result.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs an operation (save, audit, ...) of the platform on the bill of a task (open or handled),
 * with the given operation options.
 */
public class InvokeBusinessOperationCmd implements Command<OperationResult> {
    private final Long taskId;
    private final String operation;
    private final Map<String, String> options;

    public InvokeBusinessOperationCmd(Long taskId, String operation, Map<String, String> options) {
        this.taskId = taskId;
        this.operation = operation;
        this.options = options;
    }

    @Override
    public OperationResult execute(CommandContext commandContext) {
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        OperateOption option = OperateOption.create();
        // Each entry is set as an operation variable with its string value. Null options run the
        // operation with freshly created default options.
        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue());
            }
        }
        // The bill id array holds only this task's business key, so the operation touches that one
        // bill.
        return OperationServiceHelper.executeOperate(operation, task.getEntityNumber(),
                new Object[] {task.getBusinessKey()}, option);
    }
}
