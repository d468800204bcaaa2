/*
 * Expire operation that runs a configured plugin. execute looks up the task by the context's task
 * id through the current command context. It then hands the plugin name from params and the task's
 * execution to the external-interface runner as an expire-plugin call. getOperationMeta describes
 * the operation by value, localized name and form id.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorConstant;

/**
 * 超期执行插件执行器
 */
public class ExpirePluginOperation implements IExpireOperation {
    /**
     * 以外部接口方式执行配置的插件（expirePluin），插件接收任务所在的执行实例（任务由超期作业确认仍在）；未配置插件时不处理
     */
    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // A null params map skips the call entirely. A non-null map without the plugin key still
        // reaches the external-interface call, with a null plugin name.
        if (params != null) {
            // Requires an active command context.
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
            ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.EXPIREPLUGIN, (String) params.get(BillInfoCollectorConstant.PLUGIN), task.getExecution());
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("value", BillInfoCollectorConstant.PLUGINEXPIRE);
        meta.put("name", ResManager.loadKDString("执行插件", "ExpirePluginOperation_1", "bos-wf-engine"));
        meta.put("formId", EntityNumberConstant.WF_PLUGINEXPIRE);
        return meta;
    }
}
