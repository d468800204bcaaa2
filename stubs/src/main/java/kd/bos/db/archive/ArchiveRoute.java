/* Stand-in for the host platform's archive route of the current thread (none unless set). */
package kd.bos.db.archive;

public class ArchiveRoute {
    private static final ThreadLocal<ArchiveRoute> CURRENT = new ThreadLocal<>();
    private final String routeKey;

    public ArchiveRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static ArchiveRoute get() {
        return CURRENT.get();
    }

    public static void set(ArchiveRoute route) {
        CURRENT.set(route);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
