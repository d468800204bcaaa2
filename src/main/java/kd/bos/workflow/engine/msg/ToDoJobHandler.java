/*
 * Runs an asynchronous to-do job. It decodes the job's JSON configuration into a channel code, a
 * message context and a to-do, then looks up that channel's handler on the engine's message
 * service. It calls exactly one handler operation, chosen by the check flag or by the to-do's
 * state. The context and the to-do are tagged with the channel before dispatch.
 */
package kd.bos.workflow.engine.msg;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 待办作业（async-todo）：按待办状态把待办交给作业所指渠道的处理器创建、处理、删除或校验。
 */
public class ToDoJobHandler implements JobHandler {

    public static final String TYPE = "async-todo";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // The configuration is a JSON object with the entries type, context and model, where the
        // last two are themselves JSON strings; an optional boolean check forces a check.
        Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
        String channel = (String) payload.get("type");
        MessageContext ctx = SerializationUtils.fromJsonString((String) payload.get("context"), MessageContext.class);
        ToDoInfo info = SerializationUtils.fromJsonString((String) payload.get("model"), ToDoInfo.class);
        // A missing context is replaced with an empty one, so the params put below never meets
        // null.
        if (ctx == null) {
            ctx = new MessageContext();
        }
        AbstractMessageServiceHandler handler = ((MessageServiceImpl) commandContext.getMessageService()).getService(channel);
        if (handler == null || info == null) {
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(channel), "no service handler or to-do of the job");
        }
        ctx.getParams().put("ciChannelNumber", channel);
        info.setNotifyType(channel);
        if (Boolean.TRUE.equals(payload.get("check")) || info.getState() == ToDoInfo.State.CHECK) {
            handler.checkTodo(ctx, info);
            return;
        }
        // A to-do with no state is treated as new and created; any state without its own case also
        // falls through to create.
        ToDoInfo.State state = info.getState() == null ? ToDoInfo.State.NEW : info.getState();
        switch (state) {
            case DEAL:
                handler.dealToDo(ctx, info);
                break;
            case DELETE:
                handler.deleteToDo(ctx, info);
                break;
            case DELETEANDCREATE:
                // The delete receives a copy, so whatever it does to its argument does not reach
                // the info that is then passed to create.
                handler.deleteToDo(ctx, info.copy());
                handler.createToDo(ctx, info);
                break;
            default:
                handler.createToDo(ctx, info);
        }
    }
}
