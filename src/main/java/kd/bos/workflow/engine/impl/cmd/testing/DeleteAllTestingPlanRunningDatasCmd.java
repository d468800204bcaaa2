/*
 * Finds every historic process instance whose testingplanid equals the plan id and runs
 * DeleteAllRuntimeDatasByProcessInstanceIdCmd on each one within the same command context.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 删除测试方案运行产生的流程数据：方案启动的各流程实例的运行与历史数据。
 */
public class DeleteAllTestingPlanRunningDatasCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long planId;

    public DeleteAllTestingPlanRunningDatasCmd(Long planId) {
        this.planId = planId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Instances are found only through their historic rows; a plan with no such rows deletes
        // nothing.
        for (HistoricProcessInstanceEntity hi : commandContext.getHistoricProcessInstanceEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("testingplanid", "=", planId) })) {
            // 运行中与已结束的实例都由它删除其运行与历史数据（含历史流程实例）
            new DeleteAllRuntimeDatasByProcessInstanceIdCmd(hi.getId()).execute(commandContext);
        }
        return null;
    }
}
