/*
 * Collects the approval comments recorded for one business key and returns them as string maps for
 * printing. getPrintCommentByType first calls getProcess to pick the process instances and load
 * their BPMN models. It then calls getPrintComment on the main comment table and, when
 * configuration allows, on the third-party comment table; both passes append to one shared list.
 * getPrintComment turns each row built by getPrintCommentSql into a map and filters it against the
 * model, routing Yunzhijia task rows through per-group buffers in filterAscYzjComment or
 * filterDescYzjComment. sortComment then orders the merged list by time and step, parsing times
 * with the SimpleDateFormat that formatted them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * Workflow command form of the lookup; the instance keeps only the business key, and each call
 * runs a full query.
 */
public class GetCommentForPrintCmd implements Command<List<Map<String, String>>>, Serializable {

	private static final long serialVersionUID = 7010199708964686839L;

	/**
	 * The only instance state; execute hands it to the static pipeline unchanged.
	 */
	private String businessKey;

	/**
	 * The constants below are the keys of each result map, and several are also the column labels
	 * read back from query rows, so renaming one changes both the map contract and the row
	 * lookups.
	 */
	private static final String COMMENTID = "commentId";

	private static final String ASSIGNEE = "assignee";

	private static final String ACTIVITYNAME = "activityName";

	private static final String MESSAGE = "message";

	private static final String SIGNATURE = "signature";

	private static final String RESULTNAME = "resultName";

	private static final String ACTIVITYID = "activityId";

	private static final String TASKID = "taskId";
	private static final String GROUPID = "groupId";

	private static final String FTRUSTNAME = "ftrustname";

	private static final String ASSIGNORNAME = "assignorname";

	private static final String DELEGATE = "delegate";

	// 决策类型
	private static final String DECISIONTYPE = "decisionType";

	/**
	 * The main history table is filtered by process instance ids only; the other tables are also
	 * filtered by business key (see getPrintCommentSql).
	 */
	private static final String HICOMMENT = "T_WF_HICOMMENT";

	private static final String HICOMMENTMULTI = "T_WF_HICOMMENT_L";

	private static final String TRDHICOMMENT = "T_WF_TRDHICOMMENT";

	private static final String TRDHICOMMENTMULTI = "T_WF_TRDHICOMMENT_L";

	private static final String TIME = "time";
	private static final String PROCINSTID = "procinstId";
	/**
	 * Lower-case label used when reading instance rows in getProcess, unlike PROCINSTID, which
	 * reads comment rows.
	 */
	private static final String PROINSTIDLOWER = "proinstid";
	private static final String SUPERPROCINSTID = "superProcInstId";
	private static final String USERNAMEFORMATTER = "userNameFormatter";
	private static final String BIZIDENTIFYKEY = "bizIdentifyKey";
	private static final String PRODEFID = "prodefid";
	private static final String PROCESS = "process";
	private static final String THROUGHRULE = "throughRule";
	private static final String OWNERID = "ownerId";
	private static final String COORDINATE = "coordinate";
	private static final String APPROVALTIME = "approvalTime";
	private static final String TRANSFER = "transfer";
	private static final String AUDITPROPNUMBER = "auditPropNumber";
	private static final String AUDITPROPNAME = "auditPropName";
	private static final String COMMENT = "comment";
	private static final String TYPE = "type";
	private static final String STEP = "step";
	// 流程任务类型
	public static final String ELEMENTTYPE = "elementType";
	// 第三方数据源
	private static final String SOURCESYSTEM = "sourcesystem";

	/**
	 * Shared logger for the static methods; the comparator in sortComment creates its own.
	 */
	private static final Log logger = LogFactory.getLog(GetCommentForPrintCmd.class);

	/**
	 * The key may be null or empty; getProcess then returns no instances.
	 */
	public GetCommentForPrintCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public List<Map<String, String>> execute(CommandContext commandContext) {
		// Defaults through the three-argument overload: reject and terminate rows dropped, every
		// comment per node kept, ascending order, user-task rows excluded, SSC image upload rows
		// included, no sub-processes, no entity filter, isAllComments false.
		return getPrintCommentByType(businessKey, false, false);
	}

	/**
	 * 构造sql语句
	 */
	public static String getPrintCommentSql(Boolean isDesc, String table, String multiTable,
			Map<Long, BpmnModel> results, String source) {
		// The query has up to two placeholders, and their order matters: the locale for the
		// multi-language join comes first, then the business key, which is present only for tables
		// other than the main one. Callers must build params in that order. Instance ids are
		// written into the text rather than bound.
		String sql;
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_hicomment";
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FASSIGNEE", ASSIGNEE, ASSIGNEE);
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", ACTIVITYNAME,
				ACTIVITYNAME);
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FMESSAGE", MESSAGE, MESSAGE);
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FRESULTNAME", RESULTNAME,
				"resultname");
		String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FTRUSTNAME, ASSIGNORNAME,
				ASSIGNORNAME);
		// The sub-activity name is read later only to extend SSCApprove node names.
		String subActivitiNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname","subactivityname","subactivityname");

		String sourceSystem = "";
		// The source-system column is selected only for the third-party pass, and only that pass
		// reads it back.
		if("thirdComment".equals(source)){
			sourceSystem = "a.fsourcesystem "+SOURCESYSTEM+", ";
		}
		StringBuilder sqlBuilder = new StringBuilder();
		// The join to t_wf_hiprocinst supplies superprocinstid for the user-task filter in
		// getPrintComment, and rows of type forceReject or cancel never reach the caller.
		sql = sqlBuilder.append("SELECT a.FID commentid,a.FPROCINSTID procinstid,a.FACTIVITYID activityId,a.FSTEP step, a.FTYPE type,a.FOWNERID ownerId,").append(sourceSystem)
				.append("a.FTASKID taskId, a.FGROUPID groupId, a.FTIME approvalTime, ").append("a.FRESULTNUMBER resultNumber, a.FBIZIDENTIFYKEY bizIdentifyKey, ")
				.append(assigneeSQL).append(", a.FDECISIONTYPE decisionType, a.fusernameformatter userNameFormatter, ").append(activityNameSQL).append(", ")
				.append(subActivitiNameSQL).append(", ").append(messageSQL).append(", a.fsignature signature, ").append(resultNameSQL).append(",").append(assignorNameSQL)
				.append(",c.fsuperprocinstid superprocinstid FROM ").append(table).append(" a LEFT JOIN ").append(multiTable)
				.append(" b ON a.FID = b.FID and b.flocaleid = ? LEFT JOIN t_wf_hiprocinst c ON a.fprocinstid = c.fid WHERE a.ftype != '").append("forceReject")
				.append("' and a.ftype != '").append("cancel").append("'").toString();

		// Tables other than the main one are scoped by business key; the main table relies only on
		// the instance id list below.
		if (!HICOMMENT.equals(table)) {
			sql += " and a.FBUSINESSKEY = ? ";
		} else {
			// 执行数为0 时不应该继续构造sql，或者构造where部分
            if (results.size() <= 0) {
				// The always-false predicate makes the query return nothing when no instance was
				// resolved for the main table.
				sql += " and 1=-1 ";
            }
        }
        // Other tables are also narrowed to the resolved instances when any exist; with none, the
        // business key alone scopes them.
        if (results.size() > 0) {
			String procinstIdsSql = getProcinstIdsSql(results);
			sql += " and a.FPROCINSTID in (" + procinstIdsSql + ")";
		}
		// 倒序先按步骤再按时间，正序先按时间再按步骤
		if (isDesc) {
			sql += " order by a.fstep DESC,a.FTIME desc";
		} else {
			sql += " order by a.FTIME asc ,a.fstep asc";
		}
		return sql;
	}

	public static String getProcinstIdsSql(Map<Long, BpmnModel> results) {
		// Joins the map keys with commas, for example keys 101 and 205 give "101,205", in HashMap
		// iteration order; an empty map gives an empty string, so callers append the IN clause
		// only when the map is non-empty.
		StringBuilder procinstIdsSql = new StringBuilder();
		Object[] resultKeySet = results.keySet().toArray();
		// 获取主流程以及子流程的id,拼接在了sql语句中
		for (int i = 0; i < resultKeySet.length; i++) {
			procinstIdsSql.append(resultKeySet[i]);
			if (i == resultKeySet.length - 1) {
				break;
			}
			procinstIdsSql.append(",");
		}
        return procinstIdsSql.toString();
	}

	/**
	 * 流水查询comment 记录
	 * 
	 * @param isDesc      true按照时间倒序排列，false 按照时间升序
	 * @param isLastConstant
	 *            true 只获取每个活动环节最后的人公用comment 和 云之家子流程最后的流转或者正常通过的comment
	 * @param includeUserTask   给跳转和被跳转的时候额外使用的参数
	 * @param includeSSCImageUpload   是否需要滤过SSC影像上传节点的意见
	 */
	public static List<Map<String, String>> getPrintComment(String businessKey, Map<Long, BpmnModel> results,
			boolean hasReject, boolean isLastConstant, Boolean isDesc, Boolean includeUserTask,
			Boolean includeSSCImageUpload, List<Map<String, String>> comments, SimpleDateFormat sdf,
			String table, String multiTable, String source) {
		// Empty lang makes the private overload fall back to the request's language.
		return getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask,
				includeSSCImageUpload, comments, sdf, table, multiTable, source, "");
		
	}

	/**
	 * 传入lang参数为多语言使用，为空时取RequestContext.get().getLang().toString()
	 */
	private static List<Map<String, String>> getPrintComment(String businessKey, Map<Long, BpmnModel> results,
			boolean hasReject, boolean isLastConstant, Boolean isDesc, Boolean includeUserTask,
			Boolean includeSSCImageUpload, List<Map<String, String>> comments, SimpleDateFormat sdf, String table,
			String multiTable, String source, String lang) {
		// The language fills the first SQL placeholder, selecting which localized name columns are
		// returned.
		if (StringUtils.isEmpty(lang)) {
			lang = RequestContext.get().getLang().toString();
		}

		Object[] params;
		// Yunzhijia group ids dropped during a descending last-only pass; older rows of those
		// groups must not rebuild them.
		List<Long> removeyzjPTaskId = new ArrayList<>();//移除的驳回任务任务id
		List<String> actIds = new ArrayList<>();
		// Buffers a Yunzhijia sub-flow's comments by group id; all surviving lists are appended to
		// comments only after the row loop.
		Map<Long, List<Map<String, String>>> yzjs = new HashMap<>();// 用于存放云之家子流程中的记录groupid-comments
		Map<Long, String> yzjIdGroup = new HashMap<>();// yzj groupid-activityid
		// Counts distinct groups seen per activity in ascending order; a count above one triggers
		// pruning of the older groups.
		Map<String, Integer> yzjActivityNum = new HashMap<>();// activityid-num 用于云之家节点判断key(actiityid-groupid)
		// An empty instance map on the main table returns the caller's list unchanged without
		// querying; otherwise params mirror the placeholders the SQL builder emits.
		if (HICOMMENT.equals(table)) {
			// 执行数为0 时不应该继续构造sql
            if (results.size() <= 0) {
				return comments;
            } else {
                // 仅需要语言参数，不需要业务key
                params = new Object[] { lang };
            }
		} else {
			params = new Object[] { lang, businessKey };
		}
		String sql = getPrintCommentSql(isDesc, table, multiTable, results, source);
		// commentId -> 流程实例id
		Map<String, Long> commentIdProcessInstIdResultMap = new HashMap<>(8);
		// Reused across rows; each row overwrites both before use.
		String assignee = null;
		String userNameFormatter = null;
		// Coordinate rows held back in ascending last-only mode, because the task kept for their
		// activity is known only after every row is read.
		List<Map<String, String>> pendingCoordinateComments = new ArrayList<>();
		// Activity id to the task id of the comment kept for it; coordinate rows survive only when
		// their task matches.
		Map<String, String> actIdTaskIdMap = new HashMap<>();
		// Tasks whose reject or terminate rows were dropped; coordinate comments of these tasks
		// are removed at the end.
		Set<String> rejectedTaskIds = new HashSet<>();
		// The DataSet is closed when the block exits, including through the return at its end.
		try (DataSet ds = DB.queryDataSet("wf_task.getCommnet", DBRoute.workflow, sql, params);) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row r = iter.next();
				Map<String, String> c = new HashMap<>(8);
				String commentId = r.getString(COMMENTID);
				c.put(COMMENTID, commentId);
				assignee = r.getString(ASSIGNEE);
				Long processInstanceId = Long.valueOf(r.getString(PROCINSTID));

				// 记录 commentId--procinstId 映射关系

				commentIdProcessInstIdResultMap.put(commentId, processInstanceId);
				// A row counts as delegated only when both owner id and assignor name are present;
				// the displayed assignee is then rewritten and a "delegate" tag is started.
				Long ownerId = r.getLong(OWNERID);
				String assignorName = r.getString(ASSIGNORNAME);
				StringBuilder auditPropNumberSB = new StringBuilder();
				StringBuilder auditPropNameSB = new StringBuilder();
				if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
					assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName, assignee, "replace");
					auditPropNumberSB.append(DELEGATE).append(",");
					auditPropNameSB
							.append(ResManager.loadKDString("委托", "GetCommentForPrintCmd_4", "bos-wf-engine", new Object[0]))
							.append(",");
				}
				
				// Falls back to the assignee when empty.
				userNameFormatter = r.getString(USERNAMEFORMATTER);
				c.put(ASSIGNEE,assignee);
				String activityId = r.getString(ACTIVITYID);
				String activitiName = r.getString(ACTIVITYNAME);
				Task element = null;
				// The node is resolved only when the instance's model was loaded; rows whose
				// activity is not a task in the main process are skipped entirely.
				if (WfUtils.isNotEmpty(activityId) && WfUtils.isNotEmpty(processInstanceId)
						&& results.get(processInstanceId) != null) {
					// 从流程模型中查找节点
                    element = results.get(processInstanceId).getMainProcess()
                        .findFlowElementsOfTypeAndId(Task.class, activityId, false);

                    if (element == null) {
                        continue;
                        // RPA节点的意见不显示
                    } else if ("RPATask".equals(element.getType())) {
                        continue;
					} else if("SSCApprove".equals(element.getType())){
						String subActivityName = r.getString("subactivityname");
						if(StringUtils.isNotBlank(subActivityName)){
							activitiName = activitiName + '-' + subActivityName;
						}
                    }
                    c.put(ELEMENTTYPE, element.getType());
				}
				c.put(TASKID, r.getString(TASKID));
				c.put("source", source);
				//如果是中间集成数据源取值
				if("thirdComment".equals(source)){
					c.put("SOURCESYSTEM", r.getString(SOURCESYSTEM));
				}
				c.put(ACTIVITYNAME,activitiName);
				c.put(ACTIVITYID, r.getString(ACTIVITYID));
				c.put(RESULTNAME, r.getString(RESULTNAME));
				String message = r.getString(MESSAGE);
				// Stored breaks become CRLF line breaks for print, and an empty message is stored
				// as null.
				message = WfUtils.isEmpty(message) ? null : message.replace("<br>","\r\n");
				c.put(MESSAGE, message);
				c.put(SIGNATURE, r.getString(SIGNATURE));
				c.put(STEP, r.getString(STEP));
				c.put(BIZIDENTIFYKEY, r.getString(BIZIDENTIFYKEY));
				// The pattern keeps seconds only, so sortComment breaks ties within one second by
				// step.
				c.put(TIME, sdf.format(r.getDate(APPROVALTIME)));
				c.put(USERNAMEFORMATTER,WfUtils.isEmpty(userNameFormatter) ? assignee : userNameFormatter);
				String type = r.getString(TYPE);
				c.put(TYPE, type);
				// Tags are collected comma-terminated; for example a delegated coordinate row ends
				// as number "delegate,coordinate" with matching localized names.
				if (COORDINATE.equals(type)) {
					auditPropNumberSB.append(COORDINATE).append(',');
					auditPropNameSB.append(WfConfigurationUtil.getCoordinateName()).append(',');
				}
				// A plain comment with an owner but no assignor name is tagged as a transfer
				// rather than a delegation.
				if (COMMENT.equals(type) && !WfUtils.isEmpty(ownerId) && WfUtils.isEmpty(assignorName)) {
					auditPropNumberSB.append(TRANSFER).append(',');
					auditPropNameSB.append(WfConfigurationUtil.getTransferName()).append(',');
				}
				String auditPropNumber = auditPropNumberSB.toString();
				String auditPropName = auditPropNameSB.toString();
				// Drops the trailing comma; both keys are absent when no tag applies.
				if (WfUtils.isNotEmpty(auditPropNumber) && WfUtils.isNotEmpty(auditPropName)) {
					c.put(AUDITPROPNUMBER, auditPropNumber.substring(0, auditPropNumber.length() - 1));
					c.put(AUDITPROPNAME, auditPropName.substring(0, auditPropName.length() - 1));
				}

				// 云之家节点按子流程规则过滤意见
				if (element != null && YunzhijiaTask.class.getSimpleName().equals(element.getType()) && WfUtils.isNotEmpty(processInstanceId)) {
					if (isDesc) {
                        // 倒序查子流程
						filterDescYzjComment(processInstanceId, hasReject, isLastConstant, comments, actIds,
                            removeyzjPTaskId, yzjs, r, c, activityId, element);
                    } else {
                        // 正序查子流程
						filterAscYzjComment(processInstanceId, hasReject, isLastConstant, comments, actIds,
								removeyzjPTaskId, yzjs, r, c, activityId, element, yzjIdGroup, yzjActivityNum);
                    }
				} else {
					if (element != null) {
						String elementType = element.getType();
						// Rows are dropped when user tasks are excluded and this is a UserTask,
						// when user tasks are included but the row is in a sub-process on its
						// first user task, or when image upload nodes are excluded. None of these
						// filters applies if the process has no first user task.
						UserTask firstUserTask = BpmnModelUtil
								.getFirstUserTask(results.get(processInstanceId).getMainProcess());
						if (firstUserTask != null) {
							String firstUserTaskNumber = firstUserTask.getNumber();
							String currentElementNumber = element.getNumber();
							if (
									//父级流程，不包含用户任务的过滤用户任务意见
									(!includeUserTask && "UserTask".equals(elementType))
											||
											(
													//子级流程，需要跳转过滤用户任务意见
													includeUserTask
															&& (r.getLong("superprocinstid")) != 0L
															&& firstUserTaskNumber.equals(currentElementNumber)
											)
											||
											//不需要影像上传节点意见
											(
													!includeSSCImageUpload &&
															("SSCImageUpload".equals(elementType) || "SSCImageUploadNew".equals(elementType))
											)
							) {
								continue;
							}
						}
					}
					// Without hasReject, reject and terminate decisions are hidden, and their task
					// ids are kept so related coordinate comments can be purged after the loop.
					if (!hasReject&&("reject".equalsIgnoreCase(r.getString(DECISIONTYPE)) ||  "terminate".equalsIgnoreCase(r.getString(DECISIONTYPE)))) {
						String rejectedTaskId = r.getString(TASKID);
						if (WfUtils.isNotEmpty(rejectedTaskId)) {
							rejectedTaskIds.add(rejectedTaskId);
						}
						continue;
					}
					if (isLastConstant) { // 如果只获取每个节点的最新一条意见
						// The third-party pass runs after the main pass on the same list, so a
						// third-party row is kept only if an entry with the same activity and task
						// is already there.
						if ("thirdComment".equals(source)) {
							boolean include = false;
							for (Map<String, String> comment : comments) {	
								String taskId = r.getString(TASKID);
								if (activityId != null && activityId.equals(comment.get(ACTIVITYID)) && taskId != null
										&& taskId.equals(comment.get(TASKID))) {									
									include = true;
									break;
								}					
							}
							if (include) {
								comments.add(c);
							}
						} else{
							String currentTaskId = r.getString(TASKID);
							// Coordinate rows survive only when they belong to the task whose
							// comment was kept for the same activity.
							if (COORDINATE.equals(type)) {
								if (isDesc) {
									// In descending order this checks only what earlier rows have
									// recorded for the activity.
									String keptTaskId = actIdTaskIdMap.get(activityId);
									if (keptTaskId != null && keptTaskId.equals(currentTaskId)) {
										comments.add(c);
									}
								} else {
									pendingCoordinateComments.add(c);
								}
							} else {
								// Rows arrive newest step first, so the first row per activity is
								// kept and later ones are ignored.
								if (isDesc) {
									if (!actIds.contains(activityId)) {
										comments.add(c);
										actIds.add(activityId);
										actIdTaskIdMap.put(activityId, currentTaskId);
									}
								} else {
									// 取Row的流程id和c map中的流程id，如果ProcessInstanceId存在且相等，且activityid也相等的就把它从comments去掉。
									Iterator<Map<String, String>> it = comments.iterator();
									while (it.hasNext()) {
										Map<String, String> comment = it.next();
										if (activityId != null && WfUtils.isNotEmpty(processInstanceId) && processInstanceId.equals(commentIdProcessInstIdResultMap.get(comment.get(COMMENTID)))
												&& activityId.equals(comment.get(ACTIVITYID))) {
										    // 同一个流程实例中,同一节点中的前一次意见应该去除
											it.remove();
											break;
										}
									}
									comments.add(c);
									// Later rows overwrite this, so the pending coordinate check
									// sees the last kept task.
									actIdTaskIdMap.put(activityId, currentTaskId);
								}
							}
						}
					} else {
						// Without last-only, every row that passed the filters is kept.
						comments.add(c);
					}
				}
			}
			// Yunzhijia comments are appended after the regular ones; getPrintCommentByType
			// re-sorts the merged list.
			for (List<Map<String, String>> l : yzjs.values()) {
				comments.addAll(l);
			}
			// Resolves held-back coordinate rows against the final kept task per activity.
			if (!isDesc && !pendingCoordinateComments.isEmpty()) {
				for (Map<String, String> coordComment : pendingCoordinateComments) {
					String coordActId = coordComment.get(ACTIVITYID);
					String coordTaskId = coordComment.get(TASKID);
					String keptTaskId = actIdTaskIdMap.get(coordActId);
					if (keptTaskId != null && keptTaskId.equals(coordTaskId)) {
						comments.add(coordComment);
					}
				}
			}
			// Runs after the loop so coordinate comments read before their task's reject row are
			// removed too.
			if (!hasReject&& !rejectedTaskIds.isEmpty()) {
				comments.removeIf(comment -> COORDINATE.equals(comment.get(TYPE))
						&& rejectedTaskIds.contains(comment.get(TASKID)));
			}
			// Returns the same list object the caller passed in, now extended.
			return comments;
		}
	}

	/**
	 * 正序查询云之家子流程意见
	 */
	private static void filterAscYzjComment(Long proinstId, boolean hasReject, boolean isLastConstant,
			List<Map<String, String>> comments, List<String> actIds, List<Long> removeyzjPTaskId,
			Map<Long, List<Map<String, String>>> yzjs, Row r, Map<String, String> c, String activityId, Task element,
			Map<Long, String> yzjIdGroup, Map<String, Integer> yzjActivityNum) {

		// A row whose task id equals its group id, and which is not a coordinate row, is the
		// group's closing record. It is never added itself, while every other row belongs to the
		// group it names.
		if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()
				&& !COORDINATE.equals(c.get(TYPE))) {
			// groupId == taskId
			// 子流程的结束意见
			if (isLastConstant && yzjActivityNum.get(activityId) != null && yzjActivityNum.get(activityId) > 1) {
                // 同一节点有多个子流程时，只保留当前子流程的意见
				for (Map.Entry<Long, String> entry : yzjIdGroup.entrySet()) {
					Long groupId = entry.getKey();
					// 移除本节点其他子流程的意见
					if (entry.getValue() != null && entry.getValue().equals(activityId) && groupId != null && !groupId.equals(r.getLong(GROUPID))) {
						// In last-only mode, a closing record for an activity with several groups
						// discards the other groups' buffers, keeping the group that closed last
						// in time order. For example, groups 11 and 12 under activity X: closing
						// 12 removes group 11's list.
						yzjs.remove(groupId);
					}
				}
            }
		} else {
			// groupId != taskId
			// 子流程的非end的意见
			// 获取云之家流转规则
			c.put(THROUGHRULE,
					BpmnModelUtil.getYunzhijiaThroughRules((YunzhijiaTask) element, proinstId));
			// The first row of a group opens its buffer, ties the group to the activity and
			// increments that activity's group count, so a second group under X makes the count 2.
			if (yzjs.get(r.getLong(GROUPID)) == null) {
				List<Map<String, String>> yzjcs = new ArrayList<>();
				yzjs.put(r.getLong(GROUPID), yzjcs);
				actIds.add(activityId);
				yzjIdGroup.put(r.getLong(GROUPID), activityId);
				int size = yzjActivityNum.get(activityId) == null ? 0 : yzjActivityNum.get(activityId);
				size++;
				yzjActivityNum.put(activityId, size);
			}

			// not end
			if (isLastConstant) {
				// 只保留非驳回的意见
				if (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {

					// In last-only mode reject rows are dropped even when hasReject is set.
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
            } else {
                // 只处理还未被驳回的
				if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					// Otherwise reject rows are kept only when hasReject is set.
					yzjs.get(r.getLong(GROUPID)).add(c);
                }

            }
        }

	}

	/**
	 * 倒序查询云之家子流程意见
	 */
	private static void filterDescYzjComment(Long proinstId, boolean hasReject, boolean isLastConstant,
			List<Map<String, String>> comments, List<String> actIds, List<Long> removeyzjPTaskId,
			Map<Long, List<Map<String, String>>> yzjs, Row r, Map<String, String> c, String activityId, Task element) {

		// In descending order a group's rows arrive newest first, so the closing record decides
		// the group's fate before its member rows are handled.
		if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()
				&& !COORDINATE.equals(c.get(TYPE))) {
			// groupId == taskId
			// 当前子流程的结束意见
			if (isLastConstant) {
				// 只处理已经是结束的也不是驳回的
				if (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					// The first non-reject closing record per activity opens an empty buffer and
					// claims the activity; older closings for the same activity are blacklisted so
					// their members are skipped.
					if (!actIds.contains(activityId)) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjs.put(r.getLong(GROUPID), yzjcs);
            			actIds.add(activityId);
					} else {
						removeyzjPTaskId.add(r.getLong(GROUPID));
						yzjs.remove(r.getLong(GROUPID));
                    }
				} else {

					// A rejected closing blacklists the whole group in last-only mode.
					removeyzjPTaskId.add(r.getLong(GROUPID));
					yzjs.remove(r.getLong(GROUPID));
				}

            } else {

                // not last
				// 子流程结束时将其意见添加到父流程
				if (yzjs.get(r.getLong(TASKID)) != null && (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE)) || hasReject)) {
					// Without last-only, a closing record flushes the group's buffered rows
					// straight into comments unless it is a reject hidden by hasReject. The buffer
					// is removed either way, so a later row of that group starts a new one.
					comments.addAll(yzjs.get(r.getLong(TASKID)));

                }
				yzjs.remove(r.getLong(TASKID));
            }
		} else {
			// groupId != taskId
			// 子流程的非end的意见
			// 获取流转规则
			c.put(THROUGHRULE,
					BpmnModelUtil.getYunzhijiaThroughRules((YunzhijiaTask) element, proinstId));

			// No buffer yet: in last-only mode this is a group without an accepted closing record,
			// and it still opens one unless blacklisted.
			if (yzjs.get(r.getLong(GROUPID)) == null) {

				if (!isLastConstant) {
					// 只处理还未被驳回的
					if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjcs.add(c);
						yzjs.put(r.getLong(GROUPID), yzjcs);
					}
			} else {
                        // 已经是end逆向查询的时候
				if (!removeyzjPTaskId.contains(r.getLong(GROUPID))) {
					List<Map<String, String>> yzjcs = new ArrayList<>();
					yzjcs.add(c);
					yzjs.put(r.getLong(GROUPID), yzjcs);
					actIds.add(activityId);
				}
            }
            } else {

				// An open buffer takes each row except rejects hidden by hasReject.
				if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {

					yzjs.get(r.getLong(GROUPID)).add(c);
                    }
                }
            }
		}

	/**
	 * Delegates with an empty lang, which resolves to the request's language.
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
			boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload,
			Boolean includeSubPro, String entityNumber, Boolean isAllComments) {
		return getPrintCommentByType(businessKey,hasReject,isLastConstant, isDesc,includeUserTask,includeSSCImageUpload,includeSubPro,entityNumber,isAllComments,"");
	}

	/**
	 * 传入lang参数为多语言使用，为空时取RequestContext.get().getLang().toString()
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
			boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload,
			Boolean includeSubPro, String entityNumber, Boolean isAllComments, String lang) {
		// One list and one formatter serve both passes, so the third-party pass can match the main
		// pass's rows and all times parse alike in sorting.
		List<Map<String, String>> comments = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<Long, BpmnModel> results = getProcess(businessKey, includeSubPro, entityNumber, isAllComments);

		// The main-table pass needs resolved instances; the third-party pass runs even without
		// them, scoped by business key alone.
		if (results.size() > 0) {
			getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask,
					includeSSCImageUpload, comments, sdf, HICOMMENT, HICOMMENTMULTI, "comment", lang);
		}

		Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		if (printTrdApprovalRecord) {
			getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask,
					includeSSCImageUpload, comments, sdf, TRDHICOMMENT, TRDHICOMMENTMULTI, "thirdComment", lang);
		}

		// The merged list is unordered after Yunzhijia appends and the third-party pass, so it is
		// always re-sorted here.
		if (isDesc) {
			sortComment(comments, sdf, "desc");
		} else {
			sortComment(comments, sdf, "asc");
		}
		return comments;
	}

	@Deprecated
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
			boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload,
			Boolean includeSubPro) {
		// Same flow as the newer overload, but with no entity filter, isAllComments false and the
		// language taken from the request.
		List<Map<String, String>> comments = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<Long, BpmnModel> results = getProcess(businessKey, includeSubPro, null, false);

		if (results.size() > 0) {
			getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask,
					includeSSCImageUpload, comments, sdf, HICOMMENT, HICOMMENTMULTI, "comment");
		}

		Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		if (printTrdApprovalRecord) {
			getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask,
					includeSSCImageUpload, comments, sdf, TRDHICOMMENT, TRDHICOMMENTMULTI, "thirdComment");
		}

		if (isDesc) {
			sortComment(comments, sdf, "desc");
		} else {
			sortComment(comments, sdf, "asc");
		}
		return comments;
	}

	/**
	 * Returns descValue only for "desc"; any other order, including null, yields otherValue.
	 */
	private static int compareWithFiled(String order, int descValue, int otherValue) {
		if ("desc".equals(order)) {
			return descValue;
		} else {
			return otherValue;
		}
	}

	/**
	 * Sorts by parsed time, then by numeric step. Example: ascending, A at 10:00 step 3 and B at
	 * 10:00 step 2 puts B first; "desc" puts A first. A parse failure is logged and the pair
	 * counts as equal, and List.sort is stable, so such pairs keep their order.
	 */
	public static void sortComment(List<Map<String, String>> comments, SimpleDateFormat sdf, String order) {
		// comments按照审批时间排序
		comments.sort(new Comparator<Map<String, String>>() {

			// Named after the anonymous comparator class, not the enclosing command.
			private Log logger = LogFactory.getLog(this.getClass());

			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				try {
					// 时间不同直接比时间
					long o1Time = sdf.parse(o1.get(TIME)).getTime();
					long o2Time = sdf.parse(o2.get(TIME)).getTime();
					if (o1Time > o2Time) {
						return compareWithFiled(order, -1, 1);
					} else if (o1Time == o2Time) {
						// 时间相同时按步骤排序
						Integer o1Step = Integer.valueOf(o1.get(STEP));
						Integer o2Step = Integer.valueOf(o2.get(STEP));
						if (o1Step.equals(o2Step)) {
							return 0;
						}
						if (o1Step > o2Step) {
							return compareWithFiled(order, -1, 1);
						} else {
							return compareWithFiled(order, 1, -1);
						}
					} else {
						return compareWithFiled(order, 1, -1);
					}
				} catch (ParseException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
				return 0;
			}
		});
	}

	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
			boolean order) {
		// The third argument becomes isLastConstant; the rest are fixed: ascending, user tasks
		// excluded, image uploads included, no sub-processes, no entity filter.
		return GetCommentForPrintCmd.getPrintCommentByType(businessKey, hasReject, order, Boolean.FALSE,
				Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, "", Boolean.FALSE);
	}

	public static Map<Long, BpmnModel> getProcess(String businessKey, Boolean includeSubPro, String entityNumber,
			Boolean isAllComments) {
		// Reads history instances for the business key, newest first, and maps instance id to its
		// BPMN model. The LinkedHashMap keeps that order for the selection loop and keeps one row
		// per instance id.
		logger.debug(String.format("【get-process-instance】 [%s],[%s],[%s],[%s]", businessKey, includeSubPro, entityNumber,
				isAllComments));
		Map<Long, BpmnModel> result = new HashMap<>();
		if (WfUtils.isNotEmpty(businessKey)) {
			List<Object> paramsList = new ArrayList<>(8);
			StringBuilder sql = new StringBuilder(
					"select a.FPROCINSTID proinstid,a.FPROCDEFID prodefid,a.FSUPERPROCINSTID superprocinstid,a.fprocesstype processtype from t_wf_hiprocinst a ");
			sql.append(" where a.FBUSINESSKEY = ? ");
			paramsList.add(businessKey);
			// With isAllComments and an entity number, every instance of that entity is read;
			// otherwise end type "20" is excluded and the entity filter is optional.
			if (isAllComments && WfUtils.isNotEmpty(entityNumber)) {
				sql.append("   and a.fentitynumber=?  ");
				paramsList.add(entityNumber);
			} else {
				sql.append("  and a.fendtype<> ? ");
				paramsList.add("20");
				if (WfUtils.isNotEmpty(entityNumber)) {
					sql.append(" and a.fentitynumber=?  ");
					paramsList.add(entityNumber);
				}
			}
			sql.append(" order by a.fcreatedate desc");
			
			Map<Long, DynamicObject> hiProIns = new LinkedHashMap<>();
			try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql.toString(), paramsList.toArray())) {
				DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(ds);
                // A null collection yields an empty map.
                if (dynamicObjects == null) {
					return result;
                }
                for (DynamicObject dyn : dynamicObjects) {
                    hiProIns.put(dyn.getLong("proinstid"), dyn);
                }
			}

			// BizFlow instances are never returned themselves, but stay in hiProIns so their
			// children can be recognized.
			for (Map.Entry<Long,DynamicObject> entry : hiProIns.entrySet()) {
				DynamicObject dynamicObject = entry.getValue();
				String processType = dynamicObject.getString("processtype");
				// 跳过BizFlow流程本身，其下的子流程单独处理
				if(!"BizFlow".equals(processType)){
					Long procinstDefId = dynamicObject.getLong(PRODEFID);
					Long procinstId = dynamicObject.getLong(PROINSTIDLOWER);
					Long superProcessInsId = dynamicObject.getLong("superprocinstid");

					if (includeSubPro) {
						// 拿到所有子流程的最新的审批意见
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
						result.put(procinstId, bpmnModel);
						// This reduces to breaking on a top-level instance unless isAllComments is
						// set. For example, newest-first rows [sub 3 under 1, top 1, top 0] add 3
						// and 1, then stop.
						if ((!isAllComments || superProcessInsId.longValue() != 0L) && superProcessInsId.longValue() == 0L) {
                            break;
                        }
                    } else {
						// 拿到所有流程的最新的审批意见
						if (superProcessInsId.longValue() == 0L) {
							BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
							result.put(procinstId, bpmnModel);
							if (!isAllComments) {
								break;
							}
						} else {
							if (hiProIns.get(superProcessInsId) != null && "BizFlow".equals(hiProIns.get(superProcessInsId).getString("processtype"))) {
								BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
								result.put(procinstId, bpmnModel);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 判断是否忽略申请人协同记录
	 */
	@Deprecated
	private static boolean ignoreCoordinateRecordForSpecialScene(Task element ,Long procInstId,Iterator<Row> iter) {

		// Drains the whole iterator, collecting rows only when the element is a Yunzhijia task
		// with an instance id. Flags true when the last rejected closing row's assignee lacks the
		// requester-coordinate owner's name and the last rejected member row's assignee lacks that
		// coordinate's assignee. Any exception is logged and yields false.
		boolean flag = false;
		List<Map<String,Object>> tempDataList = new ArrayList<>(2);
		try{
			while (iter.hasNext()) {
				Row r = iter.next();
				if (element != null && "YunzhijiaTask".equals(element.getType()) && WfUtils.isNotEmpty(procInstId)) {
					Map<String,Object> map = new HashMap<>(12);
					map.put("step", r.getString("step"));
					map.put("activityName", r.getString("activityName"));
					map.put("activityId", r.getString("activityId"));
					map.put("bizIdentifyKey", r.getString("bizIdentifyKey"));
					map.put("ownerId", r.getLong(OWNERID));
					map.put("taskId",r.getLong("taskId"));
					map.put("commentId",r.getString("commentId"));
					map.put("assignee",r.getString("assignee"));
					map.put("resultName",r.getString("resultName"));
					map.put("type",r.getString("type"));
					map.put("groupId",r.get(GROUPID));
					map.put("decisionType", r.getString("decisionType"));
					tempDataList.add(map);
				}

			}
			String requestOwner = "";
			String requestAssignee = "";
			String rejectAssignee = "";
			String allAssignee = "";
			if(tempDataList.size() > 0){
				for (Map<String,Object> map : tempDataList){
					String type = String.valueOf(map.get("type"));
					Long taskId = Long.parseLong(String.valueOf(map.get("taskId")));
					// A missing group id is read as 0, so such a row counts as a closing record
					// only when its task id is 0.
					Long groupId = map.get(GROUPID) != null && map.get(GROUPID) != "" ? Long.parseLong(String.valueOf(map.get(GROUPID))):0L;
					if("coordinate".equals(type)  && Long.parseLong(String.valueOf(map.get(OWNERID))) != 0L){
						//申请人协同
						Long requestOwenId = Long.parseLong(String.valueOf(map.get(OWNERID)));
						requestOwner = getOwnerName(requestOwenId);
						requestAssignee =(String)map.get(ASSIGNEE);
					}

					// Later matches overwrite earlier ones, so the last reject rows read decide
					// the result.
					if("reject".equalsIgnoreCase(String.valueOf(map.get(DECISIONTYPE)))){
						if(groupId.longValue() == taskId.longValue()){
							allAssignee = (String)map.get(ASSIGNEE);
						}else{
							rejectAssignee = (String)map.get(ASSIGNEE);
						}
					}

				}
			}

			if(WfUtils.isNotEmpty(allAssignee)
					&& !allAssignee.contains(requestOwner)
					&& WfUtils.isNotEmpty(rejectAssignee)
					&& !rejectAssignee.contains(requestAssignee)){
				flag = true;
			}

		}catch (Exception e){
			logger.error("invoke method ignoreCoordinateRecordForSpecialScene occurred exception:"+WfUtils.getExceptionStacktrace(e));
		}

		return flag;
	}

	@Deprecated
	private static String getOwnerName(Long owenId){
		// Looks up the user's display name for the current request language and returns an empty
		// string when there is no matching row.
		String owner = "";
		StringBuilder sql = new StringBuilder(" select ftruename  from  t_sec_user_l  where fid= ").append(owenId);
		sql.append(" and  flocaleid=").append("'").append(RequestContext.get().getLang().name()).append("'");
		try (DataSet ds = DB.queryDataSet("wf_task.getIsRequestCoordinate", DBRoute.basedata, sql.toString(), null)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row r = iter.next();
				owner = r.getString("ftruename");
			}
		}
		return owner;
	}

}
