package kd.bos.workflow.nocode.converter;

/**
 * State of one conversion: where the next node is laid out in the workflow drawing.
 */
public class NoCodeJsonConvertContext {

    public static final int NODE_GAP = 180;

    private int nextX = 100;
    private final int y = 200;

    /**
     * The x position for the next node; each call moves one gap to the right.
     */
    public int takeNextX() {
        int x = nextX;
        nextX += NODE_GAP;
        return x;
    }

    public int getY() {
        return y;
    }
}
