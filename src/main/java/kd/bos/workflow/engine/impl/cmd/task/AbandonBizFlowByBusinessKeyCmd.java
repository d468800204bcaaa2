/*
 * Ends the business-flow instances of a bill. It looks up the executions with the business key and
 * the BizFlow process type. Each root execution, whose id equals its process instance id, is
 * abandoned through AbandonProcessCmd in the same command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Ends the running business flow instances a bill takes part in.
 */
public class AbandonBizFlowByBusinessKeyCmd implements Command<Void> {
    private final String businessKey;

    public AbandonBizFlowByBusinessKeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The process type is compared with the enum constant's name.
        QFilter[] filters = {new QFilter("businesskey", "=", businessKey),
            new QFilter("processtype", "=", ModelType.BizFlow.name())};
        for (ExecutionEntity exe : commandContext.getExecutionEntityManager().findByQueryFilters(filters)) {
            // Child executions are skipped, so each instance is abandoned once, through its root.
            if (exe.getId().equals(exe.getProcessInstanceId())) {
                new AbandonProcessCmd(exe.getProcessInstanceId()).execute(commandContext);
            }
        }
        return null;
    }
}
