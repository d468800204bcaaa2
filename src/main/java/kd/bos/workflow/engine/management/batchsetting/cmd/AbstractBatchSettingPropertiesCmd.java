/*
 * Applies one batch property change to a set of workflow process records, rewriting each record's
 * stored model JSON and then clearing the scheme caches so later reads see the change. execute
 * loads the records from the subclass, prefetches their resources and the sub-process nodes of
 * custom-scheme records, then runs updateProperties on each one. For each record, updateProperties
 * edits the model through a setter chosen by scheme type, saves it, records base data references
 * and writes logs. Progress is reported to the shared task after every record and every cleared
 * scheme, and feedbackResult is called last.
 */
package kd.bos.workflow.engine.management.batchsetting.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.IBatchSettingProperties;
import kd.bos.workflow.engine.management.batchsetting.IPropertiesBatchSetter;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * Template command whose subclasses supply the records, the operation name and its localized
 * bridge. The scheme-specific setters receive this instance as the IBatchSettingProperties
 * callback.
 */
public abstract class AbstractBatchSettingPropertiesCmd implements IBatchSettingProperties, Command<Void> {

	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Language code taken from the task. It localizes the progress messages and log text and is
	 * the key under which localized model content is read and written.
	 */
	private String lang;
	protected AbstractBatchSettingTask task;
	
	/**
	 * The task must not be null, since its language is read here and it receives every progress
	 * update.
	 */
	public AbstractBatchSettingPropertiesCmd(AbstractBatchSettingTask task) {
		this.task = task;
		lang = task.getLang();
	}
	
	/**
	 * Makes two passes: a classification pass that collects ids for bulk queries, then an update
	 * pass that works on those prefetched maps, followed by cache clearing.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		List<ProcessInfoEntity> infos = getProcessInfoEntities(commandContext);
		// size is the progress denominator. With no records the update loop never runs, so it is
		// never divided by.
		int size = infos.size();
		// Sets keep each scheme id once even when several records share a scheme. The info-id and
		// resource-id lists keep one entry per record.
		Set<Long> defaultSchemeIds = new HashSet<>(size);
		Set<Long> customSchemeIds = new HashSet<>(size);
		List<Long> customSchemeInfoIds = new ArrayList<>(size);
		List<Long> resIds = new ArrayList<>(size);
		for(ProcessInfoEntity info : infos) {
			resIds.add(info.getResourceId());
			// Only records whose scheme type is exactly "custom" count as custom. Any other value,
			// null included, is handled as the default scheme.
			if ("custom".equals(info.getSchemeType())) {
				customSchemeInfoIds.add(info.getId());
				customSchemeIds.add(info.getSchemeId());
			} else {
				defaultSchemeIds.add(info.getSchemeId());
			}
		}
		
		//查询自定义方案流程的子流程节点信息
		Map<Long, List<ProcessInfoDetailEntity>> activitiesMap = findCustomSchemeActivities(commandContext, customSchemeInfoIds);

		Map<Long, ResourceEntity> resMap = findResources(commandContext, resIds);
		int count = 0;
		int progress = 0;
		LocaleString tipTplLocalStrinfg = ResManager.getLocaleString("更新流程属性 %1$s / %2$s", "AbstractBatchSettingPropertiesCmd_1", "bos-wf-engine");
		String tipTpl = tipTplLocalStrinfg.get(lang);
		String description = null;
		for(ProcessInfoEntity info : infos) {
			updateProperties(commandContext, info, resMap, activitiesMap);
			
			count ++;
			// Integer percentage; for example, with size 3 the values are 33, 66 and 100.
			progress = 100 * count / size;
			description = String.format(tipTpl, count, size);
			task.updateProgress(progress, description);
		}
		
		//清理流程的方案缓存信息，否则更新还是旧的
		clearSchemeCache(commandContext, defaultSchemeIds, customSchemeIds);
		
		// Called only after every record has been updated and the caches cleared.
		task.feedbackResult();
		return null;
	}
	
	/**
	 * 查询自定义方案下流程的子流程节点信息
	 * @param commandContext
	 * @param customSchemeInfoIds 自定义方案流程信息主键集合
	 * @return Map<Long, List<ProcessInfoDetailEntity>> key: 流程信息主键
	 */
	private Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(CommandContext commandContext, List<Long> customSchemeInfoIds) {
		// Skips the query when there are no custom-scheme records; callers then get an empty map
		// and look-ups return null.
		if (customSchemeInfoIds.isEmpty()) {
			return new HashMap<>();
		}
		return commandContext.getProcessInfoEntityManager().findCustomSchemeActivities(customSchemeInfoIds);
	}

	/**
	 * 清除方案的缓存信息。
	 * @param commandContext
	 * @param defaultSchemeIds 默认方案主键集合
	 * @param customSchemeIds 自定义方案主键集合
	 */
	private void clearSchemeCache(CommandContext commandContext, Set<Long> defaultSchemeIds, Set<Long> customSchemeIds) {
		DynamicConfigSchemeEntityManager schemeEntityManager = commandContext.getDynamicConfigSchemeEntityManager();
		// Finds the schemes whose parent is one of the default schemes, so that derived schemes
		// are cleared as well. Their ids are added into the caller's customSchemeIds set.
		QFilter[] filters = new QFilter[] {new QFilter("parentschemeid", "in", defaultSchemeIds)};
		List<DynamicConfigSchemeEntity> entities = schemeEntityManager.findByQueryFilters(filters, "id", null);
		if (entities != null && !entities.isEmpty()) {
			for (DynamicConfigSchemeEntity entity : entities) {
				customSchemeIds.add(entity.getId());
			}
		}
		// Default and custom ids are concatenated, and the combined count becomes the denominator
		// for the cache-clearing progress.
		List<Long> schemeIds = new ArrayList<>(defaultSchemeIds.size() + customSchemeIds.size());
		schemeIds.addAll(defaultSchemeIds);
		schemeIds.addAll(customSchemeIds);
		
		// Loads only the fields the cache disposal calls are given.
		String fields = String.format("%s,%s,%s,%s", "id", "number", "isdefault", "processdefinitionid");
		List<DynamicConfigSchemeEntity> schemes = schemeEntityManager.findSchemesByIds(fields, schemeIds);
		
		int count = 0;
		int progress = 0;
		int size = schemeIds.size();
		BpmnModel model = null;
		LocaleString tipTplLocalStrinfg = ResManager.getLocaleString("清除方案缓存 %1$s / %2$s", "AbstractBatchSettingPropertiesCmd_2", "bos-wf-engine");
		String tipTpl = tipTplLocalStrinfg.get(lang);
		String description = null;
		for(DynamicConfigSchemeEntity scheme : schemes) {
			// Order matters: the scheme cache is disposed first, so the model is then rebuilt from
			// current data and passed to the operation cache disposal.
			DynamicSchemeUtil.disposeCache(commandContext, scheme);
			model = new GetConfigSchemeBpmnModelCmd(scheme.getId()).execute(commandContext);
			DynamicSchemeUtil.disposeOperationCache(commandContext, scheme, model);
			
			count ++;
			progress = 100 * count / size;
			description = String.format(tipTpl, count, size);
			task.updateProgress(progress, description);
		}
	}

	/**
	 * 查询流程关联的资源对象
	 * @param commandContext
	 * @param resIds
	 * @return Map<Long, ResourceEntity> key: 资源ID，value: 资源
	 */
	private Map<Long, ResourceEntity> findResources(CommandContext commandContext, List<Long> resIds) {
		// Keyed by resource id, so records that share a resource map to one entity.
		Map<Long, ResourceEntity> resMap = new HashMap<>(resIds.size());
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		EntityQueryBuilder<ResourceEntity> resQueryBuilder = resourceManager.createQueryBuilder();
		resQueryBuilder.addFilter("id", "in", resIds);
		List<ResourceEntity> resources = resourceManager.findByQueryBuilder(resQueryBuilder);
		for(ResourceEntity resource : resources) {
			resMap.put(resource.getId(), resource);
		}
		return resMap;
	}
	
	/**
	 * 更新流程的属性，并记录日志
	 */
	private void updateProperties(CommandContext commandContext, ProcessInfoEntity info, 
			Map<Long, ResourceEntity> resMap, Map<Long, List<ProcessInfoDetailEntity>> activitiesMap) {
		ResourceEntity resource = resMap.get(info.getResourceId());
		// Keeps the original data string, because updateResource overwrites the resource data and
		// the logs compare old with new.
		String data = resource.getData();
		IPropertiesBatchSetter batchSetter = BatchSettingUtil.getPropertiesBatchSetter(info.getSchemeType());
		// The parsed model is edited in place by the setter calls below and then serialized back.
		JSONObject model = batchSetter.getModelDataJSON(data);

		List<ProcessInfoDetailEntity> customSchemeActivities = activitiesMap.get(info.getId());
		// Appends the custom scheme's sub-process nodes to the record's activities so the
		// child-property setters also reach them.
		if (customSchemeActivities != null && !customSchemeActivities.isEmpty()) {
			//自定义方案的子流程节点加入流程信息
			info.getActivities().addAll(customSchemeActivities);
		}
		// Order: edit the model, persist it, derive base data references from the newly stored
		// data, then log old against new.
		batchSettingModelProperties(commandContext, batchSetter, info, model);
		updateResource(commandContext, resource, model, info.getProcdefId());
		recordBaseDataRef(commandContext, info, resource.getData());
		recordLogs(commandContext, batchSetter, info, resource, data);
	}
	
	/**
	 * 记录基础资料引用
	 * 
	 * @param commandContext 命令容器
	 * @param info 流程信息
	 * @param data 数据
	 */
	private void recordBaseDataRef(CommandContext commandContext, ProcessInfoEntity info, String data) {
		String modelJson = data;
		// For custom schemes the references come from the scheme's own model JSON rather than the
		// resource data.
		if("custom".equals(info.getSchemeType())) {
			modelJson = new GetConfigSchemeBpmnJsonStringCmd(info.getSchemeId(), null).execute(commandContext);
		}
		BpmnModelUtil.recordBaseDataRef(modelJson, info.getProcdefId(), info.getSchemeId());
	}
	
	/**
	 * 更新元数据
	 * 
	 * @param commandContext
	 * @param resource 资源实体
	 * @param model 模型
	 * @param procDefId 流程定义主键
	 */
	private void updateResource(CommandContext commandContext, ResourceEntity resource, JSONObject model, Long procDefId) {
		// WriteMapNullValue keeps keys whose value is null in the stored JSON.
		resource.setData(JSONObject.toJSONString(model, SerializerFeature.WriteMapNullValue));
		ILocaleString content = resource.getContent();
		// Without localized content only the data needs saving.
		if(content == null) {
			commandContext.getResourceEntityManager().update(resource);
			return;
		}
		
		String procName = null;
		String procNumber = null;
		Map<String, Object> multiData = null;
		ProcessDefinitionEntity procdefEntity = null;		
		JSONObject properties = model.getJSONObject("properties");
		// Name and number come from the model when both are present; otherwise they come from the
		// process definition record.
		if(isPropertiesHasRequiredProps(properties)) {
			procName = properties.getString("name");
			procNumber = properties.getString("process_id");
		} else {
			procdefEntity = getProcessDefinitionEntity(commandContext, procDefId);
			procName = procdefEntity.getName().getLocaleValue();
			procNumber = procdefEntity.getKey();
		}
				
		String dataStr = content.get(lang);
		// Existing content for this language is reused, so only its "data" entry is replaced
		// below.
		if(WfUtils.isNotEmpty(dataStr)) {
			//多语言数据存在，复用原来的数据
			multiData = JSON.parseObject(dataStr);
		} else {
			//多语言数据不存在，这里认为是新增的
			procdefEntity = procdefEntity != null ? procdefEntity : getProcessDefinitionEntity(commandContext, procDefId);			
			// New language content is stamped with the version after the definition's current one.
			String version = VersionUtils.getNextVersion(procdefEntity.getVersion());
			multiData = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(resource.getId(), procName, procdefEntity.getModelId(), version, lang);
		}
		// Terms are extracted from the edited model, so the localized text matches the new
		// properties.
		Map<String, Object> terms = ExtractMultiLanguageWordsUtil.getExtractedMultiLangTerms(model, procNumber);				
		multiData.put("data", terms);		
		
		content.put(lang, JSONObject.toJSONString(multiData));
		commandContext.getResourceEntityManager().update(resource);
	}
	
	/**
	 * 判断properties对象里面是否包含参数名称和标识这些流程基本信息
	 * 
	 * @param properties
	 * @return true 包含，false：不包含
	 */
	private boolean isPropertiesHasRequiredProps(JSONObject properties) {
		// True only when properties exists and both name and process_id are non-null strings.
		return properties != null && properties.getString("name") != null 
				&& properties.getString("process_id") != null;
	}

	/**
	 * 获取流程定义实体
	 * 
	 * @param commandContext 命令容器
	 * @param id 主键
	 * @return 流程定义实体
	 */
	private ProcessDefinitionEntity getProcessDefinitionEntity(CommandContext commandContext, Long id) {
		// Loads only the fields updateResource reads: model id, version, name and key.
		return commandContext.getProcessDefinitionEntityManager().findById(id, "modelid,version,name,key");
	}
	
	/**
	 * 批量设置模型的属性
	 * 
	 * @param commandContext 命令容器
	 * @param batchSetter 批量设置类（隔离不同方案的批量设置属性处理方式）
	 * @param info 流程信息
	 * @param model 模型
	 */
	protected void batchSettingModelProperties(CommandContext commandContext, IPropertiesBatchSetter batchSetter, 
			ProcessInfoEntity info, JSONObject model) {
		// Process-level properties are set before the child elements.
		updateProcessProperties(commandContext, batchSetter, model, info);
		updateChildrenProperties(batchSetter, model, info);
	}

	/**
	 * 批量设置流程级别的属性
	 * 
	 * @param commandContext
	 * @param batchSetter 批量设置类（隔离不同方案的批量设置属性处理方式）
	 * @param model 模型
	 * @param info 流程信息
	 */
	protected void updateProcessProperties(CommandContext commandContext, IPropertiesBatchSetter batchSetter, 
			JSONObject model, ProcessInfoEntity info) {
		// Passes this command so the setter can query the subclass for the property values to
		// apply.
		batchSetter.updateProcessProperties(commandContext, model, info, this);
	}

	/**
	 * 批量设置子项的属性
	 * 
	 * @param batchSetter 批量设置类（隔离不同方案的批量设置属性处理方式）
	 * @param model 模型
	 * @param info 流程信息
	 */
	protected void updateChildrenProperties(IPropertiesBatchSetter batchSetter, JSONObject model, ProcessInfoEntity info) {
		batchSetter.updateChildrenProperties(model, info, this);
	}

	/**
	 * 记录日志
	 * 
	 * @param commandContext
	 * @param batchSetter 批量设置类（隔离不同方案的批量设置属性处理方式）
	 * @param info 流程信息
	 * @param resource 资源实体
	 * @param data 原始数据
	 */
	private void recordLogs(CommandContext commandContext, IPropertiesBatchSetter batchSetter, ProcessInfoEntity info, 
			ResourceEntity resource, String data) {
		// The setter receives the original data and the rewritten resource data to record what
		// changed.
		batchSetter.recordBatchSettingLogs(commandContext, info, data, resource.getData(), lang);
		// The operation log entry names the process definition id and scheme id of each changed
		// record.
		WfUtils.addOpLog("wf_processinfo", "batchModify", getOperationNameBridge()
				, new MultiLangEnumBridge("流程ID：%1$s，方案ID：%2$s", "AbstractBatchSettingPropertiesCmd_3", "bos-wf-engine"), 
				info.getProcdefId(), info.getSchemeId());
	}
	
	/**
	 * 获取操作名称
	 * 
	 * @return String 操作名称
	 */
	protected abstract String getOperationName();
	
	/**
	 * 获取操作名称和国际化枚举
	 * 
	 * @return MultiLangEnumBridge 操作名称国际化枚举
	 */
	protected abstract MultiLangEnumBridge getOperationNameBridge();
	
	/**
	 * 获取流程信息实体集合
	 * 
	 * @param commandContext
	 * @return List<ProcessInfoEntity> 流程信息实体集合
	 */
	protected abstract List<ProcessInfoEntity> getProcessInfoEntities(CommandContext commandContext);
}
