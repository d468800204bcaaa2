package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job;

import kd.bos.isc.service.job.JobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.ExpireModelJobFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * ExpireModelJob - ISC 框架 Job 实现
 */
public class ExpireModelJob extends WfJob {

    /**
     * Workflow job built from a JobEntity or rebuilt from its param string. getFactory hands back
     * a fresh ExpireModelJobFactory.
     */
    public ExpireModelJob(String biz, String title, long ownerId,
                          String app, int priority,
                          long mutex, JobEntity jobEntity) {
        super(biz, title, ownerId, app, priority, mutex, jobEntity);
    }

    // 构造函数：从 param 字符串构造
    public ExpireModelJob(String biz, long id, String title, long ownerId,
                          String app, int priority, long mutex,
                          String param) {
        super(biz, id, title, ownerId, app, priority, mutex, param);
    }

    @Override
    public JobFactory getFactory() {
        return new ExpireModelJobFactory();
    }
}
