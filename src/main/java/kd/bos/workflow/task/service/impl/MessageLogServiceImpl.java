/*
 * Writes log rows to the wf_taskjob entity in two ways. insertTaskJob always adds a new row
 * recording one channel outcome for a to-do. createOrUpdateTaskJobFromEntity looks up the single
 * row for a job id, creates it on first sight, and otherwise updates only its event type and
 * modify date. Each call saves its row at once through SaveServiceHelper.
 */
package kd.bos.workflow.task.service.impl;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * 待办消息日志：记入 wf_taskjob，每个待办作业一行（按作业id），每次渠道处理结果一行
 */
public class MessageLogServiceImpl implements MessageLogService {

    private static final String ENTITY = "wf_taskjob";

    @Override
    public void insertTaskJob(MessageContext ctx, ToDoInfo toDoInfo, String channel, String state) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The id carried by the to-do wins; the context's task id is used only when the to-do has
        // none.
        Long taskId = toDoInfo.getTaskId() != null ? toDoInfo.getTaskId() : ctx.getTaskId();
        log.set("taskid", taskId);
        log.set("processinstanceid", ctx.getProcessInstanceId());
        log.set("businesskey", ctx.getBusinessKey());
        log.set("entitynumber", ctx.getEntityNumber());
        log.set("channel", channel);
        List<Long> userIds = toDoInfo.getUserIds();
        // A null list leaves userids unset; otherwise ids are joined with commas, so [101, 202]
        // becomes "101,202" and an empty list becomes "".
        if (userIds != null) {
            log.set("userids", userIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // The to-do state is stored as its string form, or null when absent.
        log.set("todostate", toDoInfo.getState() == null ? null : String.valueOf(toDoInfo.getState()));
        log.set("state", state);
        // One Date object feeds both columns, so a freshly inserted row has equal create and
        // modify dates.
        Date now = new Date();
        log.set("createdate", now);
        log.set("modifydate", now);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    @Override
    public void createOrUpdateTaskJobFromEntity(JobEntity jobEntity, String eventType) {
        // Loads only the id, jobid, eventtype and modifydate properties of the row whose jobid
        // matches the job.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ENTITY, "id,jobid,eventtype,modifydate",
            new QFilter[] {new QFilter("jobid", "=", jobEntity.getId())});
        Date now = new Date();
        // Identity fields and createdate are written only when the row is new; later calls leave
        // them as first stored.
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            log.set("jobid", jobEntity.getId());
            log.set("processinstanceid", jobEntity.getProcessInstanceId());
            log.set("businesskey", jobEntity.getBusinessKey());
            log.set("entitynumber", jobEntity.getEntityNumber());
            log.set("createdate", now);
        }
        // Runs on both paths, so each call records the latest event type and time.
        log.set("eventtype", eventType);
        log.set("modifydate", now);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
