/*
 * Ties each way of collecting parse logs to the ILogItem class to build, the IParseLog class that
 * renders it, and an insertDB flag; there is one constant.
 */
package kd.bos.workflow.engine.impl.log;

/**
 * 解析日志的收集方式：日志块的类、解析类，以及是否写入数据库
 */
public enum LogClassType {
	PARTICIPANT_LOG_BLOCK(LogBlock.class, ParseLog.class, true);

	private final Class<? extends ILogItem> logClass;
	private final Class<? extends IParseLog> parseClass;
	private final boolean insertDB;

	LogClassType(Class<? extends ILogItem> logClass, Class<? extends IParseLog> parseClass, boolean insertDB) {
		this.logClass = logClass;
		this.parseClass = parseClass;
		this.insertDB = insertDB;
	}

	public Class<? extends ILogItem> getLogClass() {
		return logClass;
	}

	public Class<? extends IParseLog> getParseClass() {
		return parseClass;
	}

	public boolean isInsertDB() {
		return insertDB;
	}
}
