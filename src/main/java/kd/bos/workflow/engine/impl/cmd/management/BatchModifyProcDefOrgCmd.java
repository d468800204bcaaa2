/*
 * Sets a new organisation on each given process definition and, when asked, on the model each
 * definition was built from. Every definition is loaded, changed and updated on its own inside the
 * caller's command context.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 批量修改流程定义的所属组织；updateModel 为真时同时修改其模型。
 */
public class BatchModifyProcDefOrgCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> ids;
    private Long newOrgId;
    private boolean updateModel;

    public BatchModifyProcDefOrgCmd(List<Long> ids, Long newOrgId, boolean updateModel) {
        this.ids = ids;
        this.newOrgId = newOrgId;
        this.updateModel = updateModel;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null id list does nothing. An empty list also changes nothing, because the loop body
        // never runs.
        if (ids == null) {
            return null;
        }
        for (Long id : ids) {
            ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(id);
            // Ids with no stored definition are skipped without an error, so one stale id does not
            // stop the rest of the batch.
            if (def == null) {
                continue;
            }
            def.setOrgUnitId(newOrgId);
            commandContext.getProcessDefinitionEntityManager().update(def);
            // The model is changed only when updateModel is set, the definition carries a model id
            // and that model still exists. A definition with no model id is updated alone.
            if (updateModel && def.getModelId() != null) {
                ModelEntity model = commandContext.getModelEntityManager().findById(def.getModelId());
                if (model != null) {
                    model.setOrgUnitId(newOrgId);
                    commandContext.getModelEntityManager().update(model);
                }
            }
        }
        return null;
    }
}
