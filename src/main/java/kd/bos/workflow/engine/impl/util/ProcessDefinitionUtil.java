/*
 * Loads and caches parsed BPMN models for process definitions, configuration schemes and running
 * process instances. A definition or scheme model is parsed from its stored JSON resource, bound
 * to activity behaviors, and kept in a static map shared by all commands until removeCachedModel
 * evicts it. For a process instance, the scheme model is preferred over the definition model. When
 * the instance has dynamic resources, a freshly parsed copy with those resources merged in is kept
 * as a CommandContext attribute for the rest of the command. A Boolean.FALSE attribute records
 * that the instance has no dynamic resources, so that check is not repeated.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.parser.ActivityBehaviorBinder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 取流程模型：流程定义的模型资源，或流程实例所用方案（动态配置方案）的模型资源；解析后挂上节点行为并缓存
 */
public class ProcessDefinitionUtil {

	/**
	 * One shared Jackson ObjectMapper; mappers may be reused across threads once configured, and
	 * this one is never reconfigured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Process-wide cache keyed 'procdef:<id>' or 'scheme:<id>'; entries stay until
	 * removeCachedModel runs, and every caller receives the same model object.
	 */
	private static final Map<String, BpmnModel> MODELS = new ConcurrentHashMap<>();
	private static final String PROCDEF = "procdef:";
	private static final String SCHEME = "scheme:";
	/**
	 * Prefix of the CommandContext attribute that holds either an instance's merged model or
	 * Boolean.FALSE.
	 */
	private static final String DYNMODEL = "wf.dynmodel:";

	private ProcessDefinitionUtil() {
	}

	/**
	 * 解析模型 JSON
	 */
	public static BpmnModel getBpmnModel(String modelJson) {
		// Null or empty JSON yields null, which callers treat as meaning there is no model.
		if (WfUtils.isEmpty(modelJson)) {
			return null;
		}
		try {
			JsonNode node = MAPPER.readTree(modelJson);
			// A parse failure is rethrown as WFEngineException with the original cause attached.
			return ActivityBehaviorBinder.bind(new BpmnJsonConverter().convertToBpmnModel(node));
		} catch (java.io.IOException e) {
			throw new WFEngineException("invalid process model json: " + e.getMessage(), e);
		}
	}

	public static BpmnModel getBpmnModelByProcDefId(Long processDefinitionId) {
		// computeIfAbsent runs the loader at most once per key at a time. If the loader throws
		// (definition missing, bad JSON) or returns null, nothing is stored, so the next call
		// tries again.
		return MODELS.computeIfAbsent(PROCDEF + processDefinitionId, key -> {
			CommandContext commandContext = Context.getCommandContext();
			ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId);
			if (definition == null) {
				throw new WFEngineException("process definition not found: " + processDefinitionId);
			}
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(definition.getResourceId());
			return getBpmnModel(resource == null ? null : resource.getData());
		});
	}

	public static BpmnModel getBpmnModelBySchemeId(Long schemeId) {
		BpmnModel cached = MODELS.get(SCHEME + schemeId);
		if (cached != null) {
			return cached;
		}
		CommandContext commandContext = Context.getCommandContext();
		DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
		if (scheme == null) {
			throw new WFEngineException("process scheme not found: " + schemeId);
		}
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
		BpmnModel model = getBpmnModel(resource == null ? null : resource.getData());
		if (model == null) {
			// A scheme without usable model JSON falls back to its definition's model, which is
			// then also cached under the scheme key.
			model = getBpmnModelByProcDefId(scheme.getProcDefId());
		}
		if (model == null) {
			return null;
		}
		// Two threads may both parse the model; putIfAbsent keeps whichever was stored first and
		// returns it, so all callers end up sharing one object.
		BpmnModel existing = MODELS.putIfAbsent(SCHEME + schemeId, model);
		return existing != null ? existing : model;
	}

	/**
	 * 流程实例的模型：实例使用了方案时取方案的模型，否则取流程定义的模型
	 */
	public static BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
		return getBpmnModel(processDefinitionId, null, processInstanceId);
	}

	public static BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
		BpmnModel model = getStaticBpmnModel(processDefinitionId, schemeId, processInstanceId);
		// The static model is resolved first and returned as it is when there is no instance id or
		// no command context.
		if (WfUtils.isEmpty(processInstanceId)) {
			return model;
		}
		// 流程实例有动态资源（加签、动态走向）时，用合并了动态部分的实例模型，在本次命令内缓存
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext == null) {
			return model;
		}
		String key = DYNMODEL + processInstanceId;
		// The attribute is the merged model, Boolean.FALSE meaning that the instance has no
		// dynamic resources, or absent. For example, a second call in the same command for an
		// instance without dynamic parts returns the static model without querying again.
		Object cached = commandContext.getAttribute(key);
		if (cached instanceof BpmnModel) {
			return (BpmnModel) cached;
		}
		if (cached != null) {
			return model;
		}
		if (!DynProcessProcessorHelper.hasDynResources(processInstanceId, commandContext)) {
			commandContext.addAttribute(key, Boolean.FALSE);
			return model;
		}
		// An instance with dynamic resources gets a per-command merged copy, so changes to that
		// copy never reach the shared cached model.
		return getBpmnModelForUpdate(processDefinitionId, processInstanceId);
	}

	/**
	 * 要改动流程实例模型（生成动态部分）时用：一份新解析的、已合并现有动态资源的实例模型，
	 * 不与其他流程实例共用；本次命令内之后取该实例的模型都取这一份
	 */
	public static BpmnModel getBpmnModelForUpdate(Long processDefinitionId, Long processInstanceId) {
		CommandContext commandContext = Context.getCommandContext();
		String key = DYNMODEL + processInstanceId;
		Object cached = commandContext.getAttribute(key);
		if (cached instanceof BpmnModel) {
			return (BpmnModel) cached;
		}
		// Parses the JSON again instead of reusing the cached static model, so merging dynamic
		// resources edits a private copy; this method requires a command context.
		BpmnModel model = getBpmnModel(getModelJson(processDefinitionId, processInstanceId));
		if (model == null) {
			// Unlike the static lookups, a missing model is an error here.
			throw new WFEngineException("process model not found of process instance " + processInstanceId);
		}
		DynProcessProcessorHelper.mergeDynResources(model, processInstanceId, commandContext);
		// Stored only after merging, so every later read for this instance within the command sees
		// the merged copy.
		commandContext.addAttribute(key, model);
		return model;
	}

	/**
	 * 动态资源变化后，让本次命令重新合并流程实例的模型
	 */
	public static void removeInstanceModel(Long processInstanceId) {
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext != null) {
			// Drops only the current command's copy; the next getBpmnModel call checks for dynamic
			// resources again and merges them again. Outside a command, nothing happens.
			commandContext.removeAttribute(DYNMODEL + processInstanceId);
		}
	}

	/**
	 * 流程定义或方案的模型 JSON（合并动态部分前需要一份新的模型）
	 */
	public static String getModelJson(Long processDefinitionId, Long processInstanceId) {
		CommandContext commandContext = Context.getCommandContext();
		Long scheme = WfUtils.isNotEmpty(processInstanceId) ? findSchemeId(processInstanceId) : null;
		// The scheme's JSON wins when the instance has a scheme whose resource holds non-empty
		// data. Otherwise the definition's resource is used, with the definition id looked up from
		// the instance when it is not given; the result may be null.
		if (WfUtils.isNotEmpty(scheme)) {
			DynamicConfigSchemeEntity entity = commandContext.getDynamicConfigSchemeEntityManager().findById(scheme);
			ResourceEntity resource = entity == null ? null
					: commandContext.getResourceEntityManager().findById(entity.getJsonResourceId());
			if (resource != null && WfUtils.isNotEmpty(resource.getData())) {
				return resource.getData();
			}
		}
		Long procDefId = WfUtils.isEmpty(processDefinitionId) ? findProcessDefinitionId(processInstanceId)
				: processDefinitionId;
		ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
		ResourceEntity resource = definition == null ? null
				: commandContext.getResourceEntityManager().findById(definition.getResourceId());
		return resource == null ? null : resource.getData();
	}

	private static BpmnModel getStaticBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
		Long procDefId = processDefinitionId;
		Long scheme = schemeId;
		if (scheme == null && WfUtils.isNotEmpty(processInstanceId)) {
			scheme = findSchemeId(processInstanceId);
		}
		// A scheme, whether given or found through the instance, takes precedence even over an
		// explicit processDefinitionId. An explicit schemeId skips the instance lookup.
		if (WfUtils.isNotEmpty(scheme)) {
			return getBpmnModelBySchemeId(scheme);
		}
		if (WfUtils.isEmpty(procDefId) && WfUtils.isNotEmpty(processInstanceId)) {
			procDefId = findProcessDefinitionId(processInstanceId);
		}
		return getBpmnModelByProcDefId(procDefId);
	}

	public static BpmnModel getBpmnModelByProcInstId(Long processInstanceId) {
		return getBpmnModel(null, null, processInstanceId);
	}

	public static Process getProcess(Long processDefinitionId) {
		return getBpmnModelByProcDefId(processDefinitionId).getMainProcess();
	}

	public static Process getProcess(Long processDefinitionId, Long processInstanceId) {
		return getBpmnModel(processDefinitionId, processInstanceId).getMainProcess();
	}

	public static Process getProcessByProcDefId(Long processDefinitionId) {
		return getProcess(processDefinitionId);
	}

	public static Process getProcessByProcInstId(Long processInstanceId) {
		return getBpmnModelByProcInstId(processInstanceId).getMainProcess();
	}

	public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String activityId) {
		return getBpmnModel(processDefinitionId, processInstanceId).getFlowElement(activityId);
	}

	/**
	 * 该单据是否有流程定义
	 */
	public static boolean existProcessDefinitionByEntityNumber(String entityNumber) {
		// True when any wf_processdefinition row has entrabill equal to the given entity number.
		return QueryServiceHelper.exists("wf_processdefinition", new QFilter[] { new QFilter("entrabill", "=", entityNumber) });
	}

	/**
	 * 模型资源变更后清除缓存
	 */
	public static void removeCachedModel(Long processDefinitionId, Long schemeId) {
		// Clears only the shared map; per-command instance models are dropped by
		// removeInstanceModel.
		if (processDefinitionId != null) {
			MODELS.remove(PROCDEF + processDefinitionId);
		}
		if (schemeId != null) {
			MODELS.remove(SCHEME + schemeId);
		}
	}

	protected static Long findSchemeId(Long processInstanceId) {
		// The cached scheme id comes first. The runtime execution is consulted only when a command
		// context exists; otherwise, or when the instance is not found among runtime executions,
		// the result may be null.
		Long schemeId = WfCacheHelper.getCachedSchemeId(processInstanceId);
		if (schemeId == null) {
			CommandContext commandContext = Context.getCommandContext();
			ExecutionEntity processInstance = commandContext == null ? null
					: commandContext.getExecutionEntityManager().findById(processInstanceId);
			if (processInstance != null) {
				schemeId = processInstance.getSchemeId();
			}
		}
		return schemeId;
	}

	protected static Long findProcessDefinitionId(Long processInstanceId) {
		CommandContext commandContext = Context.getCommandContext();
		// Looks in runtime executions first and then in history, so an instance kept only in
		// history still resolves; an instance found in neither is an error.
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
		if (processInstance != null) {
			return processInstance.getProcessDefinitionId();
		}
		HistoricProcessInstanceEntity historic = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
		if (historic == null) {
			throw new WFEngineException("process instance not found: " + processInstanceId);
		}
		return historic.getProcessDefinitionId();
	}
}
