/*
 * Holds one delegation chain: the assignor ids met along it, in the order they were added, plus
 * the overlap of all delegation periods on it. The two setters narrow that overlap, so the start
 * only moves later and the end only moves earlier.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 委托链：链上的委托人，以及各委托时段的公共部分（最晚的开始、最早的结束）。
 */
public class DelegationPath {

    private final List<Long> preAssignorIds = new ArrayList<>();
    private Date maxStartTime;
    private Date minEndTime;

    /**
     * A null assignor starts an empty chain. The given times become the first bounds as they are,
     * even when null.
     */
    public DelegationPath(Long assignorId, Date startTime, Date endTime) {
        if (assignorId != null) {
            preAssignorIds.add(assignorId);
        }
        this.maxStartTime = startTime;
        this.minEndTime = endTime;
    }

    /**
     * Copies the given ids into this object's own list, so later adds here leave the caller's list
     * unchanged.
     */
    public DelegationPath(List<Long> preAssignorIds, Date maxStartTime, Date minEndTime) {
        this.preAssignorIds.addAll(preAssignorIds);
        this.maxStartTime = maxStartTime;
        this.minEndTime = minEndTime;
    }

    public List<Long> getPreAssignorIds() {
        return preAssignorIds;
    }

    public void addPreAssignorIdsForOne(Long assignorId) {
        preAssignorIds.add(assignorId);
    }

    public Date getMaxStartTime() {
        return maxStartTime;
    }

    /**
     * Keeps the later of the current and the given start.
     */
    public void setMaxStartTime(Date startTime) {
        // A null start is ignored, and a null current start is always replaced. Example: current
        // t1 and given t2 later than t1 keeps t2; given t0 earlier than t1 keeps t1.
        if (startTime != null && (maxStartTime == null || startTime.after(maxStartTime))) {
            maxStartTime = startTime;
        }
    }

    public Date getMinEndTime() {
        return minEndTime;
    }

    /**
     * Keeps the earlier of the current and the given end.
     */
    public void setMinEndTime(Date endTime) {
        // A null end is ignored, and a null current end is always replaced. Example: current t5
        // and given t3 earlier than t5 keeps t3.
        if (endTime != null && (minEndTime == null || endTime.before(minEndTime))) {
            minEndTime = endTime;
        }
    }
}
