/*
 * Checks that the process instance exists, then sets the active state code on it through
 * SuspensionStateUtil and returns nothing.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 激活流程实例：实例下的执行实例与任务都置为活动。
 */
public class ActivateProcessInstanceCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    protected Long processInstanceId;

    public ActivateProcessInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Throws WFObjectNotFoundException naming the id before any state change, so an unknown id
        // changes nothing.
        if (commandContext.getExecutionEntityManager().findById(processInstanceId) == null) {
            throw new WFObjectNotFoundException(String.format("process instance %s not found", processInstanceId),
                ExecutionEntity.class);
        }
        // The state code comes from ManagementConstants.ACTIVE, the same constant the definition
        // activation command uses for instances.
        SuspensionStateUtil.setState(commandContext, processInstanceId, ManagementConstants.ACTIVE.getStateCode());
        return null;
    }
}
