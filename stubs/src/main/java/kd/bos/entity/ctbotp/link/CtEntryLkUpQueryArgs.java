/* Stand-in for the host platform's cross-tenant entry-link query arguments (from target rows up). */
package kd.bos.entity.ctbotp.link;

import java.io.Serializable;
import java.util.List;

public class CtEntryLkUpQueryArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private String tTenantCode;
    private String tAccountId;
    private String tMainEntityKey;
    private String tEntryKey;
    private List<Long> tBillIds;
    private boolean onlyDirtTarget;

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String v) {
        this.tTenantCode = v;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String v) {
        this.tAccountId = v;
    }

    public String gettMainEntityKey() {
        return tMainEntityKey;
    }

    public void settMainEntityKey(String v) {
        this.tMainEntityKey = v;
    }

    public String gettEntryKey() {
        return tEntryKey;
    }

    public void settEntryKey(String v) {
        this.tEntryKey = v;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    public void settBillIds(List<Long> v) {
        this.tBillIds = v;
    }

    public boolean isOnlyDirtTarget() {
        return onlyDirtTarget;
    }

    public void setOnlyDirtTarget(boolean onlyDirtTarget) {
        this.onlyDirtTarget = onlyDirtTarget;
    }
}
