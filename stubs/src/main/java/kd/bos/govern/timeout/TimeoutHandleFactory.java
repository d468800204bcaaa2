/* Stand-in for the host platform's timeout governance: a per-thread marker that a call may run past its time-out. */
package kd.bos.govern.timeout;

public class TimeoutHandleFactory {
    private static final ThreadLocal<Boolean> MARKER = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final TimeoutHandleFactory INSTANCE = new TimeoutHandleFactory();

    public static TimeoutHandleFactory get() {
        return INSTANCE;
    }

    public void doTimeoutMarker(boolean marker) {
        MARKER.set(marker);
    }
}
