package kd.bos.workflow.service.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SubmitRemarkModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;

/**
 * Workflow service that decides, before a bill operation runs, whether to open the assign-person
 * dialog, the submit-remark dialog, or both in sequence. It also stores in the page cache the
 * state their close callbacks need.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * 前置检查：跳过回调场景，并校验 ignoreAssignPerson / modeType 是否有效。
	 * 
	 * @param option   单据操作参数
	 * @param modeType 工作流模式，由调用方传入
	 * @return 是否需要继续处理弹窗逻辑
	 */
	private boolean preCheck(OperateOption option, String modeType) {
		// 如果是弹窗回调回来的二次执行，不再触发弹窗
		if (Boolean.parseBoolean((String) option.getVariables().get("wfassigncallbackflag"))
				|| Boolean.parseBoolean((String) option.getVariables().get("wfsubmitremarkcallbackflag"))) {
			info("handleWfDialogStrategy: callback flag detected, skip");
			return false;
		}
		// 忽略人员指定
		String ignoreAssignPerson = (String) option.getVariables().get("ignoreAssignPerson");
		// Any non-blank value other than "false" (any case) skips the dialogs, so "1" or "yes"
		// skips as well; only null, blank or "false" lets processing continue.
		if (ignoreAssignPerson != null && !ignoreAssignPerson.trim().isEmpty()
				&& !"false".equalsIgnoreCase(ignoreAssignPerson)) {
			info("handleWfDialogStrategy: ignoreAssignPerson, skip");
			return false;
		}
		// 非工作流操作，跳过弹窗逻辑
		if (WfUtils.isEmpty(modeType)) {
			info("handleWfDialogStrategy: modeType is empty, skip");
			return false;
		}
		return true;
	}

	/**
	 * 检查是否需要指派人员。
	 * 若已指派或无需指派则返回结果参数，否则返回 null。
	 *
	 * @param wfOptionsMap         wfOptions 变量（会被填充指派结果）
	 */
	private Map<String, String> checkNeedAssignPerson(IFormView view, OperateOption option,
													  String entityId, String opKey, String modeType,
													  ListSelectedRowCollection listSelectedData,
													  Map<String, String> wfOptionsMap) {
		String isWfAssignPerson = (String) option.getVariables().get("wfAssignPersons");
		Map<String, Object> wfAssignResult = null;
		// 多选场景（超过1条数据）不执行指派人员逻辑
		if (listSelectedData != null && listSelectedData.size() > 1) {
			return null;
		}
		if (StringUtils.isBlank(isWfAssignPerson)) {
			DynamicObject dataEntity = view.getModel().getDataEntity();
			// 单据列表操作，需从选中行加载 DynamicObject 来调用流程引擎
			if (("list".equalsIgnoreCase(modeType) || modeType.contains("list")) && listSelectedData != null
					&& listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
				Object pk = listSelectedData.get(0).getPrimaryKeyValue();
				DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
				dataEntity = BusinessDataReader.loadSingle(pk, type);
			}
			Map<String, Object> wfVar = new HashMap<>();
			// 工作流相关
			wfVar.put("modeltype", modeType);
			wfVar.put("procdefid", option.getVariableValue("procdefid", ""));
			// 驳回到指定节点的目标节点 ID，透传给流程引擎
			String rejectBackToNode = option.getVariableValue("wfop_rejectbacktonode", "");
			if (StringUtils.isNotBlank(rejectBackToNode)) {
				wfVar.put("wfop_rejectbacktonode", rejectBackToNode);
			}
			// 列表操作
			if ("list".equalsIgnoreCase(modeType) || modeType.contains("list")) {
				wfVar.put("byIds", Boolean.TRUE);
			}

			try {
				wfAssignResult = this.getWfAssignPersons(entityId, opKey, dataEntity, wfVar);
			} catch (Exception e) {
				warn("handleWfDialogStrategy: getWfAssignPersons error", e);
				// If the engine call fails, the result is treated as "no assignment" rather than
				// aborting the operation.
				return null;
			}
			// 将流程引擎返回的 procdefid 保存到操作参数中
			if (wfAssignResult != null && wfAssignResult.containsKey("procdefid")) {
				Object addressedProcdefId = wfAssignResult.get("procdefid");
				if (addressedProcdefId != null) {
					// Writing the engine's procdefid back into the option matters later:
					// checkNeedSubmitRemark reads procdefid from the option when no assignment is
					// needed.
					option.setVariableValue("procdefid", addressedProcdefId.toString());
				}
			}
		} else {
			// 已带有指派标识，不再请求流程引擎，使用操作参数中已有的信息
			if (Boolean.parseBoolean(isWfAssignPerson)) {
				wfAssignResult = new HashMap<>();
				String procDefId = (String)option.getVariables().get("procdefid");
				if (StringUtils.isNotBlank(procDefId)) {
					wfAssignResult.put("wfAssignPersons", Boolean.TRUE);
				}
			}
		}
		// 有指派
		if (wfAssignResult != null && Boolean.TRUE.equals(wfAssignResult.get("wfAssignPersons"))) {
			for (Map.Entry<String, Object> entry : wfAssignResult.entrySet()) {
				if (entry == null || entry.getValue() == null) {
					continue;
				}
				// Values are copied as strings and null values are dropped. The caller's map is
				// filled in place and returned, so the caller sees the engine result in
				// wfOptionsMap.
				wfOptionsMap.put(entry.getKey(), entry.getValue().toString());
			}
			return wfOptionsMap;
		}
		return null;
	}

	/**
	 * 检查是否需要配置反馈意见。
	 *
	 * @return boolean[]{needSubmitRemark, remarkRequired}
	 */
	private boolean[] checkNeedSubmitRemark(IFormView view, OperateOption option,
											 String entityId, String opKey, String modeType,
											 ListSelectedRowCollection listSelectedData,
											 boolean needAssignPerson,
											 Map<String, String> wfOptionsMap) {
		boolean needSubmitRemark = false;
		boolean remarkRequired = false;
		// 移动端不弹反馈意见对话框
		if ("mob".equalsIgnoreCase(resolveScene(modeType))) {
			return new boolean[]{false, false};
		}
		// 多选场景（>1条数据）不执行反馈意见逻辑
		if (listSelectedData != null && listSelectedData.size() > 1) {
			return new boolean[]{false, false};
		}
		// 重新提交场景（已有流程实例）按当前节点的配置判断
		boolean isResubmit = isResubmitWithExistingProcess(view, listSelectedData);
		if (!isResubmit) {
			try {
				Map<String, Object> remarkParam = new HashMap<>(4);
				remarkParam.put("modeltype", modeType);
				// When persons are assigned, the engine's procdefid was copied into wfOptionsMap,
				// so it is read from there instead of from the option.
				String procdefid = needAssignPerson
						? wfOptionsMap.get("procdefid")
						: option.getVariableValue("procdefid", "");
				remarkParam.put("procdefid", procdefid);
				remarkParam.put("operationKey", opKey);
				if ("list".equalsIgnoreCase(modeType) || modeType.contains("list")) {
					remarkParam.put("byIds", Boolean.TRUE);
				}
				DynamicObject dataEntity = view.getModel().getDataEntity();
				if (("list".equalsIgnoreCase(modeType) || modeType.contains("list")) && listSelectedData != null
						&& listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
					Object pk = listSelectedData.get(0).getPrimaryKeyValue();
					DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
					dataEntity = BusinessDataReader.loadSingle(pk, type);
				}
				Map<String, Object> remarkResult = getSubmitRemarkConfig(entityId, opKey, dataEntity, remarkParam);
				if (remarkResult != null) {
					Object enabledObj = remarkResult.get("enabled");
					// The flags accept either Boolean.TRUE or the string "true", since the config
					// map may hold either form.
					needSubmitRemark = Boolean.TRUE.equals(enabledObj) || "true".equalsIgnoreCase(String.valueOf(enabledObj));
					Object requiredObj = remarkResult.get("required");
					remarkRequired = Boolean.TRUE.equals(requiredObj) || "true".equalsIgnoreCase(String.valueOf(requiredObj));
				}
			} catch (Exception e) {
				warn("handleWfDialogStrategy: getSubmitRemarkConfig error", e);
			}
		} else {
			// 重新提交：不请求流程引擎，直接根据当前流程的 procdefid + 节点 key 查询节点配置
			String taskDefKey = resolveTaskDefinitionKey(view, option, wfOptionsMap, listSelectedData);
			String procdefidStr = option.getVariableValue("procdefid", "");

			if (StringUtils.isBlank(procdefidStr)) {
				procdefidStr = wfOptionsMap.get("procdefid");
			}
			// 仍然没有 procdefid 时，从 wf_task 表根据 businessKey 查询
			if (StringUtils.isBlank(procdefidStr)) {
				try {
					String businessKey = resolveBusinessKey(view, listSelectedData);
					if (StringUtils.isNotBlank(businessKey)) {
						DynamicObject taskObj = QueryServiceHelper.queryOne("wf_task",
								"processdefinitionid",
								new QFilter[]{new QFilter("businesskey", "=", businessKey)});
						if (taskObj != null) {
							procdefidStr = taskObj.getString("processdefinitionid");
						}
					}
				} catch (Exception e) {
					logger.warn("handleWfDialogStrategy: query procdefid from task error: " + e.getMessage());
				}
			}
			if (StringUtils.isNotBlank(taskDefKey) && StringUtils.isNotBlank(procdefidStr)) {
				try {
					// A procdefid that is not numeric throws here. The catch below then leaves
					// both flags false.
					Long procDefIdLong = Long.parseLong(procdefidStr);
					String finalTaskDefKey = taskDefKey;
					ProcessEngineConfigurationImpl engineConfig =
							(ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
					// The model is loaded through the engine's command executor, which supplies
					// the commandContext the lambda receives.
					BpmnModel bpmnModel = engineConfig.getCommandExecutor().execute(
							commandContext -> ProcessDefinitionUtil.getBpmnModel(procDefIdLong, null));
					if (bpmnModel != null) {
						FlowElement element = bpmnModel.getFlowElement(finalTaskDefKey);
						if (element instanceof UserTask) {
							SubmitRemarkModel remarkModel = ((UserTask) element).getSubmitRemarkModel();
							// On resubmit, the node's own remark setting decides, and only for
							// operations the node lists.
							if (remarkModel != null && remarkModel.isSubmitremarkenabled() &&
									isOpKeyInNodeOperations((UserTask) element, opKey)) {
								needSubmitRemark = true;
								remarkRequired = remarkModel.isSubmitremarkrequired();
							}
						}
					}
				} catch (Exception e) {
					warn("handleWfDialogStrategy: check node-level submitRemark error", e);
				}
			}
		}
		return new boolean[]{needSubmitRemark, remarkRequired};
	}

	/**
	 * 判断给定的操作 key 是否在节点配置的操作列表中。
	 * 操作 key 或节点操作列表为空时，视为允许。
	 */
	private boolean isOpKeyInNodeOperations(UserTask userTask, String opKey) {
		if(WfUtils.isEmpty(opKey)){
			return true;
		}
		String operationStr = userTask.getOperationStr();
		if (WfUtils.isEmpty(operationStr)) {
			return true;
		}
		// Entries are compared exactly as written after splitting on commas. For "submit, audit",
		// the second entry is " audit" with its space.
		return Arrays.asList(operationStr.split(",")).contains(opKey);
	}

	/**
	 * 判断当前单据是否已有关联的流程实例（重新提交场景）。
	 */
	private boolean isResubmitWithExistingProcess(IFormView view, ListSelectedRowCollection listSelectedData) {
		try {
			String businessKey = null;
			if (listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
				Object pk = listSelectedData.get(0).getPrimaryKeyValue();
				if (pk != null) {
					businessKey = pk.toString();
				}
			} else {
				DynamicObject entity = view.getModel().getDataEntity();
				if (entity != null && entity.getPkValue() != null) {
					businessKey = entity.getPkValue().toString();
				}
			}
			// A blank key or the key "0" means the bill has no saved id yet, so it cannot have a
			// process instance.
			if (!StringUtils.isNotBlank(businessKey) || "0".equalsIgnoreCase(businessKey)) {
				return false;
			}
			Long procInstId = this.getProcessInstanceIdByBusinessKey(businessKey);
			// Errors count as "not a resubmit", which sends the caller down the engine-config
			// path.
			return procInstId != null && procInstId > 0;
		} catch (Exception e) {
			logger.warn("isResubmitWithExistingProcess error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * 显示指派人员弹窗。
	 *
	 * @param wfOptionsMap                wfOptions 变量（存放指派结果参数）
	 * @param opKey                       操作 key
	 * @param scene                       当前场景
	 * @param modelType                   模式类型
	 * @param entityId                    实体标识符
	 * @param pageId                      父弹窗 pageId
	 * @param listSelectedData            列表选中行
	 * @param needSubmitRemark            是否同时配置反馈意见
	 * @param remarkRequired              反馈意见是否必填
	 * @return 是否成功弹窗
	 */
	private boolean showAssignPersonDialog(IFormView view, OperateOption option, Map<String, String> wfOptionsMap,
										   String opKey, String scene, String modelType,
										   String entityId, String pageId,
										   ListSelectedRowCollection listSelectedData,
										   boolean needSubmitRemark, boolean remarkRequired) {
		String val = wfOptionsMap.get("procdefid");
		// Without a procdefid in wfOptionsMap no dialog opens and false is returned.
		if ((val == null) || val.isEmpty()) {
			return false;
		}
		DynamicObject dataEntity = view.getModel().getDataEntity();
		// 移动端表单和列表场景，用选中行的 id 加载业务数据
		if (("mobileform".equalsIgnoreCase(modelType) || "list".equalsIgnoreCase(modelType)) && listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
			Object pk = listSelectedData.get(0).getPrimaryKeyValue();
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
			dataEntity = BusinessDataReader.loadSingle(pk, type);
		}

		// An explicit pageId wins. Otherwise the current view is the parent, and callbacks find it
		// through parentPageId.
		String parentPageId = pageId == null ? view.getPageId() : pageId;
		option.setVariableValue("parentPageId", parentPageId);
		wfOptionsMap.put("parentPageId", parentPageId);

		// With a remark needed, the assign dialog is step one. Its close callback opens the remark
		// dialog and reads the wf_* keys cached below.
		if (needSubmitRemark) {
			// 同时需要指派人员和配置反馈意见：先打开人员指派对话框，回调中再打开反馈意见
			FormShowParameter para = this.getAllowPersonParameter(wfOptionsMap, dataEntity,
					new CloseCallBack("kd.bos.workflow.taskcenter.plugin.SubmitRemarkCloseCallBack", "wfAssignPersonStep1ForRemark"), scene);
			if (para != null) {
				copyServiceAppId(view, para);
				para.setCustomParam("wf_stepMode", "true");
				para.setCustomParam("needSubmitRemark", "true");
				view.showForm(para);
				// 缓存人员指派所需的状态和变量到 page cache
				cacheForAssignPersonWithRemark(view, option, wfOptionsMap, opKey, para, remarkRequired);
				return true;
			} else {
				view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理",
						"WorkflowServiceImpl_assignPerson", "bos-wf-engine"));
			}
		} else {
			// 仅指派人员
			FormShowParameter para = this.getAllowPersonParameter(wfOptionsMap, dataEntity,
					new CloseCallBack("kd.bos.entity.wf.WfAssignNextPersonCloseCallBack", "wfAssignNextAllowPerson"), scene);
			if (para != null) {
				copyServiceAppId(view, para);
				view.showForm(para);
				// 缓存状态变量到 page cache，供回调使用
				cacheForAssignPersonOnly(view, option, wfOptionsMap, opKey, para);
				return true;
			} else {
				view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理",
						"WorkflowServiceImpl_assignPerson", "bos-wf-engine"));
			}
		}
		return false;
	}

	/**
	 * 显示反馈意见对话框。
	 *
	 * @param wfOptionsMap  wfOptions 变量（存放流程相关参数）
	 * @param opKey         操作 key
	 * @param remarkRequired 反馈意见是否必填
	 * @return 是否成功弹窗
	 */
	private boolean showSubmitRemarkDialog(IFormView view, OperateOption option, Map<String, String> wfOptionsMap,
										   String opKey, boolean remarkRequired) {
		// 单独配置反馈意见：直接打开反馈意见对话框
		FormShowParameter remarkParam = new FormShowParameter();
		remarkParam.setFormId("wf_submitremarkdialog");
		remarkParam.getOpenStyle().setShowType(ShowType.Modal);
		remarkParam.setCaption(ResManager.loadKDString("填写反馈意见",
				"WorkflowServiceImpl_submitRemark", "bos-wf-engine"));
		// Always returns true once the form is shown. Callbacks rely on the cached keys written
		// after showForm.
		remarkParam.setCustomParam("remarkRequired", remarkRequired);
		// 单独弹出时不显示上一步
		remarkParam.setCustomParam("showPrevStep", false);
		remarkParam.setCloseCallBack(new CloseCallBack(
				"kd.bos.workflow.taskcenter.plugin.SubmitRemarkCloseCallBack", "wfSubmitRemarkConfirm"));
		view.showForm(remarkParam);

		// 缓存操作变量到 page cache，供反馈意见回调使用
		IPageCache cache = view.getPageCache();
		cache.put("operateKey", opKey);
		Map<String, String> optionVariables = option.getVariables();
		if (optionVariables != null) {
			// This changes the option's own variable map. Entries from wfOptionsMap replace option
			// entries with the same key.
			optionVariables.putAll(wfOptionsMap);
			// The remark-only callback reads this key, not "optionVariables".
			cache.put("wf_remarkOptionVariables", SerializationUtils.toJsonString(optionVariables));
		}
		return true;
	}

	/**
	 * 将人员指派+反馈意见场景的变量缓存到 page cache。
	 */
	private void cacheForAssignPersonWithRemark(IFormView view, OperateOption option,
												Map<String, String> wfOptionsMap, String opKey, FormShowParameter para,
												boolean remarkRequired) {
		IPageCache cache = view.getPageCache();
		// 1. operateKey
		cache.put("operateKey", opKey);
		// 2. OptionVariables
		Map<String, String> optionVariables = option.getVariables();
		if (optionVariables != null) {
			// This merges wfOptionsMap into the live option variables before serializing, so the
			// option itself carries the assignment results afterwards.
			optionVariables.putAll(wfOptionsMap);
			cache.put("optionVariables", SerializationUtils.toJsonString(optionVariables));
		}
		// 3. WfOptionsMap
		cache.put("wf_wfOptionsMap", SerializationUtils.toJsonString(wfOptionsMap));
		// 4. taskdefinitionkey
		Object taskdefinitionkey = para.getCustomParam("taskdefinitionkey");
		// A missing key is stored as an empty string, so the cache never holds null.
		cache.put("taskdefinitionkey", taskdefinitionkey != null ? taskdefinitionkey.toString() : "");
		// 5. needSubmitRemark 标志
		cache.put("wf_needSubmitRemark", "true");
		// 6. remarkRequired
		cache.put("wf_remarkRequired", String.valueOf(remarkRequired));
	}

	/**
	 * 将仅人员指派场景的变量缓存到 page cache。
	 */
	private void cacheForAssignPersonOnly(IFormView view, OperateOption option,
										  Map<String, String> wfOptionsMap, String opKey, FormShowParameter para) {
		IPageCache cache = view.getPageCache();
		// 1. operateKey
		cache.put("operateKey", opKey);
		// 2. OptionVariables
		Map<String, String> optionVariables = option.getVariables();
		if (optionVariables != null) {
			// Same merge as the remark variant: the option's variable map is changed in place.
			optionVariables.putAll(wfOptionsMap);
			cache.put("optionVariables", SerializationUtils.toJsonString(optionVariables));
		}
		// 3. taskdefinitionkey
		Object taskdefinitionkey = para.getCustomParam("taskdefinitionkey");
		cache.put("taskdefinitionkey", taskdefinitionkey != null ? taskdefinitionkey.toString() : "");
	}

	/**
	 * 将父窗口的 serviceAppId 传递到子弹窗。
	 */
	private void copyServiceAppId(IFormView view, FormShowParameter para) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		if (formShowParameter != null) {
			String pServiceAppId = formShowParameter.getServiceAppId();
			// The id is passed on only when non-empty, so the child keeps its default otherwise.
			if (StringUtils.isNotEmpty(pServiceAppId)) {
				para.setCustomParam("serviceAppId", pServiceAppId);
			}
		}
	}

	/**
	 * 解析任务定义 key。优先级：wfOptionsMap -> option变量 -> 表单参数 -> 查task表
	 */
	private String resolveTaskDefinitionKey(IFormView view, OperateOption option,
											Map<String, String> wfOptionsMap,
											ListSelectedRowCollection listSelectedData) {
		// The keys differ by source: "nodeid" in wfOptionsMap, "taskdefinitionkey" in the option,
		// "taskDefinitionKey" in the form parameters.
		String taskDefKey = wfOptionsMap.get("nodeid");
		if (StringUtils.isBlank(taskDefKey)) {
			taskDefKey = option.getVariableValue("taskdefinitionkey", "");
		}
		if (StringUtils.isBlank(taskDefKey)) {
			// getFormShowParameter is dereferenced without a null check here, unlike
			// copyServiceAppId.
			Object obj = view.getFormShowParameter().getCustomParam("taskDefinitionKey");
			if (obj != null) {
				taskDefKey = obj.toString();
			}
		}
		// 如果仍然没有，从任务表查询当前任务的 taskdefinitionkey
		if (StringUtils.isBlank(taskDefKey)) {
			String businessKey = null;
			if (listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
				Object pk = listSelectedData.get(0).getPrimaryKeyValue();
				if (pk != null) {
					businessKey = pk.toString();
				}
			} else {
				DynamicObject entity = view.getModel().getDataEntity();
				if (entity != null && entity.getPkValue() != null) {
					businessKey = entity.getPkValue().toString();
				}
			}
			if (StringUtils.isNotBlank(businessKey)) {
				try {
					// queryOne returns a single row even if several tasks share the businessKey.
					// If nothing is found the result may stay blank.
					DynamicObject taskObj = QueryServiceHelper.queryOne("wf_task",
							"taskdefinitionkey",
							new QFilter[]{new QFilter("businesskey", "=", businessKey)});
					if (taskObj != null) {
						taskDefKey = taskObj.getString("taskdefinitionkey");
					}
				} catch (Exception e) {
					// Failures are logged and a blank key is returned. The caller then skips the
					// node check.
					logger.warn("resolveTaskDefinitionKey: query task error: " + e.getMessage());
				}
			}
		}
		return taskDefKey;
	}

	/**
	 * 解析 businessKey（从列表选中行或表单数据实体）。
	 */
	private String resolveBusinessKey(IFormView view, ListSelectedRowCollection listSelectedData) {
		// Unlike isResubmitWithExistingProcess, a selected row with a null pk falls back to the
		// form's data entity.
		if (listSelectedData != null && listSelectedData.size() > 0 && listSelectedData.get(0) != null) {
			Object pk = listSelectedData.get(0).getPrimaryKeyValue();
			if (pk != null) {
				return pk.toString();
			}
		}
		DynamicObject entity = view.getModel().getDataEntity();
		if (entity != null && entity.getPkValue() != null) {
			return entity.getPkValue().toString();
		}
		return null;
	}

	// ==================== 日志工具方法 ====================

	private void warn(String log, Throwable e) {
		logger.warn(log, e);
	}

	private void error(String log, Throwable e) {
		logger.error(log, e);
	}

	private void info(String log) {
		logger.info(log);
	}
}
