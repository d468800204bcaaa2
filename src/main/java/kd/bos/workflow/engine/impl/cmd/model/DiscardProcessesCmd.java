/*
 * Marks each given model as discarded and, depending on two flags, disables its process
 * definitions and abandons their running instances through AbandonProcessCmd. Models are handled
 * in list order: the model is updated first, then each of its definitions is disabled and its
 * instances terminated, all within the caller's command context.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 废弃流程模型：模型标记为废弃；disableProcess 时停用其流程定义；terminateProcessInstance 时终止其运行中的流程实例。
 */
public class DiscardProcessesCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> modelIds;
    /**
     * When true, each definition of a discarded model gets the enable value "disable".
     */
    private boolean disableProcess;
    /**
     * When true, the running instances of every definition of a discarded model are abandoned.
     */
    private boolean terminateProcessInstance;

    public DiscardProcessesCmd(List<Long> modelIds, boolean disableProcess, boolean terminateProcessInstance) {
        this.modelIds = modelIds;
        this.disableProcess = disableProcess;
        this.terminateProcessInstance = terminateProcessInstance;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null list is a no-op. Ids with no model are skipped, so the flags have no effect for
        // them.
        if (modelIds == null) {
            return null;
        }
        for (Long modelId : modelIds) {
            ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
            if (model == null) {
                continue;
            }
            model.setDiscard(true);
            commandContext.getModelEntityManager().update(model);
            for (ProcessDefinitionEntity def : commandContext.getProcessDefinitionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("modelid", "=", modelId) })) {
                // The two flags are independent: with disableProcess false and
                // terminateProcessInstance true, definitions stay enabled while their instances
                // are abandoned.
                if (disableProcess) {
                    def.setEnable("disable");
                    commandContext.getProcessDefinitionEntityManager().update(def);
                }
                if (terminateProcessInstance) {
                    for (ExecutionEntity instance : commandContext.getExecutionEntityManager()
                        .findByQueryFilters(new QFilter[] { new QFilter("processdefinitionid", "=", def.getId()) })) {
                        // Executions are loaded by definition id, which can include child
                        // executions. Only the root one, whose id equals its process instance id,
                        // is passed to AbandonProcessCmd, so each instance is abandoned once.
                        if (instance.getId().equals(instance.getProcessInstanceId())) {
                            new AbandonProcessCmd(instance.getId()).execute(commandContext);
                        }
                    }
                }
            }
        }
        return null;
    }
}
