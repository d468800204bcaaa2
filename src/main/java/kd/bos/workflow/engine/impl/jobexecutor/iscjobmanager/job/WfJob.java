/*
 * Wraps a workflow JobEntity as an ISC job that can be stored as a JSON string and rebuilt from
 * it. The first constructor serializes a simplified form of the entity into param, and the second
 * parses such a string back into an entity. When run is called, it builds a JobInfo from the
 * entity, wraps that JobInfo in a MessageInfo, and hands both to WfJobHandler with the current
 * RequestContext. If no entity could be restored, run does nothing.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory.WfJobFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class WfJob extends Job {


    /**
     * Null when the string constructor got an empty or unparsable param, in which case run skips
     * execution.
     */
    protected JobEntity jobEntity;

    /**
     * JSON text of JobUtil.simplifyJob(jobEntity); the string constructor parses this same format
     * back into an entity.
     */
    protected String param;


    /**
     * Kept here as well as being passed to the superclass constructor.
     */
    protected int priority = 0;

    public WfJob(String biz, String title, long ownerId, String app, int priority,
                 long mutex, JobEntity jobEntity) {
        super(biz, title, ownerId, app, priority, mutex);
        this.jobEntity = jobEntity;
        this.param = SerializationUtils.toJsonString(JobUtil.simplifyJob(jobEntity));
        this.priority = priority;
    }

    public WfJob(String biz, long id, String title, long ownerId, String app, int priority,
                 long mutex, String param) {
        super(biz, id, title, ownerId, app, priority, mutex);
        this.param = param;
        // May yield null, so a job rebuilt from a bad param is created but never executes.
        this.jobEntity = restoreJobEntityFromParam(param);
        this.priority = priority;
    }

    /**
     * 从param恢复JobEntity对象
     */
    private JobEntity restoreJobEntityFromParam(String param) {
        // Returns null both for a null or empty param and for any exception from parsing or
        // conversion, so callers cannot tell an empty param from a corrupt one.
        try {
            if (param == null || param.isEmpty()) {
                return null;
            }
            Map<String, Object> jobData = SerializationUtils.fromJsonString(param, HashMap.class);
            return JobUtil.extraToJobEntity(jobData);
        } catch (Exception e) {
            return null;
        }
    }

    public String getParam() {
        return this.param;
    }


    @Override
    public JobFactory getFactory() {
        return new WfJobFactory();
    }

    @Override
    public void run() {
        if (this.jobEntity != null) {
            // Opens a not-supported transaction scope named "WfJob", so the handler's work is not
            // joined to any transaction of the caller; try-with-resources closes the scope even if
            // the handler throws.
            try (TXHandle txHandle = TX.notSupported("WfJob")) {
                executeWithWfJobHandler();
            }
        }
    }

    @Override
    public boolean isLightTask() {
        return true;
    }

    private void executeWithWfJobHandler() {
        // The same context supplies the message's tenant and account and is passed to the handler.
        RequestContext requestContext = RequestContext.get();
        JobInfo jobInfo = convertToJobInfo();
        MessageInfo messageInfo = createMessageInfo(requestContext, jobInfo);
        WfJobHandler jobHandler = new WfJobHandler();
        jobHandler.execute(requestContext, messageInfo, jobInfo);
    }

    /**
     * 将JobEntity转换为JobInfo
     */
    public JobInfo convertToJobInfo() {
        // Needs a non-null jobEntity; for an entity with id 123 this sets id "123" and number
        // "WF_123_SKDJ_S".
        JobInfo jobInfo = new JobInfo();
        jobInfo.setJobType(JobType.WORKFLOW);
        jobInfo.setName(jobEntity.getJobHandlerType());
        jobInfo.setRunByUserId(getUserIdFromContext());
        jobInfo.setTaskClassname("kd.bos.workflow.engine.Task");
        jobInfo.setNumber(String.format("WF_%s_SKDJ_S", jobEntity.getId()));
        jobInfo.setId(String.valueOf(jobEntity.getId()));
        String appId = resolveAppId();
        jobInfo.setAppId(appId);
        Map<String, Object> params = new HashMap<>();
        // The handler receives the simplified entity under the "job" key, the same shape that
        // param serializes.
        params.put("job", JobUtil.simplifyJob(jobEntity));
        jobInfo.setParams(params);
        return jobInfo;
    }

    private MessageInfo createMessageInfo(RequestContext requestContext, JobInfo jobInfo) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("JOB");
        // Task id equals the JobInfo id, which is the entity id as a string.
        messageInfo.setTaskId(jobInfo.getId());
        messageInfo.setMessageType(MessageType.WorkFlowJOB);
        messageInfo.setTenantId(requestContext.getTenantId());
        messageInfo.setAccountId(requestContext.getAccountId());
        Map<String, Object> body = new HashMap<>();
        body.put("job", jobInfo);
        messageInfo.setBody(body);
        return messageInfo;
    }


    /**
     * Yields 0 when there is no context, no user id, or a non-numeric id; for example, "1001"
     * gives 1001 and "abc" gives 0.
     */
    private long getUserIdFromContext() {
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null && requestContext.getUserId() != null) {
            try {
                return Long.parseLong(requestContext.getUserId());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    private String resolveAppId() {
        String appId = "wf";
        String entityNumber = jobEntity.getEntityNumber();
        if (entityNumber != null && !entityNumber.isEmpty()) {

        }
        return appId;
    }

    public JobEntity getJobEntity() {
        return this.jobEntity;
    }

}
