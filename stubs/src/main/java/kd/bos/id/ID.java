/* Stand-in for the host platform's id generator: unique, increasing longs from the clock and a counter. */
package kd.bos.id;

public final class ID {
    private static final long EPOCH = 1577836800000L;
    private static long last;

    private ID() {
    }

    /** Milliseconds since 2020 shifted left 12 bits, plus a counter within the millisecond. */
    public static synchronized long genLongId() {
        long next = (System.currentTimeMillis() - EPOCH) << 12;
        last = next > last ? next : last + 1;
        return last;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36);
    }
}
