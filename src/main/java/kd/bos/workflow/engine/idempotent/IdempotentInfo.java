/*
 * A mutable bean for one idempotency row: the call's xid, its value, processing state, result and
 * log text, type, timestamps, and the process instance and business key the call belongs to. Only
 * xid, state, result, modifydate and log can be read back through this class; the other fields are
 * only set here.
 */
package kd.bos.workflow.engine.idempotent;

import java.util.Date;

/**
 * 幂等记录: one row of t_wf_idempotent, the state of an external interface call by its xid.
 */
public class IdempotentInfo {

    private Long id;
    private String xid;
    private String value;
    private String state;
    private String result;
    /**
     * Creation and last-change times; only the last-change time has a getter.
     */
    private Date createdate;
    private Date modifydate;
    private String type;
    private String log;
    /**
     * Links the row to a process instance and a bill key; neither is used by any logic in this
     * class.
     */
    private Long instanceid;
    private String businesskey;

    public void setId(Long id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Date getModifydate() {
        return modifydate;
    }

    public void setModifydate(Date modifydate) {
        this.modifydate = modifydate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setInstanceid(Long instanceid) {
        this.instanceid = instanceid;
    }

    public void setBusinesskey(String businesskey) {
        this.businesskey = businesskey;
    }
}
