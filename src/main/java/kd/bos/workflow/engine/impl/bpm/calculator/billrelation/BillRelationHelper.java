/*
 * Looks up the bills directly upstream or downstream of a set of bills through
 * BFTrackerServiceHelper. It converts string business keys to Long ids for the query, and converts
 * the returned id sets back into string keys grouped by entity number.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据转换关系（上下游单据）的查询
 */
public class BillRelationHelper {

	/**
	 * Stateless singleton reached through get().
	 */
	private static final BillRelationHelper INSTANCE = new BillRelationHelper();

	private BillRelationHelper() {
	}

	public static BillRelationHelper get() {
		return INSTANCE;
	}

	/**
	 * 直接上游单据：单据编码 -> 单据主键
	 */
	public Map<String, Set<String>> getDirectSourceBill(String entityNumber, List<String> businessKeys) {
		return toKeys(BFTrackerServiceHelper.findSourceBills(entityNumber, toIds(businessKeys)));
	}

	/**
	 * 直接下游单据：单据编码 -> 单据主键
	 */
	public Map<String, Set<String>> getDirectTargetBill(String entityNumber, List<String> businessKeys) {
		return toKeys(BFTrackerServiceHelper.findTargetBills(entityNumber, toIds(businessKeys)));
	}

	/**
	 * Each key is parsed with Long.valueOf, so a non-numeric key throws NumberFormatException
	 * before any query runs.
	 */
	private Long[] toIds(List<String> businessKeys) {
		Long[] ids = new Long[businessKeys.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(businessKeys.get(i));
		}
		return ids;
	}

	/**
	 * A null result map gives an empty map, and entity numbers whose id set is empty are dropped.
	 * For example, {A=[1,2], B=[]} becomes {A=["1","2"]}.
	 */
	private Map<String, Set<String>> toKeys(Map<String, HashSet<Long>> sources) {
		Map<String, Set<String>> result = new HashMap<>();
		if (sources != null) {
			for (Map.Entry<String, HashSet<Long>> entry : sources.entrySet()) {
				Set<String> keys = new HashSet<>();
				for (Long id : entry.getValue()) {
					keys.add(String.valueOf(id));
				}
				if (!keys.isEmpty()) {
					result.put(entry.getKey(), keys);
				}
			}
		}
		return result;
	}
}
