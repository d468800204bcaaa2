/*
 * Records a structured execution log for the current command. init attaches a new LogContext with
 * a root block to the CommandContext. The block calls build a tree of nested blocks through a
 * stack, and the line calls write into whichever block is current. end fills in process and
 * business details from a variable scope, then files the context under its scene type. The logging
 * methods look up the context from the thread's CommandContext and have no effect when there is
 * none. Participant ids become ${type|id} placeholders here and are resolved into names later by
 * ParseLog.
 */
package kd.bos.workflow.engine.impl.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.listener.ExecuteLogCreateListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.pojo.LogMember;
import kd.bos.workflow.service.impl.ServiceFactory;

public class RunTimeLog {

	protected static Log logger = LogFactory.getLog(RunTimeLog.class);

	public static RunTimeLog get() {
		return ServiceFactory.getService(RunTimeLog.class);
	}

	/**
	 * Does nothing when log collection is disabled by configuration. Any exception is caught and
	 * logged at debug level, so a logging failure never interrupts the workflow command.
	 */
	public void init(SceneType sceneType, LogClassType logClassType) {
		if (WfConfigurationUtil.getDisableParseLogCollect()) {
			return;
		}
		try {
			// 初始化日志上下文
			LogContext logContext = new LogContext();
			logContext.setStartParseTime(new Date());
			logContext.setSceneType(sceneType);
			logContext.setLogClassType(logClassType);
			logContext.setParseLog(logClassType.getParseClass());
			logContext.setInsertDB(logClassType.isInsertDB());

			CommandContext commandContext = Context.getCommandContext();
			// The close listener is registered only while the command's log-context map is still
			// empty, that is before end has filed any context.
			if (commandContext.getLogContextMap().size() == 0) {
				logger.debug("init add listener sucess");
				commandContext
						.addCloseListener(new ExecuteLogCreateListener("logCreate"));
			}

			// 初始化日志段对象
			ILogItem rootBlock = initLogParseObject(logClassType.getLogClass());
			logContext.setRootLogBlock(rootBlock);
			logContext.addLogItemStack(rootBlock);
			commandContext.setLogContext(logContext);
			logger.debug("RuntimeLog init sucess");
		} catch (Exception e) {
			logger.debug("RuntimeLog init failed, message:" + e);
		}
	}

	/**
	 * Must follow init on the same command. Copies identifying data from an execution, a task's
	 * execution or a business-model scope into the context; other scope types add nothing. The
	 * context is then popped from the command's list and stored in the log-context map under its
	 * scene type.
	 */
	public void end(VariableScope variableScope) {
		try {
			LogContext logContext = getLogContext();
			if (logContext != null & variableScope != null) {
				if (variableScope instanceof ExecutionEntity) {
					initLogContextByExecution((ExecutionEntity) variableScope, logContext);
				} else if (variableScope instanceof BusinessModelVariableScope) {
					initLogContextByBusinessModelVariableScope((BusinessModelVariableScope) variableScope, logContext);
				} else if (variableScope instanceof TaskEntity) {
					TaskEntity taskEntity = (TaskEntity) variableScope;
					initLogContextByExecution(taskEntity.getExecution(), logContext);
				}
				logContext = Context.getCommandContext().getLogContextList().pop();
				Context.getCommandContext().setLogContextMap(logContext.getSceneType().getType(), logContext);
				logger.debug("RuntimeLog end sucess" + logContext.getActivityName() + logContext.getBusinessKey());
			}
		} catch (Exception e) {
			logger.debug("RuntimeLog end failed, message: " + e);
		}
	}

	/**
	 * 通过执行实例获取日志相关数据
	 */
	private void initLogContextByExecution(ExecutionEntity executionEntity, LogContext logContext) {
		logContext.setActivityId(executionEntity.getActivityId());
		logContext.setActivityName(
				executionEntity.getActivityName() == null ? null : executionEntity.getActivityName().getLocaleValue());
		logContext.setBillNo(executionEntity.getBillNo());
		logContext.setBusinessKey(executionEntity.getBusinessKey());
		logContext.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
		logContext.setProcessInstanceId(executionEntity.getProcessInstanceId());
		logContext.setTaskId(executionEntity.getCurrentTaskId());
		logContext.setEntityNum(executionEntity.getEntityNumber());
		logContext.setName(executionEntity.getName() == null ? null : executionEntity.getName().getLocaleValue());
		// A super execution id of null or 0 means a top-level process; any other value marks this
		// context as a subprocess.
		logContext.setSubProcess(
				executionEntity.getSuperExecutionId() != null && executionEntity.getSuperExecutionId() != 0);
		logContext.setProcessType(executionEntity.getProcessType());
	}

	private void initLogContextByBusinessModelVariableScope(BusinessModelVariableScope variableScope,
			LogContext logContext) throws JsonProcessingException {
		// Without both a business key and an entity number, the context is left untouched.
		if (variableScope.getBusinessKey() == null || variableScope.getEntityNumber() == null) {
			return;
		}

		logContext.setBusinessKey(variableScope.getBusinessKey());
		logContext.setEntityNum(variableScope.getEntityNumber());

		DynamicObject model = variableScope.getModel();

		String billNo = WfUtils.getBillNo(model);
		logContext.setBillNo(billNo);
		// The optional logMember transient variable carries the name, process definition id and
		// subprocess flag as JSON. A malformed value throws JsonProcessingException, which end
		// catches and logs.
		String logMemberJSON = (String) variableScope.getTransientVariableLocal("logMember");
		if (StringUtils.isNotEmpty(logMemberJSON)) {
			LogMember member = new ObjectMapper().readValue(logMemberJSON, LogMember.class);
			logContext.setName(member.getName());
			logContext.setProcessDefinitionId(member.getProcessDefinitionId());
			logContext.setSubProcess(member.getSub());
			return;
		}
	}

	/**
	 * 通过命令上下文获取当前日志上下文，命令上下文为空时返回空
	 */
	private LogContext getLogContext() {
		// 命令上下文获取
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext == null) {
			return null;
		}
		return commandContext.getLogContext();

	}

	/**
	 * 创建一个块结构
	 * 
	 * @param data
	 *            块的首行日志内容
	 */
	public void createBlock(String data) {
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return;
		}
		// Each block is an instance of the same log class as this context's root block.
		ILogItem logBlock = initLogParseObject(logContext.getLogClassType().getLogClass());
		if (logBlock == null) {
			logger.debug("create block failed, logBlock is null. ");
			return;
		}
		// 当前block
		ILogItem currentLogBlock = logContext.getCurrentLogBlock();
		// With no current block, the new block hangs directly under the root at level 1. Otherwise
		// it nests one level deeper than the current block: under a level-2 block it gets level 3,
		// which ParseLog renders with a 4em indent.
		if (currentLogBlock == null) {
			// 根block;
			ILogItem rootLogBlock = logContext.getRootLogBlock();
			if (rootLogBlock == null) {
				logger.debug("create block failed, rootLogBlock is null. ");
				return;
			}
			rootLogBlock.addQueueLast(logBlock);
			logBlock.setLevel(1);
		} else {
			currentLogBlock.addQueueLast(logBlock);
			logBlock.setLevel(currentLogBlock.getLevel() + 1);
		}
		logBlock.addDataNewLine(data);
		// Pushing the block and making it current means later appendLog and addlnLog calls write
		// into it until endBlock.
		logContext.addLogItemStack(logBlock);
		logContext.setCurrentLogBlock(logBlock);
	}
	
	public void addlnFirstLog(String data) {
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return;
		}
		// 当前block
		ILogItem currentLogBlock = logContext.getCurrentLogBlock();
		if (currentLogBlock != null) {
			// Inserted at the head of the queue, so this line renders before lines already in the
			// block.
			currentLogBlock.addQueueFirst(new StringBuilder(data));
		}
	}

	public void createBlock() {
		createBlock(null);
	}

	/**
	 * 初始化日志收集对象
	 */
	private ILogItem initLogParseObject(Class<?> currentLogClass) {
		try {
			return (ILogItem) currentLogClass.newInstance();
		} catch (ReflectiveOperationException e) {
			logger.debug("InitLogParseObject failed : " + e);
			return null;
		}
	}

	/**
	 * 结束一个块
	 */
	public void endBlock(String data) {
		LogContext logContext = getLogContext();
		if (logContext == null || logContext.getCurrentLogBlock() == null) {
			return;
		}
		// A current block at level 0 only clears the current block; the stack is not popped.
		if (logContext.getCurrentLogBlock().getLevel() == 0) {
			logContext.setCurrentLogBlock(null);
			return;
		}
		// 出栈
		ILogItem logChildBlock = (ILogItem) logContext.getLogItemStack().pop();
		logChildBlock.addDataNewLine(data);
		if (!logContext.getLogItemStack().empty()) {
			ILogItem logBlock = (ILogItem) logContext.getLogItemStack().peek();
			logContext.setCurrentLogBlock(logBlock);
		}
	}

	public void endBlock() {
		endBlock(null);
	}

	public void appendLog(String data) {
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return;
		}
		// 当前block
		ILogItem currentLogBlock = logContext.getCurrentLogBlock();
		// Does nothing when there is no current block, for example after a level-0 endBlock.
		if (currentLogBlock != null) {
			currentLogBlock.addData(data);
		}
	}

	public void addlnLog(String data) {
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return;
		}
		// 当前block
		ILogItem currentLogBlock = logContext.getCurrentLogBlock();
		if (currentLogBlock != null) {
			currentLogBlock.addDataNewLine(data);
		}
	}

	/**
	 * Records each id in the context's basic data for the given type and returns matching
	 * placeholders joined by commas; a list entry may itself hold comma-separated ids. Example:
	 * type "user" with [5, "7,8"] stores "5", "7" and "8" and returns
	 * "${user|5},${user|7},${user|8}". A null or empty list gives an empty string, and a missing
	 * context or any exception gives null.
	 */
	public String collectAndSubstitution(List<?> userIds, String type) {
		// 获取上下文
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return null;
		}
		try {
			// 收集数据
			StringBuilder sb = new StringBuilder();

			if (null != userIds && userIds.size() > 0) {

				Set<Object> participantList = logContext.getBasicData(type);
				if (participantList == null) {
					// The existing set for this type is reused so ids from earlier calls are kept.
					// It is written back below so a newly created set gets registered.
					participantList = new HashSet<>(userIds.size());
				}
				for (Object userid : userIds) {
					if (userid != null) {
						// Ids are stored as Strings, and ParseLog parses them back to Long, so
						// they must be decimal numbers.
						String id = String.valueOf(userid);
						if (WfUtils.isNotEmpty(id)) {
							if (id.contains(",")) {
								String[] ids = id.split(",");
								for (int i = 0; i < ids.length; i++) {
									if (ids[i] != null && WfUtils.isNotEmpty(String.valueOf(ids[i]))) {
										participantList.add(ids[i]);
										sb.append("${").append(type).append("|").append(String.valueOf(ids[i]))
												.append("},");
									}
								}
							} else {
								participantList.add(id);
								sb.append("${").append(type).append("|").append(id).append("},");
							}
						}
					}
				}
				logContext.setBasicData(type, participantList);

			}
			// 替换文案
			if (sb.length() > 0) {
				// Drops the trailing comma left by the loop.
				return sb.toString().substring(0, sb.length() - 1);
			} else {
				return sb.toString();
			}
		} catch (Exception e) {
			logger.debug("RuntimeLog collectAndSubstitution faile message:" + WfUtils.getExceptionStacktrace(e));
			return null;
		}
	}

	/**
	 * Stored on the current LogContext; ignored when no context exists.
	 */
	public void setTransientVariable(String key, Object value) {
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return;
		}
		logContext.setVariable(key, value);
	}

	/**
	 * Returns null both for an absent key and when there is no context.
	 */
	public Object getTransientVariable(String key) {
		LogContext logContext = getLogContext();
		if (logContext == null) {
			return null;
		}
		return logContext.getVariable(key);
	}

}
