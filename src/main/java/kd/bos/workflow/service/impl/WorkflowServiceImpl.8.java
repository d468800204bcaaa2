package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.BatchResult;
import kd.bos.workflow.api.model.CompleteTaskParam;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService, IEventService {

	private static final Object COMPLETETASK;

	private final Log logger = LogFactory.getLog(getClass());

	private RuntimeService runtimeService;

	private TaskService taskService;

	/**
	 * Throws when no runtime service is available, meaning the engine has not started.
	 */
	@Override
	public boolean hasTrueCondition(String expression, VariableScope variableScope) {
		assertInServiceAndLog("hasTrueCondition", expression, variableScope);
		RuntimeService runtimeService = this.getRuntimeService();
		if (runtimeService != null) {
			return runtimeService.hasTrueCondition(expression, variableScope);
		} else {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
	}

	/**
	 * A zero user ID is treated the same as null.
	 */
	public void suspendProcessInstanceByUserId(Long userId, ILocaleString suspendReason) {
         // 用户ID或挂起原因为空时抛出参数错误异常
		if (userId == null || userId == 0 || WfUtils.isEmpty(suspendReason)) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("参数错误", "WorkflowServiceImpl_43", "bos-wf-engine", new Object[0]));
		}
		ManagementService managementService = getManagementService();
		managementService.suspendProcessInstanceAndRuleByUserId(userId, suspendReason);
	}

	/**
	 * A zero user ID is treated the same as null.
	 */
	public void activateProcessInstanceByUserId(Long userId) {
		// 用户ID为空时抛出参数错误异常
		if (userId == null || userId == 0) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("参数错误", "WorkflowServiceImpl_43", "bos-wf-engine", new Object[0]));
		}

		final ManagementService managementService = getManagementService();
		managementService.activateProcessInstanceAndRuleByUserId(userId);

	}

	public List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
		return getTaskService().getProcessWindow(businessKey);
	}

	public List<Map<String, Object>> getProcessWindowRecords(Long procDefId, DynamicObject billObj) {
		return getTaskService().getProcessWindow(procDefId, billObj);
	}

	public List<Map<String, Object>> getProcessWindowRecords(String opKey, DynamicObject billObj) {
		return getTaskService().getProcessWindow(opKey, billObj);
	}

    /**
     * The operator is the current request user, parsed as a Long. A non-numeric user ID raises
     * NumberFormatException.
     */
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
        Map<String, Object> dynInfo) {
        this.taskService = this.getTaskService();
        taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
            Long.parseLong(RequestContext.get().getUserId()), true, dynInfo);
    }

    public String taskCoordinate(Long taskId, List<Long> coordinatorIds, ILocaleString coordinateMsg,
        Boolean publicAdvice, Map<String, Object> dynInfo) {
    	this.taskService = this.getTaskService();
    	return taskService.taskCoordinateRequest(taskId, false, coordinatorIds, coordinateMsg,
            Long.parseLong(RequestContext.get().getUserId()), publicAdvice, dynInfo);
    }

    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
        String auditMessage, boolean isCheck) {
        completeTask(businessKey, nodeId, userId, decOptionNumber, auditMessage, isCheck, new HashMap<String, Object>());
    }

    /**
     * Finds the current task for the business key and node first; isCheck is passed through to
     * that lookup.
     */
    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
        String auditMessage, boolean isCheck, Map<String, Object> variables) {
        assertInServiceAndLog(COMPLETETASK, businessKey, nodeId, userId, decOptionNumber, auditMessage);
        Long taskId = getTaskService().findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, userId, isCheck);
        if (taskId != null) {
        	completeTask(taskId, userId, decOptionNumber, auditMessage, variables);
        } else {
            throw new KDBizException(
                ResManager.loadKDString("未找到对应的任务，或传递给了不可用的用户。", "WorkflowServiceImpl_18", "bos-wf-engine", new Object[0]));
        }
    }
    
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        completeTask(taskId, userId, decOptionNumber, auditMessage, new HashMap<String, Object>());
    }
    
    /**
     * Runs as a batch of one and turns that item's failure into a KDBizException. If the batch
     * result has no item results, it returns without an exception.
     */
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage,
        Map<String, Object> variables) {
    	
    	List<CompleteTaskParam> completeTaskParamList = new ArrayList<>(1);
    	CompleteTaskParam completeTaskParam = new CompleteTaskParam();
    	completeTaskParam.setTaskId(taskId);
    	completeTaskParam.setUserId(userId);
    	completeTaskParam.setDecOptionNumber(decOptionNumber);
    	completeTaskParam.setAuditMessage(auditMessage);
    	completeTaskParam.setVariables(variables);
    	
    	logger.info("completeTask.param:{}", completeTaskParam);
    	completeTaskParamList.add(completeTaskParam);
    	
    	BatchResult batchResult = batchCompleteTask(completeTaskParamList);
    	if (batchResult != null && WfUtils.isNotEmptyForCollection(batchResult.getResults())) {
    		BatchResult.ItemResult itemResult = (BatchResult.ItemResult) batchResult.getResults().get(0);
    		if (!itemResult.isSuccess()) {
    			throw new KDBizException(itemResult.getErrorMessage());
    		}
    	}
    }
    
	/**
	 * Completes up to 99 tasks in one call; 100 or more, or an empty list, is rejected with an
	 * exception before any item is processed. Every other failure is recorded per item in the
	 * returned result, so one bad item never stops the rest.
	 */
	public BatchResult batchCompleteTask(List<CompleteTaskParam> completeTaskParamList) {
		assertInServiceAndLog(COMPLETETASK, completeTaskParamList);

		// 是否为空或超过100条
		if (WfUtils.isEmptyForCollection(completeTaskParamList) || completeTaskParamList.size() >= 100) {
			throw new KDBizException(ResManager.loadKDString("批量完成任务为空或超过100条，请调整。", "WorkflowServiceImpl_73", "bos-wf-engine", new Object[0]));
		}

		logger.info("batchCompleteTask.completeTaskParamList:{}", completeTaskParamList);

		BatchResult batchResult = new BatchResult(true);
		int successCount = 0;

		// Items without a task ID are resolved together in one lookup by business key and node ID.
		// Items that already have an ID go straight to the completion list, so they are completed
		// before the resolved ones.
		List<CompleteTaskParam> needQueryTaskIdParamList = new ArrayList<>(completeTaskParamList.size());
		List<CompleteTaskParam> successParamList = new ArrayList<>(completeTaskParamList.size());

		for (CompleteTaskParam completeTaskParam : completeTaskParamList) {
			String decOptionNumber = completeTaskParam.getDecOptionNumber();
			Long taskId = completeTaskParam.getTaskId();

			// 是否输入了决策项
			if (WfUtils.isEmpty(decOptionNumber)) {
				batchResult.addFailResult(completeTaskParam,
						ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
				continue;
			}

			// 是否输入了当前任务ID(或业务key和节点ID不为空)
			if (WfUtils.isEmpty(taskId)) {
				if (WfUtils.isEmpty(completeTaskParam.getBusinessKey())
						|| WfUtils.isEmpty(completeTaskParam.getNodeId())) {
					batchResult.addFailResult(completeTaskParam,
							ResManager.loadKDString("当任务ID为空时，需要传入业务主键ID和流程节点ID。", "WorkflowServiceImpl_74", "bos-wf-engine",
									new Object[0]));
					continue;
				}

				needQueryTaskIdParamList.add(completeTaskParam);
			} else {
				successParamList.add(completeTaskParam);
			}
		}

		if (needQueryTaskIdParamList.size() > 0) {
			getTaskService().setCurTaskByBusinessKeyAndNodeId(needQueryTaskIdParamList);
		}

		for (CompleteTaskParam completeTaskParam : needQueryTaskIdParamList) {
			// 是否找到了当前任务ID
			if (WfUtils.isEmpty(completeTaskParam.getTaskId())) {
				batchResult.addFailResult(completeTaskParam,
						ResManager.loadKDString("未找到对应的任务，或传递给了不可用的用户。", "WorkflowServiceImpl_18", "bos-wf-engine", new Object[0]));
				continue;
			}
			
			successParamList.add(completeTaskParam);
		}
		
		// When no item passed validation, the batch returns early and every input is counted as
		// failed.
		if (successParamList.size() == 0) {
			batchResult.setSuccess(false);
			batchResult.setSuccessCount(0);
			batchResult.setFailCount(completeTaskParamList.size());
			return batchResult;
		}
		
		for (CompleteTaskParam completeTaskParam : successParamList) {
			String decOptionNumber = completeTaskParam.getDecOptionNumber();
			Long taskId = completeTaskParam.getTaskId();
			Long userId = completeTaskParam.getUserId();
			Map<String, Object> variables = completeTaskParam.getVariables();
			String auditMessage = completeTaskParam.getAuditMessage();

			// Per-task lock key, e.g. task 42 gives "wf/taskcomplete/42". A concurrent completion
			// of the same task gets the "locked" failure instead of running twice.
			String markId = String.format("wf/taskcomplete/%s", taskId);
			boolean needRemove = false;
			String jsonObject = null;
			try {
				// A positive count means this call took the lock. Only then is needRemove set, so
				// the finally block never releases a lock held by another caller.
				long cnl = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
				if (cnl > 0) {
					needRemove = true;
					boolean varify = true;
					// With no variables a fresh map is used and verify stays true. A non-empty
					// caller map is written into below, so the caller sees the added keys
					// afterwards.
					if (WfUtils.isEmptyForMap(variables)) {
						variables = new HashMap<>(8);
					} else {
						Object varifyObj = variables.get("verify");
						if (varifyObj instanceof Boolean) {
							varify = (Boolean) varifyObj;
						}
					}

					// An auditMessage already set as ILocaleString wins over the plain
					// auditMessage argument; anything else is overwritten.
					Object auditMessageVariables = variables.get("auditMessage");
					if (!(auditMessageVariables instanceof ILocaleString)) {
						variables.put("auditMessage", auditMessage);
					}

					// 变量赋值
					variables.put("auditNumber", decOptionNumber);
					if (WfUtils.isEmpty((String) variables.get("terminal"))) {
						variables.put("terminal", "api");
					}
					String auditType = (String) variables.get("auditType");
					// A reject that names no rejectBackToNode is forced to a plain reject, with
					// both flags set to "false".
					if ("reject".equalsIgnoreCase(auditType)) {
						Object rejectBackToNodeObj = variables.get("rejectBackToNode");
						if (rejectBackToNodeObj == null) {
							variables.put("allowRejectAndGoBack", "false");
							variables.put("rejectBackToNode", "false");
						}
					}
					// The string "true" in any case is normalised to lower case and also turns on
					// allowRejectAndGoBack, whether or not auditType is reject.
					if("true".equalsIgnoreCase((String) variables.get("rejectBackToNode"))){
						variables.put("allowRejectAndGoBack", "true");
						variables.put("rejectBackToNode", "true");
					}
					// verify=false skips the check and goes through updateBillAndComplete instead.
					if (varify) {
						jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
					} else {
						jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
					}

					// The engine answers with JSON holding "success" and "result". An empty or
					// unparsable answer counts as a failure with the generic message.
					if (WfUtils.isNotEmpty(jsonObject)) {
						JSONObject val = JSON.parseObject(jsonObject);
						if (val != null) {
							boolean ret = val.getBoolean("success");
							String msg = val.getString("result");
							if (!ret) {
								batchResult.addFailResult(completeTaskParam, msg);
							} else {
								batchResult.addSuccessResult(completeTaskParam);
								successCount++;
							}
						} else {
							batchResult.addFailResult(completeTaskParam, ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2",
									"bos-wf-engine", new Object[0]));
						}
					} else {
						batchResult.addFailResult(completeTaskParam,
								ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
					}
				} else {
					batchResult.addFailResult(completeTaskParam,
							ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。", "WorkflowServiceImpl_51", "bos-wf-engine",
									new Object[0]));
				}
			} catch (Exception e) {
				batchResult.addFailResult(completeTaskParam, e.getMessage());
			} finally {
				if (needRemove) {
					WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
				}
			}
		}

		// The batch counts as successful only when every input item succeeded. Items rejected
		// during validation count as failures. For example, 5 inputs with 1 missing its decision
		// number and 4 completed give success false, failCount 1 and successCount 4.
		batchResult.setSuccess((completeTaskParamList.size() == successCount) ? true : false);
		batchResult.setFailCount(completeTaskParamList.size() - successCount);
		batchResult.setSuccessCount(successCount);
		logger.info("batchCompleteTask.batchResult:{}", batchResult.toString());
		
		return batchResult;
	}

    /**
     * Uses the same variable preparation as batchCompleteTask but takes no task lock and does not
     * apply the reject flags. It throws on failure instead of collecting it.
     */
    @Override
    public void completeTaskForNewPage(Long taskId, Long userId, String decOptionNumber, String auditMessage,
        Map<String, Object> variables) {
        assertInServiceAndLog(COMPLETETASK, taskId, userId, decOptionNumber, auditMessage, variables);
        // 是否输入了决策项
        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(
                ResManager.loadKDString("传入的决策项编码不能为空。", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        }
        boolean varify = true;
        if (WfUtils.isEmptyForMap(variables)) {
            variables = new HashMap<String, Object>();
        } else {
            Object varifyObj = variables.get("verify");
            if (varifyObj instanceof Boolean) {
                varify = (Boolean) varifyObj;
            }
        }
        // 变量赋值
        Object auditMessageVariables = variables.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            variables.put("auditMessage", auditMessage);
        }
        variables.put("auditNumber", decOptionNumber);
        if (WfUtils.isEmpty((String)variables.get("terminal"))) {
            variables.put("terminal", "api");
        }
        String jsonObject = null;
        if (varify) {
            jsonObject = getTaskService().completeWithCheck(taskId, userId, variables);
        } else {
            jsonObject = getTaskService().updateBillAndComplete(taskId, userId, variables);
        }
        if (WfUtils.isNotEmpty(jsonObject)) {
            JSONObject val = JSON.parseObject(jsonObject);
            if (val != null) {
                boolean ret = val.getBoolean("success");
                String msg = val.getString("result");
                if (!ret) {
                    throw new KDBizException(msg);
                }
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }
        } else {
            throw new KDBizException(
                ResManager.loadKDString("当前任务未能正确完成。", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
        }
    }

	@Override
	public void completeCallActivity(Long runtimeExecuteId, Map<String, Object> vars) {
		this.runtimeService.completeCallActivity(runtimeExecuteId, vars);
	}

	public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
		this.taskService = this.getTaskService();
		return taskService.taskReminders(processInstanceId, reminderMsg, type);
	}

	/**
	 * Defaults the reminder type to "submit".
	 */
	public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg) {
		this.taskService = this.getTaskService();
		return taskService.taskReminders(processInstanceId, reminderMsg, "submit");
	}

	public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
		return getTaskService().taskReminders(processInstanceIds, reminderMsg);
	}

	public void taskCoordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attch) {
		assertInServiceAndLog("taskCoordinateReply", taskId, opinion, attch);
		// Lock key per task, e.g. task 42 gives "wf/lockjob/42". If the lock is already held, the
		// method returns without replying and without an error.
		String markId = String.format("wf/lockjob/%s", taskId);
		boolean needRemove = false;
		try {
			long cnl = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
			if (cnl > 0) {
				needRemove = true;
				this.taskService = this.getTaskService();
				TaskEntity taskEntity = (TaskEntity) taskService.createTaskQuery()
						.addFilter("id", taskId).singleResult();
				if (taskEntity == null) {
					throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
				}

				Map<String, Object> variables = new HashMap<>();
				// Attachments are stored only when present, serialised to JSON under
				// procAttachInfos.
				if (attch != null && !attch.isEmpty()) {
					variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
				}
				taskService.taskCoordinateReply(taskId, opinion, variables);
			}
		} finally {
			if (needRemove) {
				WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
			}
		}
	}

    /**
     * Same as the overload above, but passes userId on to the task service.
     */
    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attch, Long userId) {
        assertInServiceAndLog("taskCoordinateReply", taskId, opinion, attch);
        String markId = String.format("wf/lockjob/%s", taskId);
        boolean needRemove = false;
        try {
            long cnl = WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
            if (cnl > 0) {
                needRemove = true;
                this.taskService = this.getTaskService();
                TaskEntity taskEntity = (TaskEntity)taskService.createTaskQuery()
                    .addFilter("id", taskId).singleResult();
                if (taskEntity == null) {
                    throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
                }

                Map<String, Object> variables = new HashMap<>();
                if (attch != null && !attch.isEmpty()) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                taskService.taskCoordinateReply(taskId, opinion, variables, userId);
            }
        } finally {
            if (needRemove) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

	public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
		return getTaskService().getProcessSubjectByBusinessKey(businessKey);
	}

    public List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type) {
        List<OperationLogEntity> entities = getTaskService().getOperationLogs(processInstanceId, type);
        return getOperationLogInfos(entities);
    }

    /**
     * Returns null, not an empty list, when there are no log entries. For the opinion, NOpinion is
     * preferred whenever it is not empty; otherwise the old opinion is used.
     */
    private List<Map<String, Object>> getOperationLogInfos(List<OperationLogEntity> entities) {
        List<Map<String, Object>> operationLog = null;
        if (WfUtils.isNotEmptyForCollection(entities)) {
            operationLog = new ArrayList<>(entities.size());
            Map<String, Object> operationLogInfo = null;
            ILocaleString opinion = null;
            for (OperationLogEntity operationLogEntity : entities) {
                operationLogInfo = new HashMap<>(4);
                operationLogInfo.put("ownerId", operationLogEntity.getOwnerId());
                operationLogInfo.put("assigneeId", operationLogEntity.getAssigneeId());
                operationLogInfo.put("opinion",
                    WfUtils.isEmpty(operationLogEntity.getNOpinion()) ? operationLogEntity.getOpinion()
                        : operationLogEntity.getNOpinion());
                operationLogInfo.put("createDate", operationLogEntity.getCreateDate());
                operationLogInfo.put("type", operationLogEntity.getType());
                operationLog.add(operationLogInfo);
            }

        }

        return operationLog;
    }    
	
    public List<Map<String,Object>> getOperationLogByTaskId(Long taskId){
        List<OperationLogEntity> entities = getTaskService().getOperationLogByTaskId(taskId);
        return getOperationLogInfos(entities);
    }

}
