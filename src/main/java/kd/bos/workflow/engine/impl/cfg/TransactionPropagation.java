/*
 * Lists the three transaction propagation choices a command can declare.
 */
package kd.bos.workflow.engine.impl.cfg;

/**
 * 命令的事务传播方式
 */
public enum TransactionPropagation {
	REQUIRED, REQUIRES_NEW, NOT_SUPPORTED
}
