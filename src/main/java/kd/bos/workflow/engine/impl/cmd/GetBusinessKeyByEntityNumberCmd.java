/*
 * Lists the distinct business keys of task rows for an entity, optionally narrowed to tasks in
 * which given users take part.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;

/**
 * 实体下给定用户参与（待办）的单据主键。
 */
public class GetBusinessKeyByEntityNumberCmd implements Command<List<Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private BusinessKeyQueryParams queryParams;

    public GetBusinessKeyByEntityNumberCmd(BusinessKeyQueryParams queryParams) {
        this.queryParams = queryParams;
    }

    @Override
    public List<Object> execute(CommandContext commandContext) {
        // The entity filter always applies; a second filter is added only when user ids are given.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("entitynumber", "=", queryParams.getEntityNumber()));
        if (queryParams.getUserIds() != null && !queryParams.getUserIds().isEmpty()) {
            // Participant rows are read for the users, and their task ids become an id in-filter
            // on tasks. A task shared by several of the users therefore yields one task row.
            List<Object> taskIds = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("wf_participant", "taskid",
                new QFilter[] { new QFilter("userid", "in", queryParams.getUserIds()) })) {
                taskIds.add(row.get("taskid"));
            }
            filters.add(new QFilter("id", "in", taskIds));
        }
        // Task rows are read with only the businesskey column and collected in a LinkedHashSet,
        // which keeps one copy of each key in first-seen order. Two tasks on bill 100 and one on
        // bill 200 give [100, 200].
        Set<Object> keys = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_task", "businesskey", filters.toArray(new QFilter[0]))) {
            keys.add(row.get("businesskey"));
        }
        return new ArrayList<>(keys);
    }
}
