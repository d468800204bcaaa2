/*
 * Builds display names for participants by handing the users, variable scope, display format,
 * entity number and business key to ParticipantExpressionParsing. The result is a map keyed by
 * Long ids with localized names as values.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 参与人的显示名：按节点的显示设置（displayInfo）格式化各用户的名称。
 */
public class GetParticipantDisplayValue implements Command<Map<Long, ILocaleString>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The users and the variable scope are transient, so a serialized and restored command carries
     * them as null. Only the display format and the two strings survive serialization.
     */
    private transient DynamicObjectCollection users;
    private transient VariableScope variableScope;
    private ILocaleString displayInfo;
    private String entityNumber;
    private String businessKey;

    public GetParticipantDisplayValue(DynamicObjectCollection users, VariableScope variableScope,
        ILocaleString displayInfo, String entityNumber, String businessKey) {
        this.users = users;
        this.variableScope = variableScope;
        this.displayInfo = displayInfo;
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    @Override
    public Map<Long, ILocaleString> execute(CommandContext commandContext) {
        return ParticipantExpressionParsing.getParticipantExpressionParsing().getParticipantDisplayValue(users,
            variableScope, displayInfo, entityNumber, businessKey);
    }
}
