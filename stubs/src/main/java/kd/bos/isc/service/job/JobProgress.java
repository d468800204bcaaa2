/* Stand-in for the host platform's job progress. */
package kd.bos.isc.service.job;

public class JobProgress {
    private final long total;
    private final long done;
    private final String description;

    public JobProgress(long total, long done, String description) {
        this.total = total;
        this.done = done;
        this.description = description;
    }

    public long getTotal() { return total; }
    public long getDone() { return done; }
    public String getDescription() { return description; }
}
