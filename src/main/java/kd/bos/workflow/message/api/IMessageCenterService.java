package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;

/**
 * 消息中心服务：保存并按渠道发送通知消息，构建消息链接，传阅业务任务。
 */
public interface IMessageCenterService {

    /**
     * 发送消息到其各渠道（notifyType，逗号分隔；为空时发往消息中心）
     *
     * @return success 是否全部发送成功；data.failMsgs 失败的渠道及原因
     */
    Map<String, Object> sendMessage(MessageInfo messageInfo);

    /**
     * 逐条发送消息
     *
     * @return success 是否全部发送成功；data.failMsgs 失败消息的渠道及原因
     */
    Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos);

    /**
     * 保存消息中心的消息及其接收人，并累计接收人的未读消息数量
     *
     * @return 消息id
     */
    Long saveMessage(MessageInfo messageInfo);

    /**
     * 打开单据的消息链接
     *
     * @return data 链接
     */
    Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> params);

    /**
     * 消息类型默认发送的渠道，逗号分隔
     */
    String getChannelsOfMsgType(String msgType);

    /**
     * 消息中心列表（待办、已办、申请、消息…）默认展示的字段，每项含 fieldKey
     */
    List<Map<String, String>> getTaskAndMessageFields(String queryType);

    /**
     * 传阅业务任务：给传阅人发送传阅消息，每个任务一条结果，成功时结果信息为消息id
     */
    BatchOperateResult circulateBizTask(CirculateOperationParam param);
}
