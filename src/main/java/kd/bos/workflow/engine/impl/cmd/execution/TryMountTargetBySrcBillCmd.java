/*
 * Mounts target bills onto the business flows their source bills run in. For each source business
 * key it finds the bill executions that belong to a business flow, loads each one's process model,
 * and passes every listed target to mount. mount does the matching against that model and creates
 * the target's execution.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 源单在业务流中时，把由它生成的目标单挂到业务流上：源单的单据执行实例所在流程中，
 * 源单据为其来源、实体为目标单实体的单据节点上，为目标单建单据执行实例并继续，同时记录单据转换关系。
 */
public class TryMountTargetBySrcBillCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by source business key. Because the field is transient it is not serialized, so a
     * deserialized copy holds null and execute returns at once.
     */
    private transient Map<String, List<BusinessObject>> targets;

    public TryMountTargetBySrcBillCmd(Map<String, List<BusinessObject>> targets) {
        this.targets = targets;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (targets == null) {
            return null;
        }
        for (Map.Entry<String, List<BusinessObject>> entry : targets.entrySet()) {
            for (ExecutionEntity src : commandContext.getExecutionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", entry.getKey()) })) {
                if (!src.isBillExecution() || !BizFlowUtil.isBizFlowExecution(src)) {
                    continue;
                }
                // Looked up once per source execution and shared by all of that source's targets.
                Process process = ProcessDefinitionUtil.getProcess(src.getProcessDefinitionId(), src.getProcessInstanceId());
                for (BusinessObject target : entry.getValue()) {
                    mount(commandContext, process, src, target);
                }
            }
        }
        return null;
    }

    private void mount(CommandContext commandContext, Process process, ExecutionEntity src, BusinessObject target) {
        // A target that already has an execution in this process instance is left alone, so
        // running the command again for the same bills mounts nothing twice.
        if (commandContext.getExecutionEntityManager().exist(new QFilter[] {
            new QFilter("processinstanceid", "=", src.getProcessInstanceId()),
            new QFilter("businesskey", "=", target.getBusinessKey()) })) {
            return;
        }
        // Only the first bill node that matches both entity numbers is used; when none matches,
        // the target is not mounted and no conversion is recorded.
        for (FlowElement element : process.getFlowElements()) {
            if (!(element instanceof BillTask)) {
                continue;
            }
            BillTask billTask = (BillTask) element;
            if (target.getEntityNumber().equals(billTask.getEntityNumber())
                && src.getEntityNumber().equals(billTask.getSourceEntityNumber())) {
                // The new bill execution is created under the process instance, not under the
                // source bill's own execution.
                ExecutionEntity processInstance = commandContext.getExecutionEntityManager()
                    .findById(src.getProcessInstanceId());
                BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, billTask,
                    target.getEntityNumber(), target.getBusinessKey());
                BizFlowUtil.recordConversion(commandContext, src, billTask.getId(), target.getEntityNumber(),
                    target.getBusinessKey());
                return;
            }
        }
    }
}
