/* Stand-in for the host platform's thread-local factory. */
package kd.bos.util;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<T>();
    }
}
