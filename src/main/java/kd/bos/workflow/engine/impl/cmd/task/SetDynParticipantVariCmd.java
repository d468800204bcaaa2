/*
 * Reads the process variable "dynParticipant" as a JSON list of maps and indexes its entries by
 * "nodeId". The given entries are laid over them, and the merged list is written back as JSON.
 * Only an open task is accepted; an unknown id throws a KDException.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Sets the dynamic participants of nodes ([{nodeId, userIds:"1,2"}]) in the process variable
 * "dynParticipant" of the task's process. An entry for a node replaces the one stored before.
 */
public class SetDynParticipantVariCmd implements Command<Void> {
    private final Long taskId;
    private final List<Map<String, String>> dynParticipants;

    public SetDynParticipantVariCmd(Long taskId, List<Map<String, String>> dynParticipants) {
        this.taskId = taskId;
        this.dynParticipants = dynParticipants;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        ExecutionEntity procInst = commandContext.getExecutionEntityManager().findById(task.getProcessInstanceId());
        // A LinkedHashMap keeps a replaced entry in its old position and appends new nodes.
        // Example: stored [A, B] plus given [B2, C] becomes [A, B2, C].
        Map<String, Map<String, String>> byNode = new LinkedHashMap<>();
        Object old = procInst.getVariable("dynParticipant");
        // An empty or missing variable starts from no entries.
        if (WfUtils.isNotEmptyString(old)) {
            // The double cast through List<?> turns the deserialized list of raw maps into
            // List<Map<String, String>>. This cast is what the unchecked warning covers.
            for (Map<String, String> item : (List<Map<String, String>>) (List<?>) SerializationUtils
                    .fromJsonStringToList(old.toString(), Map.class)) {
                byNode.put(item.get("nodeId"), item);
            }
        }
        if (dynParticipants != null) {
            for (Map<String, String> item : dynParticipants) {
                // Entries are keyed on nodeId as given. Several entries without a nodeId share the
                // null key, so only the last of them survives.
                byNode.put(item.get("nodeId"), item);
            }
        }
        procInst.setVariable("dynParticipant", SerializationUtils.toJsonString(new ArrayList<>(byNode.values())));
        return null;
    }
}
