/*
 * Counts the rows for one task-center query type. It mirrors the data command branch for branch,
 * except that each entity manager is asked for a count instead of rows. The query type in the
 * parameters picks the manager, and the parameters are passed through unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.cmd.task.WorkflowTaskCenterTypes;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;

/**
 * @Title: GetProcessAndTaskDatasCountCmd
 * @Description: 获取单据待办相关数据数量
 */

public class GetProcessAndTaskDatasCountCmd implements Command, Serializable {
    // 查询参数
    private EntityQueryParams entityQueryParams;

    public GetProcessAndTaskDatasCountCmd(EntityQueryParams entityQueryParams) {
        this.entityQueryParams = entityQueryParams;
    }

    /**
     * The class implements the raw Command type, so execute may declare Long as a covariant return
     * over Object; callers get a boxed value that can be null.
     */
    @Override
    public Long execute(CommandContext commandContext) {
        // 获取参数类型
        String queryType = entityQueryParams.getQueryType();
        // A null query type throws NullPointerException here, just as in the data command.
        switch (queryType) {
            // 待办事项
            case WorkflowTaskCenterTypes.TOHANDLE:
                return commandContext.getTaskEntityManager().getToHandleTaskCount(entityQueryParams);
                // 转签事项
            case WorkflowTaskCenterTypes.TRANSFERTOHANDLE:
                return commandContext.getTaskEntityManager().getTransferTaskCount(entityQueryParams);
                // 被代理待办事项
            case WorkflowTaskCenterTypes.DELEGATETOHANDLE:
                return commandContext.getTaskEntityManager().getDelegateTaskCount(entityQueryParams);


                // 流程转签已办事项
            case WorkflowTaskCenterTypes.TRANSFERHANDLED:
                return commandContext.getHistoricTaskInstanceEntityManager().getTransferTaskCount(entityQueryParams);
                // 被代理已办事项
            case WorkflowTaskCenterTypes.DELEGATEHANDLED:
                return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTaskCount(entityQueryParams);
                // 已办事项
            case WorkflowTaskCenterTypes.HANDLED:
                // The handled-items count sits after the transfer and delegate cases here, but
                // case order does not affect the result because every case returns.
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskCount(entityQueryParams);
                // 待提交
            case WorkflowTaskCenterTypes.TOAPPLY:
                return commandContext.getExecutionEntityManager().getToApplyProcessCount(entityQueryParams);

                // 已提交
            case WorkflowTaskCenterTypes.APPLYED:
                return commandContext.getHistoricProcessInstanceEntityManager().getApplyedProcessCount(entityQueryParams);
                // 新互动 待提交
            case WorkflowTaskCenterTypes.TOAPPLYNEW:
                // 新互动 已提交
            case WorkflowTaskCenterTypes.APPLYEDNEW:
                // The new-style to-submit and submitted counts share this call, matching the
                // shared branch of the data command.
                return commandContext.getEntityManager(InitiateProcessEntityManager.class)
                        .getMyInitiateProcessCount(entityQueryParams);
            default:
                // An unmatched type returns null, not zero, so callers must not unbox it without a
                // check.
                return null;
        }
    }
}
