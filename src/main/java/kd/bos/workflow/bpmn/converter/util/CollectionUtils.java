/*
 * Null counts as empty here, and isNotEmpty is the exact negation, so callers need no separate
 * null check.
 */
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks for collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
