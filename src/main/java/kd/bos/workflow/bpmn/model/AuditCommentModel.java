/*
 * Holds a match flag and a list of preset comments for an audit node. clone gives the copy its own
 * list with each comment cloned, so adding, removing or changing an item in one model leaves the
 * other alone.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset approval comments of an audit node.
 */
public class AuditCommentModel extends BaseElement {

    private static final long serialVersionUID = 794538575096104147L;

    private boolean auditCommentWhenMatch;
    private List<AuditComment> auditComments;

    public boolean isAuditCommentWhenMatch() {
        return auditCommentWhenMatch;
    }

    public void setAuditCommentWhenMatch(boolean auditCommentWhenMatch) {
        this.auditCommentWhenMatch = auditCommentWhenMatch;
    }

    public List<AuditComment> getAuditComments() {
        return auditComments;
    }

    public void setAuditComments(List<AuditComment> auditComments) {
        this.auditComments = auditComments;
    }

    @Override
    public AuditCommentModel clone() {
        AuditCommentModel clone = new AuditCommentModel();
        clone.setValues(this);
        clone.setAuditCommentWhenMatch(auditCommentWhenMatch);
        // A null list stays null in the clone; an empty list becomes a new empty list.
        if (auditComments != null) {
            // Sized to the source list, and each item is cloned rather than shared.
            List<AuditComment> list = new ArrayList<AuditComment>(auditComments.size());
            for (AuditComment item : auditComments) {
                list.add(item.clone());
            }
            clone.setAuditComments(list);
        }
        return clone;
    }
}
