/*
 * Creates one process model for each selected process template in an application and returns a map
 * from template id to new model id. The map is empty when the application id is unknown or no
 * template ids are given. execute loads the templates and gets or creates a single process
 * category from the first template's process type. Each model is built with a generated number and
 * the template's entity, mapped through entityIdRelation when a mapping exists, and is persisted
 * by CreateModelByTemplateCmd. If an entity map was supplied, each new model's BPMN XML resource
 * is then rewritten through EntityProcessor, using resourceModelMap and modelTemplateMap filled
 * earlier in the same execute call.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

/**
 * 根据流程设计模板创建流程定义
 */
public class CreateProcessesByTemplatesCmd implements Command<Map<Long, Long>> {

    private String appId;
    private List<Long> templateIds;
    private EntityProcessor entityProcessor;
    private Map<String, String> entityIdRelation;
    /**
     * Maps a model's BPMN XML resource id to the model id; execute fills it before
     * replaceEntityInfoEtc reads it.
     */
    private Map<Long, Long> resourceModelMap = new HashMap<>();
    /**
     * Maps each new model id back to the template it was created from, so the resource rewrite can
     * pass both ids to EntityProcessor.
     */
    private Map<Long, Long> modelTemplateMap = new HashMap<>();
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Starts at the current millisecond count and is incremented by each generated number, so
     * models built in one command get distinct numbers even with the same entity and type.
     */
    private long index = System.currentTimeMillis();

    public CreateProcessesByTemplatesCmd(String appId, List<Long> templateIds, Map<String, String> entityMap, Map<String, String> roleMap) {
        this.appId = appId;
        this.templateIds = templateIds;
        // A null entity map becomes an empty map, so lookups need no null checks; an empty map
        // also skips the resource rewrite at the end of execute.
        this.entityIdRelation = entityMap == null ? new HashMap<>() : entityMap;
        this.entityProcessor = new EntityProcessor(entityIdRelation, roleMap);
    }

    @Override
    public Map<Long, Long> execute(CommandContext commandContext) {
        Map<Long, Long> ret = new HashMap<>(16);
        // 应用id有效性判断
        DynamicObject app = BizAppServiceHelp.getBizAppByID(appId);
        if (app == null) {
            log.debug(String.format("invalid appId: %s", appId));
            return ret;
        }

        if (templateIds == null || templateIds.isEmpty()) {
            log.debug("templateIds is null.");
            return ret;
        }
        log.debug(String.format("CreateProcessesByTemplates: appId:%s templateIds:%s entityMap:%s roleMap:%s",
                appId, templateIds, entityIdRelation, entityProcessor.getRoleIdRelationString()));

        ret = new HashMap<>(templateIds.size());
        Date now = WfUtils.now();
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        long userId = requestContext.getCurrUserId();
        // 过滤查询流程实体设计模板
        ProcTemplateEntityManager tplManager = commandContext.getProcTemplateEntityManager();
        QFilter[] filters = { new QFilter("id", "in", templateIds) };
        List<ProcTemplateEntity> templates = tplManager.findByQueryFilters(filters);
        // 只按第一个模板的流程类型生成一条category数据
        String processType = templates.get(0).getProcessType();
        // 获取流程定义类别id
        Long procCategoryId = commandContext.getProcessCategoryEntityManager().getOrCreateCategory(null, appId, processType);
        ModelEntity modelEntity = null;
        List<Long> modelIds = new ArrayList<>(templates.size());
        for (ProcTemplateEntity template : templates) {
            // 1. 生成流程定义
            String procNumber = generateProcNumber(template);
            modelEntity = new ModelEntityImpl();
            modelEntity.setKey(procNumber);
            modelEntity.setBusinessId(procNumber);
            modelEntity.setCategory(procCategoryId);
            modelEntity.setType(template.getProcessType());
            modelEntity.setCreatorId(userId);
            modelEntity.setModifierId(userId);
            modelEntity.setOrgUnitId(orgId);
            String entityId = template.getEntityId();
            String entityNumber = template.getEntityNumber();
            String newEntityId = null;
            // A template entity id found in entityIdRelation is replaced by the mapped id and that
            // entity's number; otherwise the template's own id and number are kept.
            if (entityId != null) {
                newEntityId = entityIdRelation.get(entityId);
            }
            if (newEntityId != null) {
                modelEntity.setEntraBillId(newEntityId);
                // 获取实体编码
                String newEntityNumber = entityProcessor.getEntityNumber(newEntityId);
                modelEntity.setEntraBill(newEntityNumber);
            } else {
                modelEntity.setEntraBillId(entityId);
                modelEntity.setEntraBill(entityNumber);
            }
            modelEntity.setName(template.getName());
            modelEntity.setApplicationId(appId);
            modelEntity.setBizApp(appId);
            modelEntity.setCreateDate(now);
            // 2. 复制资源
            Long templateId = template.getId();
            // The model is persisted in the same command context, and the returned id becomes both
            // a result entry and a modelTemplateMap entry.
            Long modelId = new CreateModelByTemplateCmd(templateId, modelEntity).execute(commandContext);
            modelIds.add(modelId);
            ret.put(templateId, modelId);
            // 记录流程定义与模板的映射关系
            modelTemplateMap.put(modelId, templateId);
        }

        // Without an entity mapping there is nothing to replace in the copied resources, so the
        // models are returned as created.
        if (entityIdRelation.isEmpty()) {
            return ret;
        }

        // 替换资源用
        String fields = String.format("%s,%s", "id", "bpmnxmlid");
        // Only id and bpmnxmlid are loaded, which is all that is needed to link each resource back
        // to its model.
        List<ModelEntity> models = commandContext.getModelEntityManager().findModelEntitiesByIds(modelIds, fields);
        for (ModelEntity model : models) {
            resourceModelMap.put(model.getBPMNXMLID(), model.getId());
        }
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        List<ResourceEntity> resources = resourceManager.findResourcesByIds(resourceModelMap.keySet());
        for (ResourceEntity resource : resources) {
            replaceEntityInfoEtc(resourceManager, resource, ret);
        }

        return ret;
    }

    /**
     * Rewrites one resource in two passes: first with its own template and model ids, found
     * through resourceModelMap then modelTemplateMap, then with the full template-to-model map.
     * The result is saved through the resource manager.
     */
    private void replaceEntityInfoEtc(ResourceEntityManager resourceManager, ResourceEntity resource, Map<Long, Long> templateModelMap) {
        String data = resource.getData();
        Long modelId = resourceModelMap.get(resource.getId());
        Long templateId = modelTemplateMap.get(modelId);
        String newData = entityProcessor.getReplacedData(data, templateId, modelId);
        newData = entityProcessor.getReplacedData(newData, templateModelMap);
        resource.setData(newData);
        resourceManager.update(resource);
    }

    /**
     * 生成流程定义编码
     */
    private String generateProcNumber(ProcTemplateEntity template) {
        String type = null;

        String processType = template.getProcessType();

        String entityNumber = template.getEntityNumber();
        String entityId = template.getEntityId();
        // When the template's entity is mapped to a new entity, the number uses the mapped
        // entity's number instead of the template's.
        if (WfUtils.isNotEmpty(entityId)) {
            String newEntityId = entityProcessor.getNewEntityId(entityId);
            if (WfUtils.isNotEmpty(newEntityId)) {
                entityNumber = entityProcessor.getEntityNumber(newEntityId);
            }
        }

        // 根据流程类型确定编码中的类型标识
        switch(processType) {
            case "NoCodeFlow":
                type = "nocode";
                break;
            case "BizFlow":
                type = "bizflow";
                break;
            // Any process type other than NoCodeFlow or BizFlow is labelled audit.
            default:
                type = "audit";
        }
        return String.format("Proc_%s_%s_%s", entityNumber, type, index++);
    }

}
