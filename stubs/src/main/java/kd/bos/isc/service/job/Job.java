/* Stand-in for the host platform's managed job: one unit of work for the job manager. */
package kd.bos.isc.service.job;

public abstract class Job implements Runnable {
    private final String biz;
    private long id;
    private final String title;
    private final long ownerId;
    private final String app;
    private final int priority;
    private final long mutex;
    volatile String state = "new";

    protected Job(String biz, String title, long ownerId, String app, int priority, long mutex) {
        this(biz, 0L, title, ownerId, app, priority, mutex);
    }

    protected Job(String biz, long id, String title, long ownerId, String app, int priority, long mutex) {
        this.biz = biz;
        this.id = id;
        this.title = title;
        this.ownerId = ownerId;
        this.app = app;
        this.priority = priority;
        this.mutex = mutex;
    }

    public abstract JobFactory getFactory();

    public abstract String getParam();

    public JobProgress getRealtimeProgress() {
        return new JobProgress(1L, "done".equals(state) ? 1L : 0L, state);
    }

    public String getJobSummary() {
        return title;
    }

    public boolean isLightTask() {
        return false;
    }

    public long getId() { return id; }
    void setId(long id) { this.id = id; }
    public String getBiz() { return biz; }
    public String getTitle() { return title; }
    public long getOwnerId() { return ownerId; }
    public String getApp() { return app; }
    public int getPriority() { return priority; }
    public long getMutex() { return mutex; }
    /** new, waiting, running, done or failed. */
    public String getState() { return state; }
}
