/* Stand-in for the host platform's scheduler: runs registered schedule tasks and job handlers in process. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.service.HostRegistry;
import kd.bos.threads.HostThreads;

public final class HostScheduler {
    private static final Log log = LogFactory.getLog(HostScheduler.class);
    private static final ExecutorService WORKERS = HostThreads.newPool("schedule", 4);

    private HostScheduler() {
    }

    /** The class registered as task.<name>, or name itself when it is a class name. */
    public static Object create(String name) {
        String cls = HostRegistry.get("task." + name);
        Object o = HostRegistry.newInstance(cls != null ? cls : name);
        if (o == null) {
            throw new IllegalArgumentException("no schedule task or job handler: " + name);
        }
        return o;
    }

    /** Runs a schedule task now on this thread and gives back its final state. */
    public static TaskInfo runTask(String name, Map<String, Object> params) {
        AbstractTask task = (AbstractTask) create(name);
        try {
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        } catch (AbstractTask.TaskStoppedException e) {
            log.info("task stopped: " + name);
        }
        task.getTaskInfo().setTaskEnd(true);
        return task.getTaskInfo();
    }

    /** Runs a job now on this thread: a job handler registered as task.<job type>, or the job's task class. */
    public static void runJob(JobInfo job) {
        String key = job.getJobType() == null ? null : "task." + job.getJobType().name();
        String cls = key == null ? null : HostRegistry.get(key);
        if (cls == null) {
            cls = HostRegistry.get("task." + job.getName());
        }
        Object o = HostRegistry.newInstance(cls != null ? cls : job.getTaskClassname());
        if (o instanceof AbstractJobHandler) {
            MessageInfo m = MessageCreator.createJobMessage(job);
            ((AbstractJobHandler) o).execute(RequestContext.get(), m, job);
        } else if (o instanceof AbstractTask) {
            ((AbstractTask) o).execute(RequestContext.get(), job.getParams());
        } else {
            throw new IllegalArgumentException("no handler for job " + job.getId() + " (" + job.getJobType() + ")");
        }
    }

    /** Queues a job for a worker thread under the caller's request context. */
    public static void submit(JobInfo job) {
        WORKERS.execute(HostThreads.withContext(() -> {
            try {
                runJob(job);
            } catch (Exception e) {
                log.error("job " + job.getId() + " failed", e);
            }
        }));
    }

    /** Queues a task and gives back its live state. */
    public static AbstractTask submitTask(String name, Map<String, Object> params, Runnable whenDone) {
        AbstractTask task = (AbstractTask) create(name);
        WORKERS.execute(HostThreads.withContext(() -> {
            try {
                task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
            } catch (AbstractTask.TaskStoppedException e) {
                log.info("task stopped: " + name);
            } catch (Exception e) {
                log.error("task " + name + " failed", e);
            } finally {
                task.getTaskInfo().setTaskEnd(true);
                if (whenDone != null) {
                    whenDone.run();
                }
            }
        }));
        return task;
    }
}
