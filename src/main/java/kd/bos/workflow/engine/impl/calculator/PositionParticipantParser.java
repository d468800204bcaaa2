/*
 * Collects the users who hold the positions listed in the participant model's value, returning
 * each user id once.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * 岗位参与人：配置的岗位（逗号分隔的岗位编号）上的人员
 */
public class PositionParticipantParser {

	private static final PositionParticipantParser INSTANCE = new PositionParticipantParser();

	protected PositionParticipantParser() {
	}

	public static PositionParticipantParser getInstance() {
		return INSTANCE;
	}

	public List<Long> calcUserIds(VariableScope variableScope, DynamicObject participantModel, String entityNumber, String businessKey) {
		Set<Long> positionIds = new HashSet<>();
		String value = participantModel.getString("value");
		if (WfUtils.isNotEmpty(value)) {
			// Example: the value "101, ,102" gives positions 101 and 102. Blank parts are skipped,
			// and a non-numeric part throws NumberFormatException.
			for (String id : value.split(",")) {
				if (WfUtils.isNotEmpty(id.trim())) {
					positionIds.add(Long.valueOf(id.trim()));
				}
			}
		}
		Set<Long> userIds = new LinkedHashSet<>();
		// With no positions the user service is not called and the result is empty; users found
		// under several positions keep the order in which they were first seen.
		if (!positionIds.isEmpty()) {
			for (Set<DynamicObject> users : UserServiceHelper.getPeopleUnderPosition(positionIds).values()) {
				for (DynamicObject user : users) {
					userIds.add(user.getLong("id"));
				}
			}
		}
		return new ArrayList<>(userIds);
	}
}
