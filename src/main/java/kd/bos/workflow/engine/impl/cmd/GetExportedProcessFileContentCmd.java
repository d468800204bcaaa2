/*
 * Reads the deploy file content used when exporting a process.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 导出流程的文件内容：流程定义（或模型）所属模型的部署文件。
 */
public class GetExportedProcessFileContentCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procId;

    public GetExportedProcessFileContentCmd(Long procId) {
        this.procId = procId;
    }

    /**
     * The id is first tried as a process definition id and replaced by that definition's model id.
     * If no definition exists, the id itself is taken as a model id. With no deploy file the
     * result is null.
     */
    @Override
    public String execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procId);
        Long modelId = def == null ? procId : def.getModelId();
        DeployFile file = new GetDeployModelFileCmd(modelId).execute(commandContext);
        return file == null ? null : file.getFileContent();
    }
}
