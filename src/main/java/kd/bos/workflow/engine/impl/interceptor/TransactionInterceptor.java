package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * 事务拦截器：按配置的传播方式开启平台事务，异常时回滚。命令自己的上下文在会话刷新后结束事务（提交），
 * 关闭失败时回滚，所以上下文的 closed 监听（如发送作业）在事务提交之后执行；嵌在外层命令中的命令随外层结束
 */
public class TransactionInterceptor extends AbstractCommandInterceptor {

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		TransactionPropagation propagation = config.getTransactionPropagation();
		TXHandle handle;
		if (propagation == TransactionPropagation.REQUIRES_NEW) {
			handle = TX.requiresNew();
		} else if (propagation == TransactionPropagation.NOT_SUPPORTED) {
			handle = TX.notSupported("wf-cmd");
		} else {
			handle = TX.required();
		}
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext != null && !commandContext.isReused()) {
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("transaction") {
				@Override
				public void afterSessionsFlush(CommandContext context) {
					handle.close();
				}

				@Override
				public void closeFailure(CommandContext context) {
					handle.markRollback();
					handle.close();
				}
			});
			return next.execute(config, command);
		}
		try {
			return next.execute(config, command);
		} catch (RuntimeException | Error e) {
			handle.markRollback();
			throw e;
		} finally {
			handle.close();
		}
	}
}
