/*
 * Removes what a testing plan's runs left behind. Historic process instances are found by their
 * testingplanid. For each one, the runtime data is cleared when an execution with the same id
 * still exists, then its historic activities are deleted and finally the historic instance itself.
 * RunTestingPlanCmd calls it before each run, and DeleteTestingCaseDatas calls it before removing
 * plans.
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
        for (HistoricProcessInstanceEntity hi : commandContext.getHistoricProcessInstanceEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("testingplanid", "=", planId) })) {
            // The runtime cleanup runs only when an execution with the historic instance's id is
            // still found.
            if (commandContext.getExecutionEntityManager().findById(hi.getId()) != null) {
                new DeleteAllRuntimeDatasByProcessInstanceIdCmd(hi.getId()).execute(commandContext);
            }
            commandContext.getHistoricActivityInstanceEntityManager().deleteByProcessInstanceId(hi.getId());
            // The historic instance row goes last, after the activities tied to its id.
            commandContext.getHistoricProcessInstanceEntityManager().delete(hi.getId());
        }
        return null;
    }
}
