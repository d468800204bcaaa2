/*
 * Carries the text produced by parsing an expression together with the variables it used, turned
 * from one map into a list of small string maps.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表达式（消息模板等）解析结果：解析后的内容与用到的变量（每个变量一项：name 为表达式，value 为取到的值）
 */
public class ExpressionParseResult {

	private String parsedContent;
	private List<Map<String, String>> variables = new ArrayList<>();

	public ExpressionParseResult() {
	}

	/**
	 * variables: expression → value, in the order they were parsed.
	 */
	public ExpressionParseResult(String parsedContent, Map<String, Object> variables) {
		this.parsedContent = parsedContent;
		if (variables != null) {
			// Order follows the iteration order of the map passed in; each value is stringified,
			// so 3 becomes "3", while a null value stays null instead of becoming "null".
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				Map<String, String> variable = new HashMap<>(2);
				variable.put("name", entry.getKey());
				variable.put("value", entry.getValue() == null ? null : String.valueOf(entry.getValue()));
				this.variables.add(variable);
			}
		}
	}

	public String getParsedContent() {
		return parsedContent;
	}

	public void setParsedContent(String parsedContent) {
		this.parsedContent = parsedContent;
	}

	public List<Map<String, String>> getVariables() {
		return variables;
	}

	public void setVariables(List<Map<String, String>> variables) {
		this.variables = variables;
	}

}
