/*
 * Steps of a channel to-do, from init through create, deal, delete and check, each with a
 * lowercase code from getNumber.
 */
package kd.bos.workflow.engine.msg.model.yzj;

/**
 * 云之家待办的状态，编码即记录表中的状态值
 */
public enum YzjToDoState {
    INIT("init"), CREATE("create"), DEAL("deal"), DELETE("delete"), CHECK("check");

    private final String number;

    YzjToDoState(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
