/*
 * Decides whether a sequence flow, a conditional rule or an expression text holds for a variable
 * scope, and rewrites node macros in expressions when predicting the next node. A flow delegates
 * to the rule form, which hands off to a plugin through ExternalInterfaceUtil or falls through to
 * the expression form. That form evaluates through the engine's ExpressionManager and may write a
 * condition parse log, under the given key or the thread's key from ConditionType when none is
 * given. Each hasTrueCondition form treats an absent or empty condition as true.
 */
package kd.bos.workflow.engine.impl.util.condition;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.pojo.InsertConditionParseLogParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * 条件计算：连线条件、条件规则（表达式或插件）与表达式文本，按变量域求值
 */
public class ConditionUtil {

	private static final Log logger = LogFactory.getLog(ConditionUtil.class);
	private static final ExpressionManager DEFAULT_EXPRESSION_MANAGER = new ExpressionManager();
	private static final String NOCODE_EXPRESSION = "#NOCODE#";
	/**
	 * Group 1 is the node id and group 2 the kind of result. An alphanumeric run followed by an
	 * underscore right after proc. is skipped, so proc.P1_Task1Assignee yields node Task1.
	 */
	private static final Pattern NODE_MACRO = Pattern.compile("proc\\.(?:[A-Za-z0-9]+_)?([A-Za-z0-9_]+?)(AuditNumber|ExecutionType|Assignee|Comment)");

	private ConditionUtil() {
	}

	/**
	 * 条件实例标识：元素 + 条件用途
	 */
	public static String getConInstKey(Object elementId, String type) {
		// E.g. element SequenceFlow3 and type sequenceFlow give SequenceFlow3_sequenceFlow, whose
		// suffix ConditionType.valueOf recognizes.
		return elementId + "_" + type;
	}

	/**
	 * 条件规则是否配置了内容（表达式或插件）
	 */
	public static boolean isConditionAvailable(ConditionalRuleEntity rule) {
		return rule != null && (WfUtils.isNotEmpty(rule.getExpression()) || WfUtils.isNotEmpty(rule.getPlugin()));
	}

	/**
	 * 连线是否可走：有条件规则时按规则，否则按条件表达式，都没有时可走
	 */
	public static boolean hasTrueCondition(SequenceFlow sequenceFlow, ExecutionEntity execution) {
		if (isConditionAvailable(sequenceFlow.getConditionalRule())) {
			// Only the rule path records the rule's show text as the thread's description; the
			// expression path leaves whatever was set before.
			ConditionType.logOpDesc(sequenceFlow.getConditionalRule());
			return hasTrueCondition(sequenceFlow.getConditionalRule(), execution, getConInstKey(sequenceFlow.getId(), "sequenceFlow"));
		}
		if (WfUtils.isNotEmpty(sequenceFlow.getConditionExpression())) {
			return hasTrueCondition(sequenceFlow.getConditionExpression(), execution, getConInstKey(sequenceFlow.getId(), "sequenceFlow"));
		}
		return true;
	}

	/**
	 * 条件规则：配置了插件时由插件判定，否则计算表达式；未配置时成立
	 */
	public static boolean hasTrueCondition(ConditionalRuleEntity rule, VariableScope variableScope, String key) {
		if (!isConditionAvailable(rule)) {
			return true;
		}
		// When both a plugin and an expression are set, the plugin decides and the expression is
		// not evaluated.
		if (WfUtils.isNotEmpty(rule.getPlugin())) {
			// 插件的 hasTrueCondition 接收 AgentExecution：任务域交给插件的是任务所在的执行实例
			ExecutionEntity execution = executionOf(variableScope);
			Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, rule.getPlugin(),
					execution != null ? execution : variableScope);
			return toBoolean(result);
		}
		return hasTrueCondition(rule.getExpression(), variableScope, key);
	}

	/**
	 * 表达式条件：空表达式成立；无代码表达式（#NOCODE#）交由无代码运行服务计算；其余结果为 true 或 "true" 时成立。有执行实例与标识时记条件解析日志
	 */
	public static boolean hasTrueCondition(String expression, VariableScope variableScope, String key) {
		if (WfUtils.isEmpty(expression)) {
			return true;
		}
		if (expression.startsWith(NOCODE_EXPRESSION)) {
			return NoCodeFlowUtil.parseNoCodeConditionExpression(expression, variableScope, false);
		}
		Object value = getExpressionManager().createExpression(expression).getValue(variableScope);
		boolean result = toBoolean(value);
		// Falls back to the thread's key from ConditionType.logConditionKey when the caller passes
		// none.
		String markKey = WfUtils.isNotEmpty(key) ? key : ConditionType.getConditionKey();
		recordParseLog(expression, variableScope, markKey, result);
		return result;
	}

	private static void recordParseLog(String expression, VariableScope variableScope, String key, boolean result) {
		CommandContext commandContext = Context.getCommandContext();
		// No log is written outside a command, without a key, or when the scope is neither an
		// execution nor a task.
		if (commandContext == null || WfUtils.isEmpty(key)) {
			return;
		}
		ExecutionEntity execution = executionOf(variableScope);
		if (execution == null) {
			return;
		}
		// A RuntimeException from the insert is logged at debug level and swallowed, so the
		// computed result is still returned.
		try {
			commandContext.getConditionParseLogManager().insert(
					new InsertConditionParseLogParam(execution, execution.getBusinessKey(), expression, String.valueOf(result), key));
		} catch (RuntimeException e) {
			logger.debug("record condition parse log failed: " + e.getMessage());
		}
	}

	/**
	 * 变量域所在的执行实例：执行实例本身，或任务所在的执行实例；其它变量域没有
	 */
	private static ExecutionEntity executionOf(VariableScope variableScope) {
		if (variableScope instanceof ExecutionEntity) {
			return (ExecutionEntity) variableScope;
		}
		return variableScope instanceof TaskEntity ? ((TaskEntity) variableScope).getExecution() : null;
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// A non-Boolean value counts as true only when its trimmed text is true in any case: "
		// TRUE " gives true, while 1, "yes" and null give false.
		return value != null && "true".equalsIgnoreCase(String.valueOf(value).trim());
	}

	private static ExpressionManager getExpressionManager() {
		// Without an engine configuration in the context, a shared default manager is used.
		return Context.getProcessEngineConfiguration() == null ? DEFAULT_EXPRESSION_MANAGER
				: Context.getProcessEngineConfiguration().getExpressionManager();
	}

	/**
	 * 预测下一节点时，把表达式里引用节点结果的宏（proc.节点AuditNumber、proc.流程_节点AuditNumber 等）换成已知的值
	 */
	public static String handleMacroForCalculateNextNode(String expression, Map<String, String> nodeIdMapAuditNumber,
			Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType,
			VariableScope variableScope) {
		if (WfUtils.isEmpty(expression)) {
			return expression;
		}
		Matcher matcher = NODE_MACRO.matcher(expression);
		StringBuffer result = new StringBuffer();
		// Worked case: "proc.Task1AuditNumber > 2" with {Task1: "3"} becomes "'3' > 2"; a macro
		// whose value is unknown is copied back unchanged.
		while (matcher.find()) {
			String node = matcher.group(1);
			String value;
			switch (matcher.group(2)) {
				case "AuditNumber":
					value = nodeIdMapAuditNumber == null ? null : nodeIdMapAuditNumber.get(node);
					break;
				case "ExecutionType":
					value = nodeIdMapExecutionType == null ? null : nodeIdMapExecutionType.get(node);
					break;
				case "Assignee":
					// Assignee falls back to lastAssign when the map is missing or has no entry
					// for the node; if lastAssign is null too, the macro stays as it is.
					value = nodeIdMapAgreePersonId == null || nodeIdMapAgreePersonId.get(node) == null ? lastAssign : nodeIdMapAgreePersonId.get(node);
					break;
				default:
					value = null;
					break;
			}
			// Single quotes inside the value are escaped with a backslash so the literal stays one
			// string.
			String replacement = value == null ? matcher.group() : "'" + value.replace("'", "\\'") + "'";
			// quoteReplacement stops appendReplacement from reading a backslash or dollar sign in
			// the value as an escape or group reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
