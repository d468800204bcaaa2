/*
 * Computes participant user ids for a business key by handing the key, the variable scope and the
 * participant models to the participant calculator held by the engine configuration.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 按参与人模型计算参与人。
 */
public class GetUserIdsByCalculateCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    /**
     * Transient, so it is not serialized; a deserialized command carries a null scope, and the
     * scope is available only in the process that built the command.
     */
    private transient VariableScope variableScope;
    private List<ParticipantModelEntityImpl> participants;

    public GetUserIdsByCalculateCmd(String businessKey, VariableScope variableScope,
        List<ParticipantModelEntityImpl> participants) {
        this.businessKey = businessKey;
        this.variableScope = variableScope;
        this.participants = participants;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        return commandContext.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(businessKey,
            variableScope, participants);
    }
}
