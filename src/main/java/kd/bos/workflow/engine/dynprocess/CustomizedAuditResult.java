package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;

/**
 * 自定义会审结果: what the custom joint-audit plug-in decides: pass or not, whether the vote is over, and the result number.
 */
public class CustomizedAuditResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean pass;
    private boolean over;
    private String resultNumber;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    public void setResultNumber(String resultNumber) {
        this.resultNumber = resultNumber;
    }
}
