/*
 * Builds the names of the execution variables under which a node's wait-event parameters are
 * stored.
 */
package kd.bos.workflow.engine.event.util;

/**
 * 等待事件：事件参数在执行实例上的变量名
 */
public class WaitEventUtil {

	private WaitEventUtil() {
	}

	/**
	 * 节点上某事件的参数变量名：节点标识_事件编码_params
	 */
	public static String getEventParamsVariableKey(String elementId, String eventNumber) {
		// For element "UserTask1" and event "approve" this gives "UserTask1_approve_params"; a
		// null argument is formatted as "null".
		return String.format("%s_%s_params", elementId, eventNumber);
	}
}
