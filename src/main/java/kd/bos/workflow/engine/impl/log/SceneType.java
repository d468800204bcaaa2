/*
 * Names the scene a parse log was made in; each constant carries a string code.
 */
package kd.bos.workflow.engine.impl.log;

/**
 * 解析日志的场景
 */
public enum SceneType {
	/** 任务参与人解析 */
	TASKPARTICIPANTPARSE("taskParticipantParse");

	private final String type;

	SceneType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
