/*
 * Mutable result of a batch update of tasks and participants. It holds a success flag, a message,
 * operation results, and separate keyed result maps for plugins and for scripts.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 批量更新任务信息与参与人的结果
 */
public class TaskAndParticipantBatchUpdateResult {

	/**
	 * Defaults to false until a caller sets it.
	 */
	private boolean updateSuccess;
	private String message;
	/**
	 * The list starts empty, so results can be added in place.
	 */
	private List<OperationResult> operationResults = new ArrayList<>();
	/**
	 * Both result maps start empty. Their setters replace the instance.
	 */
	private Map<String, Object> pluginResults = new HashMap<>();
	private Map<String, Object> scriptResults = new HashMap<>();

	public boolean isUpdateSuccess() {
		return updateSuccess;
	}

	public void setUpdateSuccess(boolean updateSuccess) {
		this.updateSuccess = updateSuccess;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<OperationResult> getOperationResults() {
		return operationResults;
	}

	public void setOperationResults(List<OperationResult> operationResults) {
		this.operationResults = operationResults;
	}

	public Map<String, Object> getPluginResults() {
		return pluginResults;
	}

	public void setPluginResults(Map<String, Object> pluginResults) {
		this.pluginResults = pluginResults;
	}

	public Map<String, Object> getScriptResults() {
		return scriptResults;
	}

	public void setScriptResults(Map<String, Object> scriptResults) {
		this.scriptResults = scriptResults;
	}

}
