/*
 * Runs one of two read-only lookups, chosen by the method string given at construction; each
 * constructor fills only the fields its own path reads. "showBillInfo" looks up the open task by
 * id, falls back to the historic task store, and returns at most one map of the bill's keys and
 * processing pages. Any other method value runs the user path. Participant rows of type
 * "participant" for the user give task ids, which filter wf_task, optionally narrowed by display.
 * The rows come back newest first, each copied field by field into a map.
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
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Two small task lists: "queryTaskListData", a user's open tasks (only those shown or hidden, as
 * isdisplay says), newest first; "showBillInfo", the bill of a task.
 */
public class TaskListCmd implements Command<List<Map<String, Object>>> {
    /**
     * This one string is both the select list and the set of keys in each result map, so a field
     * added here appears in both.
     */
    private static final String TASK_FIELDS = "id,name,subject,billno,businesskey,entitynumber,processinstanceid,"
            + "taskdefinitionkey,createdate";
    private Long taskId;
    private int userId;
    private String isDisplay;
    private final String method;

    public TaskListCmd(Long taskId, String method) {
        this.taskId = taskId;
        this.method = method;
    }

    public TaskListCmd(int userId, String isDisplay, String method) {
        this.userId = userId;
        this.isDisplay = isDisplay;
        this.method = method;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        if ("showBillInfo".equals(method)) {
            // Open tasks are searched first, and a completed task exists only in history, so the
            // second lookup still lets a handled task's bill be shown. When neither store has the
            // id, the result is an empty list rather than an exception.
            TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }
            if (task != null) {
                Map<String, Object> bill = new HashMap<>(8);
                bill.put("taskId", task.getId());
                bill.put("entityNumber", task.getEntityNumber());
                bill.put("businessKey", task.getBusinessKey());
                bill.put("billNo", task.getBillNo());
                bill.put("formKey", task.getProcessingPage());
                bill.put("mobileFormKey", task.getProcessingMobilePage());
                result.add(bill);
            }
            return result;
        }
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_participant", "taskid",
                new QFilter[] {new QFilter("userid", "=", (long) userId), new QFilter("type", "=", "participant")})) {
            taskIds.add(row.getLong("taskid"));
        }
        // Returning here avoids querying wf_task with an empty "in" list; a user with no
        // participant rows gets an empty result.
        if (taskIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", taskIds);
        // Null or empty isDisplay leaves display unfiltered. "1" or "true" in any letter case
        // filters on display = true, and any other non-empty text, e.g. "0" or "no", filters on
        // display = false.
        if (isDisplay != null && !isDisplay.isEmpty()) {
            filter.and(new QFilter("display", "=", "1".equals(isDisplay) || "true".equalsIgnoreCase(isDisplay)));
        }
        for (DynamicObject row : QueryServiceHelper.query("wf_task", TASK_FIELDS, new QFilter[] {filter}, "createdate desc")) {
            Map<String, Object> item = new HashMap<>(16);
            // Keys are the lowercase column names such as "createdate", unlike the camel-case keys
            // of the bill map built above.
            for (String field : TASK_FIELDS.split(",")) {
                item.put(field, row.get(field));
            }
            result.add(item);
        }
        return result;
    }
}
