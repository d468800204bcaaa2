/* Stand-in for the host platform's batch dispatch result: the ids of the jobs that could not be sent. */
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;

public class JobDispatchBatchResult {
    private final List<String> failTasks = new ArrayList<>();

    public boolean isSuccess() {
        return failTasks.isEmpty();
    }

    public List<String> getFailTasks() {
        return failTasks;
    }
}
