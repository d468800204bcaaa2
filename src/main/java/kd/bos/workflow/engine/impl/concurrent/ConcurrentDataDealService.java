/*
 * Contract a business plugin implements to write batches of queued concurrent rows into business
 * data, with an optional batching policy and a per-read row limit.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.List;

/**
 * 消息并发处理，具体业务端数据的处理，如工作流的流程流转处理
 */
public interface ConcurrentDataDealService {

    /**
     * 并行数据如何入业务库的算法实现
     *
     * @return 处理结果-成功处理的数据ID及是否要清表
     */
    ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas);

    /**
     * 控制批量数据按什么策略处理
     */
    default RegulationConfig getRegulationConfig() {
        return null;
    }

    /**
     * 单次从表中最大获取数据条数，根据不同的业务类型可以控制大小
     */
    default int maxQueryDatas() {
        return 3000;
    }

}
