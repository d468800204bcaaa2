/*
 * Carries two settings for running a command: whether an existing command context may be reused,
 * and the transaction propagation. The modifying methods return new objects and leave this one
 * unchanged.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;

/**
 * 命令执行配置：是否复用已有的命令上下文，以及事务传播方式
 */
public class CommandConfig {

	private boolean contextReusePossible;
	private TransactionPropagation propagation;

	/**
	 * The defaults are reuse allowed and REQUIRED propagation, the same as new
	 * CommandConfig(true).
	 */
	public CommandConfig() {
		this(true, TransactionPropagation.REQUIRED);
	}

	public CommandConfig(boolean contextReusePossible) {
		this(contextReusePossible, TransactionPropagation.REQUIRED);
	}

	public CommandConfig(boolean contextReusePossible, TransactionPropagation transactionPropagation) {
		this.contextReusePossible = contextReusePossible;
		this.propagation = transactionPropagation;
	}

	protected CommandConfig(CommandConfig commandConfig) {
		this(commandConfig.contextReusePossible, commandConfig.propagation);
	}

	public boolean isContextReusePossible() {
		return contextReusePossible;
	}

	public TransactionPropagation getTransactionPropagation() {
		return propagation;
	}

	/**
	 * Returns a copy with only the reuse flag changed, and propagation copied over; this object
	 * keeps its old value, so callers must use the returned config.
	 */
	public CommandConfig setContextReusePossible(boolean contextReusePossible) {
		CommandConfig config = new CommandConfig(this);
		config.contextReusePossible = contextReusePossible;
		return config;
	}

	/**
	 * 新事务中执行：不复用外层的命令上下文
	 */
	public CommandConfig transactionRequiresNew() {
		// Ignores this object's settings; the result always has reuse off.
		return new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
	}

	/**
	 * Like transactionRequiresNew, this ignores the current settings and always turns reuse off.
	 */
	public CommandConfig transactionNotSupported() {
		return new CommandConfig(false, TransactionPropagation.NOT_SUPPORTED);
	}
}
