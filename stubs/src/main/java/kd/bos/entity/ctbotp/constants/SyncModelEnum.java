/* Stand-in for the host platform's cross-tenant link synchronisation modes. */
package kd.bos.entity.ctbotp.constants;

public enum SyncModelEnum {
    MIRROR("mirror");

    private final String value;

    SyncModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
