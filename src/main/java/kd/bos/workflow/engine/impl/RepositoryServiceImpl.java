/*
 * A repository-side facade for the workflow engine that turns each request about models, process
 * definitions, schemes, templates, node templates, testing cases and flowcharts into a Command and
 * hands it to the executor inherited from ServiceImpl. Most methods build one command from their
 * arguments, run it through commandExecutor and return the result, sometimes unboxing a wrapper to
 * a primitive. A few instead build EntityQueryBuilder objects from the entity managers held by
 * processEngineConfiguration, or run small lambda commands that query an entity manager directly.
 * The message-template methods reuse an active CommandContext when there is one, and the flowchart
 * methods choose among several view commands based on flags and the process type. The class keeps
 * no state of its own beyond what ServiceImpl provides.
 */
package kd.bos.workflow.engine.impl;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impexp.cmd.GetProcReferedAbnormalBaseDataDetailsCmd;
import kd.bos.workflow.engine.impexp.cmd.ImportMigratedProcessCmd;
import kd.bos.workflow.engine.impexp.cmd.ImportMigratedProcessTemplateCmd;
import kd.bos.workflow.engine.impexp.cmd.ImportMigratedSchemeCmd;
import kd.bos.workflow.engine.impexp.model.AbnormalBaseData;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impl.bpm.cmd.GetCustomRelationDatasCmd;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.CalculateAuditPointCheckResultCmd;
import kd.bos.workflow.engine.impl.cmd.CountOrgTypesByStateCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteModelsCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteProcessCategoriesByIdsCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteProcessCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.FindEntitiesByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.GenerateModelAutoKeyNumberCMD;
import kd.bos.workflow.engine.impl.cmd.GetAuditPointInstanceValuesCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelForSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.GetDeploymentProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.GetExportedProcessFileContentCmd;
import kd.bos.workflow.engine.impl.cmd.GetExpressionExtEntityByNumCmd;
import kd.bos.workflow.engine.impl.cmd.GetFlowchartJsonCmd;
import kd.bos.workflow.engine.impl.cmd.GetManangerCenterCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetMsgTemplateParseValuesCmd;
import kd.bos.workflow.engine.impl.cmd.GetMsgTemplateValuesCmd;
import kd.bos.workflow.engine.impl.cmd.GetNodeMacrosCmd;
import kd.bos.workflow.engine.impl.cmd.GetParticipantSettingCommentsByProcInstId;
import kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionDataCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionInfoCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionInfoDataCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessEntityNumbersCmd;
import kd.bos.workflow.engine.impl.cmd.GetSchemeIdByProcDefIdAndDymCmd;
import kd.bos.workflow.engine.impl.cmd.GetSubProcDefsByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.GetSubProcIdsClassifiedByDeployStateCmd;
import kd.bos.workflow.engine.impl.cmd.GetWorkflowModelsCmd;
import kd.bos.workflow.engine.impl.cmd.ImportProcessFileContentCmd;
import kd.bos.workflow.engine.impl.cmd.IsAllProcessDefinitionDisableCmd;
import kd.bos.workflow.engine.impl.cmd.IsAllProcessDefinitionEnableCmd;
import kd.bos.workflow.engine.impl.cmd.IsProcessDefinitionSuspendedCmd;
import kd.bos.workflow.engine.impl.cmd.SaveOrUpdateTaskCenterRuleCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByProceIdsCmd;
import kd.bos.workflow.engine.impl.cmd.deploy.DeployCmd;
import kd.bos.workflow.engine.impl.cmd.el.GetConditionsByExpressionCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcInstIdsByEntityNumberOrBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcInstIdsByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcessInstanceCountByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.IsProcessInstanceHandledCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetApprovalHistoryRecordsCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetAuditPointHistoryRecordsCmd;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.cmd.management.BatchModifyProcDefOrgCmd;
import kd.bos.workflow.engine.impl.cmd.management.BatchModifyStrategyCmd;
import kd.bos.workflow.engine.impl.cmd.management.DisableOtherProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.FindChildrenProcessCategoriesCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetExportSchemeFileCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetExtendParticipantModelCfgsCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetLatestProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetParticipantModelCfgEntityByCfgNumberCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.WorkflowRoleResetApproverCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.IsAllDelegateDisableCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.IsAllDelegateEnableCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetChildrenSchemesDecisionsCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemeEntitysByProcessdefineIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ImportSchemesCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ValidateChildrenSchemesConditionsCmd;
import kd.bos.workflow.engine.impl.cmd.model.ActivateDelegationCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateByImportCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateByStrategyCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateLogCmd;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.BatchDelegationSettingsCmd;
import kd.bos.workflow.engine.impl.cmd.model.BillSubjectCmd;
import kd.bos.workflow.engine.impl.cmd.model.BillSubjectFindCmd;
import kd.bos.workflow.engine.impl.cmd.model.BillSubjectUpdateCmd;
import kd.bos.workflow.engine.impl.cmd.model.CreateBlankProcessResourceCmd;
import kd.bos.workflow.engine.impl.cmd.model.CreateProcessEventCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteNodeTemplateByNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteProcessByModelIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteProcessByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.DiscardProcessesCmd;
import kd.bos.workflow.engine.impl.cmd.model.DuplicateAndSaveModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.ExportNodeTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByPkidCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetAllProcessCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetEnableProcessCountCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetEventSubScrCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetHistoricCondRulesCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetModelByAppIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetModelByProcessCategoryIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetPageAttrCfgCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantDisplayValue;
import kd.bos.workflow.engine.impl.cmd.model.GetProcDefIdsByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcDefIdsByModelIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcdefByDIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessElementsCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessEventParamsCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessModelsByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessNodesCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByDIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByModelIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetRootProcessCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetSchemeProcessElementsCmd;
import kd.bos.workflow.engine.impl.cmd.model.LoadAllProcessModelsCmd;
import kd.bos.workflow.engine.impl.cmd.model.LoadProcessModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.ProcessCagetoryNameUpdateCmd;
import kd.bos.workflow.engine.impl.cmd.model.PublishModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.PublishProcessCmd;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.SaveProcessModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.SwitchNodeTemplateEnableCmd;
import kd.bos.workflow.engine.impl.cmd.model.SyncToModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateLatestProcessDefaultSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateNodeTemplateBaiscInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateNodeTemplateInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.ValidateUniqueModelByKeyCmd;
import kd.bos.workflow.engine.impl.cmd.model.generate.CreateEmptyModel;
import kd.bos.workflow.engine.impl.cmd.model.generate.GenerateAuditProcessByJSON;
import kd.bos.workflow.engine.impl.cmd.model.generate.ModelExtend;
import kd.bos.workflow.engine.impl.cmd.operationlog.GetOperationLogListCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.CopyProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.CreateModelByTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.CreateProcessesByTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplateCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.EnableProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.ExportProcTemplatePresetSQL;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetPreSetProcFileCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateCategoryTreeCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateChangeRecordsCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateExportFileCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplatePresetSQLCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateReleaseLogCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcessTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetReferencedProcTplIdsCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.ImportProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveAsProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveProcessesAsTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.UpdateProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchAuditByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNotifyTaskNodeInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.IsTaskHandledCmd;
import kd.bos.workflow.engine.impl.cmd.testing.ConvertProcessInstanceToCaseCmd;
import kd.bos.workflow.engine.impl.cmd.testing.ConvertSchemeToCaseCmd;
import kd.bos.workflow.engine.impl.cmd.testing.CountHisActivitiInstanceByBusinessKey;
import kd.bos.workflow.engine.impl.cmd.testing.DeleteAllTestingPlanRunningDatasCmd;
import kd.bos.workflow.engine.impl.cmd.testing.DeleteTestingCaseDatas;
import kd.bos.workflow.engine.impl.cmd.testing.GetTestingPlanEntitysByTestingCaseIdCmd;
import kd.bos.workflow.engine.impl.cmd.testing.RunTestingCaseCmd;
import kd.bos.workflow.engine.impl.cmd.testing.RunTestingPlanCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetBizViewFlowchatDataCmd;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetPreComputerViewFlowchatDataCmd;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetViewFlowchatDataByProcDefIdCmd;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetViewFlowchatDataCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.validation.ValidationError;

/**
 * Implements RepositoryService with no fields of its own. Every method works through
 * commandExecutor or processEngineConfiguration, both inherited from ServiceImpl, so its behaviour
 * (transactions, interception, context setup) is whatever that executor and configuration apply to
 * each command.
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    /**
     * The configuration is handed straight to ServiceImpl, which is where commandExecutor and
     * processEngineConfiguration come from. Every method here depends on them, so an instance is
     * only usable once this constructor has passed a configuration up.
     */
    public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * The builder is created inside an anonymous command run by the executor rather than with a
     * plain new, so its construction happens under a command context like every other call here.
     * The builder is given this service, and deploy below accepts the same DeploymentBuilderImpl
     * type.
     */
    public DeploymentBuilder createDeployment() {
        return commandExecutor.execute(new Command<DeploymentBuilder>() {
            public DeploymentBuilder execute(CommandContext commandContext){
                // RepositoryServiceImpl.this is required because a bare this inside the anonymous
                // Command would refer to the command object, not to the service the builder needs.
                return new DeploymentBuilderImpl(RepositoryServiceImpl.this);
            }
        });
    }

    /**
     * Counterpart of createDeployment: the whole deployment is carried out by DeployCmd using the
     * state gathered in the builder, and its Deployment result is returned unchanged.
     */
    public Deployment deploy(DeploymentBuilderImpl deploymentBuilder) {
        return commandExecutor.execute(new DeployCmd(deploymentBuilder));
    }

    public ProcessDefinition getProcessDefinition(Long processDefinitionId) {
        return commandExecutor.execute(new GetDeploymentProcessDefinitionCmd(processDefinitionId));
    }

    /**
     * Passes no scheme id; the three-argument overload below adds schemeId, and both delegate to
     * GetBpmnModelCmd with the matching constructor.
     */
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        return commandExecutor.execute(new GetBpmnModelCmd(processDefinitionId, processInstanceId));
    }

    public BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        return commandExecutor.execute(new GetBpmnModelCmd(processDefinitionId, schemeId, processInstanceId));
    }

    public CustomRelationDatas getCustomRelationDatas(String entityNumber, String businessKey) {
        return commandExecutor.execute(new GetCustomRelationDatasCmd(entityNumber, businessKey));
    }

    /**
     * The command's boxed result is unboxed with longValue(), so a null result from the command
     * would surface here as a NullPointerException rather than as a null return.
     */
    public long countOrgTypesByState(List<Long> orgTypeIds, boolean state) {
        return commandExecutor.execute(new CountOrgTypesByStateCmd(orgTypeIds, state)).longValue();
    }

    public boolean isProcessDefinitionSuspended(Long processDefinitionId) {
        return commandExecutor.execute(new IsProcessDefinitionSuspendedCmd(processDefinitionId)).booleanValue();
    }

    /**
     * This check and isAllProcessDefinitionDisable each run their own command; neither answer is
     * computed by negating the other, so callers must not treat one as the inverse of the other.
     */
    public boolean isAllProcessDefinitionEnable(List<Long> procdefIds) {
        return commandExecutor.execute(new IsAllProcessDefinitionEnableCmd(procdefIds)).booleanValue();
    }

    public boolean isAllProcessDefinitionDisable(List<Long> procdefIds) {
        return commandExecutor.execute(new IsAllProcessDefinitionDisableCmd(procdefIds)).booleanValue();
    }

    /**
     * SuspendProcessDefinitionCmd is given only the definition id, with its two other arguments
     * null, and answers with a list of definitions.
     */
    public ProcessDefinitionEntity suspendProcessDefinitionById(Long processDefinitionId) {

        List<ProcessDefinitionEntity> processDefinitions = commandExecutor.execute(
                new SuspendProcessDefinitionCmd(processDefinitionId, null, null));
        // Only the first suspended definition is returned. If the command produced an empty list,
        // get(0) throws IndexOutOfBoundsException instead of returning null.
        return processDefinitions.get(0);
    }

    /**
     * Mirrors suspendProcessDefinitionById with the same two null arguments, but whatever
     * ActivateProcessDefinitionCmd returns is discarded.
     */
    public void activateProcessDefinitionById(Long processDefinitionId) {
        commandExecutor.execute(new ActivateProcessDefinitionCmd(processDefinitionId, null, null));
    }

    /**
     * Bulk deletion goes through DeleteModelsCmd, while deleteModel below removes a single
     * "wf_model" row through the generic DeleteEntityCmd, so the two paths run different commands.
     */
    public void deleteModels(Long[] ids) {
        commandExecutor.execute(new DeleteModelsCmd(ids));
    }

    public boolean isAllDelegateEnable(List<Long> ids) {
        return commandExecutor.execute(new IsAllDelegateEnableCmd(ids)).booleanValue();
    }

    public boolean isAllDelegateDisable(List<Long> ids) {
        return commandExecutor.execute(new IsAllDelegateDisableCmd(ids)).booleanValue();
    }

    /**
     * The Model is cast to ModelEntity before the command is built, so any Model implementation
     * that is not a ModelEntity fails here with a ClassCastException.
     */
    public Map<String, Object> saveModel(Model model, Map<String, Object> resources) {
        return commandExecutor.execute(new SaveModelCmd((ModelEntity)model, resources));
    }

    public void deleteModel(Long id) {
        commandExecutor.execute(new DeleteEntityCmd(id, "wf_model"));
    }

    public List<ModelEntity> findModelsByFilters(QFilter[] filters) {
        return commandExecutor.execute(new GetWorkflowModelsCmd(filters));
    }

    /**
     * The list is cast unchecked to List<T>; T is chosen by the caller and is not checked against
     * entityId, so a mismatch only shows up as a ClassCastException when an element is used.
     */
    public <T extends Entity> List<T> findEntitiesByFilters(String entityId, QFilter... filters) {
        return (List<T>)commandExecutor.execute(new FindEntitiesByFiltersCmd(entityId, filters));
    }

    /**
     * Same lookup as the varargs overload, but it also forwards a field list and an order-by
     * string to FindEntitiesByFiltersCmd so the query can be narrowed and sorted.
     */
    public <T extends Entity> List<T> findEntitiesByFilters(String entityId, QFilter[] filters, String fields,
                                                            String orderbys) {
        return (List<T>)commandExecutor.execute(new FindEntitiesByFiltersCmd(entityId, filters, fields, orderbys));
    }

    /**
     * Counts rows of "wf_model" that match the caller's builder; the count comes back boxed as
     * produced by CountEntityCmd.
     */
    public Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> customQuery) {
        return commandExecutor.execute(new CountEntityCmd("wf_model", customQuery));
    }

    /**
     * Uses the generic single-entity command on "wf_model" and casts the result to Model; a result
     * of another type would throw ClassCastException.
     */
    public Model getModel(Long modelId) {
        return (Model)commandExecutor.execute(new GetSingleEntityCmd(modelId, "wf_model"));
    }

    public ResourceEntity getResourceById(Long resourceId) {
        return (ResourceEntity)commandExecutor.execute(new GetSingleEntityCmd(resourceId, "wf_resource"));
    }

    /**
     * Narrows resources by both model id and resource type, unlike getResourceById, which reads
     * one "wf_resource" row by its primary id.
     */
    public ResourceEntity getResourceByModelIdAndType(Long modelId, String type) {
        return commandExecutor.execute(new GetResourceByModelIdAndTypeCmd(modelId, type));
    }

    public ResourceEntity getResourceByProcDefId(Long procDefId) {
        return commandExecutor.execute(new GetResourceByProcDefIdCmd(procDefId));
    }

    public ParticipantModelEntity getParticipantById(Long pmId) {
        return commandExecutor.execute(new GetParticipantCmd(pmId));
    }

    /**
     * This overload discards the command result; the overload below passes per-model property maps
     * and returns the Long that PublishModelCmd produces.
     */
    public void publish(Long[] modelIds) {
        commandExecutor.execute(new PublishModelCmd(modelIds));
    }

    public Long publish(Long[] modelIds, Map<String, Map<String, Object>> properties) {
        return commandExecutor.execute(new PublishModelCmd(modelIds, properties));
    }

    public ProcPublishResult publishProcess(Long modelId, Map<String, Object> properties) {
        return commandExecutor.execute(new PublishProcessCmd(modelId, properties));
    }

    /**
     * Two separate executor calls run in order: the model is saved first and then published by its
     * id. publish reads model.getId() only after saveModel has returned, so it sees whatever id
     * the model carries at that point.
     */
    public void saveAndPublish(Model model, Map<String, Object> resources) {
        saveModel(model, resources);
        publish(new Long[] { model.getId() });
    }

    public Long saveBillSubject(BillSubjectModelEntity billSubjectModel) {
        return commandExecutor.execute(new BillSubjectCmd(billSubjectModel));
    }

    public BillSubjectModelEntity findBillSubject(String billKey) {
        return commandExecutor.execute(new BillSubjectFindCmd(billKey));
    }

    public void updateBillSubject(BillSubjectModelEntity billSubjectModel) {
        commandExecutor.execute(new BillSubjectUpdateCmd(billSubjectModel));
    }

    public List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long condRuleId) {
        return commandExecutor.execute(new GetHistoricCondRulesCmd(condRuleId));
    }

    public ConditionalRuleEntity getConditionalRuleById(Long conditionalId) {
        // Reads one "wf_conditionalrule" row by id through the generic single-entity command;
        // getHistoricConditionalRules above uses a dedicated command for the history rows.
        return (ConditionalRuleEntity)commandExecutor.execute(new GetSingleEntityCmd(conditionalId, "wf_conditionalrule"));
    }

    /**
     * The saved entity returned by SaveEntityCmd is cast back to Entity and handed to the caller,
     * who may need it rather than the instance that was passed in.
     */
    public Entity saveOrUpdateEntity(Entity entity) {
        return (Entity)commandExecutor.execute(new SaveEntityCmd(entity));
    }

    public void deleteEntity(Long entityId, String entityNumber) {
        commandExecutor.execute(new DeleteEntityCmd(entityId, entityNumber));
    }

    /**
     * Reads every field of the entity. The overload below passes a field list instead; in both,
     * the result is cast through Entity to the caller's T without any check.
     */
    @Deprecated
    public <T extends Entity> T findEntityById(Long entityId, String entityNumber) {
        return (T)(Entity)commandExecutor.execute(new GetSingleEntityCmd(entityId, entityNumber));
    }

    public <T extends Entity> T findEntityById(Long entityId, String entityNumber, String fields) {
        return (T)(Entity)commandExecutor.execute(new GetSingleEntityCmd(entityId, entityNumber, fields));
    }

    public void deleteProcessConfigById(Long id) {
        commandExecutor.execute(new DeleteEntityCmd(id, "wf_processconfig"));
    }

    /**
     * Builds a query on the process-config entity manager filtered by procdefid, runs it with
     * FindEntityCmd, and returns only the first match, or null when nothing matches.
     */
    public ProcessConfigEntity getProcessConfigByProcDefId(Long processdefId) {
        EntityQueryBuilder<ProcessConfigEntity> eb = processEngineConfiguration.getProcessConfigEntityManager()
                .createQueryBuilder();
        eb.addFilter("procdefid", processdefId);
        List<ProcessConfigEntity> configs = (List<ProcessConfigEntity>)commandExecutor.execute(
                new FindEntityCmd(eb, "wf_processconfig"));
        // If several configs share the same procdefid, the extra ones are ignored and the first
        // element is used.
        if (CollectionUtil.isNotEmpty(configs)) {
            return configs.get(0);
        }
        return null;
    }

    /**
     * offset and limit page the rows; filters and the order string are passed unchanged to
     * GetProcessDefinitionDataCmd.
     */
    public DynamicObjectCollection getProcessDefinitionData(int offset, int limit, List<QFilter> qFilters, String orderbys) {
        return commandExecutor.execute(
                new GetProcessDefinitionDataCmd(offset, limit, qFilters, orderbys));
    }

    public Set<String> getProcessEntityNumbers() {
        return commandExecutor.execute(new GetProcessEntityNumbersCmd());
    }

    public Set<String> getProcessEntityNumbers(boolean containBizFlow) {
        return commandExecutor.execute(new GetProcessEntityNumbersCmd(containBizFlow));
    }

    /**
     * The filter list is copied into an array for GetManangerCenterCountCmd. qFilters must not be
     * null; an empty list gives an empty array. The boxed count is then unboxed, so a null count
     * throws.
     */
    public long getProcessDefinitionCount(List<QFilter> qFilters) {
        return commandExecutor.execute(new GetManangerCenterCountCmd(
                qFilters.toArray(new QFilter[qFilters.size()]))).longValue();
    }

    /**
     * A raw where string plus its values list is passed with the paging bounds;
     * getProcessDefinitionInfoCount below takes the same where and values, so the two can be
     * paired to page and count the same rows.
     */
    public DynamicObjectCollection getProcessDefinitionInfoData(int offset, int limit, String where,
                                                                List<Object> values) {
        return commandExecutor.execute(
                new GetProcessDefinitionInfoDataCmd(offset, limit, where, values));
    }

    public long getProcessDefinitionInfoCount(String where, List<Object> values) {
        return commandExecutor.execute(new GetProcessDefinitionInfoCountCmd(where, values))
                .longValue();
    }

    /**
     * Unboxes the generated number with intValue(), so the command must not return null.
     */
    public int getModelKeyAutoNumber(Map<String, String> properties) {
        return commandExecutor.execute(new GenerateModelAutoKeyNumberCMD(properties)).intValue();
    }

    public Long dulicateAndSaveModel(Long modelId, Map<String, Object> duplicateProperties) {
        return commandExecutor.execute(new DuplicateAndSaveModelCmd(modelId, duplicateProperties));
    }

    public ProcessDefinitionEntity getProcessdefineByDeploymentId(Long deploymentId, String key) {
        return commandExecutor.execute(
                new GetProcdefByDIdCmd(deploymentId, key));
    }

    /**
     * Builds an explicit id equality filter for FindEntityCmd on "wf_processdefinition" instead of
     * using GetSingleEntityCmd, and maps an empty result to null.
     */
    public ProcessDefinitionEntity getProcessdefineById(Long processdefineId) {
        List<ProcessDefinitionEntity> entities = (List<ProcessDefinitionEntity>)commandExecutor.execute(
                new FindEntityCmd(new QFilter[] { new QFilter("id", "=", processdefineId) }, "wf_processdefinition"));
        return entities.isEmpty() ? null : entities.get(0);
    }

    public DeploymentEntity getDeploymentById(Long deploymentId) {
        return (DeploymentEntity)commandExecutor.execute(new GetSingleEntityCmd(deploymentId, "wf_deployment"));
    }

    /**
     * Looks up the resource by deployment id through a dedicated command, unlike getDeploymentById
     * above, which reads the deployment row itself.
     */
    public ResourceEntity getResourceByDeploymentId(Long deploymentId) {
        return commandExecutor.execute(new GetResourceByDIdCmd(deploymentId));
    }

    public List<ParticipantModelEntity> getParticipantByTaskId(Long processInstanceId, String taskActivityId) {
        return commandExecutor.execute(
                new GetParticipantByTaskCmd(processInstanceId, taskActivityId));
    }

    /**
     * The result is typed Object because GetPageAttrCfgCmd's answer is returned as-is; callers
     * must know what shape to expect for the given key.
     */
    public Object getPageAttrCfg(String key, Long procDefId, Long processInstanceId, String taskActivityId,
                                 String pageNumber, Boolean pcShow) {
        return commandExecutor.execute(new GetPageAttrCfgCmd(key, procDefId, processInstanceId, taskActivityId,
                pageNumber, pcShow));
    }

    /**
     * Runs the same command on the same "wf_processcagetory" entity as getProcateById below, so
     * the two methods give the same result for the same id.
     */
    public ProcessCategoryEntity getCateGory(Long categoryId) {
        return (ProcessCategoryEntity)commandExecutor.execute(new GetSingleEntityCmd(categoryId,
                "wf_processcagetory"));
    }

    public EventSubscriptionEntity getEventSubScrByProcdefId(Long procDefId, String eventName) {
        return commandExecutor.execute(new GetEventSubScrCmd(procDefId, eventName));
    }

    /**
     * The boolean answer is unboxed from the command, so a null result would throw
     * NullPointerException here.
     */
    public boolean validateUniqueModelByKey(String processDefKey) {
        return commandExecutor.execute(new ValidateUniqueModelByKeyCmd(processDefKey)).booleanValue();
    }

    public BillSubjectModelEntity findBillSubjectByPkid(String id) {
        return commandExecutor.execute(new FindBillSubjectByPkidCmd(id));
    }

    public Map<String, List<Long>> getSubProcIdsClassifiedByDeployState(Long processModelId) {
        return commandExecutor.execute(
                new GetSubProcIdsClassifiedByDeployStateCmd(processModelId));
    }

    /**
     * The historic flag is passed through to GetApprovalHistoryRecordsCmd along with the instance
     * and activity, so one method serves both lookups.
     */
    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long processInstanceId, String activityId,
                                                                 boolean historic) {
        return commandExecutor.execute(
                new GetApprovalHistoryRecordsCmd(processInstanceId, activityId, historic));
    }

    public List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long processInstanceId, String activityId) {
        return commandExecutor.execute(
                new GetAuditPointHistoryRecordsCmd(processInstanceId, activityId));
    }

    public List<CommentEntity> getParticipantSettingCommentsByProcInstId(Long processInstanceId,
                                                                         String fields, String sort) {
        return commandExecutor.execute(
                new GetParticipantSettingCommentsByProcInstId(processInstanceId, fields, sort));
    }

    public void saveOrUpdateTaskCenterRule(TaskCenterRuleEntity entity) {
        commandExecutor.execute(new SaveOrUpdateTaskCenterRuleCmd(entity));
    }

    /**
     * No command runs here: the builder is created from the deployment entity manager and
     * returned, and the caller applies filters and executes it later.
     */
    public EntityQueryBuilder<DeploymentEntity> createDeploymentQuery() {
        return processEngineConfiguration.getDeploymentEntityManager()
                .createQueryBuilder(processEngineConfiguration);
    }

    /**
     * Same pattern as createDeploymentQuery, but using the process-definition entity manager.
     */
    public EntityQueryBuilder<ProcessDefinitionEntity> createProcessDefinitionQuery() {
        return processEngineConfiguration.getProcessDefinitionEntityManager()
                .createQueryBuilder(processEngineConfiguration);
    }

    public EntityQueryBuilder<ModelEntity> createModelQuery() {
        return processEngineConfiguration.getModelEntityManager().createQueryBuilder(processEngineConfiguration);
    }

    /**
     * The builder is filtered on applicationid with a single value and run through FindEntityCmd;
     * the plural overload below instead builds an in filter inside a lambda command.
     */
    public List<ProcessCategoryEntity> getProcateByApplicationId(String appId) {
        EntityQueryBuilder<ProcessCategoryEntity> eb = processEngineConfiguration.getProcessCategoryEntityManager()
                .createQueryBuilder();
        eb.addFilter("applicationid", appId);

        return (List<ProcessCategoryEntity>)commandExecutor.execute(new FindEntityCmd(eb, "wf_processcagetory"));
    }

    public List<ProcessCategoryEntity> getProcateByApplicationIds(List<String> appIds) {
        // A lambda serves as the command; the parameter is the running CommandContext, and the
        // category manager is taken from it rather than from processEngineConfiguration.
        return commandExecutor.execute((CommandContext commandContent) -> {

            // QueryWrapper turns the list of app ids into an in filter on applicationid, so one
            // query covers all of them.
            QFilter[] qFilters = (new QueryWrapper()).in("applicationid", appIds).getQFilters();
            return commandContent.getProcessCategoryEntityManager().findByQueryFilters(qFilters);
        });
    }

    /**
     * Passes a null formId, so this overload filters children only by parent; the next overload
     * adds formId.
     */
    public List<ProcessCategoryEntity> getProcateByParentId(Long parentId) {
        return commandExecutor.execute(new FindChildrenProcessCategoriesCmd(
                parentId, null));
    }

    public List<ProcessCategoryEntity> getProcateByParentId(Long parentId, String formId) {
        return commandExecutor.execute(new FindChildrenProcessCategoriesCmd(
                parentId, formId));
    }

    public ProcessCategoryEntity getProcateById(Long procateId) {
        return (ProcessCategoryEntity)commandExecutor.execute(new GetSingleEntityCmd(procateId,
                "wf_processcagetory"));
    }

    /**
     * Counts categories under parentId that have the given number. For example, if parentId 10
     * already has a child with number "A01", asking for (10, "A01") returns 1 and asking for (11,
     * "A01") returns 0.
     */
    public long getProcessCategoryCountByNumber(Long parentId, String number) {
        EntityQueryBuilder<ProcessCategoryEntity> builder = processEngineConfiguration
                .getProcessCategoryEntityManager().createQueryBuilder();
        builder.addFilter("number", "=", number);
        builder.addFilter("parentid", "=", parentId);
        // The third CountEntityCmd argument is fixed to false here and in
        // getProcessCategoryCountByName; the builder-only overload used by getModelCountByQuery
        // leaves it out.
        return commandExecutor.execute(new CountEntityCmd("wf_processcagetory", builder, false))
                .longValue();
    }

    /**
     * Same counting scheme as getProcessCategoryCountByNumber, but matching on name within the
     * same parent.
     */
    public long getProcessCategoryCountByName(Long parentId, String name) {
        EntityQueryBuilder<ProcessCategoryEntity> builder = processEngineConfiguration
                .getProcessCategoryEntityManager().createQueryBuilder();
        builder.addFilter("name", "=", name);
        builder.addFilter("parentid", "=", parentId);
        return commandExecutor.execute(new CountEntityCmd("wf_processcagetory", builder, false))
                .longValue();
    }

    /**
     * Declared with the Void type, so the only value it can hand back is null; it exists to pass
     * the command's result type straight through.
     */
    public Void deleteProcessCategoriesByIds(List<Long> processCategoryIds) {
        return commandExecutor.execute(new DeleteProcessCategoriesByIdsCmd(processCategoryIds));
    }

    public void deleteProcessCategory(ProcessCategoryEntity processCategoryEntity) {
        commandExecutor.execute(new DeleteProcessCategoryCmd(processCategoryEntity));
    }

    public ProcessCategoryEntity getRootProcessCategory() {
        return commandExecutor.execute(new GetRootProcessCategoryCmd());
    }

    public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String defKey) {
        return commandExecutor.execute(new GetLatestProcessDefinitionCmd(defKey));
    }

    public DynamicObject[] getModelByAppId(String appId) {
        return commandExecutor.execute(new GetModelByAppIdCmd(appId));
    }

    public void deployModel(DeployModel source, boolean isCover) {
        commandExecutor.execute(new DeployModelCmd(source, isCover));
    }

    /**
     * Adds an isCoverSummaryCfg flag; the two-argument overload builds DeployModelCmd without it.
     */
    public void deployModel(DeployModel source, boolean isCover, Boolean isCoverSummaryCfg) {
        commandExecutor.execute(new DeployModelCmd(source, isCover, isCoverSummaryCfg));
    }

    public DeployFile getDeployModel(long modelId) {
        return commandExecutor.execute(new GetDeployModelFileCmd(modelId));
    }

    public DeployFile getExportNodeTemplate(String number) {
        return commandExecutor.execute(new ExportNodeTemplateCmd(number));
    }

    /**
     * Imports one exported scheme; the importSchemes overloads below handle a list of parameters
     * and return validation errors instead of a map.
     */
    public Map<String, Object> importScheme(ExportScheme source, boolean isCover) {
        return commandExecutor.execute(new ImportSchemeCmd(source, isCover));
    }

    public List<ValidationError> importSchemes(List<ImportSchemeParameter> source, String appId) {
        return commandExecutor.execute(new ImportSchemesCmd(source, appId));
    }

    /**
     * Uses a fixed application id string in place of a caller-supplied appId; otherwise the same
     * as the two-argument overload.
     */
    public List<ValidationError> importSchemes(List<ImportSchemeParameter> source) {
        return commandExecutor.execute(new ImportSchemesCmd(source, "a479ec06000000ac"));
    }

    public DeployFile getExportScheme(long processDefinitionId) {
        return commandExecutor.execute(new GetExportSchemeFileCmd(processDefinitionId));
    }

    public DynamicObject[] getAllProcessCategory() {
        return commandExecutor.execute(new GetAllProcessCategoryCmd());
    }

    /**
     * categoryId is unboxed with longValue() before the command is built, so a null id throws
     * NullPointerException.
     */
    public DynamicObject[] getModelByProcessCategoryId(Long categoryId) {
        return commandExecutor.execute(new GetModelByProcessCategoryIdCmd(categoryId
                .longValue()));
    }

    public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
        return commandExecutor.execute(new GetExtendParticipantModelCfgsCmd());
    }

    /**
     * The only read here that skips the executor: it returns the message service configs held by
     * processEngineConfiguration directly.
     */
    public List<MessageServiceConfig> getMessageConfigs() {
        return processEngineConfiguration.getMessageServiceConfigs();
    }

    public ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String partiCfgNumber) {
        return commandExecutor
                .execute(new GetParticipantModelCfgEntityByCfgNumberCmd(partiCfgNumber));
    }

    public List<Map<String, Object>> getConditionsByExpression(String expression) {
        return commandExecutor.execute(new GetConditionsByExpressionCmd(expression));
    }

    public ExpressionExtEntity findExpressionExtEntityByNumber(String number) {
        return commandExecutor.execute(new GetExpressionExtEntityByNumCmd(number));
    }

    public Void disableOtherProcess(ProcessDefinitionEntity proc) {
        return commandExecutor.execute(new DisableOtherProcessCmd(proc));
    }

    /**
     * Returns a map of strings from ValidateChildrenSchemesConditionsCmd for the scheme and the
     * condition-rule map supplied by the caller.
     */
    public Map<String, String> validateChildrenSchemesConditions(Long defSchemeId,
                                                                 Map<String, Object> condRule) {
        return commandExecutor.execute(
                new ValidateChildrenSchemesConditionsCmd(defSchemeId, condRule));
    }

    public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long processdefineId) {
        return commandExecutor.execute(
                new GetDynamicConfigSchemeEntitysByProcessdefineIdCmd(processdefineId));
    }

    /**
     * deleteProcessInstanceInfoByProcInstId further down runs the same command but returns void.
     */
    public Void deleteAllRuntimeDatasByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(processInstanceId));
    }

    /**
     * Returns the handle-state object from the command rather than a boolean, so callers see its
     * full state value.
     */
    public ProcessInstanceHandleState isProcessInstanceHandled(Long processInstanceId) {
        return commandExecutor.execute(new IsProcessInstanceHandledCmd(processInstanceId));
    }

    public TaskHandleState isTaskHandled(String taskId) {
        return commandExecutor.execute(new IsTaskHandledCmd(taskId));
    }

    public String resetApprover(DynamicObject originalApprover, DynamicObject approver, List<Long> rowIds,
                                Boolean isSelectedRows) {
        return commandExecutor.execute(new WorkflowRoleResetApproverCmd(originalApprover, approver, rowIds,
                isSelectedRows));
    }

    public Map<String, Object> calculateAuditPointCheckResult(String expression, VariableScope variableScope,
                                                              String key) {
        return commandExecutor.execute(
                new CalculateAuditPointCheckResultCmd(expression, variableScope, key));
    }

    public List<ProcessDefinitionEntity> findSubProcDefsByFilters(QFilter[] filters) {
        return commandExecutor.execute(new GetSubProcDefsByFiltersCmd(filters));
    }

    /**
     * Evaluates the expression against a bill located by business key and entity number; the
     * overload below takes an already loaded bill, and both use GetAuditPointInstanceValuesCmd.
     */
    public String getBillExpressionParsedValue(String businessKey, String entityNumber, String expression,
                                               VariableScope variableScope) {
        return commandExecutor.execute(
                new GetAuditPointInstanceValuesCmd(businessKey, entityNumber, expression, variableScope));
    }

    public String getBillExpressionParsedValue(DynamicObject bill, String expression, VariableScope variableScope) {
        return commandExecutor.execute(
                new GetAuditPointInstanceValuesCmd(bill, expression, variableScope));
    }

    /**
     * If the caller is already inside a command, the template command runs directly against that
     * context. Otherwise it is dispatched through commandExecutor, which supplies a context. The
     * same choice is repeated in each message-template method below.
     */
    public String getMsgTemplateValuesCmd(String message, DynamicObject bill, VariableScope vs,
                                          Map<String, Object> choose) {
        // Context.getCommandContext() gives null when no command is running; that null is what
        // selects the executor branch.
        CommandContext commContext = Context.getCommandContext();
        return (commContext == null) ? commandExecutor.execute(
                new GetMsgTemplateValuesCmd(message, bill, vs, choose)) : (new GetMsgTemplateValuesCmd(
                message, bill, vs, choose)).execute(commContext);
    }

    /**
     * Same context-reuse rule, but the bill is found by businessKey and entityNumber instead of
     * being passed in.
     */
    public String getMsgTemplateValuesCmd(String businessKey, String entityNumber, String message,
                                          VariableScope variableScope) {
        CommandContext commContext = Context.getCommandContext();
        return (commContext == null) ? commandExecutor.execute(
                new GetMsgTemplateValuesCmd(businessKey, entityNumber, message, variableScope)) : (new GetMsgTemplateValuesCmd(
                businessKey, entityNumber, message, variableScope)).execute(commContext);
    }

    /**
     * Returns the richer ExpressionParseResult instead of a plain string, using the same rule
     * about reusing an active command context.
     */
    public ExpressionParseResult getMsgTemplateParseValuesCmd(String message, DynamicObject bill,
                                                              VariableScope vs, Map<String, Object> choose) {
        CommandContext commContext = Context.getCommandContext();
        return (commContext == null) ? commandExecutor.execute(
                new GetMsgTemplateParseValuesCmd(message, bill, vs, choose)) : (
                new GetMsgTemplateParseValuesCmd(message, bill, vs, choose)).execute(commContext);
    }

    /**
     * Adds a userFormat flag to GetMsgTemplateParseValuesCmd; the four-argument overload above
     * builds the command without it.
     */
    public ExpressionParseResult getMsgTemplateParseValuesCmd(String message, DynamicObject bill,
                                                              VariableScope vs, Map<String, Object> choose, boolean userFormat) {
        CommandContext commContext = Context.getCommandContext();
        return (commContext == null) ? commandExecutor.execute(
                new GetMsgTemplateParseValuesCmd(message, bill, vs, choose, userFormat)) : (
                new GetMsgTemplateParseValuesCmd(message, bill, vs, choose, userFormat)).execute(commContext);
    }

    /**
     * The business-key form of the parse call, again reusing an active context when one exists.
     */
    public ExpressionParseResult getMsgTemplateParseValuesCmd(String businessKey, String entityNumber, String message,
                                                              VariableScope variableScope) {
        CommandContext commContext = Context.getCommandContext();
        return (commContext == null) ? commandExecutor.execute(
                new GetMsgTemplateParseValuesCmd(businessKey, entityNumber, message, variableScope)) : (
                new GetMsgTemplateParseValuesCmd(businessKey, entityNumber, message, variableScope)).execute(commContext);
    }

    /**
     * Both flags go to DiscardProcessesCmd, which decides whether to disable the processes and
     * whether to terminate running instances.
     */
    public void discardProcesses(List<Long> modelIds, boolean disableProcess, boolean terminateProcessInstance) {
        commandExecutor.execute(new DiscardProcessesCmd(modelIds, disableProcess, terminateProcessInstance));
    }

    public Long saveProcessModel(ProcessModel model) {
        return commandExecutor.execute(new SaveProcessModelCmd(model));
    }

    public ProcessModel loadProcessModel(Long modelId) {
        return commandExecutor.execute(new LoadProcessModelCmd(modelId));
    }

    public void updateLatestProcessDefaultScheme(Long modelId) {
        commandExecutor.execute(new UpdateLatestProcessDefaultSchemeCmd(modelId));
    }

    public String createBlankProcessResource(String procType, Map<String, Object> config) {
        return commandExecutor.execute(new CreateBlankProcessResourceCmd(procType, config));
    }

    public List<ProcessModel> loadAllProcessModels(String procType, String appOrCloudId) {
        return commandExecutor.execute(new LoadAllProcessModelsCmd(procType, appOrCloudId));
    }

    public List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new GetProcessModelsByEntityNumberCmd(entityNumber));
    }

    public List<ProcessNode> getProcessNodes(String procType) {
        return commandExecutor.execute(new GetProcessNodesCmd(procType));
    }

    /**
     * Macros can be resolved from a stored model id, from raw model JSON, or from a process type
     * plus node JSON; each overload picks the matching GetNodeMacrosCmd constructor.
     */
    public List<NodeMacro> getNodeMacros(Long modelId, String macroType) {
        return commandExecutor.execute(new GetNodeMacrosCmd(modelId, macroType));
    }

    public List<NodeMacro> getNodeMacros(String modelJson, String macroType) {
        return commandExecutor.execute(new GetNodeMacrosCmd(modelJson, macroType));
    }

    public List<NodeMacro> getNodeMacros(String procType, String nodeJson, String macroType) {
        return commandExecutor.execute(new GetNodeMacrosCmd(procType, nodeJson, macroType));
    }

    /**
     * The entity-number and role maps are passed through to the command along with the app and
     * process ids, and the command's Long-to-Long map is returned unchanged.
     */
    public Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> procIds,
                                                    Map<String, String> entityNumberMap, Map<String, String> roleMap) {
        return commandExecutor.execute(
                new SaveProcessesAsTemplatesCmd(appId, procIds, entityNumberMap, roleMap));
    }

    public List<ProcessTemplate> getProcessTemplatesByAppId(String appId) {
        return commandExecutor.execute(new GetProcessTemplatesCmd(appId));
    }

    public Map<Long, Long> createProcessesByTemplates(String appId, List<Long> templateIds,
                                                      Map<String, String> entityNumberMap, Map<String, String> roleMap) {
        return commandExecutor.execute(
                new CreateProcessesByTemplatesCmd(appId, templateIds, entityNumberMap, roleMap));
    }

    public String getFlowchartJson(String businessKey, Long procDefId) {
        return commandExecutor.execute(new GetFlowchartJsonCmd(businessKey, procDefId));
    }

    public String getExportedProcessFileContent(Long procId) {
        return commandExecutor.execute(new GetExportedProcessFileContentCmd(procId));
    }

    public Map<String, Object> importProcessFileContent(String fileContent, String processType) {
        return commandExecutor.execute(new ImportProcessFileContentCmd(fileContent, processType));
    }

    /**
     * Adds a forceNew flag; the two-argument overload builds ImportProcessFileContentCmd without
     * it.
     */
    public Map<String, Object> importProcessFileContent(String fileContent, String processType, boolean forceNew) {
        return commandExecutor.execute(
                new ImportProcessFileContentCmd(fileContent, processType, forceNew));
    }

    /**
     * Process info can come from a bill plus operation, or from a sync number and version in the
     * overload below; both use GetProcessInfoCmd.
     */
    public WFProcess getProcessInfo(DynamicObject bill, String operation) {
        return commandExecutor.execute(new GetProcessInfoCmd(bill, operation));
    }

    public WFProcess getProcessInfo(String syncNr, String syncVersion) {
        return commandExecutor.execute(new GetProcessInfoCmd(syncNr, syncVersion));
    }

    public List<WFFlowElement> getProcessElements(Map<String, Object> param) {
        return commandExecutor.execute(new GetProcessElementsCmd(param));
    }

    public List<WFFlowElement> getSchemeProcessElements(Map<String, Object> param) {
        return commandExecutor.execute(new GetSchemeProcessElementsCmd(param));
    }

    public void addNodeTemplate(NodeTemplate nodeTemplate) {
        commandExecutor.execute(new AddNodeTemplateCmd(nodeTemplate));
    }

    public void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
        commandExecutor.execute(new UpdateNodeTemplateInfoCmd(nodeTemplateNumber, nodeTemplateInfo));
    }

    public BpmnModel getBpmnModelForScheme(Long processDefinitionId, VariableScope variableScope) {
        return commandExecutor.execute(new GetBpmnModelForSchemeCmd(processDefinitionId, variableScope));
    }

    /**
     * Validates stored definitions by id; the overload below validates an in-memory BpmnModel with
     * a conditional rule, so both return the same error list type.
     */
    public List<ValidationError> validateProcesses(List<Long> procDefIds) {
        return commandExecutor.execute(new ValidateProcessByProceIdsCmd(procDefIds));
    }

    public List<ValidationError> validateProcesses(BpmnModel bpmnModel, ConditionalRuleEntity conditionalRule) {
        return commandExecutor.execute(
                new ValidateProcessByBpmnModelCmd(bpmnModel, conditionalRule));
    }

    /**
     * Unlike getModelCountByQuery, this counts any entity by number using a plain filter array
     * rather than a query builder.
     */
    public Long getEntityCountByFilter(String entityNumber, QFilter[] filters) {
        return commandExecutor.execute(new CountEntityCmd(entityNumber, filters));
    }

    public Map<String, List<String>> getChildrenSchemesDecisions(Long schemeId, String itemId) {
        return commandExecutor.execute(
                new GetChildrenSchemesDecisionsCmd(schemeId, itemId));
    }

    public void deleteTestingCaseDatas(Long testingCaseId) {
        commandExecutor.execute(new DeleteTestingCaseDatas(testingCaseId));
    }

    public TestingPlanEntity convertProcessInstanceToCase(Long processInstanceId) {
        return commandExecutor.execute(new ConvertProcessInstanceToCaseCmd(processInstanceId));
    }

    public TestingPlanEntity convertSchemeToCase(Long schemeId, Long businessKey, Map<String, Object> params) {
        return commandExecutor.execute(new ConvertSchemeToCaseCmd(schemeId, businessKey, params));
    }

    /**
     * Runs cases by id and returns a HandleResult; runTestingPlan below runs a whole plan and
     * returns nothing. Both pass on the republish flag.
     */
    public HandleResult runTestingCase(List<Long> caseIds, boolean republish) {
        return commandExecutor.execute(new RunTestingCaseCmd(caseIds, republish));
    }

    public void runTestingPlan(Long planId, boolean republish) {
        commandExecutor.execute(new RunTestingPlanCmd(planId, republish));
    }

    public Void deleteAllTestingPlanRunningDatasByTestingPlanId(Long planId) {
        return commandExecutor.execute(new DeleteAllTestingPlanRunningDatasCmd(planId));
    }

    public List<TestingPlanEntity> getTestingPlanEntitysByTestingCaseId(Long testCaseId) {
        return commandExecutor.execute(
                new GetTestingPlanEntitysByTestingCaseIdCmd(testCaseId));
    }

    public Long countHisActivitiInstanceByBusinessKey(String businessKey) {
        return commandExecutor.execute(new CountHisActivitiInstanceByBusinessKey(businessKey));
    }

    public Boolean syncDynResourceDataToModel(Long schemeId) {
        return commandExecutor.execute(new SyncToModelCmd(schemeId));
    }

    public String batchModifyStrategy(List<String> procKeys, String newStrategy) {
        return commandExecutor.execute(new BatchModifyStrategyCmd(procKeys, newStrategy));
    }

    public Void batchModifyProcDefOrg(List<Long> ids, Long newOrgId, boolean updateModel) {
        return commandExecutor.execute(new BatchModifyProcDefOrgCmd(ids, newOrgId, updateModel));
    }

    /**
     * Paging bounds, a raw filter SQL with its parameter list and an order string are all passed
     * to GetOperationLogListCmd.
     */
    public DynamicObjectCollection getOperationLogList(int offset, int limit, String filterSql,
                                                       List<Object> params, String orderbys) {
        return commandExecutor.execute(
                new GetOperationLogListCmd(offset, limit, filterSql, params, orderbys));
    }

    /**
     * The lambda command calls the operation-log manager, whose parameter order puts orderBy
     * before qFilters, unlike this method's signature.
     */
    public DynamicObjectCollection getHiOperationLogList(int offset, int limit, List<QFilter> qFilters, String orderBy) {
        return commandExecutor.execute((CommandContext commandContext) -> commandContext
                .getOperationLogEntityManager().getHiOperationLogList(offset, limit, orderBy, qFilters));
    }

    public Long getSchemeIdByProcDefIdAndDym(Long processDefinitionId, DynamicObject bill) {
        return commandExecutor.execute(new GetSchemeIdByProcDefIdAndDymCmd(processDefinitionId, bill));
    }

    public Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope vs,
                                                               ILocaleString displayInfo, String entityNumber, String businessKey) {
        return commandExecutor.execute(
                new GetParticipantDisplayValue(users, vs, displayInfo, entityNumber, businessKey));
    }

    /**
     * The business keys and the parameter map go in one command, so the batch is handled by a
     * single executor call.
     */
    public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> parameters) {
        return commandExecutor.execute(new BatchAuditByBusinessKeysCmd(businessKeys,
                parameters));
    }

    public Long getEnableProcessCount() {
        return commandExecutor.execute(new GetEnableProcessCountCmd());
    }

    public Long getEnableProcessCountByType(String type) {
        return commandExecutor.execute(new GetEnableProcessCountCmd(type));
    }

    public TreeNode getProcTemplateCategoryTree() {
        return commandExecutor.execute(new GetProcTemplateCategoryTreeCmd());
    }

    /**
     * The confirm flag is passed to the command, which returns a string.
     */
    public String deleteProcTemplateCategory(Long categoryId, boolean confirm) {
        return commandExecutor.execute(new DeleteProcTemplateCategoryCmd(categoryId, confirm));
    }

    public Long saveProcTemplate(DynamicObject procTemplate) {
        return commandExecutor.execute(new SaveProcTemplateCmd(procTemplate));
    }

    public void updateProcTemplate(Long templateId, String modelJson) {
        commandExecutor.execute(new UpdateProcTemplateCmd(templateId, modelJson));
    }

    public void deleteProcTemplates(List<Long> deleteTemplateIds) {
        commandExecutor.execute(new DeleteProcTemplatesCmd(deleteTemplateIds));
    }

    public Long createModelByTemplate(Long templateId, ModelEntity model) {
        return commandExecutor.execute(new CreateModelByTemplateCmd(templateId, model));
    }

    public List<Long> enableProcTemplate(List<Long> procTplIds) {
        return commandExecutor.execute(new EnableProcTemplateCmd(procTplIds));
    }

    public Long copyProcTemplate(DynamicObject procTemplate) {
        return commandExecutor.execute(new CopyProcTemplateCmd(procTemplate));
    }

    /**
     * Adds originalEntityNumber to CopyProcTemplateCmd; the one-argument overload builds the
     * command without it.
     */
    public Long copyProcTemplate(DynamicObject procTemplate, String originalEntityNumber) {
        return commandExecutor.execute(new CopyProcTemplateCmd(procTemplate, originalEntityNumber));
    }

    public Long saveAsProcTemplate(DynamicObject procTemplate) {
        return commandExecutor.execute(new SaveAsProcTemplateCmd(procTemplate));
    }

    public List<Long> getReferencedProcTplIds(List<Long> templateIds) {
        return commandExecutor.execute(new GetReferencedProcTplIdsCmd(templateIds));
    }

    /**
     * Writes preset SQL for the listed templates of an app using the given zip file path and
     * returns the File the command produced.
     */
    public File exportProcTemplatePresetSQL(String app, String zipFilePath, List<Long> templateIds) {
        return commandExecutor.execute(new ExportProcTemplatePresetSQL(app, zipFilePath,
                templateIds));
    }

    public String getProcTemplatePresetSQL(String app, Long templateId) {
        return commandExecutor.execute(new GetProcTemplatePresetSQLCmd(app, templateId));
    }

    public DeployFile getProcTemplateExportFile(Long procTplId) {
        return commandExecutor.execute(new GetProcTemplateExportFileCmd(procTplId));
    }

    /**
     * Defaults to the main resource and a single-language list containing zh_CN, then delegates to
     * the full overload.
     */
    public Map<String, DeployFile> getPreSetProcTemplateFile(Long templateId) {
        return getPreSetProcTemplateFile(templateId, true, Collections.singletonList("zh_CN"));
    }

    public Map<String, DeployFile> getPreSetProcTemplateFile(Long templateId, boolean isMainResource,
                                                             List<String> multilangs) {
        // GetPreSetProcFileCmd takes either a template id or a model id; here the model id slot is
        // null, while getPreSetModelFile below fills the other slot.
        return commandExecutor.execute(
                new GetPreSetProcFileCmd(templateId, null, isMainResource, multilangs));
    }

    public Map<String, DeployFile> getPreSetModelFile(Long modelId) {
        // Same defaults as getPreSetProcTemplateFile: the main resource only, with zh_CN as the
        // single language.
        return getPreSetModelFile(modelId, true, Collections.singletonList("zh_CN"));
    }

    public Map<String, DeployFile> getPreSetModelFile(Long modelId, boolean isMainResource, List<String> multilangs) {
        // The template id slot is null, so the shared command works from the model id instead.
        return commandExecutor.execute(
                new GetPreSetProcFileCmd(null, modelId, isMainResource, multilangs));
    }

    public void importProcTemplate(ProcTemplateExportModel procTemplateExportModel, boolean isCover, Boolean isCoverSummaryCfg) {
        commandExecutor.execute(new ImportProcTemplateCmd(procTemplateExportModel, isCover, isCoverSummaryCfg));
    }

    public ProcTemplateReleaseLogEntity getProcTemplateReleaseLog(Long procTplId, Integer version) {
        return commandExecutor
                .execute(new GetProcTemplateReleaseLogCmd(procTplId, version));
    }

    public List<ModelModifyLogEntity> getProcTemplateChangeRecords(Long releaseId) {
        return commandExecutor.execute(new GetProcTemplateChangeRecordsCmd(releaseId));
    }

    public Boolean processCagetoryNameUpdate() {
        return commandExecutor.execute(new ProcessCagetoryNameUpdateCmd());
    }

    public String switchNodeTemplateEnable(List<String> nodeTemplateNumbers, Boolean isEnabled) {
        return commandExecutor.execute(new SwitchNodeTemplateEnableCmd(nodeTemplateNumbers, isEnabled));
    }

    /**
     * Node information can arrive as a raw map or, in the overload below, as a NodeTemplateEntity;
     * both run AddNodeTemplateByStrategyCmd with the development type.
     */
    public String addNodeTemplateByStrategy(String developmentType, Map<String, Object> nodeInformationMap) {
        return commandExecutor.execute(new AddNodeTemplateByStrategyCmd(developmentType, nodeInformationMap));
    }

    public String addNodeTemplateByStrategy(String developmentType, NodeTemplateEntity nodeTemplateEntity) {
        return commandExecutor.execute(new AddNodeTemplateByStrategyCmd(developmentType, nodeTemplateEntity));
    }

    public void updateNodeTemplateBaiscInfo(Map<String, Object> params) {
        commandExecutor.execute(new UpdateNodeTemplateBaiscInfoCmd(params));
    }

    public void deleteNodeTemplateByNumber(List<String> numbers) {
        commandExecutor.execute(new DeleteNodeTemplateByNumberCmd(numbers));
    }

    /**
     * All delegation fields, including status, are passed unchanged to BatchDelegationSettingsCmd.
     */
    public void batchDelegationSettings(DynamicObject sourceId, DynamicObject targetId, String scope, Date
            datebegin, Date dateend, Boolean isSendMsg, Boolean isOnline, DynamicObjectCollection
                                                parti, String status) {
        commandExecutor.execute(new BatchDelegationSettingsCmd(sourceId, targetId, scope, datebegin, dateend, isSendMsg, isOnline, parti, status));
    }


    /**
     * Same as the nine-argument overload, but status is filled with the fixed string "0".
     */
    public void batchDelegationSettings(DynamicObject sourceId, DynamicObject targetId, String scope, Date
            datebegin, Date dateend, Boolean isSendMsg, Boolean isOnline, DynamicObjectCollection
                                                parti) {
        commandExecutor.execute(new BatchDelegationSettingsCmd(sourceId, targetId, scope, datebegin, dateend, isSendMsg, isOnline, parti, "0"));
    }

    public void activateDelegationSettings(Long modelPkid) {
        commandExecutor.execute(new ActivateDelegationCmd(modelPkid));
    }

    /**
     * The three migrated-import methods take the same file list, the two kinds of inconsistent
     * base data and the set of existing process numbers; only the scheme import also takes an
     * appId.
     */
    public void importMigratedProcess(List<ImportFileInfo> fileInfos, IDInconsistentBaseData IDInconsistentBaseDates, NumberInconsistentBaseData numberInconsistentBaseDates, Set<String> existingProcNumbers) {
        commandExecutor.execute(new ImportMigratedProcessCmd(fileInfos, IDInconsistentBaseDates, numberInconsistentBaseDates, existingProcNumbers));
    }

    public void importMigratedSchemes(List<ImportFileInfo> fileInfos, IDInconsistentBaseData IDInconsistentBaseDates, NumberInconsistentBaseData numberInconsistentBaseDates, Set<String> existingProcNumbers, String appId) {
        commandExecutor.execute(new ImportMigratedSchemeCmd(fileInfos, IDInconsistentBaseDates, numberInconsistentBaseDates, existingProcNumbers, appId));
    }

    public void importMigratedProcessTemplate(List<ImportFileInfo> fileInfos, IDInconsistentBaseData IDInconsistentBaseDates, NumberInconsistentBaseData numberInconsistentBaseDates, Set<String> existingProcNumbers) {
        commandExecutor.execute(new ImportMigratedProcessTemplateCmd(fileInfos, IDInconsistentBaseDates, numberInconsistentBaseDates, existingProcNumbers));
    }

    /**
     * Returns the string produced by the details command for the given list of abnormal base data.
     */
    public String getProcReferedAbnormalBaseDataDetailsFileUrl(List<AbnormalBaseData> abnormalBaseDates) {
        return commandExecutor.execute(new GetProcReferedAbnormalBaseDataDetailsCmd(abnormalBaseDates));
    }

    public void addNodeTemplateByImport(Map<String, String> treatmentStrategyMap, List<NodeTemplateModel> nodeTemplateModels) {
        commandExecutor.execute(new AddNodeTemplateByImportCmd(treatmentStrategyMap, nodeTemplateModels));
    }

    /**
     * The entity before and after the change and the operation type are given to
     * AddNodeTemplateLogCmd.
     */
    public void addNodeTemplateChangeLog(NodeTemplateEntity beforeModifyEntity, NodeTemplateEntity afterModifyEntity, String oprationtype) {
        commandExecutor.execute(new AddNodeTemplateLogCmd(beforeModifyEntity, afterModifyEntity, oprationtype));
    }

    /**
     * Delegates with a null bill; the cast to DynamicObject makes the target overload explicit.
     */
    public Map<String, Object> getFlowchartInitDataByProcDefId(Long procdefId) {
        return getFlowchartInitDataByProcDefId(procdefId, (DynamicObject) null);
    }

    public Map<String, Object> getFlowchartInitDataByProcDefId(Long procdefId, DynamicObject billObj) {
        return commandExecutor.execute(new GetViewFlowchatDataByProcDefIdCmd(procdefId, billObj));
    }

    /**
     * Calls the four-argument overload with all flags false. Because isPreComputator is false, the
     * result comes from the BizFlow or generic view command, depending on the instance's process
     * type.
     */
    public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity hisProcInst) {
        return getFlowchartInitDataByProcInstId(Boolean.valueOf(false), Boolean.valueOf(false), hisProcInst, Boolean.valueOf(false));
    }

    /**
     * The arguments are reordered on the way through: (hisProcInst, isFromMobile, isPreComputator,
     * isImmediate) becomes (isPreComputator, isImmediate, hisProcInst, isFromMobile). Callers must
     * keep the two signatures apart.
     */
    public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity hisProcInst, Boolean isFromMobile, Boolean isPreComputator, Boolean isImmediate) {
        return getFlowchartInitDataByProcInstId(isPreComputator, isImmediate, hisProcInst, isFromMobile);
    }

    /**
     * Same as the four-argument form with isFromMobile false.
     */
    public Map<String, Object> getFlowchartInitDataByProcInstId(Boolean isPreComputator, Boolean isImmediate, HistoricProcessInstanceEntity hisProcInst) {
        return getFlowchartInitDataByProcInstId(isPreComputator, isImmediate, hisProcInst, Boolean.valueOf(false));
    }

    /**
     * Chooses one of three view commands. isImmediate is passed on only on the precompute path and
     * isFromMobile only on the BizFlow path. For example, (false, true, instance of type BizFlow,
     * true) skips precompute and builds GetBizViewFlowchatDataCmd(instance, true).
     */
    public Map<String, Object> getFlowchartInitDataByProcInstId(Boolean isPreComputator, Boolean isImmediate, HistoricProcessInstanceEntity hisProcInst, Boolean isFromMobile) {
        // isPreComputator is unboxed, so a null flag throws NullPointerException before any
        // command runs; when true, the process type is not looked at.
        if (isPreComputator.booleanValue()) {
            return commandExecutor.execute(new GetPreComputerViewFlowchatDataCmd(isPreComputator, isImmediate, hisProcInst));
        }
        // The comparison calls equals on the enum name, so a null process type simply fails the
        // test and falls through to the generic view command.
        if (ProcessType.BizFlow.name().equals(hisProcInst.getProcessType())) {
            return commandExecutor.execute(new GetBizViewFlowchatDataCmd(hisProcInst, isFromMobile));
        }
        return commandExecutor.execute(new GetViewFlowchatDataCmd(hisProcInst));
    }

    /**
     * Always builds the precompute view command with its first flag set to true, together with
     * isImmediate, isThumbnail and the instance.
     */
    public Map<String, Object> getThumbnailInitDataByProcInstId(Boolean isPreCompute, Boolean isImmediate, Boolean isThumbnail, HistoricProcessInstanceEntity hisProcInst) {
        return commandExecutor.execute(new GetPreComputerViewFlowchatDataCmd(Boolean.valueOf(true), isImmediate, isThumbnail, hisProcInst));
    }

    /**
     * Same command as getFlowchartInitDataByProcDefId but with the isThumbnail flag added.
     */
    public Map<String, Object> getThumbnailInitDataByProcDefId(Long procdefId, DynamicObject billObj, Boolean isThumbnail) {
        return commandExecutor.execute(new GetViewFlowchatDataByProcDefIdCmd(procdefId, billObj, isThumbnail));
    }

    public List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType) {
        return commandExecutor.execute(new GetNodeTemplateExpendDatasCmd(stencilType));
    }

    /**
     * Event parameters are a fastjson JSONArray, and getProcessEventParams below returns the same
     * type for an event id.
     */
    public ProcessEventEntity createProcessEvent(String eventNumber, String eventName, JSONArray eventParams) {
        return commandExecutor.execute(new CreateProcessEventCmd(eventNumber, eventName, eventParams));
    }

    public JSONArray getProcessEventParams(Long id) {
        return commandExecutor.execute(new GetProcessEventParamsCmd(id));
    }

    /**
     * Generates an audit process from JSON for the current model id, with a string map of configs,
     * and returns the command's ModelExtend result.
     */
    public ModelExtend generateAuditProcessByJSON(String processJson, Long curModelId, Map<String, String> configs) {
        return commandExecutor.execute(new GenerateAuditProcessByJSON(processJson, curModelId, configs));
    }

    public Long createEmptyModel(String entityNumber) {
        return commandExecutor.execute(new CreateEmptyModel(entityNumber));
    }

    public List<DynamicConfigSchemeEntity> findSchemeByIds(List<Long> ids) {
        // A lambda command reads schemes directly from the dynamic-config-scheme manager of the
        // running context, matching every id in the list with a single in filter.
        return commandExecutor.execute(commandContent -> {
            // The filter is converted with toArray() because findByQueryFilters takes a filter
            // array.
            QFilter qFilter = new QFilter("id", "in", ids);
            List<DynamicConfigSchemeEntity> entityList =
                    commandContent.getDynamicConfigSchemeEntityManager().findByQueryFilters(qFilter.toArray());
            return entityList;

        });

    }

    public List<ProcessDefinitionEntity> findProcDefByIds(List<Long> ids) {
        // Same in-filter lambda pattern as findSchemeByIds, but against the process-definition
        // manager.
        return commandExecutor.execute(commandContent -> {
            QFilter qFilter = new QFilter("id", "in", ids);
            List<ProcessDefinitionEntity> processDefinitionEntityList =
                    commandContent.getProcessDefinitionEntityManager().findByQueryFilters(qFilter.toArray());
            return processDefinitionEntityList;
        });
    }

    public List<Long> getProcDefIdsByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new GetProcDefIdsByEntityNumberCmd(entityNumber));
    }

    /**
     * start and limit page the instance ids, and getProcessInstanceCountByProcDefId gives the
     * total for the same definition.
     */
    public List<Long> getProcInstIdsByProcDefId(int start, int limit, Long processDefinitionId) {
        return commandExecutor.execute(new GetProcInstIdsByProcDefIdCmd(start, limit, processDefinitionId));
    }

    public Long getProcessInstanceCountByProcDefId(Long processDefinitionId) {
        return commandExecutor.execute(new GetProcessInstanceCountByProcDefIdCmd(processDefinitionId));
    }

    /**
     * Pages ids matched by entity number or business key; the count method below takes the same
     * two keys.
     */
    public List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int start, int limit, String entityNumber, String businessKey) {
        return commandExecutor.execute(new GetProcInstIdsByEntityNumberOrBusinessKeyCmd(start, limit, entityNumber, businessKey));
    }

    public Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNumber, String businessKey) {
        return commandExecutor.execute(new GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd(entityNumber, businessKey));
    }

    public List<Long> getProcDefIdsByModelId(Long modelId) {
        return commandExecutor.execute(new GetProcDefIdsByModelIdCmd(modelId));
    }

    /**
     * Runs the same command as deleteAllRuntimeDatasByProcessInstanceId but returns void.
     */
    public void deleteProcessInstanceInfoByProcInstId(Long procInstId) {
        commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId));
    }

    public void deleteProcessByProcDefId(Long procDefId) {
        commandExecutor.execute(new DeleteProcessByProcDefIdCmd(procDefId));
    }

    /**
     * The command's Boolean is unboxed, so a null result throws NullPointerException.
     */
    public boolean deleteProcessByModelId(Long modelId) {
        return commandExecutor.execute(new DeleteProcessByModelIdCmd(modelId)).booleanValue();
    }

    public void recordWfOperationLog(List<OperationLogEntity> operationLogs) {
        // Unlike the other methods, this call passes an explicit CommandConfig with
        // TransactionPropagation.REQUIRES_NEW instead of using the executor's default
        // configuration.
        CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
        commandExecutor.execute(commandConfig, commandContent -> {
            // The context is read from Context.getCommandContext() rather than from the lambda
            // parameter, and the lambda returns null because nothing is produced.
            WfOperationLogUtil.recordOperationLog(Context.getCommandContext(), operationLogs);
            return null;
        });
    }

    /**
     * The instance id and task definition key are given to GetNotifyTaskNodeInfoCmd, and its map
     * is returned unchanged.
     */
    public Map<String, Object> getNotifyTaskNodeInfo(Long procInstId, String taskDefKey) {
        return commandExecutor.execute(new GetNotifyTaskNodeInfoCmd(procInstId, taskDefKey));
    }

}
