/* Stand-in for the host platform's message operation kinds DingdingMsgOperateType. */
package kd.bos.message.api;

public enum DingdingMsgOperateType {
    CREATE;

    public String getNumber() {
        return name().toLowerCase();
    }
}
