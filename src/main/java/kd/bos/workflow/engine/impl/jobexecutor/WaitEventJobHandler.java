/*
 * Delivers a received event to its subscription. The subscription id from the payload is loaded,
 * and the engine's handler for its event type is looked up. The handler then receives the
 * subscription, the whole payload and the command context. A subscription that no longer exists is
 * logged and skipped, and an event type without a handler is skipped silently.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步等待事件：把收到的事件交给订阅的事件处理器
 */
public class WaitEventJobHandler extends AbstractJobHandler {

    public static final String TYPE = "wait-event";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        // A null payload and a missing id both lead to the not-found branch below.
        Object subscriptionId = payload == null ? null : payload.get("subscriptionId");
        EventSubscriptionEntity subscription = subscriptionId == null ? null
            : commandContext.getEventSubscriptionEntityManager().findById(Long.valueOf(subscriptionId.toString()));
        if (subscription == null) {
            log.info(String.format("作业%s的事件订阅%s已不存在", job.getId(), subscriptionId));
            return;
        }
        // The handler is chosen by the subscription's event type and not by anything in the
        // payload.
        EventHandler handler = commandContext.getProcessEngineConfiguration().getEventHandler(subscription.getEventType());
        if (handler != null) {
            handler.handleEvent(subscription, payload, commandContext);
        }
    }
}
