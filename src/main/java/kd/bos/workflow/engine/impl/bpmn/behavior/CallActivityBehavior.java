/*
 * Runs a workflow call-activity node that starts a subprocess and later takes its results back.
 * When an execution reaches the node, execute builds a variable map from parent ids, tenant info,
 * the operation, the in-parameters and an optional multi-instance dimension. It then either passes
 * the map to a cross-tenant handler or schedules an asynchronous address-message job; in testing
 * or skip-on-boot mode it simply leaves the node. Of the subprocess callbacks, completing copies
 * out-parameters and results onto the calling execution and stores subProcessResult as a transient
 * variable, which completed reads back. completed then continues the flow, waits for sibling call
 * activities, or runs a bill-exception action.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.IOParameter;
import kd.bos.workflow.bpmn.model.MapExceptionEntry;
import kd.bos.workflow.bpmn.model.MultiInstanceStartDimension;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantArgs;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantInteraction;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.extitf.WFCallActivityMultiInstDimensionItem;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFNotFindSubProcessException;

/**
 * callActivity is the model node that execute, completing's helpers and getDefalutVars read. The
 * single-argument constructor leaves the key, the expression and the exception mappings null.
 */
public class CallActivityBehavior extends AbstractBpmnActivityBehavior implements SubProcessActivityBehavior {
   private static final long serialVersionUID = 1L;
   protected String processDefinitonKey;
   protected Expression processDefinitionExpression;
   /**
    * Being transient, the exception mappings are not written when the behavior is serialized, so
    * they are null after deserialization.
    */
   protected transient List<MapExceptionEntry> mapExceptions;
   protected CallActivity callActivity;

   public CallActivityBehavior(String processDefinitionKey, List<MapExceptionEntry> mapExceptions) {
      this.processDefinitonKey = processDefinitionKey;
      this.mapExceptions = mapExceptions;
   }

   public CallActivityBehavior(Expression processDefinitionExpression, List<MapExceptionEntry> mapExceptions, CallActivity callActivity) {
      this.processDefinitionExpression = processDefinitionExpression;
      this.mapExceptions = mapExceptions;
      this.callActivity = callActivity;
   }

   public CallActivityBehavior(CallActivity callActivity) {
      this.callActivity = callActivity;
   }

   /**
    * Resolves the operation, merges the default variables with the evaluated in-parameters, and
    * then hands the map to exactly one path. That path is either a cross-tenant trigger or an
    * async job whose jobAction is createSubProcess.
    */
   @Override
   public void execute(DelegateExecution execution) {
      // 检查是否为跳过启动的执行
      boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, this.callActivity);
      
      // WfUtils.isTesting() or a node marked to skip on boot bypasses subprocess creation entirely
      // and goes straight to leave.
      if (!WfUtils.isTesting() && !skipWhenBoot) {
         CommandContext commandContext = Context.getCommandContext();
         commandContext.getTaskHelper().setLastUsedDealNode(execution.getParent(), commandContext, this.callActivity);
         Map<String, Object> variables = new HashMap(8);
         variables.putAll(this.getDefalutVars((ExecutionEntity)execution));
         variables.put("isCallActity", true);
         // The operation is taken in order from the execution's local _operation_ (copied in by
         // getDefalutVars), then addressKey (present only when calledWay is processAddress), then
         // getOperation. For example, a processAddress call with no local _operation_ uses the
         // address key as the operation.
         String operation = (String)variables.get("_operation_");
         if (operation == null) {
            operation = (String)variables.get("addressKey");
            if (operation == null) {
               operation = this.getOperation(commandContext, execution, variables);
            }
         }

         List<IOParameter> inParameters = this.callActivity.getInParameters();
         String businesskey = execution.getBusinessKey();
         String entityNumber = execution.getEntityNumber();
         // In-parameters are merged after the defaults, so an in-parameter with the same name
         // overwrites a default. For example, an in-parameter named _initiator_ replaces the
         // starter found from historic tasks.
         Map<String, Object> inParametersMap = this.getOtherVars(execution, inParameters, businesskey, entityNumber);
         variables.putAll(inParametersMap);
         // getActivityId returns the bill task id for a BillTaskCallActivity, so the subprocess
         // sees the enclosing bill task's id rather than the call activity's id.
         variables.put("currentActInstId", this.getActivityId());
         CrossTenantInteraction crossTenantInformation = null;
         CrossTenantInfo crossTenantInfo = null;
         // The cross-tenant lookup runs only when the configuration enables it and the
         // in-parameter isCrossTenant is the string "true". A Boolean true value fails this equals
         // check.
         if (WfConfigurationUtil.isCalculateCrossTenant() && "true".equals(inParametersMap.get("isCrossTenant"))) {
            CrossTenantArgs processInfo = new CrossTenantArgs();
            processInfo.setEntityNumber(entityNumber);
            processInfo.setBusinesskey(businesskey);
            processInfo.setInParameters(inParametersMap);
            Long processInstanceId = execution.getProcessInstanceId();
            processInfo.setProcessInstanceId(processInstanceId);
            processInfo.setProcessDefinitionId(execution.getProcessDefinitionId());
            processInfo.setActivityId(((ExecutionEntity)execution).getActivityId());
            // The interaction is looked up by the current ISV id. If none is registered,
            // crossTenantInfo stays null and the local job path is used.
            crossTenantInformation = CrossTenantInformationHelper.getCrossTenantInformation(ISVServiceHelper.getISVInfo().getId());
            crossTenantInfo = crossTenantInformation == null ? null : crossTenantInformation.getCrossTenantInformation(processInfo);
         }

         // This flag becomes true only after a handler has actually been triggered. Only then is
         // the local job skipped, so a cross-tenant case without a handler still creates the
         // subprocess locally.
         boolean isCrossTenant = false;
         if (crossTenantInformation != null) {
            if (crossTenantInfo != null && crossTenantInfo.isCrossTenant()) {
               // These entries carry the parent process and execution ids, the initiator, and both
               // tenant ids into the triggered process. Here isCrossTenant is stored as a Boolean,
               // unlike the string it was read as.
               variables.put("mainProcessInstanceId", execution.getProcessInstanceId());
               variables.put("subNodeExecutionId", execution.getId());
               variables.put("_initiator_", String.valueOf(crossTenantInfo.getCallActityInitiator()));
               variables.put("targetTenantId", crossTenantInfo.getTargetTenantId());
               variables.put("currentTenantId", RequestContext.get().getTenantId());
               variables.put("isCrossTenant", true);
               variables.put("currentTenantAccountId", RequestContext.get().getAccountId());
               variables.put("crossTenantInfo", SerializationUtils.toJsonString(crossTenantInfo));
               variables.put("superActivityId", execution.getCurrentActivityId());
               CrossTenantProcessHandler crossTenantProcessHandler = CrossTenantInformationHelper.getCrossTenantProcessHandler((String)null);
               if (crossTenantProcessHandler != null) {
                  ExecutionEntity processInstance = ((ExecutionEntity)execution).getProcessInstance();
                  // The serialized info is kept on the process instance under a key made from the
                  // execution id and the node id, for example "123_call1_subCrossTenantInfo".
                  processInstance.setVariable(String.format("%s_%s_subCrossTenantInfo", execution.getId(), this.callActivity.getId()), SerializationUtils.toJsonString(crossTenantInfo));
                  commandContext.getHistoricProcessInstanceEntityManager().findById(execution.getId());
                  crossTenantProcessHandler.tryTriggerProcess(crossTenantInfo, businesskey, operation, entityNumber, variables);
                  isCrossTenant = true;
               }
            }

            // The parent data-source record is written whenever a cross-tenant interaction was
            // found, even when the info says the call is not cross-tenant.
            ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
            processInstanceHelper.insertTrdDataSourceRecord(commandContext, entityNumber, businesskey, execution.getProcessInstanceId(), variables, "parent");
         }

         if (!isCrossTenant) {
            // The job carries the business key, operation, entity number and full variable map.
            // The process ids and this node's id are set on it before scheduling.
            JobEntity job = commandContext.getJobManager().createAddressMessageJob(businesskey, operation, entityNumber, variables);
            job.setProcessInstanceId(execution.getProcessInstanceId());
            job.setProcessDefinitionId(execution.getProcessDefinitionId());
            job.setElementId(this.callActivity.getId());
            commandContext.getJobManager().scheduleAsyncJob(job);
         }

      } else {
         // No subprocess is started, so the node completes at once.
         this.leave(execution);
      }
   }

   /**
    * Finds the operation when neither _operation_ nor addressKey was supplied. On the boot node it
    * reads _operation_ from the process instance. Otherwise it reads _operation_ from the nearest
    * bill execution up the parent chain, and returns null if there is none.
    */
   private String getOperation(CommandContext commandContext, DelegateExecution execution, Map<String, Object> variables) {
      String activityId = this.getActivityId();
      if (activityId != null && activityId.equals(execution.getVariable("bootNodeId"))) {
         ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());
         return (String)processInstance.getVariable("_operation_");
      } else {
         ExecutionEntity billExec;
         // Walks up parents until it reaches a bill execution or an execution with no parent id.
         // The loop may therefore stop at the root without having found a bill execution.
         for(billExec = (ExecutionEntity)execution; !billExec.isBillExecution() && WfUtils.isNotEmpty(billExec.getParentId()); billExec = billExec.getParent()) {
            ;
         }

         if (billExec != null && billExec.isBillExecution()) {
            String ops = (String)billExec.getVariableLocal("_operations_");
            // _operations_ is copied only when it lists more than one operation, for example
            // "submit,audit". A single value is ignored here.
            if (ops != null && ops.contains(",")) {
               variables.put("_operations_", ops);
            }

            return (String)billExec.getVariableLocal("_operation_");
         } else {
            return null;
         }
      }
   }

   /**
    * Gives the id used for boot-node matching and for currentActInstId.
    */
   private String getActivityId() {
      String activityId = this.callActivity.getId();
      if (this.callActivity instanceof BillTaskCallActivity) {
         activityId = ((BillTaskCallActivity)this.callActivity).getBillTaskId();
      }

      return activityId;
   }

   /**
    * Evaluates each in-parameter that has a non-empty number. String values starting with "${" are
    * computed against the business object and the execution; other values are copied as they are.
    * A null list gives an empty map.
    */
   private Map<String, Object> getOtherVars(DelegateExecution execution, List<IOParameter> inParameters, String businesskey, String entityNumber) {
      Map<String, Object> variables = new HashMap();
      // The business object is loaded once, before the loop, even when there are no parameters.
      DynamicObject businessModel = WfUtils.findBusinessObject(businesskey, entityNumber);
      if (inParameters != null) {
         Iterator iterator = inParameters.iterator();

         while(iterator.hasNext()) {
            IOParameter p = (IOParameter)iterator.next();
            String number = p.getParamNumber();
            Object value = p.getParamValue();
            if (WfUtils.isNotEmpty(number)) {
               if (value instanceof String) {
                  if (((String)value).startsWith("${")) {
                     value = ExpressionCalculatorUtil.parseValue(businessModel, execution, (String)value, null);
                  }
               }

               // putIfAbsent keeps the first parameter for a given number. With two parameters
               // named "amount", the second is ignored.
               variables.putIfAbsent(number, value);
            }
         }
      }

      return variables;
   }

   /**
    * Builds the base variables for the subprocess. These are the parent links, root tenant,
    * calling mode, target definition, optional multi-instance dimension, initiator, trace number
    * and appnumber.
    */
   private Map<String, Object> getDefalutVars(ExecutionEntity execution) {
      Map<String, Object> variables = new HashMap(32);
      variables.put("jobAction", "createSubProcess");
      variables.put("superExecutionId", execution.getId());
      variables.put("superProcInstId", execution.getProcessInstanceId());
      // Appends the current instance to the inherited chain. An inherited "100,200" in instance
      // 300 gives "100,200,300"; with no inherited string the result is "300".
      Object parentProcInsts = execution.getVariable("parentProcInsts");
      String parentProcInstsStr = "";
      if (parentProcInsts instanceof String) {
         parentProcInstsStr = (String)parentProcInsts + "," + execution.getProcessInstanceId();
      } else {
         parentProcInstsStr = String.valueOf(execution.getProcessInstanceId());
      }

      variables.put("parentProcInsts", parentProcInstsStr);
      Object rootTenantInfo = execution.getVariable("rootTenantInfo");
      String rootTenantInfoStr = "";
      // An inherited root tenant string is passed on unchanged, so nested levels keep the top
      // caller's tenant. Only the first level serializes the current request's account and tenant.
      if (rootTenantInfo instanceof String) {
         rootTenantInfoStr = (String)rootTenantInfo;
      } else {
         CrossTenantInfo rootCrossTenantInfo = new CrossTenantInfo();
         String targetTenantAccountId = RequestContext.get().getAccountId();
         String targetTenantId = RequestContext.get().getTenantId();
         rootCrossTenantInfo.setTargetTenantAccountId(targetTenantAccountId);
         rootCrossTenantInfo.setTargetTenantId(targetTenantId);
         rootTenantInfoStr = SerializationUtils.toJsonString(rootCrossTenantInfo);
      }

      variables.put("rootTenantInfo", rootTenantInfoStr);
      variables.put("_operation_", execution.getVariableLocal("_operation_"));
      variables.put("rootProcessInstanceId", execution.getRootProcessInstanceId());
      variables.put("calledWay", this.callActivity.getCalledWay());
      // In processAddress mode the target is resolved from the address key. In any other mode a
      // process number is required and must have an enabled latest definition, or
      // WFNotFindSubProcessException is thrown.
      if ("processAddress".equals(this.callActivity.getCalledWay())) {
         variables.put("parentProcDefId", execution.getProcessDefinitionId());
         variables.put("addressKey", this.callActivity.getAddressKey());
      } else {
         if (!WfUtils.isNotEmpty(this.callActivity.getCallProcessNumber())) {
            throw new WFNotFindSubProcessException(WFErrorCode.createProcessEmptyError(), execution.getActivityId(), this.callActivity.getCallProcessNumber());
         }

         ProcessDefinitionEntity def = Context.getCommandContext().getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(this.callActivity.getCallProcessNumber());
         if (def == null) {
            throw new WFNotFindSubProcessException(WFErrorCode.createProcessNotExistError(), execution.getActivityId(), this.callActivity.getCallProcessNumber());
         }

         variables.put("callActivityProcDefKey", this.callActivity.getCallProcessNumber());
         // Dimension variables are added only for bindByProdefId calls when the configuration
         // switch, the node's multi-instance flag and a dimension are all present.
         if ("bindByProdefId".equals(this.callActivity.getCalledWay()) && WfConfigurationUtil.enableCallActivityMultiInstances() && this.callActivity.isEnableMultiInstance() && this.callActivity.getMultiInstanceStartDimension() != null) {
            MultiInstanceStartDimension dimension = this.callActivity.getMultiInstanceStartDimension();
            String dimensionType = dimension.getDimensionType();
            String dimensionEntityNumber = dimension.getDimensionEntityNumber();
            Object dimensionValue = execution.getVariableLocal("dimensionValue");
            // bos_user and bos_org record the type, and add the entity number and value only when
            // both exist. plugin records the type and unwraps a JSON item into its value and name.
            // Any other type records nothing.
            if (!"bos_user".equals(dimensionType) && !"bos_org".equals(dimensionType)) {
               if ("plugin".equals(dimensionType)) {
                  execution.setVariableLocal("dimensionType", dimensionType);
                  variables.put("multiInst_dimensionType", dimensionType);
                  if (WfUtils.isNotEmptyString(dimensionValue)) {
                     // For plugin dimensions the local dimensionValue holds a serialized
                     // WFCallActivityMultiInstDimensionItem. It is replaced on the execution by
                     // the item's own value.
                     WFCallActivityMultiInstDimensionItem item = SerializationUtils.fromJsonString(String.valueOf(dimensionValue), WFCallActivityMultiInstDimensionItem.class);
                     if (item != null) {
                        execution.setVariableLocal("dimensionValue", item.getDimensionValue());
                        execution.setVariableLocal("dimensionName", item.getDimensionName());
                        variables.put("multiInst_dimensionValue", item.getDimensionValue());
                        variables.put("multiInst_dimensionName", item.getDimensionName());
                     }
                  }
               }
            } else {
               execution.setVariableLocal("dimensionType", dimensionType);
               variables.put("multiInst_dimensionType", dimensionType);
               if (StringUtils.isNotEmpty(dimensionEntityNumber) && dimensionValue != null) {
                  execution.setVariableLocal("dimensionEntityNumber", dimensionEntityNumber);
                  variables.put("multiInst_dimensionEntityNumber", dimensionEntityNumber);
                  variables.put("multiInst_dimensionValue", dimensionValue);
               }
            }
         }
      }

      // The initiator is the starter id of the first historic task returned for this process
      // instance. With no tasks, _initiator_ is not set here.
      QFilter filter = new QFilter("processInstanceId", "=", execution.getProcessInstanceId());
      List<HistoricTaskInstanceEntity> tasks = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{filter});
      if (tasks != null && !tasks.isEmpty()) {
         Long initor = tasks.get(0).getStarterId();
         variables.put("_initiator_", String.valueOf(initor));
      }

      variables.put("biztraceno", execution.getBizTraceNo());
      // appnumber is passed down only when the called node's entity number matches the execution's
      // own entity number.
      if (StringUtils.equals(this.callActivity.getEntityNumber(), execution.getEntityNumber()) && execution.getVariable("appnumber") != null) {
         variables.put("appnumber", execution.getVariable("appnumber"));
      }

      return variables;
   }

   /**
    * Copies the subprocess results onto the calling execution. A BillTask element is unwrapped to
    * its inner CallActivity so that the out-parameters come from the right node.
    */
   public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) {
      try {
         ExpressionManager expressionManager = Context.getProcessEngineConfiguration().getExpressionManager();
         ExecutionEntity executionEntity = (ExecutionEntity)execution;
         CallActivity callActivity;
         if (executionEntity.getCurrentFlowElement() instanceof BillTask) {
            BillTask bt = (BillTask)executionEntity.getCurrentFlowElement();
            callActivity = bt.getCallActivity();
         } else {
            callActivity = (CallActivity)executionEntity.getCurrentFlowElement();
         }

         // Kept as a transient variable so completed can read it back as subRet.
         Object subRet = subProcessInstance.getVariable("subProcessResult");
         if (subRet != null) {
            execution.setTransientVariable("subProcessResult", subRet);
         }

         Iterator iterator = callActivity.getOutParameters().iterator();

         while(iterator.hasNext()) {
            IOParameter ioParameter = (IOParameter)iterator.next();
            String variKey = ioParameter.getParamNumber();
            if (WfUtils.isEmpty(variKey)) {
               continue;
            }

            // An out-parameter named subProcessResult is stored under a node-specific key, for
            // example "call1_subProcessResult", so each call activity gets its own entry.
            if ("subProcessResult".equals(variKey)) {
               variKey = String.format("%s_%s", callActivity.getId(), "subProcessResult");
            }

            Object value = null;
            Object pv = ioParameter.getParamValue();
            // Value precedence is sourceExpression first, then paramValue (evaluated if it starts
            // with "${", otherwise literal), then the subprocess variable named by source.
            // Expressions are evaluated against the subprocess instance.
            if (StringUtils.isNotEmpty(ioParameter.getSourceExpression())) {
               Expression expression = expressionManager.createExpression(ioParameter.getSourceExpression().trim());
               value = expression.getValue(subProcessInstance);
            } else if (pv != null) {
               if (String.valueOf(pv).startsWith("${")) {
                  Expression expression = expressionManager.createExpression(String.valueOf(pv).trim());
                  value = expression.getValue(subProcessInstance);
               } else {
                  value = pv;
               }
            } else {
               value = subProcessInstance.getVariable(ioParameter.getSource());
            }

            execution.setVariable(variKey, value);
         }

         // The audit number is keyed by node in the same way, for example
         // "call1_subProcessAuditNumber".
         Object subProcessAuditNumber = subProcessInstance.getVariable("subProcessAuditNumber");
         if (subProcessAuditNumber != null) {
            execution.setVariable(String.format("%s_%s", callActivity.getId(), "subProcessAuditNumber"), subProcessAuditNumber);
         }

         this.transferDynInfoBySubRet(subProcessInstance, executionEntity, subRet);
      } catch (Exception e) {
         // Any failure, including expression errors, is rethrown as WFException with the original
         // message and cause.
         throw new WFException(e.getMessage(), e);
      }
   }

   /**
    * Sets the variables computed by CallActivityUtil as locals on the calling execution. When the
    * parent is a non-scope multi-instance root, they are also set on that root so it sees the same
    * values.
    */
   private void transferDynInfoBySubRet(DelegateExecution subProcessInstance, ExecutionEntity executionEntity, Object subRet) {
      Map<String, Object> superExecutionVarMap = CallActivityUtil.getSuperExeVarMap(subProcessInstance, executionEntity, subRet);
      if (WfUtils.isNotEmptyForMap(superExecutionVarMap)) {
         executionEntity.setVariablesLocal(superExecutionVarMap);
         ExecutionEntity miRootExecution = executionEntity.getParent();
         if (miRootExecution != null && !miRootExecution.isScope() && miRootExecution.isMultiInstanceRoot()) {
            miRootExecution.setVariablesLocal(superExecutionVarMap);
         }
      }

   }

   /**
    * Decides what happens after the subprocess ends. It relies on completing having set the
    * transient subProcessResult on the same execution.
    */
   public void completed(DelegateExecution execution) {
      try {
         ExecutionEntity executionEntity = (ExecutionEntity)execution;
         ExecutionEntity processInstance = executionEntity.getProcessInstance();
         boolean needWaitAllCompleted = CallActivityUtil.isNeedWaitAllCompleted(processInstance);
         // The completion counter is updated only when the process must wait for all call
         // activities, because the && short-circuits.
         boolean allCallActivityCompleted = needWaitAllCompleted && CallActivityUtil.updateCompletedVarAndGetCompletedResult(executionEntity, processInstance);
         CommandContext commandContext = Context.getCommandContext();
         // A cancelled leave continues the flow only once every awaited call activity is done;
         // otherwise nothing happens.
         if ("cancel".equals(execution.getVariable("leaveType"))) {
            if (needWaitAllCompleted && allCallActivityCompleted) {
               CallActivityUtil.skipTaskAndContinue(commandContext, processInstance);
            }

         } else {
            String exceptionDelayhandleType = (String)execution.getVariableLocal("billExceptionDelayHandle");
            // billExceptionDelayHandle holds the activity id whose exception handling was
            // deferred. When it matches this node, a terminate scenario deactivates the execution,
            // while any other scenario deletes the execution and its parent. Both marker variables
            // are removed afterwards.
            if (execution.getCurrentActivityId().equals(exceptionDelayhandleType)) {
               ExecutionEntityManager executionMgr = Context.getCommandContext().getExecutionEntityManager();
               execution.removeVariableLocal("billExceptionDelayHandle");
               String scense = (String)execution.getVariableLocal("exceptionScense");
               boolean billTerminate = scense != null && scense.equalsIgnoreCase("terminate");
               if (billTerminate) {
                  execution.setActive(false);
                  executionMgr.update((ExecutionEntity)execution);
               } else {
                  executionMgr.delete(execution.getId());
                  executionMgr.delete(execution.getParentId());
               }

               execution.removeVariableLocal("exceptionScense");
            } else {
               boolean flag = true;
               Object subRet = execution.getTransientVariable("subProcessResult");
               String exceptionOp = null;
               // Only a result equal to the string "60" looks for a process-level unsubmit
               // exception rule for this entity. The first matching rule stops the normal
               // continuation and supplies the action.
               if ("60".equals(subRet)) {
                  kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
                  List<BillExceptionOp> ops = process.getBillExceptionOp();
                  Iterator iterator = ops.iterator();

                  while(iterator.hasNext()) {
                     BillExceptionOp op = (BillExceptionOp)iterator.next();
                     if ("unsubmit".equals(op.getOper()) && op.getBillnumber().equals(execution.getEntityNumber())) {
                        flag = false;
                        exceptionOp = op.getProcaction();
                        break;
                     }
                  }
               }

               // Without an exception rule, a node that does not wait schedules async
               // continuation, and a waiting node continues only when all siblings are done. A
               // waiting node that is not complete does nothing.
               if (flag && !needWaitAllCompleted) {
                  commandContext.getProcessEngineConfiguration().getTaskHelper().planExecutionOperationAsync(commandContext, (ExecutionEntity)execution);
               } else if (flag && allCallActivityCompleted) {
                  CallActivityUtil.skipTaskAndContinue(commandContext, processInstance);
               } else if (exceptionOp != null) {
                  // The terminate command needs the bill execution, which is either this execution
                  // or its parent.
                  ExecutionEntity billExec = (ExecutionEntity)execution;
                  if (!execution.isBillExecution()) {
                     billExec = ((ExecutionEntity)execution).getParent();
                  }

                  // procinstiddelete and billdelete both run the unsubmit command and differ only
                  // in the boolean flag, true versus false. Any other action does nothing.
                  if ("procinstiddelete".equals(exceptionOp)) {
                     (new BillBackOrProcessTerminateCmd(billExec, execution.getEntityNumber(), WfUtils.getPromptWordLocaleString("单据例外", "AddressProcessJobHandler_60", "bos-wf-engine"), true, "unsubmit")).execute(commandContext);
                  } else if ("billdelete".equals(exceptionOp)) {
                     (new BillBackOrProcessTerminateCmd(billExec, execution.getEntityNumber(), WfUtils.getPromptWordLocaleString("单据例外", "AddressProcessJobHandler_60", "bos-wf-engine"), false, "unsubmit")).execute(commandContext);
                  }
               }

            }
         }
      } catch (Exception e) {
         throw new WFException(e.getMessage(), e);
      }
   }

   /**
    * Returns the latest deployed definition for the key from the deployment manager.
    */
   protected ProcessDefinition findProcessDefinition(String processDefinitionKey) {
      return Context.getProcessEngineConfiguration().getDeploymentManager().findDeployedLatestProcessDefinitionByKey(processDefinitionKey);
   }

   /**
    * Maps each data object's name to its value. A null collection gives an empty map, and a
    * repeated name keeps the last value.
    */
   protected Map<String, Object> processDataObjects(Collection<ValuedDataObject> dataObjects) {
      Map<String, Object> variablesMap = new HashMap();
      if (dataObjects != null) {
         variablesMap = new HashMap(dataObjects.size());
         Iterator iterator = dataObjects.iterator();

         while(iterator.hasNext()) {
            ValuedDataObject dataObject = (ValuedDataObject)iterator.next();
            variablesMap.put(dataObject.getName(), dataObject.getValue());
         }
      }

      return variablesMap;
   }

   /**
    * Sets the whole map on the subprocess instance in one call.
    */
   protected void initializeVariables(ExecutionEntity subProcessInstance, Map<String, Object> variables) {
      subProcessInstance.setVariables(variables);
   }

   /**
    * The property name keeps the processDefiniton spelling of its field.
    */
   public void setProcessDefinitonKey(String processDefinitonKey) {
      this.processDefinitonKey = processDefinitonKey;
   }

   public String getProcessDefinitonKey() {
      return this.processDefinitonKey;
   }
}
