/*
 * Reads a model by key and copies its fields into a ProcessModel DTO. The static toProcessModel
 * conversion is shared with the list commands in this package, which pass withData false. This
 * command passes true, so it also attaches the model JSON from the model's resource.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 读取流程模型（含模型JSON）。
 */
public class LoadProcessModelCmd implements Command<ProcessModel>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;

    public LoadProcessModelCmd(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public ProcessModel execute(CommandContext commandContext) {
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        // An unknown model key returns null.
        return model == null ? null : toProcessModel(commandContext, model, true);
    }

    /**
     * Package-private so that sibling commands reuse one field mapping. Name and description pass
     * through toLocale to become LocaleString values.
     */
    static ProcessModel toProcessModel(CommandContext commandContext, ModelEntity model, boolean withData) {
        ProcessModel pm = new ProcessModel();
        pm.setId(model.getId());
        pm.setNumber(model.getNumber());
        pm.setName(toLocale(model.getName()));
        pm.setDescription(toLocale(model.getDescription()));
        pm.setType(model.getType());
        pm.setBusinessId(model.getBusinessId());
        pm.setOrgId(model.getOrgUnitId());
        pm.setAppId(model.getBizApp());
        pm.setCloudId(model.getApplicationId());
        pm.setEntityId(model.getEntraBillId());
        pm.setEntityNumber(model.getEntraBill());
        pm.setOperation(model.getOperation());
        // The resource is loaded only when data is requested and the model has a BPMN/JSON
        // resource id. If that id points to no resource, data is left null instead of failing.
        if (withData && model.getBPMNXMLID() != null) {
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            pm.setData(resource == null ? null : resource.getData());
        }
        return pm;
    }

    private static LocaleString toLocale(ILocaleString value) {
        if (value == null) {
            return null;
        }
        // An existing LocaleString is returned as the same instance, not copied.
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        // Any other ILocaleString implementation is copied entry by entry into a new LocaleString.
        LocaleString ls = new LocaleString();
        ls.putAll(value);
        return ls;
    }
}
