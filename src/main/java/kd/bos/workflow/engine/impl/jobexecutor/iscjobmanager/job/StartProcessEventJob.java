package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job;

import kd.bos.isc.service.job.JobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.StartProcessEventJobFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * StartProcessEventJob - ISC 框架 Job 实现
 */
public class StartProcessEventJob extends WfJob {

    /**
     * Workflow job built from a JobEntity or rebuilt from its param string. getFactory hands back
     * a fresh StartProcessEventJobFactory.
     */
    public StartProcessEventJob(String biz, String title, long ownerId,
                          String app, int priority,
                          long mutex, JobEntity jobEntity) {
        super(biz, title, ownerId, app, priority, mutex, jobEntity);
    }

    // 构造函数：从 param 字符串构造
    public StartProcessEventJob(String biz, long id, String title, long ownerId,
                          String app, int priority, long mutex,
                          String param) {
        super(biz, id, title, ownerId, app, priority, mutex, param);
    }

    @Override
    public JobFactory getFactory() {
        return new StartProcessEventJobFactory();
    }
}
