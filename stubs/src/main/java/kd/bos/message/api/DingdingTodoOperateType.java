/* Stand-in for the host platform's message operation kinds DingdingTodoOperateType. */
package kd.bos.message.api;

public enum DingdingTodoOperateType {
    CREATE, DEAL, DELETE;

    public String getNumber() {
        return name().toLowerCase();
    }
}
