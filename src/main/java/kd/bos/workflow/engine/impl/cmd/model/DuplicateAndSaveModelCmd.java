/*
 * Copies a stored workflow model under a new key, name and other properties taken from the
 * caller's map, and returns the new model's id. execute loads the source model and first builds
 * and inserts a new graph resource: the source's graph JSON is parsed, copied with the new values,
 * re-stamped and encoded back to JSON. Only then is the new model record inserted pointing at that
 * resource, because the record stores the resource id. Both steps read the same
 * duplicateProperties map, and a duplicate operation log entry is written at the end.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 流程模型复制
 *
 */
public class DuplicateAndSaveModelCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 4988253582369413906L;

    private Long modelId;
    /**
     * Being transient, this map is not carried through Java serialization, so a deserialized
     * command holds null here and execute rejects it with an exception.
     */
    private transient Map<String, Object> duplicateProperties;

    public DuplicateAndSaveModelCmd(Long modelId, Map<String, Object> duplicateProperties) {
        this.modelId = modelId;
        this.duplicateProperties = duplicateProperties;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // A missing map fails with the same message as a missing id.
        if (modelId == null || duplicateProperties == null) {
            throw new WFIllegalArgumentException("modelId is null");
        }
        ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId);
        // When no model is found, or it is another ModelEntity implementation, the method returns
        // null before anything is inserted.
        if (!(modelEntity instanceof ModelEntityImpl)) {
            return null;
        }

        // The graph resource id is checked up front so that a source without a graph fails before
        // either insert runs.
        Long bpmnxmlId = ((ModelEntityImpl) modelEntity).getBPMNXMLID();
        if (bpmnxmlId == null) {
            throw new WFIllegalArgumentException("resources is not setting!");
        }

        // The resource must be inserted first because insertModel stores its generated id on the
        // new model record.
        Long newBpmnxmlId = insertBpmnxml(commandContext, modelEntity);
        //插入复制的流程
        ModelEntity newModelEntity = insertModel(commandContext, modelEntity, newBpmnxmlId);

        // The log goes to "bpm" when the copied type is BizFlow and to "wf" otherwise; the type
        // comes from the source model.
        String appType = "wf";
        if ("BizFlow".equals(newModelEntity.getType())) {
            appType = "bpm";
        }

        // The message placeholders take the source key first and the new key second.
        WfUtils.addOpLogByAppType(appType, "wf_model", "duplicate",
                new MultiLangEnumBridge("复制流程", "DuplicateAndSaveModelCmd_2", "bos-wf-engine"),
                new MultiLangEnumBridge("通过流程“%1$s”成功复制流程“%2$s”。", "DuplicateAndSaveModelCmd_3", "bos-wf-engine"), modelEntity.getKey(), newModelEntity.getKey());
        return newModelEntity.getId();
    }

    /**
     * Pairs each new value from the map with the source model's old value, so that BpmnModel.copy
     * can work out what to replace in the graph.
     */
    private DuplicateModel getDuplicateModel(ModelEntity modelEntity) {

        String key = (String) duplicateProperties.get("key");
        ILocaleString name = (ILocaleString) duplicateProperties.get("name");
        ILocaleString description = (ILocaleString) duplicateProperties.get("description");
        Long orgunitid = (Long) duplicateProperties.get("orgunitid");
        Object businessIdObj = duplicateProperties.get("businessid");
        // A missing businessid becomes an empty string here, while insertModel stores null for the
        // same case.
        String businessId = businessIdObj == null ? "" : businessIdObj.toString();
        Object primarysubprocess = duplicateProperties.get("primarysubprocess");
        DuplicateModel duplicateModel = new DuplicateModel();
        duplicateModel.setModelKey(key);
        duplicateModel.setModelName(name);
        duplicateModel.setModelBusinessId(businessId);
        duplicateModel.setModelDescription(description);
        // 组织与原流程相同时不设置
        duplicateModel.setModelOrgunitid(orgunitid.equals(modelEntity.getOrgUnitId()) ? null : orgunitid);
        duplicateModel.setModelKeyOld(modelEntity.getKey());
        duplicateModel.setModelNameOld(modelEntity.getName());
        duplicateModel.setModelDescriptionOld(modelEntity.getDescription());
        duplicateModel.setModelBusinessIdOld(modelEntity.getBusinessId());
        // The subprocess flag is true only when the map value equals the string "sub"; any other
        // value or null gives false.
        duplicateModel.setSubprocess("sub".equals(primarysubprocess));
        return duplicateModel;
    }

    private String getOldModelBillName(String entraBillId) {

        return null;
    }

    private Long insertBpmnxml(CommandContext commandContext, ModelEntity modelEntity) {
        ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
        String newContent = getNewContent(resourceEntityManager, modelEntity);
        return insertBpmnxmlDo(resourceEntityManager, newContent);
    }

    /**
     * The new resource is named after the new key, so key "leave01" gives "leave01.graph_json".
     */
    private Long insertBpmnxmlDo(ResourceEntityManager resourceEntityManager, String newContent) {
        ResourceEntity newBPMNResourceEntity = resourceEntityManager.create();
        newBPMNResourceEntity.setData(newContent);
        String name = duplicateProperties.get("key") + "." + "graph_json";
        newBPMNResourceEntity.setName(name);
        resourceEntityManager.insert(newBPMNResourceEntity);
        return newBPMNResourceEntity.getId();
    }

    private String getNewContent(ResourceEntityManager resourceEntityManager, ModelEntity modelEntity) {
        String newContent = null;
        // find old model resource
        Long bpmnxmlId = modelEntity.getBPMNXMLID();
        ResourceEntity BPMNResourceEntity = resourceEntityManager.findById(bpmnxmlId);
        String content = BPMNResourceEntity.getData();

        // The source resource data is parsed into a BpmnModel, which is copied rather than edited
        // in place.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(content);
        DuplicateModel duplicateModel = getDuplicateModel(modelEntity);
        // 设置新单据的模型和表单信息
        BpmnModel modelNew = model.copy(duplicateModel);
        // The copy is stamped with the current ISV and the current time in milliseconds, so it
        // does not carry the source's values.
        modelNew.setIsv(BpmnModelUtil.getCurrentIsv());
        modelNew.setModifyTimeStamp(System.currentTimeMillis());
        //修改单据字段值
        String originalEntityId = modelEntity.getEntityId();
        // String.valueOf turns a missing entry into the text "null", so that text is what gets
        // compared and passed on.
        String newEntityId = String.valueOf(duplicateProperties.get("entrabillid"));
        String newEntityNumber = String.valueOf(duplicateProperties.get("entrabill"));
        // Bill references inside the graph are rewritten only for audit flows whose target bill id
        // differs from the source's. In every other case the copied graph keeps the source's bill
        // references.
        if (!StringUtils.equals(originalEntityId, newEntityId)
                && ModelType.AuditFlow.name().equals(duplicateProperties.get("processType"))) {
            String entrabillName = (String) duplicateProperties.get("entrabillname");
            BpmnModelUtil.replaceBillInfo(modelNew, newEntityNumber, newEntityId, entrabillName);

            BpmnModelUtil.replaceOtherNodeInfo(modelNew, newEntityId, newEntityNumber, entrabillName);
        }
        newContent = GraphCodecUtils.convertBpmnModelToJSON(modelNew);

        return newContent;
    }

    /**
     * Builds the new model record as an unpublished draft with an empty version and no deployment,
     * filled mostly from the caller's map.
     */
    private ModelEntity insertModel(CommandContext commandContext, ModelEntity modelEntity, Long bpmnxmlId) {
        Long newModelId = null;
        ModelEntity newModelEntity = commandContext.getModelEntityManager().create();
        newModelEntity.setBPMNXMLID(bpmnxmlId);
        newModelEntity.setVersion("");
        newModelEntity.setDeploymentId(null);
        newModelEntity.setPublish(false);

        String key = (String) duplicateProperties.get("key");
        ILocaleString name = (ILocaleString) duplicateProperties.get("name");
        // Here a missing businessid stays null, and any other value is stored through toString.
        String businessId = duplicateProperties.get("businessid") == null ? null : duplicateProperties.get("businessid").toString();
        ILocaleString description = (ILocaleString) duplicateProperties.get("description");
        String entrabill = (String) duplicateProperties.get("entrabill");
        String entrabillid = (String) duplicateProperties.get("entrabillid");
        Long orgunitid = (Long) duplicateProperties.get("orgunitid");
        String applicationId = (String) duplicateProperties.get("applicationid");
        String primarySubprocessTag = (String) duplicateProperties.get("primarysubprocess");
        Long categoryId = (Long) duplicateProperties.get("category");

        newModelEntity.setKey(key);
        newModelEntity.setName(name);
        newModelEntity.setBusinessId(businessId);
        newModelEntity.setDescription(description);
        newModelEntity.setEntraBill(entrabill);
        newModelEntity.setEntraBillId(entrabillid);
        newModelEntity.setApplicationId(applicationId);
        newModelEntity.setBizApp(applicationId);
        newModelEntity.setOrgUnitId(orgunitid);
        // Type and operation are taken from the source model, not from the map, so the copy cannot
        // change the model's kind.
        newModelEntity.setType(modelEntity.getType());
        newModelEntity.setOperation(modelEntity.getOperation());
        newModelEntity.setPrimarySubprocess(primarySubprocessTag);
        newModelEntity.setCategory(categoryId);
        // The current request's user id is parsed to a Long and recorded as both creator and
        // modifier.
        Long userIdL = Long.valueOf(RequestContext.get().getUserId());
        newModelEntity.setCreatorId(userIdL);
        newModelEntity.setModifierId(userIdL);

        // The insert assigns the id that is read on the next line and used for the phrase
        // extraction.
        commandContext.getModelEntityManager().insert(newModelEntity);
        newModelId = newModelEntity.getId();
        // 解析模型内容中的多语言短语并保存
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnxmlId, name.getLocaleValue(), newModelId, "", key);
        return newModelEntity;
    }
}
