package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.ToDoJob;

public class ToDoJobFactory extends WfJobFactory {
    @Override
    public String getType() {
        return "async-todo";
    }

    /**
     * The arguments pass through unchanged, and construction errors reach the caller.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new ToDoJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
