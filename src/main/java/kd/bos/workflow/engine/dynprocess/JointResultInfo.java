package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.List;

/**
 * 会审进度: how many instances a joint audit has, how many are done and still active, and the
 * decisions so far, handed to the custom joint-audit plug-in.
 */
public class JointResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int nrOfInstances;
    private final int nrOfCompletedInstances;
    private final int nrOfActiveInstances;
    private final List<JointAuditInfo> auditInfos;

    public JointResultInfo(int nrOfInstances, int nrOfCompletedInstances, int nrOfActiveInstances, List<JointAuditInfo> auditInfos) {
        this.nrOfInstances = nrOfInstances;
        this.nrOfCompletedInstances = nrOfCompletedInstances;
        this.nrOfActiveInstances = nrOfActiveInstances;
        this.auditInfos = auditInfos;
    }

    public int getNrOfInstances() {
        return nrOfInstances;
    }

    public int getNrOfCompletedInstances() {
        return nrOfCompletedInstances;
    }

    public int getNrOfActiveInstances() {
        return nrOfActiveInstances;
    }

    public List<JointAuditInfo> getAuditInfos() {
        return auditInfos;
    }
}
