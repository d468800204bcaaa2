package kd.bos.workflow.bpmn.model;

/**
 * A node where a bill is made from a source bill and handled; it can wait for the bill to close
 * and can start a sub process.
 */
public class BillTask extends UserTask {

    private static final long serialVersionUID = 3125843410467394128L;

    private String sourceEntityNumber;
    private BillCloseConfig billCloseConfig;
    private BillTaskCallActivity billTaskCallActivity;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public BillCloseConfig getBillCloseConfig() {
        return billCloseConfig;
    }

    public void setBillCloseConfig(BillCloseConfig billCloseConfig) {
        this.billCloseConfig = billCloseConfig;
    }

    public BillTaskCallActivity getBillTaskCallActivity() {
        return billTaskCallActivity;
    }

    /**
     * The call activity keeps the id of this task, so the engine finds the task from it.
     */
    public void setBillTaskCallActivity(BillTaskCallActivity billTaskCallActivity) {
        this.billTaskCallActivity = billTaskCallActivity;
        if (billTaskCallActivity != null && billTaskCallActivity.getBillTaskId() == null) {
            billTaskCallActivity.setBillTaskId(getId());
        }
    }

    /**
     * A call activity read before the task's id (the designer JSON gives the id last) gets the id here.
     */
    @Override
    public void setId(String id) {
        super.setId(id);
        if (billTaskCallActivity != null) {
            billTaskCallActivity.setBillTaskId(id);
        }
    }

    public CallActivity getCallActivity() {
        return billTaskCallActivity;
    }

    @Override
    public BillTask clone() {
        BillTask clone = new BillTask();
        clone.setValues(this);
        clone.setSourceEntityNumber(sourceEntityNumber);
        if (billCloseConfig != null) {
            clone.setBillCloseConfig(billCloseConfig.clone());
        }
        if (billTaskCallActivity != null) {
            clone.setBillTaskCallActivity(billTaskCallActivity.clone());
        }
        return clone;
    }
}
