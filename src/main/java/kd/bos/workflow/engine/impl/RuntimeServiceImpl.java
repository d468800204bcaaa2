/*
 * Exposes the workflow engine's runtime operations behind the RuntimeService interface: starting
 * process instances, signals and wait events, variables, failed and dead-letter jobs, monitoring
 * lists, work transfer, address parse logs and call-activity multi-instances. Nearly every method
 * packs its arguments into a Command object and hands it to the inherited commandExecutor, so the
 * real work runs inside that command with a CommandContext. Some methods first build an
 * EntityQueryBuilder from the inherited processEngineConfiguration and pass it to a generic find
 * or count command. A few run inline Command lambdas or anonymous classes. The only multi-step
 * logic here is batchWorkTransferTasks, which splits task ids into batches of 500, merges each
 * batch's BatchOperateResult and turns the total into a map of status, title and details strings.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.CheckIsInProcessCmd;
import kd.bos.workflow.engine.impl.cmd.CheckProcessInstanceIsInProcessCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.FindBillEnterProcessTimesCmd;
import kd.bos.workflow.engine.impl.cmd.GetBizApplierInfoByProInsIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetBusinessKeyByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetCurrentNodesByProcInstIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetExecutionVariableInstancesCmd;
import kd.bos.workflow.engine.impl.cmd.GetInProcessDataEntityCmd;
import kd.bos.workflow.engine.impl.cmd.GetParticipantByInstanceFirstCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyAndEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdFromBillRelationCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstPropertiesByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessInstanceIdsWithSubProcTagCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessManualHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.GetSSCOrAutoOrNotifyTaskCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetSuspendedExecutionsCmd;
import kd.bos.workflow.engine.impl.cmd.GetUserIdsByCalculateCmd;
import kd.bos.workflow.engine.impl.cmd.GetVariablesByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.HasTrueConditionCmd;
import kd.bos.workflow.engine.impl.cmd.IsRetryingCmd;
import kd.bos.workflow.engine.impl.cmd.IsRunningCmd;
import kd.bos.workflow.engine.impl.cmd.SaveOrUpdateDynResourceCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.UpdateBpmnModelPropertysCmd;
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.callactivity.AddCallActivityMultiInstCmd;
import kd.bos.workflow.engine.impl.cmd.callactivity.GetCurrentCallActivityMultiInstInfoCmd;
import kd.bos.workflow.engine.impl.cmd.callactivity.RemoveCallActivityMultiInstCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.AbandonRootProcessInstance;
import kd.bos.workflow.engine.impl.cmd.execution.BatchSubmitBillCmd;
import kd.bos.workflow.engine.impl.cmd.execution.CompleteCallActivityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBillCirculateRelationsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusByNameCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetExecutionsByProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetInProcessPkCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcessInstanceSuspensionStateCmd;
import kd.bos.workflow.engine.impl.cmd.execution.IsAllProcInstAllowSuspendCmd;
import kd.bos.workflow.engine.impl.cmd.execution.QueryBizJobsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveOnlyInBizFlowPkCmd;
import kd.bos.workflow.engine.impl.cmd.execution.TryCloseBizFlowCmd;
import kd.bos.workflow.engine.impl.cmd.execution.TryMountTargetBySrcBillCmd;
import kd.bos.workflow.engine.impl.cmd.execution.UpdateForBatchAutoImportCmd;
import kd.bos.workflow.engine.impl.cmd.job.GetEndRunningJobCacheCmd;
import kd.bos.workflow.engine.impl.cmd.job.GetEventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.cmd.job.ScheduleHandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetAddressingResultCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetCustomAddressingResultCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetEnabledProcessesCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.ExistProcDefByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetModelIdByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetProInstNavigationDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetParticipativeProcDefListDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetParticipativeProcDefListDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetTaskInTransitsListDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetTaskInTransitsListDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.RenovateWorkTransferRelatedDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.TransferProcessModelAndDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.TransferWorkflowExecutionsCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.TransferWorkflowRolesCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.WorksBatchTransferCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.SetProcessInstanceVariableCmd;
import kd.bos.workflow.engine.impl.cmd.startup.FindFinalLatestProcessDefinitionByEntityTypeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.startup.SignalEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.startup.StartProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessByEventCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessByProcNumberCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinksByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeForProcessStartCmd;
import kd.bos.workflow.engine.impl.cmd.task.InvokeBusinessOperationCmd;
import kd.bos.workflow.engine.impl.cmd.task.WorkTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.testing.GetBeValidatedModelsCmd;
import kd.bos.workflow.engine.impl.cmd.testing.ValidateBpmnNodeCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.TimerStartEventJobHandler;
import kd.bos.workflow.engine.impl.log.cmd.FindAddressParseLogByBusinessKey;
import kd.bos.workflow.engine.impl.log.cmd.FindAddressParseLogEntitiesByProcessCmd;
import kd.bos.workflow.engine.impl.log.cmd.FindAddressParseLogEntitiesCmd;
import kd.bos.workflow.engine.impl.log.cmd.FindParseLogById;
import kd.bos.workflow.engine.impl.log.cmd.GetParseLogListCmd;
import kd.bos.workflow.engine.impl.log.cmd.GetParsrLogCountCmd;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * Keeps no fields of its own. Every method reaches the engine through commandExecutor or
 * processEngineConfiguration, both inherited from ServiceImpl, so behaviour depends on how that
 * superclass was set up by the constructor call below.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService
{

    /**
     * Passes the engine configuration up to ServiceImpl. Nothing else is initialised here, so the
     * fields used by the methods below come only from the superclass.
     */
    public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /*
     * 流程
     */
    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey) {
        // StartProcessInstanceCmd takes (definition key, definition id, business key, variables).
        // Each key overload fills the first slot and leaves the id null, and each id overload does
        // the reverse, so only one of the two selects the definition.
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, null, null));
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey) {
        // Same as the one-argument form, but the business key is stored with the new instance so
        // it can later be found by getProcInstIdByBusKey and similar lookups.
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, businessKey, null));
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables) {
        // Key plus start variables; the business key slot stays null.
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, null, variables));
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey,
                                                     Map<String, Object> variables) {
        // Fills key, business key and variables, leaving only the definition id null.
        return commandExecutor
            .execute(new StartProcessInstanceCmd(processDefinitionKey, null, businessKey, variables));
    }

    public ProcessInstance startProcessInstanceByKeyAndTenantId(String processDefinitionKey) {
        return commandExecutor.execute(
            new StartProcessInstanceCmd(processDefinitionKey, null, null, null));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId) {
        // The id overloads mirror the key overloads, with the key slot null and the numeric
        // definition id filled instead.
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, null, null));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey) {
        // Definition id plus business key; variables stay null.
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, businessKey, null));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables) {
        // Definition id plus start variables; the business key slot stays null.
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, null, variables));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey,
                                                    Map<String, Object> variables) {
        // Definition id, business key and variables all passed; only the key slot is null.
        return commandExecutor
            .execute(new StartProcessInstanceCmd(null, processDefinitionId, businessKey, variables));
    }

    @Override
    public void startProcessInstance(final ProcessDefinitionEntity processDefinitionEntity,
        final String activityId) {
        // Uses an anonymous Command so the timer start handler runs with the CommandContext
        // supplied by commandExecutor, not outside it; the Void result is always null.
        commandExecutor.execute(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {
                // A fresh handler is created for each call and dropped afterwards, so no handler
                // state carries over between starts.
                TimerStartEventJobHandler startEventJobHandler = new TimerStartEventJobHandler();
                startEventJobHandler.startProcess(commandContext, processDefinitionEntity, activityId);
                return null;
            }
        });
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createExecutionQuery() {
        // Only builds and returns a query builder from the execution entity manager, with no
        // filter added; no command is executed here, so the caller must add its own conditions
        // before running it.
        return processEngineConfiguration.getExecutionEntityManager()
            .createQueryBuilder(processEngineConfiguration);
    }

    /*
     * 变量
     */

    @Override
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
        // Sets one named variable on the given process instance inside a command, rather than
        // writing the variable table directly.
        commandExecutor.execute(new SetProcessInstanceVariableCmd(procInstId, variableName, value));
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Long executionId) {
        // Returns variables keyed by name for one execution; the second and third command
        // arguments are fixed to null and false for every caller.
        return commandExecutor
            .execute(new GetExecutionVariableInstancesCmd(executionId, null, false));
    }

    /*
     * execution
     */

    @Override
    public ExecutionEntity getProcessInstance(Long id) {
        // Loads a single row from the wf_execution entity by id. Nothing here checks that the id
        // belongs to a process instance rather than a child execution.
        return commandExecutor.execute(new GetSingleEntityCmd<>(id, "wf_execution"));
    }

    @Override
    public List<ExecutionEntity> findExecutionListByIds(List<Long> ids) {
        // Runs as a lambda command so the execution entity manager comes from the live
        // CommandContext; the single "id in ids" condition is wrapped into the array form that
        // findByQueryFilters expects.
        return commandExecutor.execute(commandContext -> {
            QFilter[] qFilters = new QFilter("id", "in", ids)
                    .toArray();
            return commandContext.getExecutionEntityManager().findByQueryFilters(qFilters);
        });
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery() {
        // Builds the same unfiltered execution query builder as createExecutionQuery; the two
        // differ only in name.
        return processEngineConfiguration.getExecutionEntityManager()
            .createQueryBuilder(processEngineConfiguration);
    }

    @Override
    public void suspendProcessInstanceById(Long processInstanceId) {
        // Suspends by process instance id through SuspendProcessInstanceCmd;
        // activateProcessInstanceById below is its counterpart.
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId));

    }

    @Override
    public void activateProcessInstanceById(Long processInstanceId) {
        // Reverses suspendProcessInstanceById for the same process instance id.
        commandExecutor.execute(new ActivateProcessInstanceCmd(processInstanceId));

    }

    @Override
    public void signalEventReceived(String signalName) {
        // The three-argument command takes (signal name, execution id, variables), as the
        // execution-id overload below shows; passing null for both leaves the signal without a
        // target execution or variables.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, null, null));
    }

    @Override
    public void signalEventReceivedAsync(String signalName, String version,
                                         Map<String, Object> processVariables) {
        // Uses the four-argument form whose second slot is a Boolean; true here is the only
        // difference from the synchronous version overload below, which passes false.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, true, processVariables, version));
    }

    @Override
    public void signalEventReceived(String signalName, Map<String, Object> processVariables) {
        // Same as the plain signal, but carries process variables while still naming no execution.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, null, processVariables));
    }

    @Override
    public void signalEventReceived(String signalName, String version,
                                    Map<String, Object> processVariables) {
        // Synchronous counterpart of signalEventReceivedAsync: identical arguments except the
        // second slot is false.
        commandExecutor
            .execute(new SignalEventReceivedCmd(signalName, false, processVariables, version));
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId) {
        // Targets one execution with the signal and passes no variables.
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, executionId, null));
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId,
                                    Map<String, Object> processVariables) {
        // Targets one execution and passes variables along with the signal.
        commandExecutor
            .execute(new SignalEventReceivedCmd(signalName, executionId, processVariables));
    }

    @Override
    public void waitActionsEventReceived(Long subscriptionId, Map<String, Object> payload) {
        // Delivers a payload to the wait-actions subscription with the given id; the last argument
        // is fixed to false.
        commandExecutor.execute(new WaitActionsEventReceivedCmd(subscriptionId, payload, false));
    }

    @Override
    public void waitEventReceived(Long subscriptionId, Map<String, Object> payload) {
        // Same shape as waitActionsEventReceived but through WaitEventReceivedCmd, still with
        // false as the last argument.
        commandExecutor.execute(new WaitEventReceivedCmd(subscriptionId, payload, false));
    }

    @Override
    public void waitEventReceivedAsync(String eventNumber, Long executionId,
                                       Map<String, Object> payload) {
        // The async variant finds its target by event number plus execution id instead of a
        // subscription id and passes true as the last argument.
        commandExecutor.execute(new WaitEventReceivedCmd(eventNumber, executionId, payload, true));
    }

    @Override
    public long getProcessInstanceCount(QFilter[] filters) {
        // The builder comes from createQueryBuilder() with no argument, unlike the query methods
        // above that pass the configuration.
        EntityQueryBuilder<ExecutionEntity> wqb = processEngineConfiguration
            .getExecutionEntityManager().createQueryBuilder();
        // Caller filters are added first and the scope condition after, so the count can never
        // include rows whose scope differs from "1". For example, a single filter on a definition
        // id counts only rows with that definition id and scope "1".
        wqb.addFilters(filters);
        wqb.addFilter("scope", "=", "1");
        return commandExecutor.execute(new CountEntityCmd("wf_execution", wqb, false));
    }

    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operation,
                                             String procNumber, Map<String, Object> variables) {
        // When a process number is given, the triggered process is chosen by that number and the
        // operation argument is ignored.
        if (WfUtils.isNotEmpty(procNumber)) {
            // The result of the by-number command is discarded, and the method returns a new empty
            // list, so callers get no jobs on this branch.
            commandExecutor.execute(
                new TryTriggerProcessByProcNumberCmd(procNumber, objs, variables));
            return new ArrayList<JobEntity>();
        } else {
            // Without a process number, processes are matched from the bills and the operation,
            // and the jobs created by the command are returned to the caller.
            return commandExecutor.execute(new TryTriggerProcessCmd(objs, operation, variables));
        }
    }

    @Override
    public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] billIds,
                                                    String eventNumber,
                                                    Map<String, Object> variables) {
        // The command takes bill ids before the entity number, the reverse of this method's
        // parameter order.
        return commandExecutor.execute(
            new TryTriggerProcessByEventCmd(billIds, entityNumber, eventNumber, variables));
    }

    @Override
    public ProcessStatusEnum getProcessStatusByBill(String businessKey, Long curJobId) {
        // curJobId is passed through with the business key to GetProcessStatusCmd, which decides
        // the returned status.
        return commandExecutor.execute(new GetProcessStatusCmd(businessKey, curJobId));
    }

    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        // Finds a process instance id from a business key alone; the overload below also narrows
        // by entity number.
        return commandExecutor.execute(new GetProcInstIdByBusinessKeyCMD(businessKey));
    }

    @Override
    public String getBusinessKeyByProcessInstanceId(Long processInstanceId) {
        // Reverse lookup of getProcInstIdByBusKey: from a process instance id back to its business
        // key.
        return commandExecutor.execute(new GetBusinessKeyByProcessInstanceIdCmd(processInstanceId));
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey,
                                                                 String entityNumber) {
        // Adds the entity number to the business key lookup, for business keys that may exist
        // under more than one entity.
        return commandExecutor.execute(
            new GetProcInstIdByBusinessKeyAndEntityNumberCmd(businessKey, entityNumber));
    }

    @Override
    public Long getProcInstIdFromBillRelation(String businessKey) {
        // Resolves the process instance through the bill relation data instead of the instance's
        // own business key.
        return commandExecutor.execute(new GetProcInstIdFromBillRelationCmd(businessKey));
    }

    @Override
    public List<Map<String, Object>> getProInstNavigationData() {
        // Takes no arguments; the navigation rows are built entirely inside the monitor command.
        return commandExecutor.execute(new GetProInstNavigationDataCmd());
    }

    @Override
    public Long getModelIdByProcDefId(Long procDefId) {
        // Maps a process definition id to its model id for monitor screens.
        return commandExecutor.execute(new GetModelIdByProcDefIdCmd(procDefId));
    }

    @Override
    public List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long id) {
        // Returns the executions of one process instance as a list.
        return commandExecutor.execute(new GetExecutionsByProcessInstanceCmd(id));
    }

    @Override
    public void deleteAllByProcessInstanceId(Long processInstanceId) {
        // Removes every runtime record of the process instance in one command.
        commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(processInstanceId));
    }

    @Override
    public List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long processInstanceId) {

        // Builds a dynamic-resource query filtered on processInstanceId; FindEntityCmd runs it
        // against wf_dynamicresource and returns every matching row.
        EntityQueryBuilder<DynamicResourceEntity> eb = processEngineConfiguration
            .getDynamicResourceEntityManager().createQueryBuilder();
        eb.addFilter("processInstanceId", processInstanceId);
        return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_dynamicresource"));
    }

    @Override
    public Set<String> getProcessHangUpNodeIds(Long procInstId) {
        // Returns node ids as a set, so duplicates collapse.
        return commandExecutor.execute(new GetProcessHangUpNodeIdsCmd(procInstId));
    }

    @Override
    public Map<String, String> getProcessManualHangUpNodeIds(Long procInstId) {
        // Returns manual hang-up node ids in a string-to-string map built by the command.
        return commandExecutor.execute(new GetProcessManualHangUpNodeIdsCmd(procInstId));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        // Lists the identity links of one task.
        return commandExecutor.execute(new GetIdentityLinksByTaskIdCmd(taskId));
    }

    @Override
    public void deleteIdentityLinkByProcessInstanceId(Long processInstanceId) {
        // Runs as a lambda so the identity link manager comes from the CommandContext; the lambda
        // returns null only because a Command must return a value.
        commandExecutor.execute(commandContext -> {
            commandContext.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);
            return null;
        });
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object parameter,
                                                                       boolean checkCache) {
        // Filters, parameter and checkCache are passed through unchanged to
        // GetVariablesByFiltersCmd.
        return commandExecutor.execute(new GetVariablesByFiltersCmd(filters, parameter, checkCache));
    }

    @Override
    public List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long processInstanceId) {

        // Historic counterpart of getDynamicResourceByProcessInstanceId, with the same filter but
        // read from wf_hidynamicresource.
        EntityQueryBuilder<HistoricDynamicResourceEntity> eb = processEngineConfiguration
            .getHistoricDynamicResourceEntityManager().createQueryBuilder();
        eb.addFilter("processInstanceId", processInstanceId);
        return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_hidynamicresource"));
    }

    // jobs
    @Override
    public long getDeadLetterJobCount() {
        // An empty filter array puts no condition on the count, so this returns the total number
        // of wf_deadletterjob rows.
        return commandExecutor.execute(new CountEntityCmd("wf_deadletterjob", new QFilter[] {}));
    }

    @Override
    public DeadLetterJobEntity getDeadLetterJob(Long id) {
        // Loads one dead-letter job by id through the same generic single-entity command used for
        // executions.
        return commandExecutor.execute(new GetSingleEntityCmd<>(id, "wf_deadletterjob"));
    }

    @Override
    public boolean inProcess(String businessKey) {
        // CheckIsInProcessCmd yields a Boolean that is unboxed with booleanValue() before
        // returning.
        return commandExecutor.execute(new CheckIsInProcessCmd(businessKey)).booleanValue();
    }

    @Override
    public boolean inProcessByProcessInstanceId(Long processInstanceId) {
        // Checks by process instance id instead of business key.
        return commandExecutor.execute(new CheckProcessInstanceIsInProcessCmd(processInstanceId));
    }

    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {
        // Passes the whole data entity array to GetInProcessDataEntityCmd, which decides which
        // entries come back.
        return commandExecutor.execute(new GetInProcessDataEntityCmd(dataEntities));
    }

    @Override
    public void deleteFailedJobs(List<Long> jobIds) {
        // Uses a fixed appId value; the overload below lets the caller supply the appId instead.
        commandExecutor.execute(new DeleteFailedJobsCmd(jobIds, "a479ec06000000ac"));
    }

    @Override
    public void deleteFailedJobs(List<Long> jobIds, String appId) {
        // Same command as above with the caller's appId.
        commandExecutor.execute(new DeleteFailedJobsCmd(jobIds, appId));
    }

    @Override
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        // Returns a HandleFailedJobResult for the given job ids.
        return commandExecutor.execute(new HandleFailedJobsCmd(jobIds));
    }

    @Override
    public DynamicObjectCollection getTaskMonitoringData(int start, int limit, String filterSql,
                                                         List<Object> params,
                                                         String orderBy,
                                                         boolean isAuditFlow) {
        // start and limit page the rows, and filterSql with params is the raw condition;
        // getTaskMonitoringDataCount should get the same filter and flag for the page count to
        // match.
        return commandExecutor.execute(new GetTaskMonitoringDataCmd(start, limit, filterSql,
            params, orderBy, isAuditFlow));
    }

    @Override
    public long getTaskMonitoringDataCount(String filterSql, List<Object> params,
                                           boolean isAuditFlow) {
        // Count companion of getTaskMonitoringData, taking the same filter SQL, parameters and
        // audit flag.
        return commandExecutor.execute(
            new GetTaskMonitoringDataCountCmd(filterSql, params, isAuditFlow));
    }

    @Override
    public boolean isRetrying(String businessykey, Long taskId, Long executionId) {
        // The business key, task id and execution id are passed through unchanged to
        // IsRetryingCmd.
        return commandExecutor.execute(new IsRetryingCmd(businessykey, taskId, executionId));
    }

    @Override
    public boolean isRunning(String businessykey, Long taskId, Long executionId) {
        // Same three identifiers as isRetrying, checked through IsRunningCmd instead.
        return commandExecutor.execute(new IsRunningCmd(businessykey, taskId, executionId));
    }

    @Override
    public String saveOrUpdateDynResource(Long proinstId, DynamicResourceEntity resource,
                                          List<Long> proinstIds, String userId) {
        // A non-null proinstIds list takes precedence: proinstId and resource are then ignored and
        // the batch form of the command runs with userId, even for an empty list.
        if (proinstIds != null) {
            return commandExecutor.execute(new SaveOrUpdateDynResourceCmd(proinstIds, userId));
        }
        // Single-instance path: only proinstId and resource are used, and userId is ignored.
        return commandExecutor.execute(new SaveOrUpdateDynResourceCmd(proinstId, resource));

    }

    @Override
    public List<ExecutionEntity> getSuspendedExecutions(List<Long> executionIds) {
        // Returns the suspended executions among the given execution ids.
        return commandExecutor.execute(new GetSuspendedExecutionsCmd(executionIds));
    }

    @Override
    public String getSuspensionState(Long procInstId, String activityId) {
        // Returns the suspension state of one activity in a process instance as a string.
        return commandExecutor.execute(new GetProcessInstanceSuspensionStateCmd(procInstId, activityId));
    }

    @Override
    public int getSSCOrAutoOrNotifyTaskCount(List<Long> executionIds) {
        // Counts the tasks of the given executions that the command classes as SSC, auto or notify
        // tasks.
        return commandExecutor.execute(new GetSSCOrAutoOrNotifyTaskCountCmd(executionIds));
    }

    @Override
    public void scheduleHandleFailedJobs() {
        // Takes no arguments; the scheduled handling of failed jobs is done entirely by the
        // command.
        commandExecutor.execute(new ScheduleHandleFailedJobsCmd());
    }

    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        // Returns the applier information of one process instance as a map.
        return commandExecutor.execute(new GetBizApplierInfoByProInsIdCmd(processInstanceId));
    }

    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        // Groups the status lists by business key, one map entry per key.
        return commandExecutor.execute(new GetBizProcessStatusCmd(businessKeys));
    }

    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys,
                                                                   String name) {
        // Same grouping as the overload above, narrowed by the given name through a separate
        // command.
        return commandExecutor.execute(new GetBizProcessStatusByNameCmd(businessKeys, name));
    }

    @Override
    public OperationResult invokeBusinessOperation(Long taskId, String operation,
                                                   Map<String, String> variable) {
        // Runs a named business operation for a task and returns the platform OperationResult
        // unchanged.
        return commandExecutor
            .execute(new InvokeBusinessOperationCmd(taskId, operation, variable));
    }

    @Override
    public List<Long> getParticipantByInstanceFirst(String taskId, String selectTaskNum,
                                                    String businessKey,
                                                    String formNum, Long processDefinitionId,
                                                    Long processInstanceId,
                                                    String dataEntity) {
        // All seven arguments go to GetParticipantByInstanceFirstCmd in the same order as they are
        // declared here.
        return commandExecutor.execute(
            new GetParticipantByInstanceFirstCmd(taskId, selectTaskNum,
                businessKey, formNum, processDefinitionId, processInstanceId,
                dataEntity));
    }

    @Override
    public List<Long> getUserIdsByCalculate(String businessKey, VariableScope variableScope,
                                            List<ParticipantModelEntityImpl> participants) {
        // Computes user ids from the participant models within the given variable scope.
        return commandExecutor.execute(new GetUserIdsByCalculateCmd(businessKey, variableScope, participants));
    }

    @Override
    public List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask userTask,
                                                                               Map<String, Object> variables,
                                                                               DynamicObject model,
                                                                               BpmnModel bpmnModel,
                                                                               TaskInfo taskInfo) {
        // Five inputs for finding the next usable user-task node at process start are passed
        // straight through to the command.
        return commandExecutor.execute(new GetNextUseableUserTaskNodeForProcessStartCmd(userTask, variables,
            model, bpmnModel, taskInfo));
    }

    @Override
    public Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject model,
                                                                            String businessKey,
                                                                            String operation,
                                                                            String entityNumber) {
        // Argument order matches the method's parameter order.
        return commandExecutor.execute(
            new FindFinalLatestProcessDefinitionByEntityTypeCmd(model, businessKey, operation,
                entityNumber));
    }

    @Override
    public Map<String, Object> getProcInstPropertiesByBusKey(String businessKey) {
        // Returns the process instance properties for a business key as a map.
        return commandExecutor.execute(new GetProcInstPropertiesByBusinessKeyCmd(businessKey));
    }

    @Override
    public List<String> getEndRunningJobCache(String entityNumber) {
        // Returns the cached end-running job strings of one entity number.
        return commandExecutor.execute(new GetEndRunningJobCacheCmd(entityNumber));
    }

    @Override
    public boolean hasTrueCondition(String expression, VariableScope variableScope) {
        // Evaluates the expression against the given variable scope inside a command.
        return commandExecutor.execute(new HasTrueConditionCmd(expression, variableScope));
    }

    @Override
    public void validate(Long procInstId, Long executionId, Long taskId) {
        // Returns nothing; outcomes come only from the command itself.
        commandExecutor.execute(new ValidateBpmnNodeCmd(procInstId, executionId, taskId));

    }

    @Override
    public List<ValidateModel> getBeValidatedModels(Long procInstId, Long executionId) {
        // Lists the models to be validated for one process instance and execution.
        return commandExecutor.execute(new GetBeValidatedModelsCmd(procInstId, executionId));
    }

    @Override
    public boolean isAllProcInstAllowSuspend(List<Long> executionIds) {
        // Gives one combined boolean for all the given executions.
        return commandExecutor.execute(new IsAllProcInstAllowSuspendCmd(executionIds));
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters) {
        // Builds a duration-detail query with the caller's filters and reads it from
        // wf_durationdetail; no condition is added here.
        EntityQueryBuilder<DurationDetailEntity> eb = processEngineConfiguration
            .getDurationDetailEntityManager().createQueryBuilder();
        eb.addFilters(filters);
        return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_durationdetail"));
    }

    @Override
    public void updateForBatchAutoImport(Date start, Date end, int userAmount) {
        // Start and end dates and the user amount are passed through as given.
        commandExecutor.execute(new UpdateForBatchAutoImportCmd(start, end, userAmount));
    }

    @Override
    public void batchSubmitBill(int amount, String procdefid) {
        // The definition id arrives here as a String, not a Long as elsewhere in this class.
        commandExecutor.execute(new BatchSubmitBillCmd(amount, procdefid));
    }

    @Override
    public List<BillRelation> getBillCirculateRelations(Long procInstId,
                                                        String businessKey) {
        // Returns the bill circulate relations for a process instance and business key.
        return commandExecutor
            .execute(new GetBillCirculateRelationsCmd(procInstId, businessKey));
    }

    @Override
    public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> notInCacheEntitys) {
        // Input is keyed by string; the command returns the entities it finds in process.
        return commandExecutor.execute(new GetInProcessPkCmd(notInCacheEntitys));
    }

    @Override
    public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> inCacheEntitys) {
        // Counterpart of getInProcessEntitys, taking the entities that are already cached.
        return commandExecutor.execute(new RemoveOnlyInBizFlowPkCmd(inCacheEntitys));
    }

    @Override
    public DynamicObjectCollection getParticipativeProcDefListData(int start, int limit,
                                                                   List<QFilter> qFilters,
                                                                   String orderBy) {
        // Paged list for work transfer; getParticipativeProcDefListDataCount below takes the same
        // QFilter list.
        return commandExecutor.execute(
            new GetParticipativeProcDefListDataCmd(start, limit, qFilters, orderBy));
    }

    @Override
    public int getParticipativeProcDefListDataCount(List<QFilter> qFilters) {
        // Count companion of getParticipativeProcDefListData.
        return commandExecutor.execute(new GetParticipativeProcDefListDataCountCmd(qFilters));
    }

    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int start, int limit, String filterSql,
                                                             List<Object> params,
                                                             String orderBy) {
        // Paged in-transit task list using raw filter SQL and parameters, like the task monitoring
        // list.
        return commandExecutor
            .execute(new GetTaskInTransitsListDataCmd(start, limit, filterSql, params, orderBy));
    }

    @Override
    public int getTaskInTransitsListDataCount(String filterSql, List<Object> params) {
        // Count companion of getTaskInTransitsListData with the same SQL and parameters.
        return commandExecutor.execute(new GetTaskInTransitsListDataCountCmd(filterSql, params));
    }

    @Override
    public Map<String, String> batchTransferTasks(String taskIds,
                                                  String transferId, String receiverIds,
                                                  ILocaleString suggestion, Boolean subscribe,
                                                  Boolean worksBatchTransfer) {
        // All six arguments, including both Boolean flags, go unchanged to AdminTransferTaskCmd,
        // which returns the result map.
        return commandExecutor.execute(new AdminTransferTaskCmd(taskIds, transferId,
            receiverIds, suggestion, subscribe, worksBatchTransfer));
    }

    @Override
    public Map<String, String> batchTransferProcessDefinitions(String participantModelIds,
                                                               String transferId,
                                                               String receiverIds) {
        // Transfers process models and definitions of the given participant models to the
        // receivers.
        return commandExecutor.execute(new TransferProcessModelAndDefinitionCmd(
            participantModelIds, transferId, receiverIds));
    }

    @Override
    public Map<String, String> batchTransferWorkflowRoles(String roleIds,
                                                          String transferId,
                                                          String receiverIds) {
        // This overload leaves out role entry ids; the next overload passes them as well.
        return commandExecutor.execute(
            new TransferWorkflowRolesCmd(roleIds, transferId, receiverIds));
    }

    @Override
    public Map<String, String> batchTransferWorkflowRoles(String roleIds, String roleEntryIds,
                                                          String transferId,
                                                          String receiverIds) {
        // Same command as the overload above, with role entry ids added as the second argument.
        return commandExecutor.execute(
            new TransferWorkflowRolesCmd(roleIds, roleEntryIds, transferId, receiverIds));
    }

    @Override
    public Map<String, String> batchTransferWorkflowExecutions(String executionIds,
                                                               String transferId,
                                                               String receiverIds) {
        // Transfers the given executions to the receivers.
        return commandExecutor
            .execute(new TransferWorkflowExecutionsCmd(executionIds, transferId, receiverIds));
    }

    @Override
    public Map<String, String> worksBatchTransfer(Long transferId, String receiverIds) {
        // The only transfer method here that takes a Long transferId; the others take Strings.
        return commandExecutor.execute(new WorksBatchTransferCmd(transferId, receiverIds));
    }

    @Override
    public String renovateWorkTransferRelatedData() {
        // The no-argument form runs RenovateWorkTransferRelatedDataCmd without a definition id
        // set.
        return commandExecutor.execute(new RenovateWorkTransferRelatedDataCmd());
    }

    @Override
    public String renovateWorkTransferRelatedData(Set<Long> inProcessProcDefIds) {
        // Limits the renovation to the given in-process definition ids.
        return commandExecutor.execute(new RenovateWorkTransferRelatedDataCmd(inProcessProcDefIds));
    }

    @Override
    public Boolean existProcDefByEntityNumber(String entityNumber) {
        // Returns a Boolean object rather than a primitive.
        return commandExecutor.execute(new ExistProcDefByEntityNumberCmd(entityNumber));
    }

    @Override
    public void tryCloseBizFlow(List<String> bos) {
        // Passes the business object strings to TryCloseBizFlowCmd and returns nothing.
        commandExecutor.execute(new TryCloseBizFlowCmd(bos));

    }

    @Override
    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets) {
        // Targets are grouped by a string key, each with a list of business objects.
        commandExecutor.execute(new TryMountTargetBySrcBillCmd(targets));

    }

    @Override
    public List<String> getInBizJobPks(String routeKey, List<String> pks) {
        // Passes the route key and primary keys to QueryBizJobsCmd and returns the keys it yields.
        return commandExecutor.execute(new QueryBizJobsCmd(routeKey, pks));
    }

    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation) {
        // Lists the enabled processes for a data entity and operation.
        return commandExecutor.execute(new GetEnabledProcessesCmd(dataEntity, operation));
    }

    @Override
    public EnabledProcessInfo getAddressingResult(DynamicObject dataEntity, String operation) {
        // Returns a single EnabledProcessInfo, where getEnabledProcesses returns a list.
        return commandExecutor.execute(new GetAddressingResultCmd(dataEntity, operation));
    }

    @Override
    public List<EnabledProcessInfo> getCustomAddressingResult(DynamicObject dataEntity,
                                                              String operation,
                                                              Map<String, Object> param) {
        // Adds a parameter map to the addressing inputs and returns a list of results.
        return commandExecutor
            .execute(new GetCustomAddressingResultCmd(dataEntity, operation, param));
    }

    @Override
    public EvtJobEntity triggerCustomEvent(String evtNumber, String json) {
        // Triggers the custom event from a JSON string and returns the event job entity the
        // command creates.
        return commandExecutor.execute(new GetEventTriggerCmd(evtNumber, json));
    }

    @Override
    public long getProcessInstanceCountByType(final String processType) {
        // Anonymous Command so the count runs through the live CommandContext; the Long result is
        // unboxed to the primitive return type.
        return commandExecutor.execute(new Command<Long>() {
            @Override
            public Long execute(CommandContext commandContext) {
                // Filters only on processtype equal to the given type, with no scope condition as
                // getProcessInstanceCount adds.
                return commandContext.getExecutionEntityManager()
                    .getProcessInstanceCount(new QFilter("processtype",
                        "=", processType));
            }
        });
    }

    @Override
    public List<RuntimeParseLogEntity> findAddressParseLog(String entityNumber,
                                                            String billnoOrBusinessKey) {
        // The command takes the bill number or business key before the entity number, the reverse
        // of this method's parameters.
        return commandExecutor.execute(new FindAddressParseLogEntitiesCmd(billnoOrBusinessKey, entityNumber));

    }

    @Override
    public RuntimeParseLogEntity findParseLogById(Long id) {
        // Loads one parse log by its id.
        return commandExecutor.execute(new FindParseLogById(id));
    }

    @Override
    public List<RuntimeParseLogEntity> findAddressParseLog(Long processInstanceId) {
        // Overload that selects parse logs by process instance id instead of entity and bill.
        return commandExecutor.execute(new FindAddressParseLogEntitiesByProcessCmd(processInstanceId));
    }

    @Override
    public List<RuntimeParseLogEntity> findAddressParseLogByBusinessKey(String entityNumber,
                                                                        String businessKey) {
        // Again the command receives the business key first and the entity number second.
        return commandExecutor.execute(new FindAddressParseLogByBusinessKey(businessKey, entityNumber));
    }

    @Override
    public void abandonRootProcessInstance(String businessKey) {
        // Abandons the root process instance of the given business key.
        commandExecutor.execute(new AbandonRootProcessInstance(businessKey));
    }

    @Override
    public Long findBillEnterProcessTimes(String businessKey) {
        // Returns a Long count of how often the bill entered a process.
        return commandExecutor.execute(new FindBillEnterProcessTimesCmd(businessKey));
    }

    @Override
    public List<RuntimeParseLogEntity> getParseLogListDataByEntityNumANdBillNo(int start,
                                                                               int limit,
                                                                               QFilter[] filters,
                                                                               String orderBy) {
        // Paged parse log list; getParseLogCountByEntityNumANdBillNo takes the same filter array
        // for the total.
        return commandExecutor.execute(new GetParseLogListCmd(start, limit, filters, orderBy));
    }

    @Override
    public int getParseLogCountByEntityNumANdBillNo(QFilter[] filters) {
        // Count companion of the paged parse log list.
        return commandExecutor.execute(new GetParsrLogCountCmd(filters));
    }

    @Override
    public Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] businessKeys) {
        // Same result shape as getBizProcessStatus, computed by the no-code flow command.
        return commandExecutor.execute(new NoCodeFlowGetBizProcessStatusCmd(businessKeys));
    }

    @Override
    public void completeCallActivity(Long executionId, Map<String, Object> variablesForParent) {
        // Passes variables back to the parent when the call activity of the given execution
        // completes.
        commandExecutor.execute(new CompleteCallActivityCmd(executionId, variablesForParent));
    }

    @Override
    public void updateBpmnModelPropertys(Long procInstId, String actId,
                                         Map<String, Map<String, Object>> params) {
        // params maps each property group name to its property values for the given activity.
        commandExecutor.execute(
            new UpdateBpmnModelPropertysCmd(procInstId, actId, params));

    }

    @Override
    public Set<String> findCurrentNodesByProcInstId(Long procInstId) {
        // Returns the current node ids of one process instance as a set.
        return commandExecutor.execute(new GetCurrentNodesByProcInstIdCmd(procInstId));
    }

    @Override
    public List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> processInstanceIds) {
        // Returns the given process instance ids that carry a sub-process tag.
        return commandExecutor.execute(new GetProcessInstanceIdsWithSubProcTagCmd(processInstanceIds));
    }

    @Override
    public Map<String, String> batchWorkTransferTasks(List<Long> taskIds,
                                                      List<Long> userIds,
                                                      Long originUserId,
                                                      ILocaleString suggestion,
                                                      boolean isNeedDealCompositeTask) {
        // Capacity 5 matches the five keys buildResult writes: status, title, details, failMsgList
        // and successMsgList.
        Map<String, String> results = new HashMap<>(5);

        // 将批量数拆分成小批量处理，这里定义分批大小为500
        int singleBatchSize = 500;
        // 将任务ID分批处理
        List<Long> taskIdsForBatch = new ArrayList(singleBatchSize);
        // Starts as an empty accumulator; each batch result is merged into it, so it holds the
        // totals of every batch run so far.
        BatchOperateResult allBatchOperateResult = new BatchOperateResult();

        try {
            // 循环处理taskIds集合，每满一批处理后清空这个集合
            for (int index = 0; index < taskIds.size(); index++) {
                // The same list object collects ids for each batch and is cleared after each
                // flush.
                taskIdsForBatch.add(taskIds.get(index));
                // Flushes whenever index + 1 is a multiple of 500. With 1200 ids, batches run
                // after index 499 and 999, and the remaining 200 are handled after the loop.
                if ((index + 1) % singleBatchSize == 0) {
                    // Each batch runs as its own WorkTransferCmd through commandExecutor, so a
                    // later batch failing does not undo earlier batches.
                    BatchOperateResult batchOperateResult = this.workTransferTasks(taskIdsForBatch,
                        userIds, originUserId, suggestion, isNeedDealCompositeTask);
                    allBatchOperateResult = mergeOperateResult(allBatchOperateResult,
                        batchOperateResult);
                    // Clearing starts the next batch empty, so the flush at index 999 sends only
                    // ids 500 to 999.
                    taskIdsForBatch.clear();
                }
            }
            // 处理剩余不足一批的任务
            if (!WfUtils.isEmptyForCollection(taskIdsForBatch)) {
                // Runs the partial last batch. With exactly 1000 ids the list is already empty and
                // this is skipped; with no ids at all no command runs, and buildResult reports
                // zero counts with status "false".
                BatchOperateResult batchOperateResult = this.workTransferTasks(taskIdsForBatch,
                    userIds, originUserId, suggestion, isNeedDealCompositeTask);
                allBatchOperateResult = mergeOperateResult(allBatchOperateResult,
                    batchOperateResult);
            }
        } catch (KDException e) {
            // Only a KDException with error code paramError is turned into a result map; the
            // batches merged before it still appear in the counts.
            if (null != e.getErrorCode() && "paramError".equals(e.getErrorCode().getCode())) {
                // buildResult runs first so its title and details exist; then status is
                // overwritten with paramError and the exception message is appended to the built
                // details.
                buildResult(taskIds, results, allBatchOperateResult);
                results.put("status", "paramError");
                results.put("details",
                    null != results.get("details") ? results.get("details") + e.getMessage()
                        : e.getMessage());
                return results;
            }
            // Any other KDException propagates, and the merged results of batches already done are
            // not returned.
            throw e;
        }
        // On success status is left unset before this call, so buildResult picks "success" or
        // "false" from the results.
        return buildResult(taskIds, results, allBatchOperateResult);
    }


    /**
     * Sends one batch to WorkTransferCmd with Boolean.TRUE as the fourth argument, along with the
     * target users, original user and suggestion.
     */
    private BatchOperateResult workTransferTasks(List<Long> taskIdsForBatch,
                                                 List<Long> userIds, Long originUserId,
                                                 ILocaleString suggestion,
                                                 boolean isNeedDealCompositeTask) {
        return this.commandExecutor
            .execute(new WorkTransferCmd(taskIdsForBatch, userIds, originUserId, Boolean.TRUE,
                suggestion));
    }

    private BatchOperateResult mergeOperateResult(BatchOperateResult allBatchOperateResult,
                                                  BatchOperateResult batchOperateResult) {
        // A null batch result leaves the accumulator unchanged, so its counts add nothing.
        if (null == batchOperateResult) {
            return allBatchOperateResult;
        }
        // Appends the batch's per-task results to the accumulator's list, keeping batch order.
        allBatchOperateResult.getOperateResults().addAll(batchOperateResult.getOperateResults());
        // Validate messages are joined only when both sides already have one; if the accumulator's
        // message is null it stays null.
        if (null != allBatchOperateResult.getValidateMsg()
            && null != batchOperateResult.getValidateMsg()) {
            allBatchOperateResult.setValidateMsg(
                allBatchOperateResult.getValidateMsg() + batchOperateResult.getValidateMsg());
        }
        // Failed and success counts are summed, so after batches of 500 and 200 with 490 and 190
        // successes the total success count is 680.
        allBatchOperateResult
            .setFailedCount(allBatchOperateResult.getFailedCount() + batchOperateResult.getFailedCount());
        allBatchOperateResult
            .setSucessCount(allBatchOperateResult.getSucessCount() + batchOperateResult.getSucessCount());
        return allBatchOperateResult;
    }

    private Map<String, String> buildResult(List<Long> taskIdList, Map<String, String> results,
                                            BatchOperateResult batchOperateResult) {
        // The failure count in the title is the number of requested ids minus successes, not the
        // summed failed count. If 1200 ids were requested and a paramError stopped work after 990
        // successes, the title shows 1200, 990 and 210.
        String title = String.format(
            ResManager.loadKDString("共移交待处理任务数：%1$s，成功数：%2$s，失败数：%3$s。",
                "AdminTransferTaskCmd_29", "bos-wf-engine", new Object[0]),
            taskIdList.size(), batchOperateResult.getSucessCount(),
            taskIdList.size() - batchOperateResult.getSucessCount());
        // The counts only size the lists; the loop below decides their contents.
        List<String> failMsgList = new ArrayList(batchOperateResult.getFailedCount());
        List<String> successMsgList = new ArrayList(batchOperateResult.getSucessCount());
        StringBuilder resultsb = new StringBuilder();
        // Numbers the failure lines from 1 in the order the results were merged.
        int i = 0;
        // A null result list skips the loop, leaving both message lists empty and status "false"
        // unless already set.
        if (null != batchOperateResult.getOperateResults()) {
            for (OperateResult result : batchOperateResult.getOperateResults()) {
                // failed为任务移交失败，记录在失败详情中
                if ("failed".equals(result.getOperateStatus())) {
                    // Only results with status "failed" count as failures, and each also gets a
                    // numbered line such as "1).reason" ending in CRLF.
                    failMsgList.add(result.getOperateMsg());
                    ++i;
                    resultsb.append(i).append(").");
                    resultsb.append(result.getOperateMsg()).append("\r\n");
                } else {
                    // Any other status, including null, is treated as success and its message goes
                    // to the success list.
                    successMsgList.add(result.getOperateMsg());
                }
            }
        }
        StringBuilder details = new StringBuilder();
        // The localized failure-reason header is added only when at least one failure line exists,
        // so details is an empty string when all succeeded.
        if (resultsb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因：\r\n", "RuntimeServiceImpl_01", "bos-wf-engine", new Object[0])).append(resultsb);
        }
        // An existing status, such as paramError set by the caller, is not overwritten; otherwise
        // any success message gives "success" and none gives the string "false".
        if (null == results.get("status")) {
            results.put("status", successMsgList.size() > 0 ? "success" : "false");
        }
        results.put("title", title);
        // Details already in the map are appended after the newly built failure text rather than
        // replacing it.
        results.put("details",
            null != results.get("details") ? details.append(results.get("details")).toString() : details.toString());
        // Messages are joined with commas; an empty list gives an empty string, not null.
        results.put("failMsgList", failMsgList.stream().collect(Collectors.joining(",")));
        results.put("successMsgList", successMsgList.stream().collect(Collectors.joining(",")));
        return results;
    }

    @Override
    public List<Map<String, Object>> getCurrentCallActivityMultiInstInfo(Long processInstanceId) {
        // Returns the current multi-instance information of the process instance's call activities
        // as a list of maps.
        return commandExecutor.execute(new GetCurrentCallActivityMultiInstInfoCmd(processInstanceId));
    }

    @Override
    public void addCallActivityMultiInst(Long processInstanceId, String callActivityId,
                                         List<Object> dimensionValues, Map<String, Object> variables) {
        // Adds call activity instances for the given dimension values, with variables, in one
        // command.
        commandExecutor.execute(
            new AddCallActivityMultiInstCmd(processInstanceId, callActivityId, dimensionValues, variables));
    }

    @Override
    public void removeCallActivityMultiInst(Long processInstanceId, String callActivityId,
                                            List<Object> dimensionValues, Map<String, Object> variables) {
        // Mirror of addCallActivityMultiInst that removes the instances for the given dimension
        // values.
        commandExecutor.execute(
            new RemoveCallActivityMultiInstCmd(processInstanceId, callActivityId, dimensionValues, variables));
    }
}
