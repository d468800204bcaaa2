/*
 * Builds the approval-record items shown for two special node kinds: a call activity that starts a
 * sub-process, and an RPA task. Each enum constant supplies its own factory methods. For a node
 * that is still open, createCurrentApprovalRecord fills an ApprovalRecordItem from a historic
 * activity instance. For a finished step, createHistoryApprovalRecord fills one from a saved
 * comment, while the Row-based overload returns null. Times are shown in the user's zone, and the
 * call-activity path hands off to a cross-tenant handler when a third-party data-source record
 * links the node to another tenant.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.impl.util.TrdDataSourceProcessUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 特殊审批记录 类型定义
 */

public enum UnusualApprovalRecord implements UnusualApprovalRecordInterface {

    /**
     * Records for call activities use the sub-process instance id as their group, so the parent
     * node and its sub-process entries share one key.
     */
    CallActivity("CallActivity"){
		/**
		 * 根据历史节点生成审批记录，向前端返回内容
		 */
		@Override
		public ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity) {
			// Taken from the thread-bound context; it is only used on the same-tenant branch, to
			// look up the history and runtime records of the sub-process.
			CommandContext commandContext = Context.getCommandContext();
			ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
			approvalRecordItem.setActivityId(historicActivityInstanceEntity.getActivityId());
			approvalRecordItem.setProcDefId(String.valueOf(historicActivityInstanceEntity.getProcessDefinitionId()));
			// With a null create date all three time fields stay unset; otherwise one user-zone
			// date gives the display string, the epoch millis and a short label such as 03/07
			// 14:05.
			Date time = historicActivityInstanceEntity.getCreateDate();
			if (time != null) {
				approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
				Date userZoneDate = WfUtils.getUserZoneDate(time);
				approvalRecordItem.setFormatTime(userZoneDate.getTime());
				approvalRecordItem.setFormatStrTime(new SimpleDateFormat("MM/dd HH:mm").format(userZoneDate));
			}
			// Default result; it is kept while the sub-process runs unsuspended or has no id yet,
			// and is overwritten for a suspended or ended sub-process.
			approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName1());
			// 获取加签的加签消息内容
			String activityId=historicActivityInstanceEntity.getActivityId();
			// Reads the add-sign message configured on this node in the parent process model, in
			// the current request language.
			approvalRecordItem.setAddSignMsg(getAddSignMsg(historicActivityInstanceEntity.getProcessInstanceId(),activityId));
			approvalRecordItem.setNodeType(activityId);

			// Empty when no sub-process instance is recorded; then the branch below fills no
			// sub-process fields and the item keeps its defaults.
			Long subProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();

			approvalRecordItem.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue() + " ");
			approvalRecordItem.setHandleState("willApproval");
			approvalRecordItem.setCallActivity(true);

			// 转账户处理(跨租户子流程转账户模式)
			HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil
					.getTrdDataSourceProcessInfoByCallExecutionId(historicActivityInstanceEntity.getExecutionId(),
							"parent");
			// A linked third-party source means cross-tenant mode: the handler chosen by source
			// type returns the item to use, so the result is reassigned rather than changed in
			// place.
			if (trdSource != null) {
				approvalRecordItem = CrossTenantInformationHelper
						.getCrossTenantViewFlowChartHandler(null, trdSource.getSourceType())
						.getCurrentCrossApprovalRecord(historicActivityInstanceEntity, approvalRecordItem, trdSource);
			} else {
				if (WfUtils.isNotEmpty(subProcessInstanceId)) {
					HistoricProcessInstanceEntityManager hisProcessInstanceMgr = commandContext
							.getHistoricProcessInstanceEntityManager();
					// A sub-process id with no history row yields null instead of a record.
					if (!hisProcessInstanceMgr.exist(subProcessInstanceId)) {
						// 子流程实例被删除
						return null;
					}
					BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModelByProcInstId(subProcessInstanceId);
					approvalRecordItem.setMessage(bpmn.getMainProcess().getName());
					approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));

					// 如果子流程实例结束,那该流程实例就是"已审核"状态，否则为"待审核"状态
					ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
							.findById(subProcessInstanceId);
					// A live execution means the sub-process has not ended; suspension state "2"
					// maps to the suspended label, otherwise the decision type is set to wait. No
					// execution means it ended, so the approved label is used.
					if (executionEntity != null) {
						// 判断子流程实例是否已被挂起
						if ("2".equals(executionEntity.getSuspensionState())) {
							approvalRecordItem.setResult(getState("suspended"));
						} else {
							approvalRecordItem.setDecisionType("wait");
						}
					} else {
						approvalRecordItem.setResult(getState("approved"));
					}
					approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
				}
			}
			return approvalRecordItem;
		}

		// Always null for call activities; history records come from the CommentEntity overload.
		@Override
		@Deprecated
		public ApprovalRecordItem createHistoryApprovalRecord(Row hiActInst,Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
			// 子流程回显使用createHistoryApprovalRecord(CommentEntity)
			return null;
		}

		/**
		 * 最新审批记录
		 */
		@Override
		public ApprovalRecordItem createHistoryApprovalRecord(CommentEntity comment,
				Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
			// A missing sub-process id becomes 0L before toString, so the guard below only needs
			// to test for "0".
			Optional<CommentEntity> commentGetter = Optional.of(comment);

			String subProcessInstanceId = commentGetter
					.map(CommentEntity::getSubProcessInstanceId)
					.orElseGet(()->0L).toString();

			// Example: a comment with no sub-process id gives "0" and returns null, so no record
			// is built.
			if (!WfUtils.isNotEmpty(subProcessInstanceId) || "0".equals(subProcessInstanceId)) {
				return null;
			}
			ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
			// Looks for a cross-tenant source matching this parent process instance and
			// sub-process id.
			HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil
					.getSubTrdDataSourceBySubProcInstId(comment.getProcessInstanceId(), Long.valueOf(subProcessInstanceId));
			if (trdSource != null) {
				// 设置二开业务那边的转账户信息,判断是否有子流程信息
				boolean hasPermission = CrossTenantInformationHelper
						.getCrossTenantViewFlowChartHandler(null, trdSource.getSourceType())
						.putHistoricSubCrossTenantInfo(approvalRecordItem, trdSource);
				// The handler's boolean decides visibility; false returns null instead of a
				// record.
				if (!hasPermission) {
					return null;
				}
				// Stores the call execution id of the cross-tenant source for later lookups of the
				// sub-process.
				approvalRecordItem.setSubCrossTenantInfo(String.valueOf(trdSource.getCallExecutionId()));
			} else {
				HistoricProcessInstanceEntityManager hisProcessInstanceMgr = Context.getCommandContext()
						.getHistoricProcessInstanceEntityManager();
				// Sub-process ids with no history row in this data source return null.
				boolean currentDataSourceHasSub = hisProcessInstanceMgr.exist(Long.valueOf(subProcessInstanceId));
				if (!currentDataSourceHasSub) {
					return null;
				}

				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(Long.valueOf(subProcessInstanceId));
				approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
				approvalRecordItem.setProcInstId(subProcessInstanceId);
			}
			approvalRecordItem.setCallActivity(true);
			approvalRecordItem.setActivityName(comment.getActivityName());
			approvalRecordItem.setGroup(subProcessInstanceId);

			String activityId=comment.getActivityId();
			// A missing process instance id falls back to 0L before the model lookup.
			String addSignMsg=getAddSignMsg(commentGetter.map(Comment::getProcessInstanceId).orElseGet(()->0L),activityId);
			approvalRecordItem.setAddSignMsg(addSignMsg);
			approvalRecordItem.setNodeType(activityId);
			approvalRecordItem.setActivityId(activityId);
			// An absent formatter becomes an empty LocaleString, so toString has an object to work
			// on.
			approvalRecordItem.setUserNameFormat((commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new)).toString());

			// A comment time marks the sub-process step as done: the result and decision type
			// become approved. Without a time only the default state name is set.
			Date time = comment.getTime();
			if (time != null) {
				approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
				Date userZoneDate = WfUtils.getUserZoneDate(time);
				approvalRecordItem.setFormatTime(userZoneDate.getTime());
				approvalRecordItem.setFormatStrTime(new SimpleDateFormat("MM/dd HH:mm").format(userZoneDate));
				approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName2());
				approvalRecordItem.setDecisionType("approve");
			} else {
				approvalRecordItem.setResult(WFMultiLangConstants.getDefaultStateName());
			}
			return approvalRecordItem;
		}
		
		/**
		 * 获取调用活动节点配置的加签消息内容
		 */
		private String getAddSignMsg(Long procInstId,String activityId) {
			// Casts the element found by activity id to CallActivity, so the id must name a call
			// activity in that model. When no messages are configured it returns an empty string;
			// otherwise it returns the entry keyed by the request language.
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
			CallActivity task = (CallActivity) bpmnModel.getFlowElement(activityId);
			return task.getAddSignMsg()!=null && !task.getAddSignMsg().isEmpty() ? task.getAddSignMsg().get(RequestContext.get().getLang().toString()):"";
		}
		
		
	},
    
    /**
     * RPA records always carry the RPA avatar, and their message comes from the RPA helper rather
     * than from a user.
     */
    RPATask("RPATask"){

		/**
		 * 根据历史节点生成审批记录，用于前端返回展示
		 */
		@Override
		public ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity) {
			ApprovalRecordItem item = new ApprovalRecordItem();
			// The historic activity id serves as the group, so each RPA run forms its own group.
			item.setGroup(String.valueOf(historicActivityInstanceEntity.getId()));

			item.setActivityId(historicActivityInstanceEntity.getActivityId());
			item.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue());
			item.setProcDefId(String.valueOf(historicActivityInstanceEntity.getProcessDefinitionId()));
			item.setTime(WfUtils.parseToUserZoneDateString(historicActivityInstanceEntity.getCreateDate()));
			// The message is the fixed localized text for starting an RPA process.
			item.setMessage(RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());
			item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());

			return item;
		}

		// Always null for RPA tasks; history records come from the CommentEntity overload.
		@Override
		@Deprecated
		public ApprovalRecordItem createHistoryApprovalRecord(Row row,Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
			// CommentEntity的实体数据在createHistoryApprovalRecord(CommentEntity)里实现
			return null;
		}

		@Override
		public ApprovalRecordItem createHistoryApprovalRecord(CommentEntity comment,Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {

			Optional<CommentEntity> commentGetter = Optional.of(comment);

			ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();

			// A missing comment id is stored as "0".
			approvalRecordItem.setCommentId(String.valueOf(commentGetter.map(Comment::getId).orElseGet(()->0L)));
			approvalRecordItem.setBizIdentifyKey(comment.getBizIdentifyKey());

			approvalRecordItem.setTaskId(commentGetter.map(Comment::getTaskId).orElseGet(()->0L).toString());
			approvalRecordItem.setHandleState(comment.getHandleState());

			// Rich text wins when present, while originalMessage below always keeps the plain
			// message.
			String richTextMessage = comment.getRichTextMessage();
			if (WfUtils.isNotEmpty(richTextMessage)) {
				approvalRecordItem.setMessage(richTextMessage);
			} else {
				approvalRecordItem.setMessage(comment.getMessage());
			}

			approvalRecordItem.setOriginalMessage(comment.getMessage());
			approvalRecordItem.setBusinessKey(comment.getBusinessKey());
			approvalRecordItem.setEntityNumber(comment.getEntityNumber());
			approvalRecordItem.setResult(" " + comment.getResultNumber());
			approvalRecordItem.setDecisionType(comment.getDecisionType());


			Date time = comment.getTime();
			if (time != null) {
				approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
				Date userZoneDate = WfUtils.getUserZoneDate(time);
				approvalRecordItem.setFormatTime(userZoneDate.getTime());
				approvalRecordItem.setFormatStrTime(new SimpleDateFormat("MM/dd HH:mm").format(userZoneDate));
			}

			approvalRecordItem.setActivityId(comment.getActivityId());
			approvalRecordItem.setActivityName(comment.getActivityName() + " ");
			approvalRecordItem.setSubactivityname(comment.getSubactivityname() + " ");
			// The owner is stored only when positive, but the raw value is still used in the
			// delegation lookup below.
			Long ownerId=commentGetter.map(CommentEntity::getOwnerId).orElseGet(()->0L);
			if ( WfUtils.isNotEmpty(ownerId)&&ownerId>0 ) {
				approvalRecordItem.setOwnerId(ownerId);
			}
			// A missing or non-positive user id is stored as -1, and userStr is then left unset.
			Long userId=commentGetter.map(Comment::getUserId).orElseGet(()->0L);
			if (WfUtils.isNotEmpty(userId) && userId > 0L) {
				approvalRecordItem.setUserStr(userId + "");
				approvalRecordItem.setUserId(userId);
			} else {
				approvalRecordItem.setUserId(-1L);
			}
			String userNameFormatter = (commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new)).toString();
			approvalRecordItem.setUserNameFormat(userNameFormatter);
			String userName = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter);
			// Looks up the assignor's name format from historic identity links, using the owner id
			// and the task id.
			ILocaleString assignorNameFormat = ParticipantHelper.getUserNameFormatByHiIdent(Context.getCommandContext(), ownerId, comment.getTaskId());
			String assignorName = ParticipantHelper.getUserName(comment.getAssignorName().toString(), assignorNameFormat.toString());
			// Both an owner and an assignor name mark the record as delegated, and the shown
			// assignee becomes a combined name built in "replace" mode.
			if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
				approvalRecordItem.setDelegate(true);
				userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
			}
			approvalRecordItem.setAssignee(userName);

			// Submit and save results are grouped under the submit decision type.
			if ("submit".equals(comment.getResultNumber()) || "save".equals(comment.getResultNumber())) {
				approvalRecordItem.setGroupDecisionType("submit");
			}
			// The group id from the comment is used unless it is empty or "0". Example: group id
			// "0" and comment id 42 give group "42".
			String parentTaskId = comment.getGroupId();
			if (!WfUtils.isEmpty(parentTaskId) && !"0".equals(parentTaskId)) {
				approvalRecordItem.setGroup(parentTaskId);
			} else {
				approvalRecordItem.setGroup(String.valueOf(commentGetter.map(Comment::getId).orElseGet(()->0L)));
			}
			// The log link is built from the raw group id, not from the fallback chosen above.
			approvalRecordItem.setLinks(RPAUtil.createViewLogLink(parentTaskId));

			approvalRecordItem.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
			String actType="";
			// Third-party comments take their node type from the activity id; the others use the
			// comment category.
			if(comment instanceof ThirdCommentEntity){
				actType=comment.getActivityId();
			}else{
				actType=comment.getCategory();
			}
			approvalRecordItem.setNodeType(actType);
			approvalRecordItem.setTerminalWay(comment.getTerminalWay());
			return approvalRecordItem;

		}
	},

    ;

    /**
     * Type key returned by getType and collected by getTypes.
     */
    public String type;
    private final static String MMDDHHMM = "MM/dd HH:mm";

    UnusualApprovalRecord(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the type strings in declaration order, here ["CallActivity", "RPATask"].
     */
    public static List<String> getTypes() {
        UnusualApprovalRecord[] values = UnusualApprovalRecord.values();

        List<String> types = new ArrayList<>(values.length);
        for (UnusualApprovalRecord value : values) {
            types.add(value.getType());
        }
        return types;
    }
    
    /**
     * Maps a state key to a localized label. The first five keys match case-insensitively and the
     * last two match exactly; any other key is returned unchanged.
     */
    private static String getState(String state) {
		if ("dismissed".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine");
		} else if ("willApproval".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine");
		} else if ("willHandled".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine");
		} else if ("freeze".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine");
		} else if ("approved".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine");
		} else if ("suspended".equals(state)) {
			return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine");
		} else if ("manualSuspended".equals(state)) {
			return ResManager.loadKDString("已手动挂起", "ApprovalRecordCmd_12", "bos-wf-engine");
		} else {
			return state;
		}
	}
}
