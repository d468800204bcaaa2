package kd.bos.workflow.engine.impl.persistence;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Decides whether an entity held in the command's entity cache belongs to the result of a query
 * made with the given parameter.
 */
public interface CachedEntityMatcher<T extends Entity> {

    boolean isRetained(T entity, Object param);

    /**
     * True when the entity's property equals the value, or is one of its elements when the value
     * is a collection or an array. A referenced record is compared by its id.
     */
    static boolean propertyMatches(Entity entity, String property, Object value) {
        DynamicObject dynObj = entity.getDynamicObject();
        if (dynObj == null || !dynObj.containsProperty(property)) {
            return false;
        }
        Object actual = dynObj.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (sameValue(actual, v)) {
                    return true;
                }
            }
            return false;
        }
        return sameValue(actual, value);
    }

    /** True when every property named in the map matches its value. */
    static boolean propertiesMatch(Entity entity, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (!propertyMatches(entity, String.valueOf(e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        if (a != null && b != null && !a.getClass().equals(b.getClass())) {
            return a.toString().equals(b.toString());
        }
        return Objects.equals(a, b);
    }
}
