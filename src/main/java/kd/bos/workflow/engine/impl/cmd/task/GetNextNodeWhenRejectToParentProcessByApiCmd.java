/*
 * Turns the raw candidates for rejecting a subprocess back into its parent process into plain maps
 * for an API caller. execute loads the parent execution by superExecutionId and runs
 * GetNextNodeWhenRejectToParentProcessCmd with the decision scene and variables.
 * handleResultsNotReady then copies each candidate map, putting handleNextNode's id/name/type map
 * in place of the nextNode and handleusers' list of user maps in place of the users. When that
 * list is non-empty and WfConfigurationUtil.isIgnoreNoThroughNode() is true, candidates are
 * narrowed to nodes found in the parent process instance's activity history.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetNextNodeWhenRejectToParentProcessByApiCmd implements Command<List<Map<String, Object>>>, Serializable {
	private static final long serialVersionUID = -1178638900223166555L;
	private final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Set once at construction; superExecutionId and decisionScene must both be non-empty for
	 * execute to load anything.
	 */
	private Long superExecutionId;
	private String decisionScene;
	private Map<String, Object> variables;

	public GetNextNodeWhenRejectToParentProcessByApiCmd(Long superExecutionId, String decisionScene, Map<String, Object> variables) {
		this.superExecutionId = superExecutionId;
		this.decisionScene = decisionScene;
		this.variables = variables;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> result = new ArrayList<>();
		// Either value being empty short-circuits to the empty list with only a debug log, and no
		// entity is loaded.
		if (!WfUtils.isEmpty(this.superExecutionId) && !WfUtils.isEmpty(this.decisionScene)) {
			ExecutionEntity superExecution = commandContext.getExecutionEntityManager().findById(this.superExecutionId);
			List<Map<String, Object>> resultNotReady = new GetNextNodeWhenRejectToParentProcessCmd(superExecution, this.decisionScene, this.variables).execute(commandContext);
			if (resultNotReady != null && !resultNotReady.isEmpty()) {
				result = this.handleResultsNotReady(resultNotReady);
				// Filtering runs only on a non-empty converted list with the configuration switch
				// on; otherwise the converted list is returned whole.
				if (!result.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()) {
					List<HistoricActivityInstanceEntity> entities = new GetHistoricActivityInstanceCmd(superExecution.getProcessInstanceId()).execute(commandContext);
					// Collects the activity id of each historic activity of the parent process
					// instance; repeated ids are kept, which does not change the contains check
					// below.
					List<String> activityIds = new ArrayList<>(10);
					Iterator<HistoricActivityInstanceEntity> entityIterator = entities.iterator();

					while (entityIterator.hasNext()) {
						HistoricActivityInstanceEntity entity = entityIterator.next();
						activityIds.add(entity.getActivityId());
					}

					// keep only nodes the parent process has already passed through
					if (!activityIds.isEmpty()) {
						// With no activity ids in the history, this is skipped and every candidate
						// is kept. Example: history ids [start, task1, sub1] and candidates whose
						// nextNode ids are task1 and task3 leave only the task1 candidate; a
						// candidate with a null nextNode or a nextNode map without an id is
						// dropped.
						result = result.stream().filter((map) -> {
							return map.get("nextNode") != null && activityIds.contains(((Map) map.get("nextNode")).get("id"));
						}).collect(Collectors.toList());
					}
				}

				return result;
			} else {
				this.logger.debug("没有查到可驳回节点结果");
				return result;
			}
		} else {
			this.logger.debug("没有superExecutionId或没有找到子流程实例中驳回至父流程的决策项");
			return result;
		}
	}

	/**
	 * A new map is built per candidate, so the source maps are not modified; list order is
	 * preserved.
	 */
	private List<Map<String, Object>> handleResultsNotReady(List<Map<String, Object>> resultNotReady) {
		List<Map<String, Object>> readyResults = new ArrayList<>(10);
		Iterator<Map<String, Object>> resultIterator = resultNotReady.iterator();

		while (resultIterator.hasNext()) {
			Map<String, Object> map = resultIterator.next();
			Map<String, Object> readyResult = new HashMap<>();
			readyResult.putAll(map);
			// These re-put values already copied by putAll; when the source lacks the key they add
			// it mapped to null.
			readyResult.put("isRejectToParentProcess", map.get("isRejectToParentProcess"));
			readyResult.put("parentProcessInstanceId", map.get("parentProcessInstanceId"));
			Object nextNode = map.get("nextNode");
			Object users = map.get("users");
			// A null nextNode is left as copied; otherwise the raw node object is replaced by the
			// map from handleNextNode.
			if (nextNode != null) {
				Map<String, Object> nextNodeMap = this.handleNextNode(nextNode);
				readyResult.put("nextNode", nextNodeMap);
			}

			// users is always overwritten, so anything that is not a non-empty
			// DynamicObjectCollection becomes an empty list here.
			List<Map<String, Object>> usersMap = this.handleusers(users, readyResult, map);
			readyResult.put("users", usersMap);
			readyResults.add(readyResult);
		}

		return readyResults;
	}

	private List<Map<String, Object>> handleusers(Object users, Map<String, Object> readyResult, Map<String, Object> map) {
		List<Map<String, Object>> usersMap = new ArrayList<>();
		if (!(users instanceof DynamicObjectCollection) || ((DynamicObjectCollection) users).isEmpty()) {
			return usersMap;
		} else {
			DynamicObject user;
			// The loop's update clause runs after each body: it writes the user's id as a key into
			// readyResult, with the value the source map held under that id, or null if none.
			for (Iterator<DynamicObject> userIterator = ((DynamicObjectCollection) users).iterator(); userIterator.hasNext(); readyResult.put(user.getString("id"), map.get(user.getString("id")))) {
				user = userIterator.next();
				Map<String, Object> userMap = new HashMap<>(4);
				userMap.put("id", user.getString("id"));
				userMap.put("name", user.getString("name"));
				userMap.put("picturefield", user.getString("picturefield"));
				usersMap.add(userMap);
			}

			return usersMap;
		}
	}

	/**
	 * className is always set; id, name and type are added only when nextNode is a FlowNode with a
	 * non-empty id, so any other object yields a map holding just className.
	 */
	private Map<String, Object> handleNextNode(Object nextNode) {
		Map<String, Object> nextNodeMap = new HashMap<>(4);
		String className = nextNode.getClass().getName();
		nextNodeMap.put("className", className);
		String id = "";
		String name = "";
		String type = "";
		if (nextNode instanceof FlowNode) {
			id = ((FlowNode) nextNode).getId();
			name = ((FlowNode) nextNode).getName();
			type = ((FlowNode) nextNode).getType();
		}

		if (WfUtils.isNotEmpty(id)) {
			nextNodeMap.put("id", id);
			nextNodeMap.put("name", name);
			nextNodeMap.put("type", type);
		}

		return nextNodeMap;
	}
}
