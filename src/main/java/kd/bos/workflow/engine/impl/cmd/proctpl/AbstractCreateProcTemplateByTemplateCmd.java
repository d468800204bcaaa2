/*
 * Creates a new process template whose BPMN resource is built from an existing designer entity,
 * and returns the new template's id. execute inserts the template, asks the subclass for the
 * resource JSON, stores it as a new resource, extracts multi-language words, then links the
 * resource back with an update. Subclasses name the source entity's fields and load it;
 * getCopiedResourceData is a helper they can use that copies the source model, renames it to this
 * template, and for audit flows moved to another entity number swaps in that form's bill info.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * T is the kind of designer entity being copied from; the command's result is the new template's
 * id.
 */
public abstract class AbstractCreateProcTemplateByTemplateCmd<T extends DesignerEntity>  implements Command<Long>{

    /**
     * Empty by default, which turns off the bill-info replacement in getCopiedResourceData.
     */
    protected String originalEntityNumber = "";

    protected ProcTemplateEntity template;

    public AbstractCreateProcTemplateByTemplateCmd(DynamicObject dynamicObject){
        // Without an original entity number, the copied model keeps its bill info.
        template = new ProcTemplateEntityImpl(dynamicObject);
    }

    public AbstractCreateProcTemplateByTemplateCmd(DynamicObject dynamicObject , String originalEntityNumber){
        template = new ProcTemplateEntityImpl(dynamicObject);
        this.originalEntityNumber = originalEntityNumber;
    }


    @Override
    public Long execute(CommandContext commandContext) {
        createProcTemplate(commandContext);
        return template.getId();
    }

    protected void createProcTemplate( CommandContext commandContext){

        // The template is inserted before its resource exists so that it has an id for word
        // extraction and for the return value; the resource id is filled in by the update at the
        // end.
        commandContext.getProcTemplateEntityManager().insert(template);

        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity resource = resourceManager.create();
        String data = getNewTemplateResourceData(commandContext);
        resource.setData(data);
        resourceManager.insert(resource);

        Long resourceId = resource.getId();
        // String.valueOf turns a null name into the text "null" instead of passing null on.
        String name = String.valueOf(template.getName());
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId,name, template.getId(), "", template.getNumber(), BpmnModelUtil.getCurrentIsv());

        // The resource id is only known after the resource insert, so the template needs this
        // second write.
        template.setResourceId(resourceId);
        commandContext.getProcTemplateEntityManager().update(template);

    }

    /**
     * Subclasses return the JSON stored as the new resource's data, and may delegate to
     * getCopiedResourceData.
     */
    protected abstract String getNewTemplateResourceData(CommandContext commandContext);


    protected String getCopiedResourceData(CommandContext commandContext) {
        BpmnModel newModel = getCopiedBpmnModel(commandContext);
        //更新实体
        if (template != null) {
            String originalEntityNumber = this.originalEntityNumber;
            String newEntityNumber = template.getEntityNumber();
            String processType = template.getProcessType();
            // Example: original "A", template entity "B", type "AuditFlow" replaces the bill info;
            // "A" to "A", or any other process type, keeps the copied one.
            if(StringUtils.isNotEmpty(originalEntityNumber)
                    && !StringUtils.equals(originalEntityNumber,newEntityNumber)
                    && "AuditFlow".equals(processType)){
                DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "id,name", new QFilter[]{new QFilter("number", "=", newEntityNumber)});
                // If no form metadata has the new number, the model is left as copied.
                if(formMeta != null){
                    //填上单据信息
                    BpmnModelUtil.replaceBillInfo(newModel,newEntityNumber,formMeta.getString("id"),formMeta.getString("name"));
                    BpmnModelUtil.replaceOtherNodeInfo(newModel,formMeta.getString("id"),newEntityNumber,formMeta.getString("name"));
                }
            }
            // The model's timestamp comes from the template's modify date, which must not be null
            // here.
            newModel.setModifyTimeStamp(template.getModifyDate().getTime());
            newModel.setIsv(BpmnModelUtil.getCurrentIsv());
        }

        return GraphCodecUtils.convertBpmnModelToJSON(newModel);
    }

    protected BpmnModel getCopiedBpmnModel(CommandContext commandContext) {

        // 获取被复制模板
        String fields = String.format("%s,%s,%s,%s,%s,%s", getBeCopiedEntityResourceField(), getBeCopiedEntityOrgField(),
                getBeCopiedEntityNumberField(), getBeCopiedEntityNameField(), getBeCopiedEntityDescriptionField(), getBeCopiedEntityIdentificationField());

        // The six field names are joined with commas in a fixed order and handed to the subclass
        // lookup.
        T beCopiedEntity = getBeCopiedEntity(commandContext,fields);

        // The source's stored JSON is found through its resource id and parsed back into a model.
        ResourceEntity beCopiedResource = commandContext.getResourceEntityManager().findById(beCopiedEntity.getResourceId());
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(beCopiedResource.getData());

        //根据当前信息覆盖复制的内容
        DuplicateModel duplicateModel = new DuplicateModel();
        duplicateModel.setModelKey(template.getNumber());
        duplicateModel.setModelName(template.getName());
        duplicateModel.setModelBusinessId(template.getIdentification());
        duplicateModel.setModelDescription(template.getDescription());
        // The org is only overridden when it differs from the source's; the template's org id must
        // not be null.
        if(!template.getOrgId().equals(beCopiedEntity.getOrgId())) {
            duplicateModel.setModelOrgunitid(template.getOrgId());
        }
        //记录被替换的旧参数
        duplicateModel.setModelKeyOld(beCopiedEntity.getNumber());
        duplicateModel.setModelNameOld(beCopiedEntity.getName());
        duplicateModel.setModelDescriptionOld(beCopiedEntity.getDescription());
        duplicateModel.setModelBusinessIdOld(beCopiedEntity.getIdentification());

        //用新的id和key重新设置流程元素的id信息
        return bpmnModel.copy(duplicateModel);
    }

    /**
     * Subclasses load the source entity, given the comma-separated field list built above.
     */
    protected abstract T getBeCopiedEntity(CommandContext commandContext ,String fields);

    protected abstract String getBeCopiedEntityResourceField();

    protected abstract String getBeCopiedEntityOrgField();

    protected abstract String getBeCopiedEntityNumberField();

    protected abstract String getBeCopiedEntityNameField();

    protected abstract String getBeCopiedEntityDescriptionField();

    protected abstract String getBeCopiedEntityIdentificationField();


}
