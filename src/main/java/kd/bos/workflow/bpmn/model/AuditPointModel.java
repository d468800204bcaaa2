/*
 * Holds a match flag and a list of audit points for an audit node. clone builds a fresh list of
 * cloned points, so the copy and the source can be edited apart.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The audit points of an audit node and whether they apply only when matched.
 */
public class AuditPointModel extends BaseElement {

    private static final long serialVersionUID = 492039043084251670L;

    private boolean auditPointWhenMatch;
    private List<AuditPoint> auditPoints;

    public boolean isAuditPointWhenMatch() {
        return auditPointWhenMatch;
    }

    public void setAuditPointWhenMatch(boolean auditPointWhenMatch) {
        this.auditPointWhenMatch = auditPointWhenMatch;
    }

    public List<AuditPoint> getAuditPoints() {
        return auditPoints;
    }

    public void setAuditPoints(List<AuditPoint> auditPoints) {
        this.auditPoints = auditPoints;
    }

    @Override
    public AuditPointModel clone() {
        AuditPointModel clone = new AuditPointModel();
        clone.setValues(this);
        clone.setAuditPointWhenMatch(auditPointWhenMatch);
        // Null stays null in the clone; an empty list yields a new empty list, and each point is
        // cloned in source order.
        if (auditPoints != null) {
            List<AuditPoint> list = new ArrayList<AuditPoint>(auditPoints.size());
            for (AuditPoint item : auditPoints) {
                list.add(item.clone());
            }
            clone.setAuditPoints(list);
        }
        return clone;
    }
}
