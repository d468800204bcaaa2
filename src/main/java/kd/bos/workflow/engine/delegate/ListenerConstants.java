/*
 * Holds the event-name strings that listeners are keyed on. These include task events such as
 * create, assignment, complete and delete, and execution events fired after task actions such as
 * transfer, coordination and cancel.
 */
package kd.bos.workflow.engine.delegate;

/**
 * 监听事件类型常量对象
 *
 */
public final class ListenerConstants {

	/**
	 * Private so that the class serves only as a holder of constants and cannot be instantiated.
	 */
	private ListenerConstants() {
	}

	/**
	 * 任务监听： 任务创建
	 */
	public static final String EVENTNAME_CREATE = "create";

	/**
	 * 任务监听： 任务分配
	 */
	public static final String EVENTNAME_ASSIGNMENT = "assignment";

	/**
	 * 任务监听： 任务完成
	 */
	public static final String EVENTNAME_COMPLETE = "complete";

	/**
	 * 任务监听： 任务删除
	 */
	public static final String EVENTNAME_DELETE = "delete";

	/**
	 * The value matches the name of TaskListener.canWithdraw, whose default allows withdrawal.
	 */
	public static final String EVENTNAME_CANWITHDRAW = "canWithdraw";

	public static final String EVENTNAME_APPROVERMODIFY = "approverModify";
	
	public static final String EVENTNAME_CALCULATEPARTICIPANTS = "calculateParticipants";
	/**
	 * 执行监听： 任务创建后事件
	 */
	public static final String EVENTNAME_AFTERCREATE = "afterCreate";

	/**
	 * 执行监听： 任务转办后事件
	 */
	public static final String EVENTNAME_AFTERTRANSFER = "afterTransfer";

	/**
	 * 执行监听： 任务协办请求后事件
	 */
	public static final String EVENTNAME_AFTERCOORDREQ = "afterCoordReq";

	/**
	 * 执行监听： 任务协办请求回复后事件
	 */
	public static final String EVENTNAME_AFTERCOORDREPLY = "afterCoordReply";

	/**
	 * 执行监听： 任务协办请求取消回复后事件
	 */
	public static final String EVENTNAME_AFTERCOORDCANCEL = "afterCoordCancel";

	/**
	 * 执行监听： 撤回后事件
	 */
	public static final String EVENTNAME_AFTERCANCEL = "afterCancel";

	/**
	 * Unlike the other values, this one names no single event, so new event names must stay
	 * distinct from "all".
	 */
	public static final String EVENTNAME_ALL_EVENTS = "all";

}
