/*
 * Shared string constants for event rules. They hold field names used in queries and entities,
 * such as the subscription id filter in the suspend handler. They also hold the codes for trigger
 * scenes, deal options, error levels and match results.
 */
package kd.bos.bec.engine.devops.rule.persistent;

/**
 * <p>
 * 常量定义
 * </p>
 */
public class EventRuleConstants {
	
	/**
	 * The private constructor keeps this holder of static constants from being instantiated.
	 */
	private EventRuleConstants(){}
	
	public static final  String NUMBER="number";
	public static final  String TRIGGERTIME="triggerTime";
	public static final  String EXPLAIN="explain";
	public static final  String SCENE="scene";
	public static final  String ERRORLEVEL="errorLevel";
	public static final  String DEALOPTION="dealOption";
	public static final  String ISPRESET="isPreset";
	public static final  String STATUS="status";
	public static final  String PRIORITY="priority";
	public static final  String PARAM="param";
	
	public static final  String FAILURERATE="failureRate";
	public static final  String OVERTIMEDURATION="overtimeDuration";
	public static final  String OVERTIMERATE="overtimeRate";
	public static final  String BASECOUNT="baseCount";
	public static final  String PLUGIN="plugin";
	public static final  String SHIELDSUBS="shieldSubs";
	public static final  String SUBSCRIPTIONID="subscriptionId";
	//触发场景
	public static final  String RULE_SCENE_OVERTIME="overtime";
	/**
	 * This has the same value "failureRate" as the field name FAILURERATE, so both compare equal
	 * as strings.
	 */
	public static final  String RULE_SCENE_FAILURERATE="failureRate";
	public static final  String RULE_SCENE_OVERTIME_FAILURERATE="overtimeFailure";
	//规则触发条件
	public static final  String RULE_TRIGGER_AFTERINDICATORCALCULATE="afterIndicatorCalculate";//指标计算后
	/**
	 * These are string flags, "1" for true and "0" for false, not booleans.
	 */
	public static final  String VALUE_TRUE="1";
	public static final  String VALUE_FALSE="0";
	
	//规则的处理策略
	public static final  String RULE_DEALOPTION_SUSPENDSUB="suspendSub";
	/**
	 * Each deal option code is compared against a record's deal option, as the suspend handler
	 * does with suspendSub.
	 */
	public static final  String RULE_DEALOPTION_ISOLATESLOWQUEUE="isolateSlowqueue";
	public static final  String RULE_DEALOPTION_NORETRY="noRetry";
	//规则的错误级别
	public static final  String RULE_ERRORLEVEL_REMIND="20";
	/**
	 * Error levels are numeric strings, so they compare by string equality, not by number.
	 */
	public static final  String RULE_ERRORLEVEL_WARNING="30";
	public static final  String RULE_ERRORLEVEL_ABNORMAL="40";
	//执行结果
	public static final  String RULE_MATCHED_RESULT_SUCCESS="success";
	/**
	 * A match result is one of these three codes.
	 */
	public static final  String RULE_MATCHED_RESULT_FAIL="fail";
	public static final  String RULE_MATCHED_RESULT_TOTAL_TOO_LESS="totalTooLess";
}
