/*
 * Counts workflow monitoring events through six KDCounter instances that are built once, when the
 * class loads. Each static method increments exactly one counter by one and does nothing else, so
 * callers invoke it at the matching point, such as process start or a failed engine event.
 */
package kd.bos.workflow.util;

import kd.bos.monitor.sdk.KDCounter;

/**
 * @Description 流程监控相关工具类
 * 
 */
public class WfSurveillanceUtil {
	// 流程发起时统计
	private static final KDCounter processStartCounter = KDCounter.build("wf_process_start", "wf_process_start");

	// 流程结束时统计
	private static final KDCounter processEndCounter = KDCounter.build("wf_process_end", "wf_process_end");

	// 短信通知数量统计
    private static final KDCounter smsCounter = KDCounter.build("wf_sms_message", "wf_sms_message");

    // 流程引擎总事件数统计
    private static final KDCounter eventCounter = KDCounter.build("wf_evt_eventsum", "wf_evt_eventsum");

    // 流程引擎处理失败的事件统计
    private static final KDCounter faileventCounter = KDCounter.build("wf_evt_failevent", "wf_evt_failevent");

    //待办创建失败数量
	private static final KDCounter failToDoCounter = KDCounter.build("wf_msg_failtodo", "wf_msg_failtodo");
	

	public static void processStart() {
		processStartCounter.inc();
	}

	public static void processEnd() {
		processEndCounter.inc();
	}

	public static void smsMessageSend() {
		smsCounter.inc();
	}

	public static void eventTrigger() {
        eventCounter.inc();
    }

    /**
     * Kept apart from eventTrigger: a failed event raises the total only if the caller also calls
     * eventTrigger.
     */
    public static void eventTriggerFail() {
        faileventCounter.inc();
    }

    public static void failToDo() {
        failToDoCounter.inc();
    }
}
