/*
 * Runs when a command context closes and turns each collected log context into a stored runtime
 * parse log record. For each context that is marked for insert and names a parser class, it
 * creates a new parser and copies the context's process, activity, task and document fields into a
 * new record. It then sets the parsed text and inserts the record through the context's
 * RuntimeParseLogManager. A failure on one context is logged as a warning and the loop moves on.
 * The map is cleared at the end.
 */
package kd.bos.workflow.engine.impl.log.listener;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.IParseLog;
import kd.bos.workflow.engine.impl.log.LogContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 命令结束后把本命令收集的解析日志解析成文本并写入运行时解析日志
 */
public class ExecuteLogCreateListener extends DefaultCommandContextCloseListener {

	private static final Log logger = LogFactory.getLog(ExecuteLogCreateListener.class);

	public ExecuteLogCreateListener(String name) {
		super(name);
	}

	@Override
	public void closed(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		// Walks the values of the command context's log context map; the map keys play no part
		// here.
		for (LogContext logContext : commandContext.getLogContextMap().values()) {
			// A context that is not marked for the database, or that has no parser class, is
			// skipped and still cleared below.
			if (!logContext.isInsertDB() || logContext.getParseLog() == null) {
				continue;
			}
			try {
				// A new parser instance is made for each context through its no-argument
				// constructor. If a class lacks an accessible one, the
				// ReflectiveOperationException is caught below and only that context is lost.
				IParseLog parser = logContext.getParseLog().getDeclaredConstructor().newInstance();
				RuntimeParseLogEntity log = manager.create();
				// Scene type is optional: a null scene stores null instead of calling getType on
				// it.
				log.setSceneType(logContext.getSceneType() == null ? null : logContext.getSceneType().getType());
				log.setProcessDefinitionId(logContext.getProcessDefinitionId());
				log.setProcessInstanceId(logContext.getProcessInstanceId());
				log.setActivityId(logContext.getActivityId());
				log.setActivityName(logContext.getActivityName());
				log.setTaskId(logContext.getTaskId());
				log.setBusinessKey(logContext.getBusinessKey());
				log.setEntityNumber(logContext.getEntityNum());
				log.setBillNo(logContext.getBillNo());
				log.setProcessName(logContext.getName());
				log.setProcessType(logContext.getProcessType());
				log.setSubProcess(logContext.isSubProcess());
				log.setParseTime(logContext.getStartParseTime());
				// Parsing comes after all other fields are set and before insert. If parseLog
				// throws, the record has been created but is never inserted.
				log.setLogContent(parser.parseLog(logContext));
				manager.insert(log);
			} catch (ReflectiveOperationException | RuntimeException e) {
				logger.warn("写入解析日志失败：" + e.getMessage());
			}
		}
		// Clearing after the loop empties the map of every context, including skipped and failed
		// ones, so none remain in this command context.
		commandContext.getLogContextMap().clear();
	}
}
