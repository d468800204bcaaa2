/*
 * Runs one task-center list query inside a command context. The query type in the parameters picks
 * the entity manager that answers it: runtime tasks, historic tasks, executions, historic process
 * instances or initiated processes. The same parameters object is passed on unchanged to the
 * chosen manager, and its collection is returned as is.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.WorkflowTaskCenterTypes;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;

/**
 * @Title: GetProcessAndTaskDatasCmd
 * @Description: 获取单据待办相关数据表
 */

public class GetProcessAndTaskDatasCmd implements Command<DynamicObjectCollection>, Serializable {
    // 查询参数
    private EntityQueryParams entityQueryParams;

    /**
     * Keeps the reference as given; execute reads it only when the command runs.
     */
    public GetProcessAndTaskDatasCmd(EntityQueryParams entityQueryParams) {
        this.entityQueryParams = entityQueryParams;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // 获取参数类型
        String queryType = entityQueryParams.getQueryType();
        // A switch on a String throws NullPointerException if the query type is null, so callers
        // must always set it before running the command.
        switch (queryType) {
            // 待办事项
            case WorkflowTaskCenterTypes.TOHANDLE:
                // Pending items come from the runtime task manager, while the handled variants
                // further down use the historic task manager.
                return commandContext.getTaskEntityManager().getToHandleTasks(entityQueryParams);
                // 转签事项
            case WorkflowTaskCenterTypes.TRANSFERTOHANDLE:
                return commandContext.getTaskEntityManager().getTransferTasks(entityQueryParams);
                // 被代理待办事项
            case WorkflowTaskCenterTypes.DELEGATETOHANDLE:
                return commandContext.getTaskEntityManager().getDelegateTasks(entityQueryParams);

                // 已办事项
            case WorkflowTaskCenterTypes.HANDLED:
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasks(entityQueryParams);
                // 流程转签已办事项
            case WorkflowTaskCenterTypes.TRANSFERHANDLED:
                return commandContext.getHistoricTaskInstanceEntityManager().getTransferTasks(entityQueryParams);
                // 被代理已办事项
            case WorkflowTaskCenterTypes.DELEGATEHANDLED:
                return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasks(entityQueryParams);

                // 待提交
            case WorkflowTaskCenterTypes.TOAPPLY:
                // To-submit items are read from executions, not from tasks.
                return commandContext.getExecutionEntityManager().getToApplyProcess(entityQueryParams);

                // 已提交
            case WorkflowTaskCenterTypes.APPLYED:
                return commandContext.getHistoricProcessInstanceEntityManager().getApplyedProcess(entityQueryParams);

                // 新互动 待提交
            case WorkflowTaskCenterTypes.TOAPPLYNEW:
                // 新互动 已提交
            case WorkflowTaskCenterTypes.APPLYEDNEW:
                // Both new-style types reach this single call; telling them apart is left to the
                // manager, which gets the full parameters.
                return commandContext.getEntityManager(InitiateProcessEntityManager.class)
                        .getMyInitiateProcess(entityQueryParams);
            default:
                // An unknown type, such as foldToHandle, gives null rather than an empty
                // collection, so callers must check for null.
                return null;
        }
    }
}
