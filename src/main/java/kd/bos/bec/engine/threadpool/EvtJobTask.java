package kd.bos.bec.engine.threadpool;

import kd.bos.bec.engine.executor.AbstractEvtJobExecutor;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;

/**
 * Runs one event job on a thread of the event centre's pool, in the request context of the thread
 * that submitted it.
 */
public class EvtJobTask extends AbstractEvtJobExecutor implements Runnable {

    private final EvtJobEntity job;
    private final RequestContext requestContext;

    public EvtJobTask(EvtJobEntity job) {
        this.job = job;
        this.requestContext = RequestContext.get();
    }

    @Override
    public void run() {
        if (requestContext != null) {
            RequestContext.set(requestContext);
        }
        executeJob(job);
    }
}
