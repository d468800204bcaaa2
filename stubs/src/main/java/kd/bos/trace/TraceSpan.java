/* Stand-in for the host platform's trace span: name, tags and duration, logged at debug level when closed. */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(TraceSpan.class);
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        log.debug(String.format("trace %s %s %d ms %s", type, name, System.currentTimeMillis() - start, tags));
    }
}
