/*
 * String keys shared by the task-center commands: query and statistics types, smart-message
 * categories and workflow table names. Several query keys are matched by the switch statements in
 * the data and count commands, where each one picks the entity-manager query to run. The private
 * constructor stops the class from being instantiated.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * @Title: WorkflowTaskCenterTypes
 * @Description: 工作流业务处理中心统计类型
 */

public class WorkflowTaskCenterTypes {

    // 待办事项
    public static final String TOHANDLE = "toHandle";
    // 已办事项
    public static final String HANDLED = "handled";
    // 已提交
    public static final String APPLYED = "applyed";
    /**
     * Goes to the same initiated-process query as TOAPPLYNEW in both the data and count commands.
     */
    public static final String APPLYEDNEW = "applyedNew";
    /**
     * Falls through to the APPLYEDNEW branch, so both new-style types share one query; the
     * parameters still carry which of the two was asked for.
     */
    public static final String TOAPPLYNEW = "toApplyNew";
    // 待提交
    public static final String TOAPPLY = "toApply";

    // 业务单据标识key
    public static final String BUSINESSKEY = "businesskey";
    public static final String DYNAPPLY = "dynApply";

    // 待处理任务转签相关
    public static final String TRANSFERTOHANDLE = "transferToHandle";
    // 被代理待处理信息
    public static final String DELEGATETOHANDLE = "delegateToHandle";
    /**
     * Not handled by either query command, so passing it as a query type gives null there.
     */
    public static final String FOLDTOHANDLE = "foldToHandle";

    public static final String FOLDHANDLED = "foldHandled";

    // 流程已办任务转签相关
    public static final String TRANSFERHANDLED = "transferHandled";
    // 被代理已办任务相关
    public static final String DELEGATEHANDLED = "delegateHandled";

    // 智能消息消息类型
    public static final String MESSAGE = "message";
    // 智能消息告警类型
    public static final String WARNING = "warning";
    public static final String ALARM = "alarm";
    // 智能消息通知类型
    public static final String NOTICE = "notice";
    public static final String ACTIVITY = "activity";

    // 任务表
    public static final String TASK = "wf_task";
    // 任务记录表
    public static final String HITASKINST = "wf_hitaskinst";
    // 流程实例记录表
    public static final String HIPROCINST = "wf_hiprocinst";
    // 执行对象
    public static final String EXECUTION = "wf_execution";

    // private constructor, don't allow instanced
    private WorkflowTaskCenterTypes() {}
}
