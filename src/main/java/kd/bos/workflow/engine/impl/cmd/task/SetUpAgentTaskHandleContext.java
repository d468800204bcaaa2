/*
 * Fills an AgentTaskHandleContext for the current user from a TashHandleParam. It copies the
 * request flags, finds the task by id and type or by activity id, and records whether the bill
 * exists. It then runs optional right checks and reads the user's participation in the task. From
 * that it derives the read-only, history, coordination, delegation, bill-view and context-type
 * flags. A missing task or failed check sets taskExist to false with a reason key and returns at
 * once, so later flags are left unset. Steps run in a fixed order because each one reads flags
 * written by earlier ones.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 代办处理上下文
 */
public class SetUpAgentTaskHandleContext {
	private static final String QUERYSCENE = "queryScene";
	/**
	 * When the custom param queryScene equals this value, processing stops once the task and bill
	 * existence are known.
	 */
	private static final String GETCAPTION = "getCaptain";

	private Log logger = LogFactory.getLog(this.getClass());

	public void getAgentTaskHandleContextData(CommandContext commandContext, TashHandleParam param,
			AgentTaskHandleContext agentTaskHandleContext) {
		agentTaskHandleContext.setType(param.getType());
		agentTaskHandleContext.setTaskId(param.getTaskId());
		agentTaskHandleContext.setOnlyView(param.getOnlyView());
		agentTaskHandleContext.setBillExist(param.getBillExist());
		agentTaskHandleContext.setPCShow(param.getPCShow());

		// Accepts a String (parsed with Boolean.parseBoolean, so "TRUE" gives true) or a Boolean;
		// any other type leaves bizTask unset.
		Object bizTask = param.getCustomParam("bizTask");
		if (null != bizTask){
			if (bizTask instanceof String){
				agentTaskHandleContext.setBizTask(Boolean.parseBoolean((String) bizTask));
			} else if (bizTask instanceof Boolean){
				agentTaskHandleContext.setBizTask((Boolean) bizTask);
			}
		}
		
		TaskInfo taskInfo = null;

		Object showByURLObj = param.getCustomParam("showByURL");
		logger.info("getAgentTaskHandleContextData params taskid :" + param.getTaskId() + "; type :"
				+ param.getType() + "; showByURLObj :" + showByURLObj + "; activityId :" + param.getActivityId());
		// Lookup by id and type needs both values, or the biz-task flag; otherwise only an
		// activity id allows a lookup, and with neither no task is found.
		if ((WfUtils.isNotEmpty(param.getTaskId()) && WfUtils.isNotEmpty(param.getType())) || agentTaskHandleContext.isBizTask()){
			// 根据任务ID，类型查找Task信息
			taskInfo = new FindTaskByIdAndTypeCmd(param.getTaskId(), param.getType(), showByURLObj, agentTaskHandleContext.isBizTask())
					.execute(commandContext);
		} else {
			if (WfUtils.isNotEmpty(param.getActivityId())) {
				// activitytaskId, 需要用到业务Id
				//是否判断只要是节点的Task都能查出来
				boolean needCurrentTask = null != param.getOnlyView() && param.getOnlyView() ? true : false;
				taskInfo = new FindTaskByActivityInstanceIdCmd(param.getActivityId(), param.getTaskId(), needCurrentTask, param.getBusinessKey())
						.execute(commandContext);
			}
		}

		// Any non-empty value is parsed from its toString, e.g. "true" or Boolean.TRUE gives true,
		// "yes" gives false.
		boolean isShowByURL = WfUtils.isEmptyString(showByURLObj) ? false : Boolean.parseBoolean(showByURLObj.toString());
		agentTaskHandleContext.setShowByURL(isShowByURL);

		// Without a task, the context keeps only the copied request values and the notExist
		// reason.
		if (taskInfo == null) {
			agentTaskHandleContext.setTaskExist(Boolean.FALSE);
			agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_notExist");
			return;
		}

		// 是否存在单据
		if (agentTaskHandleContext.getBillExist() == null) {
			boolean exist = WfUtils.exist(taskInfo.getEntityNumber(), taskInfo.getBusinessKey());
			if (!exist) {
				agentTaskHandleContext.setBillExist(Boolean.FALSE);
			} else {
				agentTaskHandleContext.setBillExist(Boolean.TRUE);
			}
		}


		// Replaces the requested id with the found task's id, which can differ when the task was
		// found by activity id.
		agentTaskHandleContext.setTaskId(taskInfo.getId());
		// 任务信息
		agentTaskHandleContext.setTask(taskInfo);

		// The caption scene needs only the task, so participant and right fields stay unset.
		if (isGetCaptionScene(param)) {
			return;
		}

		String origineType = agentTaskHandleContext.getType();
		// For dynApply the caller's onlyView is cleared here; later steps set it again.
		if ("dynApply".equals(origineType))
			agentTaskHandleContext.setOnlyView(null);

		// 查询当前用户在任务中的参与信息
		Map<String, Object> participantInfo = new GetParticipantInfoByTaskIdAndUserIdCmd(taskInfo.getId(),
				Long.valueOf(RequestContext.get().getUserId())).execute(commandContext);

		// The custom checkRight param is read from its toString; a missing value counts as false,
		// and the global setting can also turn checking on.
		boolean checkRight = null == param.getCustomParam("checkRight") ? false : Boolean.parseBoolean(param.getCustomParam("checkRight").toString());
		boolean isCheckRight = checkRight || WfConfigurationUtil.isAuthTaskRelatePersion();
		
		if (isCheckRight) {
			// A non-empty tip means the extension check refused access; the tip itself becomes the
			// reason.
			String checkRightTips = TaskUtils.checkExtRightForSingle(taskInfo.getEntityNumber(), taskInfo.getBusinessKey(),
					RequestContext.get().getCurrUserId());
			if (WfUtils.isNotEmpty(checkRightTips)) {
				agentTaskHandleContext.setTaskExist(Boolean.FALSE);
				agentTaskHandleContext.setTaskNotExistReason(checkRightTips);
				agentTaskHandleContext.setTask(null);
				return;
			}
		}

		// The broader relation check runs only for users with no participation record in the task.
		if (isCheckRight && WfUtils.isEmptyForMap(participantInfo)) {
			boolean exists = getCheckRightResult(taskInfo, origineType, commandContext,(null==showByURLObj?false:Boolean.parseBoolean(showByURLObj.toString())));
			if (!exists) {
				agentTaskHandleContext.setTaskExist(Boolean.FALSE);
				agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_checkRight");
				agentTaskHandleContext.setTask(null);
				return;
			}
		}

		// 云之家任务且父任务为空时，进行特殊轨迹查看处理
		if ("YunzhijiaTask".equals(taskInfo.getCategory()) && WfUtils.isEmpty(taskInfo.getParentTaskId())){
			participantInfo = getParticipantInfoForYunzhijia(commandContext, taskInfo.getId());
			if (null != participantInfo && !participantInfo.isEmpty()){
				// 以处理人的身份替换掉查看者的身份，获取关联的真实任务信息
				Long taskId = (Long) participantInfo.get("realTaskId");
				// The real task is looked up among running tasks first, then in history.
				taskInfo = commandContext.getTaskEntityManager().findById(taskId);
				if (null == taskInfo){
					taskInfo = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
				}
				if (null == taskInfo){
					agentTaskHandleContext.setTaskExist(Boolean.FALSE);
					agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_notExist");
					return;
				}
				// 任务信息
				agentTaskHandleContext.setTaskId(taskInfo.getId());
				agentTaskHandleContext.setTask(taskInfo);
			}
		}
		// The task counts as current only when the user participates and it was not loaded from
		// history; fromHistory is stored as the inverse.
		boolean isCurrentTask = WfUtils.isNotEmptyForMap(participantInfo) && !taskInfo.isFromHistory();
		agentTaskHandleContext.setFromHistory(!isCurrentTask);
		String participantType;
		boolean isCoordinateTask = false;

		// The link type decides the coordinate and participant flags; any other value sets both to
		// false.
		participantType = (String) participantInfo.get("mapKeyForIdentityLinkType");
			isCoordinateTask = "coordinate".equals(participantType);
			agentTaskHandleContext.setTaskCoordinate(isCoordinateTask);
		agentTaskHandleContext
				.setTaskParticipant("participant".equals(participantType) ? true : false);
		
		// 是否委托
		if (WfUtils.isNotEmptyForMap(participantInfo)){
			agentTaskHandleContext.setDelegate((Boolean) participantInfo.get("isDelegte"));
		} else {
			agentTaskHandleContext.setDelegate(Boolean.FALSE);
		}

		boolean onlyViewByURL = false;
		// Opening a historic task by URL forces read-only when there is no activity id or the
		// caller asked for onlyView; onlyViewByURL then skips the participant-based rules.
		if (null != showByURLObj && Boolean.parseBoolean(showByURLObj.toString()) && taskInfo.isFromHistory()) {
			if(WfUtils.isEmpty(param.getActivityId())||Boolean.TRUE.equals(param.getOnlyView())) {
				agentTaskHandleContext.setOnlyView(Boolean.TRUE);
				onlyViewByURL = true;
			}
		}
		
		if (!onlyViewByURL) {
			// With no participation the view is read-only, except that a dynApply task whose
			// process has no end time is reopened as an editable toApply.
			boolean isOnlyView =  WfUtils.isEmptyForMap(participantInfo) ? true : false;
			agentTaskHandleContext.setOnlyView(isOnlyView);
			// 动态单据
			if (isOnlyView) {
				if ("dynApply".equals(origineType)) {
					HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager()
							.findById(taskInfo.getProcessInstanceId());
					if (null != entity && null == entity.getEndTime()){
						agentTaskHandleContext.setType("toApply");
						agentTaskHandleContext.setOnlyView(Boolean.FALSE);
					}
				} 
			} else {
				// The participant info's realTaskId, when present, replaces the context task id.
				Object taskId = participantInfo.get("realTaskId");
				if (WfUtils.isNotEmptyString(taskId)) {
					agentTaskHandleContext.setTaskId(Long.valueOf(taskId.toString()));
				}
				
				// A coordinate link still gives read-only unless a coordinate record exists for
				// the user on the task or its parent.
				if (isCoordinateTask) {					
					boolean isExist = CoordinateRecordUtil.isParticipant(taskInfo.getId(), RequestContext.get().getUserId(), "coordinate");

					boolean isParentExist = false;
					if (WfUtils.isNotEmpty(taskInfo.getParentTaskId())) {
						isParentExist = CoordinateRecordUtil.isParticipant(taskInfo.getParentTaskId(),
								RequestContext.get().getUserId(), "coordinate");
					}
					// 当前任务及父任务均无协办记录时只能查看
					if (!isExist && !isParentExist) {
						agentTaskHandleContext.setOnlyView(Boolean.TRUE);
					}
				}
			}
		}

		// PC display of a historic task is always read-only, overriding the earlier results.
		if (param.getPCShow() && agentTaskHandleContext.isFromHistory()) {
			agentTaskHandleContext.setOnlyView(Boolean.TRUE);
		}
		// 前端查看单据
		if (agentTaskHandleContext.getOnlyView()) {
			agentTaskHandleContext.setBillView(Boolean.TRUE);
		} else {
			// In the editable case a participant gets billView equal to onlyView, which is false
			// at this point.
			boolean isPartipant = "participant".equalsIgnoreCase(participantType) ? true : false;
			if (isPartipant) {
				agentTaskHandleContext.setBillView(agentTaskHandleContext.getOnlyView());
			}
		}

		// 上下文类型
		if (WfUtils.isEmpty(param.getTaskId()) || WfUtils.isEmpty(origineType) || "dynApply".equals(origineType)
				|| "toHandle".equals(origineType)) {
			// A missing task id or type, dynApply or toHandle is normalised to handled for history
			// tasks and toHandle otherwise.
			if (agentTaskHandleContext.isFromHistory()) {
				agentTaskHandleContext.setType("handled");

			} else
				agentTaskHandleContext.setType("toHandle");
		}

		// A context type equal to the literal "dynnApply" becomes toApply, with onlyView following
		// the PCShow flag.
		if ("dynnApply".equals(agentTaskHandleContext.getType())) {
			// 动态单据
			agentTaskHandleContext.setType("toApply");
			agentTaskHandleContext.setOnlyView(param.getPCShow());
		}

		if (!agentTaskHandleContext.getTaskCoordinate() && agentTaskHandleContext.isFromHistory()
				&& "YunzhijiaTask".equals(taskInfo.getCategory())) {
			// For a non-coordinate historic Yunzhijia task, forceRejectTask is true when
			// wf_hicomment holds a forceReject comment by the current user on this task.
			QFilter qType = new QFilter("type", "=", "forceReject");
			QFilter qTaskId = new QFilter("taskId", "=", taskInfo.getId());
			QFilter qUserId = new QFilter("userId", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
			boolean exist = QueryServiceHelper.exists("wf_hicomment", new QFilter[] { qTaskId, qType, qUserId });
			agentTaskHandleContext.setForceRejectTask(exist);
		}

	}

	/**
	 * 云之家任务根据父任务Id获取当前用户的参与信息
	 * @param parentTaskId 父任务ID
	 */
	private Map<String, Object> getParticipantInfoForYunzhijia(CommandContext commandContext, Long parentTaskId){
		// Returns an empty map when the id is empty, no rows match, or the first row is null;
		// otherwise it fills the same three keys that execute reads from the participant command
		// result.
		Map<String, Object> participantInfo = new HashMap<>(1);
		if (WfUtils.isEmpty(parentTaskId))
			return participantInfo;

		HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
		// 取第一个审批类型的人的信息的任务Id为真实的任务Id，只返回所在节点的一条数据
		List<HistoricIdentityLinkEntity> infos = manager.findParticipantsByParentTaskId(parentTaskId, Long.valueOf(RequestContext.get().getUserId()));
		if (null == infos || infos.isEmpty())
			return participantInfo;

		// Only the first matching row is used; its task id becomes realTaskId.
		HistoricIdentityLinkEntity info = infos.get(0);
		if (null == info)
			return participantInfo;

		participantInfo.put("mapKeyForIdentityLinkType", info.getType());
		participantInfo.put("realTaskId", info.getTaskId());
		// Delegated when the row has a non-empty delegate id.
		participantInfo.put("isDelegte", WfUtils.isNotEmpty(info.getDelegateId()) ? Boolean.TRUE: Boolean.FALSE);

		return participantInfo;
	}

	protected boolean isGetCaptionScene(TashHandleParam param) {
		// Calling equals on the constant gives false for a missing param instead of throwing.
		if (GETCAPTION.equals(param.getCustomParam(QUERYSCENE))) {
			return true;
		}
		return false;
	}

	/**
	 * 校验当前用户是否与该流程相关
	 */
	private boolean getCheckRightResult(TaskInfo taskInfo, String origineType, CommandContext commandContext, boolean showByURL) {
		Long taskInfoUserId = RequestContext.get().getCurrUserId();
		QFilter filterForProcInstId = null;
		QFilter filterForAssigneeId = null;
		QFilter[] filters = null;
		boolean exists = false;
		// toApply and applyed must match exactly; toApplyNew and applyedNew match ignoring case.
		if ("toApply".equals(origineType) || "applyed".equals(origineType) || "toApplyNew".equalsIgnoreCase(origineType) || "applyedNew".equalsIgnoreCase(origineType)) {
			filterForProcInstId = new QFilter("id", "=", taskInfo.getProcessInstanceId());
			filterForAssigneeId = new QFilter("creatorid", "=", taskInfoUserId);
			filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };
			exists = QueryServiceHelper.exists("wf_hiprocinst", filters);
			if (exists) {
				return true;
			}
		}
		
		Long procInstId = null;
		// Biz tasks are matched by procinstid 0 and leave procInstId null, so the wf_operationlog
		// query with these filters runs instead of the entity manager lookup.
		if(taskInfo.isBizTask()) {
			filterForProcInstId = new QFilter("procinstid", "=", 0L);
		} else {
			filterForProcInstId = new QFilter("procinstid", "=", taskInfo.getProcessInstanceId());
			procInstId = taskInfo.getProcessInstanceId();
		}
		
		filterForAssigneeId = new QFilter("assigneeid", "=", RequestContext.get().getUserId())
				.or("ownerid", "=", taskInfoUserId);
		filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };
		if(WfUtils.isNotEmpty(procInstId)) {
			List<OperationLogEntity> OperationLogs = commandContext.getOperationLogEntityManager()
					.findOperationLogByOwnIdOrAssigneeId(procInstId, taskInfoUserId, String.valueOf(RequestContext.get().getCurrUserId()));
			if(WfUtils.isNotEmptyForCollection(OperationLogs)) {
				return true;
			}
		} else {
			exists = QueryServiceHelper.exists("wf_operationlog", filters);
			if (exists) {
				return true;
			}
		}

		// Reaching the return without this branch, exists is false, because every earlier true has
		// already returned.
		if ("dynApply".equals(origineType) || "toHandle".equals(origineType) || showByURL) {
			QFilter filterForType = new QFilter("type", "in", new String[] { "textMessage", "circulation", "addProcessRelationPerson" });
			filterForAssigneeId = new QFilter("assigneeid", "match", RequestContext.get().getUserId());
			if(taskInfo.isBizTask()) {
				QFilter filterForTaskId = new QFilter("taskid", "=", taskInfo.getId());
				// For biz tasks the task id narrows the log search, since they all share process
				// instance 0.
				filters = new QFilter[] { filterForTaskId, filterForProcInstId, filterForType, filterForAssigneeId };	
			} else {
				filters = new QFilter[] { filterForProcInstId, filterForType, filterForAssigneeId };				
			}
			exists = QueryServiceHelper.exists("wf_operationlog", filters);
			if (exists) {
				return true;
			}

			// Historic participant rows are matched on userId or ownerId against the current user
			// id.
			filterForAssigneeId = new QFilter("userId", "=", taskInfoUserId).or("ownerId", "=", taskInfoUserId);
			if(taskInfo.isBizTask()) {
				QFilter filterForTaskId = new QFilter("taskid", "=", taskInfo.getId());
				filterForProcInstId = new QFilter("processInstanceId", "=", 0L);
				filters = new QFilter[] { filterForTaskId, filterForProcInstId, filterForAssigneeId };
			} else {
				filterForProcInstId = new QFilter("processInstanceId", "=", taskInfo.getProcessInstanceId());
				filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };				
			}
			exists = QueryServiceHelper.exists("wf_hiparticipant", filters);
			if (exists) {
				return true;
			}

			HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext
					.getHistoricProcessInstanceEntityManager().findById(taskInfo.getProcessInstanceId());
			// No historic process instance means no further relation can be found.
			if (null == historicProcessInstanceEntity){
				return false;
			}
			else {
				// Compares the current user id with both the starter and the creator of the
				// process instance.
				exists = taskInfoUserId.equals(historicProcessInstanceEntity.getStartUserId()) || taskInfoUserId.equals(historicProcessInstanceEntity.getCreatorId());
			}
		}
		return exists;

	}
}
