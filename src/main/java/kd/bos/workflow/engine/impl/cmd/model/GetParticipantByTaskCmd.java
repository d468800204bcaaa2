/*
 * Finds the participant models configured for one activity of the definition that a process
 * instance runs on. The definition id comes from the running execution, or from the historic
 * process instance when no running execution is found.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 流程实例所用流程定义上，节点的参与人模型。
 */
public class GetParticipantByTaskCmd implements Command<List<ParticipantModelEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String taskActivityId;

    public GetParticipantByTaskCmd(Long processInstanceId, String taskActivityId) {
        this.processInstanceId = processInstanceId;
        this.taskActivityId = taskActivityId;
    }

    @Override
    public List<ParticipantModelEntity> execute(CommandContext commandContext) {
        ExecutionEntity instance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        // An instance found at runtime but with a null definition id also falls through to the
        // historic lookup.
        Long procDefId = instance != null ? instance.getProcessDefinitionId() : null;
        if (procDefId == null) {
            HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(processInstanceId);
            procDefId = hi == null ? null : hi.getProcessDefinitionId();
        }
        // Filters on both procdefid and taskactivityid. When neither lookup finds the instance,
        // procDefId is null and goes into the filter as it is.
        return commandContext.getParticipantModelEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("procdefid", "=", procDefId), new QFilter("taskactivityid", "=", taskActivityId) });
    }
}
