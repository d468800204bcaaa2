package kd.bos.workflow.task.service;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 待办消息日志服务：记录各渠道待办处理情况
 */
public interface MessageLogService {

    /**
     * 记录待办在某渠道的处理结果
     */
    void insertTaskJob(MessageContext ctx, ToDoInfo toDoInfo, String channel, String state);

    /**
     * 待办作业创建、删除时同步待办作业记录
     */
    void createOrUpdateTaskJobFromEntity(JobEntity jobEntity, String eventType);
}
