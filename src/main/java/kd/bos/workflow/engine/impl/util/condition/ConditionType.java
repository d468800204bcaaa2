/*
 * Maps a condition key to its kind, by exact match or by the suffix after an underscore. It also
 * keeps three per-thread values (description, item name, key) that condition evaluation reads when
 * writing parse logs. Callers set these with the log methods before evaluating and clear all three
 * with removeConditionKey. The description and item-name getters, and logOpDesc's return, turn a
 * missing value into an empty string, while getConditionKey can return null.
 */
package kd.bos.workflow.engine.impl.util.condition;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 条件的种类（由条件的标识 key 的后缀判定），以及当前线程正在计算的条件的描述，供条件解析日志使用
 */
public enum ConditionType {
	ADDRESS("address"),
	ENV_ADDRESS_PROCESS("envAddressProcess"),
	SEQUENCE_FLOW("sequenceFlow"),
	PARTICIPANT("participant"),
	AUTO_AUDIT("autoAudit"),
	MESSAGE("msg"),
	SKIP("skip"),
	EVENT_BILL_SKIP("eventBillSkip"),
	EVENT_WAIT_SKIP("eventWaitSkip"),
	OTHERS("others");

	/**
	 * These are per thread, so evaluations on different threads keep separate values; on a reused
	 * thread a value stays until removeConditionKey.
	 */
	private static final ThreadLocal<String> OP_DESC = new ThreadLocal<>();
	private static final ThreadLocal<String> ITEM_NAME = new ThreadLocal<>();
	private static final ThreadLocal<String> CONDITION_KEY = new ThreadLocal<>();

	private final String type;

	ConditionType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * 按条件标识找种类：标识等于或以 "_类型" 结尾；ignoreCase 时忽略大小写；找不到时为 null
	 */
	public static ConditionType valueOf(String key, Boolean ignoreCase) {
		if (key == null) {
			return null;
		}
		boolean ic = Boolean.TRUE.equals(ignoreCase);
		// The first match in declaration order wins; e.g. key "SequenceFlow3_sequenceFlow" matches
		// SEQUENCE_FLOW through the "_sequenceFlow" suffix, and a null ignoreCase counts as false.
		for (ConditionType conditionType : values()) {
			String t = conditionType.type;
			if (ic ? key.equalsIgnoreCase(t) || key.toLowerCase().endsWith("_" + t.toLowerCase())
					: key.equals(t) || key.endsWith("_" + t)) {
				return conditionType;
			}
		}
		return null;
	}

	/**
	 * 记下当前计算的条件的描述（显示文本），返回该描述
	 */
	public static String logOpDesc(String showText) {
		// The raw value, possibly null, is stored; only the return value turns null into an empty
		// string.
		OP_DESC.set(showText);
		return showText == null ? "" : showText;
	}

	public static String logOpDesc(ConditionalRuleEntity rule) {
		ILocaleString showText = rule == null ? null : rule.getShowtext();
		return logOpDesc(showText == null ? null : showText.getLocaleValue());
	}

	public static String getOpDesc() {
		String desc = OP_DESC.get();
		return desc == null ? "" : desc;
	}

	public static void logItemName(String itemName) {
		ITEM_NAME.set(itemName);
	}

	public static String getItemName() {
		String name = ITEM_NAME.get();
		return name == null ? "" : name;
	}

	/**
	 * 记下当前条件的标识（条件未带标识时取此值）
	 */
	public static void logConditionKey(String key) {
		CONDITION_KEY.set(key);
	}

	public static String getConditionKey() {
		return CONDITION_KEY.get();
	}

	public static void removeConditionKey() {
		CONDITION_KEY.remove();
		OP_DESC.remove();
		ITEM_NAME.remove();
	}
}
