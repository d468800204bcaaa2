/*
 * Holds where an element is drawn: x and y for the position, with width and height for the size,
 * all as doubles. clone copies the four values into a new instance.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * Where an element is drawn: position and size.
 */
public class GraphicInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 7441548302434390575L;

    protected double x;
    protected double y;
    protected double height;
    protected double width;

    public GraphicInfo() {
    }

    /**
     * The argument order is x, y, width, height, which differs from the order the fields are
     * declared in.
     */
    public GraphicInfo(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    @Override
    public GraphicInfo clone() {
        // Passes width before height to match the constructor, so the clone keeps the same size.
        return new GraphicInfo(x, y, width, height);
    }
}
