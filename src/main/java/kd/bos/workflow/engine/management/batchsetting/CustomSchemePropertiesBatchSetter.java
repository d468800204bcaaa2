/*
 * Applies batch property settings to a custom scheme's model, which is a sparse JSON overlay
 * rather than a full diagram; an empty or absent data string starts from an empty object.
 * Process-level settings go through a Diagram-typed detail entity with id node_1 and land in the
 * model's top-level properties object. Each activity on the process info is matched to a
 * childShapes entry by resourceId, and a new entry flagged _inherit_ is appended when none
 * matches. Map and list values are tagged with _action_ clear-add, and condition values are copied
 * and marked independent before being stored.
 */
package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

/**
 * 批量设置自定义方案属性类
 */
public class CustomSchemePropertiesBatchSetter extends AbstractPropertiesBatchSetter<ProcessInfoDetailEntity> {

	@Override
	public JSONObject getModelDataJSON(String data) {
		JSONObject model = null;
		// An empty or null string yields a fresh empty object, so later steps can add properties
		// and childShapes to it.
		if (WfUtils.isNotEmpty(data)) {
			model = JSON.parseObject(data);
		} else {
			model = new JSONObject();
		}
		
		return model;
	}

	@Override
	public void updateProcessProperties(CommandContext commandContext, JSONObject model, ProcessInfoEntity info,
			IBatchSettingProperties batchSetting) {
		// Typing this entity as Diagram is what sends the settings into the top-level properties
		// object in the three-argument updateNodeProperties below.
		ProcessInfoDetailEntity activity = new ProcessInfoDetailEntityImpl();
		activity.setActivityId("node_1");
		activity.setActivityType("Diagram");
		updateNodeProperties(model, activity, info, activity.getActivityType(), batchSetting);
	}

	@Override
	public void updateChildrenProperties(JSONObject model, ProcessInfoEntity info,
			IBatchSettingProperties batchSetting) {
		// This list may already hold the subprocess activities that
		// AbstractBatchSettingPropertiesCmd appended to the info before this call.
		List<ProcessInfoDetailEntity> activities = info.getActivities();
		for(ProcessInfoDetailEntity activity : activities) {
			updateNodeProperties(model, activity, info, activity.getActivityType(), batchSetting);
		}
	}
	
	@Override
	protected void updateNodeProperties(JSONObject model, ProcessInfoDetailEntity node,
			List<BatchSettingProperty> settings) {
		JSONObject properties = null;
		if("Diagram".equals(node.getActivityType())) {
			//全局属性
			properties = model.getJSONObject("properties");
			if(properties == null) {
				properties = new JSONObject();
				model.put("properties", properties);
			}
		} else {
			properties = getNodeProperties(model, node);
		}
		
		updatePropertySetting(settings, properties);
	}
	
	@Override
	protected void updateProperty(JSONObject properties, String prop, Object value) {
		// Condition values are tested first because they are Maps too (updateConditionRule casts
		// them), and would otherwise take the clear-add path.
		if(BatchSettingUtil.isConditionProperty(value)) {
			updateConditionRule(properties, prop, value);
		} else if(value instanceof Map) {
			updateMapProperty(properties, prop, value);
		} else if(value instanceof List) {
			updateListProperty(properties, prop, value);
		} else {
			super.updateProperty(properties, prop, value);
		}
	}
	
	private void updateConditionRule(JSONObject properties, String prop, Object value) {
		// The condition is copied into a new HashMap before marking, so markAsIndependent works on
		// the copy rather than on the caller's map.
		Map<String, Object> condition = new HashMap<>((Map)value);
		BpmnDiffUtil.markAsIndependent(condition);
		super.updateProperty(properties, prop, condition);
	}
	
	private void updateMapProperty(JSONObject properties, String prop, Object value) {
		Map<String, Object> map = (Map)value;
		// An empty map is not stored at all, so any existing value of the property stays
		// unchanged.
		if(map.isEmpty()) {
			return;
		}
		
		//自定义方案根据action标识处理该参数
		map.put("_action_", "clear-add");
		super.updateProperty(properties, prop, map);
	}
	
	private void updateListProperty(JSONObject properties, String prop, Object value) {
		List<Object> items = (List)value;
		if(items.isEmpty()) {
			return;
		}
		
		// Only Map items receive the clear-add flag; other items are stored as they are.
		for(Object item : items) {
			if(item instanceof Map) {
				//自定义方案根据action标识处理该参数
				Map<String, Object> map = (Map)item;
				map.put("_action_", "clear-add");
			}
		}
		super.updateProperty(properties, prop, items);
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject getNodeProperties(JSONObject model, ProcessInfoDetailEntity node) {		
		JSONArray childShapes = model.getJSONArray("childShapes");
		if(childShapes == null) {
			childShapes = new JSONArray();
			model.put("childShapes", childShapes);
			return createAndAddChild(childShapes, node.getActivityId());
		}
		
		JSONObject child = null;
		int size = childShapes.size();
		// The first entry whose resourceId equals the activity id wins, and its existing
		// properties object is returned for in-place edits.
		for(int i = 0; i < size; i ++) {
			child = childShapes.getJSONObject(i);
			String resourceId = child.getString("resourceId");
			if(resourceId.equals(node.getActivityId())) {
				return child.getJSONObject("properties");
			}
		}
		
		return createAndAddChild(childShapes, node.getActivityId());
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject createAndAddChild(JSONArray childShapes, String resourceId) {
		JSONObject child = new JSONObject();
		// The returned properties object is the one attached to the new child, so writes to it
		// reach the model.
		child.put("_inherit_", true);
		child.put("resourceId", resourceId);
		
		JSONObject properties = new JSONObject();
		child.put("properties", properties);
		childShapes.add(child);
		return properties;
	}

	@Override
	protected List<ModelModifyLogEntity> getModelModifyLogEntities(CommandContext commandContext,
			IModelModifyLog modifyLog, String before, String after, String lang) {
		// before and after are patches against the parent scheme's resource data; an empty before
		// makes the unpatched parent data the baseline for comparison.
		Long resId = commandContext.getDynamicConfigSchemeEntityManager().getParentSchemeResourceId(modifyLog.getSchemeId());
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(resId, "data");
		String data = resource.getData();
		String beforeData = WfUtils.isNotEmpty(before) ? String.valueOf(BpmnDiffUtil.applyPatch(data, before)) : data;
		String afterData = String.valueOf(BpmnDiffUtil.applyPatch(data, after));
		return new CompareVersionDifferenceCmd(afterData, beforeData, modifyLog, new HashSet<>(), lang).execute(commandContext);
	}	
}
