/*
 * Suspends one process instance. It checks that the instance exists, sets every execution and task
 * of it to the suspended state through SuspensionStateUtil, and logs the suspension type and
 * reason. The reason and type only reach the log and are not stored on any entity.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 挂起流程实例：实例下的执行实例与任务都置为挂起。
 */
public class SuspendProcessInstanceCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(SuspendProcessInstanceCmd.class);

    protected Long processInstanceId;
    protected ILocaleString suspendReason;
    protected String suspendType;

    /**
     * Reason and type stay null with this constructor; the log then shows an empty reason and the
     * text null as the type.
     */
    public SuspendProcessInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason, String suspendType) {
        this.processInstanceId = processInstanceId;
        this.suspendReason = suspendReason;
        this.suspendType = suspendType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        // A missing id throws WFObjectNotFoundException before any state is changed.
        if (processInstance == null) {
            throw new WFObjectNotFoundException(String.format("process instance %s not found", processInstanceId),
                ExecutionEntity.class);
        }
        // setState leaves executions and tasks that are already suspended as they are.
        SuspensionStateUtil.setState(commandContext, processInstanceId, ManagementConstants.SUSPENDED.getStateCode());
        log.info(String.format("process instance %s suspended, type: %s, reason: %s", processInstanceId, suspendType,
            suspendReason == null ? "" : suspendReason.getLocaleValue()));
        return null;
    }
}
