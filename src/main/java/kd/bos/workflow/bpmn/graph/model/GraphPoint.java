/*
 * A serializable x/y pair of doubles; the no-argument constructor leaves both at 0.0, and each
 * setter changes one coordinate on its own.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * A point of the drawing.
 */
public class GraphPoint implements Serializable {

    private static final long serialVersionUID = 184406402504826112L;

    private double x;
    private double y;

    public GraphPoint() {
    }

    public GraphPoint(double x, double y) {
        this.x = x;
        this.y = y;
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
}
