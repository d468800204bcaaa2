/*
 * Builds the deploy (export) file of one workflow model. getDeployModel loads the wf_model row,
 * its category chain and its graph resource, adding each record to a shared DeployModel. When
 * process migration is enabled in the config center, it then hands the resource content to
 * GetProcMigrateModelDeployFileCmd; otherwise it adds the bill subject and referenced base data
 * and serializes the DeployModel itself. The file is named after the model key, and on either path
 * executeListener then fires the export event and registers a lifecycle listener. Protected
 * methods let subclasses replace the container, the file name, the resource id, the entity number
 * and the loading steps.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.cmd.GetProcMigrateModelDeployFileCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 获取流程模型的部署文件
 */
public class GetDeployModelFileCmd implements Serializable, Command<DeployFile> {

    private static final long serialVersionUID = 3818433633911856771L;

    protected Log logger = LogFactory.getLog(getClass());

    private long modelId;

    private static final String FILE_SUFFIX = ".process";

    public GetDeployModelFileCmd(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        // The id is checked before any loading, so no DeployModel is built for an empty id.
        if (WfUtils.isEmpty(modelId)) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("流程模型的modelID为空。", "GetDeployModelFileCmd_1", "bos-wf-engine", new Object[0]));
        }

        return getDeployModel(commandContext, modelId);
    }

    protected DeployFile getDeployModel(CommandContext commandContext, Long id) {
        DeployModel deploy = getDeployModel();
        DynamicObject model = loadModel(id, deploy);

        loadCategory(deploy, model);
        // 读取model的resource信息
        Long bpmnxmlid = getResourceId(model);
        String data = loadResource(deploy, bpmnxmlid);
        DeployFile deployFile = null;

        String fileName = getDeployFileName(model);
        // Only the exact string "true" enables the migration path; any other or missing value
        // falls back to the local export below.
        boolean enableMigration = "true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.config.enableProcessMigration"));
        if (enableMigration) {
            // On this path the bill subject and base data are not loaded here; the migration
            // command receives the DeployModel, the content and the file name.
            deployFile = new GetProcMigrateModelDeployFileCmd(deploy, data, fileName).execute(commandContext);
        } else {
            loadBillSubject(deploy, model);

            loadBaseDatasForModel(deploy, data);
            deployFile = deploy.toDeployFile(fileName);
        }

        // This runs after the file is built, on both paths.
        executeListener(commandContext, model);

        return deployFile;
    }

    protected void executeListener(CommandContext commandContext, final DynamicObject model) {
        String key = model.getString("key");

        boolean enableBecEventDispatcher = commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher();
        // The event carries only the model key, as processNumber, serialized to JSON.
        if (enableBecEventDispatcher) {
            //通知事件
            Map<String, Object> params = new HashMap<String, Object>(1);
            params.put("processNumber", key);
            new EventTriggerCmd("wf.AfterExportModelEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
        }
        // This is deferred to context close so the lifecycle export listener runs after the
        // command finishes, and its exceptions are logged instead of reaching the caller.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
            @Override
            public void closed(CommandContext commandContext) {
                try {
                    NodeLifecycleUtil.executeLifecycleExportListener(model);
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        });
    }

    protected DeployModel getDeployModel() {
        return new DeployModel();
    }

    protected long getResourceId(DynamicObject model) {
        return model.getLong("bpmnxmlid");
    }

    protected String getDeployFileName(DynamicObject model) {
        String key = model.getString("key");
        // Example: key "leave_apply" gives "leave_apply.process".
        return key + FILE_SUFFIX;
    }

    protected String getEntityNumber(DynamicObject model) {
        return model.getString("entrabill");
    }

    protected DynamicObject loadModel(Long id, DeployModel deploy) {

        DynamicObject[] models = BusinessDataReader.load(new Long[]{id}, EntityMetadataCache.getDataEntityType("wf_model"),
                Boolean.TRUE);
        if (models == null || models.length == 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("流程模型信息读取异常，ModelID：%s。", "GetDeployModelFileCmd_2", "bos-wf-engine", new Object[0]), id));
        }

        // The loaded row is added to deploy before it is returned, so it becomes part of the
        // exported file.
        DynamicObject model = models[0];
        deploy.getModels().add(model);

        return model;
    }

    protected void loadCategory(DeployModel deploy, DynamicObject model) {
        // 读取category信息
        Long categoryid = 0L;
        DynamicObject category = (DynamicObject) model.get("categoryid");
        if (category != null) {
            categoryid = category.getLong("id");
        }

        Long parentCategoryid = 0L;
        DynamicObject[] categories = BusinessDataReader.load(new Long[]{categoryid},
                EntityMetadataCache.getDataEntityType("wf_processcagetory"), Boolean.FALSE);
        if (categories != null && categories.length == 1) {
            deploy.getCategories().add(categories[0]);

            // Only a leaf category pulls in its parent, so deploy gets at most two categories; for
            // example, leaf 10 with parentid 3 exports 10 and then 3, while a non-leaf category is
            // exported alone.
            if (categories[0].getBoolean("isleaf")) {
                parentCategoryid = categories[0].getLong("parentid");
            }
        } else {
            // A failed load here only logs a warning, and the export continues without the
            // category.
            logger.warn("读取流程子类别信息异常");
        }

        // parentCategoryid stays 0 unless the first load found a leaf.
        if (WfUtils.isNotEmpty(parentCategoryid)) {
            categories = BusinessDataReader.load(new Long[]{parentCategoryid},
                    EntityMetadataCache.getDataEntityType("wf_processcagetory"), Boolean.FALSE);
            if (categories != null && categories.length == 1) {
                deploy.getCategories().add(categories[0]);
            } else {
                logger.warn("读取流程父类别信息异常");
            }
        }
    }

    private String loadResource(DeployModel deploy, Long bpmnxmlid) {
        // An empty string is returned, with a warning rather than an error, when the id is empty
        // or the row is missing, and the base-data scans then get no content.
        String data = "";
        if (WfUtils.isNotEmpty(bpmnxmlid)) {
            DynamicObject resource = BusinessDataReader.loadSingle(bpmnxmlid, EntityMetadataCache.getDataEntityType("wf_resource"),
                    Boolean.FALSE);
            if (resource != null) {
                data = resource.getString("data");
                deploy.getResources().add(resource);
            } else {
                logger.warn("读取流程资源信息异常");
            }
        } else {
            logger.warn("流程资源信息为空或缺少");
        }

        return data;
    }

    private void loadBillSubject(DeployModel deploy, DynamicObject model) {
        String entityNumber = getEntityNumber(model);

        // The bill subject is matched on the model's entrabill number, and nothing is added when
        // none matches.
        DynamicObject billSubject = BusinessDataServiceHelper.loadSingle("wf_billsubjectmodel",
                "id,billId,billName,billSubject,entityNumber,formKey,formKeyName,businessFieldMappingInfo,mobileformkey,mobileformkeyname",
                new QFilter[]{new QFilter("entityNumber", "=", entityNumber)});
        if (billSubject != null) {
            deploy.getBillSubject().add(billSubject);
        }
    }

    private void loadBaseDatasForModel(DeployModel deploy, String data) {

        // Each call scans the graph content for references of one kind and adds the matching
        // records to the given DeployModel list.
        ImportExportProcessUtil.loadBaseDataForModel("wf_role", data, true, null, deploy.getRoles());
        ImportExportProcessUtil.loadBaseDataForModel("wf_orgtype", data, true, null, deploy.getOrgType());
        ImportExportProcessUtil.loadBaseDataForModel("wf_keyauditor", data, true, null, deploy.getKeyAuditor());
        ImportExportProcessUtil.loadMobileBillSummaryForModel("bos_mobileformconfig", data, deploy.getMobileFormConfig());
        ImportExportProcessUtil.loadMobileBillSummaryForModel("wf_mbillsummary_cfg", data, deploy.getMobileBillSummaryCfg());
        // Comment groups are resolved from the ids returned by the audit comment load, so that
        // load must run first.
        Set<Long> auditCommentIds = ImportExportProcessUtil.loadCommonAuditCommentForModel("wf_commonauditcommenttree", data, deploy.getCommonAuditComment());
        ImportExportProcessUtil.loadAuditCommentGroupForSchemeOrModel("wf_auditcommentgroup", auditCommentIds, deploy.getAuditCommentGroup());
        ImportExportProcessUtil.loadBaseDataForModel("wf_expressionext", data, false, "mc_", deploy.getExpressionExtension());

    }

}
