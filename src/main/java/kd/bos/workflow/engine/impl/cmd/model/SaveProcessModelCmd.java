/*
 * Creates or updates a workflow model from an API ProcessModel and returns the model id. To
 * create, it generates an id and builds the graph resource, converting no-code JSON to workflow
 * JSON. It then resolves the organization and inserts the resource before the model. To update, it
 * loads the model and its resource and replaces the graph data if new data is supplied. It patches
 * name, documentation, business id and organization into the graph properties, copies fields, and
 * then reads entry bill and trigger mode back from those properties. Both paths share
 * updateModelEntityFields, which copies only non-empty ProcessModel values.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class SaveProcessModelCmd implements Command<Long> {

	private ProcessModel processModel;

	private Log logger = LogFactory.getLog(getClass());

	public SaveProcessModelCmd(ProcessModel processModel) {

		this.processModel = processModel;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		ModelEntity entity = null;
		Long id = processModel.getId();

		ModelEntityManager modelManager = commandContext.getModelEntityManager();
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		// An empty id means create; otherwise the id must refer to a stored model.
		if (WfUtils.isEmpty(id)) {
			logger.debug(String.format("insert ProcessModel. %s", processModel.getNumber()));

			entity = commandContext.getModelEntityManager().create();
			entity.setKey(processModel.getNumber());
			Long modelId = ORM.create().genLongId("wf_model");
			entity.setId(modelId);

			ResourceEntity resource = resourceManager.create();
			if (ModelType.NoCodeFlow.name().equals(processModel.getType())) {
				// Every quoted "node_1" in the no-code data is replaced by the new model id before
				// conversion; with id 123, "node_1" becomes "123".
				String data = processModel.getData().replaceAll("\"node_1\"", String.format("\"%s\"", modelId));
				resource.setData(getWorkflowJsonFromNoCodeJson(data));
			}else {
				resource.setData(processModel.getData());
			}
			resource.setName(String.format("%s.%s", processModel.getNumber(), "graph_json"));
			resource.setCurrentLanguage(RequestContext.get().getLang().toString());

			// 当前上下文的组织
			Long orgId = RequestContext.get().getOrgId();
			// 找到流程属性的组织
			String resourceData = resource.getData();
			if (WfUtils.isNotEmpty(resourceData)) {
				JSONObject data = JSON.parseObject(resourceData);
				JSONObject properties = data.getJSONObject("properties");
				Long orgUnitId = properties.getLong("orgUnitId");
				if (WfUtils.isNotEmpty(orgUnitId)) {
					orgId = orgUnitId;
				}
			}

			// 若流程属性和上下文中都没有组织，就找根组织
			if (WfUtils.isEmpty(orgId)) {
				orgId = OrgUnitServiceHelper.getRootOrgId();
			}
			entity.setOrgUnitId(orgId);

			// The resource is inserted before the model so its id can be set as the model's BPMN
			// resource id.
			resourceManager.insert(resource);
			Long resourceId = resource.getId();
			entity.setBPMNXMLID(resourceId);
			updateModelEntityFields(commandContext, entity);
			modelManager.insert(entity);

			id = entity.getId();
		} else {
			logger.debug(String.format("update ProcessModel. %s", id));

			entity = modelManager.findById(id);
			ResourceEntity resource = resourceManager.findById(entity.getBPMNXMLID());
			String resourceData = resource.getData();
			// Without new data the stored graph is kept and only patched. The no-code check here
			// uses the stored model type.
			if (WfUtils.isNotEmpty(processModel.getData())) {
				if (ModelType.NoCodeFlow.name().equals(entity.getType())) {
					resourceData = getWorkflowJsonFromNoCodeJson(processModel.getData());
				}else {
					resourceData = processModel.getData();
				}
			}
			JSONObject data = JSON.parseObject(resourceData);
			JSONObject properties = data.getJSONObject("properties");
			// Name and description are written in their current-locale value only.
			if (WfUtils.isNotEmpty(processModel.getName())) {
				properties.put("name", processModel.getName().getLocaleValue());
			}
			if (WfUtils.isNotEmpty(processModel.getDescription())) {
				properties.put("documentation", processModel.getDescription().getLocaleValue());
			}
			if (WfUtils.isNotEmpty(processModel.getBusinessId())) {
				properties.put("businessId", processModel.getBusinessId());
			}
			if (WfUtils.isNotEmpty(processModel.getOrgId())) {
				properties.put("orgUnitId", processModel.getOrgId());
			}
			resource.setData(data.toJSONString());
			resourceManager.update(resource);
			updateModelEntityFields(commandContext, entity);
			// These graph properties are applied after updateModelEntityFields, so when non-empty
			// they win over the entity id, entity number and operation from ProcessModel.
			String entraBillId = properties.getString("entraBillId");
			String entraBill = properties.getString("entraBill");
			String triggerMode = properties.getString("triggerMode");
            if(WfUtils.isNotEmpty(entraBillId)) {
            	entity.setEntraBillId(entraBillId);
            }
            if(WfUtils.isNotEmpty(entraBill)) {
            	entity.setEntraBill(entraBill);
            }
            if(WfUtils.isNotEmpty(triggerMode)) {
            	entity.setOperation(triggerMode);
            }
			modelManager.update(entity);
		}
		return id;
	}

	/**
	 * Parses the no-code JSON, converts it with NoCodeFlowUtil and re-serializes it.
	 */
	private String getWorkflowJsonFromNoCodeJson(String noCodeJsonString) {
		JSONObject noCodeJson = JSON.parseObject(noCodeJsonString);
		JSONObject workflowJson = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(noCodeJson);
		return workflowJson.toJSONString();
	}

	/**
	 * The processType fallback to the stored type is used only for the category lookup. The
	 * entity's type changes only if ProcessModel gives one, and an entity id sets both the
	 * application id and the biz app from the same lookup.
	 */
	private void updateModelEntityFields(CommandContext commandContext, ModelEntity entity) {
		String processType = processModel.getType();
		if (WfUtils.isEmpty(processType)) {
			processType = entity.getType();
		}
		// A category is resolved when either the cloud id or the app id is present; the other may
		// be empty.
		if (WfUtils.isNotEmpty(processModel.getCloudId()) || WfUtils.isNotEmpty(processModel.getAppId())) {
			entity.setCategory(
					getOrCreateCategory(commandContext, processModel.getCloudId(), processModel.getAppId(), processType));
		}
		if (WfUtils.isNotEmpty(processModel.getEntityId())) {
			entity.setEntraBillId(processModel.getEntityId());
			String applicationId = WfUtils.getApplicationIdByBillId(processModel.getEntityId());
			entity.setApplicationId(applicationId);
			entity.setBizApp(applicationId);
		}
		if (WfUtils.isNotEmpty(processModel.getEntityNumber())) {
			entity.setEntraBill(processModel.getEntityNumber());
		}
		if (WfUtils.isNotEmpty(processModel.getOrgId())) {
			entity.setOrgUnitId(processModel.getOrgId());
		}
		if (WfUtils.isNotEmpty(processModel.getOperation())) {
			entity.setOperation(processModel.getOperation());
		}
		if (WfUtils.isNotEmpty(processModel.getType())) {
			entity.setType(processModel.getType());
		}
		if (WfUtils.isNotEmpty(processModel.getName())) {
			entity.setName(processModel.getName());
		}
		if (WfUtils.isNotEmpty(processModel.getDescription())) {
			entity.setDescription(processModel.getDescription());
		}
		if (WfUtils.isNotEmpty(processModel.getBusinessId())) {
			entity.setBusinessId(processModel.getBusinessId());
		}
	}

	private Long getOrCreateCategory(CommandContext commandContext, String cloudId, String appId,
			String processType) {
		return commandContext.getProcessCategoryEntityManager().getOrCreateCategory(cloudId, appId, processType);
	}

}
