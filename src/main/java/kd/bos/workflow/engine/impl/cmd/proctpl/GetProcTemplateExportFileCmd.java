/*
 * Builds the template's preset files through GetPreSetProcFileCmd for "zh_CN" only and returns the
 * entry stored under "main".
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.Collections;

import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 导出流程模板的文件（主资源，中文）。
 */
public class GetProcTemplateExportFileCmd implements Command<DeployFile>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procTplId;

    public GetProcTemplateExportFileCmd(Long procTplId) {
        this.procTplId = procTplId;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        // The null and true arguments are passed to GetPreSetProcFileCmd as is; whatever the
        // result holds under "main", null included, is returned.
        return new GetPreSetProcFileCmd(procTplId, null, true, Collections.singletonList("zh_CN"))
            .execute(commandContext).get("main");
    }
}
