/*
 * Operations on a channel to-do, each carrying the lowercase text code returned by getNumber.
 */
package kd.bos.workflow.engine.msg.model.welink;

/**
 * WeLink 待办的操作类型
 */
public enum WeLinkTodoType {
    CREATE("create"), DEAL("deal"), DELETE("delete");

    private final String number;

    WeLinkTodoType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
