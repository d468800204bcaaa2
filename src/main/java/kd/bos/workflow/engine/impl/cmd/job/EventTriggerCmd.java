/*
 * Extends GetEventTriggerCmd, whose execute builds an event job from an event number and a JSON
 * payload. Two extra constructors build that payload from an execution or a job plus extra values.
 * execute saves the created job and sends it only when the command context closes. The inherited
 * json field is set after super, so the built payload replaces the null passed up.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 触发业务事件：创建事件分发作业，保存后在命令上下文关闭时发送。
 */
public class EventTriggerCmd extends GetEventTriggerCmd {
    private static final long serialVersionUID = 1L;

    /**
     * Uses the given JSON unchanged as the event payload.
     */
    public EventTriggerCmd(String eventNumber, String json) {
        super(eventNumber, json);
    }

    /**
     * The event json carries the process data of the execution plus the given values.
     */
    public EventTriggerCmd(String eventNumber, ExecutionEntity execution, Map<String, Object> params) {
        // super receives null json; the field is filled at the end of this constructor.
        super(eventNumber, null);
        Map<String, Object> map = new HashMap<>(16);
        // A null execution leaves only the params in the payload.
        if (execution != null) {
            map.put("processInstanceId", execution.getProcessInstanceId());
            map.put("executionId", execution.getId());
            map.put("processDefinitionId", execution.getProcessDefinitionId());
            map.put("activityId", execution.getActivityId());
            map.put("businesskey", execution.getBusinessKey());
            map.put("entityNumber", execution.getEntityNumber());
            map.put("billNo", execution.getBillNo());
        }
        // params go in last, so a key such as activityId in params overrides the value taken from
        // the execution.
        if (params != null) {
            map.putAll(params);
        }
        // A null execution with null params still yields the JSON of an empty map rather than
        // null.
        this.json = SerializationUtils.toJsonString(map);
    }

    /**
     * The event json carries the process data of the job plus the given values.
     */
    public EventTriggerCmd(String eventNumber, AbstractJobEntity job, Map<String, Object> params) {
        super(eventNumber, null);
        Map<String, Object> map = new HashMap<>(16);
        // A null job leaves only the params in the payload.
        if (job != null) {
            map.put("jobId", job.getId());
            map.put("processInstanceId", job.getProcessInstanceId());
            map.put("processDefinitionId", job.getProcessDefinitionId());
            // The job's element id is stored under activityId, the same key the execution
            // constructor uses.
            map.put("activityId", job.getElementId());
            map.put("businesskey", job.getBusinessKey());
            map.put("entityNumber", job.getEntityNumber());
        }
        if (params != null) {
            // As with the execution constructor, params override job values under the same key.
            map.putAll(params);
        }
        this.json = SerializationUtils.toJsonString(map);
    }

    @Override
    public EvtJobEntity execute(CommandContext commandContext) {
        // A null job from the parent means there is nothing to save or send, and null is returned.
        final EvtJobEntity job = super.execute(commandContext);
        if (job == null) {
            return null;
        }
        // The job row is saved now, while sending waits until the context closes, so the send
        // happens only after the rest of the command has finished.
        SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] { job.getDynamicObject() });
        // The listener holds the final job variable from this call, so each execution registers
        // its own listener for its own job.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("eventTrigger") {
            @Override
            public void closed(CommandContext commandContext) {
                // Sends a one-element list holding just this job.
                EvtJobUtil.sendMqDirect(java.util.Collections.singletonList(job));
            }
        });
        return job;
    }
}
