/* Stand-in for the host platform's list of another tenant's bills. */
package kd.bos.list;

public class CtsyListShowParameter extends ListShowParameter {
    private final String tenantId;
    private final String accountId;

    public CtsyListShowParameter(String tenantId, String accountId, String entityNumber) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        setBillFormId(entityNumber);
    }

    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
}
