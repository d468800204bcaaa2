/*
 * Looks up the one participant model configuration whose number field equals the given number,
 * through the manager's single-row query.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;

/**
 * 按编码取参与人模型配置。
 */
public class GetParticipantModelCfgEntityByCfgNumberCmd implements Command<ParticipantModelCfgEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    public GetParticipantModelCfgEntityByCfgNumberCmd(String number) {
        this.number = number;
    }

    @Override
    public ParticipantModelCfgEntity execute(CommandContext commandContext) {
        // The two null arguments leave the remaining query options at their defaults and only the
        // number filter applies.
        return commandContext.getParticipantModelCfgEntityManager()
            .findOneByCondition(new QFilter[] { new QFilter("number", "=", number) }, null, null);
    }
}
