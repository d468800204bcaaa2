/*
 * Serves the workflow engine's task operations by wrapping each call's arguments in a command
 * object and running it through the commandExecutor inherited from ServiceImpl, which hands back
 * the command's result. Most methods are one-line delegates. A few do real work here:
 * batchGetApprovalRecordByBusinessKey and getCommentsByActivityIds query wf_hicomment and group
 * the rows, getTaskCountForProcessAssistant sums message counts, setCurTaskByBusinessKeyAndNodeId
 * matches tasks against participants, and canAddSign reads the process model. Several methods pick
 * between two commands from WfConfigurationUtil switches or from the model type stored in
 * ThreadLocalVariables. Some turn the engine-not-configured KDException into an empty result. The
 * only state the class keeps itself is the logger; the executor and configuration come from
 * ServiceImpl.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.model.CompleteTaskParam;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfQueryServiceFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.GetBillConvertOpParameter;
import kd.bos.workflow.engine.billconv.GetBillDrawOpParameter;
import kd.bos.workflow.engine.billconv.GetTargetEntityNumberByTasdkIdCmd;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.BatchUpdateIdentityLinkDataCmd;
import kd.bos.workflow.engine.impl.cmd.BatchUpdateTaskHandleLogDataCmd;
import kd.bos.workflow.engine.impl.cmd.ExistTaskCenterRuleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.GetAfterPreComputorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.GetApproverByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.GetApproversMapByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetBusinessKeyByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.GetChildProcessInstancesCmd;
import kd.bos.workflow.engine.impl.cmd.GetNextPreComputorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskCommentsByIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskCommentsCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskHandleLogBetweentTimeCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskIdentityLinkEntityBetweenTimeCmd;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.NewEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.AddJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.FullViewFlowcharCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.GetPrecomputatorWithHistoryCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.GetParentProcessInstanceInfoCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetWfAssignPersonsCmd;
import kd.bos.workflow.engine.impl.cmd.task.AbandonBizFlowByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddCommentEntityCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddOneYunzhijiaCompletedChildTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddProcessRelationPersonCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddTrdCommentEntityCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.AllApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowCirculateCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApplyRuleToExistTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordInclCoordinateCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordOptimizationCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordSupportAllCmd;
import kd.bos.workflow.engine.impl.cmd.task.AssignNextParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteCompositeTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask;
import kd.bos.workflow.engine.impl.cmd.task.BatchDeleteTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchUpdateTaskAndParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.CanWithdrawTaskByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.CanWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ClearFolderDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.CloseTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.CompleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.CreateCustomTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.CrossTenantCanWithdrawValidateCmd;
import kd.bos.workflow.engine.impl.cmd.task.ExecuteFolderCmd;
import kd.bos.workflow.engine.impl.cmd.task.ExecuteFolderWithJobCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindCommentsByProcessInstanceIdAndActivityIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskCategorysByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskHandleLogsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApplyTasksDataForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalDecisionOptionsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordItemsByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditAllowModifiedFieldsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditBillPageAttributeConfigsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditPointInstancesByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditPointResultsByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditPointValueCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAutoCoordinatorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAutoCoorinateUsersBytaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBillExecutionInBizFlowCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBillPageAttributeConfigCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBizIdentifyKeyByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBpmnExectionLogCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCenterRulesByUserId;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetContentParserCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCoordinateCommentsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCoordinatorRecordByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCoordinatorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetFeedbackInfosByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHiParticipantByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHiParticipantByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHistoricTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHistoricTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHistoryTasksForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinksByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLastNodesCommentsByBusinesskeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLastNodesCommentsByBusinesskeysCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLatestHiTaskIdByBusinessKeyAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetMCNavigationDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNameFormatByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextMandatoryNodesCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextNodeByBusinesskeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextNodeWhenRejectToParentProcessByApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserAndScopeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNodeParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsByTaskIdOrProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetPageVariablesByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParameterForYzjChatCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetProcessAttachmentsInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetProcessSubjectByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetRejectNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetRejectedPreNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSecUserInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSignParticipantAndApproverCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSubjectValueCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCBillInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCNavigationTreeDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCTaskInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterCustomCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterCustomDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterOperationsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterTransferCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterTransferDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterUnionDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCommentsByDisplayCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCommentsByTimeAndCreateDateCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskExecutionByIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskHandleLogEntitiesByTaskIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskIdByBusinessKeyAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskIdByCellIdAndProcInstIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskIdByProcessInstanceIdAndActivityIdAndUserId;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskSuspensionStateCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByFilterCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByIdsBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetToHandleTasksMessageCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetUrlByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetUserOpenIdsByIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetWebPageUrlByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.IsSubprocessFinished;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.RepairCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.RepairTaskBusinessFieldCmd;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetDynParticipantVariCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpAgentTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpTaskCustomHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.cmd.task.SuspendTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.SyncFolderRulesForTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignClearByAdminCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignClearCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculateForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateReplyCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawNewCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskFindVariable;
import kd.bos.workflow.engine.impl.cmd.task.TaskGetRejectInnerNodesCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskListCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRejectToInnerNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.TasksTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateHicommentsData;
import kd.bos.workflow.engine.impl.cmd.task.UpdateTrdRelatedProcComment;
import kd.bos.workflow.engine.impl.cmd.task.UserTaskComplete;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferCoordinateTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.api.GetProcessDataForApiCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.api.GetProcessDataForApiListCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter.GetMessageCenterDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter.GetMessageCenterDataListCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable.GetProcessDataCountByMultipleTablesCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable.GetProcessDataListByMultipleTablesCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable.GetProcessDataCountBySingleTableCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable.GetProcessDataListBySingleTableCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.nocodeflow.GetProcessDataListForNoCodeFlowCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant.GetProcessAssistantDataListCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTransferRecordsData;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowApprovalRecords;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetProcessInstanceCount;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetProcessInstanceInfo;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowProcessGetAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowSaveBillSubjectModelCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeTaskCountByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssisantGetEntityNumbers;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetApplyTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetHandledTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessGetAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.updateTaskInfoAndParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.BatchWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.UpgradeWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.dynprocess.GetDynProcessContentCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.GetToHandleGroupCount;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecord;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateParams;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * @see TaskService
 *
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {
    /**
     * logger
     */
    private final Log logger = LogFactory.getLog(this.getClass());

    /**
     * constant
     */
    public static final String TODOCOUNT = "todoCount";
    /**
     * Keys of the map returned by getTaskCountForProcessAssistant. That method puts all four keys
     * (to-do, done, my to-do, my done) into every map it returns, with a count of 0 when there is
     * no data.
     */
    public static final String DONECOUNT = "doneCount";
    public static final String MYTODOCOUNT = "myTodoCount";
    public static final String MYDONECOUNT = "myDoneCount";

    /**
     * Builds the service through ServiceImpl's no-argument constructor. Every method below relies
     * on the inherited commandExecutor, and createTaskQuery also relies on
     * processEngineConfiguration, so both must be available before any call.
     */
    public TaskServiceImpl() {
    }

    /**
     * Passes the engine configuration up to ServiceImpl, which supplies the
     * processEngineConfiguration and commandExecutor fields used throughout this class.
     */
    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Runs no command. It asks the configuration's task entity manager for a query builder and
     * passes the configuration back in, so the builder works against the same engine.
     */
    public EntityQueryBuilder<TaskEntity> createTaskQuery() {
        return processEngineConfiguration.getTaskEntityManager().createQueryBuilder(processEngineConfiguration);
    }

    /**
     * Runs AddCommentCmd with the task, process instance, user, type and variables exactly as
     * given, and returns the Comment the command produces. The single-argument addComment further
     * down persists a prepared Comment through AddCommentEntityCmd instead.
     */
    public Comment addComment(Long taskId, Long processInstanceId, Long userId, String type, Map<String, Object> variables) {
        return commandExecutor.execute(new AddCommentCmd(taskId, processInstanceId, userId, type, variables));
    }

    /**
     * Loads the comment entities of one task through GetTaskCommentsCmd. getCommentsByTaskId
     * further down uses GetTaskCommentsByIdCmd and returns a raw DynamicObjectCollection instead.
     */
    public List<CommentEntity> getTaskComments(Long taskId) {
        return commandExecutor.execute(new GetTaskCommentsCmd(taskId));
    }

    /**
     * Runs CompleteTaskCmd with its last flag false and discards the result. completeWithCheck
     * builds the same command with the flag true and returns its String result, so a change to
     * completion logic affects both.
     */
    public void complete(Long taskId, Long userId, Map<String, Object> variables) {
        commandExecutor.execute(new CompleteTaskCmd(taskId, userId, variables, false));
    }

    /**
     * Same command as complete, but the trailing true selects the checked mode, and the String the
     * command yields is returned to the caller.
     */
    public String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables) {
        return commandExecutor.execute(new CompleteTaskCmd(taskId, userId, variables, true));
    }

    /**
     * Completes one task through the batch completion command BatchCompleteTask, built from the
     * task id and the variables map, and returns its String result.
     */
    public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables) {
        return commandExecutor.execute(new BatchCompleteTask(taskId, variables));
    }

    /**
     * Three getNextUserTaskNode overloads look up the next usable user-task nodes. This one and
     * the TaskInfo variant share GetNextUseableUserTaskNodeCmd with different constructors; the
     * business-key-only variant uses GetNextNodeByBusinesskeyCmd. Each list entry is a map built
     * by the command.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, String businessKey, Long taskId,
                                                         Map<String, Object> variables) {
        return commandExecutor
            .execute(new GetNextUseableUserTaskNodeCmd(userTask, businessKey, taskId, variables));
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
        // Looks up the next nodes from the business key alone, with no UserTask or variables, so
        // everything else must be resolved inside GetNextNodeByBusinesskeyCmd.
        return commandExecutor.execute(new GetNextNodeByBusinesskeyCmd(businessKey));
    }

    public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskInfo task,
                                                         Map<String, Object> variables) {
        // Variant taking a TaskInfo in place of the business key and task id; the same command
        // class is used with a different constructor.
        return commandExecutor
            .execute(new GetNextUseableUserTaskNodeCmd(userTask, task, variables));
    }

    /**
     * Returns the command's Boolean answer for whether the node identified by taskdefinitionkey,
     * within the given process instance, may be rejected.
     */
    public Boolean judgeForkTaskCanReject(Long processInstanceId, String taskdefinitionkey) {
        return commandExecutor.execute(new JudgeForkTaskCanRejectCmd(processInstanceId, taskdefinitionkey));
    }

    /**
     * TaskListCmd serves both this method and showBillInfo. The trailing string
     * ("queryTaskListData" here, "showBillInfo" below) together with the argument types is what
     * sets the two uses apart.
     */
    public List<Map<String, Object>> queryTaskListData(int userId, String isdisplay) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> tasklist = commandExecutor
            .execute(new TaskListCmd(userId, isdisplay, "queryTaskListData"));
        return tasklist;
    }

    /**
     * Second use of TaskListCmd, built from a Long task id and the "showBillInfo" marker. It
     * returns the list of maps that the command produces.
     */
    public List<Map<String, Object>> showBillInfo(Long taskid) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> billinfo = commandExecutor
            .execute(new TaskListCmd(taskid, "showBillInfo"));
        return billinfo;
    }

    /**
     * Forwards the task id and the type string to FindTaskByIdAndTypeCmd and returns the TaskInfo
     * that command resolves.
     */
    public TaskInfo findTaskByIdAndType(Long taskid, String type) {
        return commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskid, type));
    }

    /**
     * 任务催办
     * 
     * @param executionId
     * @param reminderMsg
     * @param type
     * @return map
     */
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type) {
        Map<String, Object> resultInfoMap = new HashMap<String, Object>(10);
        TaskRemindersCmd command = new TaskRemindersCmd(executionId, reminderMsg, type);
        // Replaces the empty map created just above, so the caller gets exactly what
        // TaskRemindersCmd returns. The pre-sized map is never returned.
        resultInfoMap = commandExecutor.execute(command);
        return resultInfoMap;
    }

    @Override
    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
        // Sends reminders for many process instances in one command and reports per-item outcomes
        // as a BatchOperateResult, not a map.
        TaskRemindersForBatchCmd cmd = new TaskRemindersForBatchCmd(processInstanceIds, reminderMsg);
        return commandExecutor.execute(cmd);
    }

    @Override
    public Map<String, Object> taskAssigneeReminders(Long taskId, ILocaleString reminderMsg, String type,
                                                     Long assigneeUserId) {
        Map<String, Object> resultInfoMap = new HashMap<String, Object>(10);
        // The assignee id is converted with String.valueOf. A null assigneeUserId therefore
        // reaches the command as the text "null", not as a null reference.
        TaskRemindersCmd command = new TaskRemindersCmd(taskId, reminderMsg, type, String.valueOf(assigneeUserId));
        resultInfoMap = commandExecutor.execute(command);
        return resultInfoMap;
    }

    @Override
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg,
                                             String type, Long taskId) {
        Map<String, Object> resultInfoMap = new HashMap<String, Object>(10);
        // Passes both the execution id and a Long task id. The Long fourth argument selects a
        // different TaskRemindersCmd constructor than the String assignee variant above.
        TaskRemindersCmd command = new TaskRemindersCmd(executionId, reminderMsg, type, taskId);
        resultInfoMap = commandExecutor.execute(command);
        return resultInfoMap;
    }

    public TaskInfo findTaskByActivityInstanceId(Long activityId) {
        return commandExecutor.execute(new FindTaskByActivityInstanceIdCmd(activityId));
    }

    /**
     * Approval records are resolved in a fixed order. A custom class configured in
     * WfConfigurationUtil takes over entirely through ExternalInterfaceUtil. Otherwise the
     * optimization switch picks ApprovalRecordCmd when optimization is disabled, or
     * ApprovalRecordOptimizationCmd when it is not. The overloads below repeat this order.
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey) {
        String className = WfConfigurationUtil.getCustomApprovalRecordClass();
        if (WfUtils.isNotEmpty(className)) {
            // The custom class receives an empty parameter map, so from this overload it sees only
            // the business key and the process instance id.
            return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(className, businesskey, processInstanceId, new HashMap<String, Object>());
        }
        if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
            return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey));
        } else {
            return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey));
        }
    }

    /**
     * Same routing as queryApprovalRecord, but the built-in commands get an empty curTaskId and
     * the scene "scene_api", and they run through executeImmediately instead of execute.
     */
    public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstanceId, String businesskey) {
        String className = WfConfigurationUtil.getCustomApprovalRecordClass();
        if (WfUtils.isNotEmpty(className)) {
            return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(className, businesskey, processInstanceId, new HashMap<String, Object>());
        }
        if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
            return commandExecutor.executeImmediately(new ApprovalRecordCmd(processInstanceId, businesskey, "", "scene_api"));
        } else {
            return commandExecutor.executeImmediately(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, "", "scene_api"));
        }
    }

    /**
     * This lookup never consults the custom class or the optimization switch; it always runs
     * AllApprovalRecordCmd and returns flat ApprovalRecordItem objects, not groups.
     */
    @Override
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businesskey) {
        return commandExecutor.execute(new AllApprovalRecordCmd(processInstanceId, businesskey));
    }

    /**
     * curTaskId reaches both built-in command variants but not the custom class, which again
     * receives only the business key, the process instance id and an empty map.
     */
    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey,
                                                          String curTaskId) {
        String className = WfConfigurationUtil.getCustomApprovalRecordClass();
        if (WfUtils.isNotEmpty(className)) {
            return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(className, businesskey, processInstanceId, new HashMap<String, Object>());
        }
        if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
            return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey, curTaskId));
        } else {
            return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, curTaskId));
        }
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(String businesskey, String entityNumber,
                                                          boolean allRecord) {
        // Delegates to the four-argument overload with the entity list set to null.
        return queryApprovalRecord(businesskey, entityNumber, allRecord, null);
    }

    @Override
    public Map<String, List<IApprovalRecord>> batchGetApprovalRecordByBusinessKey(List<String> businessKeyList) {
        // Null or empty input returns null rather than an empty map, so callers must check for
        // null.
        if (businessKeyList == null || businessKeyList.size() == 0) {
            return null;
        } else {
            // A single IN filter on businesskey, so every key is served by one query against
            // wf_hicomment.
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("businesskey", "in", businessKeyList);

            // Rows are sorted by step and then time. The loop below appends in that order, so each
            // key's list reads in step-then-time order.
            DynamicObjectCollection hicomments = QueryServiceHelper.query("wf_hicomment",
                "id,businesskey,type,activityname,activityid,userid,message,resultname,resultnumber,time,decisiontype,assignee",
                filters, "step,time");

            // result stays null when no comment row matches. A call with keys but no history
            // therefore also returns null.
            Map<String, List<IApprovalRecord>> result = null;
            if (hicomments != null && hicomments.size() > 0) {
                result = new HashMap<>(hicomments.size());
                for (DynamicObject hicomment : hicomments) {
                    String businesskey = hicomment.getString("businesskey");

                    // Each row becomes a new ApprovalRecord filled only from the columns selected
                    // above; other IApprovalRecord properties are not set by this method.
                    IApprovalRecord record = new ApprovalRecord();
                    record.setCommentId(hicomment.getLong("id"));
                    record.setUserId(hicomment.getLong("userid"));
                    record.setActivityName(hicomment.getString("activityname"));
                    record.setActivityId(hicomment.getString("activityid"));
                    record.setTime(hicomment.getString("time"));
                    record.setType(hicomment.getString("type"));
                    record.setMessage(hicomment.getString("message"));
                    record.setResultName(hicomment.getString("resultname"));
                    record.setResultNumber(hicomment.getString("resultnumber"));
                    record.setDecisionType(hicomment.getString("decisiontype"));
                    record.setAssignee(hicomment.getString("assignee"));

                    // Groups rows by business key, and the first row for a key creates its list.
                    // Example: rows for keys A, B, A give {A: [row1, row3], B: [row2]}.
                    List<IApprovalRecord> groupList = result.get(businesskey);
                    if (groupList == null) {
                        groupList = new ArrayList<IApprovalRecord>(16);
                        result.put(businesskey, groupList);
                    }
                    groupList.add(record);
                }
            }
            return result;
        }
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(String businesskey, String entityNumber,
                                                          boolean allRecord, List<HistoricProcessInstanceEntity> entities) {
        String className = WfConfigurationUtil.getCustomApprovalRecordClass();
        if (WfUtils.isNotEmpty(className)) {
            // This overload works from the business key alone. The custom class gets a null
            // process instance id and allRecord in params, and the entities list is passed only to
            // ApprovalRecordSupportAllCmd.
            Map<String, Object> params = new HashMap<>(16);
            params.put("allRecord", allRecord);
            return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(className, businesskey, null, params);
        }
        return commandExecutor.execute(new ApprovalRecordSupportAllCmd(businesskey, entityNumber, allRecord, entities));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey,
                                                          String curTaskId, Boolean isNewApprovalRecord) {
        String className = WfConfigurationUtil.getCustomApprovalRecordClass();
        if (WfUtils.isNotEmpty(className)) {
            return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(className, businesskey, processInstanceId, new HashMap<String, Object>());
        }

        if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
            // isNewApprovalRecord is forwarded to whichever built-in command the switch selects.
            // It is not part of what the custom class receives.
            return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey, curTaskId, isNewApprovalRecord));
        } else {
            return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, curTaskId, isNewApprovalRecord));
        }

    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(String businesskey, Long processInstanceId,Map<String, Object> params) {
        String className = WfConfigurationUtil.getCustomApprovalRecordClass();
        // The custom class can be bypassed here. When params maps "isNotUsePlugin" to the string
        // "true" (any letter case, per Boolean.parseBoolean), the built-in commands run instead.
        // With a custom class configured, params must be non-null and that entry must be a String
        // or absent, because of the direct cast.
        if (WfUtils.isNotEmpty(className) && !Boolean.parseBoolean((String) params.get("isNotUsePlugin"))) {
            return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(className, businesskey, processInstanceId, params);
        }
        // Unlike the custom-class path, the built-in commands on this path never receive params;
        // they get only the process instance id and the business key.
        if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
            return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey));
        }
        return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey));
    }

    /**
     * 任务中心 列表查询
     * 
     * @param start
     * @param limit
     * @param uid
     * @param folderId
     * @param processId
     * @param type
     * @param fiterSql
     * @param params
     * @param orderBy
     * @return
     */
    @Override
    public DynamicObjectCollection getTaskCenterData(int start, int limit, String uid, String folderId,
                                                     String processId, String type, String fiterSql,
                                                     List<Object> params, String orderBy) {
        // Passes null as the sixth command argument, between processId and type. The task center
        // count methods below pass null in the same slot, so lists and counts are built from
        // matching inputs.
        return commandExecutor.execute(new GetTaskCenterDataCmd(start, limit, uid, folderId, processId, null, type,
            fiterSql, params, orderBy));
    }

    @Override
    public DynamicObjectCollection getTaskCenterDatas(ProcessDataEntityQueryParams processDataEntityQueryParams,
                                                      String pageId) {
        // The result is cast to DynamicObjectCollection. getTaskCenterDataCount takes the same
        // pageId and query params, so a caller can page with this method and total with that one.
        return (DynamicObjectCollection) commandExecutor
            .execute(new GetMessageCenterDataListCmd(pageId, processDataEntityQueryParams));
    }

    @Override
    public long getTaskCenterDataCount(ProcessDataEntityQueryParams processDataEntityQueryParams, String pageId) {
        // The (long) cast unboxes the command's result; a null result would throw
        // NullPointerException here.
        return (long) commandExecutor.execute(new GetMessageCenterDataCountCmd(pageId, processDataEntityQueryParams));
    }

    /**
     * 任务中心 列表总数量
     *
     * @param uid
     * @param folderId
     * @param processId
     * @param filterSql
     * @param params
     * @return
     */
    @Override
    public long getTaskCenterDataCount(String uid, String folderId, String processId, String filterSql,
                                       List<Object> params) {
        // longValue() unboxes the boxed count returned by GetTaskCenterDataCountCmd. The filter
        // SQL and its params go to the command in the order given.
        return commandExecutor.execute(new GetTaskCenterDataCountCmd(uid, folderId, processId, null, filterSql, params))
            .longValue();
    }

    /**
     * @param uid
     * @param folderId
     * @param processId
     * @param filterSql
     * @param params
     * @return
     */
    @Override
    public long getTaskCenterUnionDataCount(String uid, String folderId, String processId, String filterSql,
                                            List<Object> params) {
        // Counts through GetTaskCenterUnionDataCountCmd, with the same arguments and the same null
        // slot as getTaskCenterDataCount, so the two counts can be compared for identical filters.
        return commandExecutor
            .execute(new GetTaskCenterUnionDataCountCmd(uid, folderId, processId, null, filterSql, params))
            .longValue();
    }

    /**
     * 任务中心 自定义文件夹数据，列表
     * 
     * @param start
     * @param limit
     * @param folderId
     * @param uid
     * @param fiterSql
     * @param params
     * @param orderBy
     * @return
     */
    @Override
    public DynamicObjectCollection getTaskCenterCustomData(int start, int limit, long folderId, String uid,
                                                           String fiterSql, List<Object> params, String orderBy) {
        // Lists tasks of a custom folder. The count method below takes the same folderId, uid,
        // filter SQL and params, but no start, limit or orderBy.
        return commandExecutor
            .execute(new GetTaskCenterCustomDataCmd(start, limit, folderId, uid, fiterSql, params, orderBy));
    }

    /**
     * 任务中心 自定义文件夹数据，列表总数量
     * 
     * @param folderId
     * @param uid
     * @return
     */
    @Override
    public long getTaskCenterCustomCount(long folderId, String uid, String filterSql, List<Object> params) {
        // Counts the custom folder's tasks with the same filter SQL and params as the list,
        // returned as a primitive long.
        return commandExecutor.execute(new GetTaskCenterCustomCountCmd(folderId, uid, filterSql, params)).longValue();
    }

    /**
     * 任务中心 转办、转签、委派数据，列表
     * 
     * @param uid
     * @param start
     * @param limit
     * @param tab
     * @param fiterSql
     * @param params
     * @return
     */
    @Override
    public DynamicObjectCollection getTaskCenterTransferData(int start, int limit, String uid, String tab,
                                                             String fiterSql, List<Object> params, String orderBy) {
        // Lists transfer-related tasks for the tab given. The matching count below uses the same
        // uid, tab, filter SQL and params.
        return commandExecutor
            .execute(new GetTaskCenterTransferDataCmd(start, limit, uid, tab, fiterSql, params, orderBy));
    }

    /**
     * 任务中心 转办、转签、委派数据，列表总数量
     * 
     * @param uid
     * @param tab
     * @param params
     * @return
     */
    @Override
    public int getTaskCenterTransferCount(String uid, String tab, String fiterSql, List<Object> params) {
        // Unlike the task center counts above, which are long, this count is returned as an int
        // via intValue().
        return commandExecutor.execute(new GetTaskCenterTransferCountCmd(uid, tab, fiterSql, params)).intValue();
    }

    /**
     * 任务中心 委派设置，列表
     * 
     * @param start
     * @param limit
     * @param uid
     * @return
     */
    @Override
    public DynamicObjectCollection getTaskCenterDelegateData(int start, int limit, String uid, String tab,
                                                             String fiterSql, List<Object> params, String orderBy) {
        // Lists delegation entries for the user and tab, with paging and order handled by
        // GetTaskCenterDelegateDataCmd.
        return commandExecutor.execute(new GetTaskCenterDelegateDataCmd(start, limit, uid, tab, fiterSql, params, orderBy));
    }

    /**
     * 任务中心 委派设置，列表总数量
     * 
     * @param uid
     * @return
     */
    @Override
    public int getTaskCenterDelegateCount(String uid, String tab, String fiterSql, List<Object> params) {
        // Delegation count for the same filters as the list, returned as an int like the transfer
        // count.
        return commandExecutor.execute(new GetTaskCenterDelegateCountCmd(uid, tab, fiterSql, params)).intValue();
    }

    @Override
    public Map<String, String> getBillForTaskCenter(Long taskid, String type) {
        // Returns bill fields for one task as a String map; type is passed through to
        // GetTCBillInfoCmd unchanged.
        return commandExecutor.execute(new GetTCBillInfoCmd(taskid, type));
    }

    @Override
    public List<TaskCenterNavigationEntity> getTCNavigationTreeData(long uid) {
        return commandExecutor.execute(new GetTCNavigationTreeDataCmd(uid));
    }

    @Override
    public Map<String, Object> getTCTaskInfoById(Long taskId, String oftenProcessId) {
        // oftenProcessId is forwarded with the task id, and the resulting info map comes straight
        // from GetTCTaskInfoCmd.
        return commandExecutor.execute(new GetTCTaskInfoCmd(taskId, oftenProcessId));
    }

    @Override
    public void withdrawAbandonTask(Long historicTaskId, Long executionId) {
        // Always uses WithdrawTaskCmd, independent of the userOldWithdraw switch that governs
        // withdrawTask.
        commandExecutor.execute(new WithdrawTaskCmd(historicTaskId, executionId));
    }

    @Override
    public void withdrawTask(Long historicTaskId, Long executionId) {
        // There are three routes. With the old-withdraw switch on, both ids go to
        // UpgradeWithdrawTaskCmd, execution id first. Otherwise a non-empty historic task id
        // withdraws that task, and only without one is the execution withdrawn. Example: switch
        // off, historicTaskId null and executionId 42 runs WfWithdrawExecutionCmd(42, null).
        if (WfConfigurationUtil.userOldWithdraw()) {
            commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, historicTaskId));
        } else if (WfUtils.isNotEmpty(historicTaskId)) {
            commandExecutor.execute(new WfWithdrawTaskCmd(historicTaskId, null));
        } else {
            commandExecutor.execute(new WfWithdrawExecutionCmd(executionId, null));
        }
    }

    @Override
    public void withdrawTask(Long historicTaskId, Long executionId, Long userId) {
        // Same routing as the two-argument withdrawTask, with userId passed in every branch where
        // that method passes null.
        if (WfConfigurationUtil.userOldWithdraw()) {
            commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, historicTaskId, userId));
        } else if (WfUtils.isNotEmpty(historicTaskId)) {
            commandExecutor.execute(new WfWithdrawTaskCmd(historicTaskId, userId));
        } else {
            commandExecutor.execute(new WfWithdrawExecutionCmd(executionId, userId));
        }
    }

    @Override
    public void withdrawProcess(String businessKey, String entityNumber) {
        // With the old switch off, withdrawing a process means unsubmitting the bill with an empty
        // parameter map; entityNumber reaches only the old command.
        if (WfConfigurationUtil.userOldWithdraw()) {
            commandExecutor.execute(new UpgradeWithdrawTaskCmd(businessKey, entityNumber));
        } else {
            commandExecutor.execute(new UnsubmitBillDealProcessCmd(businessKey, new HashMap<>()));
        }
    }

    @Override
    public void batchWithdrawProcess(String[] businessKey, String entityNumber) {
        // The batch withdraw does not consult the userOldWithdraw switch and always runs
        // BatchWithdrawTaskCmd with the key array and entity number.
        commandExecutor.execute(new BatchWithdrawTaskCmd(businessKey, entityNumber));
    }

    @Override
    public void unsubmitBillAndProc(String businessKey, Map<String, Object> param) {
        // Runs the same unsubmit command as withdrawProcess's new path, but with the caller's
        // parameter map instead of an empty one.
        commandExecutor.execute(new UnsubmitBillDealProcessCmd(businessKey, param));
    }

    @Override
    public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
        // Returns a map from String keys to lists of Strings, built by CanWithdrawTaskCmd from the
        // given bill objects.
        return commandExecutor.execute(new CanWithdrawTaskCmd(objs));
    }

    @Override
    public Task getTask(Long taskId) {
        return commandExecutor.execute(new GetTaskCmd(taskId));
    }

    @Override
    public List<Task> getTasks(List<Long> taskIds) {
        // Unlike getTask, this bypasses the command executor and reads through the task query
        // service obtained from WfQueryServiceFactory.
        return WfQueryServiceFactory.getTaskQueryService().getTasks(taskIds);
    }

    @Override
    public HistoricTaskInstance getHistoricTask(Long taskId) {
        return commandExecutor.execute(new GetHistoricTaskCmd(taskId));
    }

    @Override
    public HistoricTaskInstance getHisTaskByExecutionAndActivity(Long processInstanceId, String taskDefinitionKey) {
        // Reuses GetHistoricTaskCmd, this time with a process instance id and a task definition
        // key instead of a task id.
        return commandExecutor.execute(new GetHistoricTaskCmd(processInstanceId, taskDefinitionKey));
    }

    @Override
    public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId) {
        // Returns every TaskEntity that GetTasksByProcessInstanceCmd finds for the process
        // instance.
        return commandExecutor.execute(new GetTasksByProcessInstanceCmd(processInstanceId));
    }

    /**
     * 任务转办
     *
     * @param taskId               用户任务编号
     * @param assigneeId           转办人编号
     * @param comment              转办意见
     * @param isSubscribe          是否订阅
     * @param currentUserId        当前用户编号
     * @param isDealCompositeTaskId 是否处理复合任务
     */
    @Override
    public void taskTransfer(Long taskId, Long assigneeId, ILocaleString comment, Boolean isSubscribe,
                             Long currentUserId, Boolean isDealCompositeTaskId) {
        // 任务存在协调记录时，改为发起协调请求
        if (CoordinateRecordUtil.getIsContainCoordinateRecored(Collections.singletonList(taskId))) {
            // In the coordination path only taskId, assigneeId (as the single coordinator),
            // comment and currentUserId carry over. The two Boolean arguments of
            // taskCoordinateRequest are fixed to TRUE and FALSE.
            taskCoordinateRequest(taskId, Boolean.TRUE, Collections.singletonList(assigneeId), comment, currentUserId, Boolean.FALSE);
        } else {
            // Without a coordination record the transfer runs normally, and the subscribe and
            // composite-task flags reach TaskTransferCmd.
            commandExecutor.execute(
                    new TaskTransferCmd(taskId, assigneeId, comment, isSubscribe, currentUserId, isDealCompositeTaskId));
        }
    }

    /**
     * @param taskIds       用户任务编号
     * @param assignees     转办人
     * @param comment       转办意见
     * @param isSubscribe   订阅 true/false
     * @param currentUserId 转办者
     * @return
     */
    @Override
    public Map<String, String> tasksTransfer(List<Long> taskIds, Long assignees, ILocaleString comment,
                                             Boolean isSubscribe, Long currentUserId) {
        Map<String, String> results = new HashMap<String, String>(10);
        try {
            // On success the command's own map replaces the pre-sized one.
            results = commandExecutor
                .execute(new TasksTransferCmd(taskIds, assignees, comment, isSubscribe, currentUserId));
        } catch (Exception e) {
            results.put("title",
                ResManager.loadKDString("任务转交成功，执行closed事件失败。", "TaskServiceImpl_0", "bos-wf-engine", new Object[0]));
            results.put("details", "execute commondClose failed and description:" + WfUtils.getExceptionStacktrace(e));
        }
        return results;
    }

    @Override
    public Map<String, String> adminTransferTasks(String taskIds, String userId, ILocaleString comment,
                                                  Boolean isSubscribe) {
        // Here the task ids and the user id arrive as String values and go to AdminTransferTaskCmd
        // unchanged, unlike tasksTransfer, which takes a List of Long ids.
        return commandExecutor.execute(new AdminTransferTaskCmd(taskIds, userId, comment, isSubscribe));
    }

    public Map<String, Object> taskCirculation(Long taskId, List<Long> personIds, ILocaleString description,
                                               Long currentUserId) {
        // Circulates one task to the given people; the command's result map is returned as is.
        return commandExecutor.execute(new TaskCirculationCmd(taskId, personIds, description, currentUserId));
    }

    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskId, List<Long> personIds, Long currentUserId,
                                                    ILocaleString description) {
        // The batch variant returns a BatchOperateResult. Its argument order differs from
        // taskCirculation: currentUserId comes before description.
        return commandExecutor.execute(new TaskCirculateForBatchCmd(taskId, personIds, currentUserId, description));
    }

    @Override
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        return commandExecutor.execute(new GetSecUserInfoCmd(userId));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void saveFeedbackInfo(Map<String, Object> customParams) {
        // Runs two commands in order: NewEntityCmd creates an empty wf_feedback entity, the three
        // fields are filled from customParams, and SaveEntityCmd persists it.
        FeedbackEntity entity = commandExecutor.execute(new NewEntityCmd<>("wf_feedback"));
        // Map values are cast directly: businessKey must be a String, processInstanceId a Long and
        // feedbackMsg an ILocaleString, or a ClassCastException is thrown. Missing keys leave the
        // fields null.
        entity.setBusinessKey((String) customParams.get("businessKey"));
        entity.setProcessInstanceId((Long) customParams.get("processInstanceId"));
        entity.setFeedbackMsg((ILocaleString) customParams.get("feedbackMsg"));
        commandExecutor.execute(new SaveEntityCmd(entity));
    }

    @Override
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId) {
        // Here the process instance id is a String, while saveFeedbackInfo stores a Long under the
        // key processInstanceId.
        return commandExecutor.execute(new GetFeedbackInfosByProcessInstanceIdCmd(processInstanceId));
    }

    @Override
    public List<Map<String, Object>> getTaskCenterOperations() {
        return commandExecutor.execute(new GetTaskCenterOperationsCmd());
    }

    @Override
    public void executeFodler(Long userid, Long folderId, boolean needWaitRuleExecuted) {
        // needWaitRuleExecuted is passed straight to ExecuteFolderCmd, and nothing is returned.
        // executeFolderWithJob below returns a long produced by its command.
        commandExecutor.execute(new ExecuteFolderCmd(userid, folderId, needWaitRuleExecuted));
    }

    @Override
    public long executeFolderWithJob(Long userId, Long folderId) {
        return commandExecutor.execute(new ExecuteFolderWithJobCmd(userId, folderId)).longValue();
    }

    /**
     * 执行规则到存量待办任务
     * 
     * @param userid
     *            用户
     * @param ruleId
     *            规则编号
     * @param async
     *            是否异步执行
     */
    @Override
    public void executeTaskRule(Long userid, Long ruleId, boolean async) {
        // async is passed through to ApplyRuleToExistTaskCmd; this method returns at once either
        // way after the command returns.
        commandExecutor.execute(new ApplyRuleToExistTaskCmd(userid, ruleId, async));
    }

    @Override
    public void syncFolderRulesForTasks(Long userId, List<Long> taskId) {
        // 应用最新的文件夹规则
        commandExecutor.execute(new SyncFolderRulesForTasksCmd(userId, taskId));
    }

    @Override
    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId) {
        return commandExecutor.execute(new GetCenterRulesByUserId(userId));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void deleteFeedbackInfoById(String cmId) {
        // cmId must be a decimal number string. Long.valueOf throws NumberFormatException for
        // anything else, before any command runs.
        commandExecutor.execute(new DeleteEntityCmd(Long.valueOf(cmId), "wf_feedback"));
    }

    public List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long parentTaskId) {
        // Runtime participants come back as IdentityLinkEntity and historic ones as
        // HistoricIdentityLinkEntity. The by-parent-task and by-task lookups each have their own
        // command.
        return commandExecutor.execute(new GetIdentityLinksByParentTaskIdCmd(parentTaskId));
    }

    /**
     * 获取执行人的OpenId
     *
     * @param userIds
     * @return
     */
    @Override
    public List<String> getUserOpenIdsByIds(List<Long> userIds) {
        return commandExecutor.execute(new GetUserOpenIdsByIdsCmd(userIds));
    }

    @Override
    public Map<String, Integer> getSignParticipantAndApproverCount(Long taskId) {
        // Returns a map from String keys to Integer counts, as produced by
        // GetSignParticipantAndApproverCountCmd for the task.
        return commandExecutor.execute(new GetSignParticipantAndApproverCountCmd(taskId));
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId) {
        return commandExecutor.execute(new GetHiParticipantByParentTaskIdCmd(parentTaskId));
    }

    public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId) {
        return commandExecutor.execute(new GetHiParticipantByTaskIdCmd(taskId));
    }


    /**
     * 移动端，流程助手，我的待办
     *
     * @param currentUserId
     * @param start
     * @param limit
     * @param starterOrSubjectFilter
     * @param timeFilter
     * @param businessTypeFilter
     * @return
     */
    @Override
    public List<Map<String, Object>> getTaskForProcessAssistant(Long currentUserId, Integer start, Integer limit,
        String starterOrSubjectFilter, String timeFilter, String businessTypeFilter, boolean onlyMessageCenter,
        String beginDate, String endDate) {
        try {
            return commandExecutor.execute(new ProcessAssistantGetTasksCmd(currentUserId, start, limit,
                starterOrSubjectFilter, timeFilter, businessTypeFilter, onlyMessageCenter, beginDate, endDate));
        } catch (KDException e) {
            // If the engine is not configured, the command throws a KDException with that error
            // code, which is turned into an empty list; any other KDException is rethrown. The
            // same guard wraps the other process assistant queries below.
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                // Collections.emptyList() is immutable, so callers must not add to the list
                // returned here.
                return Collections.emptyList();
            } else {
                throw e;
            }
        }
    }

    @Override
    public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer start, Integer limit,
        String starterOrSubjectFilter, String timeFilter, String businessTypeFilter, boolean onlyMessageCenter,
        String beginDate, String endDate, String priorityFilter) {
        try {
            // Same as the overload above, with priorityFilter appended as the last command
            // argument.
            return commandExecutor
                .execute(new ProcessAssistantGetTasksCmd(userId, start, limit, starterOrSubjectFilter, timeFilter,
                    businessTypeFilter, onlyMessageCenter, beginDate, endDate, priorityFilter));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }
    }

    @Override
    public List<Map<String, Object>> getApplyTaskForProcessAssistant(Long userId, Integer start, Integer limit,
                                                                     String starterOrSubjectFilter, String timeFilter, String billtypeFilter, String beginDate, String endDate){
        try {
            // The apply list takes billtypeFilter where the to-do list takes businessTypeFilter,
            // and it has no onlyMessageCenter flag.
            return commandExecutor
                    .execute(new ProcessAssistantGetApplyTasksCmd(userId, start, limit, starterOrSubjectFilter, timeFilter,
                            billtypeFilter, beginDate, endDate));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }
    }

    /**
     * 移动端，流程助手，我的已办
     *
     * @param currentUserId
     * @param start
     * @param limit
     * @param starterOrSubjectFilter
     * @param timeFilter
     * @param businessTypeFilter
     * @return
     */
    @Override
    public List<Map<String, Object>> getHandledTaskForProcessAssistant(Long currentUserId, Integer start, Integer limit,
                                                                       String starterOrSubjectFilter, String timeFilter, String businessTypeFilter, String beginDate, String endDate){
        try {
            // Handled tasks use their own command, with the same filter arguments as the apply
            // list, and the same engine-not-configured guard.
            return commandExecutor
                    .execute(new ProcessAssistantGetHandledTasksCmd(currentUserId, start, limit, starterOrSubjectFilter,
                            timeFilter, businessTypeFilter, beginDate, endDate));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }
    }

    /**
     * 移动端，流程助手，我的申请，获取我申请的事项
     *
     * @param currentUserId
     * @param start
     * @param limit
     * @param entityNumberFilter
     * @param beginDate
     * @param endDate
     * @return
     */
    @Override
    public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long currentUserId, Integer start,
                                                                       Integer limit, String starterFilter, String name,
                                                                       String entityNumberFilter, String beginDate, String endDate, String detailContent) {
        try {
            // starterFilter, name and detailContent are forwarded with the entity-number and date
            // filters; an unconfigured engine again yields an immutable empty list.
            return commandExecutor.execute(new ProcessAssistantApplyedTasksCmd(currentUserId, start, limit, starterFilter,
                    name, entityNumberFilter, beginDate, endDate, detailContent));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }
    }

    /**
     * 移动端，流程助手，我的申请，获取我申请的事项<br/>
     * 适配零代码
     *
     * @param currentUserId
     * @param start
     * @param limit
     * @param entityNumberFilter
     * @param beginDate
     * @param endDate
     * @return
     */
    @Override
    public DynamicObjectCollection getApplyedProcessAssistantCollection(Long currentUserId, Integer start,
                                                                        Integer limit, String starterFilter, String name,
                                                                        String entityNumberFilter, String beginDate, String endDate, String detailContent) {
        try {
            DynamicObjectCollection cl = null;
            // The model type read from ThreadLocalVariables picks the command. NoCodeFlow
            // (compared ignoring case) uses the no-code variant; anything else, including null,
            // uses the standard one.
            String modelType = ThreadLocalVariables.get();
            if (ModelType.NoCodeFlow.name().equalsIgnoreCase(modelType)) {
                cl = commandExecutor.execute(new NoCodeFlowProcessGetAssistantApplyedTasksCmd(currentUserId, start,
                    limit, starterFilter, name, entityNumberFilter, beginDate, endDate, detailContent));

            } else {
                cl = commandExecutor.execute(new ProcessGetAssistantApplyedTasksCmd(currentUserId, start, limit,
                    starterFilter, name, entityNumberFilter, beginDate, endDate, detailContent));
            }
            return cl;
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                // The guard here returns a new empty DynamicObjectCollection, because the return
                // type is a collection rather than a List.
                return new DynamicObjectCollection();
            } else {
                throw e;
            }
        }
    }
    /**
     * 获取任务办理记录
     *
     * @param parentTaskId
     * @return
     */
    @Override
    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId) {
        // Returns each record item of the parent task as a map built by
        // GetApprovalRecordItemsByParentTaskIdCmd.
        return commandExecutor.execute(new GetApprovalRecordItemsByParentTaskIdCmd(parentTaskId));
    }

    /**
     * 查询流程实例下指定节点的审批评论列表
     *
     * @param processInstanceId 流程实例id
     * @param activityId        节点id
     * @return 评论列表
     */
    @Override
    public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId,
                                                                            String activityId) {
        return commandExecutor.execute(new FindCommentsByProcessInstanceIdAndActivityIdCmd(processInstanceId, activityId));
    }

    @Override
    public Map<String, List<CommentEntity>> getCommentsByActivityIds(Long procInstanceId, List<String> activityIds) {
        Map<String, List<CommentEntity>> map = new HashMap<String, List<CommentEntity>>(8);
        // A null process instance id or a null or empty id list skips the query. An empty map is
        // returned in that case, never null.
        if (activityIds != null && activityIds.size() > 0 && procInstanceId != null) {
            QFilter qFilter = new QFilter("processInstanceId", "=", procInstanceId);
            QFilter qFNodeIds = new QFilter("activityId", "in", activityIds);
            // Rows are sorted newest first, and each activity's list keeps that order.
            String orderBys = "time desc";
            String selectedFields =
                "id,activityId,time,resultname";
            // Only id, activityId, time and resultname are read from wf_hicomment for these
            // entities.
            DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("wf_hicomment", selectedFields, new QFilter[] {qFilter, qFNodeIds}, orderBys);
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                // Groups rows by activityId and wraps each row in a CommentEntityImpl. Example:
                // rows (n1, t3), (n2, t2), (n1, t1) give {n1: [t3, t1], n2: [t2]}.
                dynamicObjectCollection.stream().forEach(dynamicObject -> {
                    String activityId = dynamicObject.getString("activityId");
                    if (map.containsKey(activityId)) {
                        map.get(activityId).add(new CommentEntityImpl(dynamicObject));
                    } else {
                        List<CommentEntity> list = new ArrayList<>();
                        list.add(new CommentEntityImpl(dynamicObject));
                        map.put(activityId, list);
                    }
                });
            }
        }
        return map;
    }

    @Override
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId,
                                                                                      Long processDefinitionId,
                                                                                      String activityId) {
        // Returns the BPMN Task element for the activity, resolved with both the instance id and
        // the definition id by the command.
        return commandExecutor.execute(new GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd(processInstanceId,
            processDefinitionId, activityId));
    }

    @Override
    public Map<String, Integer> getTaskCountForProcessAssistant(String userId) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // userId must be a decimal string; Long.parseLong throws NumberFormatException otherwise.
        List<QuantitySummaryInfo> quantitySummaryInfos =
            service.getMsgQuantitySummary(Long.valueOf(Long.parseLong(userId)));
        Map<String, Integer> countMap = new HashMap<String, Integer>();
        if (quantitySummaryInfos != null && quantitySummaryInfos.size() > 0) {
            // Sums quantities per data type, counting negative quantities as zero. Example:
            // (tohandlemobile, 3), (tohandlemobile, -2), (handledmobile, 5) give {tohandlemobile:
            // 3, handledmobile: 5}.
            Map<String, Integer> menu2Count = quantitySummaryInfos.stream()
                .collect(Collectors.groupingBy(info -> info.getDataType(), Collectors
                    .summingInt(info -> info.getQuantitysum() < 0 ? 0 : info.getQuantitysum())));
            // 默认的：待办数 已办数 我的待办数 我的申请数
            String toHandle = "tohandlemobile";
            String handled = "handledmobile";
            String toApply = "toapply";
            String applyed = "applyed";
            // 获取配置的菜单数字
            List<MessageMenuConfigObject> taskMenuConfigs = MenuConfigUtil.getTaskMenuConfig();
            // If the task menu configuration has an item numbered toApplyNew or applyedNew (any
            // letter case), the matching count is read from the newer data type key. Example: a
            // menu containing toApplyNew makes MYTODOCOUNT come from toapplynew.
            for (MessageMenuConfigObject item : taskMenuConfigs) {
                if ("toApplyNew".equalsIgnoreCase(item.getNumber())) {
                    toApply = "toapplynew";
                }
                if ("applyedNew".equalsIgnoreCase(item.getNumber())) {
                    applyed = "applyednew";
                }
            }
            List<MessageMenuConfigObject> toApplyNew = taskMenuConfigs.stream()
                .filter(item1 -> "toApplyNew".equalsIgnoreCase(item1.getNumber())).collect(Collectors.toList());

            // getOrDefault fills absent data types with 0, so all four keys are always present.
            countMap.put(TODOCOUNT, menu2Count.getOrDefault(toHandle, 0));
            countMap.put(DONECOUNT, menu2Count.getOrDefault(handled, 0));
            countMap.put(MYTODOCOUNT, menu2Count.getOrDefault(toApply, 0));
            countMap.put(MYDONECOUNT, menu2Count.getOrDefault(applyed, 0));

            return countMap;
        }
        // A null or empty summary list gives all four counts as zero.
        countMap.put(TODOCOUNT, 0);
        countMap.put(DONECOUNT, 0);
        countMap.put(MYTODOCOUNT, 0);
        countMap.put(MYDONECOUNT, 0);
        return countMap;
    }

    @Override
    public List<Long> getApproverByBusinessKey(String businessKey) {
        // Approver ids for a single business key come from GetApproverByBusinessKeyCmd.
        return commandExecutor.execute(new GetApproverByBusinessKeyCmd(businessKey));
    }

    @Override
    public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKey) {
        // Batch form returning a map from String keys to approver id lists, built by
        // GetApproversMapByBusinessKeysCmd from the given array.
        return commandExecutor.execute(new GetApproversMapByBusinessKeysCmd(businessKey));
    }

    @Override
    public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams queryParams) {
        // The query parameters object goes to GetBusinessKeyByEntityNumberCmd unchanged, and the
        // list is returned with Object elements.
        return commandExecutor.execute(new GetBusinessKeyByEntityNumberCmd(queryParams));
    }

    /**
     * 获取当前流程的最后一个节点审批意见
     *
     * @param businessKey
     * @return
     */
    @Override
    public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey) {
        // Single-key form returning a List. getGetLastNodesCommentsByBusinesskeys further down
        // takes a list of keys and returns a map of lists.
        return commandExecutor.execute(new GetLastNodesCommentsByBusinesskeyCmd(businessKey));
    }

    /**
     * 获取任务的评论通过taskId
     *
     * @param taskId
     * @return
     */
    @Override
    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        // Returns the task's comments as raw rows from GetTaskCommentsByIdCmd, not as
        // CommentEntity objects.
        return commandExecutor.execute(new GetTaskCommentsByIdCmd(taskId));
    }

    /**
     * 更新任务，重置参与者
     *
     * @param task
     * @param userIds
     */
    @Override
    public void updateTaskInfoAndParticipant(TaskInfo task, List<Long> userIds) {
        // The task and the replacement user ids go to the command together, so the task update and
        // the participant reset run in one command.
        commandExecutor.execute(new updateTaskInfoAndParticipantCmd(task, userIds));
    }

    /**
     * 批量更新任务，重置参与者
     * @param batchUpdateParamList      任务与参与人变更参数
     * @param userIdFormatNameMap       需要更新的参与人id与名称列表
     * @return
     */
    @Override
    public TaskAndParticipantBatchUpdateResult batchUpdateTaskInfoAndParticipant(List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList,
                                                                                 Map<Long, ILocaleString> userIdFormatNameMap) {
        // userIdFormatNameMap supplies the display names for the user ids being written. The
        // per-item outcome comes back in the result object.
        return commandExecutor
            .execute(new BatchUpdateTaskAndParticipantCmd(batchUpdateParamList, userIdFormatNameMap));
    }


    @Override
    public Map<String, Object> withdrawTansferTask(Long taskId, Long userId) {
        // On success the map stays empty; only a failure fills title and details. An empty result
        // therefore means the command finished without exception.
        Map<String, Object> results = new HashMap<String, Object>(10);
        try {
            commandExecutor.execute(new WithdrawTansferTaskCmd(taskId, userId));
        } catch (Exception e) {
            results.put("title", ResManager.loadKDString("撤回任务成功，执行closed事件失败。", "TaskServiceImpl_1", "bos-wf-engine", new Object[0]));
            results.put("details", "execute commondClose failed and description:" + WfUtils.getExceptionStacktrace(e));
        }
        return results;
    }

    @Override
    public void withdrawTransferCoordinateTask(Long taskId, Long userId) {
        // Withdraws a coordination transfer through its own command; unlike withdrawTansferTask,
        // exceptions propagate to the caller.
        commandExecutor.execute(new WithdrawTansferCoordinateTaskCmd(taskId, userId));
    }

    /**
     * 更新关联流程评论信息
     * 
     * @param relationValue
     * @param processComment
     */
    @Override
    public void updateTrdRelatedProcComment(String relationValue, Comment processComment) {
        commandExecutor.execute(new UpdateTrdRelatedProcComment(relationValue, processComment));
    }

    /**
     * addComment
     * @param commentInfo
     */
    @Override
    public void addComment(Comment commentInfo) {
        // Persists a fully prepared Comment through AddCommentEntityCmd. addCommentWithAttachment
        // further down uses the same command with an attachment map.
        commandExecutor.execute(new AddCommentEntityCmd(commentInfo));
    }

    @Override
    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        // AddTrdCommentEntityCmd handles both adding and updating, for one ThirdCommentInfo or a
        // list. The extra true argument selects the update mode used by updateTrdComment and
        // batchUpdateTrdComment.
        commandExecutor.execute(new AddTrdCommentEntityCmd(thirdCommentInfo));
    }

    @Override
    public void batchAddTrdComment(List<ThirdCommentInfo> thirdCommentInfos) {
        commandExecutor.execute(new AddTrdCommentEntityCmd(thirdCommentInfos));
    }

    @Override
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        commandExecutor.execute(new AddTrdCommentEntityCmd(thirdCommentInfo, true));
    }

    @Override
    public void batchUpdateTrdComment(List<ThirdCommentInfo> thirdCommentInfos) {
        commandExecutor.execute(new AddTrdCommentEntityCmd(thirdCommentInfos, true));
    }

    /**
     * 跳过当前任务并继续执行
     * 
     * @param execution
     * @param curUserId
     * @param variables
     * @param isSuspendProcess
     */
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
                                       boolean isSuspendProcess) {
        // The execution entity, current user, variables and the suspend flag go to
        // SkipTaskAndContinueCmd as given.
        this.commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }

    /**
     * 批量审批,针对移动端。其中审批意见为默认同意
     */
    public String updateBillAndCompleteForBatch(String taskIds, ILocaleString message) {
        // Sets the batch context for mobile approval. terminal, batchOpType and auditType are
        // fixed before delegating, so the shared three-argument overload receives them with the
        // message.
        Map<String, Object> variables = new HashMap<>();
        variables.put("terminal", "mobile");// 端类型
        variables.put("batchOpType", "approve");// 批量处理动作类型
        variables.put("auditType", "approve");// 审批类型
        // A null or empty message is replaced by the localized default opinion, and that same
        // message is both stored under auditMessage and passed to the command.
        if (WfUtils.isNullObject(message) || message.isEmpty()) {
            message = ResManager.getLocaleString("同意", "TaskServiceImpl_2", "bos-wf-engine");// 根据当前语言，显示对应的意见
        }
        variables.put("auditMessage", message);
        return updateBillAndCompleteForBatch(taskIds, message, variables);
    }

    /**
     * 
     * @param taskIds
     *            任务id
     * @param message
     *            审批意见
     * @param variables
     * @return
     */
    @Override
    public String updateBillAndCompleteForBatch(String taskIds, ILocaleString message, Map<String, Object> variables) {
        // The true flag and the message distinguish this batch path from updateBillAndComplete,
        // which builds BatchCompleteTask from one task id and the variables only.
        return commandExecutor.execute(new BatchCompleteTask(taskIds, message, true, variables));
    }

    /**
     * 获取待办任务消息
     * 
     * @param userId
     * @param topCount
     * @return
     */
    @Override
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
        // topCount is forwarded to GetToHandleTasksMessageCmd with the user id.
        return commandExecutor.execute(new GetToHandleTasksMessageCmd(userId, topCount));
    }

    /**
     * 根据业务主键和用户ID获取任务ID
     * 
     * @param businessKey
     *            业务主键
     * @param userId
     *            用户ID
     * @return 任务ID
     */
    @Override
    public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        // Returns the Long task id that GetTaskIdByBusinessKeyAndUserIdCmd finds for the pair, or
        // whatever that command returns when there is no match.
        return commandExecutor.execute(new GetTaskIdByBusinessKeyAndUserIdCmd(businessKey, userId));
    }

    /**
     * 根据任务ID获取任务分类
     * 
     * @param taskIds
     *            任务ID
     * @return 数据集合，字段分别为任务ID和任务分类
     */
    @Override
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds) {
        return commandExecutor.execute(new FindTaskCategorysByTaskIdsCmd(taskIds));
    }

    @Override
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long currentUserId, String opKey) {
        try {
            // Same engine-not-configured guard as the process assistant lists: that error gives an
            // immutable empty list, and any other KDException is rethrown.
            return commandExecutor.execute(new ProcessAssisantGetEntityNumbers(currentUserId, opKey));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }
    }

    @Override
    public List<Map<String, String>> getCommentForPrint(String businessKey) {
        return commandExecutor.execute(new GetCommentForPrintCmd(businessKey));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long currentUserId, Boolean isSignatureSetting) {
        // All six arguments pass to TaskCoordinateRequestCmd; taskTransfer calls this method when
        // the task already has a coordination record.
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isTaskCoodinate, userIds, coordinateMsg, currentUserId, isSignatureSetting));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userIds) {
        // The three withdraw overloads add currentUserId and then isAdmin to the same command;
        // this shortest form passes neither.
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, userIds));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userIds, Long currentUserId) {
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, userIds, currentUserId));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userIds, Long currentUserId, boolean isAdmin) {
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, userIds, currentUserId, isAdmin));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String types) {
        // types is passed as one String here, while getTaskHandleLogs takes String varargs.
        return commandExecutor.execute(new GetTaskHandleLogEntitiesByTaskIdAndTypeCmd(taskId, types));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String... types) {
        // getTaskHandleLogs passes a String array of types, and getUserTaskTransferLogs passes a
        // Long user id. Both build FindTaskHandleLogsCmd, and Java picks the constructor by
        // argument type.
        return commandExecutor.execute(new FindTaskHandleLogsCmd(taskId, types));
    }

    /**
     * 获取任务的转办记录
     *
     * @param taskId
     * @param userId
     * @return
     */
    @Override
    public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId) {
        return commandExecutor.execute(new FindTaskHandleLogsCmd(taskId, userId));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type) {
        return commandExecutor.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, type));
    }

    @Override
    public void setDynParticipantVari(Long taskId, List<Map<String, String>> dynPar) {
        // The dynamic participant entries, each a String map, go to SetDynParticipantVariCmd with
        // the task id.
        this.commandExecutor.execute(new SetDynParticipantVariCmd(taskId, dynPar));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
                                    List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos) {
        // Coordination replies come in several overloads: attachments as HistoricAttachmentEntity
        // lists or as maps, optionally with a rich-text description, signature info or a replying
        // user id. All of them go to TaskCoordinateReplyCmd.
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
                                    List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos, String signatureInfo) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos, signatureInfo));
    }

    /**
     * 协调撤回
     * 
     * @param taskId 任务id
     */
    @Override
    public String taskCoordinateWithdraw(Long taskId) {
        // Withdraw without a current user; the two-argument form passes the operator to the same
        // command.
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(taskId));
    }

    /**
     * 协调撤回
     * 
     * @param taskId        任务id
     * @param currentUserId 当前操作人id
     */
    @Override
    public String taskCoordinateWithdraw(Long taskId, Long currentUserId) {
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(taskId, currentUserId));
    }

    /**
     * 协调撤回，新逻辑
     * 
     * @param taskId        任务id
     * @param currentUserId 当前人
     * @return
     */
    @Override
    public String taskCoordinateWithdrawNewCmd(Long taskId, Long currentUserId) {
        // Uses a separate command class, TaskCoordinateWithdrawNewCmd, with the same arguments as
        // the two-argument taskCoordinateWithdraw.
        return commandExecutor.execute(new TaskCoordinateWithdrawNewCmd(taskId, currentUserId));
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId) {
        // Coordinator record items for one task; getCoordinatorRecordByTaskIdsCmd further down
        // runs a separate command for a list of task ids.
        return commandExecutor.execute(new GetCoordinatorRecordCmd(taskId));
    }

    @Override
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long thisCoordinateTaskId) {
        return commandExecutor.execute(new GetAutoCoordinatorRecordCmd(thisCoordinateTaskId));
    }

    /**
     * 消息中心获取菜单信息
     * 
     * @param uid
     * @return
     */
    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long uid) {
        // Returns navigation entities grouped under String keys, built by GetMCNavigationDataCmd
        // for the user.
        return commandExecutor.execute(new GetMCNavigationDataCmd(uid));
    }

    @Override
    public DynamicObjectCollection getTasksDataForApi(int start, int limit, String uid, String fiterSql,
                                                      String showType, List<Object> pms, String orderBy) {
        // Running and history task lists for the API take the same arguments; showType and the
        // parameter list pms go straight to their commands.
        return commandExecutor.execute(new GetTasksForApiCmd(start, limit, uid, fiterSql, showType, pms, orderBy));
    }

    @Override
    public DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String uid, String fiterSql,
                                                             String showType, List<Object> pms, String orderBy) {
        return commandExecutor.execute(new GetHistoryTasksForApiCmd(start, limit, uid, fiterSql, showType, pms, orderBy));
    }

    /**
     * 流程统一API
     */
    public DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        // Only the list is routed by model type. getProcessDataCountForApi always uses the
        // standard count command.
        String modelType = ThreadLocalVariables.get();
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(modelType)) {
            return commandExecutor
                    .execute(new GetProcessDataListForNoCodeFlowCmd(processDataEntityQueryParams));
        } else {
            return commandExecutor
                    .execute(new GetProcessDataForApiListCmd(processDataEntityQueryParams));
        }
    }

    @Override
    public long getProcessDataCountForApi(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        // The (long) cast unboxes the count, so a null result would throw NullPointerException.
        return (long) commandExecutor.execute(new GetProcessDataForApiCountCmd(processDataEntityQueryParams));
    }

    @Override
    public List<TaskEntity> findTasksByFilter(QFilter[] filters) {
        // The filter-only form; canAddSign below uses it to fetch one task by id.
        return commandExecutor.execute(new GetTasksByFilterCmd(filters));
    }

    @Override
    public List<TaskEntity> findTasksByFilter(QFilter[] filters, String orderby, int first) {
        // Adds an order-by clause and a first-row value to the same command.
        return commandExecutor.execute(new GetTasksByFilterCmd(filters, orderby, first));
    }

    /**
     * 流程API，获取申请列表
     */
    @Override
    public DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String uid, String fiterSql,
                                                           List<Object> pms) {
        return commandExecutor.execute(new GetApplyTasksDataForApiCmd(start, limit, uid, fiterSql, pms));
    }

    /**
     * 获取主题数据
     *
     * @param businesskey
     * @param entitynumber
     * @param subjectForPC
     * @return
     */
    @Override
    public ILocaleString getSubjectValue(String businesskey, String entitynumber, Boolean subjectForPC) {
        return commandExecutor.execute(new GetSubjectValueCmd(businesskey, entitynumber, subjectForPC));
    }

    @Override
    public List<String> getAuditPointValue(List<AuditPoint> auditPointList, String processDefinitionId,
                                           String businessKey, VariableScope execution) {
        return commandExecutor
            .execute(new GetAuditPointValueCmd(auditPointList, processDefinitionId, businessKey, execution));
    }

    /**
     * 规则流程预计算
     *
     * @param processInstanceId
     * @return
     */
    @Override
    public IPreComputorRecord precomputationProcess(Long processInstanceId) {
        // The precomputationProcess overloads differ by argument types. The first Long is a
        // process instance id in the one- and two-argument forms, and a process definition id in
        // the forms that take a bill object. Which id it means depends on the overload chosen.
        return commandExecutor.execute(new DefaultPrecomputatorCmd(processInstanceId));
    }

    /**
     * 申请面板预计算
     *
     * @param processInstanceId
     * @param entityNumber
     * @return
     */
    @Override
    public IPreComputorRecord precomputationProcess(Long processInstanceId, String entityNumber) {
        return commandExecutor.execute(new DefaultPrecomputatorCmd(processInstanceId, entityNumber));
    }

    /**
     * 规则流程预计算
     *
     * @param processDefinitionId 流程定义id
     * @param billObj             单据对象
     * @return
     */
    @Override
    public IPreComputorRecord precomputationProcess(Long processDefinitionId, DynamicObject billObj) {
        // Definition id plus bill object: the bill's data is passed directly instead of being
        // looked up from a process instance.
        return commandExecutor.execute(new DefaultPrecomputatorCmd(processDefinitionId, billObj));
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long processDefinitionId, Long businessKey,
                                                    DynamicObject billObj) {
        return commandExecutor.execute(new DefaultPrecomputatorCmd(processDefinitionId, businessKey, billObj));
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long processDefinitionId, DynamicObject billObj,
                                                    String entityNumber) {
        return commandExecutor.execute(new DefaultPrecomputatorCmd(processDefinitionId, billObj, entityNumber));
    }

    /**
     * 获取流程视窗
     *
     * @param businessKey
     * @return
     */
    @Override
    public List<Map<String, Object>> getProcessWindow(String businessKey) {
        // GetPrecomputatorWithHistoryCmd is built here from a business key String.
        // getProcessWindowRecords passes a Long process instance id, and getAddressAndPreCompute
        // passes three Strings.
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(businessKey));
    }

    /**
     * 获取申请面板
     *
     * @param processDefinitionId
     * @param billObj
     * @return
     */
    @Override
    public List<Map<String, Object>> getProcessWindow(Long processDefinitionId, DynamicObject billObj) {
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(processDefinitionId, billObj));
    }

    /**
     * 获取申请面板
     *
     * @param opKey
     * @param billObj
     * @return
     */
    @Override
    public List<Map<String, Object>> getProcessWindow(String opKey, DynamicObject billObj) {
        // This overload also starts with a String, but pairs an opKey with a bill object, which
        // selects a different constructor than the business-key form.
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(opKey, billObj));
    }

    /**
     * 全景图
     *
     * @param procinstId
     * @return
     */
    @Override
    public IPreComputorRecord fullViewFlowchar(Long procinstId, Boolean isImmediate) {
        // isImmediate is forwarded to FullViewFlowcharCmd with the instance id.
        return commandExecutor.execute(new FullViewFlowcharCmd(procinstId, isImmediate));
    }

    @Override
    public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeyList) {
        // Batch form of getGetLastNodesCommentsByBusinesskey, returning comments under String
        // keys.
        return commandExecutor.execute(new GetLastNodesCommentsByBusinesskeysCmd(businessKeyList));
    }

    @Override
    public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new GetBizIdentifyKeyByEntityNumberCmd(entityNumber));
    }

    @Override
    public void repairComment(Date starttime, Date endtime) {
        commandExecutor.execute(new RepairCommentCmd(starttime, endtime));
    }

    @Override
    public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String propType) {
        return commandExecutor.execute(new GetCommentForPrintByTypeCmd(businessKey, propType));
    }

    public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String propType,
                                                                    Map<String, Object> e) {
        // Like getCommentForPrintByType, with an extra parameter map passed to the same command
        // class.
        return commandExecutor.execute(new GetCommentForPrintByTypeCmd(businessKey, propType, e));
    }

    public void revoteCompositeTaskId(Collection<Long> taskIds) {
        commandExecutor.execute(new RevoteCompositeTaskIdCmd(taskIds));
    }

    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> params) {
        commandExecutor.execute(new BatchCompleteCompositeTasksCmd(params));
    }

    @Override
    public void completeUserTaskById(Long taskId, String auditResult) {
        commandExecutor.execute(new UserTaskComplete(taskId, auditResult));
    }

    /**
     * set up context for handling task.
     *
     * @param param
     *            param for handling task
     * @return {@link TaskHandleContext} context
     */
    @Override
    public TaskHandleContext setUpTaskHandleContext(TashHandleParam param) {
        // The three setup commands share the TashHandleParam input and differ in the context type
        // they return: normal task, custom task, or agent task.
        return commandExecutor.execute(new SetUpTaskHandleContextCmd(param));
    }

    /**
     * set up context for handling task for custom task.
     *
     * @param param
     *            param for handling task
     * @return {@link TaskCustomHandleContext} context
     */
    @Override
    public TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam param) {
        return commandExecutor.execute(new SetUpTaskCustomHandleContextCmd(param));
    }

    /**
     * set up context when handle agent task.
     *
     * @param param
     *            param for handling task
     * @return {@link AgentTaskHandleContext} context
     */
    @Override
    public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param) {
        return commandExecutor.execute(new SetUpAgentTaskHandleContextCmd(param));
    }

    /**
     * 根据任务ID、用户ID获取参与者信息
     *
     * @param taskId
     *            任务ID
     * @param userId
     *            用户ID
     * @return 参与者信息
     */
    @Override
    public Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId, Long userId) {
        return commandExecutor.execute(new GetParticipantInfoByTaskIdAndUserIdCmd(taskId, userId));
    }

    /**
     * 判断所有任务是否允许转交
     *
     * @param taskIds
     *            任务ID
     * @return true/false
     */
    @Override
    public Boolean isAllTasksAllowTransfer(List<Long> taskIds) {
        // The one-argument forms pass only ids. The two-argument overloads further down pass
        // TaskInfo objects alongside the ids to the same commands.
        return commandExecutor.execute(new AllTasksAllowTransferCmd(taskIds));
    }

    /**
     * 判断所有任务是否允许抄送
     *
     * @param taskIds
     *            任务ID
     * @return true/false
     */
    @Override
    public Boolean isAllTasksAllowCirculate(List<Long> taskIds) {
        return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds));
    }

    /**
     * 清除文件夹数据
     *
     * @param folderId
     */
    @Override
    public void clearFolderData(String folderId) {
        // folderId is a String here, while the folder execution methods above take Long ids.
        commandExecutor.execute(new ClearFolderDataCmd(folderId));
    }

    /**
     * 根据任务ID获取需要在任务办理时校验的审核点实例
     *
     * @param taskId
     *            任务id
     */
    @Override
    public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId) {
        return commandExecutor.execute(new GetAuditPointInstancesByTaskIdCmd(taskId));
    }

    @Override
    public VariableScope getTaskExecutionById(long taskId) {
        return commandExecutor.execute(new GetTaskExecutionByIdCmd(taskId));
    }

    @Override
    public List<Long> GetTaskIdsByCellIdAndProcInstId(String cellId, String procInstId) {
        return commandExecutor.execute(new GetTaskIdByCellIdAndProcInstIdCmd(cellId, procInstId));
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        return commandExecutor.execute(new GetCoordinatorRecordByTaskIdsCmd(taskIds));
    }

    /**
     * 根据业务主键和任务节点查询当前任务
     *
     * @param businessKey
     * @param nodeId
     * @param curUserId
     * @param includeUser
     * @return
     */
    @Override
    public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long curUserId,
                                                  boolean includeUser) {
        // Wraps a single lookup as a one-element batch. setCurTaskByBusinessKeyAndNodeId writes
        // the task id back into this same CompleteTaskParam object.
        List<CompleteTaskParam> params = new ArrayList<>(1);
        CompleteTaskParam param = new CompleteTaskParam();
        param.setBusinessKey(businessKey);
        param.setNodeId(nodeId);
        param.setUserId(curUserId);
        param.setCheckUser(includeUser);

        logger.info("findCurTaskByBusinessKeyAndNodeId.param:{}", param);

        params.add(param);
        setCurTaskByBusinessKeyAndNodeId(params);

        // If nothing matched, the param is left untouched, and this returns whatever task id a
        // fresh CompleteTaskParam holds.
        return param.getTaskId();
    }

    /**
     * 根据业务主键和任务节点查询当前任务
     *
     * @param completeTaskParamList
     */
    @Override
    public void setCurTaskByBusinessKeyAndNodeId(List<CompleteTaskParam> completeTaskParamList) {
        // Returns at once for a null or empty list. The method works only by side effect, setting
        // taskId on each parameter it can match.
        if (WfUtils.isEmptyForCollection(completeTaskParamList)) {
            return;
        }

        logger.info("setCurTaskByBusinessKeyAndNodeId.completeTaskParamList:{}", completeTaskParamList);

        List<String> businessKeys = new ArrayList<>(completeTaskParamList.size());
        List<String> nodeIds = new ArrayList<>(completeTaskParamList.size());
        List<Long> userIds = new ArrayList<>(completeTaskParamList.size());
        // Gathers keys, node ids and user ids from every parameter, skipping empty values, so that
        // one query serves the whole batch.
        for (CompleteTaskParam completeTaskParam : completeTaskParamList) {
            if (WfUtils.isNotEmpty(completeTaskParam.getBusinessKey())) {
                businessKeys.add(completeTaskParam.getBusinessKey());
            }
            if (WfUtils.isNotEmpty(completeTaskParam.getNodeId())) {
                nodeIds.add(completeTaskParam.getNodeId());
            }
            if (WfUtils.isNotEmpty(completeTaskParam.getUserId())) {
                userIds.add(completeTaskParam.getUserId());
            }
        }

        // Both business keys and node ids are required. Without either, the method returns and no
        // parameter gets a task id.
        if (WfUtils.isEmptyForCollection(businessKeys) || WfUtils.isEmptyForCollection(nodeIds)) {
            return;
        }

        List<QFilter> taskQFilters = new ArrayList<>();

        QFilter businessKeysIn = new QFilter("businessKey", "in", businessKeys);
        taskQFilters.add(businessKeysIn);

        if (WfUtils.isNotEmptyForCollection(nodeIds)) {
            QFilter nodeIdsIn = new QFilter("taskDefinitionKey", "in", nodeIds);
            taskQFilters.add(nodeIdsIn);
        }

        // Reads candidate tasks from wf_task matching any of the keys and any of the node ids. The
        // key-to-node pairing is checked per parameter later, because IN filters also return cross
        // pairs. Example: params (k1, n1) and (k2, n2) also fetch a task (k1, n2) if one exists.
        DynamicObjectCollection taskDoc = QueryServiceHelper.query("wf_task",
            String.format("%s,%s,%s,%s,%s",
                // 任务ID
                "id",
                // 任务分类
                "category",
                // 父任务ID
                "parentTaskId",
                // 业务主键
                "businessKey",
                // 任务节点ID
                "taskDefinitionKey"),
            taskQFilters.toArray(new QFilter[0]));
        if (WfUtils.isEmptyForCollection(taskDoc)) {
            return;
        }

        // Collects the ids of all fetched tasks for the participant query.
        List<Long> taskIds = new ArrayList<>(taskDoc.size());
        taskDoc.forEach(e -> taskIds.add(e.getLong("id")));

        List<QFilter> qFilters = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(taskIds)) {
            qFilters.add(new QFilter("taskid", "in", taskIds));
        }
        // With no user ids, participants are fetched for all candidate tasks, and the set then
        // holds every task-and-user pair of those tasks.
        if (WfUtils.isNotEmptyForCollection(userIds)) {
            qFilters.add(new QFilter("userid", "in", userIds));
        }

        if (WfUtils.isEmptyForCollection(qFilters)) {
            return;
        }

        DynamicObjectCollection participantDoc = QueryServiceHelper.query("wf_participant", "taskid,userid",
            qFilters.toArray(new QFilter[0]));

        // Builds keys of the form taskid_userid from both columns. Example: task 100 with
        // participant 7 is stored as "100_7".
        Set<String> taskId_userIdSet = new HashSet<>();
        for (DynamicObject participantDyn : participantDoc) {
            taskId_userIdSet.add(String.format("%s_%s", participantDyn.getString("taskid"),
                participantDyn.getString("userid")));
        }

        // Compares each parameter with every fetched task; a match requires equal business key and
        // equal node id.
        for (CompleteTaskParam completeTaskParam : completeTaskParamList) {
            for (DynamicObject taskDyn : taskDoc) {
                if (StringUtils.equals(completeTaskParam.getBusinessKey(), taskDyn.getString("businessKey"))
                            && StringUtils.equals(completeTaskParam.getNodeId(), taskDyn.getString("taskDefinitionKey"))
                ) {
                    // 是否检验操作人是否是参与人
                    boolean checkUser = completeTaskParam.isCheckUser();
                    Long userId = completeTaskParam.getUserId();

                    // 云之家任务始终校验操作人与参与人关系
                    checkUser = (BpmnModelUtil.instanceofYunzhijiaTask(taskDyn.getString("category"))) ? true : checkUser;

                    if (checkUser) {
                        // With the check on, a null or non-positive user id skips this task. A
                        // later task with the check off can still set the id.
                        if (userId != null && userId > 0) {
                            // 子任务或者非云之家任务
                            if (BpmnModelUtil.instanceofYunzhijiaTask(taskDyn.getString("category"))
                                    && WfUtils.normalizeId(taskDyn.getLong("parentTaskId")) == null
                            ) {
                                // 父任务
                            } else {
                                // Looks up the same taskid_userid form as the set built above.
                                // Example: task 100 and user 7 look up "100_7".
                                String taskId_userId = String.format("%s_%s", taskDyn.getLong("id"), userId);
                                if (taskId_userIdSet.contains(taskId_userId)) {
                                    // The first task whose pair is a participant wins, and break
                                    // stops the search for this parameter.
                                    completeTaskParam.setTaskId(taskDyn.getLong("id"));
                                    break;
                                }
                            }
                        } else {
                            continue;
                        }
                    } else {
                        // There is no break here. If several tasks match the key and node without
                        // a user check, the last one in query order ends up in the parameter; for
                        // example, tasks 100 then 101 leave 101.
                        completeTaskParam.setTaskId(taskDyn.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 获取动态表单
     *
     * @param taskId
     * @param mformId
     * @return
     */
    @Override
    public String getWebPageUrlByTaskId(Long taskId, String mformId) {
        // mformId is forwarded with the task id, and the resulting URL String comes from
        // GetWebPageUrlByTaskIdCmd.
        return commandExecutor.execute(new GetWebPageUrlByTaskIdCmd(taskId, mformId));
    }

    /**
     * 查询URL通过类型
     *
     * @param taskId
     * @param processInstanceId
     * @param type
     * @return
     */
    @Override
    public String getUrlByType(Long taskId, Long processInstanceId, String type) {
        // Builds the URL from the task id, process instance id and type in one command; which ids
        // the command needs depends on the type.
        return commandExecutor.execute(new GetUrlByTypeCmd(taskId, processInstanceId, type));
    }

    /**
     * 减签
     *
     * @param taskId
     *            任务ID
     * @param type
     *            类型
     * @return task id
     */
    @Override
    public String addSignClear(Long taskId, String type) {
        // Removes added signers from a task; type is passed through, and the String the command
        // returns is handed back.
        return commandExecutor.execute(new TaskAddSignClearCmd(taskId, type));
    }

    /**
     * [减签]操作API，提供给管理员使用
     *
     * @param processInstanceId
     *            流程实例ID
     * @param subActivityId
     *            子流程节点Id
     * @return task id
     */
    @Override
    public String addSignClearByAdmin(Long processInstanceId, String subActivityId) {
        // The admin form targets a node within a process instance instead of a task id, and uses
        // its own command class.
        return commandExecutor.execute(new TaskAddSignClearByAdminCmd(processInstanceId, subActivityId));
    }

    /**
     * 获取对象流程预计算
     *
     * @param entityKey
     * @return
     */
    @Override
    public IPreComputorRecord getPreComputorRecord(Long entityKey) {
        // Builds DefaultPrecomputatorCmd with a single Long, the same constructor
        // precomputationProcess(Long) uses, so both calls run the same command for a given id.
        return commandExecutor.execute(new DefaultPrecomputatorCmd(entityKey));
    }

    /**
     * 动态内容资源项
     *
     * @param taskId
     * @param type
     * @return
     */
    @Override
    public List<IDynamicResourceItem> getDynProcessContent(Long taskId, String type) {
        // Returns the dynamic resource items that GetDynProcessContentCmd builds for the task and
        // type.
        return commandExecutor.execute(new GetDynProcessContentCmd(taskId, type));
    }

    /**
     * [加签]操作
     *
     * @param taskId
     *            任务ID
     * @param addSignInfo
     *            加签信息
     * @return task id
     */
    @Override
    public String addSign(Long taskId, AddSignInfo addSignInfo) {
        // TaskAddSignCmd has two entry points: a task id here, or a process instance id plus node
        // id in addSignByAdmin.
        return commandExecutor.execute(new TaskAddSignCmd(taskId, addSignInfo));
    }

    @Override
    public String addSignByAdmin(Long procInstId, String nodeId, AddSignInfo addSignInfo) {
        return commandExecutor.execute(new TaskAddSignCmd(procInstId, nodeId, addSignInfo));
    }

    /**
     * 根据执行ID、变量名查变量值
     *
     * @param taskId
     *            任务ID
     * @param name
     *            变量名
     */
    @Override
    public String findVariableInstancesByExecutionAndNames(Long taskId, String name) {
        // Reads one variable by name for the task and returns its value as the String produced by
        // TaskFindVariable.
        return commandExecutor.execute(new TaskFindVariable(taskId, name));
    }

    /**
     * 业务流程共审, 增加审批人
     *
     * @param businessKey
     * @param nodeId      共审节点ID
     * @param userIds     被增加的审批人的ID
     * @param variables   可修改字段
     */
    @Override
    public void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds,
                                          Map<String, String> variables) {
        // Adds approvers to the joint-audit node of the business flow, passing the
        // modifiable-field variables along.
        commandExecutor.execute(new AddJointAuditParticipantsCmd(businessKey, nodeId, userIds, variables));
    }

    /**
     * 业务流程共审，移除审批人通用方法
     * 
     * @param businessKey
     * @param nodeId      移除节点的节点ID
     * @param userIds     被移除的审批人的ID
     */
    @Override
    public void removeJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds) {
        // Mirror of addJointAuditParticipants without the variables map.
        commandExecutor.execute(new RemoveJointAuditParticipantsCmd(businessKey, nodeId, userIds));
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String modelNumber, String operationKey, DynamicObject task) {
        // The three-argument form always goes through commandExecutor. The four-argument form
        // below can instead run inside an already active command context.
        return commandExecutor.execute(new GetWfAssignPersonsCmd(modelNumber, operationKey, task));
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String modelNumber, String operationKey, DynamicObject task, Map<String, Object> context) {
        // If Context already holds a command context, the command executes directly in it instead
        // of going through commandExecutor, so it joins the caller's context; otherwise the
        // executor runs it in a new one.
        CommandContext ctx = Context.getCommandContext();
        if ( ctx==null ) {
            return commandExecutor.execute(new GetWfAssignPersonsCmd(modelNumber, operationKey, task, context));
        } else {
            return new GetWfAssignPersonsCmd(modelNumber, operationKey, task, context).execute(ctx);
        }
    }

    /**
     * 记录敏感字段修改信息
     * 
     * @param entityId
     * @param newDataEntities
     * @param operationKey
     * @param wfVar
     * @param category
     * @param fromApi
     */
    @Override
    public Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] newDataEntities,
                                                      String operationKey, Map<String, Object> wfVar, String category, boolean fromApi) {
        // Same context reuse as the four-argument getWfAssignPersons: an active command context is
        // joined, and otherwise the executor starts one.
        CommandContext ctx = Context.getCommandContext();
        if ( ctx==null ) {
            return commandExecutor.execute(new EnterSensitiveFieldChangeCmd(entityId, newDataEntities, operationKey, wfVar, category, fromApi));
        } else {
            return new EnterSensitiveFieldChangeCmd(entityId, newDataEntities, operationKey, wfVar, category, fromApi).execute(ctx);
        }
    }

    /**
     * 获取敏感字段修改信息
     * 
     * @param entityId
     * @param dynamicObject
     * @param operationKey
     * @param nodeType
     * @param taskId
     * @return SensitiveFieldInfo
     */
    @Override
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityId, DynamicObject dynamicObject, String operationKey,
                                                    String nodeType, Long taskId) {
        // Argument order differs between this method and the command: the command constructor
        // takes operationKey before dynamicObject.
        return commandExecutor
                .execute(new GetSensitiveFieldChangeCmd(entityId, operationKey, dynamicObject, nodeType, taskId));
    }

    /**
     * 查询当前用户被加签的未办任务条数
     * 
     * @return
     */
    @Override
    public Long getToHandelGroupByCount() {
        return commandExecutor.execute(new GetToHandleGroupCount());
    }

    /**
     * 地址簿处理
     * 
     * @param opKey
     * @param dataEntity
     * @return
     */
    @Override
    public Long addressProcess(String opKey, DynamicObject dataEntity) {
        // Runs the address book processing for the operation key and data entity, and returns the
        // Long the command yields.
        return commandExecutor.execute(new AddressProcessCmd(opKey, dataEntity));
    }

    @Override
    public String getTaskSuspensionState(Long taskId) {
        return commandExecutor.execute(new GetTaskSuspensionStateCmd(taskId));
    }

    @Override
    public List<HistoricActivityInstanceEntity> calcultorCircle(Long procInstId) {
        // Returns the historic activity instances that CalculateProcInstCycleCmd computes for the
        // process instance.
        return commandExecutor.execute(new CalculateProcInstCycleCmd(procInstId));
    }

    @Override
    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
        // Builds a conversion parameter for the listed tasks; buildDrawOpParameter further down
        // builds one for a single task and page.
        return commandExecutor.execute(new GetBillConvertOpParameter(taskIds));
    }

    @Override
    public List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long procInstId) {
        return commandExecutor.execute(new GetChildProcessInstancesCmd(procInstId));
    }

    @Override
    public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String businesskey, String entityNumber,
                                                                            String selectedFields, String orderBys, boolean isFilterByOrgCtrl) {
        // The selected fields, order-by clause and org-control flag are all forwarded, so callers
        // control which columns come back.
        return commandExecutor.execute(new GetParentProcessInstanceInfoCmd(businesskey, entityNumber, selectedFields,
            orderBys, isFilterByOrgCtrl));
    }

    /**
     *
     * @param info     评论实体
     * @param attachmentInfos 附件列表
     */
    @Override
    public void addCommentWithAttachment(Comment info, Map<String, Object> attachmentInfos) {
        commandExecutor.execute(new AddCommentEntityCmd(info, attachmentInfos));
    }

    /**
     * 任务转办
     *
     * @param taskId               用户任务编号
     * @param assigneeId           转办人编号
     * @param comment              转办意见
     * @param isSubscribe          是否订阅
     * @param currentUserId        当前用户编号
     * @param isDealCompositeTaskId 是否处理复合任务
     * @param info                 包含附件
     */
    @Override
    public void taskTransfer(Long taskId, Long assigneeId, ILocaleString comment, Boolean isSubscribe,
                             Long currentUserId, Boolean isDealCompositeTaskId, Map<String, Object> info) {
        // This overload with info does not check for a coordination record, unlike the
        // six-argument taskTransfer, and always runs TaskTransferCmd.
        commandExecutor.execute(
            new TaskTransferCmd(taskId, assigneeId, comment, isSubscribe, currentUserId, isDealCompositeTaskId, info));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, Boolean singleCoordinate, List<Long> coodinateUserList,
                                        ILocaleString message, Long currentUserId, Boolean coordinateUserReadable, Map<String, Object> info) {
        // Coordination request carrying an info map, passed as the last argument of
        // TaskCoordinateRequestCmd.
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, singleCoordinate, coodinateUserList,
            message, currentUserId, coordinateUserReadable, info));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
                                    Map<String, Object> taskCoordinateAttachmentInfos) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
                                    Map<String, Object> taskCoordinateAttachmentInfos, String signatureInfo) {
        commandExecutor.execute(
            new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos, signatureInfo));
    }

    @Override
    public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
        return commandExecutor.execute(new GetProcessSubjectByBusinessKeyCmd(businessKey));
    }

    @Override
    public List<OperationLogEntity> getOperationLogs(Long procInstId, String operationType) {
        // Returns operation logs of one process instance filtered by operationType.
        return commandExecutor.execute(new GetOperationLogsCmd(procInstId, operationType));
    }

    @Override
    public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
        // Delegates with only a task id; the process instance id and selected properties are null.
        return getOperationLogsByTaskIdOrProcessInstanceId(taskId, null, null);
    }

    @Override
    public String contentParser(String content, DynamicObject billObj, VariableScope execution, boolean isSubject) {
        // isSubject is forwarded to GetContentParserCmd with the content, the bill and the
        // execution.
        return commandExecutor.execute(new GetContentParserCmd(content, billObj, execution, isSubject));
    }

    /**
     * 根据本环节任务id或者流程实例id查询操作日志
     * @param taskId
     * @param processInstanceId
     * @param selectProperties
     * @return
     */
    @Override
    public List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long taskId, Long processInstanceId, String selectProperties){
        return commandExecutor.execute(new GetOperationLogsByTaskIdOrProcessInstanceIdCmd(taskId, processInstanceId,selectProperties));
    }

    /**
     * 获取委派设置信息
     * 
     * @param start
     * @param limit
     * @param fiterSql
     * @param params
     * @param orderBy
     * @return
     */
    @Override
    public DynamicObjectCollection getDelegateTaskData(int start, int limit, String fiterSql, List<Object> params,
                                                       String orderBy) {
        // The overloads without includeAllDelegate use the shorter command constructors; list and
        // count take matching filter SQL and params.
        return this.commandExecutor.execute(new GetDelegateTaskDataCmd(start, limit, fiterSql, params, orderBy));
    }

    @Override
    public List<TaskHandleLogEntity> getDelegateTransferRecordsData(Long taskId, Long userId, boolean isAgentFromSys) {
        // isAgentFromSys is forwarded with the task and user ids to
        // GetDelegateTransferRecordsData.
        return this.commandExecutor.execute(new GetDelegateTransferRecordsData(taskId, userId, isAgentFromSys));
    }

    /**
     * 获取委派设置信息
     * 
     * @param start
     * @param limit
     * @param fiterSql
     * @param params
     * @param orderBy
     * @param includeAllDelegate
     * @return
     */
    @Override
    public DynamicObjectCollection getDelegateTaskData(int start, int limit, String fiterSql, List<Object> params,
                                                       String orderBy, boolean includeAllDelegate) {
        return this.commandExecutor
                .execute(new GetDelegateTaskDataCmd(start, limit, fiterSql, params, orderBy, includeAllDelegate));
    }

    /**
     * 获取委派数据总数
     * 
     * @param fiterSql
     * @param params
     * @return
     */
    @Override
    public long getDelegateTaskDataCount(String fiterSql, List<Object> params) {
        // longValue() unboxes the command's count into the primitive long result.
        return this.commandExecutor.execute(new GetDelegateTaskDataCountCmd(fiterSql, params)).longValue();
    }

    @Override
    public long getDelegateTaskDataCount(String fiterSql, List<Object> params, boolean includeAllDelegate) {
        return this.commandExecutor
                .execute(new GetDelegateTaskDataCountCmd(fiterSql, params, includeAllDelegate))
                .longValue();
    }

    /**
     * 放弃业务流程，更新业务流程的审批状态
     * 
     * @param businessKey
     */
    @Override
    public void abandonBizFlowByBusinessKey(String businessKey) {
        commandExecutor.execute(new AbandonBizFlowByBusinessKeyCmd(businessKey));
    }

    /**
     * 获取参与者得最新任务ID，根据业务标识及参与者ID
     * 
     * @param businessKey
     * @param userId
     * @return
     */
    @Override
    public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        return commandExecutor.execute(new GetLatestHiTaskIdByBusinessKeyAndUserIdCmd(businessKey, userId));
    }

    /**
     * 获取预计算记录
     * 
     * @param procInstId
     *            流程实例id
     * @param processDefinitionId
     *            流程定义id
     * @param dynamicObject
     *            表单数据
     * @param bpmnCodeByRiver
     *            流程设计图cellId
     * @return 预计算结果
     */
    @Override
    public Map<String, Object> getNextPreComputorRecordItem(Long procInstId, Long processDefinitionId,
                                                            DynamicObject dynamicObject, String bpmnCodeByRiver) {
        // Next and after records come from two commands built with the same four inputs. Later
        // overloads add a DecisionOption and an info map.
        return commandExecutor.execute(new GetNextPreComputorRecordCmd(procInstId, processDefinitionId,
            dynamicObject, bpmnCodeByRiver));
    }

    /**
     * 获取预计算记录
     * 
     * @param processInstanceId
     *            流程实例id
     * @param processDefinitionId
     *            流程定义id
     * @param dynamicObject
     *            表单数据
     * @param bpmnCodeByRiver
     *            流程设计图cellId
     * @return 预计算结果
     */
    @Override
    public Map<String, Object> getAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
                                                             DynamicObject dynamicObject, String bpmnCodeByRiver) {
        return commandExecutor.execute(new GetAfterPreComputorRecordCmd(processInstanceId, processDefinitionId,
            dynamicObject, bpmnCodeByRiver));
    }

    /**
     * 获取后续预计算
     * @param processInstanceId
     * @param processDefinitionId
     * @param dynamicObject
     * @param bpmnCodeByRiver
     * @param decisionOption
     * @return
     */
    @Override
    public Map<String, Object> getAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
                                                             DynamicObject dynamicObject, String bpmnCodeByRiver, DecisionOption decisionOption) {
        // The DecisionOption is passed as the fifth command argument, after the four inputs shared
        // with the shorter overload.
        return commandExecutor.execute(new GetAfterPreComputorRecordCmd(processInstanceId, processDefinitionId,
                dynamicObject, bpmnCodeByRiver, decisionOption));
    }

    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        return commandExecutor.execute(new GetApprovalDecisionOptionsCmd(taskId));
    }

    @Override
    public ParticipantScope getNodeParticipant(final String processInstanceId, String opvalue,
            final String flowElement, final Long processDefinitionId, final Long processInstUserId, final Long eventSource,
            final DynamicObject dynamicObject) {
        // processInstanceId and flowElement are Strings here, while most methods take Long
        // instance ids; they go to GetNodeParticipantCmd unchanged.
        return commandExecutor.execute(new GetNodeParticipantCmd(processInstanceId, opvalue, flowElement, processDefinitionId,
                processInstUserId, eventSource, dynamicObject));
    }

    /**
     * 完整的驳回选项api
     * @param taskId
     * @param decisionOptionNumber 决策项编码
     * @return
     */
    @Override
    public List<WFRejectNodesModel> getRejectNode(final Long taskId, final String decisionOptionNumber) {
        // Returns the reject-node models that GetRejectNodeCmd computes for the task and the
        // decision option number.
        return commandExecutor
                .execute(new GetRejectNodeCmd(taskId, decisionOptionNumber));
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businesskey) {
        // Returns approval record groups that include coordination entries, built from the
        // business key alone.
        return commandExecutor.execute(new ApprovalRecordInclCoordinateCmd(businesskey));
    }

    /**
     * 根据任务ID，工作流用户ID，身份类型获取参与者
     *
     * @param taskId
     * @param userId
     * @param type
     * @param selectProperties
     * @return
     */
    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
                                                                              String selectProperties) {
        return commandExecutor
            .execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, type, selectProperties));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String taskCoordinateDescriptionRichText,
                                    Map<String, Object> taskCoordinateAttachmentInfos) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion,
                taskCoordinateDescriptionRichText, taskCoordinateAttachmentInfos));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> taskCoordinateAttachmentInfos, Long userId) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion,
                taskCoordinateAttachmentInfos, userId));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String taskCoordinateDescriptionRichText, Map<String, Object> taskCoordinateAttachmentInfos, String signatureInfo) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion,
                taskCoordinateDescriptionRichText, taskCoordinateAttachmentInfos, signatureInfo));
    }

    @Override
    public List<Long> getAutoCoorinateUsers(Long cooinateTaskId) {
        // longValue() unboxes the id, so a null cooinateTaskId throws NullPointerException before
        // the command is built.
        return commandExecutor.execute(new GetAutoCoorinateUsersBytaskIdCmd(cooinateTaskId.longValue()));
    }

    /**
     * 根据任务ID获取页面变量，页面变量KEY为变量名，值为变量值
     * 
     * @param taskId
     *            任务ID
     * @return 页面变量
     */
    @Override
    public Map<String, Object> getPageVariables(Long taskId) {
        // Returns the page variables of the task as a name-to-value map built by
        // GetPageVariablesByTaskIdCmd.
        return commandExecutor.execute(new GetPageVariablesByTaskIdCmd(taskId));
    }

    /**
     * 获取允许在审核时编辑的字段
     * 
     * @param taskId
     *            任务ID
     * @param operationKey
     *            操作标识
     * @return 字段信息
     */
    @Override
    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String operationKey) {
        return commandExecutor.execute(new GetAuditAllowModifiedFieldsCmd(taskId, operationKey));
    }

    /**
     * 获取审批界面下登记单据字段验证属性配置信息
     *
     * @param taskId
     *            任务ID
     * @param operationKey
     *            操作标识
     * @return 字段信息
     */
    @Override
    public Map<String, Map<String, String>> getAuditBillPageAttributeConfigs(Long taskId, String operationKey) {
        return commandExecutor.execute(new GetAuditBillPageAttributeConfigsCmd(taskId, operationKey));
    }

    @Override
    public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String operationKey) {
        return commandExecutor.execute(new GetBillPageAttributeConfigCmd(taskId, operationKey));
    }

    @Override
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String client) {
        // client is forwarded with the task id, and the nested map comes straight from
        // GetNextUseableUserAndScopeCmd.
        return commandExecutor.execute(new GetNextUseableUserAndScopeCmd(taskId, client));
    }

    @Override
    public void assignNextParticipant(Long taskId, Map<String, List<String>> info) {
        // The participant info map, with lists of Strings per key, goes to
        // AssignNextParticipantCmd with the task id.
        this.commandExecutor.execute(new AssignNextParticipantCmd(taskId, info));
    }

    /**
     * 获取BPMN执行日志信息
     * 
     * @param processInstanceId
     * 
     * @param nodeId
     *            节点id
     * 
     * @return 参与者执行信息
     */
    public List<ExeConversionEntity> getExeConversionRecords(Long processInstanceId, String nodeId) {
        // Returns the conversion entities that GetBpmnExectionLogCmd reads for the instance and
        // node.
        return commandExecutor.execute(new GetBpmnExectionLogCmd(processInstanceId, nodeId));
    }

    /**
     * 关闭任务
     * @param taskIds 任务id
     */
    public void closeTasks(List<Long> taskIds) {
        this.commandExecutor.execute(new CloseTasksCmd(taskIds));
    }

    /**
     * 获取跨单据共审发起人提交的单据执行信息
     * @param processInstanceId
     * @return
     */
    @Override
    public List<ExecutionEntity> getBillExecutionInBizFlow(Long processInstanceId) {
        return commandExecutor.execute(new GetBillExecutionInBizFlowCmd(processInstanceId));
    }
    
    /**
     * 根据任务id和人员id，获取人员名称格式
     * 
     * @param taskId
     * @param userIdList
     * @return
     */
    @Override
    public Map<Long, ILocaleString> getNameFormatByTaskIdAndUserId(Long taskId, List<Long> userIdList){
        // Returns display names for the listed users, keyed by user id, as resolved for the task.
        return commandExecutor.execute(new GetNameFormatByTaskIdAndUserIdCmd(taskId, userIdList));
    }
    
    /**
     * 判断任务中心规则情况(存在返回 true 不存在返回false)
     * @param filters
     *          查询条件
     * @return
     */
    @Override
    public Boolean existTaskCenterRuleEntity(QFilter[] filters) {
        return commandExecutor.execute(new ExistTaskCenterRuleEntityCmd(filters));
    }

    /**
     * 创建自定义任务接口
     * 
     * @param task
     * @return
     */
    @Override
    public Map<String, Object> createTask(TaskEntityInfo task) {
        return commandExecutor.execute(new CreateCustomTaskCmd(task));
    }

    /**
     * 批量完成自定义任务接口
     * @param taskIds  任务集合
     * @param currentUserId    当前办理者编号
     * @param message  审批意见
     * @param verify    是否校验
     * @param variables
     * @return
     */
    @Override
    public String batchCompleteCustomTask(List<Long> taskIds, Long currentUserId, ILocaleString message,
                                          boolean verify, Map<String, Object> variables) {
        // verify and variables go to BatchComplateCustomTasksCmd with the task ids, operator and
        // message, and the String it returns is handed back.
        return commandExecutor.execute(new BatchComplateCustomTasksCmd(taskIds, currentUserId, message, verify, variables));
    }
    
    /**
     * 批量删除自定义任务的接口
     * 
     * @param taskIds
     * @return
     */
    @Override
    public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
        return commandExecutor.execute(new BatchDeleteTasksCmd(taskIds));
    }

    /**
     * 获取自定义任务目标单标识
     *
     * @param taskId  自定义任务ID
     * @return
     */
    @Override
    public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId) {
        return commandExecutor.execute(new GetTargetEntityNumberByTasdkIdCmd(taskId));
    }
    
    /**
     * 用于获取自定义任务或普通任务的转换参数：ConvertOpParameter，该实例提供了转换所必须的信息
     * @param taskId  任务ID
     * @param billPageId  页面ID
     * @return
     */
    @Override
    public ConvertOpParameter buildDrawOpParameter(Long taskId, String billPageId) {
        return commandExecutor.execute(new GetBillDrawOpParameter(taskId, billPageId));
    }

    /**
     * 根据单据标识查找单据主题模型
     * @param entityNumber
     * @return
     */
    public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new FindBillSubjectByEntityNumberCmd(entityNumber));
    }

    @Override
    public void rejectToInnerNode(Long taskId, Long currentUserId, String option, String desc, List<String> stepNodeids,
                                  boolean useSequenceFlow, Map<String, Object> info) {
        // Passes the step node ids and the useSequenceFlow flag along with option, desc and info
        // to one reject command.
        commandExecutor.execute(new TaskRejectToInnerNodeCmd(taskId, currentUserId, option, desc, stepNodeids, useSequenceFlow, info));
    }

    @Override
    public List<Map<String, Object>> getRejectInnerNodes(Long taskId, String businessKey) {
        return commandExecutor.execute(new TaskGetRejectInnerNodesCmd(taskId, businessKey));
    }

    /**
     * 批量获取历史任务
     * @param historicTaskIds
     * @return
     */
    @Override
    public List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> historicTaskIds) {
        return commandExecutor.execute(new GetHistoricTasksCmd(historicTaskIds));
    }

    @Override
    public List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskIds) {
        return commandExecutor.execute(new GetParticipantInfoByTaskIdsCmd(taskIds));
    }

    @Override
    public List<CommentEntity> getTaskCommentsBetweenTime(Date startTime, Date endTime,
                                                          String orderby, int rows, Boolean usePreScheme) {
        return commandExecutor.execute(new GetTaskCommentsByTimeAndCreateDateCmd(startTime, endTime, orderby, rows, usePreScheme));
    }

    @Override
    public List<CommentEntity> getCoordinateComments(Date startTime, Date endTime, String orderby, int rows, boolean needCoordiante) {
        return commandExecutor.execute(new GetCoordinateCommentsCmd(startTime, endTime, orderby, rows, needCoordiante));
    }

    @Override
    public List<CommentEntity> getTaskCommentsByDisplay(Date startTime, Date endTime, String orderBy, int rows, boolean forDetailIsNotNull) {
        return commandExecutor.execute(new GetTaskCommentsByDisplayCmd(startTime, endTime, orderBy, rows, forDetailIsNotNull));
    }

    @Override
    public void updateHicommentsData(List<CommentEntity> commentEntities, int batchSize) {
        commandExecutor.execute(new UpdateHicommentsData(commentEntities, batchSize));
    }

    @Override
    public void repairTaskBusinessField(String businessKey) {
        commandExecutor.execute(new RepairTaskBusinessFieldCmd(businessKey));
    }

    @Override
    public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String beforeOprationNumber) {
        return commandExecutor.execute(new GetTasksByIdsBatchCmd(taskIds, beforeOprationNumber));
    }

    @Override
    public Boolean isAllTasksAllowTransfer(List<Long> taskIds, List<TaskInfo> taskInfos) {
        // Passes preloaded TaskInfo objects alongside the ids to the same command the one-argument
        // form uses.
        return commandExecutor.execute(new AllTasksAllowTransferCmd(taskIds, taskInfos));
    }

    @Override
    public Boolean isAllTasksAllowCirculate(List<Long> taskIds, List<TaskInfo> taskInfos) {
        return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds, taskInfos));
    }

    @Override
    public List<Map<String, Object>> getNextMandatoryNodes(Long taskId) {
        return commandExecutor.execute(new GetNextMandatoryNodesCmd(taskId));
    }

    /**
     * 获取流程的附件信息
     * 
     * @param entityNumber
     * @param businessKey
     * @return
     */
    @Override
    public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber, String businessKey) {
        return this.commandExecutor.execute(new GetProcessAttachmentsInfoCmd(entityNumber, businessKey));
    }

    /**
     * 获取代办 (零代码专属)
     */
    public DynamicObjectCollection getNoCodeFlowTasksDataForApi(int start, int limit, String uid, String fiterSql,
                                                                String showType, List<Object> pms, String orderBy) {
        // Builds the same GetTasksForApiCmd with the same arguments as getTasksDataForApi.
        return commandExecutor.execute(new GetTasksForApiCmd(start, limit, uid, fiterSql, showType, pms, orderBy));
    }

    /**
     * 根据业务主键 获取流程的表头审批记录 (零代码专属)
     */
    @Override
    public DynamicObjectCollection  getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey, String entityNumber) {
        return commandExecutor.execute(new NoCodeFlowApprovalRecords(businessKey, entityNumber));
    }

    @Override
    public DynamicObjectCollection getNoCodeFlowProcessInstanceInfoByProcessCode(int start, int size, String bizFlowNumber) {
        return commandExecutor.execute(new NoCodeFlowGetProcessInstanceInfo(start, size, bizFlowNumber));
    }

    @Override
    public long getNoCodeFlowProcessInstanceCountByProcessCode(String bizFlowNumber) {
        // longValue() unboxes the instance count for the process code.
        return commandExecutor.execute(new NoCodeFlowGetProcessInstanceCount(bizFlowNumber)).longValue();
    }

    /**
     * 移动端，流程助手，获取代办 已办 我的申请的数量 (零代码专属)
     */
    @Override
    public Map<String, Integer> getNoCodeFlowTaskCount(String currentUid) {
        try {
            // An unconfigured engine gives Collections.emptyMap(), which is immutable; any other
            // KDException is rethrown.
            return commandExecutor.execute(new NoCodeTaskCountByTypeCmd(currentUid));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyMap();
            } else {
                throw e;
            }
        }
    }

    /**
     * 根据流程实例id进行撤回
     *
     * @param instanceId
     */
    @Override
    public void withdrawByProcessInstanceId(Long instanceId) {
        // Always uses UpgradeWithdrawTaskCmd, whatever userOldWithdraw says. instanceId goes in
        // the first slot, where withdrawTask puts the execution id, and null goes in the second.
        commandExecutor.execute(new UpgradeWithdrawTaskCmd(instanceId, null));
    }

    /**
     * 设置单据类型标题
     *
     * @param entityNumber
     * @param billSubjectName
     * @param billSubjectMobName
     */
    @Override
    public void setNoCodeFlowBillSubject(String entityNumber, ILocaleString billSubjectName, ILocaleString billSubjectMobName) {
        commandExecutor.execute(new NoCodeFlowSaveBillSubjectModelCmd(entityNumber, billSubjectName, billSubjectMobName));
    }

    /**
     * 根据流程实例id,查询是否能够进行撤回
     *
     * @param processInstanceId
     * @return
     */
    @Override
    public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(new CanWithdrawTaskByProcessInstanceIdCmd(processInstanceId));
    }

    /**
     * 根据流程实例ID、节点ID、用户ID查询代办任务ID
     * 
     * @param processInstanceId
     *            流程实例ID
     * @param activityId
     *            节点ID
     * @param userId
     *            用户ID
     * @return 任务ID
     */
    @Override
    public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId,
                                                                   Long userId) {
        return commandExecutor
            .execute(new GetTaskIdByProcessInstanceIdAndActivityIdAndUserId(processInstanceId, activityId, userId));
    }


    /**
     * 挂起、激活任务
     * @param taskIds
     * @param currentUserId
     * @param message
     * @param isSuspendTask
     * @return
     */
    @Override
    public Map<String,Object> suspendTaskById(List<Long> taskIds,  Long currentUserId, ILocaleString message, boolean isSuspendTask){
        return commandExecutor.execute(new SuspendTaskCmd(taskIds, currentUserId, message, isSuspendTask));
    }
    
    /**
     * 查询任务是否存在
     * @param taskId
     * @return
     */
    @Override
    public boolean getTaskExistStatus(Long taskId){
        // Runs an inline command. A null id gives false; otherwise the runtime task store is
        // checked first, and the historic store only when the task is not running. Example: a
        // finished task absent at runtime but present in history gives true.
        return (boolean) commandExecutor.execute((commandContext) ->{
            if (taskId == null) {
                return false;
            }
            boolean runtimeTaskExists = commandContext.getTaskEntityManager().exist(taskId);
            if (runtimeTaskExists){
                return true;
            }
            return commandContext.getHistoricTaskInstanceEntityManager().exist(taskId);
        });

    }

    /**
     * 退回 - 获取可退回节点
     * @param taskId
     *
     * @return
     */
    @Override
    public List<WFFlowNode> getRejectedPreNode(Long taskId) {
        return commandExecutor.execute(new GetRejectedPreNodeCmd(taskId));
    }

    /**
     * 根据任务id,查询审核点实例结果集合
     * @param taskId
     * @return
     */
    @Override
    public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId){
        try {
            // Same engine-not-configured guard as the process assistant queries, returning an
            // immutable empty list.
            return commandExecutor.execute(new GetAuditPointResultsByTaskCmd(taskId));
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                return Collections.emptyList();
            } else {
                throw e;
            }
        }

    }

    /**
     * 获取消息中心数据
     * @param queryType     查询类型
     * @param messageCenterParams   查询条件
     * @return
     */
    @Override
    public Map<String, Object> getMessageCenterDatas(String queryType, MessageCenterParams messageCenterParams){
        // Chooses the single-table query when the WfConfigurationUtil flag matching the query type
        // is true. toHandle and delegateToHandle need the participant flag, the two transfer types
        // the handle-log flag, and handled and delegateHandled the history-comment flag. toApply
        // and applyed always use it. Because && binds tighter than ||, each flag guards only its
        // own pair. Example: handled with its flag false uses the multiple-table command.
        if (("toHandle".equals(queryType) || "delegateToHandle".equals(queryType))
                && WfConfigurationUtil.isUpdateTaskToParticipantComplete() || (
                ("transferToHandle".equals(queryType) || "transferHandled".equals(queryType) )
                        && WfConfigurationUtil.isUpdateTaskHandleLogComplete()
        ) || (("handled".equals(queryType) || "delegateHandled".equals(queryType)) && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()
        ) || ("toApply".equals(queryType) || "applyed".equals(queryType))
        ){
            return commandExecutor.execute(new GetProcessDataListBySingleTableCmd(queryType, messageCenterParams));
        }else {
            return commandExecutor.execute(new GetProcessDataListByMultipleTablesCmd(queryType, messageCenterParams));
        }
    }

    /**
     * 获取消息中心总数
     * @param queryType
     * @param messageCenterParams
     * @return
     */
    @Override
    public Long getMessageCenterDataCount(String queryType, MessageCenterParams messageCenterParams){
        // Same rule as getMessageCenterDatas, so list and count use the same table strategy. The
        // count commands take messageCenterParams before queryType.
        if (("toHandle".equals(queryType) || "delegateToHandle".equals(queryType))
                && WfConfigurationUtil.isUpdateTaskToParticipantComplete() || (
                ("transferToHandle".equals(queryType) || "transferHandled".equals(queryType) )
                        && WfConfigurationUtil.isUpdateTaskHandleLogComplete())
                || (("handled".equals(queryType) || "delegateHandled".equals(queryType)) && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()
        ) || ("toApply".equals(queryType) || "applyed".equals(queryType))
        ){
            return commandExecutor.execute(new GetProcessDataCountBySingleTableCmd(messageCenterParams, queryType));
        }else {
            return commandExecutor.execute(new GetProcessDataCountByMultipleTablesCmd(messageCenterParams,queryType));
        }
    }

    /**
     * 获取任务参与者
     * @param createTimeStart
     * @param createTimeEnd
     * @param orderby
     * @param rows
     * @return
     */
    @Override
    public List<IdentityLinkEntity> getTaskIdentityLinkEntityBetweenTime(Date createTimeStart, Date createTimeEnd, String orderby, int rows) {
        // Returns participant entities created within the time range, ordered and limited to rows
        // by the command.
        return commandExecutor.execute(new GetTaskIdentityLinkEntityBetweenTimeCmd(createTimeStart, createTimeEnd, orderby, rows));
    }

    /**
     * 任务参与者更新
     * @param taskIdentityLinkEntities
     * @param batchSize
     * @param businessField2Key2Index
     * @param processId2BusinessFieldValue
     */
    @Override
    public void updateIdentityLinkEntityData(List<IdentityLinkEntity> taskIdentityLinkEntities, int batchSize, Map<String, String> businessField2Key2Index, Map<Long, List<Object>> processId2BusinessFieldValue) {
        // Passes the entities, batch size and both mapping tables to
        // BatchUpdateIdentityLinkDataCmd in one call.
        commandExecutor.execute(new BatchUpdateIdentityLinkDataCmd(taskIdentityLinkEntities, batchSize, businessField2Key2Index, processId2BusinessFieldValue));
    }

    /**
     * 获取任务办理记录误差范围修复
     * @param createTimeStart
     * @param createTimeEnd
     * @param orderby
     * @param rows
     * @return
     */
    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogBetweenTime(Date createTimeStart, Date createTimeEnd, String orderby, int rows) {
        // Returns handle-log entities created within the time range, ordered and limited to rows.
        return commandExecutor.execute(new GetTaskHandleLogBetweentTimeCmd(createTimeStart, createTimeEnd, orderby, rows));
    }

    /**
     * 更新任务办理记录的业务字段信息误差范围修复
     * @param taskHandleLogEntities
     * @param batchSize
     */
    @Override
    public void updateTaskHandleLogEntityData(List<TaskHandleLogEntity> taskHandleLogEntities, int batchSize) {
        commandExecutor.execute(new BatchUpdateTaskHandleLogDataCmd(taskHandleLogEntities, batchSize));
    }


    /**
     * 流程助手获取
     * @param dataEntityQueryParams
     * @return
     */
    public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams dataEntityQueryParams){
        return commandExecutor.execute(new GetProcessAssistantDataListCmd(dataEntityQueryParams));
    }

    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByProcInstIds(List<Long> procInstIdList, String fromId) {
        // An inline command asks the historic identity link manager for participants of the given
        // instances, with the string "userId" as its second argument.
        return commandExecutor.execute((commandcontext) -> {
            return commandcontext.getHistoricIdentityLinkEntityManager().findByProcInstIds(procInstIdList, "userId");
        });
    }

    @Override
    public List<OperationLogEntity> findCirculationOperationLog(Long businessKey, String fromUserId) {
        return commandExecutor.execute((commandcontext) -> {
            // An inline command passes the business key and the from-user id to the operation log
            // manager's circulation lookup.
            return commandcontext.getOperationLogEntityManager().findCirculationOperationLog(businessKey, fromUserId);
        });
    }

    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, String type, Long taskId, String toTaskDefKey) {
        // The argument order changes here: toTaskDefKey goes first, then businessKey, taskId and
        // type.
        return commandExecutor.execute((commandcontext) -> {
            return commandcontext.getOperationLogEntityManager().findOperationLogByBusinessKeyAndType(toTaskDefKey, businessKey, taskId, type);
        });
    }

    @Override
    public List<OperationLogEntity> findOperationLogByProcInstId(Long procInstId, String type, String created) {
        // An inline command returns the operation log manager's result for the instance, type and
        // created value as given.
        return commandExecutor.execute((commandcontext) -> {
            return commandcontext.getOperationLogEntityManager().findOperationLogByProcInstId(procInstId, type, created);
        });
    }

    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String type, String deliverUserId) {
        return commandExecutor.execute((commandcontext) -> {
            return commandcontext.getOperationLogEntityManager().findOperationLogByBusinessKey(businessKey, type, deliverUserId);
        });
    }

    /**
     * 获取地址簿和预计算
     * @param operation
     * @param entityNumber
     * @param businessKey
     * @return
     */
    @Override
    public List<Map<String, Object>> getAddressAndPreCompute(String operation, String entityNumber, String businessKey){
        // Uses the three-String constructor of GetPrecomputatorWithHistoryCmd: operation, entity
        // number and business key.
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(operation, entityNumber, businessKey));
    }

    /**
     * 根据流程实例id获取流程视窗的
     * @param intProcInstId
     * @return
     */
    @Override
    public List<Map<String, Object>> getProcessWindowRecords(Long intProcInstId){
        // Long constructor of the same command, taking a process instance id instead of a business
        // key.
        return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(intProcInstId));
    }


    /**
     * 获取云之家会话参数
     * @param processInstanceId
     * @return
     */
    @Override
    public Map<String, Object> getParameterForYzjChatCmd(Long processInstanceId){
        return commandExecutor.execute(new GetParameterForYzjChatCmd(processInstanceId));
    }

    /**
     * 新增发起人已完成的云之家子任务
     * @param param
     */
    @Override
    public void addOneYunzhijiaCompletedChildTask(AddYunzhijiaTaskParam param){
        commandExecutor.execute(new AddOneYunzhijiaCompletedChildTaskCmd(param));
    }

    /**
     * 新增流程涉及人员
     * @param processInstanceId   流程实例ID
     * @param userIds   人员列表
     */
    @Override
    public void addProcessRelationPerson(Long processInstanceId, List<Long> userIds){
        commandExecutor.execute(new AddProcessRelationPersonCmd(processInstanceId, userIds));
    }

    /**
     * 获取驳回到父流程的下个节点
     * @param superExecutionId 父实例执行id
     * @param decisionScene
     * @param variables
     * @return
     */
    @Override
    public List<Map<String,Object>> getNextNodeWhenRejectToParent(Long superExecutionId, String decisionScene, Map<String,Object> variables){
        return commandExecutor.execute(new GetNextNodeWhenRejectToParentProcessByApiCmd(superExecutionId, decisionScene, variables));
    }

    @Override
    public String canWithdrawValidate(String businessKey, boolean isBatch) {
        return commandExecutor.execute(new CrossTenantCanWithdrawValidateCmd(businessKey, isBatch));
    }

    /**
     * 跨单据发起的子流程是否都放弃或完成
     *
     * @param billno
     * @param superExecutionId    父实例执行id
     * @return
     */
    @Override
    public Boolean isSubprocessFinished(String billno, Long superExecutionId) {
        // result starts as false but is always replaced by the command's result, which may be
        // null.
        Boolean result = false;
        result = commandExecutor.execute(new IsSubprocessFinished(billno, superExecutionId));
        return result;
    }

    @Override
    public Map<String, Object> getMobAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
                                                                DynamicObject dynamicObject, String bpmnCodeByRiver, DecisionOption decisionOption, Map<String, Object>info) {
        // The mobile variants build the same commands with the same arguments as the non-mobile
        // overloads that take an info map, just below.
        return commandExecutor.execute(new GetAfterPreComputorRecordCmd(processInstanceId, processDefinitionId,
                dynamicObject, bpmnCodeByRiver, decisionOption, info));
    }

    @Override
    public Map<String, Object> getMobNextPreComputorRecordItem(Long processInstUserId, Long processDefinitionId,
                                                               DynamicObject bill, String nodeId, Map<String, Object>info) {
        return commandExecutor.execute(new GetNextPreComputorRecordCmd(processInstUserId, processDefinitionId,
                bill, nodeId, info));
    }

    @Override
    public Map<String, Object> getAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
                                                             DynamicObject dynamicObject, String bpmnCodeByRiver, DecisionOption decisionOption, Map<String, Object> info) {
        return commandExecutor.execute(new GetAfterPreComputorRecordCmd(processInstanceId, processDefinitionId,
                dynamicObject, bpmnCodeByRiver, decisionOption, info));
    }

    @Override
    public Map<String, Object> getNextPreComputorRecordItem(Long processInstUserId, Long processDefinitionId,
                                                            DynamicObject bill, String nodeId, Map<String, Object> info) {
        return commandExecutor.execute(new GetNextPreComputorRecordCmd(processInstUserId, processDefinitionId,
                bill, nodeId, info));
    }

    @Override
    public boolean canAddSign(Long taskId) {

        // A null or zero id gives false at once. The null test comes first because taskId == 0
        // unboxes taskId.
        if (taskId == null || taskId == 0) {
            return false;
        }

        // Looks the task up by id through the filter-only findTasksByFilter. If that returns
        // nothing, the answer is false.
        List<TaskEntity> taskEntities = findTasksByFilter(new QFilter[] {new QFilter("id", "=", taskId)});

        if (taskEntities == null || taskEntities.isEmpty()) {
            return false;
        }

        TaskEntity taskEntity = taskEntities.get(0);

        Long processInstanceId = taskEntity.getProcessInstanceId();
        Long processDefinitionId = taskEntity.getProcessDefinitionId();

        // The model is looked up with both the definition id and the instance id of the task. A
        // null model gives false.
        BpmnModel bpmnModel =
                commandExecutor.execute(new GetBpmnModelCmd(processDefinitionId, processInstanceId));

        if (bpmnModel == null) {
            return false;
        }

        // Finds the node by the task definition key. Only an audit-task node can allow add-sign,
        // and then the answer is its countersigned setting; any other node type, or a missing
        // node, gives false.
        FlowElement flowElement = bpmnModel.getFlowElement(taskEntity.getTaskDefinitionKey());

        if (flowElement != null && BpmnModelUtil.instanceofAuditTask(flowElement.getType())) {
            return ((AuditTask)flowElement).isCountersigned();
        }

        return false;

    }

}
