package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.cmd.AbstractBatchSettingPropertiesCmd;
import kd.bos.workflow.engine.management.batchsetting.task.AdvancedPropertyBatchSettingTask;

/**
 * 管理服务：流程属性的批量设置、批量设置数据（流程信息）的初始化、委托设置的保存与删除、动态表单映射、方案模型缓存。
 */
public class ManagementServiceImpl extends ServiceImpl implements ManagementService {

	private static final String DELEGATE_ENABLE = "1";
	private static final String DELEGATE_DISABLE = "0";

	public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void batchSettingAdvancedProperties(String stencilType, Map<Long, List<Long>> classifiedMap,
			List<BatchSettingProperty> properties, AdvancedPropertyBatchSettingTask task) {
		commandExecutor.execute(new AdvancedPropertiesBatchSettingCmd(stencilType, classifiedMap, properties, task));
	}

	@Override
	public List<Long> findToBeInitializedProcDefIds(boolean includeOngoing) {
		return commandExecutor.execute(commandContext -> {
			Set<Long> initialized = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("wf_processinfo", "procdefid", new QFilter[0])) {
				initialized.add(row.getLong("procdefid"));
			}
			Set<Long> ongoing = new HashSet<>();
			if (!includeOngoing) {
				for (DynamicObject row : QueryServiceHelper.query("wf_execution", "processdefinitionid",
						new QFilter[] { new QFilter("parentid", "=", 0L) })) {
					ongoing.add(row.getLong("processdefinitionid"));
				}
			}
			List<Long> result = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("wf_processdefinition", "id", new QFilter[0])) {
				Long id = row.getLong("id");
				if (!initialized.contains(id) && !ongoing.contains(id)) {
					result.add(id);
				}
			}
			return result;
		});
	}

	@Override
	public void initProcessInfoByProcDefId(Long procDefId, String language) {
		commandExecutor.execute(commandContext -> {
			for (DynamicConfigSchemeEntity scheme : commandContext.getDynamicConfigSchemeEntityManager()
					.getSchemesByProcDefId(procDefId, true)) {
				ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
				if (resource != null && WfUtils.isNotEmpty(resource.getData())) {
					commandContext.getProcessInfoEntityManager().deleteProcessInfoBySchemeId(scheme.getId());
					BatchSettingUtil.createProcessInfo(commandContext, scheme, resource.getData());
				}
			}
			return null;
		});
	}

	@Override
	public Map<String, Object> saveAndEnableDelegateSettings(List<DelegateSettingInfo> delegateSettings) {
		return commandExecutor.execute(commandContext -> {
			Map<String, Object> result = new HashMap<>();
			List<Map<String, Object>> details = new ArrayList<>();
			int failedCount = 0;
			for (DelegateSettingInfo info : delegateSettings) {
				Map<String, Object> detail = new HashMap<>();
				detail.put("assignorId", info.getAssignorId());
				detail.put("trusteeId", info.getTrusteeId());
				try {
					DelegateSettingEntity entity = saveDelegateSetting(commandContext, info);
					detail.put("id", entity.getId());
					detail.put("success", true);
				} catch (RuntimeException e) {
					failedCount++;
					detail.put("success", false);
					detail.put("message", e.getMessage());
				}
				details.add(detail);
			}
			result.put("failedCount", failedCount);
			result.put("details", details);
			return result;
		});
	}

	/**
	 * 新建或更新一条委托设置：委托人、受托人、有效期、委托的单据（为空时全部单据），按 enable 启用（缺省启用）
	 */
	private DelegateSettingEntity saveDelegateSetting(CommandContext commandContext, DelegateSettingInfo info) {
		if (info.getAssignorId() == null || info.getTrusteeId() == null) {
			throw new IllegalArgumentException("assignor and trustee are required");
		}
		if (info.getAssignorId().equals(info.getTrusteeId())) {
			throw new IllegalArgumentException("assignor can not delegate to himself");
		}
		boolean exists = info.getId() != null && commandContext.getDelegateSettingEntityManager().exist(info.getId());
		DelegateSettingEntity entity = exists ? commandContext.getDelegateSettingEntityManager().findById(info.getId())
				: commandContext.getDelegateSettingEntityManager().create();
		DynamicObject data = entity.getDynamicObject();
		data.set("assignorid", info.getAssignorId());
		data.set("trusteeid", info.getTrusteeId());
		data.set("starttime", info.getStartTime());
		data.set("endtime", info.getEndTime());
		data.set("entrabillid", info.getEntityNumbers());
		data.set("scope", WfUtils.isEmpty(info.getEntityNumbers()) ? "all" : "bill");
		data.set("status", Boolean.FALSE.equals(info.getEnable()) ? DELEGATE_DISABLE : DELEGATE_ENABLE);
		if (exists) {
			commandContext.getDelegateSettingEntityManager().update(entity);
		} else {
			commandContext.getDelegateSettingEntityManager().insert(entity);
		}
		return entity;
	}

	@Override
	public void deleteDelegateSettings(List<Long> delegateSettingIds) {
		if (delegateSettingIds == null || delegateSettingIds.isEmpty()) {
			return;
		}
		commandExecutor.execute(commandContext -> {
			commandContext.getDelegateSettingEntityManager()
					.deleteByFilters(new QFilter[] { new QFilter("id", "in", delegateSettingIds) });
			return null;
		});
	}

	@Override
	public List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(Set<String> entityNumbers) {
		List<DynamicFormMappingEntity> result = new ArrayList<>();
		if (entityNumbers == null || entityNumbers.isEmpty()) {
			return result;
		}
		QFilter[] filters = new QFilter[] { new QFilter("entitynumber", "in", entityNumbers),
				new QFilter("enable", "=", Boolean.TRUE) };
		for (DynamicObject row : BusinessDataServiceHelper.load("wf_dynamicformmapping",
				"id,entitynumber,enable,dynamicformnumber", filters)) {
			result.add(new DynamicFormMappingEntityImpl(row));
		}
		return result;
	}

	@Override
	public void removeBPMNModelCacheByScheme(Long schemeId) {
		ProcessDefinitionUtil.removeCachedModel(null, schemeId);
	}

	/**
	 * 高级属性的批量设置：classifiedMap 为（方案 → 流程定义），只改指定节点类型的节点
	 */
	private static class AdvancedPropertiesBatchSettingCmd extends AbstractBatchSettingPropertiesCmd {

		private final String stencilType;
		private final Map<Long, List<Long>> classifiedMap;
		private final List<BatchSettingProperty> properties;

		AdvancedPropertiesBatchSettingCmd(String stencilType, Map<Long, List<Long>> classifiedMap,
				List<BatchSettingProperty> properties, AdvancedPropertyBatchSettingTask task) {
			super(task);
			this.stencilType = stencilType;
			this.classifiedMap = classifiedMap;
			this.properties = properties;
		}

		@Override
		public <T> boolean isMatched(T node, ProcessInfoEntity info) {
			if (node instanceof JSONObject) {
				JSONObject stencil = ((JSONObject) node).getJSONObject("stencil");
				return stencil != null && stencilType.equals(stencil.getString("id"));
			}
			return true;
		}

		@Override
		public List<BatchSettingProperty> getBatchSettingProperties(String type) {
			return stencilType.equals(type) ? properties : new ArrayList<>();
		}

		@Override
		protected String getOperationName() {
			return "batchSettingAdvancedProperties";
		}

		@Override
		protected MultiLangEnumBridge getOperationNameBridge() {
			return new MultiLangEnumBridge("批量设置高级属性", "ManagementServiceImpl_1", "bos-wf-engine");
		}

		@Override
		protected List<ProcessInfoEntity> getProcessInfoEntities(CommandContext commandContext) {
			List<ProcessInfoEntity> infos = new ArrayList<>();
			if (classifiedMap == null || classifiedMap.isEmpty()) {
				return infos;
			}
			for (Map.Entry<Long, List<Long>> entry : classifiedMap.entrySet()) {
				QFilter filter = new QFilter("schemeid", "=", entry.getKey());
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					filter.and(new QFilter("procdefid", "in", entry.getValue()));
				}
				infos.addAll(commandContext.getProcessInfoEntityManager().findByQueryFilters(new QFilter[] { filter }));
			}
			return infos;
		}
	}
}
