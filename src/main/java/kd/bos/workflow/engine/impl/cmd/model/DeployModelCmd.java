/*
 * Imports one workflow process model from a DeployModel bundle inside its own transaction. It
 * resolves the process category first, then either overwrites the existing model with the same key
 * or inserts a new model with its graph_json resources. In both cases it records old-to-new
 * resource mappings, and unless migration applies it also writes the bill subject and shared base
 * data. Control runs execute → importModel → importCategoryModelAndResource →
 * (updateModelAndResource | insertModel then insertResources) → base data → executeListener. The
 * migratedOrgId field is set during the category step and read later during the model step, so
 * that order must hold; every step reads only the first entry of the models list.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 导入模型命令
 *
 */
public class DeployModelCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = -5120668326777509321L;
    protected static Log logger = LogFactory.getLog(DeployModelCmd.class);

    // 分录号
    private static final String ENTRYENTITY = "entryentity";
    // 实例化对象
    private transient DeployModel    deployModel;
    // 是否覆盖模型
    protected boolean                isCoverModel;
    // 是否覆盖一览表配置
    private Boolean                  isCoverSummaryCfg;
    // 迁移导入流程
    protected boolean                isByMigration;
    // 导入是否到指定组织
    protected long                   migratedOrgId;

    /**
     * 构造方法
     *
     * @param deployModel 部署对象
     * @param isCover 是否覆盖模型
     */
    public DeployModelCmd(DeployModel deployModel, boolean isCover) {
        // Leaves isCoverSummaryCfg null and isByMigration false; deployModel is transient, so a
        // deserialized command carries no model and execute rejects it.
        this.deployModel = deployModel;
        this.isCoverModel = isCover;
    }

    /**
     * 构造方法 - 覆盖
     *
     * @param deployModel 部署对象
     * @param isCover 是否覆盖模型
     * @param isCoverSummaryCfg 是否覆盖一览表
     */
    public DeployModelCmd(DeployModel deployModel, boolean isCover, Boolean isCoverSummaryCfg) {
        // isByMigration stays false here, so the base-data step can still run when the migration
        // config is off.
        this(deployModel, isCover);
        this.isCoverSummaryCfg = isCoverSummaryCfg;
    }

    /**
     * 构造方法 - 覆盖
     *
     * @param deployModel 部署对象
     * @param isCover 是否覆盖模型
     * @param isByMigration 是否迁移导入
     */
    public DeployModelCmd(DeployModel deployModel, boolean isCover, boolean isByMigration) {
        // A primitive boolean third argument resolves to this overload because the Boolean one
        // needs boxing; pass a Boolean object to set the summary flag instead. isCoverSummaryCfg
        // stays null here.
        this(deployModel, isCover);
        this.isByMigration = isByMigration;
    }

    /**
     * 执行方法
     *
     * @param commandContext 上下文
     * @return 部署成功返回模型id.
     */
    @Override
    public Long execute(CommandContext commandContext) {
        // Fails with a localized argument error before any transaction is opened.
        if (deployModel == null) {
            throw new WFIllegalArgumentException(
                ResManager.loadKDString("实例化部署对象deployModel不能为空。", "DeployModelCmd_1", "bos-wf-engine", new Object[0]));
        }

        return importModel(commandContext);
    }

    /**
     * 导入
     *
     * @param commandContext
     * @return id
     */
    private Long importModel(CommandContext commandContext) {
        Long modelId = null;
        if (deployModel == null) {
            logger.error("获取导入模型为空");
            return modelId;
        }
        // requiresNew runs the import in a separate transaction from the caller's, so its commit
        // or rollback is decided only by this handle.
        TXHandle tx = TX.requiresNew();
        try {
            modelId = importCategoryModelAndResource(commandContext);
            // 配置中心，是否启用流程迁移，（有租户启动配置）
            boolean enableMigration = "true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.config.enableProcessMigration"));
            // 迁移导入的基础资料已由迁移命令在外层事务中导入，此处不再重复写入
            if(!enableMigration && !isByMigration) {
                // Bill subject and base data are written only when both the config flag and the
                // migration mode are off; e.g. config "true" skips them even for a normal import.
                insertBillSubject(commandContext);
                insertCommonBaseDatas(commandContext, deployModel);
            }
            // Runs inside the transaction, so the import event is raised before commit and the
            // lifecycle hook is only queued for context close.
            executeListener(commandContext);
        } catch (Exception e) {
            logger.error("导入流程失败", e);
            // Marks rollback and rethrows, so the caller sees the original failure and nothing
            // from this import is kept.
            tx.markRollback();
            throw e;
        } finally {
            // Closing in finally ends the transaction on both paths; without markRollback it
            // commits.
            tx.close();
        }
        return modelId;
    }

    /**
     * 导入流程分类，模型配置，模板资源
     *
     * @param commandContext
     * @return id
     */
    protected Long importCategoryModelAndResource(CommandContext commandContext) {
        // Stays null when not covering and the bundle has no models.
        Long modelId = null;
        List<DynamicObject> categories = deployModel.getCategories();
        List<DynamicObject> models = deployModel.getModels();
        List<DynamicObject> resources = deployModel.getResources();
        // 导入流程分类
        ProcessCategoryEntity category = new ProcessCategoryEntityImpl();
        // Migration maps the exported category id to a target one; a normal import inserts the
        // category when needed and uses that entity.
        if (isByMigration) {
            if (CollectionUtil.isNotEmpty(models)) {
                DynamicObject model = models.get(0);
                // A null first model gives original category id 0.
                long originalCategoryId = model == null ? 0L : model.getLong("categoryid_id");
                // 保存流程分类信息
                Map<String, Object> categoryInfoMap = ImportExportProcessUtil.getNewCategoryIdByMigrated(originalCategoryId, categories,
                    "wf_processcagetory", this.deployModel.getReferenceData());
                Object id = categoryInfoMap.get("id");
                // Falls back to the exported category id when the mapping result has no Long "id",
                // e.g. an Integer or missing value. With an empty models list the category keeps
                // an unset id.
                category.setId(id instanceof Long ? (Long) id : originalCategoryId);
            }
        } else {
            category = ImportExportProcessUtil.insertProcessCategoryIfNeed(commandContext, categories);
        }
        // Must run before the model step, because insertModel and updateModelAndResource read
        // migratedOrgId.
        if (isByMigration && resources != null) {
            // 获取流程模块到某一指定组织
            this.migratedOrgId = ImportExportProcessUtil.getOrgIdFromResource(resources, 0L, "graph_json");
        }
        // Cover mode rewrites the model matched by key instead of creating a second one.
        if (this.isCoverModel) {
            modelId = this.updateModelAndResource(commandContext, models, resources,category);
        } else {
            ModelEntity model = insertModel(models, commandContext, category);
            insertResources(resources, model, commandContext);
            // insertModel returns null when there are no models, leaving modelId null.
            if (model != null) {
                modelId = model.getId();
            }
        }
        return modelId;
    }

    /**
     * 触发importListener
     * 
     * @param commandContext
     */
    protected void executeListener(CommandContext commandContext) {
        List<DynamicObject> models = deployModel.getModels();
        // 触发导入事件
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            // Capacity 1 because only processNumber is ever put.
            Map<String, Object> params = new HashMap<>(1);
            if (models != null && !models.isEmpty()) {
                String modelNumber = models.get(0).getString("key");
                params.put("processNumber", modelNumber);
            }
            // With no models the params map stays empty and the event is still raised.
            new EventTriggerCmd("wf.AfterImportModelEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
        }
        if (models != null && !models.isEmpty()) {
            // Defers the lifecycle import listener until the command context closes, after the
            // import work has run.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
                @Override
                public void closed(CommandContext commandContext) {
                    try {
                        // Failures are only logged, so a lifecycle error cannot undo an import
                        // that already went through.
                        NodeLifecycleUtil.executeLifecycleImportListener(models.get(0));
                    } catch (Exception e) {
                        log.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            });
        }
    }


    /**
     * 覆盖模型
     *
     * @param commandContext
     * @param models
     * @param resources
     * @return 模型ID
     */
    private Long updateModelAndResource(CommandContext commandContext, List<DynamicObject> models, List<DynamicObject> resources,
                                        ProcessCategoryEntity category) {
        ModelEntityManager modelEntityManager = commandContext.getModelEntityManager();
        // 覆盖条件：模型编号一样
        DynamicObject modelData = models.get(0);
        // The exported key is the match rule for overwriting.
        String modelKey = modelData.getString("key");
        QFilter filter = new QFilter("key", "=", modelKey);
        // Cover mode requires an existing model with this key; with none, get(0) throws and
        // importModel rolls everything back.
        ModelEntity modelEntity = modelEntityManager.findByQueryFilters(new QFilter[] {filter}).get(0);
        modelEntity.setEntraBill(modelData.getString("entrabill"));
        String entraBillId = modelData.getString("entrabillid_id");
        modelEntity.setEntraBillId(entraBillId);
        String applicationId = modelData.getString("bizapp");
        // When bizapp is empty the application is derived from the entry bill id, and the same
        // value feeds both application fields.
        if (WfUtils.isEmpty(applicationId)) {
            applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
        }
        modelEntity.setApplicationId(applicationId);
        modelEntity.setBizApp(applicationId);
        modelEntity.setName(modelData.getLocaleString("name"));
        String businessid = modelData.getString("businessid");
        modelEntity.setDescription(modelData.getString("description"));
        // An empty businessid falls back to the key, e.g. key "proc_a" with blank businessid
        // stores "proc_a".
        businessid = StringUtils.isEmpty(businessid) ? modelKey : businessid;
        modelEntity.setBusinessId(businessid);
        // The existing primary subprocess is kept unless the bundle carries one.
        if (modelData.get("primarysubprocess") != null) {
            modelEntity.setPrimarySubprocess(modelData.getString("primarysubprocess"));
        }
        // Org and category are replaced only in migration; a normal cover keeps the model's
        // current category and ignores the resolved one.
        if (isByMigration) {
            if (this.migratedOrgId != 0L) {
                modelEntity.setOrgUnitId(this.migratedOrgId);
            }
            modelEntity.setCategory(category.getId());
        }
        modelEntityManager.update(modelEntity);
        // Stays 0 when no resource name ends with graph_json.
        Long originalResourceId = 0L;
        // 持久化模型的模板文件
        Long newResourceId = modelEntity.getBPMNXMLID();
        // The resource already linked by BPMNXMLID is rewritten in place; no new resource row is
        // created in cover mode.
        ResourceEntity resourceEntity = commandContext.getResourceEntityManager().findById(newResourceId);
        // Only the first graph_json resource is used; the loop breaks after it.
        for (DynamicObject resource : resources) {
            String name = resource.getString("name");
            if (!name.endsWith("graph_json")) {
                continue;
            }
            setResourceData(resource, resourceEntity);
            originalResourceId = resource.getLong("id");
            break;
        }
        // 修复多语言资源
        Long modelId = modelEntity.getId();
        // Multilingual words are rebuilt against the existing resource id, the model name, its id
        // and its version.
        ExtractMultiLanguageWordsUtil.repairMultiLangResWords(newResourceId, modelEntity.getName().toString(), modelId,
            modelEntity.getVersion());
        // 记录资源映射关系
        Long newProcdefId = 0L;
        Long deploymentId = modelEntity.getDeploymentId();
        // A process definition id is looked up only if the model has a deployment; otherwise 0 is
        // recorded.
        if (!WfUtils.isEmpty(deploymentId)) {
            ProcessDefinitionEntity processDefinition =
                commandContext.getProcessDefinitionEntityManager().findProcessDefinitionByDeploymentAndKey(deploymentId, modelKey);
            if (processDefinition != null) {
                newProcdefId = processDefinition.getId();
            }
        }
        // Maps the exported resource id to the kept resource, passing isCoverModel so the relation
        // is handled as an overwrite.
        recordResourceRelation(originalResourceId, modelEntity, newProcdefId, newResourceId);
        // 替换吸附控件ID
        BpmnModelUtil.disposeDynamicPartial(resourceEntity.getData(), modelId);
        return modelId;
    }

    /**
     * 插入单据主题模型实体类
     * 
     * @param commandContext
     */
    private void insertBillSubject(CommandContext commandContext) {
        List<DynamicObject> billSubjects = deployModel.getBillSubject();
        // Nothing is written when the bundle has no bill subject.
        if (billSubjects == null || billSubjects.isEmpty()) {
            return;
        }
        // The entity is created up front but inserted only when no record with the same
        // entityNumber exists; an existing record is never overwritten.
        BillSubjectModelEntity modeEntity = commandContext.getBillSubjectModelEntityManager().create();
        // Only the first bill subject entry is imported.
        DynamicObject resource = billSubjects.get(0);
        String number = resource.getString("entityNumber");
        boolean hasExist = QueryServiceHelper.exists("wf_billsubjectmodel", new QFilter[] {new QFilter("entityNumber", "=", number)});
        if (!hasExist) {
            modeEntity.setId(null);
            modeEntity.setBillId(resource.getString("billId"));
            modeEntity.setEntityNumber(resource.getString("entityNumber"));
            modeEntity.setFormKey(resource.getString("formKey"));
            modeEntity.setCreatorId(resource.getLong("creatorId"));
            // Both timestamps come from the engine clock, while creator and modifier ids are
            // copied from the export.
            modeEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            modeEntity.setModifierId(resource.getLong("modifierId"));
            modeEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            modeEntity.setBillName(resource.getLocaleString("billName"));
            ILocaleString name = resource.getLocaleString("subjectShowname");
            // The display name falls back in turn: subjectShowname, then billSubjectName, then
            // billSubject.
            if (WfUtils.isEmpty(name)) {
                name = resource.getLocaleString("billSubjectName");
            }
            if (WfUtils.isEmpty(name)) {
                name = resource.getLocaleString("billSubject");
            }
            modeEntity.setBillSubjectName(name);
            modeEntity.setBillSubject(resource.getLocaleString("billSubject"));
            modeEntity.setFormKeyName(resource.getLocaleString("formKeyName"));
            modeEntity.setSample(resource.getString("sample"));
            modeEntity.setBillSubjectMob(resource.getLocaleString("billSubjectMob"));
            modeEntity.setBillSubjectMobName(resource.getLocaleString("billSubjectMobName"));
            modeEntity.setBusinessFieldMappingInfo(resource.getString("businessFieldMappingInfo"));
            modeEntity.setMobileFormKey(resource.getString("mobileFormKey"));
            modeEntity.setMobileFormKeyName(resource.getLocaleString("mobileFormKeyName"));

            commandContext.getBillSubjectModelEntityManager().insert(modeEntity);
        }
    }

    /**
     * 插入通用基础数据
     * 
     * @param commandContext
     * @param deployModel
     */
    private void insertCommonBaseDatas(CommandContext commandContext, DeployModel deployModel) {
        // 导入流程角色
        ImportExportProcessUtil.insertRoles(commandContext, deployModel.getRoles());
        // 导入组织类型
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getOrgType(), "wf_orgtype", true, true, false, ENTRYENTITY);
        // 导入关键审批人
        ImportExportProcessUtil.insertKeyAuditors(commandContext, deployModel.getKeyAuditor());
        // Mobile form config joins the import transaction. A failure there is rethrown, so the
        // outer import is rolled back as well.
        TXHandle tx = TX.required();
        try {
            // 导入移动端模板配置
            ImportExportProcessUtil.insertCommonBaseData(deployModel.getMobileFormConfig(), "bos_mobileformconfig", true, true, false, ENTRYENTITY);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            // Closing in finally ends this handle on both paths; the inserts after this block run
            // only if this step succeeded.
            tx.close();
        }

        // 导入移动端一览表配置
        ImportExportProcessUtil.insertMobileBillSummaryCfg(isCoverSummaryCfg,deployModel.getMobileBillSummaryCfg());
        // 导入审批意见树
        ImportExportProcessUtil.insertCommonAuditComment(deployModel.getCommonAuditComment(), "wf_commonauditcommenttree", true, false,
            false, null);
        // 导入意见树分组
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getAuditCommentGroup(), "wf_auditcommentgroup", true, false, false, null);
        // 导入表达式插件
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getExpressionExtension(), "wf_expressionext", true, false, false, null);
    }

    /**
     * 实例化模型
     *
     * @param models 模型信息
     * @param commandContext 上下文
     * @return 返回表实体ModelEntity
     */
    private ModelEntity insertModel(List<DynamicObject> models, CommandContext commandContext, ProcessCategoryEntity category) {
        // Returns null on a missing or empty models list; callers check for that.
        if (models == null || models.isEmpty()) {
            return null;
        }
        DynamicObject modelData = models.get(0);
        ModelEntity modelEntity = commandContext.getModelEntityManager().create();

        // 获取原组织ID
        modelEntity.setOrgUnitId(modelData.getLong("orgunitid_id"));
        // 到某一指定组织
        if (isByMigration && this.migratedOrgId != 0L) {
            modelEntity.setOrgUnitId(this.migratedOrgId);
        }
        // Creator and modifier are the current user, not the exporting user, and both dates come
        // from the engine clock.
        modelEntity.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
        modelEntity.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
        modelEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
        modelEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
        String key = modelData.getString("key");
        modelEntity.setKey(key);
        modelEntity.setName(modelData.getString("name"));
        String businessid = modelData.getString("businessid");
        // An empty businessid falls back to the key, as in cover mode.
        businessid = StringUtils.isEmpty(businessid) ? key : businessid;
        modelEntity.setBusinessId(businessid);
        modelEntity.setDescription(modelData.getString("description"));
        // Uses the category resolved earlier; in migration with no models its id may be unset.
        modelEntity.setCategory(category.getId());
        modelEntity.setEntraBill(modelData.getString("entrabill"));
        String entraBillId = modelData.getString("entrabillid_id");
        modelEntity.setEntraBillId(entraBillId);
        String applicationId = modelData.getString("bizapp");
        if (WfUtils.isEmpty(applicationId)) {
            applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
        }
        modelEntity.setApplicationId(applicationId);
        modelEntity.setBizApp(applicationId);
        modelEntity.setOperation(modelData.getString("operation"));
        modelEntity.setType(modelData.getString("type"));
        if (modelData.get("primarysubprocess") != null) {
            modelEntity.setPrimarySubprocess(modelData.getString("primarysubprocess"));
        }
        commandContext.getModelEntityManager().insert(modelEntity, true);
        // The returned entity is the one insertResources links resources to and updates.
        return modelEntity;
    }

    /**
     * 实例化资源
     *
     * @param resources 资源
     * @param modelEntity 模型实体
     * @param commandContext 上下文
     */
    private void insertResources(List<DynamicObject> resources, ModelEntity modelEntity, CommandContext commandContext) {
        if (resources == null || resources.isEmpty()) {
            return;
        }
        for (DynamicObject resource : resources) {
            ResourceEntity resourceEntity = commandContext.getResourceEntityManager().create();
            String name = resource.getString("name");
            // Only resources whose name ends with graph_json are imported; null names are skipped.
            if (name == null || !name.endsWith("graph_json")) {
                continue;
            }
            resourceEntity.setId(null);
            resourceEntity.setName(name);
            resourceEntity.setDeploymentId(0L);
            resourceEntity.setGenerated(resource.getBoolean("generated"));
            // setResourceData sets the language again when the resource has data or content.
            resourceEntity.setCurrentLanguage(resource.getString("currentlanguage"));
            // 保存资源数据并替换组织
            setResourceData(resource, resourceEntity);
            // Insert happens before reading getId, which supplies the new resource id used below.
            commandContext.getResourceEntityManager().insert(resourceEntity);
            Long modelId = modelEntity.getId();
            // 记录资源映射关系
            Long newResourceId = resourceEntity.getId();
            // Links the model to this resource; with several graph_json resources the last one
            // wins.
            modelEntity.setBPMNXMLID(newResourceId);
            // 修复多语言资源
            ExtractMultiLanguageWordsUtil.repairMultiLangResWords(newResourceId, modelEntity.getName().toString(), modelId,
                modelEntity.getVersion());
            // A new model has no process definition yet, so 0 is recorded as its definition id.
            recordResourceRelation(resource.getLong("id"), modelEntity, 0L, newResourceId);
            // 替换吸附控件ID
            BpmnModelUtil.disposeDynamicPartial(resourceEntity.getData(), modelId);
        }
        // A single update after the loop persists the BPMNXMLID link set above.
        commandContext.getModelEntityManager().updateModel(modelEntity);
    }

    /**
     * 设置资源数据
     *
     * @param resource 资源
     * @param resourceEntity 资源实体
     */
    protected String setResourceData(DynamicObject resource, ResourceEntity resourceEntity) {
        // Data is preferred; content is used only when data is empty, and is then stored into the
        // data field.
        String data = resource.getString("data");
        String content = resource.getString("content");
        if (WfUtils.isNotEmpty(data)) {
            data = replaceResourceOrg(data);
            resourceEntity.setData(data);
            // On the data path the content is kept as a locale string beside the data.
            resourceEntity.setContent(resource.getLocaleString("content"));
            resourceEntity.setCurrentLanguage(resource.getString("currentlanguage"));
        } else if (WfUtils.isNotEmpty(content)) {
            content = replaceResourceOrg(content);
            resourceEntity.setData(content);
            resourceEntity.setCurrentLanguage(resource.getString("currentlanguage"));
        }
        // Returns the replaced data only on the data path; on the content path it returns the
        // empty data input, not the stored text.
        return data;
    }

    /**
     * 将内置模板资源里的组织设为当前登录用户所属组织，
     * 方便导入到不同组织
     * 
     * @param resource 内置模板资源
     * @return 新的资源
     */
    private String replaceResourceOrg(String resource) {
        // Migration imports leave the text unchanged, since their org comes from migratedOrgId at
        // the model level.
        if (isByMigration) {
            return resource;
        }
        // Lazily matches from the first "itemId":"node_1" to the nearest following
        // "orgUnitId":"digits"; group 1 keeps the prefix and group 2 the closing quote. Without
        // DOTALL, the match cannot span a line break.
        String pattern = "(\"itemId\":\"node_1\".*?\"orgUnitId\":\")" + "\\d+" + "(\")";
        // Only the first match changes, e.g. "orgUnitId":"100" becomes "orgUnitId":"200" for login
        // org 200; text with no match is returned as is.
        return resource.replaceFirst(pattern, "$1" + RequestContext.get().getOrgId() + "$2");
    }

    /**
     * 记录资源关系
     * 
     * @param originalResourceId 原资源Id
     * @param newModelEntity 模型实体
     * @param newProcdefId 定义Id
     * @param newResourceId 资源Id
     */
    private void recordResourceRelation(Long originalResourceId, ModelEntity newModelEntity, Long newProcdefId, Long newResourceId) {
        List<DynamicObject> models = deployModel.getModels();
        // Uses the first exported model as the source side of the mapping, alongside the original
        // and new resource ids.
        DynamicObject model = models.get(0);
        ImportExportProcessUtil.insertOrUpdateResRelation(model, originalResourceId, newModelEntity, newProcdefId, newResourceId,
            isCoverModel);
    }
}
