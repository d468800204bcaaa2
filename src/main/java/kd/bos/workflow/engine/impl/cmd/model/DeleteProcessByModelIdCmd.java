/*
 * Removes a model together with the process definitions published from it.
 * GetProcDefIdsByModelIdCmd finds those definitions and DeleteProcessByProcDefIdCmd removes each
 * one in turn.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 删除模型及其全部流程定义；任一流程定义有运行中的实例时不删除，返回 false。
 */
public class DeleteProcessByModelIdCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;

    public DeleteProcessByModelIdCmd(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        java.util.List<Long> defIds = new GetProcDefIdsByModelIdCmd(modelId).execute(commandContext);
        // The running-instance check covers every definition before any of them is deleted, so a
        // refusal leaves everything untouched. An empty id list skips the query.
        if (!defIds.isEmpty() && QueryServiceHelper.exists("wf_execution",
            new QFilter[] { new QFilter("processdefinitionid", "in", defIds) })) {
            return false;
        }
        for (Long defId : defIds) {
            new DeleteProcessByProcDefIdCmd(defId).execute(commandContext);
        }
        // A model that is already gone is not deleted again, and the command still returns true.
        if (commandContext.getModelEntityManager().exist(modelId)) {
            commandContext.getModelEntityManager().delete(modelId);
        }
        return true;
    }
}
