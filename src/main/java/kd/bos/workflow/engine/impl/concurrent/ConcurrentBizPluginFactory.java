/*
 * Picks the handler for concurrent data of a business type, returning a fresh handler instance on
 * each call.
 */
package kd.bos.workflow.engine.impl.concurrent;

/**
 * 按业务类型取并发数据的处理服务
 */
public class ConcurrentBizPluginFactory {

	private ConcurrentBizPluginFactory() {
	}

	public static ConcurrentDataDealService getPlugin(ConcurrentBizType bizType) {
		switch (bizType) {
			case MESSAGEQUANTITYSUMMARY:
				return new QuantitySummaryConcurrentDataDealService();
			case BECCONSUMERTRANSFORM:
				return new EvtJobTransformConcurrentDataDealService();
			default:
				// A new constant needs its own case here, or lookups for it throw; a null bizType
				// fails at the switch with a NullPointerException.
				throw new IllegalArgumentException("no concurrent data service for " + bizType);
		}
	}
}
