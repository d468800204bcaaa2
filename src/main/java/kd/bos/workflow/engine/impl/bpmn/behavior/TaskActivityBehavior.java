/*
 * Gives task activity behaviors two kinds of helper. One resolves a property value, or a list of
 * values, from an optional JSON override node that takes precedence over the model value. The
 * other switches the current request context to a service executor. replaceServiceExecutor parses
 * the AutoTask's executor option, keeps only enabled users through checkUserValid, and hands the
 * first remaining id to replaceUserId, which rebuilds the request context as that user.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;

public class TaskActivityBehavior extends AbstractBpmnActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * A key present in the node wins over originalValue: JSON null yields null and any other node
	 * yields its text, so the number 5 becomes "5". A missing node or key keeps originalValue.
	 */
	protected String getActiveValue(String originalValue, String propertyName, ObjectNode taskElementProperties) {
		String activeValue = originalValue;
		if (taskElementProperties != null) {
			JsonNode overrideValueNode = taskElementProperties.get(propertyName);
			if (overrideValueNode != null) {
				if (overrideValueNode.isNull()) {
					activeValue = null;
				} else {
					activeValue = overrideValueNode.asText();
				}
			}
		}
		return activeValue;
	}

	/**
	 * A null, non-array or empty-array override yields null rather than an empty list. Array
	 * elements are converted to text, so ["a",1] becomes ["a","1"]. A missing key keeps
	 * originalValues.
	 */
	protected List<String> getActiveValueList(List<String> originalValues, String propertyName, ObjectNode taskElementProperties) {
		List<String> activeValues = originalValues;
		if (taskElementProperties != null) {

			JsonNode overrideValuesNode = taskElementProperties.get(propertyName);
			if (overrideValuesNode != null) {
				if (overrideValuesNode.isNull() || !overrideValuesNode.isArray() || overrideValuesNode.size() == 0) {
					activeValues = null;
				} else {
					activeValues = new ArrayList<String>();
					for (JsonNode valueNode : overrideValuesNode) {
						activeValues.add(valueNode.asText());
					}
				}
			}
		}
		return activeValues;
	}
	/**
	 * 服务任务执行人分配逻辑
	 */
	protected void replaceServiceExecutor(DelegateExecution execution,AutoTask autoTask) {
		String executorJson = autoTask.getServiceExecutor();
		List<Long> executors = new ArrayList<Long>();
		// With no executor configured, the request context is left as it is.
		if(WfUtils.isEmpty(executorJson)) return ;
		try {
			// If parsing fails the error is logged and executors stays empty, so the method
			// returns below without changing the user.
			executors = FilterDimemsionsUtils.parseOptionData(executorJson, execution.getBusinessKey(),
					execution.getEntityNumber(), execution);
		} catch (Exception e) {
			logger.error(String.format("服务执行人解析失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
		}
		executors = checkUserValid(executors);
		if(CollectionUtil.isEmpty(executors)) return;
		// Only the first id is used. Its order follows the iteration of the map rebuilt in
		// checkUserValid, not the parsed order.
		Long executor = executors.get(0);
		if (WfUtils.isEmpty(executor))return;
		replaceUserId(executor);

	}
	//用户有效性、可用性校验

	private List<Long> checkUserValid(List<Long> executors){
		// Loads users from bos_user whose id is in the list and whose enable flag is true, using
		// the cache. Unknown or disabled ids are dropped, and an empty input is returned as is.
		if(CollectionUtil.isEmpty(executors)) return executors;
		QFilter filterUser = new QFilter("id", "in", executors);
		QFilter filterEnable = new QFilter("enable", "=", true);
		QFilter filterUsers[] = new QFilter[] { filterUser, filterEnable };
		String selectFileds = "id,enable";
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
		executors = new ArrayList<>();
		for(Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
			DynamicObject userObject = userEntry.getValue();
			if(userObject != null){
				executors.add(userObject.getLong("id"));
			}
		}
		return executors;
	}

	//修改requestContext上下文的数据
	private void replaceUserId(Long userId) {
		// Copies the current request context into a map, sets userId as a string, and sets
		// userName when user info is found. It then wraps the map under "_requestContext_" and
		// restores it from JSON, so later code sees this user. If the lookup returns null, the old
		// userName stays.
		Map<String , Object> payload = new HashMap<>();
		RequestContext requestContext = RequestContext.get();
		Map<String, Object> context = WfUtils.dumpRequestContext(requestContext);
		context.put("userId",String.valueOf(userId));
		Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
		if (userInfoByID != null) {
			context.put("userName",userInfoByID.get("name"));
		}
		payload.put("_requestContext_", context);
		JSONObject json = new JSONObject(payload);
		WfUtils.restoreRequestContext(json.toString());
	}

}
