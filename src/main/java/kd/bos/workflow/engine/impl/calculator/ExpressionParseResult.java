package kd.bos.workflow.engine.impl.calculator;

import java.util.HashMap;
import java.util.Map;

/**
 * 表达式（消息模板等）解析结果：解析后的内容与用到的变量
 */
public class ExpressionParseResult {

	private String parsedContent;
	private Map<String, Object> variables = new HashMap<>();

	public ExpressionParseResult() {
	}

	public ExpressionParseResult(String parsedContent, Map<String, Object> variables) {
		this.parsedContent = parsedContent;
		this.variables = variables;
	}

	public String getParsedContent() {
		return parsedContent;
	}

	public void setParsedContent(String parsedContent) {
		this.parsedContent = parsedContent;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

}
