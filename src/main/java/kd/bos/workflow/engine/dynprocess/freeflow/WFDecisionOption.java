/*
 * Describes one decision of an audit node: its number, multi-language name, audit type, whether it
 * is the default, and the nodes it may reject to.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 决策项: a decision of an audit node, with the nodes it may reject to.
 */
public class WFDecisionOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private LocaleString name;
    /**
     * A primitive that defaults to false. The class does not look at other options, so it has no
     * notion of which one is the single default.
     */
    private boolean defaultDecision;
    /**
     * A free string, with no set of allowed values checked here.
     */
    private String auditType;
    /**
     * Null until it is set; an empty list and null are both possible and are not the same.
     */
    private List<WFRejectNodesModel> rejectOptions;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public List<WFRejectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<WFRejectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }
}
