/*
 * Looks up signal event subscriptions by event name, optionally only those of one execution. When
 * a version is set, it keeps only subscriptions whose process definition has that version. Each
 * remaining subscription gets its own copy of the payload. That copy goes either straight to the
 * event handler registered for the subscription's event type, or into a wait-event job that is
 * scheduled asynchronously. The first constructor narrows to one execution and stays synchronous,
 * while the second covers all executions and carries the async flag and version.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * 信号事件：把信号交给订阅了它的执行实例（可限定一个执行实例或版本），同步处理或各生成一个异步作业。
 */
public class SignalEventReceivedCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Event type value that subscriptions must have to be found here.
     */
    public static final String SIGNAL = "signal";
    /** 信号数据中所限定的版本：按版本启动时启动该版本的定义（即使已不是启用的版本） */
    public static final String VERSION = "_version_";

    protected String eventName;
    /**
     * Null means every signal subscription with the event name is reached.
     */
    protected Long executionId;
    protected Map<String, Object> payload;
    protected boolean async;
    /**
     * Empty means no version filter and no _version_ entry in the data.
     */
    protected String version;

    public SignalEventReceivedCmd(String eventName, Long executionId, Map<String, Object> processVariables) {
        this.eventName = eventName;
        this.executionId = executionId;
        this.payload = processVariables;
    }

    public SignalEventReceivedCmd(String eventName, boolean async, Map<String, Object> processVariables,
        String version) {
        this.eventName = eventName;
        this.async = async;
        this.payload = processVariables;
        this.version = version;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("eventtype", "=", SIGNAL));
        filters.add(new QFilter("eventname", "=", eventName));
        // Without an execution id the query is limited only by event type and name.
        if (executionId != null) {
            filters.add(new QFilter("executionid", "=", executionId));
        }
        List<EventSubscriptionEntity> subscriptions = commandContext.getEventSubscriptionEntityManager()
            .findByQueryFilters(filters.toArray(new QFilter[0]));
        for (EventSubscriptionEntity subscription : subscriptions) {
            // With a version given, subscriptions whose definition does not have that version are
            // skipped.
            if (WfUtils.isNotEmpty(version) && !matchVersion(commandContext, subscription)) {
                continue;
            }
            // A fresh copy per subscription, so the keys added below and any changes a handler
            // makes reach neither the caller's map nor other subscriptions.
            Map<String, Object> data = payload == null ? new HashMap<>(4) : new HashMap<>(payload);
            if (WfUtils.isNotEmpty(version)) {
                data.put(VERSION, version);
            }
            if (async) {
                // The job carries the subscription id and event type in its data alongside the
                // payload.
                data.put("subscriptionId", subscription.getId());
                data.put("type", subscription.getEventType());
                JobEntity job = commandContext.getJobManager().createWaitEventJobByEventScription(subscription, data);
                commandContext.getJobManager().scheduleAsyncJob(job);
            } else {
                EventHandler handler = commandContext.getProcessEngineConfiguration()
                    .getEventHandler(subscription.getEventType());
                // A subscription whose event type has no registered handler is passed over
                // silently.
                if (handler != null) {
                    handler.handleEvent(subscription, data, commandContext);
                }
            }
        }
        return null;
    }

    private boolean matchVersion(CommandContext commandContext, EventSubscriptionEntity subscription) {
        // A subscription without a process definition never matches a requested version.
        if (subscription.getProcessDefinitionId() == null) {
            return false;
        }
        return commandContext.getProcessDefinitionEntityManager().exist(new QFilter[] {
            new QFilter("id", "=", subscription.getProcessDefinitionId()), new QFilter("version", "=", version) });
    }
}
