/* Stand-in for the host platform's job progress form: runs the job's task in the background; when it ends, the close call-back gets the task state as "taskinfo". */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.HostScheduler;

public class JobForm {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        AbstractTask[] holder = new AbstractTask[1];
        Runnable done = () -> {
            TaskInfo ti = holder[0] == null ? null : holder[0].getTaskInfo();
            if (ti == null) {
                return;
            }
            ti.setId(job.getId());
            CloseCallBack cb = info.getCloseCallBack();
            if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
                Map<String, Object> data = new HashMap<>();
                data.put("taskinfo", JSON.toJSONString(ti));
                ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), data));
            }
        };
        synchronized (holder) {
            holder[0] = HostScheduler.submitTask(job.getTaskClassname(), job.getParams(), () -> {
                synchronized (holder) {
                    done.run();
                }
            });
        }
        TASKS.put(job.getId(), holder[0].getTaskInfo());
    }

    /** The state of a job dispatched through this form, or null. */
    public static TaskInfo getTaskInfo(String jobId) {
        return TASKS.get(jobId);
    }
}
