/* Stand-in for the host platform's job handler: the scheduler hands it each job of its type. */
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public abstract class AbstractJobHandler {
    public abstract void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo);
}
