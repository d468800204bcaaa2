/*
 * Clears cached process-definition data for a process instance once its command context closes,
 * then moves the finished process's jobs to history in a separate transaction. The constructors
 * capture the instance id and, optionally, the instance entity plus entity numbers and business
 * keys that the history-move command receives. Only closed() does work; the other callbacks are
 * empty.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.cmd.history.MoveFinishedProcessJobsToHistoryCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ProcessInstanceFinishListener implements CommandContextCloseListener {

    private Long procInstId;
    private ExecutionEntity processInstanceEntity;
    private List<String> entityNumbers;
    private List<String> businessKeys;
    private boolean useCleanFrame;

    public ProcessInstanceFinishListener(ExecutionEntity processInstanceEntity, List<String> businessKeys, boolean useCleanFrame) {
        this.procInstId = processInstanceEntity.getProcessInstanceId();
        this.processInstanceEntity = processInstanceEntity;
        this.businessKeys = businessKeys;
        this.useCleanFrame = useCleanFrame;
    }


    public ProcessInstanceFinishListener(ExecutionEntity processInstanceEntity, List<String> entityNumbers, List<String> businessKeys, boolean useCleanFrame) {
        this.procInstId = processInstanceEntity.getProcessInstanceId();
        this.processInstanceEntity = processInstanceEntity;
        this.entityNumbers = entityNumbers;
        this.businessKeys = businessKeys;
        this.useCleanFrame = useCleanFrame;
    }

    public ProcessInstanceFinishListener(Long procInstId, String businessKey) {
        this.procInstId = procInstId;
    }

    @Override
    public void closed(CommandContext commandContext) {

        // With no instance id there is nothing to evict or archive, so the listener does nothing.
        if (WfUtils.isEmpty(this.procInstId)) {
            return;
        }

        // Eviction happens before the history move and is keyed by the instance id, not a process
        // definition id.
        commandContext.getDeploymentManager().getProcessDefinitionCache().remove(this.procInstId);


        CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
        // REQUIRES_NEW makes the move run in its own transaction, started after the original
        // command context has closed.
        CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
        commandExecutor.execute(commandConfig, ctx -> {
            if (useCleanFrame) {
            }

            // Only a root instance (its root id equals its own id) has its jobs moved;
            // subprocesses are skipped, as is any listener built with the id-only constructor,
            // where the entity is null.
            if (processInstanceEntity != null && this.procInstId.equals(processInstanceEntity.getRootProcessInstanceId())) {
                new MoveFinishedProcessJobsToHistoryCmd(entityNumbers, businessKeys, this.procInstId).execute(ctx);
            }
            return null;
        });
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
    }
}
