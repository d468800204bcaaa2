/*
 * Writes the rows of an exported scheme into the current database and reports the imported process
 * definition's id. Row groups are saved in a fixed order: deployments, resources, models,
 * definitions, start configurations, condition rules, participant configurations, then schemes.
 * Within each group, rows that already exist are overwritten only in cover mode. After saving, the
 * first definition's cached model is removed and, unless disabled or importing for migration, that
 * definition is validated.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByProceIdsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.validation.ValidationError;

/**
 * 导入方案文件：文件中的部署、资源、流程定义、启动配置、条件规则、参与人配置与方案写入；已存在的数据覆盖导入时更新，
 * 否则保留原数据。结果含流程定义主键（procDefId），需要校验时含校验结果（validateResults，JSON）。
 */
public class ImportSchemeCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized command has no scheme and returns an empty result.
     */
    private transient ExportScheme exportScheme;
    private boolean isCover;
    private boolean validate;
    private boolean isByMigration;

    /**
     * This form never counts as a migration import, so validation always runs after saving.
     */
    public ImportSchemeCmd(ExportScheme exportScheme, boolean isCover) {
        this.exportScheme = exportScheme;
        this.isCover = isCover;
        this.validate = true;
    }

    public ImportSchemeCmd(ExportScheme exportScheme, ImportSchemeParameter parameter, boolean isByMigration) {
        this.exportScheme = exportScheme;
        // A null parameter means no cover and validation on.
        this.isCover = parameter != null && ImportType.COVER == parameter.getImportType();
        this.validate = parameter == null || parameter.isValidate();
        this.isByMigration = isByMigration;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> ret = new HashMap<>(4);
        // With no scheme the result map is empty, with neither procDefId nor validateResults.
        if (exportScheme == null) {
            return ret;
        }
        save(exportScheme.getDeployments());
        save(exportScheme.getResources());
        save(exportScheme.getProcessModel());
        save(exportScheme.getProcessDefinitions());
        save(exportScheme.getProcessConfigs());
        save(exportScheme.getConditionalrules());
        save(exportScheme.getParticipantmodelcfgs());
        save(exportScheme.getSchemes());
        // Only the first definition's id is reported and validated, even if the scheme holds more.
        List<DynamicObject> defs = exportScheme.getProcessDefinitions();
        if (defs == null || defs.isEmpty()) {
            return ret;
        }
        Long procDefId = defs.get(0).getLong("id");
        ret.put("procDefId", procDefId);
        // The cached model is dropped so later reads of this definition load the rows just saved
        // instead of an older cached copy.
        ProcessDefinitionUtil.removeCachedModel(procDefId, null);
        if (validate && !isByMigration) {
            List<ValidationError> errors = new ValidateProcessByProceIdsCmd(Collections.singletonList(procDefId))
                .execute(commandContext);
            ret.put("validateResults", SerializationUtils.toJsonString(errors));
        }
        return ret;
    }

    /**
     * Saves one group in a single call. A row is kept when it has no primary key, when no row with
     * that key exists yet, or in cover mode. Example: rows A (new) and B (existing) save both when
     * covering and only A otherwise.
     */
    private void save(List<DynamicObject> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            boolean exists = row.getPkValue() != null
                && QueryServiceHelper.exists(row.getDataEntityType().getName(), row.getPkValue());
            if (!exists || isCover) {
                toSave.add(row);
            }
        }
        // If every row in the group already exists and cover is off, nothing is saved.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
