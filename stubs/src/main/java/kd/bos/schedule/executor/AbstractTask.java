/* Stand-in for the host platform's schedule task: run with the request context and its parameters; reports progress and result data. */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private final TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stop;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (data != null) {
            taskInfo.setData(JSON.toJSONString(data));
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }

    public boolean isStop() {
        return stop;
    }

    /** Asks the task to stop; the task checks isStop. */
    public void requestStop() {
        stop = true;
    }

    /** Ends the task at once. */
    public void stop() {
        taskInfo.setTaskEnd(true);
        throw new TaskStoppedException();
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /** Thrown by stop() to leave the task. */
    public static class TaskStoppedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TaskStoppedException() {
            super("task stopped");
        }
    }
}
