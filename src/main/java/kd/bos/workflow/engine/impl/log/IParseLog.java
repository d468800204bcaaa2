/*
 * Turns a LogContext into display text, optionally using collected data keyed by a string and then
 * by a Long id.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.Map;

/**
 * 把收集到的日志块解析成展示文本
 */
public interface IParseLog {

	String parseLog(LogContext logContext);

	String parseLog(LogContext logContext, Map<String, Map<Long, String>> collectorData);
}
