/*
 * When its job runs, this handler reads a task id and a list of user ids from the stored
 * configuration, loads the task, and asks those users to coordinate on it. The message is the
 * node's configured auto-coordinate suggestion, taken per language and parsed against the task's
 * bill in each language; if no suggestion is configured, a fixed prompt is used. The job ends
 * without effect when the payload, the task or the user list is missing. The coordination command
 * runs directly on the job's command context.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 自动协办：任务建成后向节点配置的协办人发起协办
 */
public class AutoCoordinateJobHandler extends AbstractJobHandler {

    /**
     * The job type this handler reports through getType.
     */
    public static final String TYPE = "async-autoCoordinate";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        // A null payload leaves taskId null. Any value whose text is a long is accepted, so the
        // number 1001 and the string "1001" both find task 1001.
        Object taskId = payload == null ? null : payload.get("taskId");
        TaskEntity task = taskId == null ? null : commandContext.getTaskEntityManager().findById(Long.valueOf(taskId.toString()));
        // The payload cannot be null past this check, because a null payload leaves the task null.
        // A deleted task, or a userIds entry that is absent or not a List, ends the job with
        // nothing done.
        if (task == null || !(payload.get("userIds") instanceof List)) {
            return;
        }
        List<Long> userIds = new ArrayList<>();
        // Each element is converted through its text, so 5, 5L and "5" all become 5L. A null
        // element or non-numeric text throws and stops the job.
        for (Object id : (List<Object>) payload.get("userIds")) {
            userIds.add(Long.valueOf(id.toString()));
        }
        // 协办意见取节点的自动协办意见（多语，解析单据字段），未配置时为“自动协办”；发起人为系统（ADMIN）
        String suggestion = ((UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
            task.getTaskDefinitionKey())).getAutoCoordinateModel().getAutoCoordinate().getSuggestion();
        // The default message, kept when the node has no suggestion configured.
        ILocaleString message = WfUtils.getPromptWordLocaleString("自动协办", "AutoCoordinateJobHandler_1", "bos-wf-engine");
        if (WfUtils.isNotEmpty(suggestion)) {
            // The multilingual value is looked up by a property path built from the node key; for
            // example, key UserTask3 gives
            // "UserTask3.autoCoordinateModel.autoCoordinate.suggestion". The configured suggestion
            // is passed along as well.
            message = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(),
                String.format("%s.autoCoordinateModel.autoCoordinate.suggestion", task.getTaskDefinitionKey()), suggestion);
            // Each language entry is rewritten in place. Its text is parsed with that entry's
            // language key against the task's bill and the job's execution, so every language gets
            // its own parsed text.
            for (Map.Entry<String, String> entry : message.entrySet()) {
                entry.setValue(ExpressionCalculatorUtil.contentParser(entry.getValue(), task.getBusinessKey(), task.getEntityNumber(),
                    execution, entry.getKey(), true));
            }
        }
        // The command is executed directly on the job's command context, not handed to a command
        // executor.
        new TaskCoordinateRequestCmd(task.getId(), Boolean.TRUE, userIds, message, WfConstanst.ADMIN, Boolean.FALSE)
            .execute(commandContext);
    }
}
