package kd.bos.workflow.engine.msg;

import java.util.Map;

import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 消息渠道处理器的基类：渠道按需覆盖待办的创建、处理、删除、校验，消息的发送与处理，及流程实例的启动、删除、结束。
 * 基类的各操作不向渠道推送任何内容。
 */
public abstract class AbstractMessageServiceHandler {

    /**
     * 处理器所属的消息服务配置
     */
    protected MessageServiceConfig config;

    public MessageServiceConfig getConfig() {
        return config;
    }

    /**
     * MessageServiceImpl.getService sets this from the config whose service key matches the
     * channel, ignoring case; when no config matches, it stays null.
     */
    public void setConfig(MessageServiceConfig config) {
        this.config = config;
    }

    public void createToDo(MessageContext ctx, ToDoInfo info) {
    }

    public void dealToDo(MessageContext ctx, ToDoInfo info) {
    }

    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
    }

    public void checkTodo(MessageContext ctx, ToDoInfo info) {
    }

    public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
    }

    public void dealMessage(MessageContext ctx, MessageInfo messageInfo) {
    }

    public void startProcessInstance(MessageContext ctx, Long proceInstanceId) {
    }

    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
    }

    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
    }

    /**
     * 渠道是否处理（置为已处理）该消息；默认不处理
     */
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        return false;
    }

    /**
     * 渠道是否支持同步推送待办；默认只异步推送
     */
    public boolean canSynch() {
        return false;
    }

    /**
     * 渠道是否支持定时校验待办的送达；默认不校验
     */
    public boolean canCheck() {
        return false;
    }
}
