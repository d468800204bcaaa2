/*
 * Delivers a received wait event to the workflow executions subscribed to it, either at once or
 * through async jobs. execute picks the path from the async flag. The sync path loads one
 * subscription by subscriptionId and hands it to the handler registered for its event type. The
 * async path finds subscriptions by event number and payload scope, keeps those whose flow element
 * still waits for this event and whose wait condition holds, and schedules one job for each kept
 * subscription. Subclasses supply the event name and condition for a flow element and the
 * subscription type used in lookups. Every step shares the payload map, and scheduling writes to
 * it.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public abstract class AbstractWaitEventReceivedCmd implements Command<Void> {
    
    /**
     * Created with getClass(), so entries are logged under the concrete subclass.
     */
    protected Log log = LogFactory.getLog(this.getClass());
    protected Long subscriptionId;
    protected String eventNumber;
    /**
     * Whether this is empty decides which lookup getEventSubscriptionEntities uses.
     */
    protected Long executionId;
    protected Map<String, Object> payload;
    protected boolean async;
    
    /**
     * Leaves subscriptionId null; execute reads subscriptionId only when async is false.
     */
    public AbstractWaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        this.eventNumber = eventNumber;
        this.executionId = executionId;
        this.payload = payload;
        this.async = async;
    }
    
    /**
     * Leaves eventNumber and executionId null, although both feed the async lookups; the sync path
     * needs only the subscription id.
     */
    public AbstractWaitEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        this.subscriptionId = subscriptionId;
        this.payload = payload;
        this.async = async;
    }

    @Override
    public Void execute(CommandContext commandContext) {
    	
    	if(async) {
            processEventAsync(commandContext);
    	}else{
    		log.debug(String.format("begin process waitEvent... %s", subscriptionId));
    		// The subscription is loaded by id alone, with no check of event number or condition.
    		EventSubscriptionEntity eventSubscriptionEntity = commandContext.getEventSubscriptionEntityManager().findById(subscriptionId);
    		processEventSync(commandContext, eventSubscriptionEntity);
    	}
        
        return null;
    }
    
    /**
     * 异步处理事件
     */
    protected void processEventAsync(CommandContext commandContext) {
        // Payload must be non-null on this path; businessKey is read only for the debug log.
        String businessKey = (String) payload.get("businessKey");
        log.debug("businessKey: " + businessKey);
        List<EventSubscriptionEntity> eventSubscriptionEntities = this.getEventSubscriptionEntities(commandContext);
        if(eventSubscriptionEntities != null && !eventSubscriptionEntities.isEmpty()) {
        	log.debug("begin scheduleEvent...");
        	scheduleMatchedEventsAsync(commandContext, eventSubscriptionEntities);
        }else{
        	log.debug(String.format("Cann't find EventSubscriptionEntity! eventNumber: %s, executionId: %s", eventNumber, executionId));
        }
    }
    
    /**
     * 同步处理事件
     */
    protected void processEventSync(CommandContext commandContext, EventSubscriptionEntity eventSubscriptionEntity) {
    	String type = eventSubscriptionEntity.getEventType();
    	// The handler is chosen by the subscription's own event type; when none is registered the
    	// event is only logged and dropped.
    	EventHandler eventHandler = commandContext.getProcessEngineConfiguration().getEventHandler(type);
    	if (eventHandler != null) {
    		eventHandler.handleEvent(eventSubscriptionEntity, payload, commandContext);
    	} else {
    		log.debug(String.format("the %s EventHandler is null!", type));
    	}
    }
    
    protected List<EventSubscriptionEntity> getEventSubscriptionEntities(CommandContext commandContext){
    	// A non-empty executionId selects the scoped lookup with the subclass's subscription type;
    	// otherwise the lookup always uses the fixed type "waitevent" and the payload's
    	// processInstanceId.
    	if (WfUtils.isNotEmpty(executionId)) {
    		return this.getProcessEventSubscriptionEntities(commandContext);
        } else {
	    	Long procInstanceId = (Long) payload.get("processInstanceId");
	    	return commandContext.getEventSubscriptionEntityManager().findEventSubscriptionsByNameAndProcessInstanceId("waitevent", eventNumber, procInstanceId);
        }
    }
    
    /**
     * 对满足条件的事件订阅调度异步任务
     * @param commandContext
     * @param eventSubscriptionEntities
     */
    protected void scheduleMatchedEventsAsync(CommandContext commandContext, List<EventSubscriptionEntity> eventSubscriptionEntities){
        // Each subscription is checked independently; a failed condition skips only that one.
        for (EventSubscriptionEntity eventSubscriptionEntity : eventSubscriptionEntities) {
            if(this.checkCondition(commandContext, eventSubscriptionEntity)) {
                scheduleEventAsync(commandContext, eventSubscriptionEntity);
            }
        }
    }
    
    /**
     * 根据流程信息检索流程事件订阅实体
     * @param commandContext
     * @return
     */
    protected List<EventSubscriptionEntity> getProcessEventSubscriptionEntities(CommandContext commandContext){
    	List<EventSubscriptionEntity> entities = null;
        EventSubscriptionEntityManager manager = commandContext.getEventSubscriptionEntityManager();
        String scope=(String)payload.get("scope");
        // The scope value is "bizTraceNo", but the trace number itself is read from the lowercase
        // key "biztraceno"; any other or missing scope falls back to processInstanceId.
        if("bizTraceNo".equals(scope)) {
        	String bizTraceNo=(String)payload.get("biztraceno");
        	entities = manager.findEventSubscriptionsByNameAndBizTraceNo(this.getWaitEventSubscriptionType(), eventNumber, bizTraceNo);
        } else {
        	Long procInstanceId = (Long) payload.get("processInstanceId");
        	entities = manager.findEventSubscriptionsByNameAndProcessInstanceId(this.getWaitEventSubscriptionType(), eventNumber, procInstanceId);
        }
        
        return entities;
    }
    
    /**
     * 检查是否满足条件
     * @param commandContext
     * @param entity
     * @return
     */
    protected boolean checkCondition(CommandContext commandContext, EventSubscriptionEntity entity){
        // The model is resolved per subscription from its definition and instance, and the element
        // by its activity id.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(entity.getProcessDefinitionId(), entity.getProcessInstanceId());
        FlowElement element = bpmnModel.getFlowElement(entity.getActivityId());
        String event = getWaitEvent(element);
        // Rejects the subscription when the element names no wait event or a different one; the
        // compare ignores case, so "Approve" matches "approve".
        if (event == null || !event.equalsIgnoreCase(entity.getEventName())) {
            return false;
        }
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(entity.getExecutionId());
        // A subscription whose execution no longer exists never gets a job.
        if(execution == null) {
        	return false;
        }
        // The params are exposed under a key built from the element id and event name, and
        // eventParams under a fixed name, so the condition can read them.
        String variableKey = WaitEventUtil.getEventParamsVariableKey(element.getId(), event);
        // The finally block removes both transient variables on every exit, including the early
        // true and false returns and exceptions.
        try {
        	Object params = payload.get("params");
        	if(params != null) {
        		execution.setTransientVariable(variableKey, params);
        	}
        	Object evtParams = payload.get("eventParams");
        	if(evtParams != null) {
        		execution.setTransientVariable("eventParams", evtParams);
        	}
        	ConditionalRuleEntity condition = this.getWaitCondition(element);
    		// Defaults to the generic wait condition type; the BillTask test runs last, so it wins
    		// for an element that is also a WaitTask.
    		String identify = "EVENT-WAIT-CONDITION";
    		if (element instanceof WaitTask) {
				identify = ConditionType.EVENT_WAIT_SKIP.getType();
			}
    		if (element instanceof BillTask) {
				identify = ConditionType.EVENT_BILL_SKIP.getType();
			}
    		String key = ConditionUtil.getConInstKey(element.getId(), identify);
    		// An element with no configured condition always passes.
    		if(condition == null) {
    			return true;
    		}
    		if(ConditionUtil.hasTrueCondition(condition, execution, key)) {
    			return true;
            }else{
            	log.debug(String.format("条件不满足！ Expression: %s  Plugin: %s", condition.getExpression(), condition.getPlugin()));
                return false;
            }
        } finally {
        	execution.removeTransientVariable(variableKey);
        	execution.removeTransientVariable("eventParams");
        }
    }
    
    protected void scheduleEventAsync(CommandContext commandContext, EventSubscriptionEntity eventSubscriptionEntity){
        JobManager jobManager = commandContext.getJobManager();
        // These keys go into the same payload map for each matched subscription, so each call
        // overwrites the values written for the previous one before the job is created.
        payload.put("subscriptionId", eventSubscriptionEntity.getId());
        payload.put("type", eventSubscriptionEntity.getEventType());
        JobEntity message = jobManager.createWaitEventJobByEventScription(eventSubscriptionEntity, payload);
        jobManager.scheduleAsyncJob(message);
    }

    /**
     * Returns the wait event the element waits for; null makes checkCondition reject the
     * subscription.
     */
    protected abstract String getWaitEvent(FlowElement element);
    
    /**
     * Null means no condition, which lets the subscription pass.
     */
    protected abstract ConditionalRuleEntity getWaitCondition(FlowElement element);
    
    /**
     * Subscription type used by both lookups in getProcessEventSubscriptionEntities.
     */
    protected abstract String getWaitEventSubscriptionType();
    
}
