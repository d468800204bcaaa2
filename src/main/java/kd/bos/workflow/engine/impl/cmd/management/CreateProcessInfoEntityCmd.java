/*
 * Builds and stores a process-info record for one dynamic configuration scheme. execute creates an
 * empty entity through the manager and copies the scheme's process definition id, scheme id,
 * default flag and JSON resource id into it. It then parses the resource's JSON model and
 * multi-language data, fills process-level fields from the model's "properties", adds one detail
 * per entry in "childShapes", and inserts the record. The constructor builds an element-type map
 * once per instance, and detail rows use it to turn each shape's stencil id into a localized type
 * name.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class CreateProcessInfoEntityCmd implements Command<Void> {

	/**
	 * Set only by the two-argument constructor, like scheme; execute reads both without null
	 * checks, while createProcessInfo takes the resource as a parameter instead of reading this
	 * field.
	 */
	private ResourceEntity resource;
	private DynamicConfigSchemeEntity scheme;

	/**
	 * Maps a stencil id to its element type. Entries are merged with putAll, so a later model that
	 * defines the same id replaces an earlier one.
	 */
	private Map<String, ElementType> elementTypeMap = new HashMap<>();

	public CreateProcessInfoEntityCmd() {
		initElementTypeMap();
	}

	public CreateProcessInfoEntityCmd(ResourceEntity resource, DynamicConfigSchemeEntity scheme) {
		// Calls the no-argument constructor first so the element-type map is filled before any
		// fields are assigned.
		this();
		this.resource = resource;
		this.scheme = scheme;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ProcessInfoEntityManager processInfoManager = commandContext.getProcessInfoEntityManager();
		ProcessInfoEntity processInfo = processInfoManager.create();
		processInfo.setProcdefId(scheme.getProcDefId());
		processInfo.setSchemeId(scheme.getId());
		processInfo.setIsDefaultScheme(scheme.isAcquiescence());
		processInfo.setResourceId(scheme.getJsonResourceId());

		// The entity already carries the scheme values at this point; createProcessInfo adds the
		// model-derived fields and the details.
		createProcessInfo(commandContext, processInfo, resource);
		return null;
	}

	/**
	 * The model and the multi-language data both come from the same resource. Insert runs only
	 * after every detail has been built, so a failure while parsing a shape leaves nothing
	 * inserted by this method.
	 */
	protected void createProcessInfo(CommandContext commandContext, ProcessInfoEntity processInfo,
			ResourceEntity resource) {
		// model
		JSONObject model = JSON.parseObject(resource.getData());
		// 多语数据
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatasFromResource(resource);
		initProcessInfo(processInfo, model, multiLangDatas);
		// insert
		commandContext.getProcessInfoEntityManager().insert(processInfo);
	}

	/**
	 * The load order sets precedence: WorkflowModel first, then BizFlowModel, then each extended
	 * model. The extended-model string is split on ";", so "A;B" loads A and then B, and B wins on
	 * any shared id. A null domain type is skipped.
	 */
	private void initElementTypeMap() {
		DomainModelType domainModelType = GraphCodecUtils.getDomainType("WorkflowModel");
		if (domainModelType != null) {
			elementTypeMap.putAll(domainModelType.getElementTypes());
		}
		domainModelType = GraphCodecUtils.getDomainType("BizFlowModel");
		if (domainModelType != null) {
			elementTypeMap.putAll(domainModelType.getElementTypes());
		}
		String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
		if (extModel != null) {
			String[] modelIds = extModel.split(";");
			for (String modelId : modelIds) {
				domainModelType = GraphCodecUtils.getDomainType(modelId);
				if (domainModelType != null) {
					elementTypeMap.putAll(domainModelType.getElementTypes());
				}
			}
		}
	}

	/**
	 * Reads every process-level value from the model's top-level "properties" object and returns
	 * the same entity it was given.
	 */
	private ProcessInfoEntity initProcessInfo(ProcessInfoEntity processInfo, JSONObject model,
			JSONObject multiLangDatas) {
		JSONObject properties = model.getJSONObject("properties");

		// processtype
		String processType = properties.getString("processType");
		// A model without a "processType" property is recorded as an AuditFlow process.
		if (processType == null) {
			processType = ModelType.AuditFlow.name();
		}
		processInfo.setProcessType(processType);

		// orgid
		processInfo.setOrgId(properties.getLong("orgUnitId"));

		// bizobjectid
		processInfo.setEntityId(properties.getString("entraBillId"));
		// app
		processInfo.setBizApp(WfUtils.getApplicationIdByBillId(processInfo.getEntityId()));

		// initDetails
		List<ProcessInfoDetailEntity> details = initProcessInfoDetails(model, multiLangDatas);
		processInfo.setDetails(details);

		return processInfo;
	}

	/**
	 * Produces one detail per child shape, in the same order as the array, with the list presized
	 * to the shape count.
	 */
	private List<ProcessInfoDetailEntity> initProcessInfoDetails(JSONObject model, JSONObject multiLangDatas) {
		JSONArray children = model.getJSONArray("childShapes");
		int size = children.size();
		List<ProcessInfoDetailEntity> details = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			JSONObject child = children.getJSONObject(i);
			details.add(initElementInfo(child, multiLangDatas));
		}
		return details;
	}

	/**
	 * Builds a detail from the shape's "properties" and "stencil" objects. The display name is
	 * looked up in the multi-language data under a key derived from "itemId", and the shape's
	 * plain "name" property is passed along with it.
	 */
	private ProcessInfoDetailEntity initElementInfo(JSONObject child, JSONObject multiLangDatas) {
		ProcessInfoDetailEntity entity = new ProcessInfoDetailEntityImpl();
		JSONObject properties = child.getJSONObject("properties");
		String activityId = properties.getString("itemId");
		// id
		entity.setActivityId(activityId);
		// activitynumber
		entity.setActivityNumber(properties.getString("number"));
		// activityname
		String multiKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
		ILocaleString activityName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey,
				properties.getString("name"));
		entity.setActivityName(activityName);
		// activitytype
		JSONObject stencil = child.getJSONObject("stencil");
		// The stencil id is stored as the activity type and is also the key used to look up the
		// type name in elementTypeMap.
		String type = stencil.getString("id");
		entity.setActivityType(type);
		// activitytypename
		entity.setActivityTypeName(getElementTypeName(type));
		// bizobjectid
		String entityId = properties.getString("entityId");
		entity.setActivityEntityId(entityId);
		// 关联模板id
		Long templateId = properties.getLong("templateId");
		entity.setActivityTemplateId(templateId);

		return entity;
	}

	/**
	 * Returns the name of the element type registered for the given stencil id in the map built by
	 * the constructor.
	 */
	private ILocaleString getElementTypeName(String type) {
		ElementType elementType = elementTypeMap.get(type);
		return elementType.getName();
	}

}
