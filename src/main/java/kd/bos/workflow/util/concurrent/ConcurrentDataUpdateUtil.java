/*
 * Registers close listeners that update process-instance data after the current command context
 * closes. Each listener is keyed by the process instance id plus a fixed suffix, so instance 123
 * gives "123.updProcinstAct".
 */
package kd.bos.workflow.util.concurrent;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ConcurrentDataUpdateUtil {
  /**
   * 更新流程实例的当前任务节点名称
   */
  public static void updateActivityName(ExecutionEntity execution, CommandContext commandContext) {
    commandContext.addCloseListener(new ActivityNameUpdater(String
        .format("%s.%s", execution.getProcessInstanceId(), "updProcinstAct"), execution));
  }

  /**
   * 更新当前任务审批人，仅对审批流、业务流和无代码流生效
   */
  public static void updatePresentAssignee(ExecutionEntity execution,
      CommandContext commandContext, Map<String, Object> params) {
    // AuditFlow and BizFlow are matched exactly, while NoCodeFlow is matched ignoring case; any
    // other process type registers no listener.
    if ("AuditFlow".equals(execution.getProcessType())
        || "BizFlow".equals(execution.getProcessType())
        || ModelType.NoCodeFlow.name().equalsIgnoreCase(execution.getProcessType())) {
      commandContext.addCloseListener(new HiTaskPresentAssigneeUpdater(String
          .format("%s.%s", execution.getProcessInstanceId(), "upHitaskNowAssigen"), execution,
          params));
    }
  }
}
