package kd.bos.workflow.engine.event;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 基础类型 参考AgentExecution中的定义，只定义去除过程中的类型。
 */
public final class EventTypeConstants {

    /**
     * 普通流转，向前
     */
    public static final String TYPE_NORMAL = "normal";

    /**
     * 跳转
     */
    public static final String TYPE_JUMP = "jump";

    /**
     * 驳回
     */
    public static final String TYPE_REJECT = "reject";

    /**
     * 计算参与者
     */
    public static final String TYPE_CALCULATE_PARTICIPANT = "calculate_participant";

    /**
     * 中间节点创建后
     */
    public static final String TYPE_AFTERCREATE = "afterCreate";

    /**
     * 中间节点转交后
     */
    public static final String TYPE_AFTERTRANSFER = "afterTransfer";

    /**
     * 中间节点加签后
     */
    public static final String TYPE_AFTERCOORDREQ = "afterCoordReq";

    /**
     * 中间节点交签后
     */
    public static final String TYPE_AFTERCOORDREPLY = "afterCoordReply";

    /**
     * 中间节点取消加签后
     */
    public static final String TYPE_AFTERCOORDCANCEL = "afterCoordCancel";

    /**
     * 中间节点处理任务后的事件类型
     */
    public static final List<String> TYPE_AFTERHandleTask = Collections.unmodifiableList(Arrays.asList(
            TYPE_AFTERCREATE,
            TYPE_AFTERTRANSFER,
            TYPE_AFTERCOORDREQ,
            TYPE_AFTERCOORDREPLY,
            TYPE_AFTERCOORDCANCEL));


}
