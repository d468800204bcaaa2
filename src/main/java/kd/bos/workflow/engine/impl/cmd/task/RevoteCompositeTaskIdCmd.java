/*
 * Reads the identity links of the given composite tasks in one query and drops those whose own
 * task is among the handled ids. The rest are grouped by their old composite task id, in query
 * order. Each group elects its first link's task as holder, rewrites every link, and mirrors the
 * change into the historic link of the same id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Chooses a new composite task for the participant records that pointed to composite tasks now
 * handled: in each group the first record of a task still open holds it (shown, composite id 0),
 * the others point to it and stay hidden. The historic records follow.
 */
public class RevoteCompositeTaskIdCmd implements Command<Void> {
    private final Collection<Long> compositeTaskIds;
    private final Collection<Long> handledTaskIds;

    /**
     * Used when the composite tasks are themselves the handled ones: both fields share this one
     * collection, so links of those tasks are excluded.
     */
    public RevoteCompositeTaskIdCmd(Collection<Long> compositeTaskIds) {
        this.compositeTaskIds = compositeTaskIds;
        this.handledTaskIds = compositeTaskIds;
    }

    /**
     * Only the ids of compositeTasks are kept. A null compositeTasks leaves nothing to revote.
     */
    public RevoteCompositeTaskIdCmd(List<Long> handledTaskIds, List<TaskEntity> compositeTasks) {
        this.handledTaskIds = handledTaskIds;
        this.compositeTaskIds = new ArrayList<>();
        if (compositeTasks != null) {
            for (TaskEntity task : compositeTasks) {
                compositeTaskIds.add(task.getId());
            }
        }
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (compositeTaskIds == null || compositeTaskIds.isEmpty()) {
            return null;
        }
        Map<Long, List<IdentityLinkEntity>> groups = new LinkedHashMap<>();
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("compositetaskid", "in", compositeTaskIds)})) {
            // A null handledTaskIds excludes nothing. A group is created only when a link is added
            // to it, so get(0) below always finds a link.
            if (handledTaskIds == null || !handledTaskIds.contains(link.getTaskId())) {
                groups.computeIfAbsent(link.getCompositeTaskId(), k -> new ArrayList<>()).add(link);
            }
        }
        for (List<IdentityLinkEntity> group : groups.values()) {
            Long holder = group.get(0).getTaskId();
            for (IdentityLinkEntity link : group) {
                // Every link of the holder's task counts as holder, not only the first. Example:
                // links for tasks 7, 8, 7 give both links of task 7 composite id 0 and display
                // true, and give task 8's link composite id 7, hidden.
                boolean isHolder = holder.equals(link.getTaskId());
                link.setCompositeTaskId(isHolder ? 0L : holder);
                link.setDisplay(isHolder);
                commandContext.getIdentityLinkEntityManager().update(link);
                HistoricIdentityLinkEntity hiLink = commandContext.getHistoricIdentityLinkEntityManager().findById(link.getId());
                if (hiLink != null) {
                    // Read after the runtime link was changed, so it copies the value just chosen.
                    // A missing historic link is skipped.
                    hiLink.setCompositeTaskId(link.getCompositeTaskId());
                    hiLink.setDisplay(isHolder);
                    commandContext.getHistoricIdentityLinkEntityManager().update(hiLink);
                }
            }
        }
        return null;
    }
}
