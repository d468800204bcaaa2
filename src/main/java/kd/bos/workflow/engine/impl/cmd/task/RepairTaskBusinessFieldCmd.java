/*
 * Finds the open tasks of a business key and loads the execution whose id is each task's process
 * instance id. When that execution carries a bill number that differs from the task's, the number
 * is copied into the task and the task is saved.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Copies the bill's current number into the open tasks of the bill again.
 */
public class RepairTaskBusinessFieldCmd implements Command<Void> {
    private final String businessKey;

    public RepairTaskBusinessFieldCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey)) {
            kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity exe = commandContext
                    .getExecutionEntityManager().findById(task.getProcessInstanceId());
            // Tasks whose number already matches are left unwritten, and so are tasks whose
            // process has no execution or no bill number.
            if (exe != null && exe.getBillNo() != null && !exe.getBillNo().equals(task.getBillNo())) {
                task.setBillNo(exe.getBillNo());
                commandContext.getTaskEntityManager().update(task);
            }
        }
        return null;
    }
}
