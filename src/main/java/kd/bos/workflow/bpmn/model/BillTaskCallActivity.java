package kd.bos.workflow.bpmn.model;

/**
 * The sub process a bill task may start, with the id of the bill task it belongs to.
 */
public class BillTaskCallActivity extends CallActivity {

    private static final long serialVersionUID = -5386233702925418873L;

    private boolean enableCallActivity;
    private String billTaskId;

    public boolean isEnableCallActivity() {
        return enableCallActivity;
    }

    public void setEnableCallActivity(boolean enableCallActivity) {
        this.enableCallActivity = enableCallActivity;
    }

    public String getBillTaskId() {
        return billTaskId;
    }

    public void setBillTaskId(String billTaskId) {
        this.billTaskId = billTaskId;
    }

    @Override
    public BillTaskCallActivity clone() {
        BillTaskCallActivity clone = new BillTaskCallActivity();
        clone.setValues(this);
        clone.setEnableCallActivity(enableCallActivity);
        clone.setBillTaskId(billTaskId);
        return clone;
    }
}
