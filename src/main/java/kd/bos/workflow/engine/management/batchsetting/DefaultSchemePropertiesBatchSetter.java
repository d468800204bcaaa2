/*
 * Applies batch settings directly to a default scheme's full diagram JSON. The model object itself
 * serves as the Diagram node, so process-level settings write into its top-level properties. Each
 * childShapes entry is processed under the type read from its stencil id. After the Diagram
 * settings, an orgUnitId setting is also written to the process definition and process info
 * records. Logs compare the before and after strings as they are, without patching.
 */
package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;

import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

/**
 * 批量设置默认方案属性类
 */
public class DefaultSchemePropertiesBatchSetter extends AbstractPropertiesBatchSetter<JSONObject> {

	@Override
	public JSONObject getModelDataJSON(String data) {
		// Unlike the custom setter, there is no fallback for empty data here.
		return JSON.parseObject(data);
	}

	@Override
	public void updateProcessProperties(CommandContext commandContext, JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting) {
		// The model is passed as the node as well, which is why this setter's node type is
		// JSONObject.
		updateNodeProperties(model, model, info, "Diagram", batchSetting);
		
		//处理特殊属性
		handleSpecialProperties(commandContext, info, batchSetting.getBatchSettingProperties("Diagram"));
	}
	
	/**
	 * 处理特殊属性
	 * @param commandContext
	 * @param info 流程信息
	 * @param batchSettingProperties 批量设置属性
	 */
	private void handleSpecialProperties(CommandContext commandContext, ProcessInfoEntity info, List<BatchSettingProperty> batchSettingProperties) {
		// Nothing to do when no Diagram-level settings were supplied.
		if (batchSettingProperties == null || batchSettingProperties.isEmpty()) {
			return;
		}
		
		for (BatchSettingProperty property : batchSettingProperties) {
			if ("orgUnitId".equals(property.getProperty())) {
				//所属组织属性单独处理
				handleOrgUnitIdProperty(commandContext, info, property.getValue());
				// Only the first orgUnitId entry is applied; later duplicates are ignored.
				break;
			} 
		}
	}
	
	/**
	 * 处理组织属性
	 * @param commandContext
	 * @param info 流程信息
	 * @param value
	 */
	private void handleOrgUnitIdProperty(CommandContext commandContext, ProcessInfoEntity info, Object value) {
		// The value is parsed through its string form, so 12345 and "12345" both give 12345L.
		Long newOrgId = Long.valueOf(value.toString());
		ProcessDefinitionEntityManager procDefManager = commandContext.getProcessDefinitionEntityManager();
		ProcessInfoEntityManager processInfoManager = commandContext.getProcessInfoEntityManager();
		
		// The definition and the process info row are updated separately, so both carry the new
		// organization id.
		ProcessDefinitionEntity procDef = procDefManager.findById(info.getProcdefId());
		procDef.setOrgUnitId(newOrgId);
		procDefManager.update(procDef);
		
		ProcessInfoEntity processInfo = processInfoManager.findById(info.getId());
		processInfo.setOrgId(newOrgId);
		processInfoManager.update(processInfo);
	}

	@Override
	public void updateChildrenProperties(JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting) {
		JSONArray children = model.getJSONArray("childShapes");
		int size = children.size();
		JSONObject child = null;
		JSONObject stencil = null;
		for(int i = 0; i < size; i ++) {
			child = children.getJSONObject(i);
			stencil = child.getJSONObject("stencil");
			// The stencil id is passed on as the node type for this child.
			String type = stencil.getString("id");
			updateNodeProperties(model, child, info, type, batchSetting);
		}
	}
	
	@Override
	protected void updateNodeProperties(JSONObject model, JSONObject node, List<BatchSettingProperty> settings) {
		// Settings are written into the node's existing properties object in place.
		JSONObject properties = node.getJSONObject("properties");
		updatePropertySetting(settings, properties);
	}

	@Override
	protected List<ModelModifyLogEntity> getModelModifyLogEntities(CommandContext commandContext,
			IModelModifyLog modifyLog, String before, String after, String lang) {
		// before and after are full models here, so they are compared directly.
		return new CompareVersionDifferenceCmd(after, before, modifyLog, new HashSet<>(), lang).execute(commandContext);
	}	
}
