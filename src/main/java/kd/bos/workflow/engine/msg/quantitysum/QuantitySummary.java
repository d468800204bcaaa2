/*
 * Enumerates the two directions a count can move, each carrying its signed unit as value.
 */
package kd.bos.workflow.engine.msg.quantitysum;

/**
 * 数量的增减方向：增加为 1，减少为 -1
 */
public enum QuantitySummary {
    PLUS(1), MINUS(-1);

    private final int value;

    QuantitySummary(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
