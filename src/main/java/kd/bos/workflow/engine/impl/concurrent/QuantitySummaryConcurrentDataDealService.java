/*
 * Merges message quantity summaries. Each payload is parsed as a JSON array of
 * QuantitySummaryInfo, all entries are gathered into one list, and the list goes to the message
 * quantity summary service in a single call.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;

/**
 * 消息中心数量汇总：合并各条数据中的汇总信息，一次写入
 */
public class QuantitySummaryConcurrentDataDealService implements ConcurrentDataDealService {

	@Override
	public ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas) {
		List<QuantitySummaryInfo> infos = new ArrayList<>();
		List<Long> ids = new ArrayList<>(concurrentDatas.size());
		for (ConcurrentData data : concurrentDatas) {
			// Null or blank payloads are skipped, yet their ids are still reported as processed.
			if (data.getData() != null && !data.getData().trim().isEmpty()) {
				infos.addAll(JSON.parseArray(data.getData(), QuantitySummaryInfo.class));
			}
			ids.add(data.getId());
		}
		if (!infos.isEmpty()) {
			MessageServiceUtil.getMessageQuantitySummaryService().dealConcurrentQuantitySummary(infos);
		}
		return new ConcurrentDataDealResult(ids, true);
	}
}
