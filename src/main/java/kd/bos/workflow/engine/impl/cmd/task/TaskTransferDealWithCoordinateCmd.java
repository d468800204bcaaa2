/*
 * Parses the receiver ids and scans the task's identity links of type "coordinate". It deletes
 * each link whose user is a receiver, passing isAdmin through to every deletion, and records the
 * deleted users. The message service is then called once with all the removed users, and only when
 * at least one link was deleted.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * After a task is transferred: a receiver (comma-separated ids) who was asked to coordinate on it
 * now handles it, so the receiver's coordinate records and to-dos are removed.
 */
public class TaskTransferDealWithCoordinateCmd implements Command<Void> {
    private final Long taskId;
    private final String transferIds;
    private final boolean isAdmin;

    public TaskTransferDealWithCoordinateCmd(Long taskId, String transferIds) {
        this(taskId, transferIds, false);
    }

    public TaskTransferDealWithCoordinateCmd(Long taskId, String transferIds, boolean isAdmin) {
        this.taskId = taskId;
        this.transferIds = transferIds;
        this.isAdmin = isAdmin;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null, empty or blank id text makes the command a no-op.
        if (transferIds == null || transferIds.trim().isEmpty()) {
            return null;
        }
        List<Long> receivers = new ArrayList<>();
        // Blank segments are skipped, so "1, ,2," gives [1, 2]; a non-numeric segment makes
        // Long.valueOf throw NumberFormatException before any link is touched.
        for (String id : transferIds.split(",")) {
            if (!id.trim().isEmpty()) {
                receivers.add(Long.valueOf(id.trim()));
            }
        }
        List<Long> removed = new ArrayList<>();
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskIdAndType(taskId, "coordinate")) {
            // A receiver holding two coordinate links has both deleted and appears twice in the
            // list sent to the message service.
            if (receivers.contains(link.getUserId())) {
                commandContext.getIdentityLinkEntityManager().deleteIdentityLink(link, isAdmin);
                removed.add(link.getUserId());
            }
        }
        if (!removed.isEmpty()) {
            commandContext.getMessageService().dealCoordinateRecordToDo(taskId, removed);
        }
        return null;
    }
}
