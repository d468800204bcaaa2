/*
 * Opens a platform transaction around the rest of the chain, chosen by the config's propagation;
 * any value other than REQUIRES_NEW or NOT_SUPPORTED gets REQUIRED.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;

/**
 * 事务拦截器：按配置的传播方式开启平台事务，异常时回滚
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
