/*
 * Decides from start variables whether a start is a free flow. It answers true when the
 * model-string or source variable holds non-blank text, or when dyntype equals the free-flow
 * constant; a null or empty map answers false.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

/**
 * 自由流程：启动参数中带了自由流程的模型（或来源）时，不按单据绑定的流程寻址，而是用传入的模型启动。
 */
public class FreeFlowUtil {

	private FreeFlowUtil() {
	}

	/**
	 * 启动参数是否为自由流程
	 */
	public static boolean isFreeFlow(Map<String, ?> variable) {
		if (variable == null || variable.isEmpty()) {
			return false;
		}
		return notEmpty(variable.get(VariableConstants.FREEFLOWMODELSTR))
				|| notEmpty(variable.get(VariableConstants.FREEFLOWSOURCE))
				|| VariableConstants.DYNTYPE_FREEFLOW.equals(variable.get("dyntype"));
	}

	private static boolean notEmpty(Object value) {
		// Values are checked through toString, so a non-string such as 0 counts as present, while
		// whitespace-only text does not.
		return value != null && !value.toString().trim().isEmpty();
	}
}
