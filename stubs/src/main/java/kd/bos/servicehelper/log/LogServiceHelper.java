/* Stand-in for the host platform's operation log: entries are kept in this process, in LOGS. */
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {
    /** The operation log entries written so far. */
    public static final List<Object> LOGS = new CopyOnWriteArrayList<>();

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        LOGS.add(info);
    }
}
