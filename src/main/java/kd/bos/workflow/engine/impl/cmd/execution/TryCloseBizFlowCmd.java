/*
 * For each execution that carries one of the given business keys, finds its event subscriptions of
 * the wait-actions type and fires each one through WaitActionsEventReceivedCmd in the same command
 * context. Each firing gets its own payload holding the execution's business key and process
 * instance id. Executions with no such subscription are left alone, so calling this for bills that
 * are not waiting changes nothing.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 尝试关闭单据在业务流中的单据节点：单据执行实例上等待关闭的订阅收到关闭事件。
 */
public class TryCloseBizFlowCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> businessKeys;

    public TryCloseBizFlowCmd(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty key list returns before any query.
        if (businessKeys == null || businessKeys.isEmpty()) {
            return null;
        }
        for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("businesskey", "in", businessKeys) })) {
            List<EventSubscriptionEntity> subscriptions = commandContext.getEventSubscriptionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("executionid", "=", execution.getId()),
                    new QFilter("eventtype", "=", WaitActionsEventReceivedCmd.WAIT_ACTIONS) });
            for (EventSubscriptionEntity subscription : subscriptions) {
                Map<String, Object> payload = new HashMap<>(4);
                payload.put("businessKey", execution.getBusinessKey());
                payload.put("processInstanceId", execution.getProcessInstanceId());
                // Executed inline in the current command context, one subscription after another,
                // rather than handed off.
                new WaitActionsEventReceivedCmd(subscription.getId(), payload, false).execute(commandContext);
            }
        }
        return null;
    }
}
