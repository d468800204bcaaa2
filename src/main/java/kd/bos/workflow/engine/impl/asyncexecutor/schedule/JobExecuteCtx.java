/*
 * A holder that bundles the request context, MQ message info, schedule job info and workflow job
 * entity for one job execution. It has plain getters and setters and no logic.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/*
 * job执行上下文
 */
public class JobExecuteCtx {

    /**
     * 请求上下文
     */
    private RequestContext rc;

    /**
     * mq信息
     */
    private MessageInfo messageInfo;

    /**
     * job信息
     */
    private JobInfo jobInfo;

    /**
     * 工作流job
     */
    private JobEntity wfJob;

    public JobExecuteCtx() {
    }

    /**
     * Only the message info is set; the other fields stay null until their setters are called.
     */
    public JobExecuteCtx(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    /**
     * Fills every field except the request context, which only setRc assigns.
     */
    public JobExecuteCtx(JobEntity wfJob, MessageInfo messageInfo, JobInfo jobInfo) {
        this.wfJob = wfJob;
        this.messageInfo = messageInfo;
        this.jobInfo = jobInfo;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobEntity getWfJob() {
        return wfJob;
    }

    public void setWfJob(JobEntity wfJob) {
        this.wfJob = wfJob;
    }
}
