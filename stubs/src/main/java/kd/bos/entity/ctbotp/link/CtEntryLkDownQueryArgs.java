/* Stand-in for the host platform's cross-tenant entry-link query arguments (from source rows down). */
package kd.bos.entity.ctbotp.link;

import java.io.Serializable;
import java.util.List;

public class CtEntryLkDownQueryArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sTenantCode;
    private String sAccountId;
    private String sMainEntityKey;
    private String sEntryKey;
    private List<Long> sBillIds;
    private boolean onlyDirtTarget;

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String v) {
        this.sTenantCode = v;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String v) {
        this.sAccountId = v;
    }

    public String getsMainEntityKey() {
        return sMainEntityKey;
    }

    public void setsMainEntityKey(String v) {
        this.sMainEntityKey = v;
    }

    public String getsEntryKey() {
        return sEntryKey;
    }

    public void setsEntryKey(String v) {
        this.sEntryKey = v;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> v) {
        this.sBillIds = v;
    }

    public boolean isOnlyDirtTarget() {
        return onlyDirtTarget;
    }

    public void setOnlyDirtTarget(boolean onlyDirtTarget) {
        this.onlyDirtTarget = onlyDirtTarget;
    }
}
