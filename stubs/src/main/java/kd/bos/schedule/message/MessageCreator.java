/* Stand-in for the host platform's schedule message maker. */
package kd.bos.schedule.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

public class MessageCreator {
    public static MessageInfo createJobMessage(JobInfo jobInfo) {
        MessageInfo m = new MessageInfo();
        m.setTitle(jobInfo.getName());
        m.setTaskId(jobInfo.getId());
        if (jobInfo.getJobType() == JobType.WORKFLOW) {
            m.setMessageType(MessageType.WorkFlowJOB);
        }
        RequestContext rc = RequestContext.get();
        m.setTenantId(rc.getTenantId());
        m.setAccountId(rc.getAccountId());
        Map<String, Object> body = new HashMap<>();
        body.put("job", jobInfo);
        m.setBody(body);
        return m;
    }
}
