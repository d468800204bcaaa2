/*
 * Contract for a node precomputation step: through and leave receive the command context, the
 * running execution and the node, and isCanLeave reports a boxed Boolean.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 节点的预计算：经过节点（计算参与人与结果）、离开节点（计算去向），以及节点是否可以离开。
 */
public interface IPercomputator {

    void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode);

    void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode);

    Boolean isCanLeave();
}
