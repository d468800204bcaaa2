/*
 * Joins tracing tag values with '|' in argument order, writing null as empty text, so ("a", null,
 * "b") gives "a||b".
 */
package kd.bos.workflow.engine.impl;

/**
 * 调用链追踪的标签值：各部分以“|”相连
 */
public class WfTracerHelper {

	private WfTracerHelper() {
	}

	public static String wrapTagValue(String... values) {
		StringBuilder tag = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			if (i > 0) {
				tag.append('|');
			}
			tag.append(value == null ? "" : value);
		}
		return tag.toString();
	}
}
