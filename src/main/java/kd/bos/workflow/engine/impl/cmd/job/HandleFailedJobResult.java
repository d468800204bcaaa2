package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of retrying failed jobs: the ids of the jobs that were scheduled again.
 */
public class HandleFailedJobResult extends HandleResult {
    private static final long serialVersionUID = 1L;

    private List<Long> rescheduledJobIds = new ArrayList<>();

    public void addRescheduledJobId(Long jobId) {
        rescheduledJobIds.add(jobId);
        addSuccess();
    }

    public List<Long> getRescheduledJobIds() {
        return rescheduledJobIds;
    }
}
