/*
 * Builds audit point history records for a node. It reuses GetHistoricActivityInstanceCmd to fetch
 * the instance's historic activities. For each activity that has a task, it loads that task's
 * audit point instances and emits one record per point. Each record takes task, node, localized
 * names and end time from the activity, and a text rendering of the point from describe.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 节点各次审批时记录的审批要点检查结果。
 */
public class GetAuditPointHistoryRecordsCmd implements Command<List<AuditPointHistoryRecord>>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Property names left out of the rendered content.
     */
    private static final java.util.Set<String> SKIP = new java.util.HashSet<>(
        java.util.Arrays.asList("id", "taskid", "createdate", "modifydate"));

    private Long processInstanceId;
    private String activityId;

    public GetAuditPointHistoryRecordsCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public List<AuditPointHistoryRecord> execute(CommandContext commandContext) {
        List<AuditPointHistoryRecord> records = new ArrayList<>();
        // Calling execute directly runs the query in the same command context; an empty activityId
        // lists activities of every node.
        for (HistoricActivityInstanceEntity act : new GetHistoricActivityInstanceCmd(processInstanceId, activityId)
            .execute(commandContext)) {
            // Activities without a task have no task id to look audit points up by, so they add no
            // records.
            if (act.getTaskId() == null) {
                continue;
            }
            for (AuditPointInstanceEntity point : commandContext.getAuditPointInstanceEntityManager()
                .findAuditPointInstancesByTaskId(act.getTaskId())) {
                AuditPointHistoryRecord record = new AuditPointHistoryRecord();
                record.setTaskId(act.getTaskId());
                record.setActivityId(act.getActivityId());
                record.setActivityName(act.getActivityName() == null ? null : act.getActivityName().getLocaleValue());
                record.setAssignee(act.getAssignee() == null ? null : act.getAssignee().getLocaleValue());
                record.setTime(act.getEndTime());
                record.setContent(describe(point.getDynamicObject()));
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Renders each property outside SKIP that has a non-null value as name=value, joined by "; "
     * in metadata property order. For example, a=1 and b=2 give "a=1; b=2". Returns an empty
     * string when no property qualifies.
     */
    private static String describe(DynamicObject obj) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!SKIP.contains(p.getName()) && obj.get(p.getName()) != null) {
                // The separator goes only before the second and later pairs, decided by whether
                // the builder is still empty.
                sb.append(sb.length() == 0 ? "" : "; ").append(p.getName()).append('=').append(obj.get(p.getName()));
            }
        }
        return sb.toString();
    }
}
