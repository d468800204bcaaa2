/*
 * Finds the latest historic process instance for a business key, takes its root process instance
 * and abandons that root through AbandonProcessCmd if a runtime execution with the root's id still
 * exists; otherwise nothing happens.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 废弃单据所在的根流程实例（仍在运行时）。
 */
public class AbandonRootProcessInstance implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public AbandonRootProcessInstance(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        HistoricProcessInstanceEntity hi = (HistoricProcessInstanceEntity) commandContext
            .getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
        if (hi == null) {
            return null;
        }
        // A null or zero root id means the instance is itself the root: a subprocess whose root is
        // 500 abandons 500, while a top-level instance 300 with root 0 abandons 300.
        Long rootId = hi.getRootProcessInstanceId() == null || hi.getRootProcessInstanceId() == 0L ? hi.getId()
            : hi.getRootProcessInstanceId();
        if (commandContext.getExecutionEntityManager().findById(rootId) != null) {
            // AbandonProcessCmd runs inside this command's context rather than as a separately
            // executed command.
            new AbandonProcessCmd(rootId).execute(commandContext);
        }
        return null;
    }
}
