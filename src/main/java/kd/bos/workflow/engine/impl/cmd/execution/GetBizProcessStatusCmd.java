/*
 * Reports, per business key, where its workflow stands. Each task matching the keys gives one row;
 * then, for keys still without rows, one matching execution that sits on an activity gives a row.
 * Finally every requested non-empty key gets an entry, which is empty when neither query found
 * anything. Both queries use the filters from taskFilters.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 单据所在流程的状态：每个待办任务一条（节点、流程、处理人）；没有任务而流程仍在运行时，按执行实例所在节点给出一条。
 */
public class GetBizProcessStatusCmd implements Command<Map<String, List<BizProcessStatus>>>, Serializable {
    private static final long serialVersionUID = 1L;

    protected String[] businessKeys;

    public GetBizProcessStatusCmd(String[] businessKeys) {
        this.businessKeys = businessKeys;
    }

    /**
     * Used by both the task query and the execution query, so a subclass that overrides it narrows
     * both at once.
     */
    protected List<QFilter> taskFilters() {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("businesskey", "in", businessKeys));
        return filters;
    }

    @Override
    public Map<String, List<BizProcessStatus>> execute(CommandContext commandContext) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        if (businessKeys == null || businessKeys.length == 0) {
            return result;
        }
        for (TaskEntity task : commandContext.getTaskEntityManager()
            .findByQueryFilters(taskFilters().toArray(new QFilter[0]))) {
            BizProcessStatus status = new BizProcessStatus();
            status.setProcessInstanceId(task.getProcessInstanceId());
            status.setProcessType(task.getProcessType());
            ExecutionEntity processInstance = task.getProcessInstance();
            status.setProcessName(processInstance == null || processInstance.getName() == null ? null
                : processInstance.getName().getLocaleValue());
            status.setNodeId(task.getTaskDefinitionKey());
            status.setCurrentNodeName(task.getName() == null ? null : task.getName().getLocaleValue());
            status.setParticipantName(
                task.getParticipantName() == null ? null : task.getParticipantName().getLocaleValue());
            status.setStatus(task.isSuspended() ? "suspended" : "running");
            // A key can collect several rows, one per matching task.
            result.computeIfAbsent(task.getBusinessKey(), k -> new ArrayList<>()).add(status);
        }
        for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
            .findByQueryFilters(taskFilters().toArray(new QFilter[0]))) {
            // The containsKey test also sees rows added earlier in this loop, so a key gets at
            // most one execution row, and none when it already has task rows; executions without
            // an activity id are skipped.
            if (result.containsKey(execution.getBusinessKey()) || WfUtils.isEmpty(execution.getActivityId())) {
                continue;
            }
            BizProcessStatus status = new BizProcessStatus();
            status.setProcessInstanceId(execution.getProcessInstanceId());
            status.setProcessType(execution.getProcessType());
            status.setNodeId(execution.getActivityId());
            status.setCurrentNodeName(execution.getActivityName() == null ? null : execution.getActivityName().getLocaleValue());
            status.setStatus(execution.isSuspended() ? "suspended" : "running");
            result.computeIfAbsent(execution.getBusinessKey(), k -> new ArrayList<>()).add(status);
        }
        // Keys with no matching task or positioned execution still appear, with an empty list;
        // null or empty keys are left out.
        for (String businessKey : businessKeys) {
            if (WfUtils.isNotEmpty(businessKey)) {
                result.putIfAbsent(businessKey, new ArrayList<>());
            }
        }
        return result;
    }
}
