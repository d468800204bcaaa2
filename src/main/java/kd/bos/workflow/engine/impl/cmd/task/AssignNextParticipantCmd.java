package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Names, on a task, the participants of the next nodes (next node id -> user ids). They are kept
 * in the task's variable "&lt;node id in lower case&gt;assignparticipant" as
 * {currentNodeId: {nextNodeId: [userId, ...]}}, which the preview and the pre-computation read, and
 * joined to the process's dynamic participants, which the participant calculation reads.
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
        // The next tasks' participants are calculated from the process's "dynParticipant"; the
        // assigned users join it as the pre-computation merges them ({nodeId, userIds:"1,2"}). As in
        // the preview, only a non-empty list replaces the calculated users.
        List<Map<String, String>> dynParticipants = new ArrayList<>(value.get(nodeId).size());
        for (Map.Entry<String, List<String>> entry : value.get(nodeId).entrySet()) {
            if (WfUtils.isEmptyForCollection(entry.getValue())) {
                continue;
            }
            Map<String, String> item = new LinkedHashMap<>(2);
            item.put("nodeId", entry.getKey());
            item.put("userIds", WfUtils.listToString(entry.getValue(), ","));
            dynParticipants.add(item);
        }
        new SetDynParticipantVariCmd(taskId, dynParticipants).execute(commandContext);
        return null;
    }
}
