/*
 * Two kinds of compensation data, message and task, each exposing its lowercase prefix text
 * through getType.
 */
package kd.bos.workflow.engine.msg.quantitysum;

/**
 * 异步操作补偿数据的类型，即补偿键的前缀
 */
public enum CompensationType {
    MSG("msg"), TASK("task");

    private final String type;

    CompensationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
