/*
 * Saves a process template. If the template has no id, it is created through the base class;
 * otherwise the row is updated. An update also copies the name, description, business id, org and
 * modify date into the "properties" of its JSON resource, then re-extracts the multilingual words.
 * When a template is created, the base class gets its resource from getNewTemplateResourceData.
 * That resource copies the parent template when a parent id is set, or is otherwise a default
 * model with a start node, a sequence flow and an end node. The getBeCopiedEntity field overrides
 * name the columns the base class reads from the copied template.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

/**
 * 流程模板保存。
 */
public class SaveProcTemplateCmd extends AbstractCreateProcTemplateByTemplateCmd<ProcTemplateEntity> {


    public SaveProcTemplateCmd(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public SaveProcTemplateCmd(DynamicObject dynamicObject, String originalEntityNumber) {
        super(dynamicObject, originalEntityNumber);
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // An empty id marks a template not yet saved, and this choice decides between insert and
        // update.
        if (WfUtils.isEmpty(template.getId())) {
            createProcTemplate(commandContext);
        } else {
            updateProcTemplate(commandContext);
        }
        // The template's id is returned after either path.
        return template.getId();
    }

    private void updateProcTemplate(CommandContext commandContext) {

        commandContext.getProcTemplateEntityManager().update(template);
        //  同时修改关联的定义的基本属性
        Long resourceId = template.getResourceId();
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity resource = resourceManager.findById(resourceId);
        // The stored JSON is parsed, and its properties object is changed in place before it is
        // written back.
        JSONObject data = JSON.parseObject(resource.getData());
        JSONObject properties = data.getJSONObject("properties");
        // A null name leaves the stored name alone, while a null description below clears
        // documentation explicitly.
        if (template.getName() != null) {
            properties.put("name", template.getName().getLocaleValue());
        }
        if (template.getDescription() != null) {
            properties.put("documentation", template.getDescription().getLocaleValue());
        } else {
            properties.put("documentation", null);
        }
        properties.put("businessId", template.getIdentification());
        properties.put("orgUnitId", template.getOrgId());
        // The resource's modifyTimeStamp follows the template's modify date.
        properties.put("modifyTimeStamp", template.getModifyDate());
        resource.setData(data.toJSONString());
        resourceManager.update(resource);

        // 借用发布提取多语言字段工具类抽取多语言
        String name = String.valueOf(template.getName());
        String isv = data.getString("isv");
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, template.getId(),
                "", template.getNumber(), isv);
    }

    @Override
    protected String getNewTemplateResourceData(CommandContext commandContext) {
        // A non-empty parent id means the new template copies its parent's resource. Otherwise a
        // default model is built.
        Long parentId = getBeCopiedTemplateId();
        String data;
        if (WfUtils.isNotEmpty(parentId)) {
            data = getCopiedResourceData(commandContext);
        } else {
            data = getDefaultResourceData();
        }
        return data;
    }

    @Override
    protected ProcTemplateEntity getBeCopiedEntity(CommandContext commandContext, String fields) {
        return commandContext.getProcTemplateEntityManager().findById(getBeCopiedTemplateId(), fields);
    }

    /**
     * An overridable hook that names the template to copy. Here it is the parent id.
     */
    protected Long getBeCopiedTemplateId() {
        return template.getParentId();
    }

    private String getDefaultResourceData() {

        // The configs go to getDefaultBpmnModel in this order: process properties, start event,
        // sequence flow, end event.
        List<Map<String, Object>> configs = new ArrayList<>();
        Map<String, Object> config = new HashMap<>();
        Long orgId = template.getOrgId();
        String number = template.getNumber();
        // 模板属性
        config.put("name", template.getName());
        config.put("documentation", template.getDescription());
        config.put("number", number);
        config.put("businessid", template.getIdentification());
        config.put("orgUnitId", orgId);
        config.put("type", "Process");
        config.put("processType", template.getProcessType());
        // 实体单据
        DynamicObject entity = template.getEntity();
        // The bill's id comes from the template, and its number and name come from the template's
        // entity object.
        config.put("entraBillId", template.getEntityId());
        config.put("entraBill", entity.getString("number"));
        config.put("entraBillName", entity.getString("name"));
        configs.add(config);

        // 开始节点
        Map<String, Object> startConfig = new HashMap<>();
        startConfig.put("type", "StartSignalEvent");
        startConfig.put("name", ResManager.loadKDString("开始", "SaveProcTemplateCmd_1",
                "bos-wf-engine", new Object[0]));
        configs.add(startConfig);

        // 顺序流
        Map<String, Object> sequenceFlowConfig = new HashMap<>();
        sequenceFlowConfig.put("type", "SequenceFlow");
        configs.add(sequenceFlowConfig);

        // 结束节点
        Map<String, Object> endConfig = new HashMap<>();
        endConfig.put("type", "EndNoneEvent");
        endConfig.put("name", ResManager.loadKDString("结束", "SaveProcTemplateCmd_2",
                "bos-wf-engine", new Object[0]));
        configs.add(endConfig);

        // The model type is picked from the template's process type before the default model is
        // built.
        String modelType = GraphCodecUtils.getModelTypeByProcessType(template.getProcessType());
        BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(modelType, configs);
        // 以模板修改时间作为最后修改时间戳，使同一模板生成的定义内容保持一致
        bpmnModel.setModifyTimeStamp(template.getModifyDate().getTime());
        // The model is stamped with the current isv before it is serialized to JSON.
        bpmnModel.setIsv(BpmnModelUtil.getCurrentIsv());
        return GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
    }

    @Override
    protected String getBeCopiedEntityResourceField() {
        // Column names the base class reads from the copied template's record.
        return "resourceid";
    }

    @Override
    protected String getBeCopiedEntityOrgField() {
        return "org";
    }

    @Override
    protected String getBeCopiedEntityNumberField() {
        return "number";
    }

    @Override
    protected String getBeCopiedEntityNameField() {
        return "name";
    }

    @Override
    protected String getBeCopiedEntityDescriptionField() {
        return "description";
    }

    @Override
    protected String getBeCopiedEntityIdentificationField() {
        return "identification";
    }

}
