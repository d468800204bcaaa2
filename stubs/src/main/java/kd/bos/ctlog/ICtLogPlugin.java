/* Stand-in for the host platform's collaboration log plug-in: registered as ctlog.<n>; asked for a bill's log. */
package kd.bos.ctlog;

import java.util.List;

import kd.bos.ctlog.dto.CtLog;
import kd.bos.ctlog.dto.CtLogQueryArgs;

public interface ICtLogPlugin {
    List<CtLog> queryCtLog(CtLogQueryArgs args);
}
