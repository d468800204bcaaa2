/* Stand-in for the RPA service: no robot runs; each task is kept in the host outbox and gets a new task id. */
package kd.bos.rpa;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.bos.message.Outbox;

public class HostRpaService {
    /** Adds a task of the process for the robot, with the process's parameters (option kept as given); answers the task id. */
    public String addTask(String procCode, String robotId, String option, List<?> params) {
        String taskId = String.valueOf(ID.genLongId());
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("taskId", taskId);
        task.put("procCode", procCode);
        task.put("robotId", robotId);
        task.put("option", option);
        task.put("params", params);
        Outbox.keep("rpa", "addTask", task);
        return taskId;
    }
}
