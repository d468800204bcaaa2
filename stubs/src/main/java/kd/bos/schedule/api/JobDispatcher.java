/* Stand-in for the host platform's job dispatcher service. */
package kd.bos.schedule.api;

public interface JobDispatcher {
    JobDispatchBatchResult dispatchBatch(JobInfo[] jobs);
}
