/*
 * Deletes one process definition together with its rows in wf_processconfig and
 * wf_processdynamicconfig, then drops its cached model through ProcessDefinitionUtil.
 * DeleteProcessByModelIdCmd calls it once for each definition of a model.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 删除流程定义（及其启动配置、方案）；有运行中的流程实例时不能删除。
 */
public class DeleteProcessByProcDefIdCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procDefId;

    public DeleteProcessByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        // An id with no definition is not an error; the command returns without deleting anything.
        if (def == null) {
            return null;
        }
        // The instance check runs before any delete, so a refused call leaves the configuration
        // rows and the definition in place. The error message names the definition by its key.
        if (QueryServiceHelper.exists("wf_execution", new QFilter[] { new QFilter("processdefinitionid", "=", procDefId) })) {
            throw new KDBizException(String.format(ResManager.loadKDString("流程“%s”有运行中的流程实例，不能删除。",
                "DeleteProcessByProcDefIdCmd_1", "bos-wf-engine"), def.getKey()));
        }
        QFilter[] byDef = { new QFilter("procdefid", "=", procDefId) };
        DeleteServiceHelper.delete("wf_processconfig", byDef);
        DeleteServiceHelper.delete("wf_processdynamicconfig", byDef);
        // Dependent rows go first, then the definition itself, and only then is the cached model
        // removed, with null passed as the scheme id.
        commandContext.getProcessDefinitionEntityManager().delete(def);
        ProcessDefinitionUtil.removeCachedModel(procDefId, null);
        return null;
    }
}
