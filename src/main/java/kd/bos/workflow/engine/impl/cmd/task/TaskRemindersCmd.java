/*
 * Reminds (urges) the handlers of open workflow tasks under one process instance tree, or only
 * reports who would be reminded. execute first checks the id, then gathers every process instance
 * whose root is executionId. It reads all visible participant rows of their tasks into one map
 * keyed by node id, plus a few summary keys. The "query" type returns that map with a hint
 * message. The "submit" type writes operation logs, then sends one link message per task/user pair
 * and can publish a reminder event. The fields procInstIds, procInstIdsForQuery, taskProcInstIds
 * and taskRemindEventParams are filled during one execute call and read later in that call.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskRemindEventParams;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 任务处理人催办
 * 
 */
public class TaskRemindersCmd implements Command<Map<String,Object>>,Serializable {

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_WF_ENGINE = "bos-wf-engine";

    private static final long serialVersionUID = 1L;
    private static final String REMINDER = "reminder";
	protected Long executionId; // 可能是根目录流程实例ID或者子流程实例ID
	/**
	 * Reminder text; when it is empty, submit logs nothing and only returns a prompt asking for an
	 * opinion.
	 */
	protected ILocaleString reminderMsg;
	protected Long taskId;
	/**
	 * Optional sender; when set by the String constructor it replaces the request user as the
	 * sender of reminder messages.
	 */
	protected Long userId;
	/**
	 * Selects the branch in execute: TYPESUBMIT or TYPEQUERY; any other value makes execute return
	 * null after the query has run.
	 */
	protected String type;

	public final static String TYPEQUERY = "query";
	public final static String TYPESUBMIT = "submit";
	public final static String ALLUSERNAME = "allUserName";
	public final static String ALLUSERIDLIST = "allUserIdList";

	public final static String PROCINSTID = "procInstId";

	//有效的所有用户的名字，用于成功提示语
	public final static String VALIDUSERNAME = "validUserName";
	private static final String DISPLAYTASK = "displayTask";
	
	/**
	 * One entry per visible participant row, built by findAssignInfosById and sent as the payload
	 * of the reminder event.
	 */
	private List<TaskRemindEventParams> taskRemindEventParams = new ArrayList<>();

	/**
	 * Process instance ids whose root instance is executionId, so sub-process tasks are reminded
	 * too.
	 */
	private Set<Long> procInstIds = new HashSet<Long>();
	/**
	 * Task id to process instance id, filled per row so each operation log can name the instance
	 * of its own task.
	 */
	private Map<Long, Long> taskProcInstIds = new HashMap<>();
	/**
	 * Comma-joined instance ids placed directly into the SQL IN clause; it falls back to
	 * executionId alone when no execution rows were found.
	 */
	private String procInstIdsForQuery;

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * 必要参数<br>
	 * 
	 * @param executionId
	 * @param reminderMsg
	 * @param type
	 */
	public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type) {
		this.executionId = executionId;
		this.reminderMsg = reminderMsg;
		this.type = type;
	}
	
	/**
	 * 必要参数<br>
	 * 
	 * @param executionId
	 * @param reminderMsg
	 * @param type
	 * @param taskId
	 */
	public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
		this.executionId = executionId;
		this.reminderMsg = reminderMsg;
		this.type = type;
		this.taskId = taskId;
	}

	/**
	 * 必要参数<br>
	 * 
	 * @param executionId
	 * @param reminderMsg
	 * @param type
	 * @param userId
	 */
	public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type, String userId) {
		this.executionId = executionId;
		this.reminderMsg = reminderMsg;
		this.type = type;
		// The string must be a decimal number, otherwise Long.valueOf throws
		// NumberFormatException.
		this.userId = Long.valueOf(userId);
	}

	@Override
	public Map<String,Object> execute(CommandContext commandContext) {
		validate();
		//给的executionId可能是子流程实例
		addProcInstIdsByRootProcInstId();
		buildProcInstIdsForQuery();
		// assignInfos holds one detail map per node id plus the summary keys ALLUSERNAME,
		// ALLUSERIDLIST, VALIDUSERNAME, PROCINSTID and DISPLAYTASK.
		Map<String, Object> assignInfos = findAssignInfosById(commandContext);
		Map<String, Object> returnInfo = null;
		if(TYPESUBMIT.equals(type)) {
			if (!WfUtils.isEmpty(reminderMsg)) {
				// Must run before sendTextMessageOneByOne, which removes the summary keys that
				// saveOperationLog reads (ALLUSERIDLIST, PROCINSTID).
				saveOperationLog(commandContext, assignInfos);
			}
			returnInfo = sendTextMessageOneByOne(commandContext, assignInfos);
		} else if (TYPEQUERY.equals(type)) {
            returnInfo = assignInfos;
            String allUserName = "";
            if (null != assignInfos.get(ALLUSERNAME)) {
                allUserName = assignInfos.get(ALLUSERNAME).toString();
            }
            List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
			// Stays null when a reminder is possible, so callers can take a null "message" as
			// permission to submit.
			String message = null;
            if (WfUtils.isEmptyString(allUserName)) {
            	// DISPLAYTASK is false once any row had a hidden task, which gets the "not in the
            	// to-do list" hint instead of the generic one.
            	if(!(Boolean)returnInfo.get(DISPLAYTASK)) {
            		message = String.format(ResManager.loadKDString("该任务不在消息中心的待办中，不能“%s”。请联系管理员处理。", "TaskRemindersCmd_6",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName());
            	 }
            	else {
            		// 无处理人或者流程实例不存在，不能%s
            	 message = String.format(ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName());
            	}
            } else if (0 == allUserIdList.size()) {
            	//当前任务处理人是自己，不能%s
            	message = String.format(ResManager.loadKDString("当前任务处理人是自己，不能“%s”。", "TaskRemindersCmd_2",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName());
            }
            returnInfo.put("message",message);
        }
		return returnInfo;
	}

	private void validate() {
		// Only a positive id passes; null, zero or negative ids throw the same user-facing text
		// used when no handler exists.
		if (executionId != null && executionId.compareTo(0L) > 0) {
			return;
		}
		logger.error("param executionId is illegal ");
		//流程实例不存在，不能%s
		throw new KDBizException(String.format(ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName()));
	}

	private void buildProcInstIdsForQuery() {
		// Empty ids inside the set are skipped; for example {101, 102} gives "101,102".
		if (WfUtils.isNotEmptyForCollection(procInstIds)) {
			StringJoiner sj = new StringJoiner(",");
			for (Long processInstanceId : procInstIds) {
				if (WfUtils.isNotEmpty(processInstanceId)) {
					sj.add(String.valueOf(processInstanceId));
				}
			}
			procInstIdsForQuery = sj.toString();
		} else {
			procInstIdsForQuery = String.valueOf(executionId);
		}
	}

	private void addProcInstIdsByRootProcInstId() {
		// 设置查询条件，根据根流程实例id进行过滤
		QFilter filter = new QFilter("rootProcessInstanceId", "=", executionId);
		// Each wf_execution row whose root instance is executionId contributes its
		// processInstanceId; duplicates collapse in the set.
		DynamicObjectCollection executionDoc = QueryServiceHelper.query("wf_execution", "processInstanceId",
				new QFilter[] { filter });
		if (WfUtils.isEmptyForCollection(executionDoc)) {
			return;
		}
		for (DynamicObject executionDyn : executionDoc) {
			procInstIds.add(executionDyn.getLong("processInstanceId"));
		}
	}

	private Map<String, Object> findAssignInfosById(CommandContext commandContext) {
		String currentUserIdObj = RequestContext.get().getUserId();
		// With no user id on the request, currentUserId stays null and the self filter below then
		// adds no recipient at all.
		Long currentUserId = WfUtils.isNotEmpty(currentUserIdObj) ? Long.parseLong(currentUserIdObj) : null;
		Map<String, Object> assignInfo = new HashMap<>();
		Map<String, Object> assignInfoDetail = null;
		Map<String, Object> userInfo = null;
		Long procinstid = null;
		Long procdefid = null;
		String taskdefid = null;
		String entityname = null;
		String businesskey = null;
		Long starterid = null;
		List<Long> userIdList = null;
		List<Long> taskIdList = null;
		Long userId = null;
		Object userName = null;
		Object userNumber = null;
		String userIdShow = null;
		String entityNum = null;
		String billNo = null;
		StringBuilder userNameShow = new StringBuilder();
		StringBuilder allUserName = new StringBuilder();
		StringBuilder validUserName = new StringBuilder();
		List<Long> allUserIdList = new ArrayList<>();
		// Builds the select expression for the localized entity name, read back as "entityname"
		// through the b alias.
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", "a", "b", "fentityName", "fentityName",
                "entityname");

		// Joins task, its localized row and its participants; only participants of type
		// "participant" with display flag '1' in the request language are read, ordered by process
		// instance.
		String sql = "SELECT c.fuserid,a.fprocinstid,a.ftaskdefid ,a.fprocdefid,a.fid ," + entityNameSQL + ",a.fbusinesskey "
						+ ",a.fentitynumber,a.fbillno,a.fstarterid ,a.FISDISPLAY "
						+ "FROM t_wf_task a INNER JOIN t_wf_task_l b on a.FID=b.FID INNER JOIN t_wf_participant c ON a.fid = c.ftaskid "
						+ "where a.fprocinstid in (" + procInstIdsForQuery
						+ ") and c.FTYPE = ? and b.FLOCALEID = ? and c.fisdisplay='1' ORDER BY a.FPROCINSTID";
		// Key naming this query for DB.queryDataSet.
		String algoKey = "ApprovalPageListPlugin.t_wf_task.findAssignIdsById";
		Object[] params = new Object[2];
		params[0] = "participant";
		params[1] = RequestContext.get().getLang().toString();
		logger.debug("催办参数--sql：" + sql);
		logger.debug("催办参数--executionId：" + executionId);
        /** ==============获取需要催办的用户START============ */
		Set<Long> userIdSet = new HashSet<>();
		boolean isNotSamePerson = false;
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {
			boolean displayTask = true;
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row row = iter.next();
				if (null == row) {
					continue;
				}
				//记录操作者是否可以看到任务（过滤共享任务），如果可见，正常调用相应接口执行；如果不可见，则根据情况提示
				if(displayTask) {
					// Once a row with a task flag other than "1" is seen, displayTask turns false
					// and stays false for the rest of the loop.
					displayTask = "1".equals(row.get("FISDISPLAY"));
				}
				
				if(!"1".equals(row.get("FISDISPLAY"))) {
					continue;
				}
				/**
				 * 该条流程实例下已有该节点信息
				 * 
				 */
				userNameShow = new StringBuilder();	
				// Rows are grouped by node id, so several rows of one node extend the same
				// userIdList, taskIdList and name string.
				taskdefid = row.get("ftaskdefid").toString();
				assignInfoDetail = (Map<String, Object>) assignInfo.get(taskdefid);
				if (null != assignInfoDetail && !assignInfoDetail.isEmpty()) {
					userIdList = (List<Long>) assignInfoDetail.get("userIdList");
					taskIdList = (List<Long>) assignInfoDetail.get("taskIdList");
					// The name string is rebuilt from the node's previous value so this row's name
					// is appended after the earlier ones.
					userNameShow.append(assignInfoDetail.get("returnDataUserName"));
					userIdShow = (String) assignInfoDetail.get("returnDataUserId");
				} else {
					/**
					 * 该条流程实例下没有该节点信息
					 * 
					 */
					assignInfoDetail = new HashMap<>();
					userIdList = new ArrayList<>();
					taskIdList = new ArrayList<>();
					userIdShow = null;
				}

				/**
				 * 添加节点的处理人
				 * 
				 */
				if (null != row.get("fuserid")) {
					userId = row.getLong("fuserid");
					// returnDataUserId keeps only the first user id met for the node.
					if(null == userIdShow && WfUtils.isNotEmpty(userId)) {
						userIdShow = userId.toString();
					}

					userInfo = UserServiceHelper.getUserInfoByID(userId);
					userName = userInfo.get("name");
					userNumber = userInfo.get("number");
					if (!WfUtils.isEmpty(userId)) {
						userNameShow.append(userName).append(",");
						// userIdSet spans all nodes, so each user appears once in allUserName and
						// validUserName even if they hold several tasks.
						isNotSamePerson = userIdSet.add(userId);
						if (isNotSamePerson) {
							// When the user has no name but has a number, the label prefix plus
							// number is shown instead.
							if (WfUtils.isEmptyString(userName) && null != userNumber) {
								allUserName.append(ResManager.loadKDString("工号_", "TaskRemindersCmd_3",BOS_WF_ENGINE))
										.append(userNumber).append(",");
							} else {
								allUserName.append(userName).append(",");
							}
						}
					}

					//过滤掉当前责任人自己
					if (null != currentUserId && !currentUserId.equals(userId)) {

						
						if(isNotSamePerson) {
							if (WfUtils.isEmptyString(userName)) {
								validUserName.append(ResManager.loadKDString("工号_", "TaskRemindersCmd_3",BOS_WF_ENGINE))
										.append(userNumber).append(",");
							} else {
								validUserName.append(userName).append(",");
							}
						}
						

						if (null == userIdList) {
							userIdList = new ArrayList<>();
						}

						if (null == taskIdList) {
							taskIdList = new ArrayList<>();
						}

						// userIdList and taskIdList grow together, so index i pairs a recipient
						// with the task they hold; sendTextMessageOneByOne and saveOperationLog
						// rely on this.
						userIdList.add(userId);

						if (null != row.get("fid")) {
							taskIdList.add(Long.parseLong(row.get("fid").toString()));
						}
						allUserIdList.add(userId);
					}
				}

				// These fields end up holding the values of the latest row, because they are
				// reassigned whenever the row differs.
				if (null == procinstid || !procinstid.equals(row.get("fprocinstid"))) {
					procinstid = Long.parseLong(row.get("fprocinstid").toString());
				}

				if (null == procdefid || !procdefid.equals(row.get("fprocdefid"))) {
					procdefid = Long.parseLong(row.get("fprocdefid").toString());
				}

				if (null == entityname || !entityname.equals(row.get("fentityname"))) {
					entityname = row.get("fentityname").toString();
				}

				if (null == businesskey || !businesskey.equals(row.get("fbusinesskey"))) {
					businesskey = row.get("fbusinesskey").toString();
				}

				if (null == starterid || !starterid.equals(row.get("fstarterid"))) {
					// Cast rather than parsed, so the column value is expected to already be a
					// Long.
					starterid = (Long) row.get("fstarterid");
				}
				if (null == entityNum || !entityNum.equals(row.get("fentitynumber"))) {
					entityNum = row.get("fentitynumber").toString();
				}
				if (null == billNo || !billNo.equals(row.get("fbillno"))) {
					billNo = row.get("fbillno").toString();
				}
				if (null == assignInfoDetail) {
					assignInfoDetail = new HashMap<>();
				}

				// 节点id（ftaskdefid）
				assignInfoDetail.put("taskdefinitionkey", taskdefid);
				// 某个节点下的处理人的Id集合
				assignInfoDetail.put("userIdList", userIdList);
				// 某个节点下，每个处理人所对应的taskId
				assignInfoDetail.put("taskIdList", taskIdList);
				// 某个节点下的处理人的name的拼接字符串，用，分隔
				assignInfoDetail.put("returnDataUserName", userNameShow);

				assignInfoDetail.put("returnDataUserId", userIdShow);
				// 流程实例id
				assignInfoDetail.put("processInstanceId", procinstid);
				// 流程定义id
				assignInfoDetail.put("processDefinitionId", procdefid);
				// 单据名称及单据id
				assignInfoDetail.put("entityname", entityname);
				assignInfoDetail.put("businesskey", businesskey);
				assignInfoDetail.put("starterid", starterid);
				// 某个节点的所有信息，放入大map中，key采用节点id
				assignInfo.put(taskdefid, assignInfoDetail);
				// PROCINSTID ends up as the instance of the last row read; saveOperationLog uses
				// it only as a fallback.
				assignInfo.put(PROCINSTID, procinstid);
				taskProcInstIds.put(Long.parseLong(row.get("fid").toString()), procinstid);
				
				TaskRemindEventParams taskRemindEventParam = new TaskRemindEventParams();
				taskRemindEventParam.setTaskId(Long.parseLong(row.get("fid").toString()));
				taskRemindEventParam.setBillNo(billNo);
				taskRemindEventParam.setBusinessKey(businesskey);
				taskRemindEventParam.setEntityNumber(entityNum);
				// The node's list object is shared, so later rows of the same node also extend the
				// recipients seen by earlier event entries.
				taskRemindEventParam.setReminderUserIds(userIdList);
				
				taskRemindEventParams.add(taskRemindEventParam);
				
			}
			// The summary keys are written after the loop, so they are present even when no row
			// was read.
			assignInfo.put(ALLUSERNAME, allUserName.toString());
			assignInfo.put(ALLUSERIDLIST, allUserIdList);
			assignInfo.put(VALIDUSERNAME,validUserName.toString());
			assignInfo.put(DISPLAYTASK, displayTask);
		}
		logger.debug("催办查询结果--assignInfo：" + assignInfo);
		return assignInfo;
	}

	private Map<String,Object> sendTextMessageOneByOne(CommandContext commandContext, Map<String, Object> assignInfos) {
		Map<String,Object> returnInfo = new HashMap<>();
		String showMsg = null;
		// An empty opinion stops here, before anything is sent.
		if (WfUtils.isEmpty(reminderMsg)) {
			//请输入“%s”意见。
			showMsg = String.format(ResManager.loadKDString("请输入“%s”意见。", "TaskRemindersCmd_7",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName());
			returnInfo.put("showMsg", showMsg);
			return returnInfo;
		}

		// 所有处理人被过滤没有需要，直接返回，不执行催办
		if (WfUtils.isEmptyString(assignInfos.get(ALLUSERNAME))) {
			// Here no visible handler exists at all, so the hint depends on whether a hidden task
			// caused it.
			if(!(Boolean)assignInfos.get(DISPLAYTASK)) {
				//共享任务不能进行催办。	
				showMsg = ResManager.loadKDString("共享任务不能进行催办。", "TaskRemindersCmd_8",BOS_WF_ENGINE);
			}
			else {
				//无处理人或者流程实例不存在，不能%s
				showMsg = String.format(ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName());
			}
			returnInfo.put("showMsg", showMsg);
			return returnInfo;
		}

		List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
		// Handlers exist but every one was the current user.
		if (0 == allUserIdList.size()) {
			//当前任务处理人是自己，不能%s。
			showMsg = String.format(ResManager.loadKDString("当前任务处理人是自己，不能“%s”。", "TaskRemindersCmd_2",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName());
			returnInfo.put("showMsg", showMsg);
			return returnInfo;
		} else {
			String validUserName = assignInfos.get(VALIDUSERNAME).toString();
			//已成功%s至%s。 已成功 催办XX 至 XX
			showMsg = String.format(
					ResManager.loadKDString("已成功%1$s至%2$s。", "TaskRemindersCmd_4",BOS_WF_ENGINE),WfConfigurationUtil.getUrgeName()
					,validUserName.substring(0, validUserName.length() - 1));
		}
		// After these removals only node detail maps remain, which the loop below casts each value
		// to.
		assignInfos.remove(ALLUSERNAME);
		assignInfos.remove(ALLUSERIDLIST);
		assignInfos.remove(VALIDUSERNAME);
		assignInfos.remove(PROCINSTID);
		assignInfos.remove(DISPLAYTASK);

		// 如果传入了用户ID就用该用户ID发催办消息，否则用当前用户来发催办消息
		Long senderUserId = Long.parseLong(RequestContext.get().getUserId());
		if(!WfUtils.isEmpty(userId)) {
			senderUserId = userId;
		}
		Map<String, Object> assignInfo = null;
		if (WfUtils.isNotEmptyForMap(assignInfos)) {
			Set<Map.Entry<String, Object>> entrySet = assignInfos.entrySet();
			if (null != entrySet) {
				for (Map.Entry<String, Object> entry : entrySet) {
					assignInfo = (Map<String, Object>) entry.getValue();
					List<Long> userIdList = (List<Long>) assignInfo.get("userIdList");
					List<Long> taskIdList = (List<Long>) assignInfo.get("taskIdList");
					logger.debug("催办userIds:"+ userIdList.toString() + "; taskIdList: " + taskIdList);
					if (0 != taskIdList.size()) {
						int taskIdListSize = taskIdList.size();
						Long taskId = null;
						// Each task gets its own message to the single user at the same index, and
						// a "reminder" rule-task relation is stored for that pair.
						for (int i = 0; i < taskIdListSize; i++) {
							taskId = taskIdList.get(i);
							logger.debug("kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd.sendTextMessageOneByOne beginSendLinkMessage :"+i +" time;");
							WFMessageServiceHelper.sendLinkMessageForReminders(taskId, reminderMsg,
							Collections.singletonList(userIdList.get(i)),senderUserId);
							logger.debug("kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd.sendTextMessageOneByOne endSendLinkMessage and beginSaveRTRelation :"+i
									+" time;"+"taskId : " + taskId + "; userId : " +userIdList.get(i));
							TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userIdList.get(i),REMINDER);
						}
					}
				}
			}
			
			// 发布流程催办事件
			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				Map<String,Object> eventMap = new HashMap<>();
				eventMap.put("taskRemindEventParams", taskRemindEventParams);
				eventMap.put("reminderMsg", reminderMsg);
				eventMap.put("senderUserId", senderUserId);
				new EventTriggerCmd(TaskEventTypeEnum.TASK_REMINDER_EVENT.getCode(),
						SerializationUtils.toJsonString(eventMap)).execute(commandContext);
			}
		}
		returnInfo.put("showMsg", showMsg);
		return returnInfo;
	}

	private void saveOperationLog(final CommandContext commandContext, Map<String, Object> assignInfos) {
		// 获取催办任务的接收者用户id列表，构建操作日志，忽略空记录（例如，用户对自己催办）
		List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
		// An empty list means only the current user was a handler, so no log is written.
		if (allUserIdList.isEmpty()) {
			return;
		}
		// 获取流程实例id
		Object procInstIdStr = assignInfos.get(PROCINSTID);
		if (null == procInstIdStr) {
			return;
		}
		// The value is an object; parsing its text accepts both Long and String forms.
		Long procInstId = Long.parseLong(procInstIdStr.toString());
		// The engine clock is used so every log of this call gets the same timestamp.
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		// 获取催办所有者（当前操作人）
		Long ownerUserId = Long.parseLong(RequestContext.get().getUserId());
		ILocaleString ownerName = WfUtils.findUserName(ownerUserId);
		// 按任务id合并催办接收者列表
		Map<Long, List<Long>> taskUserMap = new HashMap<Long, List<Long>>();
		for (Map.Entry<String, Object> entry : assignInfos.entrySet()) {
			// 忽略非节点id的信息字段
			String key = entry.getKey();
			// The summary keys are skipped so that only node detail maps are cast below.
			if (ALLUSERNAME.equals(key) || ALLUSERIDLIST.equals(key) || VALIDUSERNAME.equals(key) || PROCINSTID.equals(key) || DISPLAYTASK.equals(key)) {
				continue;
			}
			// 获取节点信息
			Map<String, Object> detail = (Map<String, Object>) entry.getValue();
			// 任务id列表
			List<Long> nodeTaskIdList = (List<Long>) detail.get("taskIdList");
			// 催办接收用户的id列表
			List<Long> nodeUserIdList = (List<Long>) detail.get("userIdList");
			if (!WfUtils.isNotEmptyForCollection(nodeTaskIdList) || !WfUtils.isNotEmptyForCollection(nodeUserIdList)) {
				continue;
			}
		
			// 合并接收列表
			for (int i = 0; i < nodeTaskIdList.size() && i < nodeUserIdList.size(); i++) {
				// Grouping by task id yields one log per task; for example task 5 held by users 7
				// and 9 becomes 5 -> [7, 9].
				taskUserMap.computeIfAbsent(nodeTaskIdList.get(i), k -> new ArrayList<Long>())
						.add(nodeUserIdList.get(i));
			}
		}
		if (taskUserMap.isEmpty()) {
			return;
		}
		// 为每组记录，构建日志并且记录催办接收者
		// record operation log
		for (Map.Entry<Long, List<Long>> taskEntry : taskUserMap.entrySet()) {
			Long logTaskId = taskEntry.getKey();
			List<Long> logUserIds = taskEntry.getValue();
			OperationLogEntity operationLog = new OperationLogEntityImpl();
			operationLog.setCreateDate(date);
			// Falls back to the last-read instance when the task id was not recorded per row.
			operationLog.setProcInstId(taskProcInstIds.getOrDefault(logTaskId, procInstId));
			operationLog.setTaskId(logTaskId);
			operationLog.setType("reminders");
			operationLog.setOwnerId(ownerUserId);
			operationLog.setOwner(ownerName);
			StringBuilder idBuilder = new StringBuilder();
			StringBuilder nameBuilder = new StringBuilder();
			for (Long uid : logUserIds) {
				// Each id is prefixed with a comma and the first one is cut later, for example
				// ",7,9" becomes "7,9".
				idBuilder.append(",").append(uid);
				Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(uid);
				Object name = userInfo.get("name");
				Object number = userInfo.get("number");
				// A user with neither name nor number adds nothing to the names, so the assignee
				// text may list fewer entries than the ids.
				if (WfUtils.isEmptyString(name) && null != number) {
					nameBuilder.append(",").append(ResManager.loadKDString("工号_", "TaskRemindersCmd_3",BOS_WF_ENGINE)).append(number);
				} else if (WfUtils.isNotEmptyString(name)) {
					nameBuilder.append(",").append(name);
				}
			}
			operationLog.setAssigneeId(idBuilder.substring(1));
			// The assignee name is set only when at least one name or number was found.
			if (nameBuilder.length() > 0) {
				operationLog.setAssignee(new LocaleString(nameBuilder.substring(1)));
			}
			operationLog.setNOpinion(reminderMsg);
			WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
		}
	}
}
