/*
 * Two push outcomes, each mapped by getNumber to its lowercase text code, success or fail.
 */
package kd.bos.workflow.engine.msg.model.yzj;

/**
 * 云之家待办的推送结果
 */
public enum YzjToDoResult {
    SUCCESS("success"), FAIL("fail");

    private final String number;

    YzjToDoResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
