/*
 * Specializes the migration deploy-file command for export schemes: records go into a
 * SchemeDeployInfo, and the ExportScheme converts itself using fileName. Only the four-argument
 * constructor supplies scheme ids, which makes execute add per-scheme reference data trimmed of
 * entries already in the main data.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.Set;

import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;

/**
 * @class 获取流程迁移部署文件命令
 */
public class GetProcMigrateSchemeDeployFileCmd extends AbstractGetProcMigrateDeployFileCmd<ExportScheme> {

    private String fileName;

    public GetProcMigrateSchemeDeployFileCmd(ExportScheme deploy, String modelJson, String fileName) {
        super(deploy, modelJson);
        this.fileName = fileName;
    }

    /**
     * A non-empty schemeIds set triggers one extra BPMN parse and record load per scheme.
     */
    public GetProcMigrateSchemeDeployFileCmd(ExportScheme deploy, String modelJson, String fileName, Set<Long> schemeIds) {
        super(deploy, modelJson, schemeIds);
        this.fileName = fileName;
    }


    @Override
    protected DeployFile getDeployFile(ExportScheme deploy) {
        return deploy.toDeployFile(fileName);
    }

    @Override
    protected AbstractDeployInfo<ExportScheme> getDeployInfo(ExportScheme deploy) {
        return new SchemeDeployInfo(deploy);
    }
}
