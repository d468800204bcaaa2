package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

/**
 * Completes the tasks of a composite task together (task id -> completion variables): the
 * composite path of BatchCompleteCompositeTask, which answers the JSON summary of the batch.
 */
public class BatchCompleteCompositeTasksCmd extends BatchCompleteCompositeTask {

    public BatchCompleteCompositeTasksCmd(Map<Long, Map<String, Object>> params) {
        super(params);
    }
}
