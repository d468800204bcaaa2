/*
 * Names each kind of extension-interface call the engine makes, from condition and participant
 * rules to listeners, record formatting and task hooks. AbstractExtItfExecutor branches on these
 * values. isSupportMicroService lets CUSTOMBUSINESS, VALIDATION, LISTENER_WITHDRAW, PARTICIPANT,
 * CALCULATEPARTICIPANT, GETPERMISSIONS, GETPUSHSTATUS and CONDITIONALRULE run by micro service,
 * and lets LISTENER do so only for approver-modify events outside job threads.
 */
package kd.bos.workflow.engine.extitf;

/**
 * getIdempotentParams appends a constant's name() to the idempotency xid and scene, so renaming a
 * constant changes the keys under which earlier executions were recorded.
 */
public enum ExtItfCallerType {
    /**
     * 条件规则
     */
    CONDITIONALRULE,
    /**
     * 执行人规则
     */
    PARTICIPANT,
    /**
     * 自定义计算执行人
     */
    CALCULATEPARTICIPANT,
    /**
     * 事件回调
     */
    LISTENER,
    /**
     * 事件回调（可撤回）
     */
    LISTENER_WITHDRAW,
    /*
     * 操作处理人插件
     */
    OPERATION,
    /*
     * 操作处理人插件（可撤回）
     */
    OPERATION_WITHDRAW,
    /**
     * 函数
     */
    FUNCTION,
    /*
     * 函数（可撤回）
     */
    FUNCTION_WITHDRAW,
    /**
     * 格式化流转记录
     */
    FORMATFLOWRECORD,
    /**
     * 格式化流转记录列表
     */
    FORMATFLOWRECORDS,
    /**
     * 格式化跨引擎流转记录列表
     *
     */
    TRDPRINTFORMATRECORDS,
    /**
     * 流程标题描述
     */
    BILLSUBJECT,
    /**
     * 事件写入
     */
    HANDLEEVENT,
    /**
     * 超时时间计算
     */
    TIMECONTROL,
    /**
     * 事件回调（能否撤回）
     */
    LISTENER_CANWITHDRAW,
    /**
     * 任务创建前
     */
    BEFOREHANDLETASK,
    /**
     * 任务创建
     */
    HANDLETASK,
    /**
     * 任务创建后
     */
    AFTERHANDLETASK,
    /**
     * 动态注册插件
     */
    TASKOPERATIONPLUGIN,
    /**
     * 基础校验
     */
    VALIDATION,
    /**
     * 获取推送状态
     */
    GETPUSHSTATUS,
    /**
     * 扩展权限计算
     */
    GETPERMISSIONS,
    /**
     * 自定义审批记录
     */
    CUSTOMAPPROVALRECORD,
    /**
     * 自定义业务逻辑
     */
    CUSTOMBUSINESS,
    /**
     * 流程挂起后
     */
    AFTERSUSPENDPROCESS,
    /**
     * 流程激活后
     */
    AFTERACTIVEPROCESS,
    /**
     * 计算流程允许查看历史流转记录的插件
     */
    CALALLOWVIEWCHATPROCESS,
    /**
     * 过滤流转记录
     */
    FILTERAPPROVALRECORDBYAUTH,
    /**
     * 任务过期处理插件
     */
    EXPIREPLUGIN,
    /**
     * 自定义流转记录中审批人分组的名称
     */
    GROUPNAMEFORAPPROVALRECORD,

    VALIDATEPLUGIN,
    /**
     * 取消待办后，自定义逻辑
     */
    AFTERCANCELTASK,

    /**
     * 调用活动多实例维度指定
     */
    GETCALLACTIVITYMULTIINSTDIMENSION;


}
