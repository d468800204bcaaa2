/*
 * Keeps per-thread stacks of command contexts and engine configurations, so that nested commands
 * each see their own. Set pushes, remove pops and get reads the top. Each set must be paired with
 * a remove on the same thread; otherwise stale entries stay on the thread and are seen by later
 * work that runs on it.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.impl.agenda.ActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 线程上下文：保存当前线程正在执行的命令上下文与流程引擎配置（可嵌套，按栈存放）
 */
public class Context {

	private static final ThreadLocal<Deque<CommandContext>> COMMAND_CONTEXT_STACK = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Deque<ProcessEngineConfigurationImpl>> CONFIGURATION_STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private Context() {
	}

	public static CommandContext getCommandContext() {
		// Gives null when no command context is set on this thread.
		return COMMAND_CONTEXT_STACK.get().peek();
	}

	public static void setCommandContext(CommandContext commandContext) {
		COMMAND_CONTEXT_STACK.get().push(commandContext);
	}

	public static void removeCommandContext() {
		Deque<CommandContext> stack = COMMAND_CONTEXT_STACK.get();
		// poll returns null on an empty deque, so an extra remove does not throw.
		stack.poll();
		if (stack.isEmpty()) {
			// Once the stack is empty, removing the ThreadLocal drops the deque from the thread
			// entirely.
			COMMAND_CONTEXT_STACK.remove();
		}
	}

	public static ActivitiEngineAgenda getAgenda() {
		// Throws NullPointerException when no command context is set.
		return getCommandContext().getAgenda();
	}

	/**
	 * 当前配置：优先取栈顶，否则取当前命令上下文的配置
	 */
	public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		// E.g. inside a command with no pushed configuration, the command context's configuration
		// is returned; with neither set, the result is null.
		ProcessEngineConfigurationImpl configuration = CONFIGURATION_STACK.get().peek();
		if (configuration == null) {
			CommandContext commandContext = getCommandContext();
			if (commandContext != null) {
				configuration = commandContext.getProcessEngineConfiguration();
			}
		}
		return configuration;
	}

	public static void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		CONFIGURATION_STACK.get().push(processEngineConfiguration);
	}

	public static void removeProcessEngineConfiguration() {
		Deque<ProcessEngineConfigurationImpl> stack = CONFIGURATION_STACK.get();
		stack.poll();
		if (stack.isEmpty()) {
			CONFIGURATION_STACK.remove();
		}
	}
}
