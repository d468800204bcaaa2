/*
 * Creates an approval-flow model for a business entity. It reserves a key from an auto-number
 * command using a prefix built from the entity number, and reads the entity's metadata id and
 * display name. It then fills a new ModelEntity and builds a default BpmnModel for the AuditFlow
 * type whose main process carries the same key, name and entity. Both are saved through
 * SaveModelCmd.
 */
package kd.bos.workflow.engine.impl.cmd.model.generate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.cmd.GenerateModelAutoKeyNumberCMD;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 为单据实体新建一个空白审批流模型（编码 “Proc_实体编码_audit_序号”），返回模型主键。
 */
public class CreateEmptyModel implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The same process type is set on the model and used to pick the default BPMN model, so the
     * two agree.
     */
    static final String AUDIT_FLOW = "AuditFlow";

    private String entityNumber;

    public CreateEmptyModel(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        String prefix = String.format("Proc_%s_audit_", entityNumber);
        Map<String, String> props = new HashMap<>(2);
        props.put("prefix", prefix);
        // The prefix is both placed in the props map for the auto-number command and prepended to
        // the value that command returns.
        String key = prefix + new GenerateModelAutoKeyNumberCMD(props).execute(commandContext);
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        // A missing display name falls back to the raw entity number.
        String entityName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName() == null
            ? entityNumber : EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();

        ModelEntity model = commandContext.getModelEntityManager().create();
        // The key is written straight onto the underlying dynamic object under "key", the same
        // field that ValidateUniqueModelByKeyCmd checks.
        model.getDynamicObject().set("key", key);
        LocaleString name = new LocaleString();
        name.setLocaleValue(entityName);
        model.setName(name);
        model.setType(AUDIT_FLOW);
        model.setEntraBill(entityNumber);
        model.setEntraBillId(entityId);

        // An empty node-config list is passed here, whereas GenerateAuditProcessByJSON passes the
        // nodes it has parsed.
        BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.getModelTypeByProcessType(AUDIT_FLOW),
            new ArrayList<>());
        Process process = bpmnModel.getMainProcess();
        process.setNumber(key);
        process.setName(entityName);
        process.setEntraBill(entityNumber);
        process.setEntraBillId(entityId);
        process.setEntraBillName(entityName);
        new SaveModelCmd(model, bpmnModel).execute(commandContext);
        // The id is read from the same model object after SaveModelCmd has run on it.
        return model.getId();
    }
}
