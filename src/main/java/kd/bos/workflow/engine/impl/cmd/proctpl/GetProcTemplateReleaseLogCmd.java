/*
 * Returns one release log of a process template: the log of the given version, or, when the
 * version is null, the latest release log that the release log manager reports for that template.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;

/**
 * 模板某个版本的发布记录；未给版本时为最近一次发布记录。
 */
public class GetProcTemplateReleaseLogCmd implements Command<ProcTemplateReleaseLogEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procTplId;
    private Integer version;

    public GetProcTemplateReleaseLogCmd(Long procTplId, Integer version) {
        this.procTplId = procTplId;
        this.version = version;
    }

    @Override
    public ProcTemplateReleaseLogEntity execute(CommandContext commandContext) {
        // Only a null version goes to the latest-release lookup. Any given number, zero included,
        // is matched exactly.
        if (version == null) {
            return commandContext.getProcTemplateReleaseLogEntityManager().getLatestReleaseLog(procTplId);
        }
        // Both filters must hold, so the result belongs to this template and this version only.
        return commandContext.getProcTemplateReleaseLogEntityManager().findOneByCondition(new QFilter[] {
            new QFilter("proctplid", "=", procTplId), new QFilter("version", "=", version) }, null, null);
    }
}
