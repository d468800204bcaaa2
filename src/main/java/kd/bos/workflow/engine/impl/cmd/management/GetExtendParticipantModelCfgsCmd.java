/*
 * Returns the participant model configurations that the participant model config manager reports
 * as extended, read within the caller's command context.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;

/**
 * 扩展的参与人模型配置。
 */
public class GetExtendParticipantModelCfgsCmd implements Command<List<ParticipantModelCfgEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public List<ParticipantModelCfgEntity> execute(CommandContext commandContext) {
        return commandContext.getParticipantModelCfgEntityManager().getExtendParticipantModelCfgs();
    }
}
