package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Names, on a task, the participants of the next nodes (next node id -> user ids). They are kept
 * in the task's variable "&lt;node id in lower case&gt;assignparticipant" as
 * {currentNodeId: {nextNodeId: [userId, ...]}}, which the participant calculation reads.
 */
public class AssignNextParticipantCmd implements Command<Void> {
    private final Long taskId;
    private final Map<String, List<String>> nodeParticipants;

    public AssignNextParticipantCmd(Long taskId, Map<String, List<String>> nodeParticipants) {
        this.taskId = taskId;
        this.nodeParticipants = nodeParticipants;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        String nodeId = task.getTaskDefinitionKey();
        Map<String, Map<String, List<String>>> value = new HashMap<>(1);
        value.put(nodeId, nodeParticipants == null ? new HashMap<>() : nodeParticipants);
        task.setVariableLocal(nodeId.toLowerCase() + "assignparticipant", SerializationUtils.toJsonString(value));
        return null;
    }
}
