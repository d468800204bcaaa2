/* Stand-in for the host platform's job dispatcher: hands each job to the in-process scheduler. */
package kd.bos.schedule.api;

import kd.bos.schedule.executor.HostScheduler;

public class LocalJobDispatcher implements JobDispatcher {
    @Override
    public JobDispatchBatchResult dispatchBatch(JobInfo[] jobs) {
        JobDispatchBatchResult res = new JobDispatchBatchResult();
        for (JobInfo job : jobs) {
            try {
                HostScheduler.submit(job);
            } catch (RuntimeException e) {
                res.getFailTasks().add(job.getId());
            }
        }
        return res;
    }
}
