/*
 * Declares per-process cleaning at a named clean moment for lists of business keys and process
 * instance ids.
 */
package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按流程清理：在某清理时机清理这些单据与流程实例的数据
 */
public interface CleanDataCalculator {

	/**
	 * Each call returns a new CleanProcDataCalculator.
	 */
	static CleanDataCalculator create() {
		return new CleanProcDataCalculator();
	}

	void executeProcessCleaners(CommandContext commandContext, String cleanMoment, List<String> businessKeys, List<Long> procInstIds);
}
