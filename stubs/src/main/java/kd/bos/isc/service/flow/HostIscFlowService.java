/* Stand-in for the integration platform's flow service: no integration flow runs; each call is kept in the host outbox. */
package kd.bos.isc.service.flow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.message.Outbox;

public class HostIscFlowService {
    /** Starts the integration service of that number with the parameters; the answer is the outbox's acceptance. */
    public Object execute2(String serviceNumber, Map<String, Object> params) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("serviceNumber", serviceNumber);
        call.put("params", params);
        return Outbox.keep("isc", serviceNumber, call);
    }
}
