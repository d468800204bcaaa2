/*
 * Turns a delayed broadcast job into a wait-event delivery. The restored configuration supplies
 * the event number and the broadcasting execution id. The remaining entries, with the job's
 * process instance id added, become the event payload passed to WaitEventReceivedCmd.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 延时广播作业：广播节点的事件按作业中的范围（业务追踪号或流程实例）交给等待该事件的执行实例，
 * 每个满足等待条件的订阅一个等待事件作业（WaitEventReceivedCmd 异步处理）
 */
public class DelayBroadcastJobHandler extends AbstractJobHandler {

    public static final String TYPE = "delay-broadcast";
    /** 作业配置中广播的事件编码与广播节点的执行实例 */
    public static final String EVENT_NUMBER = "eventNumber";
    public static final String EXECUTION_ID = "executionId";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        // Both keys are removed from the payload, so only the other entries plus the process
        // instance id reach the command. A missing executionId becomes "null", and Long.valueOf
        // then throws NumberFormatException.
        String eventNumber = (String) payload.remove(EVENT_NUMBER);
        Long executionId = Long.valueOf(String.valueOf(payload.remove(EXECUTION_ID)));
        payload.put(WfConstanst.WAITEVENT_PROCESSINSTANCEID, job.getProcessInstanceId());
        new WaitEventReceivedCmd(eventNumber, executionId, payload, true).execute(commandContext);
    }
}
