/*
 * Plain mutable bean with no logic or checks: each property has a getter and a setter, and strings
 * stay null and flags false until they are set. Nothing here ties the fields together, so callers
 * must keep them consistent, for example rpc with byRpc, or a target entity with its entry key.
 */
package kd.bos.workflow.relagraph;

/**
 * A registered extension of the bill relation graph: at which entity the chain breaks, the chain
 * before it, the target entity, the relation condition and how it is reached (RPC or local).
 */
public class ExtRegisterInfo {

    private String currentEntityNumber;
    private String currentBillEntryKey;
    /**
     * The chain before the break is held as one string; nothing here parses or checks its format.
     */
    private String preBillChain;
    /**
     * False when never set.
     */
    private boolean up;
    private String targetBillEntityNumber;
    private String targetEntryKey;
    /**
     * Kept as raw text; nothing here evaluates the condition.
     */
    private String relaCondition;
    private String rpc;
    private boolean byRpc;

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public void setCurrentEntityNumber(String currentEntityNumber) {
        this.currentEntityNumber = currentEntityNumber;
    }

    public String getCurrentBillEntryKey() {
        return currentBillEntryKey;
    }

    public void setCurrentBillEntryKey(String currentBillEntryKey) {
        this.currentBillEntryKey = currentBillEntryKey;
    }

    public String getPreBillChain() {
        return preBillChain;
    }

    public void setPreBillChain(String preBillChain) {
        this.preBillChain = preBillChain;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }

    public String getTargetBillEntityNumber() {
        return targetBillEntityNumber;
    }

    public void setTargetBillEntityNumber(String targetBillEntityNumber) {
        this.targetBillEntityNumber = targetBillEntityNumber;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }

    public String getRelaCondition() {
        return relaCondition;
    }

    public void setRelaCondition(String relaCondition) {
        this.relaCondition = relaCondition;
    }

    public String getRpc() {
        return rpc;
    }

    public void setRpc(String rpc) {
        this.rpc = rpc;
    }

    public boolean isByRpc() {
        return byRpc;
    }

    public void setByRpc(boolean byRpc) {
        this.byRpc = byRpc;
    }
}
