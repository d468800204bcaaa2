/*
 * Collects the comment rows of the child tasks of one parent task. A query on wf_hitaskinst
 * gathers the child ids, then a query on wf_hicomment, ordered by time, reads the FIELDS columns
 * for those ids, and each row becomes a map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The approval comments made on the tasks under a parent task (sign tasks), in time order, each as
 * a map of its fields.
 */
public class GetApprovalRecordItemsByParentTaskIdCmd implements Command<List<Map<String, Object>>> {
    /**
     * Serves both as the select list and, split on commas, as the map keys, so a field added here
     * appears in every item.
     */
    private static final String FIELDS = "id,taskid,userid,assignee,activityid,activityname,message,resultname,"
            + "resultnumber,decisiontype,type,time";
    private final Long parentTaskId;

    public GetApprovalRecordItemsByParentTaskIdCmd(Long parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> items = new ArrayList<>();
        List<Long> childIds = new ArrayList<>();
        for (DynamicObject task : QueryServiceHelper.query("wf_hitaskinst", "id",
                new QFilter[] {new QFilter("parenttaskid", "=", parentTaskId)})) {
            childIds.add(task.getLong("id"));
        }
        // With no child tasks the second query is skipped and the empty list returns at once, so
        // no "in" filter is built over an empty id list.
        if (childIds.isEmpty()) {
            return items;
        }
        for (DynamicObject row : QueryServiceHelper.query("wf_hicomment", FIELDS,
                new QFilter[] {new QFilter("taskid", "in", childIds)}, "time")) {
            Map<String, Object> item = new HashMap<>(16);
            for (String field : FIELDS.split(",")) {
                item.put(field, row.get(field));
            }
            items.add(item);
        }
        return items;
    }
}
