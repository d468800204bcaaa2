/* Stand-in for the host platform's lock information: the description of a held lock. */
package kd.bos.dlock;

public class DLockInfo {
    private final String desc;

    public DLockInfo(String key, String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
