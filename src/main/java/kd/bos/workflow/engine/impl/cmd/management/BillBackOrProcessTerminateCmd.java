/*
 * Handles a bill execution in a business-flow process instance after its bill hits an exception or
 * is terminated. Depending on the case, it either abandons the whole flow or ends the bill's own
 * executions and tasks and can reactivate the upstream bill task. execute wraps doExecute in an
 * idempotency record, but only for BizFlow "unsubmit" runs that carry an operation root trace id.
 * doExecute chooses between abandonWholeBizFlow and the path endCurrentBillExecution →
 * endCurrentTask, then runs recoverSourceTask → createConvertTask when recovery is requested and
 * the target bill is gone. Task recovery and creation each use a distributed lock and a cache
 * marker per task id or business key, and command-context close listeners clear that marker.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.event.CompensationEventHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WfTraceType;

/**
 * The command returns null after doing the work, or "SKIP" when the idempotency check refuses to
 * run. All its state comes from the constructor and is read by the private steps.
 */
public class BillBackOrProcessTerminateCmd implements Command<String> {

    protected static Log logger = LogFactory.getLog(BillBackOrProcessTerminateCmd.class);

    /**
     * These are the values of scene. Any value other than SCENE_TERMINATE counts as a bill
     * exception, so the operation log and the terminate listeners run only for "terminate".
     */
    public static final String SCENE_TERMINATE = "terminate";
    public static final String SCENE_BILLEXCEPTION = "billException";

    /**
     * This key is read from the current job's handler configuration JSON and used to build the
     * idempotency id.
     */
    public static final String OPERATION_ROOT_TRACE_ID = "operation_root_trace_id";

    /**
     * The bill's execution being handled; its process instance id, business key and entity number
     * drive every lookup below.
     */
    private ExecutionEntity billExecution;
    private ILocaleString cause;
    /**
     * Defaults to bill exception; only the four- and five-argument constructors override it.
     */
    private String scene = SCENE_BILLEXCEPTION;
    /**
     * Compared case-insensitively with BillTask entity numbers in recoverSourceTask to choose
     * which source nodes to reactivate.
     */
    private String entityNumber;
    /**
     * Only the first constructor sets this; when it is false, recoverSourceTask is never reached.
     */
    private boolean tryRecoverTask;
    /**
     * "unsubmit" enables idempotency and the CallActivity child-deletion path, and "delete" allows
     * executions to be deleted. The scene-based constructors leave this null, so neither path
     * applies to them.
     */
    private String operation;

    /**
     * Forwarded unchanged to every AbandonProcessCmd; it stays null with the first constructor.
     */
    private Map<String, Object> params;
    
    /**
     * Recovery-oriented form: scene stays bill exception and params stays null.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber, ILocaleString cause,
                                         boolean recoveryTask, String operation) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.tryRecoverTask = recoveryTask;
        this.operation = operation;
    }

    /**
     * Scene-based form with no recovery and no operation, so it gets no idempotency and deletes no
     * executions.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber, ILocaleString cause, String scene) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.scene = scene;
    }

    /**
     * Same as the scene-based form, but forwards params to the abandon commands.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber, ILocaleString cause, String scene,
                                         Map<String, Object> params) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.scene = scene;
        this.params = params;
    }
    
    /**
     * Runs doExecute directly unless the BizFlow/unsubmit guard holds; in that case an idempotency
     * record is checked first and then marked success or fail. Exceptions are always rethrown.
     */
    @Override
    public String execute(CommandContext commandContext) {
    	String operationRootTraceId = getOperationRootTraceId(commandContext);
    	boolean idempotentFlag = false;
    	// Example: trace id "t1", business key "100" and recovery true give "t1_100_true", which
    	// becomes "bizflow_t1_100_true" once the guard applies.
    	String xid = operationRootTraceId + "_" + billExecution.getBusinessKey() + "_" + tryRecoverTask;
    	//仅业务流在unsubmit且存在操作根追踪ID时才加入幂等机制，避免产生太多幂等数据，影响性能
    	if("BizFlow".equals(billExecution.getProcessType()) && WfUtils.isNotEmpty(operationRootTraceId)
    			&& "unsubmit".equals(operation)) {
    		idempotentFlag = true; 
    		xid = "bizflow_" + xid;
    	}
    	// A false result means a record in a non-failed state already exists or the lock could not
    	// be taken; "SKIP" is then returned without doing any work.
    	if(idempotentFlag) {
    		boolean initIdempotentResult = initIdempotent(xid, billExecution.getBusinessKey());
    		if(!initIdempotentResult) {
    			return "SKIP";
    		}
    	}
    	try {
    		String unused = doExecute(commandContext);
    		// A successful record makes a repeat with the same xid return SKIP, because
    		// initIdempotent rejects every state except "failed".
    		if(idempotentFlag) {
    			IdempotentHelper.success(xid, null, billExecution.getBusinessKey(), billExecution.getProcessInstanceId(), null, null, null);
    		}
    		return unused;
    	}catch(Exception e) {
    		// Recording failure lets a later retry with the same xid pass initIdempotent.
    		if(idempotentFlag) {
    			IdempotentHelper.fail(xid, null, billExecution.getBusinessKey(), billExecution.getProcessInstanceId(), null, null, null);
    		}
    		throw e;
    	}
    }

    /**
     * Abandons the flow, or ends this bill's executions, then optionally revives the source bill
     * task and refreshes activity names. The finally block clears the cached executing-job entry
     * for this business in every outcome.
     */
    public String doExecute(CommandContext commandContext) {
        try {
            Long procinstId = billExecution.getProcessInstanceId();
            Long currentBillExeId = billExecution.getId();

            logger.debug(String.format("执行单据例外，procInstid[%s], billExecutionId[%s]", procinstId, currentBillExeId));

            ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();
            ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();

            // One pass over the instance's child executions collects the distinct bill executions
            // and the executions whose parent is this bill execution.
            List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
            List<ExecutionEntity> executeExecutions = new ArrayList<>(executions.size());
            List<ExecutionEntity> billExecutions = new ArrayList<>(16);
            for (ExecutionEntity e : executions) {
                // Skips the process instance's own execution, so it is never counted as a child.
                if (e.getId().equals(procinstId)) {
                    continue;
                }
                if (e.isBillExecution() && !billExecutions.contains(e)) {
                    billExecutions.add(e);
                }
                if (e.getParentId().equals(currentBillExeId)) {
                    executeExecutions.add(e);
                }
            }
            // Exactly one bill execution means this bill is the only bill in the flow.
            boolean isAbandonProcess = billExecutions.size() == 1;

            // These are the conversion records that produced this bill; an empty list means the
            // bill did not come from an upstream conversion.
            List<ExeConversionEntity> conversions = exeConversionMgr.getSourceExeConversionEntities(procinstId, billExecution.getEntityNumber(),
                    billExecution.getBusinessKey());
            boolean billException = !SCENE_TERMINATE.equals(scene);

            // All three conditions must hold: sole bill, executions under it, and no upstream
            // conversion. In that case the flow is abandoned and none of the steps below run.
            if (isAbandonProcess && executeExecutions != null && !executeExecutions.isEmpty() && conversions.isEmpty()) // 单据例外只要一个单据的流程，丢弃流程
            {
                abandonWholeBizFlow(commandContext, executionMgr, executeExecutions);
                return null;
            }
            // Ends or deactivates this bill's executions, then either deletes them or marks the
            // bill execution as aborted.
            endCurrentBillExecution(commandContext, procinstId, currentBillExeId, conversions);

            // Only the terminate scene writes an operation log and fires "billterminate" execution
            // listeners.
            if (!billException) {
                executeBillExecutionTerminateListeners(commandContext, "billterminate");
            }
            // Recovery is tried only when it was requested and the target bill record no longer
            // exists. Example: tryRecoverTask true with the bill deleted takes the else branch.
            boolean targetExist = WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey());
            if (!tryRecoverTask || targetExist) {
                logger.debug(String.format("目标单entityEntity[%s]pk[%s]还存在，不生成代办任务。", billExecution.getEntityNumber(), billExecution.getBusinessKey()));
            } else {
                // The conversions' source execution ids are the parents of the executions that
                // recoverSourceTask reactivates.
                Set<Long> srcExecutionIds = new HashSet<>(conversions.size());
                for (ExeConversionEntity c : conversions) {
                    srcExecutionIds.add(c.getSrcExecutionId());
                }
                logger.debug(String.format("节点回溯，目标实例%s", WfUtils.listToString(srcExecutionIds, ",")));
                if (!srcExecutionIds.isEmpty()) {
                    recoverSourceTask(commandContext, procinstId, executionMgr, srcExecutionIds);
                }
            }
            // 业务关系数据
            if (!targetExist) {
                // Relation data is removed only once the target bill itself is gone.
                BizFlowUtil.deleteBizRelationData(commandContext, billExecution.getBusinessKey());
            }

            BPMNUtil.updateActivityName(billExecution);
        } catch (Exception e) {
            logger.warn(String.format("BillBackOrProcessTerminate error %s", WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            // Runs on success and on failure, including the early abandon return.
            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(billExecution.getBusinessKey(), billExecution.getEntityNumber());
        }
        return null;
    }
    
    /**
     * Reads the operation root trace id from the current job's handler configuration; for example,
     * {"operation_root_trace_id":"t1"} yields "t1". Returns null when there is no job info, no
     * job, an empty configuration, or any error.
     */
    private String getOperationRootTraceId(CommandContext commandContext)
    {
    	try {
            // A null result here disables idempotency in execute.
            if (WfTraceType.get() == null || WfTraceType.get().getJobInfo() == null) {
                return null;
            }
            WfTraceType.WfTraceJobInfo jobInfo = WfTraceType.get().getJobInfo();
            JobEntity jobEntity = commandContext.getJobEntityManager().findById(jobInfo.getCurrentJobId());
            if (null == jobEntity || WfUtils.isEmpty(jobEntity.getJobHandlerConfiguration())) {
                return null;
            }
            String jobHandlerConfiguration = jobEntity.getJobHandlerConfiguration();
            // Any exception, such as malformed JSON, is swallowed and reported as no trace id.
            JSONObject jsonObject = JSONObject.parseObject(jobHandlerConfiguration);
            return jsonObject.getString(OPERATION_ROOT_TRACE_ID);
        } catch (Exception ex) {
        	return null;
        }
    }
    
    /**
     * Returns true only after writing an executing record while holding a distributed lock named
     * after the xid. An earlier record blocks the run unless its state is "failed".
     */
    private boolean initIdempotent(String xid, String businessKey) {
        IdempotentInfo idempotentInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
        // Any state other than "failed" counts as already handled.
        if (null != idempotentInfo && !"failed".equals(idempotentInfo.getState())) {
            return false;
        } 
        String lockKey	 = String.format("wf/idempotent/%s", xid);
        String lockDesc = String.format(ResManager.loadKDString("业务锁定[%1$s-%2$s]", "BillBackOrProcessTerminateCmd_4", "bos-wf-engine", new Object[0]), businessKey, xid);
        // The try-with-resources releases the lock as soon as the executing record is written.
        try (DLock lock = DLock.create(lockKey, lockDesc)) {
            // Waits up to 30000 ms for the lock; a timeout returns false and the caller skips.
            if (lock.tryLock(30000L)) {
                IdempotentHelper.initExecutingInfo(xid, null, billExecution.getBusinessKey(), billExecution.getProcessInstanceId(), null, null);
                return true;
            } 
            return false;
        } catch (Exception ex) {
            // Lock or record errors are treated as a refusal, so execute returns SKIP instead of
            // failing.
            return false;
        } 
    }

    /**
     * Abandons the flow from one of this bill's executions. It prefers the child of an inactive
     * call activity that carries this bill's business key, and otherwise uses the last execution
     * under the bill execution.
     */
    private void abandonWholeBizFlow(CommandContext commandContext, ExecutionEntityManager executionMgr, List<ExecutionEntity> executeExecutions) {
        ExecutionEntity executeExecution = executeExecutions.get(executeExecutions.size() - 1);
        Long executeExecutionId = null;
        // Only the first inactive execution standing on a CallActivity is considered.
        for (ExecutionEntity e : executeExecutions) {
            if (!e.isActive() && e.getCurrentFlowElement() instanceof CallActivity) {
                executeExecutionId = e.getId();
                break;
            }
        }
        if (WfUtils.isNotEmpty(executeExecutionId)) { // callActivity上的代办单据生成代办
            List<ExecutionEntity> subExes = executionMgr.findChildExecutionsByParentExecutionId(executeExecutionId);
            ExecutionEntity callActivitySubExe = null;
            // Matches by business key; with no match, the last execution is kept and a debug line
            // is logged.
            for (ExecutionEntity se : subExes) {
                if (se.getBusinessKey().equals(billExecution.getBusinessKey())) {
                    callActivitySubExe = se;
                    break;
                }
            }
            if (callActivitySubExe == null) {
                logger.debug(String.format("找不到节点%s执行实例%s的子流程多实例", executeExecution.getActivityId(), executeExecutionId));
            } else {
                executeExecution = callActivitySubExe;
            }
        }
        logger.debug(String.format("终止整个流程，执行实例%s", executeExecution.getId()));
        // Uses the reason "billExcepAbort", the same reason endCurrentTask uses for sub-process
        // aborts.
        new AbandonProcessCmd(cause, "billExcepAbort", params, executeExecution).execute(commandContext);
        // Checked after the abandon, so relation data is kept while the bill still exists.
        boolean targetExist = WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey());
        // 业务关系数据
        if (!targetExist) {
            BizFlowUtil.deleteBizRelationData(commandContext, billExecution.getBusinessKey());
        }
    }
        
    //结束中间例外执行实例的任务,实例本身
    private void endCurrentBillExecution(CommandContext commandContext, Long procinstId, Long currentBillExeId, List<ExeConversionEntity> conversions) {
        // Ends each execution under this bill for its business key. If any execution was deleted,
        // the bill's conversion records are deleted too; otherwise the bill execution gets abort
        // type 1 and is saved.
        ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        // This is the node where the upstream conversion happened, which endCurrentTask treats
        // specially. It is an empty string when there are no conversions.
        String sourceBillConvertNodeId = WfUtils.isEmptyForCollection(conversions) ? "" : conversions.get(0).getActivityId();
        List<ExecutionEntity> executeExecutions = executionMgr.findExecuteExecutionByBillExecutionIdAndPk(currentBillExeId, billExecution.getBusinessKey());

        // These are conversions whose source is this bill execution, i.e. downstream bills already
        // converted from it; any such record prevents deletion.
        List<ExeConversionEntity> tarConversions = exeConversionMgr.findByQueryFilters(new QFilter[]{new QFilter("procinstid", "=", procinstId)
                .and("srcexecutionid", "=", billExecution.getId())});
        boolean billException = !SCENE_TERMINATE.equals(scene);

        boolean deleteExecution = false;
        if (executeExecutions != null && !executeExecutions.isEmpty()) // 非空
        {
            for (ExecutionEntity e : executeExecutions) {
                // A null execution, or one without a current flow element, aborts the command with
                // a bill exception error.
                if (e == null || e.getCurrentFlowElement() == null) {
                    throw new WFException(WFErrorCode.billExceptionError(), String.format(ResManager.loadKDString("数据错误，没有businesskey为%s的执行实例。", "BillBackOrProcessTerminateCmd_1", "bos-wf-engine", new Object[0]), billExecution.getBusinessKey()));
                }
                // Only live work is ended: active executions or multi-instance roots.
                if (e.isActive() || e.isMultiInstanceRoot()) {
                    endCurrentTask(commandContext, procinstId, e, sourceBillConvertNodeId.equals(e.getCurrentActivityId()));
                }
                // Deletion needs all four conditions: no downstream conversions, the
                // bill-exception scene, the node not flagged as delay-handled, and operation
                // "delete". An "unsubmit", for example, only deactivates the execution.
                String currentNodeId = e.getCurrentActivityId();
                // 如果有正在处理中的单据类操作，还没有转换出去，跳过,不删除。
                if (tarConversions.isEmpty() && billException && !currentNodeId.equals(e.getVariableLocal("billExceptionDelayHandle")) && "delete".equals(operation)) {
                    deleteExecution = true;
                    executionMgr.delete(e);
                    executionMgr.delete(billExecution);
                    logger.debug(String.format("删除执行实例billExec:[%s],exec[%s]", billExecution.getId(), e.getId()));
                } else {
                    // An execution flagged by endCurrentTask as delay-handled at its current node
                    // is left active.
                    if (!currentNodeId.equals(e.getVariableLocal("billExceptionDelayHandle"))) {
                        e.setActive(false);
                        logger.debug(String.format("操作为[%s]或后续存在转换记录，执行实例billExec:[%s],exec[%s]置为非活动", operation, billExecution.getId(), e.getId()));
                    }
                }
            }
        }

        // Set if any execution in the loop was deleted; the upstream conversion records are then
        // removed as well.
        if (deleteExecution) {
            for (ExeConversionEntity ec : conversions) {
                exeConversionMgr.delete(ec);
                logger.debug(String.format("删除转换记录原单%s-%s,目标单%s-%s", ec.getSrcBusinesskey(), ec.getSrcEntityNumber(), ec.getTagBusinesskey(), ec.getTagEntityNumber()));
            }
        } else {
            // Otherwise the bill execution is kept but recorded as abnormally terminated.
            if (billExecution != null) {
                billExecution.setAbortType(1);//置为异常终止
                executionMgr.update(billExecution);
            }
        }
    }

    /**
     * Stops the work at one execution's current node according to the node type, closes its
     * activity instance and deletes its dead-letter jobs. Jobs, timer jobs and event subscriptions
     * are cleared only when errorAtCovertNode is false.
     */
    private void endCurrentTask(CommandContext commandContext, Long procinstId, ExecutionEntity executeExecution, boolean errorAtCovertNode) {
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        FlowElement currentNode = executeExecution.getCurrentFlowElement();
        String currentNodeId = currentNode.getId();
        Long currentExeId = executeExecution.getId();

        logger.debug(String.format("结束当前节点%s，executeExecution=%s", currentNodeId, currentExeId));

        if (currentNode instanceof CallActivity) {
            // For unsubmit, the call activity loses its multi-instance-root flag and all its child
            // executions are deleted; no sub-process is aborted on this path.
            if ("unsubmit".equals(operation)) {
                executeExecution.setMultiInstanceRoot(false);
                List<ExecutionEntity> mcExecutions = executionMgr.findChildExecutionsByParentExecutionId(executeExecution.getId());
                if (mcExecutions != null) {
                    for (ExecutionEntity e : mcExecutions) {
                        logger.debug(String.format("delete callactivity subExecutuion %s", e.getId()));
                        executionMgr.delete(e);
                    }
                }
            } else {
                // Otherwise, the child execution with this bill's business key leads to the
                // sub-process instance, which is abandoned. If either one is not found, a bill
                // exception error is raised.
                List<ExecutionEntity> multiProcessExes = executionMgr.findChildExecutionsByParentExecutionId(currentExeId);
                Long subParentExecutionId = null;
                if (!multiProcessExes.isEmpty()) {
                    for (ExecutionEntity e : multiProcessExes) {
                        if (e.getBusinessKey().equals(billExecution.getBusinessKey())) {
                            subParentExecutionId = e.getId();
                            break;
                        }
                    }
                } else {
                    logger.debug(String.format("找不到节点%s执行实例%s的子流程多实例", currentNode.getId(), currentExeId));
                }
                ExecutionEntity subProcessInst = null;
                if (subParentExecutionId == null || (subProcessInst = executionMgr.findSubProcessInstanceBySuperExecutionId(subParentExecutionId)) == null) {
                    throw new WFException(WFErrorCode.billExceptionError(), String.format(ResManager.loadKDString("找不到节点%1$s执行实例%2$s的子流程多实例。", "BillBackOrProcessTerminateCmd_2", "bos-wf-engine", new Object[0]), currentNode.getId(), currentExeId));
                }
                logger.debug(String.format("终止子流程%s", subProcessInst.getProcessInstanceId()));
                new AbandonProcessCmd(subProcessInst.getProcessInstanceId(), cause, "billExcepAbort", params).execute(commandContext);
                // This flag makes endCurrentBillExecution neither delete nor deactivate the
                // execution; the scene is stored beside it.
                executeExecution.setVariableLocal("billExceptionDelayHandle", currentNodeId);//标记已处理。
                executeExecution.setVariableLocal("exceptionScense", scene);//传递异常操作类型
            }
        } else if (BpmnModelUtil.instanceofUserTask(currentNode.getType())) {
            // A user task may own a sub-process instance; that instance is abandoned and the node
            // is flagged the same way as a call activity.
            ExecutionEntity subProcessExe = executionMgr.findSubProcessInstanceBySuperExecutionId(currentExeId);
            if (subProcessExe != null) //终止子流程。
            {
                logger.debug(String.format("终止单据子流程%s", subProcessExe.getProcessInstanceId()));
                new AbandonProcessCmd(subProcessExe.getProcessInstanceId(), cause, "billExcepAbort", params).execute(commandContext);
                executeExecution.setVariableLocal("billExceptionDelayHandle", currentNodeId);
                executeExecution.setVariableLocal("exceptionScense", scene);//传递异常操作类型
            }
            Long taskId = executeExecution.getCurrentTaskId();
            // At the upstream conversion node, or when there is no task id, the task and its to-do
            // are left in place and only a debug line is logged.
            if (errorAtCovertNode || WfUtils.isEmpty(taskId)) {
                logger.debug(String.format("这种情况一定要记录!exec:[%s]", executeExecution.getId()));
            } else {
                logger.debug(String.format("删除任务%s和代办", taskId));
                // Deletes the task with reason "billExcepAbort", then its to-do message.
                commandContext.getTaskHelper().deleteTask(taskId, "billExcepAbort", false);
                BizFlowUtil.deleteToDoMsg(commandContext, taskId);
            }
        } else if ("CompensateTask".equals(currentNode.getType())) {
            // For a compensation task, the compensate handler records a new activity instance. The
            // incoming instance's target is pointed at it, and it becomes the execution's current
            // activity instance.
            CompensationEventHandler handler = (CompensationEventHandler) commandContext.getProcessEngineConfiguration().getEventHandler("compensate");
            HistoricActivityInstanceEntity compenstateTaskActinst = handler.recordActivity(executeExecution, currentNode, commandContext);
            HistoricActivityInstanceEntity inFlowInst = commandContext.getHistoricActivityInstanceEntityManager().findById(executeExecution.getCurrentActInstId());
            inFlowInst.setTargetElementId(compenstateTaskActinst.getId());
            commandContext.getHistoricActivityInstanceEntityManager().update(inFlowInst);
            executeExecution.setCurrentActInstId(compenstateTaskActinst.getId());
        }

        // The ended activity instance's execution id and element id scope the job cleanup below.
        HistoricActivityInstanceEntity currentActInst = BizFlowUtil.makeEndActInst(commandContext, executeExecution);
        // Dead-letter jobs of the execution are deleted in every case.
        commandContext.getDeadLetterJobEntityManager().deleteByFilters(new QFilter[]{new QFilter("executionId", "=", currentExeId)});
        if (!errorAtCovertNode) {
            logger.debug("删除job，timerjob，事件订阅，异常信息表");
            // If no activity instance comes back, job and timer job deletion is skipped, but event
            // subscriptions are still removed.
            if (currentActInst != null) {
                QFilter exeQf = new QFilter("executionId", "=", currentActInst.getExecutionId());
                QFilter actQf = new QFilter("elementId", "=", currentActInst.getActivityId());
                commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
                commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            }
            commandContext.getEventSubscriptionEntityManager().deleteByFilters(new QFilter[]{new QFilter("processInstanceId", "=", procinstId)
                    .and("executionId", "=", currentExeId).and("activityId", "=", currentNodeId)});
        }
    }

    /**
     * Writes an operation log, then fires the execution listeners of the bill's process definition
     * for the given event type; doExecute passes only "billterminate".
     */
    protected void executeBillExecutionTerminateListeners(CommandContext commandContext, String eventType) {
        saveOperationLog(commandContext);

        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(billExecution.getProcessDefinitionId(), billExecution.getProcessInstanceId());
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeExecutionListeners(process, billExecution, eventType);
    }

    /**
     * Builds an operation log of type "terminal_f" for the bill's current task and process
     * instance. It is stamped with the engine clock, owned by the current request user, and
     * carries the cause as its opinion.
     */
    private void saveOperationLog(CommandContext commandContext) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setTaskId(billExecution.getCurrentTaskId());
        operationLog.setProcInstId(billExecution.getProcessInstanceId());
        operationLog.setType("terminal_f");
        Long userId = RequestContext.get().getCurrUserId();
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(cause);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * Reactivates executions that sit at a BillTask whose entity number matches entityNumber and
     * whose parent is a source execution. It then restores the former task, or creates a new one
     * when there is no task id.
     */
    private void recoverSourceTask(CommandContext commandContext, Long procinstId, ExecutionEntityManager executionMgr, Set<Long> srcExecutionIds) {
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();
        List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procinstId);
        for (ExecutionEntity e : executions) {
            // Only executions whose parent is one of the source executions are candidates.
            if (srcExecutionIds.contains(e.getParentId())) {
                String cActivityId = e.getActivityId();
                logger.debug(String.format("exec[%s],activityid:[%s]", e.getId(), cActivityId));
                FlowElement elem = process.getFlowElement(cActivityId);
                BillTask bt = null;
                // Nodes that are not BillTasks are skipped with a debug line.
                if (elem instanceof BillTask) {
                    bt = (BillTask) elem;
                } else {
                    logger.debug(String.format("exec[%s],activityid:[%s] is not billtask", e.getId(), cActivityId));
                    continue;
                }
                if (bt.getEntityNumber().equalsIgnoreCase(entityNumber)) {
                    // An execution that is already active keeps its activity instance and goes
                    // straight to task handling.
                    if (!e.isActive()) {
                        e.setActive(true);
                        executionMgr.update(e);
                        // Both the execution and its parent are saved.
                        executionMgr.update(e.getParent());
                        logger.debug(String.format("激活单据时%s,执行实例%s", e.getId(), e.getParentId()));

                        HistoricActivityInstanceEntity hiActInst = actinstMgr.findById(e.getCurrentActInstId());
                        // If the last activity instance is a sequence flow, a new instance is
                        // created for the node and linked from the old one. Otherwise the old
                        // instance is reopened by clearing its end time, durations and target.
                        if (BpmnModelUtil.instanceofSequenceFlow(hiActInst.getActivityType())) {
                            HistoricActivityInstanceEntity newActInst = commandContext.getHistoryManager().createHistoricActivityInstanceEntity(e);
                            Long newId = newActInst.getId();
                            e.setCurrentActInstId(newId);
                            e.getParent().setCurrentActInstId(newId);
                            hiActInst.setTargetElementId(newId);
                            actinstMgr.update(hiActInst);
                        } else {
                            hiActInst.setEndTime(null);
                            hiActInst.setDurationInMillis(0L);
                            hiActInst.setRealDurationInMillis(0L);
                            hiActInst.setTargetElementId(null);
                            actinstMgr.update(hiActInst);
                            logger.debug(String.format("恢复活动实例%s=%s", hiActInst.getId(), hiActInst.getActivityId()));
                        }
                    }
                    // A task id means a task existed before, so it is restored from history
                    // instead of being created.
                    Long taskId = e.getCurrentTaskId();
                    if (WfUtils.isNotEmpty(taskId)) {
                        // Restoration proceeds only when the runtime task is gone and no cache
                        // marker exists for this task id.
                        boolean noConverteTask = taskMgr.findById(taskId) == null
                                && WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(String.valueOf(taskId)));
                        if (noConverteTask) {
                            try (DLock lock = DLock.create(String.format("wf/billExceptionCreateTask/%s", taskId),
                                    ResManager.loadKDString("创建补偿任务", "BillBackOrProcessTerminateCmd_3", "bos-wf-engine", new Object[0])).fastMode()) {
                                // Waits up to 60000 ms and re-checks both conditions under the
                                // lock; if the lock is not obtained, nothing is restored.
                                if (lock.tryLock(60000L)) {
                                    noConverteTask = taskMgr.findById(taskId) == null
                                            && WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(String.valueOf(taskId)));
                                    if (noConverteTask) {
                                        // The marker is set before restoring, so concurrent runs
                                        // see it; the close listener removes it.
                                        WfCacheHelper.putBillExceptionCreateTaskCache(String.valueOf(taskId), String.valueOf(taskId));
                                        logger.debug(String.format("恢复任务%s", taskId));
										// Reopens the historic task with handle state
										// "unConverted", rebuilds the runtime task from it, then
										// resets the assignee with null arguments.
										HistoricTaskInstanceEntity historicTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
										historicTask.setEndTime(null);
										historicTask.setDurationInMillis(0L);
										historicTask.setRealDurationInMillis(0L);
										historicTask.setHandleState("unConverted"); // 不转的补偿任务有可能是干扰任务
										TaskEntity task = taskMgr.recoverTask(historicTask);
										taskMgr.changeTaskAssignee(task, null, null);
										// The handled to-do is replaced by a new one only when the
										// bill task allows to-dos.
										if (bt.isAllowSendTodo()) {
											commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());
										}
                                    }
                                }
                            } finally {
                                // Registered whether or not the lock was obtained; it drops the
                                // task-id marker when the command context closes, on success or
                                // failure.
                                commandContext.addCloseListener(new DefaultCommandContextCloseListener("recoverBillExceptionTask") {
                                    @Override
                                    public void closed(CommandContext commandContext) {
                                        super.closed(commandContext);
                                        WfCacheHelper.removeBillExceptionCreateTaskCache(String.valueOf(taskId));
                                    }

                                    @Override
                                    public void closeFailure(CommandContext commandContext) {
                                        super.closeFailure(commandContext);
                                        WfCacheHelper.removeBillExceptionCreateTaskCache(String.valueOf(taskId));
                                    }
                                });
                            }
                        } else {
                            logger.debug(String.format("task %s is recovered by others", taskId));
                        }

                    } else {
                        // With no earlier task id, a new task is built for the node.
                        createConvertTask(commandContext, e, bt);
                    }
                } else {
                    logger.debug(String.format("exec[%s],activityid:[%s] is billtask,but targetentity[%s] is not equals [%s]", e.getId(), cActivityId,
                            bt.getEntityNumber(), entityNumber));
                }
            }
        }
    }

    /**
     * Creates a task for the bill task node on this execution unless one already exists for the
     * business key and node, or the business-key cache marker is set. The same check runs again
     * under a per-business-key lock.
     */
    private void createConvertTask(CommandContext commandContext, ExecutionEntity e, BillTask bt) {
        Long taskId = 0L;
        ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();
        String businesskey = e.getBusinessKey();
        String activityId = bt.getId();
        boolean noConverteTask = taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty() && WfUtils.isEmpty(
                WfCacheHelper.getBillExceptionCreateTaskCache(businesskey)); // 防止并发

        if (noConverteTask) {
            try (DLock lock = DLock.create(String.format("wf/billExceptionCreateTask/%s", businesskey),
                    ResManager.loadKDString("创建补偿任务", "BillBackOrProcessTerminateCmd_3", "bos-wf-engine", new Object[0])).fastMode()) {
                // Waits up to 60000 ms; on timeout only a debug line is written.
                if (lock.tryLock(60000L)) {
                    if (taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty() && WfUtils.isEmpty(
                            WfCacheHelper.getBillExceptionCreateTaskCache(businesskey))) // 防止并发
                    {
                        // The id comes from the wf_task sequence and is stored as the cache marker
                        // keyed by business key.
                        taskId = ORM.create().genLongId("wf_task");
                        WfCacheHelper.putBillExceptionCreateTaskCache(businesskey, String.valueOf(taskId));
                        TaskEntity task = TaskBehaviorUtil.buildTaskEntity(e, bt);
                        task.setId(taskId);
                        commandContext.getTaskEntityManager().changeTaskExecutionType(task, "manualpush");
                        String cbk = e.getBusinessKey();
                        // Participants are computed for this node from the process instance,
                        // business key and execution.
                        List<Long> userIds = participantCalculator.getUserIds(e.getProcessInstanceId(), activityId, cbk, e, true);
                        task.setSubject(TaskBehaviorUtil.getTaskSubject(bt, task, cbk, e.getEntityNumber()));
                        task.setHandleState("unConverted"); // 不转的补偿任务有可能是干扰任务
                        task.setBizTraceNo(e.getBizTraceNo());
                        // With no participants, the task is built but never inserted, and no to-do
                        // or listener runs; only the debug line is written.
                        if (!userIds.isEmpty()) {
                            e.setCurrentTask(task);
                            taskMgr.insert(task, e);
                            e.setCurrentTaskId(taskId);// 自己的任务
                            task.addUserIdentityLinks(userIds, "participant");
                            if (bt.isAllowSendTodo()) {
                                commandContext.getMessageService().createToDo(taskId); // 未处理的单据生成代办。
                            }
                            // Links the execution's current activity instance to the new task id.
                            HistoricActivityInstanceEntity hiActInst = actinstMgr.findById(e.getCurrentActInstId());
                            hiActInst.setTaskId(e.getCurrentTaskId());
                            actinstMgr.update(hiActInst);
                            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task,
                                    "afterCreate");
                        }
                        logger.debug(String.format("生成节点%s的任务%s，参与人%s", task.getTaskDefinitionKey(), task.getId(), WfUtils.listToString(userIds, ",")));
                    } else {
                        logger.debug(String.format("节点%s单据%s已经被其他例外生成了任务", activityId, businesskey));
                    }
                } else {
                    logger.debug(String.format("单据实例%s,目标单 %s 例外生成节点%s,原单%s任务时未获取到锁", billExecution.getId(), billExecution.getBusinessKey(), activityId,
                            businesskey));
                }
            } finally {
                // Clears the business-key marker when the command context closes, on success or
                // failure, whether or not the lock was obtained.
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("createBillExceptionTask") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        super.closed(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }

                    @Override
                    public void closeFailure(CommandContext commandContext) {
                        super.closeFailure(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }
                });
            }
        }
    }
}
