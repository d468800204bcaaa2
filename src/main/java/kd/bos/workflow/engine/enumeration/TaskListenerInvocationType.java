/*
 * Lists the moments at which a task listener may be invoked, such as withdrawal checks, after
 * creation, and sign-adding.
 */
package kd.bos.workflow.engine.enumeration;

public enum TaskListenerInvocationType {

    /**
     * 待撤回
     */
    WITHDRAW,

    /**
     * 非待撤回
     */
    NOTWITHDRAW,

    /**
     * 可以召回
     */
    CANWITHDRAW,

    /**
     * 任务创建后
     */
    AFTERCREATE,

    /**
     * 加签减签事件
     */
    ATTERCANCEL
}
