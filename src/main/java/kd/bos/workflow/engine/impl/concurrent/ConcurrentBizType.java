/*
 * Business types of concurrent data, each with a string code; ConcurrentBizPluginFactory maps each
 * constant to its handler.
 */
package kd.bos.workflow.engine.impl.concurrent;

/**
 * 并发数据的业务类型
 */
public enum ConcurrentBizType {
	/** 消息中心数量汇总 */
	MESSAGEQUANTITYSUMMARY("messageQuantitySummary"),
	/** 业务事件作业转入历史 */
	BECCONSUMERTRANSFORM("becConsumerTransform");

	private final String type;

	ConcurrentBizType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
