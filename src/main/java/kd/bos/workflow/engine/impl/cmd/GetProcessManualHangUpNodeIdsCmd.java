/*
 * Maps each manually suspended node of a process instance to its suspension note. It reads the
 * running dead-letter jobs whose error type equals the manual-suspend code, and each job's
 * exception message holds the note.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;

/**
 * 流程实例中手工挂起的节点及挂起说明。
 */
public class GetProcessManualHangUpNodeIdsCmd implements Command<Map<String, String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;

    public GetProcessManualHangUpNodeIdsCmd(Long procInstId) {
        this.procInstId = procInstId;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> nodes = new HashMap<>();
        for (DeadLetterJobEntity job : commandContext.getDeadLetterJobEntityManager()
            .findRunningJobsByProcessInstanceId(procInstId)) {
            if (job.getElementId() != null && SuspendType.MANUALSUSPEND.getCode().equals(job.getErrorType())) {
                // With several manual jobs on one node, the last one read overwrites the earlier
                // notes.
                nodes.put(job.getElementId(), job.getExceptionMessage());
            }
        }
        return nodes;
    }
}
