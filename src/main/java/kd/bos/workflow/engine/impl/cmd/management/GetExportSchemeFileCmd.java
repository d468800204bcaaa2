/*
 * Builds a scheme export file for one process definition. It gathers the definition, its
 * deployment and model, its start configurations, its schemes with their condition rules, and
 * every resource referenced by the definition or a scheme. If the config centre enables process
 * migration, the migration command builds the file from those rows plus the model JSON. Otherwise
 * the scheme writes the file itself.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impexp.cmd.GetProcMigrateSchemeDeployFileCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 导出流程定义的方案文件：流程定义及其部署、模型、资源、启动配置、方案与方案条件。
 * 配置中心启用流程迁移时，由迁移命令写出文件，并带上流程及各方案引用的基础资料。
 */
public class GetExportSchemeFileCmd implements Command<DeployFile>, Serializable {
    private static final long serialVersionUID = 1L;

    private long processDefinitionId;

    public GetExportSchemeFileCmd(long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        // A missing definition stops the export with an error instead of producing an empty file.
        DynamicObject def = BusinessDataServiceHelper.loadSingle(processDefinitionId, "wf_processdefinition");
        if (def == null) {
            throw new KDBizException(String.format("process definition %s not found", processDefinitionId));
        }
        ExportScheme scheme = new ExportScheme();
        scheme.getProcessDefinitions().add(def);
        // Sets keep each resource id once, so a resource shared by the definition and a scheme is
        // exported a single time.
        Set<Long> resourceIds = new HashSet<>();
        Set<Long> schemeIds = new HashSet<>();
        resourceIds.add(def.getLong("resourceid"));
        addById(scheme.getDeployments(), "wf_deployment", def.getLong("deploymentid"));
        addById(scheme.getProcessModel(), "wf_model", def.getLong("modelid"));
        QFilter byDef = new QFilter("procdefid", "=", processDefinitionId);
        // Start configurations and schemes are matched by the definition's id through the
        // procdefid field.
        for (DynamicObject config : BusinessDataServiceHelper.load("wf_processconfig", null, new QFilter[] { byDef })) {
            scheme.getProcessConfigs().add(config);
        }
        for (DynamicObject s : BusinessDataServiceHelper.load("wf_processdynamicconfig", null, new QFilter[] { byDef })) {
            scheme.getSchemes().add(s);
            schemeIds.add(s.getLong("id"));
            resourceIds.add(s.getLong("jsonresourceid"));
            // Each scheme adds its JSON resource and its condition rule. Zero or null ids are
            // dropped by addById.
            addById(scheme.getConditionalrules(), "wf_conditionalrule", s.getLong("conditionid"));
        }
        for (Long resourceId : resourceIds) {
            addById(scheme.getResources(), "wf_resource", resourceId);
        }
        // The file name joins key and version: key "leave" with version "3" gives
        // "leave_3.scheme".
        String fileName = String.format("%s_%s.scheme", def.getString("key"), def.getString("version"));
        // Only the exact string "true" enables migration. A missing value or any other text gives
        // the plain scheme file.
        if ("true".equals(WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ENABLE_PROCESS_MIGRATION))) {
            DynamicObject resource = BusinessDataServiceHelper.loadSingle(def.getLong("resourceid"), "wf_resource");
            String modelJson = resource == null ? null : resource.getString("data");
            return new GetProcMigrateSchemeDeployFileCmd(scheme, modelJson, fileName, schemeIds).execute(commandContext);
        }
        return scheme.toDeployFile(fileName);
    }

    /**
     * Loads one row of the given entity and adds it only when the id is set, non-zero and the row
     * exists, so absent references leave the list unchanged.
     */
    private static void addById(java.util.List<DynamicObject> list, String entity, Long id) {
        if (id != null && id != 0L) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
            if (obj != null) {
                list.add(obj);
            }
        }
    }
}
