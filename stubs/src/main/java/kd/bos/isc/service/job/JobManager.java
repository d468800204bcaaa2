/* Stand-in for the host platform's job manager: runs submitted jobs on the task manager of its name, one at a time per mutex. */
package kd.bos.isc.service.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.isc.service.task.TaskManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobManager {
    private static final Log log = LogFactory.getLog(JobManager.class);
    private static final Map<String, JobManager> MANAGERS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private final String biz;
    private final Map<String, JobFactory> factories = new ConcurrentHashMap<>();
    private final Map<Long, Job> jobs = new ConcurrentHashMap<>();
    private final Map<Long, Object> mutexes = new ConcurrentHashMap<>();

    private JobManager(String biz) {
        this.biz = biz;
    }

    public static synchronized JobManager start(String biz, JobFactory... factories) {
        JobManager m = MANAGERS.computeIfAbsent(biz, JobManager::new);
        for (JobFactory f : factories) {
            m.factories.put(f.getType(), f);
        }
        return m;
    }

    public static JobManager find(String biz) {
        return MANAGERS.get(biz);
    }

    public JobFactory getFactory(String type) {
        return factories.get(type);
    }

    /** The jobs waiting or running. */
    public List<Job> getJobs() {
        return new ArrayList<>(jobs.values());
    }

    public long[] submit(Job... toRun) {
        TaskManager tm = TaskManager.find(biz);
        if (tm == null) {
            tm = TaskManager.start(biz, 4, 10000);
        }
        long[] ids = new long[toRun.length];
        for (int i = 0; i < toRun.length; i++) {
            Job job = toRun[i];
            if (job.getId() == 0L) {
                job.setId(IDS.incrementAndGet());
            }
            ids[i] = job.getId();
            job.state = "waiting";
            jobs.put(job.getId(), job);
            tm.execute(() -> run(job));
        }
        return ids;
    }

    /** The owner ids among the given ones that have a job waiting or running. */
    public List<Long> filterOwnerIdsWithJob(List<Long> ownerIds) {
        List<Long> res = new ArrayList<>();
        for (Job j : jobs.values()) {
            if (("waiting".equals(j.state) || "running".equals(j.state)) && ownerIds.contains(j.getOwnerId())) {
                res.add(j.getOwnerId());
            }
        }
        return res;
    }

    private void run(Job job) {
        Object lock = job.getMutex() == 0L ? new Object() : mutexes.computeIfAbsent(job.getMutex(), k -> new Object());
        synchronized (lock) {
            job.state = "running";
            try {
                job.run();
                job.state = "done";
            } catch (Throwable t) {
                job.state = "failed";
                log.error("job " + job.getId() + " (" + job.getTitle() + ") failed", t);
            } finally {
                jobs.remove(job.getId());
            }
        }
    }
}
