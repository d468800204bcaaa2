package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * 单据异常操作: what the process does when the bill runs an operation while it is in the process.
 */
public class WFBillExceptionOp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String oper;
    private String procaction;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getProcaction() {
        return procaction;
    }

    public void setProcaction(String procaction) {
        this.procaction = procaction;
    }
}
