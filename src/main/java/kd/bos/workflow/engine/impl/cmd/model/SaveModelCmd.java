/*
 * Saves a workflow design model and returns an empty map. For a model without an id it checks that
 * the key is unique, then generates an id. The process graph JSON comes from one of three sources:
 * a supplied BpmnModel, a default model built from the wizard's "featuresConfig" list, or the raw
 * "graph_json" string in the resources map. The graph is stored as a resource record before the
 * model row is inserted or updated with an operation log. After that, dynamic nodes are processed
 * and, if enabled, a save event is published. The lifecycle save listener is deferred until the
 * command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.NewEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class SaveModelCmd implements Command<Map<String, Object>>, Serializable {

	private static Log logger = LogFactory.getLog(SaveModelCmd.class);

	private static final long serialVersionUID = 1L;

	protected ModelEntity model;
	/**
	 * Read by key: "featuresConfig" selects the wizard path in saveResources, otherwise
	 * "graph_json" must hold the graph text.
	 */
	protected Map<String, Object> resources;
	/**
	 * When a constructor supplies it, this model takes priority over resources; on the other two
	 * paths saveResources overwrites it with the model it builds or parses.
	 */
	protected BpmnModel bpmnModel;

	public SaveModelCmd(ModelEntity model) {
		this.model = model;
	}

	public SaveModelCmd(ModelEntity model, Map<String, Object> resources) {
		this.model = model;
		this.resources = resources;
	}

	public SaveModelCmd(ModelEntity model, BpmnModel bpmnModel) {
		this.model = model;
		this.bpmnModel = bpmnModel;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		if (model == null) {
			throw new WFIllegalArgumentException("model is null");
		}

		// Key uniqueness is checked only for models that have no id yet, meaning new ones; an
		// empty key skips the check, and updates never re-check it.
		if (WfUtils.isEmpty(model.getId())) {
			if (WfUtils.isNotEmpty(model.getKey())) {
				if (!commandContext.getProcessEngineConfiguration().getRepositoryService()
						.validateUniqueModelByKey(model.getKey())) {
					throw new WFIllegalArgumentException(String.format(
							ResManager.loadKDString("编码“%s”已存在。", "SaveModelCmd_1", "bos-wf-engine", new Object[0]),
							model.getKey()));
				}
			}
		}

		return saveOrUpdateModel(commandContext);
	}

	private Map<String, Object> saveOrUpdateModel(CommandContext commandContext) {

		Map<String, Object> retMap = new HashMap<String, Object>();
		try {

			// Order matters here. The id is assigned first because saveResources and the
			// multi-language records use it. saveResources then sets the model's BPMN resource id
			// and operation. Only after that is the row inserted or updated, so the row carries
			// those values; isAddNew remembers whether an insert is needed.
			boolean isAddNew = false;
			if (WfUtils.isEmpty(model.getId())) {
				model.setId(ORM.create().genLongId("wf_model"));
				isAddNew = true;
			}

			// 保存bpm对应的资源文件graph_json
			String modelJson = saveResources(commandContext, model);

			// 保存到db
			saveOrUpdateBaseModel(commandContext, isAddNew);

			// 处理流程图中的动态节点
			BpmnModelUtil.disposeDynamicPartial(modelJson, model.getId());

			//业务事件订阅
			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				// Event payload: the model id, the graph JSON exactly as stored (including any id
				// rewrite done in saveResources) and the key as the process number, serialized to
				// JSON as the event body.
				Map<String, Object> params = new HashMap<>(5);
				params.put("modelId", model.getId());
				params.put("modelJson", modelJson);
				params.put("processNumber", model.getKey());
				// 发布保存流程设计事件，提供给需要订阅的服务执行动作
				EventTriggerCmd eventTriggerCmd = new EventTriggerCmd(
						"wf.AfterSaveOrUpdateModelEvent",
						SerializationUtils.toJsonString(params));
				eventTriggerCmd.execute(commandContext);
			}

			// The lifecycle save listener runs when the command context closes, not inline; its
			// exceptions are only logged, so a listener failure cannot fail the close.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {

				@Override
				public void closed(CommandContext commandContext) {
					try {
						NodeLifecycleUtil.executeLifecycleSaveListener(SaveModelCmd.this.model, modelJson);
					} catch (Exception e) {
						log.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			});
		} catch (Exception e) {
			// Every failure above, including WFIllegalArgumentException from saveResources, is
			// rethrown as a KDException with the model-save error code and the original message.
			throw new KDException(e, WFErrorCode.modelSaveError(), e.getMessage());
		}
		return retMap;
	}

	/**
	 * The operation comes from the main process's first user task; if there is none, the process
	 * trigger mode is used when non-empty. A null model, a missing main process or an empty
	 * trigger mode leave the operation unchanged.
	 */
	private void setOperation(BpmnModel bpmnModel) {
		if (bpmnModel == null) {
			return;
		}

		Process process = bpmnModel.getMainProcess();
		if (process != null) {
			UserTask firstUser = BpmnModelUtil.getFirstUserTask(process);
			if (firstUser != null) {
				model.setOperation(firstUser.getOperationStr());
			} else if (WfUtils.isNotEmpty(process.getTriggerMode())) {
				model.setOperation(process.getTriggerMode());
			}
		}
	}

	/**
	 * A parse failure is logged and leaves the operation unchanged; a parsed tree is converted to
	 * a BpmnModel and passed to the overload above.
	 */
	private void setOperation(String graph_json) {

		JsonNode jsonNode = null;
		try {
			jsonNode = new ObjectMapper().readTree(graph_json);
		} catch (JsonProcessingException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}

		if (null != jsonNode) {
			BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
			setOperation(bpmnModel);
		}

	}

	/**
	 * The op log goes to app type "bpm" for BizFlow models and "wf" for all others. An insert is
	 * logged as "baraddnew" and an update as "baredit", both with the id and key as format
	 * arguments.
	 */
	private void saveOrUpdateBaseModel(CommandContext commandContext, boolean isAddNew) {
		String appType = "wf";
		if ("BizFlow".equals(model.getType())) {
			appType = "bpm";
		}

		if (isAddNew) {
			commandContext.getModelEntityManager().insert(model);
			WfUtils.addOpLogByAppType(appType, "wf_model", "baraddnew",
					new MultiLangEnumBridge("新增保存流程", "SaveModelCmd_2", "bos-wf-engine"),
					new MultiLangEnumBridge("流程ID：%1$s，编码：%2$s。", "SaveModelCmd_3", "bos-wf-engine"), model.getId(),
					model.getKey());
		} else {
			commandContext.getModelEntityManager().updateModel(model);
			WfUtils.addOpLogByAppType(appType, "wf_model", "baredit",
					new MultiLangEnumBridge("修改保存流程", "SaveModelCmd_4", "bos-wf-engine"),
					new MultiLangEnumBridge("流程ID：%1$s，编码：%2$s。", "SaveModelCmd_3", "bos-wf-engine"), model.getId(),
					model.getKey());
		}

	}

	private String saveResources(CommandContext commandContext, ModelEntity modelEntity) {
		String graph_json = null;

		// The supplied model is stamped with the current time before it is encoded, so the saved
		// JSON carries the modify timestamp.
		if (bpmnModel != null) {
			bpmnModel.setModifyTimeStamp(System.currentTimeMillis());
			graph_json = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
			trySetFirstUserNodeOperation(bpmnModel);
		} else if (isWizardSave()) { // 快速创建保存
			// Wizard path: a default graph for the model type mapped from the process type and the
			// feature list, tagged with the current ISV. The operation is not derived on this
			// path.
			bpmnModel = GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.getModelTypeByProcessType(modelEntity.getType()),
					(List<String>) resources.get("featuresConfig"));
			bpmnModel.setModifyTimeStamp(System.currentTimeMillis());
			bpmnModel.setIsv(BpmnModelUtil.getCurrentIsv());
			graph_json = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
		} else {
			// graph_json可能为null
			try {
				// graph_json is assigned only after readTree succeeds, so a parse failure leaves
				// it null and raises the exception below. A failure in the later conversion is
				// only logged, and the raw text is still saved.
				JsonNode jsonNode = new ObjectMapper().readTree((String) resources.get("graph_json"));
				graph_json = (String) resources.get("graph_json");

				if (jsonNode != null) {
					bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
					trySetFirstUserNodeOperation(bpmnModel);
				}
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
				if (graph_json == null) {
					throw new WFIllegalArgumentException("graph_json is missing or malformed");
				}
			}
		}

		// The stored JSON needs a "properties" object. Graphs whose bosVersion is before
		// "1.1.631", as judged by isPreviousVersion, have their array element ids rewritten before
		// storage.
		JSONObject root = JSON.parseObject(graph_json);
		String isv = root.getString("isv");
		String bosVersion = (String) root.getJSONObject("properties")
				.get("bosVersion");
		if (WFEngineVersion.isPreviousVersion(bosVersion, "1.1.631")) {
			graph_json = BpmnDiffUtil.fixArrayElementId(graph_json);
		}
		// The returned resource id is written back to the model so the later insert or update
		// persists the link to the graph.
		ResourceEntity bpmnResource = updateOrCreateResourceEntity(commandContext, modelEntity.getBPMNXMLID(), graph_json,
				modelEntity, "graph_json");
		modelEntity.setBPMNXMLID(bpmnResource.getId());

		// 保存流程主数据名称和描述多语
		String version = "";
		// Version label for the multi-language records: "0002" for an unpublished model, otherwise
		// the version after the model's current one.
		if (modelEntity.isPublish() == false) {
			version = "0002";
		} else {
			version = VersionUtils.getNextVersion(modelEntity.getVersion());
		}

		String name = modelEntity.getName().toString();

		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnResource.getId(), name, modelEntity.getId(),
				version, modelEntity.getKey(), isv);

		return graph_json;
	}

	/**
	 * With an existing id the record is loaded. Otherwise a new record is created and inserted
	 * first, so its generated id exists for getDefaultContent. Both paths then set data, a name
	 * such as "P001.graph_json" for key "P001" and type "graph_json", and the request language,
	 * and then update the record.
	 */
	private ResourceEntity updateOrCreateResourceEntity(CommandContext commandContext, Long resourceId, String context,
			ModelEntity modelEntity, String type) {
		ResourceEntity entity = null;
		if (WfUtils.isNotEmpty(resourceId)) {
			entity = new GetSingleEntityCmd<ResourceEntity>(resourceId, "wf_resource")
					.execute(commandContext);
		} else {
			entity = new NewEntityCmd<ResourceEntity>("wf_resource")
					.execute(commandContext);
			commandContext.getResourceEntityManager().insert(entity);
			entity.setContent(getDefaultContent(modelEntity, entity));
		}
		entity.setData(context);
		entity.setName(String.format("%s.%s", model.getKey(), type));
		entity.setCurrentLanguage(RequestContext.get().getLang().toString());
		commandContext.getResourceEntityManager().update(entity);
		return entity;
	}

	/**
	 * Builds one JSON template per language found in the name or the description. It writes the
	 * name and documentation into each template's "data" map only when non-empty. For example, a
	 * name in zh_CN and en_US with a description only in zh_CN gives two entries, and the en_US
	 * entry carries just the name. If both are null, the content is empty.
	 */
	private ILocaleString getDefaultContent(ModelEntity modelEntity, ResourceEntity resourceEntity) {

		ILocaleString content = new LocaleString();
		// wf_resource表id
		Long resourceId = resourceEntity.getId();
		ILocaleString processName = modelEntity.getName();
		ILocaleString description = modelEntity.getDescription();
		if (processName == null && description == null) {
			return content;
		}
		if (processName == null) {
			processName = new LocaleString();
		}

		if (description == null) {
			description = new LocaleString();
		}

		Set<String> keys = Sets.union(processName.keySet(), description.keySet());
		if (!keys.isEmpty()) {
			for (String key : keys) {
				String name = processName.get(key);
				String desc = description.get(key);

				Map<String, Object> template = ExtractMultiLanguageWordsUtil
						.getMultiLangResourceTemplate(resourceId,
								(name != null ? name : ""), modelEntity.getId(), modelEntity.getVersion(), key);
				// The template is expected to hold a map under "data"; entries put into it are
				// serialized with the template below.
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) template.get("data");
				if (WfUtils.isNotEmpty(name)) {
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("name"), name);
				}
				if (WfUtils.isNotEmpty(desc)) {
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("documentation"), desc);
				}
				// 初始化要加到content中去

				content.put(key, JSON.toJSONString(template));
			}
		}

		return content;
	}

	/**
	 * A wizard save is recognized only by a non-null resources map containing a "featuresConfig"
	 * value.
	 */
	private boolean isWizardSave() {
		if (resources != null && resources.get("featuresConfig") != null) {
			return true;
		}
		return false;
	}

	/**
	 * 设置操作名称
	 * 
	 * @param bpmnModel
	 */
	private void trySetFirstUserNodeOperation(BpmnModel bpmnModel) {
		// Errors while deriving the operation are logged and swallowed, so they never abort the
		// save.
		if (bpmnModel == null) {
			return;
		}

		try {
			setOperation(bpmnModel);
		} catch (Exception e) {
			logger.error("save failed!" + WfUtils.getExceptionStacktrace(e));
		}
	}

}
