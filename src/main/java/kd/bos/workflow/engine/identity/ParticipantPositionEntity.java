/*
 * An immutable value of one participant's position and department under a given source. All four
 * parts are fixed at construction and may be null, since the constructor does not check them.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 参与人在解析出他的来源（角色、关系）下的职位与部门
 */
public class ParticipantPositionEntity {

	private final Long userId;
	private final ILocaleString userPosition;
	private final String source;
	private final ILocaleString dpt;

	public ParticipantPositionEntity(Long userId, ILocaleString userPosition, String source, ILocaleString dpt) {
		this.userId = userId;
		this.userPosition = userPosition;
		this.source = source;
		this.dpt = dpt;
	}

	public Long getUserId() {
		return userId;
	}

	public ILocaleString getUserPosition() {
		return userPosition;
	}

	public String getSource() {
		return source;
	}

	public ILocaleString getDpt() {
		return dpt;
	}
}
