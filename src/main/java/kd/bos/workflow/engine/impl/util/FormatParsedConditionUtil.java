/*
 * Name lines keep the position of their first appearance but take the last value. Lines without a
 * separator, or with it at the start, are kept once each, in first-seen order, after all name
 * lines. Example: lines "a" sep "1", "b" sep "2", "a" sep "3", "x" give "a：3", "b：2", "x".
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.odysseus.el.context.WFElContext;

/**
 * 启动条件解析记录的整理：记录为求值时逐项记下的“名称=取值”（每行一项），
 * 整理为每个名称一行（同名取最后一次的值），形如“名称：取值”；空记录返回空列表。
 */
public class FormatParsedConditionUtil {

	private FormatParsedConditionUtil() {
	}

	public static List<String> format(String parsedCondition) {
		List<String> result = new ArrayList<>();
		if (parsedCondition == null || parsedCondition.trim().isEmpty()) {
			return result;
		}
		Map<String, String> values = new LinkedHashMap<>();
		List<String> others = new ArrayList<>();
		// Splitting on an optional carriage return handles both \n and \r\n line ends.
		for (String line : parsedCondition.split("\\r?\\n")) {
			String item = line.trim();
			if (item.isEmpty()) {
				continue;
			}
			int index = item.indexOf(WFElContext.VALUE_SEPARATOR);
			// index > 0 rejects an empty name, so a line starting with the separator is treated as
			// plain text.
			if (index > 0) {
				values.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
			} else if (!others.contains(item)) {
				others.add(item);
			}
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			result.add(entry.getKey() + "：" + entry.getValue());
		}
		result.addAll(others);
		return result;
	}
}
