/*
 * Reads the open task entities whose business key is in the given array and whose process type is
 * NoCodeFlow, turns each into a BizProcessStatus, and groups them by business key. A second pass
 * adds every non-empty key that was asked for, so a bill with no open no-code flow task maps to an
 * empty list instead of being absent.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Where the running no-code flow processes of bills stand: for each bill (business key), one
 * status per open task with its node, process and participants.
 */
public class NoCodeFlowGetBizProcessStatusCmd implements Command<Map<String, List<BizProcessStatus>>> {
    private final String[] businessKeys;

    public NoCodeFlowGetBizProcessStatusCmd(String[] businessKeys) {
        this.businessKeys = businessKeys;
    }

    @Override
    public Map<String, List<BizProcessStatus>> execute(CommandContext commandContext) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        // Null or empty input gives an empty map without querying.
        if (businessKeys == null || businessKeys.length == 0) {
            return result;
        }
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("businesskey", "in", businessKeys), new QFilter("processtype", "=", ModelType.NoCodeFlow.name())});
        for (TaskEntity task : tasks) {
            BizProcessStatus status = new BizProcessStatus();
            status.setProcessInstanceId(task.getProcessInstanceId());
            status.setProcessType(ModelType.NoCodeFlow.name());
            // Each localized name is null-checked before getLocaleValue, so a missing process
            // instance or name leaves that status field null instead of throwing.
            ExecutionEntity processInstance = task.getProcessInstance();
            status.setProcessName(processInstance == null || processInstance.getName() == null ? null
                : processInstance.getName().getLocaleValue());
            status.setNodeId(task.getTaskDefinitionKey());
            status.setCurrentNodeName(task.getName() == null ? null : task.getName().getLocaleValue());
            status.setParticipantName(task.getParticipantName() == null ? null : task.getParticipantName().getLocaleValue());
            // Only two states are produced: a suspended task reads "suspended", and any other task
            // reads "running".
            status.setStatus(task.isSuspended() ? "suspended" : "running");
            // A bill with several open tasks, for example on two parallel nodes, gets one status
            // per task in its list.
            result.computeIfAbsent(task.getBusinessKey(), k -> new ArrayList<>()).add(status);
        }
        for (String businessKey : businessKeys) {
            // Null or empty keys get no entry. A repeated key is added only once, since
            // putIfAbsent keeps the first list.
            if (WfUtils.isNotEmpty(businessKey)) {
                result.putIfAbsent(businessKey, new ArrayList<>());
            }
        }
        return result;
    }
}
