/*
 * Lists the kinds of conditional rules and gives their names as strings.
 */
package kd.bos.workflow.engine.enumeration;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件规则的类型：连线条件、参与人条件、跳过条件等
 */
public enum ConditionalRuleType {
	sequenceFlow, participant, skip, autoAudit, message, subject, batchApprove, batchReject, startUp;

	/**
	 * 全部类型的名称
	 */
	public static List<String> getTypes() {
		// Builds a new list on each call, so callers may change it freely. Names follow
		// declaration order and their exact case, starting with "sequenceFlow".
		List<String> types = new ArrayList<>();
		for (ConditionalRuleType type : values()) {
			types.add(type.name());
		}
		return types;
	}
}
