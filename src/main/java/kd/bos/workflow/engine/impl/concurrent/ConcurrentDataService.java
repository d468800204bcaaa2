/*
 * Entry point for gathering concurrent data; create returns a new ConcurrentDataServiceImpl on
 * each call. Each gather call takes a payload, its business type and extra parameters, and one
 * overload also takes a creator id.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.Map;

import kd.bos.workflow.engine.impl.concurrent.impl.ConcurrentDataServiceImpl;

/**
 * 并发数据收集：先记下数据，再由后台线程按业务类型合并处理
 */
public interface ConcurrentDataService {

	static ConcurrentDataService create() {
		return new ConcurrentDataServiceImpl();
	}

	void gatherConcurrentData(String data, ConcurrentBizType bizType, Map<String, Object> param);

	void gatherConcurrentData(Long creator, String data, ConcurrentBizType bizType, Map<String, Object> param);
}
