/*
 * Queries wf_feedback for the rows of one process instance, newest createdate first. Each row
 * becomes a map of five typed values keyed by their column names.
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
 * The feedback left on a process instance, newest first.
 */
public class GetFeedbackInfosByProcessInstanceIdCmd implements Command<List<Map<String, Object>>> {
    private final String processInstanceId;

    public GetFeedbackInfosByProcessInstanceIdCmd(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        // The id arrives as text and is parsed with Long.valueOf, so a null or non-numeric id
        // throws NumberFormatException before any query runs.
        QFilter filter = new QFilter("processinstanceid", "=", Long.valueOf(processInstanceId));
        for (DynamicObject row : QueryServiceHelper.query("wf_feedback",
                "id,businesskey,feedbackmsg,createdate,processinstanceid", new QFilter[] {filter}, "createdate desc")) {
            // The map keys match the selected column names, so a column added to the select list
            // also needs a put here to reach the caller.
            Map<String, Object> item = new HashMap<>(8);
            item.put("id", row.getLong("id"));
            item.put("businesskey", row.getString("businesskey"));
            item.put("feedbackmsg", row.getString("feedbackmsg"));
            item.put("createdate", row.getDate("createdate"));
            item.put("processinstanceid", row.getLong("processinstanceid"));
            result.add(item);
        }
        return result;
    }
}
