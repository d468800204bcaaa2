/*
 * Lists the node ids of a process instance that have running dead-letter jobs not marked as manual
 * suspension. It complements GetProcessManualHangUpNodeIdsCmd, which reads the same jobs and keeps
 * only the manual ones.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;

/**
 * 流程实例中因异常挂起的节点：有未处理死信作业（非手工挂起）的节点。
 */
public class GetProcessHangUpNodeIdsCmd implements Command<Set<String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;

    public GetProcessHangUpNodeIdsCmd(Long procInstId) {
        this.procInstId = procInstId;
    }

    @Override
    public Set<String> execute(CommandContext commandContext) {
        Set<String> nodeIds = new HashSet<>();
        for (DeadLetterJobEntity job : commandContext.getDeadLetterJobEntityManager()
            .findRunningJobsByProcessInstanceId(procInstId)) {
            // Jobs without an element id are ignored. A null error type counts as non-manual,
            // because the constant's code is the receiver of equals.
            if (job.getElementId() != null && !SuspendType.MANUALSUSPEND.getCode().equals(job.getErrorType())) {
                nodeIds.add(job.getElementId());
            }
        }
        return nodeIds;
    }
}
