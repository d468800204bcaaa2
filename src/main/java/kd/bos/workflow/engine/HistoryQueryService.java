/*
 * Declares one lookup of process instance properties, as maps, by business key.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

public interface HistoryQueryService {
	/**
	 * 根据业务ID查询所有流程实例属性
	 * 
	 * @param busKey
	 * @return
	 */
	List<Map<String, Object>> getAllProcInstPropertiesByBusKey(String busKey);

}
