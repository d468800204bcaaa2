/*
 * Specializes the migration deploy-file command for process models: loaded records go into a
 * ModelDeployInfo, and the file comes from the DeployModel itself under fileName. No scheme ids
 * are passed, so no per-scheme data is built.
 */
package kd.bos.workflow.engine.impexp.cmd;

import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;

/**
 * @class 获取流程迁移部署文件命令
 */
public class GetProcMigrateModelDeployFileCmd extends AbstractGetProcMigrateDeployFileCmd<DeployModel> {

    private String fileName;

    public GetProcMigrateModelDeployFileCmd(DeployModel deploy, String modelJson, String fileName) {
        super(deploy, modelJson);
        this.fileName = fileName;
    }

    @Override
    protected DeployFile getDeployFile(DeployModel deploy) {
        return deploy.toDeployFile(fileName);
    }

    @Override
    protected AbstractDeployInfo<DeployModel> getDeployInfo(DeployModel deploy) {
        return new ModelDeployInfo(deploy);
    }
}
