package kd.bos.workflow.engine;

import java.util.Date;

/**
 * A range of time from its start to its end, both included.
 */
public class WfDateRange {

    private final Date start;
    private final Date end;

    public WfDateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
