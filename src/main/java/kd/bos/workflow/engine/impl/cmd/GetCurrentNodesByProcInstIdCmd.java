/*
 * Gathers the node keys where a process instance currently stands, taken from its executions and
 * its tasks.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 流程实例当前所在的节点：执行实例与任务所在的节点编码。
 */
public class GetCurrentNodesByProcInstIdCmd implements Command<Set<String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;

    public GetCurrentNodesByProcInstIdCmd(Long procInstId) {
        this.procInstId = procInstId;
    }

    @Override
    public Set<String> execute(CommandContext commandContext) {
        Set<String> nodes = new HashSet<>();
        // One filter array serves both queries, so executions and tasks are matched on the same
        // processinstanceid.
        QFilter[] filters = { new QFilter("processinstanceid", "=", procInstId) };
        // Executions with an empty activity id are skipped and add nothing to the set.
        for (ExecutionEntity execution : commandContext.getExecutionEntityManager().findByQueryFilters(filters)) {
            if (WfUtils.isNotEmpty(execution.getActivityId())) {
                nodes.add(execution.getActivityId());
            }
        }
        // Task definition keys go into the same HashSet, so a node that has both an execution and
        // a task appears once. The set keeps no order.
        for (TaskEntity task : commandContext.getTaskEntityManager().findByQueryFilters(filters)) {
            if (WfUtils.isNotEmpty(task.getTaskDefinitionKey())) {
                nodes.add(task.getTaskDefinitionKey());
            }
        }
        return nodes;
    }
}
