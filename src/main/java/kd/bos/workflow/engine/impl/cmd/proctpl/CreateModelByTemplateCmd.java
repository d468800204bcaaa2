/*
 * Creates a process model from a process template. It loads the template and links the model to
 * the template's id and number. It also records the latest release version if a log exists; an
 * enabled preset template with no log instead gets version 1 published from a copy of its
 * resource. The model is then inserted, and the template's BPMN model is copied with the model's
 * key, name, business id, description and org and saved as a new JSON resource. That resource id
 * is written back with a second update, word extraction and an operation log follow, and the model
 * id is returned.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 通过流程模板引入生成流程模型
 */
public class CreateModelByTemplateCmd implements Command<Long> {


    private Long templateId;
    private ModelEntity model;

    public CreateModelByTemplateCmd(Long templateId, ModelEntity model) {
        this.templateId = templateId;
        this.model = model;
    }

    @Override
    public Long execute(CommandContext commandContext) {

        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity resource = resourceManager.create();

        // Eight template columns are loaded, including preset and status for the release check
        // below.
        String fields = String.format("%s,%s,%s,%s,%s,%s,%s,%s", "resourceid", "org", "number", "name", "description", "identification","preset","status");
        ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(templateId, fields);
        model.setTemplateId(templateId);
        model.setTemplateNumber(template.getNumber());

        ResourceEntity templateResource = resourceManager.findById(template.getResourceId());

        // 启用的预置模板没有发布记录时，发布一份当前使用的版本
        ProcTemplateReleaseLogEntity releaseLog = commandContext.getProcTemplateReleaseLogEntityManager().getLatestReleaseLog(templateId);
        // With no release log, an enabled preset template gets a version 1 log, but the model's
        // template version is not set in this call. Otherwise, the latest logged version is
        // recorded on the model.
        if(releaseLog == null){
            if(template.isPreset() && template.isEnable()){
                ProcTemplateReleaseLogEntityManager releaseLogManager = commandContext.getProcTemplateReleaseLogEntityManager();
                releaseLog = releaseLogManager.create();
                releaseLog.setProcTplId(templateId);

                // The logged version points to a separate resource row holding the template
                // resource's data, content and name at this moment.
                ResourceEntity newResource = resourceManager.create();
                newResource.setData(templateResource.getData());
                newResource.setContent(templateResource.getContent());
                newResource.setName(templateResource.getName_2());
                resourceManager.insert(newResource);
                releaseLog.setVersion(1);
                releaseLog.setNewResourceId(newResource.getId());
                releaseLogManager.insert(releaseLog);
            }
        }else {
            model.setTemplateVersion(releaseLog.getVersion());
        }
        // The model is inserted before the copy so that its id exists for the NoCodeFlow resource
        // id and the word extraction.
        commandContext.getModelEntityManager().insert(model);

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(templateResource.getData());
        DuplicateModel duplicateModel = new DuplicateModel();
        duplicateModel.setModelKey(model.getKey());
        duplicateModel.setModelName(model.getName());
        duplicateModel.setModelBusinessId(model.getBusinessId());
        duplicateModel.setModelDescription(model.getDescription());
        // The subprocess flag is true only when the model's primary subprocess value is "sub".
        duplicateModel.setSubprocess("sub".equals(model.getPrimarySubprocess()) ? true : false);
        // The org is overridden only when the model's org differs from the template's;
        // getOrgUnitId must be non-null here.
        if(!model.getOrgUnitId().equals(template.getOrgId())) {
            duplicateModel.setModelOrgunitid(model.getOrgUnitId());
        }
        //记录被替换的旧参数
        duplicateModel.setModelKeyOld(template.getNumber());
        duplicateModel.setModelNameOld(template.getName());
        duplicateModel.setModelDescriptionOld(template.getDescription());
        duplicateModel.setModelBusinessIdOld(template.getIdentification());

        //用新的id和key重新设置流程元素的id信息
        BpmnModel newModel  = bpmnModel.copy(duplicateModel);
        //使用新的isv来重新设置
        newModel.setIsv(BpmnModelUtil.getCurrentIsv());
        // The copy is stamped with the current isv and the current time, not the template's.
        newModel.setModifyTimeStamp(System.currentTimeMillis());

        kd.bos.workflow.bpmn.model.Process newProcess = newModel.getMainProcess();
        // For NoCodeFlow models, the main process's resource id becomes the model id as text.
        if (ModelType.NoCodeFlow.name().equals(model.getType())) {
            // 低代码流程，设置流程元素的resourceId为model的id
            newProcess.setResourceId(String.valueOf(model.getId()));
        }

        // 记录流程的触发方式
        model.setOperation(newProcess.getTriggerMode());

        String data = GraphCodecUtils.convertBpmnModelToJSON(newModel);
        resource.setData(data);
        // The resource name is the template number plus ".graph_json", for example
        // tpl01.graph_json.
        resource.setName(String.format("%s.%s", template.getNumber(), "graph_json"));
        resourceManager.insert(resource);

        Long resourceId = resource.getId();

        //流程的id写入流程模型
        model.setBPMNXMLID(resourceId);
        // The resource id exists only after the insert, so the model is updated again to store it
        // as its BPMN XML id.
        commandContext.getModelEntityManager().update(model);

        // Multi-language words are extracted from the new resource under the model's name, id and
        // key.
        String name = String.valueOf(model.getName());
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId,name, model.getId(), "",
                model.getKey());

        //记录操作日志
        String appType = "wf";
        // BizFlow models log under app type bpm; all other types log under wf.
        if("BizFlow".equals(model.getType())) {
            appType = "bpm";
        }
        // The log records the template number and the new model key as its two arguments.
        WfUtils.addOpLogByAppType(appType, "wf_model", "createModelByTemplate", new MultiLangEnumBridge(
                "通过引用流程模板创建流程", "CreateModelByTemplateCmd_1", "bos-wf-engine"), new MultiLangEnumBridge(
                "模板流程[%1$s]，新建流程[%2$s]", "CreateModelByTemplateCmd_2", "bos-wf-engine"),
                template.getNumber(), model.getKey());
        return model.getId();
    }

}
