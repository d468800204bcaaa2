/*
 * Looks up, within the caller's command, the event subscription of a process definition that has
 * the given event name and belongs to no execution.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * 流程定义上给定事件名的事件订阅（流程级的订阅，不属于某个执行实例）。
 */
public class GetEventSubScrCmd implements Command<EventSubscriptionEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procDefId;
    private String eventName;

    public GetEventSubScrCmd(Long procDefId, String eventName) {
        this.procDefId = procDefId;
        this.eventName = eventName;
    }

    @Override
    public EventSubscriptionEntity execute(CommandContext commandContext) {
        // A subscription counts as process-level when its execution id is null or 0; those two
        // tests are joined by or and combined with the definition and event-name filters.
        return commandContext.getEventSubscriptionEntityManager().findOneByCondition(new QFilter[] {
            new QFilter("processdefinitionid", "=", procDefId), new QFilter("eventname", "=", eventName),
            QFilter.isNull("executionid").or(new QFilter("executionid", "=", 0L)) }, null, null);
    }
}
