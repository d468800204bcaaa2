/*
 * Collects task ids for one activity, identified by a cell id, within one process instance. Live
 * tasks in wf_task whose taskdefinitionkey equals the cell id come first, followed by task ids of
 * comment-type wf_hicomment records whose activityid equals it. procInstId is parsed to a long for
 * both filters, so a non-numeric value throws NumberFormatException. The list is not
 * de-duplicated, so a task found in both sources appears twice.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskIdByCellIdAndProcInstIdCmd implements Command<ArrayList<Long>> {
    private String cellId;
    private String procInstId;

    public GetTaskIdByCellIdAndProcInstIdCmd(String cellId, String procInstId) {
        this.cellId = cellId;
        this.procInstId = procInstId;

    }

    @Override
    public ArrayList<Long> execute(CommandContext commandContext) {
        QFilter taskKeyFilter = new QFilter("taskdefinitionkey", "=", this.cellId);
        QFilter procInstFilter = new QFilter("processinstanceid", "=", Long.valueOf(Long.parseLong(this.procInstId)));
        QFilter[] filters = new QFilter[]{taskKeyFilter, procInstFilter};
        // Only the id field is selected, since ids are all this method returns.
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id", filters);
        ArrayList<Long> taskIds = new ArrayList<>();
        // A null or empty result leaves the list empty, and the comment query still runs.
        if (tasks != null && tasks.size() > 0) {
            for (DynamicObject task : tasks) {
                taskIds.add(Long.valueOf(task.getLong("id")));
            }
        }

        // Filter variables are reused for the second query, which keeps only comment-type history
        // records.
        taskKeyFilter = new QFilter("type", "=", "comment");
        procInstFilter = new QFilter("processinstanceid", "=", Long.valueOf(Long.parseLong(this.procInstId)));
        QFilter taskKeyFilter1 = new QFilter("activityid", "=", this.cellId);
        filters = new QFilter[]{procInstFilter, taskKeyFilter, taskKeyFilter1};
        // Only the taskid field is selected; its values are appended after the live task ids.
        DynamicObjectCollection hicommentObjects = QueryServiceHelper.query("wf_hicomment", "taskid", filters);
        if (hicommentObjects != null && hicommentObjects.size() > 0) {
            for (DynamicObject hicommentObject : hicommentObjects) {
                taskIds.add(Long.valueOf(hicommentObject.getLong("taskid")));
            }
        }

        return taskIds;
    }
}
