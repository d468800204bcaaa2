package kd.bos.workflow.engine.rule.expression.property;

import java.util.HashMap;
import java.util.Map;

/**
 * Expression properties already resolved in one command (kept as the command context attribute
 * "propsCache"), so that an expression met in many conditions is resolved once.
 */
public class ExpressionPropCache {

    private final Map<String, ExpressionProperty> props = new HashMap<>();

    public ExpressionProperty get(String key) {
        return props.get(key);
    }

    public void put(String key, ExpressionProperty prop) {
        props.put(key, prop);
    }
}
