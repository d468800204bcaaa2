/*
 * Activates a process instance and, when cascade is set, walks down its sub-process instances. For
 * each execution of the instance it finds the sub-process instance started from that execution and
 * activates it by running this command again with cascade on, so suspended descendants at every
 * depth are reached.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 激活流程实例；cascade 为真时一并激活其下各级子流程实例。
 */
public class ActivateProcessInstanceByProcessInstanceIdCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private boolean cascade;

    public ActivateProcessInstanceByProcessInstanceIdCmd(Long processInstanceId, boolean cascade) {
        this.processInstanceId = processInstanceId;
        this.cascade = cascade;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The given instance is activated first and always, whatever the cascade flag.
        new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);
        if (cascade) {
            for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) })) {
                ExecutionEntity sub = commandContext.getExecutionEntityManager()
                    .findSubProcessInstanceBySuperExecutionId(execution.getId());
                // Only a suspended sub-instance is activated and descended into. A sub-instance
                // that is already active is skipped, and so are its own sub-instances.
                if (sub != null && sub.isSuspended()) {
                    new ActivateProcessInstanceByProcessInstanceIdCmd(sub.getProcessInstanceId(), true)
                        .execute(commandContext);
                }
            }
        }
        return null;
    }
}
