/*
 * Holds the box a cell is drawn in as two corner points, upper left and lower right, with no
 * separate width or height. Both corners are null until set through the constructor or the
 * setters, which store the given points as they are.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * The box a cell is drawn in, by its upper left and lower right corners.
 */
public class GraphBound implements Serializable {

    private static final long serialVersionUID = 689672610124617399L;

    private GraphPoint upperLeft;
    private GraphPoint lowerRight;

    public GraphBound() {
    }

    public GraphBound(GraphPoint upperLeft, GraphPoint lowerRight) {
        this.upperLeft = upperLeft;
        this.lowerRight = lowerRight;
    }

    public GraphPoint getUpperLeft() {
        return upperLeft;
    }

    public void setUpperLeft(GraphPoint upperLeft) {
        this.upperLeft = upperLeft;
    }

    public GraphPoint getLowerRight() {
        return lowerRight;
    }

    public void setLowerRight(GraphPoint lowerRight) {
        this.lowerRight = lowerRight;
    }
}
