/*
 * Contract for one cleaning configuration's per-process delete, given the command context,
 * configuration, business keys and process instance ids.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;

import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按流程清理一项配置的数据
 */
public interface ProcessCleaner {

	void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds);
}
