/*
 * Imports one process template, with its category and resource, from an exported template model,
 * building on the model-deployment command. importCategoryModelAndResource first resolves a
 * category, either through the migration category mapping or by matching or creating category
 * records. During migration it may also take an org id from the resources. It then either updates
 * the stored template that has the same number or inserts a new one. Both paths copy fields
 * through updateTemplateFields and persist the template's resource through createOrUpdateResource,
 * which also records the relation between the exported and the stored resource. Only the first
 * template in the model is handled.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;

import org.apache.commons.lang.math.NumberUtils;

public class ImportProcTemplateCmd extends DeployModelCmd {

    /**
     * Typed reference to the same model given to the superclass, so this class can read its
     * templates, categories, resources and reference data.
     */
    private transient ProcTemplateExportModel templateExportModel;

    public ImportProcTemplateCmd(ProcTemplateExportModel templateExportModel, boolean isCover, Boolean isCoverSummaryCfg) {
        super(templateExportModel, isCover, isCoverSummaryCfg);
        this.templateExportModel = templateExportModel;
    }

    /**
     * 迁移标识isByMigration用于判断是否从环境迁移工具调用DeployModelCmd
     *
     * @param templateExportModel
     * @param isCover
     * @param isCoverSummaryCfg
     * @param isByMigration
     */
    public ImportProcTemplateCmd(ProcTemplateExportModel templateExportModel, boolean isCover, Boolean isCoverSummaryCfg, boolean isByMigration) {
        super(templateExportModel, isCover, isCoverSummaryCfg);
        this.templateExportModel = templateExportModel;
        // isByMigration is inherited and is set after the super call; when true, the import uses
        // the migration category mapping and allows the org id taken from the resources to replace
        // the template's org.
        this.isByMigration = isByMigration;
    }

    @Override
    protected Long importCategoryModelAndResource(CommandContext commandContext) {
        // Starts as a blank entity. The migration branch only sets its id, and sets no id at all
        // when the model has no templates.
        ProcTemplateCategoryEntity category = new ProcTemplateCategoryEntityImpl();
        if (isByMigration) {
            //从环境迁移导入进来的数据
            List<DynamicObject> categories = templateExportModel.getCategories();
            //获取对应的模版
            List<DynamicObject> templates = templateExportModel.getTemplates();
            if (CollectionUtil.isNotEmpty(templates)) {
                //取出第一个模版进行处理
                DynamicObject template = templates.get(0);
                //类别, 根据的是templateExportModel获取
                long originalCategoryId = template == null ? 0l : template.getLong("category_id");
                Map<String, Object> categoryInfoMap = ImportExportProcessUtil.getNewCategoryIdByMigrated(originalCategoryId, categories, "wf_proctemplatecategory", templateExportModel.getReferenceData());
                Object id = categoryInfoMap.get("id");
                // Uses the mapped id only when the mapping returns a Long under "id"; otherwise
                // the exported category id is kept, for example 0 when the template was null.
                category.setId(id instanceof Long ? (Long) id : originalCategoryId);
            }
        } else {
            //增量更新/导入/导出的数据
            category = importCategory(commandContext);
        }
        if (isByMigration && templateExportModel != null && templateExportModel.getResources() != null) {
            // Stored in the inherited migratedOrgId; updateTemplateFields applies it only when it
            // is non-zero.
            migratedOrgId = ImportExportProcessUtil.getOrgIdFromResource(templateExportModel.getResources(), 0L, "");
        }
        if (isCoverModel) {
            coverImportTemplate(commandContext, category);
        } else {
            importNewTemplate(commandContext, category);
        }
        // Always returns null; the resolved category is used only for the template written here.
        return null;
    }

    // 覆盖导入流程模版
    private void coverImportTemplate(CommandContext commandContext, ProcTemplateCategoryEntity category) {
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();
        List<DynamicObject> templates = templateExportModel.getTemplates();
        // Assumes the model has at least one template and that a stored template with the same
        // number exists; the first query match is the one updated.
        DynamicObject template = templates.get(0);
        String templateNumber = template.getString("number");
        QFilter[] filters = {
                new QFilter("number", "=", templateNumber)
        };
        List<ProcTemplateEntity> entities = templateManager.findByQueryFilters(filters);
        ProcTemplateEntity templateEntity = entities.get(0);
        updateTemplateFields(commandContext, template, templateEntity);
        // Must run after updateTemplateFields, which has already set the exported category_id;
        // this replaces it with the resolved category's id.
        if (category != null) {
            templateEntity.setCategoryId(category.getId());
        }
        templateManager.update(templateEntity);

        // Passes the stored template's resource id with create=false, so the existing resource row
        // is loaded and overwritten instead of a new one being inserted.
        createOrUpdateResource(commandContext, template.getLong("resourceid"), templateEntity.getResourceId(),
                template, templateEntity, false);
    }

    private void importNewTemplate(CommandContext commandContext, ProcTemplateCategoryEntity category) {
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();
        List<DynamicObject> templates = templateExportModel.getTemplates();
        DynamicObject template = templates.get(0);

        ProcTemplateEntity templateEntity = templateManager.create();
        // The new template keeps the exported template's id.
        templateEntity.setId(template.getLong("id"));
        updateTemplateFields(commandContext, template, templateEntity);
        if (category != null) {
            templateEntity.setCategoryId(category.getId());
        }
        templateEntity.setNumber(template.getString("number"));

        // The resource is inserted first so that its id can be set on the template before the
        // template row is inserted.
        Long resourceId = createOrUpdateResource(commandContext, template.getLong("resourceid"), null, template, templateEntity, true);
        templateEntity.setResourceId(resourceId);
        templateManager.insert(templateEntity);
    }

    private void updateTemplateFields(CommandContext commandContext, DynamicObject template, ProcTemplateEntity templateEntity) {
        templateEntity.setDescription(template.getLocaleString("description"));
        String entityNumber = template.getString("entity_id");
        templateEntity.setEntityNumber(entityNumber);
        // If the entity number reads back empty after the setter, the value is also written
        // directly into the underlying dynamic object's entity_id field.
        if (WfUtils.isEmpty(templateEntity.getEntityNumber())) {
            templateEntity.getDynamicObject().set("entity_id", entityNumber);
        }
        templateEntity.setIdentification(template.getString("identification"));
        templateEntity.setName(template.getLocaleString("name"));
        templateEntity.setOrgId(template.getLong("org_id"));
        // During migration a non-zero org id taken from the resources overrides the exported org.
        if (isByMigration && migratedOrgId != 0L) {
            templateEntity.setOrgId(migratedOrgId);
        }
        templateEntity.setCategoryId(template.getLong("category_id"));
        templateEntity.setProcessType(template.getString("processtype"));
        templateEntity.setPreset(template.getBoolean("preset"));
        templateEntity.setBizApp(template.getString("bizapp"));
        // Only preset templates keep the exported status, and they are enabled only when it equals
        // "enable". Every non-preset template is imported disabled.
        if (templateEntity.isPreset()) {
            templateEntity.setEnable("enable".equals(template.getString("status")));
        } else {
            templateEntity.setEnable(false);
        }
        Long parentId = template.getLong("parent_id");
        // The parent link, parent version and level are kept only when the parent id is non-empty
        // and that template already exists in the target; otherwise the template becomes top-level
        // with level "1", parent 0 and version 0.
        if (WfUtils.isNotEmpty(parentId)
                && commandContext.getProcTemplateEntityManager().getProcTemplateById(parentId) != null) {
            templateEntity.setParentId(parentId);
            templateEntity.setParentVersion(template.getInt("parentversion"));
            templateEntity.setLevel(template.getString("level"));
        } else {
            // 无有效父模板时按顶级模板设置默认参数
            templateEntity.setLevel("1");
            templateEntity.setParentId(0L);
            templateEntity.setParentVersion(0);
        }
    }

    /**
     * Picks the exported resource whose primary key equals resourceId and copies its data onto a
     * new resource (create) or onto the stored one found by dbResourceId (update). Returns the id
     * of the resource written.
     */
    private Long createOrUpdateResource(CommandContext commandContext, Long resourceId, Long dbResourceId, DynamicObject originalTemplate, ProcTemplateEntity newTemplate, boolean create) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity templateResource = null;
        if (create) {
            templateResource = resourceManager.create();
        } else {
            templateResource = resourceManager.findById(dbResourceId);
        }
        List<DynamicObject> resources = templateExportModel.getResources();
        // Stays 0 when no exported resource matches. A created resource then keeps the id the
        // manager gave it, and the relation is recorded with original id 0.
        long originalResourceId = NumberUtils.LONG_ZERO;
        for (DynamicObject resource : resources) {
            if (resource.getPkValue().equals(resourceId)) {
                setResourceData(resource, templateResource);
                originalResourceId = resource.getLong("id");
                break;
            }
        }
        if (create) {
            // A matched resource is inserted under its exported id, which keeps the ids the same
            // across environments.
            if (originalResourceId != NumberUtils.LONG_ZERO) {
                templateResource.setId(originalResourceId);
            }
            resourceManager.insert(templateResource);
        } else {
            resourceManager.update(templateResource);
        }
        // Records the mapping from the exported template and resource to the written ones, passing
        // the cover flag through.
        ImportExportProcessUtil.insertOrUpdateResRelation(originalTemplate, originalResourceId, newTemplate, templateResource.getId(), isCoverModel);
        return templateResource.getId();
    }

    /**
     * Sorts the exported categories into a child (non-empty parent_id) and a top-level parent. If
     * several fall into one group, the last one wins for the lookup, although every id and number
     * is queried.
     */
    private ProcTemplateCategoryEntity importCategory(CommandContext commandContext) {
        List<DynamicObject> categories = templateExportModel.getCategories();
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        Long id = 0L;
        Long parentId = 0L;
        String number = "";
        String parentNumber = "";
        int size = categories.size();
        DynamicObject category = null;
        DynamicObject parentCategory = null;
        Set<Long> ids = new HashSet<>(size);
        Set<String> numbers = new HashSet<>(size);
        for (DynamicObject tplCategory : categories) {
            if (WfUtils.isNotEmpty(tplCategory.getLong("parent_id"))) {
                category = tplCategory;
                id = tplCategory.getLong("id");
                ids.add(id);
                number = tplCategory.getString("number");
                numbers.add(number);
            } else {
                parentCategory = tplCategory;
                parentId = tplCategory.getLong("id");
                ids.add(parentId);
                parentNumber = tplCategory.getString("number");
                numbers.add(parentNumber);
            }
        }
        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        QFilter[] filters = {
                new QFilter("id", "in", ids).or(new QFilter("number", "in", numbers))
        };
        ProcTemplateCategoryEntity existCategory = null;
        ProcTemplateCategoryEntity existParentCategory = null;
        ProcTemplateCategoryEntity existSameNumberCategory = null;
        ProcTemplateCategoryEntity existSameNumberParentCategory = null;
        String fields = String.format("%s,%s", "id", "number");
        List<ProcTemplateCategoryEntity> entities = categoryManager.findByQueryFilters(filters, fields, null);
        if (!entities.isEmpty()) {
            for (ProcTemplateCategoryEntity entity : entities) {
                // Id matches take priority; the number matches found below are only used as a
                // fallback when no id matches. Example: the exported child has id 11 and number
                // "B", and the target has only id 50 numbered "B", so entity 50 becomes the child.
                if (id.equals(entity.getId())) {
                    existCategory = entity;
                } else if (parentId.equals(entity.getId())) {
                    existParentCategory = entity;
                }
                if (number.equals(entity.getNumber())) {
                    existSameNumberCategory = entity;
                } else if (parentNumber.equals(entity.getNumber())) {
                    existSameNumberParentCategory = entity;
                }
            }
        }
        // Falls back to the category with the same number when no stored category has the same id.
        if (existCategory == null && existSameNumberCategory != null) {
            existCategory = existSameNumberCategory;
        }
        if (existParentCategory == null && existSameNumberParentCategory != null) {
            existParentCategory = existSameNumberParentCategory;
        }
        // When a child exists, an existing child is returned as it is. Otherwise the parent is
        // reused or created first, so the new child can be given the parent's id before it is
        // inserted.
        if (category != null) {
            if (existCategory != null) {
                return existCategory;
            }
            ProcTemplateCategoryEntity parent = existParentCategory;
            if (parent == null) {
                parent = categoryManager.createProcTemplateCategory(parentCategory);
                categoryManager.insert(parent);
            }
            ProcTemplateCategoryEntity entity = categoryManager.createProcTemplateCategory(category);
            entity.setParentId(parent.getId());
            categoryManager.insert(entity);
            return entity;
        } else {
            if (existParentCategory != null) {
                return existParentCategory;
            }
            ProcTemplateCategoryEntity parent = categoryManager.createProcTemplateCategory(parentCategory);
            categoryManager.insert(parent);
            return parent;
        }
    }

    /**
     * Overridden with an empty body, so importing a template runs no deployment listeners.
     */
    @Override
    protected void executeListener(CommandContext commandContext) {
        // 导入流程模板时不执行监听
    }
}
