/*
 * Runs an asynchronous automatic circulation job. It reads a task id, an optional circulation
 * message and the recipient user ids from the job's configuration payload, using the key constants
 * declared here. It looks up the user task that the job's element id names in the process model.
 * All of this is then passed to the engine's task helper, which performs the circulation for the
 * job's execution.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * * 异步自动传阅
 */
public class CirculateJobHandler extends AbstractJobHandler {
    public static final String TYPE = "async-circulate";
    //up参数：circulationMsg；taskId；userIds；
    public static final String CIRCULATIONMSG = "circulationMsg";
    public static final String TASKID = "taskId";
    public static final String USERIDS = "userIds";
    private Log logger = LogFactory.getLog(this.getClass().getName());

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        if (job == null) {
            log.error("发送自动传阅消息前参数Job为null");
            return;
        }
        Map<String, Object> payload = restoreContext(configuration);
        // The payload value is cast straight to Long, so it must be stored as a Long or be absent.
        Long taskId = (Long) payload.get(TASKID);
        Object suggestion = payload.get(CIRCULATIONMSG);
        ILocaleString circulationMsg = null;
        if (suggestion != null) {
            // The message is stored as a map and rebuilt into a locale string, which becomes the
            // circulation text.
            circulationMsg =  LocaleString.fromMap((Map<String, String>) suggestion);
        }
        List<Long> userIds = new ArrayList<Long>();
        List<Object> uIds = (List<Object>) payload.get(USERIDS);
        if (CollectionUtil.isNotEmpty(uIds)) {
            for (Object o : uIds) {
                // Each id is converted through its string form, so a number 1001 and a string
                // "1001" both become 1001L. A non-numeric entry throws NumberFormatException.
                userIds.add(Long.valueOf(o.toString()));
            }
        }
        // && binds tighter than ||. Circulation therefore runs when recipients and a message are
        // both present, or whenever executionExist returns true, even with no recipients or
        // message.
        if (!CollectionUtil.isEmpty(userIds) &&  circulationMsg != null || executionExist(execution, job)) {
            ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
            // The cast requires the job's element id to name a UserTask in the model for the job's
            // definition and instance.
            UserTask userTask = (UserTask)bpmnModel.getFlowElement(job.getElementId());

            logger.debug(String.format("异步处理已接收并处理自动传阅参数：userTask：%s，taskId：%s，userIds：%s，suggestion：%s", userTask, taskId, userIds, circulationMsg));
            processEngineConfigurationImpl.getTaskHelper().taskAutoCirculate(commandContext, userTask, execution, taskId, userIds, circulationMsg);
        }
    }
}
