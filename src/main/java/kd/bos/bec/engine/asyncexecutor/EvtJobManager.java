/*
 * Builds event jobs and hands them on. Both create methods start from newJob and end by writing a
 * JSON configuration, with a dump of the request context, into the job; neither stores the job.
 * eventSendMqdirct stores the jobs through the current command context and registers a close
 * listener that sends them after the command. eventSuspend and moveEvtJobToDeadLetterJob also use
 * the current command context, so all four run inside a command. A dead letter is keyed by the
 * job's root id, so a chain of retries keeps one dead letter row.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.EventDispatchJobsListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Makes the event jobs: the dispatch job of a raised event and the service job of each matching
 * subscription; stores and sends them after the command, and moves jobs to the dead letters.
 */
public class EvtJobManager {

    /**
     * newJob stamps JOB_TYPE and SOURCE on every job it makes, and a dead letter copies them from
     * its job.
     */
    public static final String JOB_TYPE = "event";
    public static final String SOURCE = "evt";
    /**
     * Handler type of dispatch jobs only; a service job's handler type comes from the caller of
     * createCommonEvtJob.
     */
    public static final String DISPATCH_HANDLER = "async-event-dispatch";
    /**
     * Every job from newJob starts with this many retries.
     */
    public static final int DEFAULT_RETRIES = 3;

    /**
     * In this class it is read only in moveEvtJobToDeadLetterJob, to reach the event dispatcher.
     */
    protected final ProcessEngineConfigurationImpl processEngineConfiguration;

    public EvtJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * A dispatch job for a raised event, not yet stored. params carries eventType ("entityEvent"
     * or "jsonEvent"), eventNumber and either entityNumber, businesskeys and operation or json;
     * variable holds the operation parameters handed on to the subscriptions.
     */
    public EvtJobEntity createEventDispatchJob(Map<String, Object> params, Map<String, Object> variable) {
        EvtJobEntity job = newJob(DISPATCH_HANDLER);
        // A raised event starts a chain, so the dispatch job is its own root event instance;
        // newJob has already made it its own root job too.
        job.setRootEventInstId(job.getId());
        job.setSrcTraceId(RequestContext.get().getTraceId());
        String eventNumber = (String) params.get("eventNumber");
        // Without an operation, as for a jsonEvent, the event number is used. For example,
        // eventNumber "evtA" with no operation gives operation "evtA".
        job.setOperation(params.get("operation") != null ? (String) params.get("operation") : eventNumber);
        // An eventParamsId from the caller wins. Otherwise the id comes from
        // EvtCacheHelper.getEvent, which reads the cache and then the database, and is null when
        // no enabled event has an enabled subscription.
        Object eventId = params.get("eventParamsId");
        if (eventId == null) {
            Map<String, String> event = EvtCacheHelper.getEvent(eventNumber);
            eventId = event == null ? null : event.get("id");
        }
        // The event id goes into the processInstanceId column. An empty id is skipped, and a
        // non-numeric one makes Long.valueOf throw NumberFormatException.
        if (eventId != null && WfUtils.isNotEmpty(eventId.toString())) {
            job.setProcessInstanceId(Long.valueOf(eventId.toString()));
        }
        if (WfUtils.isNotEmpty((String) params.get("entityNumber"))) {
            job.setEntityNumber((String) params.get("entityNumber"));
        }
        String appNum = (String) params.get("appNumForSubApp");
        if (WfUtils.isNotEmpty(appNum)) {
            job.setAppNumForSubApp(appNum);
        }
        // The payload is a copy, so the keys added below never change the caller's params map.
        Map<String, Object> payload = new HashMap<>(params);
        // The operation parameters are added only when there are some, so a missing
        // becEventOperationParams key means none.
        if (variable != null && !variable.isEmpty()) {
            payload.put("becEventOperationParams", variable);
        }
        // The context is captured now, in the raising request. Passing null makes the dump take
        // that request's current language.
        payload.put("_requestContext_", dumpRequestContext(null));
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
        return job;
    }

    /**
     * A service job of one subscription, not yet stored; its configuration holds the whole
     * dispatch context.
     */
    public EvtJobEntity createCommonEvtJob(EventDispatchContext ctx, String jobHandlerType) {
        // The service job gets a fresh id and is its own root; nothing from the dispatch job's ids
        // is copied here.
        EvtJobEntity job = newJob(jobHandlerType);
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("json", ctx.getJson());
        cfg.put("subscriptionId", ctx.getSubscriptionId());
        cfg.put("subscriptionNumber", ctx.getSubscriptionNumber());
        cfg.put("subscriptionConfig", ctx.getSubscriptionConfig());
        cfg.put("serviceId", ctx.getServiceId());
        cfg.put("serviceNumber", ctx.getServiceNumber());
        cfg.put("errorNotify", ctx.getErrorNotify());
        cfg.put("errorStrategy", ctx.getErrorStrategy());
        cfg.put("executorvalue", ctx.getExecutorvalue());
        cfg.put("eventBizkeyLine", ctx.getEventBizkeyLine());
        cfg.put("appNumForSubApp", ctx.getAppNumForSubApp());
        // With no event in ctx, the configuration has no "event" entry. An EntityEvent adds its
        // entity number, keys and operation, and its operation is also set on the job itself.
        KDBizEvent event = ctx.getEvent();
        if (event != null) {
            Map<String, Object> evt = new HashMap<>();
            evt.put("source", event.getSource());
            evt.put("variables", event.getVariables());
            evt.put("eventId", event.getEventId());
            evt.put("eventNumber", event.getEventNumber());
            if (event instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) event;
                evt.put("entityNumber", entityEvent.getEntityNumber());
                evt.put("businesskeys", entityEvent.getBusinesskeys());
                evt.put("operation", entityEvent.getOperation());
                job.setOperation(entityEvent.getOperation());
            }
            cfg.put("event", evt);
        }
        // A request context already held by ctx is reused unchanged. Otherwise a new dump is made,
        // with ctx's source language, or the current language when that is empty.
        cfg.put("_requestContext_", ctx.get_requestContext_() != null ? ctx.get_requestContext_() : dumpRequestContext(ctx.getSrcLang()));
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(cfg));
        // The app number is set on the job only when non-empty; the configuration map gets it in
        // any case.
        if (WfUtils.isNotEmpty(ctx.getAppNumForSubApp())) {
            job.setAppNumForSubApp(ctx.getAppNumForSubApp());
        }
        return job;
    }

    /**
     * Stores the jobs and sends them to MQ once the command has ended.
     */
    public void eventSendMqdirct(List<EvtJobEntity> jobs) {
        // A null or empty list stores nothing and adds no listener.
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        for (EvtJobEntity job : jobs) {
            // Jobs are inserted within the command's transaction before the listener is added, so
            // the messages sent after the command name jobs that are already stored.
            commandContext.getEvtJobEntityManager().insert(job);
        }
        // The listener runs when the command context closes, not at this call.
        commandContext.addCloseListener(new EventDispatchJobsListener(jobs));
    }

    /**
     * Puts the jobs of suspended subscriptions straight into the dead letters.
     */
    public void eventSuspend(List<EvtJobEntity> jobs) {
        // Unlike eventSendMqdirct, there is no null check here, so the list must not be null.
        for (EvtJobEntity job : jobs) {
            WFEngineException e = new WFEngineException(String.format(ResManager.loadKDString(
                    "订阅%s已挂起，服务job直接挂起。", "EvtJobManager_0", "bos-wf-engine"), job.getSubscriptionId()));
            // The type "handleSuspend" becomes the dead letter's error type.
            e.setType("handleSuspend");
            moveEvtJobToDeadLetterJob(job, e);
        }
    }

    /**
     * Moves the job to the dead letters under its root job id, replacing an earlier dead letter
     * of the same chain; the job itself is left to the caller (kept errored, or deleted).
     */
    public EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(EvtJobEntity job, WFEngineException exception) {
        CommandContext commandContext = Context.getCommandContext();
        EvtDeadLetterJobEntity deadLetter = new EvtDeadLetterJobEntityImpl();
        // Every job of a chain maps to one dead letter id. For example, a retry with id 205 and
        // root job id 100 writes dead letter 100, with srcJobId 205.
        Long id = WfUtils.isNotEmpty(job.getRootJobId()) ? job.getRootJobId() : job.getId();
        // The existing row with this id is deleted before the insert, so only the chain's latest
        // failure is kept and the insert does not hit an existing id.
        DeleteServiceHelper.delete(deadLetter.getDynObjTypeName(), new QFilter[] {new QFilter("id", "=", id)});
        deadLetter.setId(id);
        deadLetter.setRootJobId(id);
        deadLetter.setSrcJobId(job.getId());
        deadLetter.setJobType(job.getJobType());
        deadLetter.setJobHandlerType(job.getJobHandlerType());
        deadLetter.setJobHandlerConfiguration(job.getJobHandlerConfiguration());
        deadLetter.setSource(job.getSource());
        deadLetter.setBusinessKey(job.getBusinessKey());
        deadLetter.setEntityNumber(job.getEntityNumber());
        deadLetter.setOperation(job.getOperation());
        deadLetter.setProcessInstanceId(job.getProcessInstanceId());
        deadLetter.setProcessDefinitionId(job.getProcessDefinitionId());
        deadLetter.setExecutionId(job.getExecutionId());
        deadLetter.setAppNumForSubApp(job.getAppNumForSubApp());
        deadLetter.setBizKey(job.getBizKey());
        deadLetter.setRetries(job.getRetries());
        deadLetter.setState(JobStateEnum.ERRORED.getNumber());
        deadLetter.setCreateDate(WfUtils.now());
        deadLetter.setModifyDate(WfUtils.now());
        // The job's own exception message is preferred over the exception's.
        String message = WfUtils.isNotEmpty(job.getExceptionMessage()) ? job.getExceptionMessage() : exception.getMessage();
        deadLetter.setExceptionMessage(message);
        deadLetter.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
        deadLetter.setErrorType(exception.getType());
        // An exception without an error code leaves the code null.
        deadLetter.setErrorCode(exception.getErrorCode() == null ? null : exception.getErrorCode().getCode());
        deadLetter.setSolution(exception.getSolution());
        // The insert goes through the command's SQL session, so it commits or rolls back with the
        // command.
        commandContext.getDbSqlSession().insert(deadLetter);
        // The ENTITY_CREATED event is sent only while the engine's dispatcher is enabled.
        if (processEngineConfiguration.getEventDispatcher().isEnabled()) {
            processEngineConfiguration.getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, deadLetter));
        }
        return deadLetter;
    }

    private EvtJobEntity newJob(String jobHandlerType) {
        EvtJobEntity job = new EvtJobEntityImpl();
        // The id comes from the ORM generator for "evt_job". Setting the root job id to the same
        // value makes a new job its own root until a caller changes it.
        job.setId(ORM.create().genLongId("evt_job"));
        job.setRootJobId(job.getId());
        job.setJobType(JOB_TYPE);
        job.setSource(SOURCE);
        job.setJobHandlerType(jobHandlerType);
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setRetries(DEFAULT_RETRIES);
        job.setCreateDate(WfUtils.now());
        job.setModifyDate(WfUtils.now());
        return job;
    }

    /**
     * The current user's request context, with the language the job is to run in.
     */
    private static Map<String, Object> dumpRequestContext(String srcLang) {
        // The dump is taken from the current request. srcLang overrides its language; when srcLang
        // is empty, the request's own language string is used.
        Map<String, Object> context = WfUtils.dumpRequestContext(RequestContext.get());
        context.put("srcLang", WfUtils.isNotEmpty(srcLang) ? srcLang : RequestContext.get().getLang().toString());
        return context;
    }
}
