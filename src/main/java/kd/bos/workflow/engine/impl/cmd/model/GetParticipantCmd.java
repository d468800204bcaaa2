/*
 * Loads a single participant model by its id through the participant model manager and returns
 * what findById returns, with no checks or conversion in between.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/**
 * 参与人模型。
 */
public class GetParticipantCmd implements Command<ParticipantModelEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public GetParticipantCmd(Long id) {
        this.id = id;
    }

    @Override
    public ParticipantModelEntity execute(CommandContext commandContext) {
        return commandContext.getParticipantModelEntityManager().findById(id);
    }
}
