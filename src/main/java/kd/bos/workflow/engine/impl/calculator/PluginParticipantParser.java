/*
 * Resolves plugin participants by running the participant's configured external interface and
 * turning the list it returns into user ids.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/**
 * 插件参与人：由参与人配置的插件（外部接口）计算参与人
 */
public class PluginParticipantParser {

	private static final PluginParticipantParser INSTANCE = new PluginParticipantParser();

	protected PluginParticipantParser() {
	}

	public static PluginParticipantParser getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity participantModel) {
		// Only an AgentExecution scope is handed to the interface; any other scope is passed as
		// null.
		Object scope = variableScope instanceof AgentExecution ? variableScope : null;
		Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, participantModel.getValue(), scope,
				participantModel.getDynamicObject(), null);
		List<Long> userIds = new ArrayList<>();
		// A non-list result yields an empty list. Null items are skipped and the others are parsed
		// from their text, so 12 and "12" both give 12, while a non-numeric item throws
		// NumberFormatException.
		if (result instanceof List) {
			for (Object id : (List<Object>) result) {
				if (id != null) {
					userIds.add(Long.valueOf(String.valueOf(id)));
				}
			}
		}
		return userIds;
	}
}
