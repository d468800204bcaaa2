/*
 * Hands a user's in-progress process instances over to another user, where the handing-over user
 * must be missing or unusable and the receiver must exist and be usable. execute first runs
 * verifyParams and stops with a paramError map if it fails. Otherwise it walks the comma-separated
 * instance ids. For each one it checks ownership, writes a transfer log entry carrying the main
 * process's first user task id, and rewrites the creator and priority marker on both the runtime
 * instance and its historic record. A failure on one id is recorded and the loop moves on, then a
 * summary map is returned.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 移交在办申请
 */
public class TransferWorkflowExecutionsCmd implements Command<Map<String, String>>, Serializable {

    /**
     * Comma-separated process instance ids, split in execute.
     */
    private String executionIds;
    /**
     * Id of the user whose instances are handed over, compared as a string against each instance's
     * creator.
     */
    private String transferId;
    /**
     * Receiver id, parsed with Long.parseLong as one single value.
     */
    private String receiverIds;

    public TransferWorkflowExecutionsCmd(String executionIds, String transferId, String receiverIds) {
        this.executionIds = executionIds;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        // The param-error path fills only status and details, while the normal path fills status,
        // title and details.
        Map<String, String> results = new HashMap<>(3);
        String message = verifyParams();
        if (StringUtils.isNotEmpty(message)) {
            results.put("status", "paramError");
            results.put("details", message);
            return results;
        }

        StringBuilder resultSb = new StringBuilder();
        int success = 0;
        int fail = 0;
        // Tokens are not trimmed, so an id such as " 12" makes Long.parseLong throw and is counted
        // as a failure with that exception's message.
        String[] split = executionIds.split(",");
        for (String executionId : split) {
            // Ends as "OK" or as the failure text for this id, and that value decides which
            // counter it feeds.
            String result = "";
            try {
                ExecutionEntityManager manager = commandContext.getExecutionEntityManager();
                ExecutionEntity execution = manager.findProcessInstanceById(Long.parseLong(executionId));
                if (execution == null) {
                    throw new Exception(String.format(ResManager.loadKDString("“%s”：该在办申请不存在，不能移交。", "TransferWorkflowExecutionsCmd_11", "bos-wf-engine", new Object[0]), executionId));
                }
                Long creatorId = execution.getCreatorId();
                // An instance with no creator skips the ownership check and can be transferred.
                if (creatorId != null && !StringUtils.equals(Long.toString(creatorId), transferId)) {
                    throw new Exception(String.format(ResManager.loadKDString("“%s”：该在办申请不属于待移交用户，不能移交。", "TransferWorkflowExecutionsCmd_10", "bos-wf-engine", new Object[0]), new Object[]{execution.getSubject()}));
                }
                // The log is written before the entities change, so it records the first user task
                // of the instance's main process.
                String userActivityId = queryFirstUserTaskInfo(execution);
                commandContext.getWorksTransferLogEntityManager()
                        .insertWorksTransferLog(Long.valueOf(transferId), receiverIds,
                                Long.parseLong(executionId), execution.getProcessDefinitionId(),
                                0L, userActivityId, "execution");

                // 修改着此在办申请的提交人
                execution.setCreatorId(Long.parseLong(receiverIds));
                // The same "transfer" marker is also set on the historic record below, so both
                // views show the instance as transferred.
                execution.setPriorityShow("transfer");
                manager.update(execution);

                // 同步修改历史流程实例
                HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager = commandContext.getHistoricProcessInstanceEntityManager();
                // The historic record shares the runtime instance's id, and a missing one is not
                // treated as a failure.
                HistoricProcessInstanceEntity hisProcInstEntity = historicProcessInstanceEntityManager.findById(execution.getId());
                if (hisProcInstEntity != null) {
                    // 修改着此在办申请的提交人
                    hisProcInstEntity.setCreatorId(Long.parseLong(receiverIds));
                    hisProcInstEntity.setPriorityShow("transfer");
                    historicProcessInstanceEntityManager.update(hisProcInstEntity);
                }
                result = "OK";
            } catch (Exception e) {
                // Any exception's message becomes the failure text, including the
                // NumberFormatException from a non-numeric id.
                result = e.getMessage();
            }

            if ("OK".equalsIgnoreCase(result)) {
                success++;
            } else {
                fail++;
                resultSb.append(result).append("\r\n");
            }
        }

        // For example, 3 ids with 1 success give the counts 3, 1 and 2, and status stays "success"
        // because at least one id went through.
        String title = String.format(ResManager.loadKDString("移交%1$s条涉及的在办申请，成功%2$s条，失败%3$s条。",
                "TransferWorkflowExecutionsCmd_1", "bos-wf-engine", new Object[0]),
                split.length, success, fail);
        StringBuilder details = new StringBuilder();
        // Each failure reason already ends with CRLF, so the details list one reason per line
        // after the prefix.
        if (resultSb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因：",
                    "TransferWorkflowExecutionsCmd_2", "bos-wf-engine", new Object[0]))
                    .append(resultSb);
        }

        // Status is "false" only when no id was transferred.
        results.put("status", success > 0 ? "success" : "false");
        results.put("title", title);
        results.put("details", details.toString());
        return results;
    }

    /**
     * Looks up the BPMN model for the instance's definition and instance, takes its main process,
     * and returns the id of that process's first user task.
     */
    private String queryFirstUserTaskInfo(ExecutionEntity entity) {
        Long processInstanceId = entity.getProcessInstanceId();
        Long processDefinitionId = entity.getProcessDefinitionId();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        UserTask userTask = BpmnModelUtil.getFirstUserTask(process);
        return userTask.getId();
    }

    /**
     * Returns an empty string when all checks pass, otherwise the first failing check's localized
     * message. The three emptiness checks run before any parsing or query.
     */
    private String verifyParams() {
        if (WfUtils.isEmpty(executionIds)) {
            return ResManager.loadKDString("传入的在办申请不能为空。",
                    "TransferWorkflowExecutionsCmd_5", "bos-wf-engine", new Object[0]);
        }
        if (WfUtils.isEmpty(transferId)) {
            return ResManager.loadKDString("传入的待移交用户不能为空。",
                    "TransferWorkflowExecutionsCmd_6", "bos-wf-engine", new Object[0]);
        }
        if (WfUtils.isEmpty(receiverIds)) {
            return ResManager.loadKDString("传入的接收人不能为空。",
                    "TransferWorkflowExecutionsCmd_7", "bos-wf-engine", new Object[0]);
        }

        // If transferId equals receiverIds the set holds one id, and then one of the two checks
        // below always fails.
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(Long.parseLong(transferId));
        userIds.add(Long.parseLong(receiverIds));
        Map<String, Boolean> userId2Valid = new HashMap<>(2);
        // Every id starts as invalid, so an id the query does not return counts as a nonexistent
        // user.
        userIds.forEach(userId -> {
            Boolean b = userId2Valid.put(userId.toString(), Boolean.FALSE);
        });
        QFilter userIdIn = new QFilter("id", "in", userIds);
        DynamicObjectCollection userDoc =
                QueryServiceHelper.query("bos_user",
                        "id,enable,isforbidden",
                        new QFilter[]{userIdIn});
        // A user counts as usable only when enable is true and isforbidden is false.
        for (DynamicObject userDyn : userDoc) {
            if (userDyn.getBoolean("enable")
                    && !userDyn.getBoolean("isforbidden")) {
                userId2Valid.put(userDyn.getString("id"), Boolean.TRUE);
            }
        }
        // 待移交用户须为不可用状态才能移交
        if (userId2Valid.get(transferId)) {
            return ResManager.loadKDString("待移交用户不存在，或者是可用状态，不能移交。",
                    "TransferWorkflowExecutionsCmd_8", "bos-wf-engine", new Object[0]);
        }
        if (!userId2Valid.get(receiverIds)) {
            return String.format(ResManager.loadKDString("接收人不存在，或者是禁用状态，不能移交。",
                    "TransferWorkflowExecutionsCmd_9", "bos-wf-engine", new Object[0]),
                    new Object[]{receiverIds});
        }
        // execute treats this empty result as passing through its isNotEmpty check.
        return "";
    }
}
