package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for handing variables to code outside the engine.
 */
public class VariablesUtil {

    private VariablesUtil() {
    }

    /**
     * Copies the variables into a new map, leaving out the loaded bills that live for the command
     * only, so the copy can be kept or sent on.
     */
    public static Map<String, Object> initVaribles(Map<String, Object> variables) {
        Map<String, Object> result = new HashMap<>();
        if (variables != null) {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                if (!(e.getValue() instanceof DynamicObject)) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }
}
