/* Stand-in for the host platform's kinds of data set join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
