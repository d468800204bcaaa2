/*
 * Emptiness checks that accept null: a null collection or map counts as empty. isNotEmpty is true
 * only for a non-null container with at least one element.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合判空
 */
public class CollectionUtil {

	private CollectionUtil() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return !isEmpty(map);
	}
}
