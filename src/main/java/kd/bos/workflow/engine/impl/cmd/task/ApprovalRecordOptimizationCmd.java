/*
 * Builds the approval-record timeline for one workflow process instance as a list of display
 * groups. When no instance is found, it falls back to third-party comments looked up by business
 * key. execute resolves the latest historic instance. getAllApprovalItems then gathers historic
 * comment items, current pending task items and unfinished special-activity items.
 * appendProcessStatusItem adds a closing completed/terminated marker, and formatData buckets the
 * items by group id into ApprovalRecordGroup objects, which per-node-type format plugins may
 * rewrite. The collection steps fill instance fields (transfer logs, delegate participants, user
 * ids, pending group ids, the current node's items) that the later enrichment and grouping steps
 * read, so the call order inside execute is what makes the result complete. These fields are never
 * reset at the start of execute.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

public class ApprovalRecordOptimizationCmd implements Command<List<IApprovalRecordGroup>> {

	/**
	 * Instance logger. Used for timing traces, swallowed plugin errors and unparsable record
	 * times.
	 */
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * Type value shared by participants, comments and handle logs for coordination. Items of this
	 * type are dropped from the record, and it also drives the admin auto-coordinate lookup.
	 */
	public static final String COORDINATE = "coordinate";
	/**
	 * Compared against the lower-cased activity id. A pending task whose activity id contains it
	 * shows a "pending assignment" result instead of its state text.
	 */
	private static final String SSCAPPROVE = "sscapprove";
	/**
	 * When scene holds this value, getChildren keeps repeated activity names on every child
	 * instead of blanking them.
	 */
	public static final String SCENE_API = "scene_api";
	/**
	 * Used as handle state, group decision type and state label key for manually suspended tasks.
	 * It is also the value formatData checks to rename the group.
	 */
	private static final String MANUALSUSPENDED = "manualSuspended";
	/**
	 * Filled from the resolved historic instance in execute when the constructor did not supply
	 * it. It is copied as text onto every item.
	 */
	protected Long procDefId;
	protected Long processInstanceId; // 流程实例id
	protected String businesskey; // 业务标识
	/**
	 * Only passed through to historic items as their end type. The status item uses the instance's
	 * own end type instead.
	 */
	protected String endType;
	/**
	 * Task ids that act as group parents. History processing adds YunzhijiaTask parent ids, and
	 * pending rows with parent "0" add their own ids. createApprovalRecordItems removes an id the
	 * first time a comment for that task arrives, after pushing that comment's decision type onto
	 * the group's earlier items.
	 */
	private Set<String> groups = new HashSet<>();
	/**
	 * When non-empty, only items whose task id equals it (ignoring case) become
	 * curNodeApprovalItems. Otherwise all pending items do.
	 */
	private String curTaskId = null;
	/**
	 * Only read in formatData, where it makes a manually suspended group take the item's activity
	 * name.
	 */
	private Boolean isNewApprovalRecord = Boolean.FALSE;
	/**
	 * Items of the node being viewed. getChildren hands them to each item only for the length of
	 * the format plugin call.
	 */
	private List<IApprovalRecordItem> curNodeApprovalItems = new ArrayList<>();
	private String scene;
	/**
	 * Captured from the request context at construction. It is compared as text with pending
	 * participant ids and parsed with Long.valueOf for coordinate checks.
	 */
	private String currentUserId = RequestContext.get().getUserId();
	/**
	 * Lazy cache for the global display setting. Null means it has not been loaded yet.
	 */
	private Boolean isDisplaySetting = null;
	/**
	 * Short display pattern. For example, a user-zone time of 14 March 14:05 formats as "03/14
	 * 14:05". A new SimpleDateFormat is built at each use.
	 */
	private static final String MMDDHHMM = "MM/dd HH:mm";
	private static final String FTRUENAME = "ftruename";
	/**
	 * Column names and aliases fed to WfMultiLangUtils.getGeneralLangSQL when building the
	 * multilingual select lists.
	 */
	private static final String FMESSAGE = "fmessage";
	private static final String FRESULTNAME = "fresultname";
	private static final String FASSIGNEE = "fassignee";
	private static final String FACTIVITYNAME = "factivityname";
	private static final String SUBACTIVITYNAME = "subactivityname";
	private static final String FUSERNAMEFORMATTER = "fusernameformatter";
	private static final String FACTIVITYID = "factivityid";
	private static final String FTASKID = "ftaskid";
	private static final String USERNAME = "username";
	private static final String ACTID = "actid";
	private static final String STATE = "state";
	private static final String TASKID = "taskid";
	private static final String ASSIGNORNAME = "assignorname";
	private static final String FTRUSTNAME = "ftrustname";
	private static final String TRUSTNAME = "trustname";
	private static final String FTRUSTNAMEFORMAT = "ftrustnameformat";
	private static final String TRUSTNAMEFORMAT = "trustnameformat";
	/**
	 * Historic variable names read from a YunzhijiaTask's parent task to rebuild its pass rule in
	 * getYunzhijiaVoteRule.
	 */
	private static String[] varnames = new String[] { "businessModel", "passPercentage", "passFraction", "showThroughRules", "throughRulesType", "rulesContent", "passType"};
	/**
	 * Key format for delegateParticipantMap. Task 101 and user 7 give "taskId=101ownerId=7". A
	 * null id becomes the text "null", so it never matches a stored key.
	 */
	private static final String DELEGATEKEY = "taskId=%1sownerId=%2s";

	/**
	 * Participants that carry a trust name, keyed by task id and participant user id. It is filled
	 * by prepareDelegateTask and read when building delegate names and transfer notes.
	 */
	private Map<String, HistoricIdentityLinkEntity> delegateParticipantMap = new HashMap<String, HistoricIdentityLinkEntity>(0);
	/**
	 * User ids whose bos_user rows setGeneralMsg loads in one query. Owners of delegated transfers
	 * and every owner/user seen on historic comments are added here.
	 */
	private Set<Long> userIdSet = new HashSet<>();
	/**
	 * First holds task ids that have coordinate handle logs. It is then narrowed to those where
	 * the current user is a linked user, or the user or owner of a coordinate comment.
	 */
	private Set<Long> coordianteTaskSet = new HashSet<>();

	/**
	 * Task id to its transfer handle logs (admin-forced ones excluded). It is read by
	 * setTransferMsg and by the owner collection for pending items.
	 */
	private Map<Long, List<TaskHandleLogEntity>> transferTaskMap = new HashMap<Long, List<TaskHandleLogEntity>>();

	public static final String BACKTOBAKCK = "1";

	/**
	 * Minimal form. The process definition id is taken from the resolved instance, and no current
	 * task is marked.
	 */
	public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
	}

	public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, Long procDefId, String endType) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.procDefId = procDefId;
		this.endType = endType;

	}

	/**
	 * An empty current task id is normalised to "" so that getAllApprovalItems treats it as
	 * absent. The scene controls activity-name blanking in getChildren.
	 */
	public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, String curTaskId, String scene) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.scene = scene;
		this.curTaskId = WfUtils.isEmpty(curTaskId) ? "" : curTaskId;
	}

	public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, String curTaskId) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.curTaskId = curTaskId;
	}

	/**
	 * The flag only changes how manually suspended groups are named in formatData.
	 */
	public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.curTaskId = curTaskId;
		this.isNewApprovalRecord = isNewApprovalRecord;
	}

	/**
	 * Resolves the instance, gathers items, appends the status marker, groups them, then lets
	 * node-type plugins reformat each group. Any KDException from the whole build yields an empty
	 * list.
	 */
	public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
		long startTime = System.currentTimeMillis();
		logger.debug("start execute ApprovalRecordCmd at " + startTime);
		logger.info("审批记录，businessKey：" + businesskey);
		// A business key of "0" returns an empty list before any lookup.
		if ("0".equals(businesskey)) {
			return Collections.emptyList();
		}
		try {
			HistoricProcessInstanceEntity entity = null;
			// An explicit instance id is tried first. The business key is used only when that
			// finds nothing, and both look up the latest auditflow instance.
			if (WfUtils.isNotEmpty(processInstanceId)) {
				entity = commandContext.getHistoricProcessInstanceEntityManager().findLatestAuditflowInstanceByProcessInstanceId(processInstanceId);
			}
			if (entity == null && WfUtils.isNotEmpty(businesskey)) {
				entity = commandContext.getHistoricProcessInstanceEntityManager().findLatestAuditflowInstanceByBusinessKey(businesskey);
			}
			if (entity == null) {
				// With no instance at all, only third-party comments are returned. Their query
				// still filters by processInstanceId whenever that field is non-empty.
				return getTrdCommentByBusinessKey();
			}

			// Overwrites the field with the resolved instance id so that every later query,
			// including the ones made through helper methods, uses it.
			processInstanceId = entity.getProcessInstanceId();
			if (WfUtils.isEmpty(procDefId)) {
				procDefId = entity.getProcessDefinitionId();
			}
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
			Process process = bpmnModel.getMainProcess();

			// 获取审批记录
			List<ApprovalRecordItem> itemList = getAllApprovalItems(process);
			// Runs after collection so the status marker is the last item. formatData then places
			// its group last.
			appendProcessStatusItem(commandContext, itemList, process);
			List<IApprovalRecordGroup> list = formatData(itemList, process);
			logger.debug("list size before format is:" + list.size());
			try {
				// The first child's activity id picks the node type, and a format plugin
				// registered for that type replaces the group's children. A KDException stops the
				// loop. Groups handled before it keep their plugin output, and later ones stay as
				// built.
				Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
				for (IApprovalRecordGroup group : list) {
					if (WfUtils.isNotEmpty(group.getChildren().get(0).getActivityId())) {
						String type = process.getFlowElement(group.getChildren().get(0).getActivityId()).getType();
						String formatter = ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
						if (WfUtils.isNotEmpty(formatter)) {
							@SuppressWarnings("unchecked")
							List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter,
									group.getChildren());
							group.setChildren(ret);
						}
					}
				}
			} catch (KDException e) {
				logger.info(e.getStackTraceMessage());
			}

			logger.debug("list size after format is:" + list.size());
			long endTime = System.currentTimeMillis();
			logger.debug("end execute ApprovalRecordCmd at " + endTime);
			logger.debug(String.format("cost %s", (endTime - startTime)));
			return list;

		} catch (KDException e) {
			logger.warn(e.getStackTraceMessage());
			return Collections.emptyList();
		}

	}

	/**
	 * Appends one completed/terminated marker for an ended top-level instance whose model has
	 * audit nodes. Running instances, sub-process instances, empty end types and end type "20" get
	 * none.
	 */
	private void appendProcessStatusItem(CommandContext commandContext, List<ApprovalRecordItem> itemList, Process process) {
		// 补充流程状态提示记录：审批完成/审批终止
		if (WfUtils.isEmpty(processInstanceId)) {
			return;
		}
		// Reloads only the three columns needed for the end-state checks.
		HistoricProcessInstanceEntity procStatusEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId, "endTime,endType,superProcessInstanceId");

		if (procStatusEntity == null || procStatusEntity.getEndTime() == null) {
			return;
		}
		// 子流程审批记录，不需要显示流程状态
		if (WfUtils.isNotEmpty(procStatusEntity.getSuperProcessInstanceId())) {
			return;
		}
		String processEndType = procStatusEntity.getEndType();
		// 流程结束类型为空时，不需要显示流程状态
		if (WfUtils.isEmpty(processEndType)) {
			return;
		}
		// 流程结束类型为20时不需要显示
		if ("20".equals(processEndType)) {
			return;
		}
		// 流程不包含审批节点时，不需要显示流程状态
		if (process != null && process.findFlowElementsOfType(AuditTask.class, true).isEmpty()) {
            return;
		}

		ApprovalRecordItem statusItem = new ApprovalRecordItem();
		// A fresh global id as group makes the marker form a group of its own in formatData.
		statusItem.setGroup(String.valueOf(DBServiceHelper.genGlobalLongId()));
		statusItem.setProcInstId(processInstanceId.toString());
		statusItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
		statusItem.setEndType(processEndType);
		statusItem.setNodeType("processStatus");
		statusItem.setSource("comment");
		if (process != null) {
			statusItem.setProcessCode(process.getNumber());
			statusItem.setProcessName(process.getName());
			statusItem.setProcessVersion(process.getVersion());
		}
		// 流程结束时间
		Date endTime = procStatusEntity.getEndTime();
		// The display time is the instance end time in the user's zone, with the same three time
		// fields that comment items carry.
		statusItem.setTime(WfUtils.parseToUserZoneDateString(endTime));
		Date userZoneDate = WfUtils.getUserZoneDate(endTime);
		statusItem.setFormatTime(userZoneDate.getTime());
		statusItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));

		// End type "10" produces the completed texts. Any other non-empty end type that passed the
		// checks above produces terminated.
		boolean isNormalEnd = "10".equals(processEndType);
		if (isNormalEnd) {
			String completedText = ResManager.loadKDString("审批完成", "ApprovalRecordCmd_13", "bos-wf-engine");
			statusItem.setHandleState("completed");
			statusItem.setDecisionType("completed");
			statusItem.setGroupDecisionType("completed");
			// The leading space on the result and the trailing space on the name follow the
			// padding used for comment items.
			statusItem.setResult(" " + completedText);
			statusItem.setActivityName(completedText + " ");
		} else {
			String terminatedText = ResManager.loadKDString("审批终止", "ApprovalRecordCmd_14", "bos-wf-engine");
			statusItem.setHandleState("terminated");
			statusItem.setDecisionType("terminated");
			statusItem.setGroupDecisionType("terminated");
			statusItem.setResult(" " + terminatedText);
			statusItem.setActivityName(terminatedText + " ");
		}
		itemList.add(statusItem);
	}

	/**
	 * 获取所有的审批记录，包括历史的和当前的
	 *
	 * @param process
	 * @return
	 */
	private List<ApprovalRecordItem> getAllApprovalItems(Process process) {
		// Must run first. It fills transferTaskMap and userIdSet, which setGeneralMsg reads while
		// enriching historic items.
		prepareCoordinateTransferTask();
		List<ApprovalRecordItem> itemList = new ArrayList<ApprovalRecordItem>();
		List<ApprovalRecordItem> allApprovalItems = this.getApprovaledItems(process);
		itemList.addAll(allApprovalItems);
		// 取当前待审批节点
		List<ApprovalRecordItem> curTempItems = this.getAllCurrentApprovalItems(itemList, process);
		itemList.addAll(curTempItems);
		// With no current task id, or nothing collected, the current node is all pending items.
		// Otherwise it is every item, historic or pending, whose task id matches.
		if (itemList.isEmpty() || WfUtils.isEmpty(this.curTaskId)) {
            this.curNodeApprovalItems.addAll(curTempItems);
		} else {
            // 取当前任务对应的审批记录
            for (ApprovalRecordItem item : itemList) {
				if (this.curTaskId.equalsIgnoreCase(item.getTaskId())) {
                    this.curNodeApprovalItems.add(item);
				}
            }
		}
		return itemList;
	}

	/**
	 * 获取 发起协同/转交 的任务，用来前置转交提示语的逻辑
	 */
	private void prepareCoordinateTransferTask() {
		if (WfUtils.isNotEmpty(this.processInstanceId)) {
			CommandContext commandContext = Context.getCommandContext();
			// 查询转交的任务
			List<String> type = new ArrayList<String>(2);
			type.add("transfer");
			type.add("coordinate");
			QFilter qProcessInstanceId = new QFilter("processInstanceId", "=", processInstanceId);
			QFilter qType = new QFilter("type", "in", type);
			QFilter qOwner = new QFilter("ownerId", "!=", 1);
			List<TaskHandleLogEntity> handleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(new QFilter[]{qProcessInstanceId, qType, qOwner},
					"type,taskId,ownerId,owner,ownerformat,assignee,assigneeformat,delegateid,scenes,isadminforward", null);
			// When the handle-log table has no matching rows, the operation log is read instead,
			// with "coordinateRequest" added to the types.
			if(handleLogs == null || handleLogs.isEmpty()) {
				type.add("coordinateRequest");
				handleLogs = WfOperationLogUtil.getTransferRecordsByProcInstId(this.processInstanceId, type);
			}
			for (TaskHandleLogEntity hl : handleLogs) {
				if ("transfer".equals(hl.getType())) {
					// 管理员强制转审的任务不用保存
					if (hl.getIsadminforward()) {
						continue;
					}
					List<TaskHandleLogEntity> hlList = this.transferTaskMap.get(hl.getTaskId());
					if (hlList == null || hlList.isEmpty()) {
						hlList = new ArrayList<TaskHandleLogEntity>();
						this.transferTaskMap.put(hl.getTaskId(), hlList);
					}
					hlList.add(hl);
					// The owner of a delegated transfer is added to userIdSet so that
					// setTransferMsg can find its bos_user row.
					if (hl.getDelegateId() > 0L) {
						this.userIdSet.add(hl.getOwnerId());
					}
				} else {
					this.coordianteTaskSet.add(hl.getTaskId());
				}
			}
			// 获取识别点-当前用户是否显示协办任务标签
			if (!this.coordianteTaskSet.isEmpty()) {
				QFilter qFilter = new QFilter("taskid", "in", this.coordianteTaskSet);
				QFilter qCoordinate = new QFilter("type", "=", COORDINATE);
				List<IdentityLinkEntity> hilList = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{qFilter}, "taskid, userid", null);
				List<CommentEntity> commentList = commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[]{qFilter, qCoordinate}, "taskid, userid, ownerid",
						null);
				this.coordianteTaskSet.clear();
				for (IdentityLinkEntity entity : hilList) {
					if (Long.valueOf(this.currentUserId).equals(entity.getUserId())) {
						this.coordianteTaskSet.add(entity.getTaskId());
					}
				}
				for (CommentEntity comment : commentList) {
					if (Long.valueOf(this.currentUserId).equals(comment.getUserId()) || Long.valueOf(this.currentUserId).equals(comment.getOwnerId())) {
						this.coordianteTaskSet.add(comment.getTaskId());
					}
				}
			}
		}
	}

	/**
	 * Standard and, when the switch is on, third-party historic comments, for the given process.
	 */
	private List<ApprovalRecordItem> getApprovaledItems(Process process) {
		return this.getApprovaledItems(process, Boolean.TRUE);
	}

	/**
	 * Collects historic items from the standard comment table, the third-party table or both, then
	 * enriches them. A false flag skips the standard comments, which the business-key fallback
	 * uses.
	 */
	@SuppressWarnings("unchecked")
	private List<ApprovalRecordItem> getApprovaledItems(Process process, Boolean containStandardComment) {
		// 查询委托人关系，用于设置转交说明
		this.prepareDelegateTask();
		// 查询审批记录
		List<ApprovalRecordItem> approvalRecordItems = new ArrayList<ApprovalRecordItem>();
		Map<Long, ApprovalRecordItem> recordMap = new HashMap<Long, ApprovalRecordItem>();
		List<Long> taskIds = new ArrayList<Long>();
		if (containStandardComment) {
			queryApprovalItems(approvalRecordItems, recordMap, "T_WF_HICOMMENT", "T_WF_HICOMMENT_L", "comment", taskIds, process);
		}
		// 标准节点审批记录数量
		int standardCommentSize = approvalRecordItems.size();

		boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();
		if (showTrdApprovalRecord) {
			// 获取第三方节点回传审批意见
			queryApprovalItems(approvalRecordItems, recordMap, "T_WF_TRDHICOMMENT", "T_WF_TRDHICOMMENT_L", "thirdComment",
					taskIds, process);
		}
		// 补充列表相关信息
		setGeneralMsg(approvalRecordItems, recordMap, taskIds, process);

		if (showTrdApprovalRecord) {
			// 只有开关打开并存在第三方审批记录时，才需要按时间重新排序
			if (approvalRecordItems.size() > standardCommentSize) {
				sortApprovalRecords(approvalRecordItems);
			}
		}
		return approvalRecordItems;
	}

	/**
	 * 准备转交任务的数据，用来设置转交记录
	 */
	private void prepareDelegateTask() {
		CommandContext commandContext = Context.getCommandContext();
		if (WfUtils.isNotEmpty(this.processInstanceId)) {
			List<HistoricIdentityLinkEntity> hiParticipant = commandContext.getHistoricIdentityLinkEntityManager().findByProcInstIdAndTypeAndTrustNameNotNull(this.processInstanceId,
					"participant", "taskId,userId,usernameformatter");
			for (HistoricIdentityLinkEntity entity : hiParticipant) {
				Long taskId = entity.getTaskId();
				Long userId = entity.getUserId();
				this.delegateParticipantMap.put(String.format(DELEGATEKEY, taskId, userId), entity);
			}
		}
	}

	/**
	 * 获取审批记录
	 *
	 * @param approvalRecordItems 审批记录List
	 * @param recordMap           审批记录map
	 * @param tableName           查询审批记录表
	 * @param tableMultiName      多语言表
	 * @param taskIds             节点Id
	 */
	private void queryApprovalItems(List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap, String tableName, String tableMultiName, String source,
			List<Long> taskIds, Process process) {
		List<String> types = UnusualApprovalRecord.getTypes();
		CommandContext commandContext = Context.getCommandContext();
		List<CommentEntity> result;
		// Third-party comments are filtered by business key when no instance id is known,
		// otherwise by instance. Standard comments always filter by instance and exclude the
		// "cancel" handle state. Both are ordered by step and time.
		if ("T_WF_TRDHICOMMENT".equals(tableName)) {
			QFilter qFilter;
			if (WfUtils.isEmpty(processInstanceId)) {
				qFilter = new QFilter("businessKey", "=", businesskey);
			} else {
				qFilter = new QFilter("processInstanceId", "=", processInstanceId);
			}
			ThirdCommentEntityManager trdCommentEntityManager = commandContext.getTrdCommentEntityManager();
			result = trdCommentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");
		} else {
			QFilter qFilter = new QFilter("processInstanceId", "=", processInstanceId).and(new QFilter("handlestate", "!=", "cancel"));
			CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
			result = commentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");
		}
		Map<Long, Map<String, String>> userInfos = new HashMap<Long, Map<String, String>>();
		int index = 0;
		// A null query result is treated as an empty list.
		List<CommentEntity> commentEntities = Optional.ofNullable(result).orElseGet(ArrayList::new);
		List<Long> taskIdList = new ArrayList<>(commentEntities.size());
		commentEntities.forEach(it -> taskIdList.add(it.getTaskId()));
		// Coordinate flags for all of these tasks and the current user are fetched in one call,
		// instead of once per comment.
		Map<Long, Boolean> coordinateMap = CoordinateRecordUtil.isShowCoordinate(taskIdList, Long.valueOf(RequestContext.get().getUserId()));
		for (CommentEntity comment : commentEntities) {
			// The task id is collected before the forceReject skip, so tasks of skipped comments
			// are still queried in setGeneralMsg.
			taskIds.add(comment.getTaskId());
			Long userId = comment.getUserId();
			String activityId = comment.getActivityId();
			String groupId = comment.getGroupId();
			if ("forceReject".equals(comment.getType())) { // 过滤强制驳回的记录
				continue;
			}
			boolean isExist = false;
			// A comment with user id -1 and a group id is dropped when an earlier item has the
			// same user, activity and group. For example, two such comments on activity X in group
			// 55 yield one item.
			if (null != userId && -1 == userId && null != groupId) {
				for (int i = 0; i < approvalRecordItems.size(); i++) {
					ApprovalRecordItem approvalRecordItem = approvalRecordItems.get(i);
					if (userId.equals(approvalRecordItem.getUserId()) && activityId.equals(approvalRecordItem.getActivityId())
							&& groupId.equals(approvalRecordItem.getGroup())) {
						isExist = true;
						break;
					}
				}
			}
			if (!isExist) {
				// Activity ids containing a special type go to the enum factory and do not advance
				// index. So index counts only standard items, and 0 marks the first one.
				if (isUnusualActivity(activityId, types)) {
					createUnusualApprovalRecord(approvalRecordItems, activityId, comment);
				} else {
					createApprovalRecordItems(approvalRecordItems, comment, recordMap, source, userInfos, process, index, coordinateMap);
					index++;
				}
			}
		}
	}

	/**
	 * 构造审批记录实体
	 *
	 * @param approvalRecordItems
	 * @param comment
	 * @param userInfos
	 * @param index
	 */
	@SuppressWarnings("rawtypes")
	private void createApprovalRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment, Map<Long, ApprovalRecordItem> recordMap, String source,
			Map<Long, Map<String, String>> userInfos, Process process, int index, Map<Long, Boolean> taskShowCoordinateMap) {
		Optional<CommentEntity> commentGetter = Optional.of(comment);
		Long userId = null;
		String userName = null;
		String type = comment.getType();
		// A comment without a task id gets task id "0".
		String taskId = commentGetter.map(CommentEntity::getTaskId).orElseGet(() -> 0L).toString();
		// Returns before the groups bookkeeping, so coordinate comments never close a group.
		if(COORDINATE.equals(type)) {
			return;
		}
		ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
		String activityid = comment.getActivityId();
		// A comment whose task id was recorded as a group parent closes that group. Every earlier
		// item in the group that has a decision type gets this comment's decision type as group
		// decision type. For example, children grouped under 900 take the decision of the later
		// comment on task 900. The id is removed so this happens once, and a YunzhijiaTask parent
		// comment itself adds no item.
		if (WfUtils.isNotEmpty(taskId) && groups.contains(taskId)) {
			for (ApprovalRecordItem entity : approvalRecordItems) {
				if (taskId.equalsIgnoreCase(entity.getGroup()) && WfUtils.isNotEmpty(entity.getDecisionType())) {
					entity.setGroupDecisionType(comment.getDecisionType());
				}
			}
			groups.remove(taskId);
			if (activityid.contains("YunzhijiaTask")) {
				return;
			}
		}
		approvalRecordItem.setSource(source);
		approvalRecordItem.setCommentId(String.valueOf(commentGetter.map(CommentEntity::getId).orElseGet(() -> 0L)));
		approvalRecordItem.setBizIdentifyKey(comment.getBizIdentifyKey());
		approvalRecordItem.setTaskId(commentGetter.map(CommentEntity::getTaskId).orElseGet(() -> 0L).toString());
		approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(this.processInstanceId) ? this.processInstanceId.toString() : "");
		approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(this.procDefId) ? this.procDefId.toString() : "");
		approvalRecordItem.setEndType(this.endType);
		// 流程信息
		if (process != null) {
			approvalRecordItem.setProcessCode(process.getNumber());
			approvalRecordItem.setProcessName(process.getName());
			approvalRecordItem.setProcessVersion(process.getVersion());
		}

		approvalRecordItem.setHandleState(comment.getHandleState());
		if (comment instanceof CommentEntityImpl) {
			approvalRecordItem.setAvatar(((CommentEntityImpl) comment).getAvatar());
		}
		// Rich text is shown when present. The plain message is still kept as the original
		// message, so transfer notes can be appended to both.
		String richTextMessage = comment.getRichTextMessage();
		if (WfUtils.isNotEmpty(richTextMessage)) {
			approvalRecordItem.setMessage(richTextMessage);
		} else {
			approvalRecordItem.setMessage(comment.getMessage());
		}
		approvalRecordItem.setOriginalMessage(comment.getMessage());
		String signature = comment.getSignature();
		if (WfUtils.isNotEmpty(signature)) {
			approvalRecordItem.setSignature(signature);
		}
		approvalRecordItem.setBusinessKey(comment.getBusinessKey());
		approvalRecordItem.setEntityNumber(comment.getEntityNumber());
		approvalRecordItem.setResult(" " + comment.getResultName());
		approvalRecordItem.setDecisionType(comment.getDecisionType());
		Date time = comment.getTime();
		if (time != null) {
			approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
			Date userZoneDate = WfUtils.getUserZoneDate(time);
			approvalRecordItem.setFormatTime(userZoneDate.getTime());
			approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
		}

		approvalRecordItem.setActivityId(comment.getActivityId());
		// The original name keeps the raw activity name. The display name may gain a sub-process
		// prefix from getActivityName, and getChildren compares the two to decide whether to blank
		// repeated names.
		approvalRecordItem.setOriginalActivityName(comment.getActivityName() + " ");
		approvalRecordItem.setActivityName(getActivityName(comment.getActivityName(), comment.getProcessInstanceId()) + " ");
		approvalRecordItem.setSubactivityname(comment.getSubactivityname() + " ");
		// 处理转交
		Long ownerId = commentGetter.map(CommentEntity::getOwnerId).orElseGet(() -> 0L);
		// Only positive owner ids are stored and added to userIdSet.
		if (WfUtils.isNotEmpty(ownerId) && ownerId > 0L) {
			approvalRecordItem.setOwnerId(ownerId);
			this.userIdSet.add(ownerId);
		}
		userId = commentGetter.map(CommentEntity::getUserId).orElseGet(() -> 0L);
		String userNameFormatter = commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new).toString();
		approvalRecordItem.setUserNameFormat(userNameFormatter);

		userName = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter);
		// A participant with a trust name for this task and owner marks the item as delegated. The
		// assignor's name is then combined with the handler's in "replace" mode, but only when a
		// non-empty assignor name results.
		HistoricIdentityLinkEntity delegater = this.delegateParticipantMap.get(String.format(DELEGATEKEY, taskId, ownerId));
		if (delegater != null) {
			ILocaleString assignorNameFormat = delegater.getUserNameFormatter();
			String assignorName = ParticipantHelper.getUserName(commentGetter.map(CommentEntity::getAssignorName).orElseGet(LocaleString::new).toString(), assignorNameFormat.toString());
			if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
				approvalRecordItem.setDelegate(true);
				userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
			}
		}

		String uName = "";
		// User ids above zero get a user string and a coordinate flag. The flag comes from the
		// prefetched map, or from a per-task lookup when that map is empty.
		if (WfUtils.isNotEmpty(userId) && userId > 0L) {
			approvalRecordItem.setUserStr(userId + "");
			long taskIdLong = Long.parseLong(taskId);
			if (!(taskShowCoordinateMap == null || taskShowCoordinateMap.isEmpty())) {
				Boolean showCoordinate = taskShowCoordinateMap.get(taskIdLong);
				approvalRecordItem.setCoordinate(showCoordinate == null ? false : showCoordinate);
			}else {
				approvalRecordItem.setCoordinate(CoordinateRecordUtil.isShowCoordinate(taskIdLong, Long.valueOf(RequestContext.get().getUserId())));
			}
			this.userIdSet.add(userId);
		}

		approvalRecordItem.setUserId(userId);
		approvalRecordItem.setAssignee(userName);

		// The first standard item of a table, or any submit/save result, starts a "submit" group
		// decision.
		if (0 == index || "submit".equals(comment.getResultNumber()) || "save".equals(comment.getResultNumber())) {
			approvalRecordItem.setGroupDecisionType("submit");
		}
		String parentTaskId = comment.getGroupId();
		// A YunzhijiaTask comment with a group id joins its parent's group and waits. The parent
		// id goes into groups so that the parent's later comment can settle the decision, except
		// when the group id is the task itself.
		if (WfUtils.isNotEmpty(parentTaskId) && activityid.contains("YunzhijiaTask")) {
			approvalRecordItem.setGroup(parentTaskId);
			approvalRecordItem.setGroupDecisionType("wait");
			if (!taskId.equals(parentTaskId)) { // groupId为任务本身时不加入待定分组
				groups.add(parentTaskId);
			}
		} else {
			// Every other item forms a group keyed by its own task id.
			approvalRecordItem.setGroup(taskId);
		}
		approvalRecordItem.setTerminalWay(comment.getTerminalWay());
		approvalRecordItems.add(approvalRecordItem);
		recordMap.put(comment.getId(), approvalRecordItem);

		// Third-party items default to "approve" for empty handle state and decision type. Their
		// node type is the activity id instead of the category.
		if ("thirdComment".equals(source)) {
			if (WfUtils.isEmpty(approvalRecordItem.getHandleState())) {
				approvalRecordItem.setHandleState("approve");
			}
			if(WfUtils.isEmpty(approvalRecordItem.getDecisionType())){
				approvalRecordItem.setDecisionType("approve");
			}
			approvalRecordItem.setNodeType(comment.getActivityId());
		} else {
			approvalRecordItem.setNodeType(comment.getCategory());
		}
		// 加签信息设置
		setAddSignMsg(approvalRecordItem, process);
	}

	/**
	 * Same mapping with an empty coordinate map, so each positive user's coordinate flag is looked
	 * up per task.
	 */
	@SuppressWarnings("rawtypes")
	private void createApprovalRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment, Map<Long, ApprovalRecordItem> recordMap, String source,
			Map<Long, Map<String, String>> userInfos, Process process, int index) {
		this.createApprovalRecordItems(approvalRecordItems, comment, recordMap, source, userInfos, process, index, new HashMap<Long, Boolean>(0));
	}

	/**
	 * Returns the activity name, prefixed with the process name and a dimension value when the
	 * instance is a sub-process whose name embeds "<processNumber>(<value>)/". An empty name or
	 * instance id yields "".
	 */
	private String getActivityName(String activityName, Long processInstanceId) {
		CommandContext commandContext = Context.getCommandContext();
		if (StringUtils.isEmpty(activityName) || WfUtils.isEmpty(processInstanceId)) {
			return "";
		}
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
		if (bpmnModel == null) {
			return activityName;
		}
		String dimensionValueName = "";
		String processNumber = bpmnModel.getMainProcess().getNumber();
		HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId, "name,superProcessInstanceId");
		// Instances without a super instance keep the plain name, as do those that cannot be
		// loaded.
		if (entity == null || entity.getSuperProcessInstanceId() == null) {
			return activityName;
		}
		String name = WfMultiLangUtils.getCurrentLang(entity.getName(), Lang.get().toString());
		// The process number is matched as literal text.
		Pattern pattern = Pattern.compile(Pattern.quote(processNumber) + "\\((.+)\\)/");
		Matcher matcher = pattern.matcher(name);
		if (matcher.find()) {
			dimensionValueName = matcher.group(1);
			String processName = WfMultiLangUtils.getCurrentLang(bpmnModel.getMainProcess().getProcessName(), Lang.get().toString());
			return String.format("%s（%s）- %s", processName, dimensionValueName, activityName);
		}
		return activityName;
	}

	/**
	 * 设置加签信息
	 * 
	 * @param item
	 * @param process
	 */
	private void setAddSignMsg(ApprovalRecordItem item, Process process) {
		if (process == null) {
			return;
		}
		FlowElement flowElement = process.getFlowElement(item.getActivityId());
		if (flowElement instanceof AuditTask) {
			AuditTask auditTask = (AuditTask) flowElement;
			Map<String, String> addSignMsg = auditTask.getAddSignMsg();
			if (WfUtils.isNotEmptyForMap(addSignMsg)) {
				ILocaleString itemAddSignMsg = LocaleString.fromMap(addSignMsg);
				item.setAddSignMsg(itemAddSignMsg.toString());
			}
		}
	}

	/**
	 * 是否是限制集合中类型
	 *
	 * @param activityId 节点ID
	 * @param types      限制的节点集合
	 * @return 如果包含在限制集合返回true， 否则false
	 */
	private boolean isUnusualActivity(String activityId, List<String> types) {
		if (WfUtils.isNotEmpty(activityId)) {
			for (String type : types) {
				if (activityId.contains(type)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;

	}

	/**
	 * 生成特殊节点的审批记录
	 *
	 * @param approvalRecordItems 审批记录集合
	 * @param activityId          节点ID
	 * @param comment             CommentEntity
	 */
	private void createUnusualApprovalRecord(List<ApprovalRecordItem> approvalRecordItems, String activityId, CommentEntity comment) {
		UnusualApprovalRecord[] values = UnusualApprovalRecord.values();
		if (WfUtils.isNotEmpty(activityId)) {
			for (UnusualApprovalRecord value : values) {
				if (activityId.contains(value.getType())) {
					ApprovalRecordItem item = value.createHistoryApprovalRecord(comment, this.delegateParticipantMap);
					if (item != null) {
						approvalRecordItems.add(item);
					}
					break;
				}
			}
		}
	}

	/**
	 * 设置列表一般通用属性
	 *
	 * @param approvalRecordItems 审批记录list
	 * @param recordMap           审批记录map
	 * @param taskIds             节点ID
	 */
	private void setGeneralMsg(List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap, List<Long> taskIds, Process process) {
		if (approvalRecordItems.isEmpty()) {
			return;
		}
		// 附件信息
		Map<String, RecordItemAttachmentInfo> recordAttachmentMap = getAttachmentMap(recordMap);
		Map<Long, DynamicObject> taskMapping = new HashMap<Long, DynamicObject>();
		// 历史任务信息
		if (!taskIds.isEmpty()) {
			DynamicObjectCollection taskObjects = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(),
					"id,handlestate,category,executiontype,createdate,endtime,durationinmillis,realdurationinmillis", new QFilter[]{new QFilter("id", "in", taskIds)});
			if (taskObjects != null && taskObjects.size() > 0) {
				for (DynamicObject task : taskObjects) {
					taskMapping.put(task.getLong("id"), task);
				}
			}
		}
		// 设置用户信息
		QFilter filter = new QFilter("id", "in", this.userIdSet);
		QFilter[] qFilters = new QFilter[]{filter};
		String fields = "useropenid,name,picturefield,id";
		DynamicObjectCollection dynObjs = QueryServiceHelper.query("bos_user", fields, qFilters);
		Map<Long, DynamicObject> userMsgMap = new HashMap<Long, DynamicObject>(dynObjs.size());
		for (DynamicObject dynObj : dynObjs) {
			userMsgMap.put(dynObj.getLong("id"), dynObj);
		}

		// In en_US the transfer word is padded with spaces, because it sits between two names in
		// the appended note.
		String entrust = WfConfigurationUtil.getTransferName();
		if ("en_US".equals(Lang.get().toString())) {
			entrust = " " + entrust + " ";
		}
		for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
			RecordItemAttachmentInfo recordAttachmentInfo = recordAttachmentMap.get(approvalRecordItem.getCommentId());
			if ((recordAttachmentInfo != null) && !recordAttachmentInfo.getAttachmentIds().isEmpty()) {
				approvalRecordItem.setState(recordAttachmentInfo.getStringIds());
				approvalRecordItem.setAttachments(recordAttachmentInfo.getAttachments());
			}
			Long taskId = WfUtils.isNotEmpty(approvalRecordItem.getTaskId()) ? Long.valueOf(approvalRecordItem.getTaskId()) : null;
			// A matching historic task row overwrites the handle state taken from the comment,
			// including the third-party "approve" default.
			if (!taskMapping.isEmpty() && taskMapping.containsKey(taskId)) {
				DynamicObject task = taskMapping.get(taskId);
				approvalRecordItem.setHandleState(task.getString("handlestate"));
				approvalRecordItem.setCategory(task.getString("category"));
				approvalRecordItem.setExecutionType(task.getString("executiontype"));
				Date createDate = task.getDate("createdate");
				if (createDate != null) {
					Date userZoneDate = WfUtils.getUserZoneDate(createDate);
					approvalRecordItem.setTaskCreateDateFormat(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
				}
				Date endTime = task.getDate("endtime");
				if (endTime != null) {
					Date userZoneDate = WfUtils.getUserZoneDate(endTime);
					approvalRecordItem.setTaskEndTimeFormat(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
				}
				approvalRecordItem.setTaskDuration(task.getLong("durationinmillis"));
				approvalRecordItem.setTaskRealDuration(task.getLong("realdurationinmillis"));
			}
			// 设置用户信息
			this.setUserMsg(process, userMsgMap, approvalRecordItem);
			// 设置转交信息
			this.setTransferMsg(userMsgMap, approvalRecordItem, entrust);
		}
	}

	/**
	 * 设置用户信息（头像、openid）
	 *
	 * @param userMsgMap
	 * @param approvalRecordItem
	 */
	private void setUserMsg(Process process, Map<Long, DynamicObject> userMsgMap, ApprovalRecordItem approvalRecordItem) {
		Long userId = approvalRecordItem.getUserId();
		if (WfUtils.isNotEmpty(userId) && userId > 0L) {
			DynamicObject userMsg = userMsgMap.get(userId);
			if (userMsg != null) {
				if (WfUtils.isNotEmpty(approvalRecordItem.getActivityId()) && process != null) {
					// The element for the item's activity id is expected to be a UserTask.
					UserTask userTask = (UserTask) process.getFlowElement(approvalRecordItem.getActivityId());
					boolean participantdisplaysetting = false;
					if (userTask.getParticipant() != null) {
						participantdisplaysetting = userTask.getParticipant().isDisplaySetting();
					}
					// Either the node's participant setting or the global display setting turns on
					// formatted user names.
					if (participantdisplaysetting || this.isDisplaySetting()) {
						approvalRecordItem.setShowUserNameFormat(true);
					}
				}
				// An avatar already taken from the comment is kept. Only blank avatars fall back
				// to the user's picture.
				if (StringUtils.isBlank(approvalRecordItem.getAvatar())) {
					approvalRecordItem.setAvatar(WfUtils.getAbsAvatarPath(userMsg.get("picturefield")));
				}
				Object userOpenId = userMsg.get("useropenid");
				if (userOpenId != null) {
					approvalRecordItem.setOpenId(userOpenId.toString());
				}
			}
		}
	}

	/**
	 * 设置转交信息（在审批意见后追加转交说明）
	 *
	 * @param userMsgMap
	 * @param approvalRecordItem
	 * @param entrust
	 */
	private void setTransferMsg(Map<Long, DynamicObject> userMsgMap, ApprovalRecordItem approvalRecordItem, String entrust) {
		Long userId = approvalRecordItem.getUserId();
		Long taskId = WfUtils.isNotEmpty(approvalRecordItem.getTaskId()) ? Long.valueOf(approvalRecordItem.getTaskId()) : null;
		Long ownerId = approvalRecordItem.getOwnerId();
		List<TaskHandleLogEntity> transferTasks = this.transferTaskMap.get(taskId);
		if (transferTasks != null && !transferTasks.isEmpty()) {
			// Sorts the stored log list in place by id, with null ids last, so that notes follow
			// the order of the logs.
			transferTasks.sort(Comparator.comparing(Entity::getId, Comparator.nullsLast(Comparator.naturalOrder())));
			for (TaskHandleLogEntity transferTask : transferTasks) {
				if (transferTask != null && !"coordinateTask".equals(transferTask.getScenes())) {
					// An item with no owner takes the owner from a delegated transfer log, but
					// only when a trust-name participant exists for this task and the item's user.
					if (WfUtils.isNotEmpty(transferTask.getDelegateId()) && WfUtils.isEmpty(ownerId)) {
						if (this.delegateParticipantMap.get(String.format(DELEGATEKEY, taskId, userId)) != null) {
							ownerId = transferTask.getOwnerId();
						}
					}
					if (WfUtils.isNotEmpty(ownerId)) {
						DynamicObject owner = userMsgMap.get(ownerId);
						if (owner != null) {
							approvalRecordItem.setShowTransferRecord(true);
							if (WfUtils.isNotEmpty(approvalRecordItem.getMessage())) {
								// The owner name falls back from the log's owner format to the
								// item's owner name, then to the bos_user name.
								String truename = transferTask.getOwnerFormat().getLocaleValue();
								if(WfUtils.isEmpty(truename)) {
									truename = approvalRecordItem.getOwnerName();
								}
								if (WfUtils.isEmpty(truename)) {
									truename = owner.getString("name");
								}
								ILocaleString userName = transferTask.getAssigneeFormat();
								// The assignee name falls back from the log's assignee format to a
								// lookup by the item's user id.
								if (WfUtils.isEmpty(userName)) {
									userName = WfUtils.findUserName(userId);
								}
								approvalRecordItem.setMessage(approvalRecordItem.getMessage() + " (" + truename + entrust
										+ (WfUtils.isNotEmpty(userName) ? userName : "") + ')');
								// The original message gets the same note only when it is
								// non-empty.
								if (WfUtils.isNotEmpty(approvalRecordItem.getOriginalMessage())) {
									approvalRecordItem.setOriginalMessage(approvalRecordItem.getOriginalMessage() + " (" + truename + entrust
											+ (WfUtils.isNotEmpty(userName) ? userName : "") + ')');
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 合并所有待审批节点
	 *
	 * @param itemList
	 * @param process
	 * @return
	 */
	private List<ApprovalRecordItem> getAllCurrentApprovalItems(List<ApprovalRecordItem> itemList, Process process) {
		CommandContext commandContext = Context.getCommandContext();
		// 获取待审批节点
		List<ApprovalRecordItem> curTempItems = this.getCurrentApprovalItems(itemList, process);
		List<String> types = UnusualApprovalRecord.getTypes();
		List<FlowElement> flowElementList = process.getFlowElementList();
		// 流程中存在特殊节点时，追加未结束的特殊节点实例
		if(!types.isEmpty() && (flowElementList != null && !flowElementList.isEmpty())) { 
			for (FlowElement flowElement : flowElementList) {
				if (types.contains(flowElement.getType())) {
					QFilter qActivityType = new QFilter("activityType", "in", types);
					QFilter qProcessInstanceId = new QFilter("processInstanceId", "=", processInstanceId);
					QFilter qEndTime = new QFilter("endTime", "is null", Boolean.TRUE);
					List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext.getHistoricActivityInstanceEntityManager()
							.findByQueryFilters(new QFilter[]{qProcessInstanceId, qEndTime, qActivityType});
					for (HistoricActivityInstanceEntity entity : historicActivityInstanceEntities) {
						// The activity type must match an enum constant name for valueOf. A null
						// record is skipped.
						ApprovalRecordItem curTempItem = UnusualApprovalRecord.valueOf(entity.getActivityType()).createCurrentApprovalRecord(entity);
						if (curTempItem != null) {
							curTempItems.add(curTempItem);
						}
					}
					break;
				}
			}
		}
		return curTempItems;
	}

	/**
	 * 获取当前待审批节点的审批信息
	 *
	 * @param approvalRecordList
	 * @param process
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private List<ApprovalRecordItem> getCurrentApprovalItems(List<ApprovalRecordItem> approvalRecordList, Process process) {
		String lang = RequestContext.get().getLang().toString();
		List<ApprovalRecordItem> currentRecordItems = new ArrayList<ApprovalRecordItem>();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_task";
		// Multilingual select fragments for task and participant names, resolved for the request
		// language.
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "activityName", "name");
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, "subactivityname");
		String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", USERNAME, "username");
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusernameformatter", FUSERNAMEFORMATTER, "usernameformatter");
		String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "ftrustname", TRUSTNAME, "trustname");
		String trusteeNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "ftrustnameformat", TRUSTNAMEFORMAT, "trustnameformat");

		StringBuilder sql = new StringBuilder();
		// Each result row is one task × participant pair, ordered by task creation date and then
		// participant id, which gives the order of the pending items.
		sql.append("select c.fownerid owerId,c.fid participantId, c.fdelegateid delegateid, a.ftaskdefid actid,a.fprocdefid procdefid, a.fid taskid,a.fparenttaskid parentTaskId,a.fbusinesskey businesskey,a.fentitynumber entitynumber,");
		sql.append(userNameFormatterSQL).append(",a.fcategory category,").append(subActivityNameSQL).append(",a.fhandlestate state,").append(activityNameSQL);
		sql.append(",c.ftype type,c.fownerid ownerid,c.fuserid userid,c.fispublic ispublic,a.fcreatedate createdate,a.fyzjgroupid backtoback,");
		sql.append("a.fstarterid starterid,a.fsuspensionstate suspensionstate,");
		sql.append(usernameSQL).append(',').append(trusteeNameSQL).append(',').append(trusteeNameFormatSQL);
		sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant c on a.fid = c.ftaskid left join t_wf_participant_l d on c.fid = d.fid and d.flocaleid = ? ");
		sql.append("where a.fprocinstid = ? and a.fprocdefid > 0 ORDER BY createdate asc,participantId asc");
		Set<Long> currentUserIdSet = new HashSet<>();
		// The parameters follow the placeholders: the task locale, the participant locale, then
		// the instance id.
		Object[] params = new Object[]{lang, lang, this.processInstanceId};
		Map<Long, List<Long>> clientAndTrusteeMap = new HashMap<Long, List<Long>>();
		try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql.toString(), params)) {
			// The data set is copied into a plain collection, because it is walked twice: once for
			// task ids, once for items.
			DynamicObjectCollection dynObjCollection = ORM.create().toPlainDynamicObjectCollection(ds.copy());
			List<Long> taskIdSet = new ArrayList<>(10);
			for(DynamicObject row: dynObjCollection) {
				Object taskId = row.get("taskid");
				// Only numeric task ids are collected for the single coordinate lookup.
				if((taskId != null) && StringUtils.isNumericSpace(taskId.toString())) {
					taskIdSet.add(Long.parseLong(taskId.toString()));
				}
			}
			Map<Long, Boolean> coordinateMap = CoordinateRecordUtil.isShowCoordinate(taskIdSet, Long.valueOf(RequestContext.get().getUserId()));

			Long userId = null;
			String userName = null;
			for (DynamicObject r : dynObjCollection) {
				// A row with a delegate id is a trustee row. Its user is recorded under the owner
				// id, and no item is made. For example, owner 10 delegating to 20 gives 10 → [20].
				if(WfUtils.isNotEmpty(Long.valueOf(r.getLong("delegateid")))) {
					List<Long> trusteeList = clientAndTrusteeMap.get(r.getLong("owerId"));
					if (trusteeList == null || trusteeList.isEmpty()) {
						trusteeList = new ArrayList<Long>();
						trusteeList.add(Long.valueOf(r.getLong("userId")));
						clientAndTrusteeMap.put(r.getLong("owerId"), trusteeList);
					} else {
						trusteeList.add(Long.valueOf(r.getLong("userId")));
					}
					continue;
				}
				String taskId = r.get(TASKID).toString();
				// 剔除协同的待审批记录
				if(COORDINATE.equals(r.getString("type"))) {
					continue;
				}
				String userNameFormatter = r.getString(FUSERNAMEFORMATTER);
				userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormatter);
				String parentTaskId = r.get("parentTaskId").toString();
				String actid = r.getString(ACTID);
				userId = r.getLong("userId");

				// Parent "0" marks a top-level task, whose id is recorded as a group. A
				// YunzhijiaTask top-level task gets no item of its own; its children show under
				// it.
				if ("0".equals(parentTaskId)) {
					groups.add(taskId);
					if (actid.contains("YunzhijiaTask")) {
						continue;
					}
				}

				// For backtoback "1" with a parent, rows of other users are skipped. For the
				// current user's row, or a row without a user, historic items of the parent group
				// are removed from the shared list. Parent 500 thus drops all items grouped 500.
				if ("1".equals(r.getString("backtoback"))) {
					if (WfUtils.isNotEmpty(parentTaskId)) {
						if (WfUtils.isNotEmpty(userId) && !this.currentUserId.equals(userId.toString())) {
							continue;
						}
						this.removeApprovaledByGroupId(approvalRecordList, parentTaskId);
					}
				}

				// deal with trustname
				ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
				// A participant with a trust name makes the item a delegate, and the names are
				// combined in "entrust" mode.
				String trusteeName = ParticipantHelper.getUserName(r.getString(TRUSTNAME), r.getString(TRUSTNAMEFORMAT));
				if (!WfUtils.isEmpty(trusteeName)) {
					approvalRecordItem.setDelegate(true);
					userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trusteeName, "entrust");
				}
				// YunzhijiaTask children join their parent's group. Everything else groups by its
				// own task id.
				if (actid.contains("YunzhijiaTask") && !"0".equals(parentTaskId)) {
					approvalRecordItem.setGroup(parentTaskId);
				} else {
					approvalRecordItem.setGroup(taskId);
				}
				String category = r.getString("category");
				approvalRecordItem.setNodeType(category);
				approvalRecordItem.setSource("comment");
				approvalRecordItem.setScene("approvalRecord");
				approvalRecordItem.setArtificialNode(BpmnModelUtil.instanceofUserTaskOnly(category));
				approvalRecordItem.setTaskId(taskId);
				approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(this.processInstanceId) ? this.processInstanceId.toString() : "");
				approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(this.procDefId) ? this.procDefId.toString() : "");
				approvalRecordItem.setOriginalActivityName(r.getString("activityName"));
				approvalRecordItem.setActivityName(getActivityName(r.getString("activityName"), this.processInstanceId));
				approvalRecordItem.setGroupDecisionType("wait");
				approvalRecordItem.setBusinessKey(r.getString("businessKey"));
				approvalRecordItem.setEntityNumber(r.getString("entityNumber"));
				// The row's process definition id replaces the one set just above.
				approvalRecordItem.setProcDefId(r.getString("procdefid"));
				int suspensionstate = r.getInt("suspensionstate");
				int manualSuspend = Integer.parseInt(SuspendType.MANUALSUSPEND.getCode());
				// A manually suspended task shows the manual-suspend label as state and result,
				// and uses the key as handle state and group decision type.
				if (suspensionstate == manualSuspend) {
					String state = this.getState(MANUALSUSPENDED);
					approvalRecordItem.setState(state);
					approvalRecordItem.setResult(" " + state);
					approvalRecordItem.setHandleState(MANUALSUSPENDED);
					approvalRecordItem.setGroupDecisionType(MANUALSUSPENDED);
				} else {
					approvalRecordItem.setState(this.getState(r.getString(STATE)));
					approvalRecordItem.setResult(" " + this.getState(r.getString(STATE)));
					approvalRecordItem.setHandleState(r.getString(STATE));
					// sscapprove activities keep the state but show the pending-assignment text as
					// result.
					if (WfUtils.isNotEmpty(actid) && actid.toLowerCase().contains(SSCAPPROVE)) {
						approvalRecordItem.setResult(ResManager.loadKDString(" 待分配", "ApprovalRecordCmd_5", "bos-wf-engine"));
					}
				}
				approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(r.getDate("createDate")));
				approvalRecordItem.setActivityId(r.getString(ACTID));
				approvalRecordItem.setSubactivityname(" " + r.getString(SUBACTIVITYNAME));

				// A non-empty user id is stored even when it is not positive. Only positive ids
				// get coordinate flags and join the user lookup.
				if (WfUtils.isNotEmpty(userId)) {
					approvalRecordItem.setUserId(userId);
					approvalRecordItem.setUserStr(userId + "");
				}
				if (WfUtils.isNotEmpty(userId) && userId > 0L) {
					approvalRecordItem.setUserStr(userId + "");
					currentUserIdSet.add(userId);
					long taskIdLong = Long.parseLong(taskId);
					if (coordinateMap != null && !coordinateMap.isEmpty()) {
						Boolean showCoordinate = coordinateMap.get(taskIdLong);
						approvalRecordItem.setCoordinate(showCoordinate == null ? false : showCoordinate);
					} else {
						approvalRecordItem.setCoordinate(CoordinateRecordUtil.isShowCoordinate(taskIdLong, Long.valueOf(RequestContext.get().getUserId())));
					}
				}
				Long ownerId = r.getLong("ownerId");
				approvalRecordItem.setUserNameFormat(userNameFormatter);
				approvalRecordItem.setAssignee(userName);
				// 处理转交
				if (WfUtils.isNotEmpty(ownerId)) {
					approvalRecordItem.setOwnerId(ownerId);
					currentUserIdSet.add(ownerId);
				} else {
					List<TaskHandleLogEntity> taskHandLogs = this.transferTaskMap.get(Long.valueOf(taskId));
					if (taskHandLogs != null && !taskHandLogs.isEmpty()) {
						for (TaskHandleLogEntity taskHandLog : taskHandLogs) {
							if (taskHandLog != null && WfUtils.isNotEmpty(taskHandLog.getDelegateId())) {
								currentUserIdSet.add(taskHandLog.getOwnerId());
							}
						}
					}
				}

				if (process != null && WfUtils.isNotEmpty(approvalRecordItem.getActivityId())) {
					FlowElement elem = process.getFlowElement(approvalRecordItem.getActivityId());
					if (elem instanceof UserTask) {
						approvalRecordItem.setBizIdentifyKey(((UserTask) elem).getBizIdentifyKey());
					}
				}
				// 加签信息设置
				setAddSignMsg(approvalRecordItem, process);
				currentRecordItems.add(approvalRecordItem);
			}
		}

		// User data and transfer notes are applied only when there are both pending items and user
		// ids to look up.
		if (!currentUserIdSet.isEmpty() && !currentRecordItems.isEmpty()) {
			QFilter filter = new QFilter("id", "in", currentUserIdSet);
			QFilter[] qFilters = new QFilter[]{filter};
			String fields = "useropenid,name,picturefield,id";
			DynamicObjectCollection dynObjs = QueryServiceHelper.query("bos_user", fields, qFilters);
			Map<Long, DynamicObject> userMsgMap = new HashMap<Long, DynamicObject>(dynObjs.size());
			for (DynamicObject dynObj : dynObjs) {
				userMsgMap.put(dynObj.getLong("id"), dynObj);
			}
			String entrust = WfConfigurationUtil.getTransferName();
			if ("en_US".equals(Lang.get().toString())) {
				entrust = " " + entrust + " ";
			}
			for (ApprovalRecordItem approvalRecordItem : currentRecordItems) {
				// 设置用户信息
				this.setUserMsg(process, userMsgMap, approvalRecordItem);
				// 设置转交信息
				this.setTransferMsg(userMsgMap, approvalRecordItem, entrust);
			}
		}

		// Trustees of every pending item's user are gathered for one openid query. The query runs
		// even when the list is empty.
		List<Long> allTrusteeList = new ArrayList<Long>();
		for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
			if (clientAndTrusteeMap.get(currentRecordItem.getUserId()) != null && !clientAndTrusteeMap.get(currentRecordItem.getUserId()).isEmpty()) {
				allTrusteeList.addAll(clientAndTrusteeMap.get(currentRecordItem.getUserId()));
			}
		}
		QFilter filter = new QFilter("id", "in", allTrusteeList);
		QFilter[] qFilters = new QFilter[]{filter};
		String fields = "useropenid,id";
		DynamicObjectCollection dynObjs = QueryServiceHelper.query("bos_user", fields, qFilters);
		Map<Long, String> userIdAndUserOpenIdMap = new HashMap<Long, String>(dynObjs.size());
		for (DynamicObject dynObj : dynObjs) {
			userIdAndUserOpenIdMap.put(dynObj.getLong("id"), dynObj.getString("useropenid"));
		}
		// Only delegate items get a trustee openid list, which may be empty.
		for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
			if (!currentRecordItem.isDelegate()) {
				continue;
			}
			List<String> trusteeOpenIds = new ArrayList<String>(10);
			List<Long> trusteeList = clientAndTrusteeMap.get(currentRecordItem.getUserId());
			if (trusteeList != null && !trusteeList.isEmpty()) {
				for (Long trusteeId : trusteeList) {
					if (WfUtils.isNotEmpty(userIdAndUserOpenIdMap.get(trusteeId))) {
						trusteeOpenIds.add(userIdAndUserOpenIdMap.get(trusteeId));
					}
				}
			}
			currentRecordItem.setTrusteeOpenIds(trusteeOpenIds);
		}
		return currentRecordItems;
	}

	/**
	 * 数据组装 需要展示的数据放一起 不需要展示的数据丢弃
	 */
	public List<IApprovalRecordGroup> formatData(List<ApprovalRecordItem> items, Process process) {
		List<IApprovalRecordGroup> approvalRecordItems = new ArrayList<IApprovalRecordGroup>();
		if (!WfUtils.isNotEmptyForCollection(items)) {
			return approvalRecordItems;
		}

		Set<String> groupIds = new HashSet<String>(items.size());
		int size = items.size();
		// Walks backward and creates a group when its last item is met, then reverses at the end.
		// For example, items grouped [A, B, A, S] give [S, A, B], reversed to [B, A, S].
		for (int i = size - 1; i >= 0; i--) {
			ApprovalRecordItem item = items.get(i);
			// 用于处理第三方的审批记录与标准节点审批记录同时存在时的过滤逻辑
			boolean canContinue = this.getCanContinue(item, items);
			if (canContinue) {
				continue;
			}
			String groupId = item.getGroup();
			if (groupIds.add(groupId)) {
				ApprovalRecordGroup approvalRecordGroup = new ApprovalRecordGroup();
				approvalRecordGroup.setGroup(item.getGroup());
				String groupDecisionType = item.getGroupDecisionType();
				// Without a group decision type, the group uses the item's own decision type.
				if (WfUtils.isEmpty(groupDecisionType)) {
					approvalRecordGroup.setGroupDecisionType(item.getDecisionType());
				} else {
					approvalRecordGroup.setGroupDecisionType(groupDecisionType);
					if (MANUALSUSPENDED.equals(groupDecisionType) && this.isNewApprovalRecord) {
						// 新版审批记录中手动挂起的分组使用记录的节点名称
						approvalRecordGroup.setActivityName(item.getActivityName());
					}
				}
				List<IApprovalRecordItem> children = new ArrayList<IApprovalRecordItem>();
				// A CallActivity group holds only this one item, formatted by the plugin. Other
				// items with the same group are not collected.
				if (item.getActivityId() != null && item.getActivityId().contains("CallActivity")) {
					children.add(item);
					approvalRecordGroup.setCallActivity(Boolean.TRUE); // 标记为调用活动节点
					if (process != null) {
						FlowRecordUtil.executeFormatPlugin(process, item);
					}
				} else {
					children = this.getChildren(groupId, items, process);
				}

				// 汇签任务设置节点名称及通过规则
				if (CollectionUtil.isNotEmpty(children) && process != null) {
					String actId = children.get(0).getActivityId();
					Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, Boolean.FALSE);
					if (element != null && "YunzhijiaTask".equals(element.getType())) {
						approvalRecordGroup.setGroupType("huiqian");
						approvalRecordGroup.setActivityName(element.getName() + " ");
						approvalRecordGroup.setThroughRule(this.getYunzhijiaVoteRule(item, (YunzhijiaTask) element));
					} else if (element != null && "SSCApprove".equals(element.getType())) {
						approvalRecordGroup.setActivityName(element.getName() + " ");
					}
					if (element instanceof AuditTask) {
						Map<String, String> addSignMsg = ((AuditTask) element).getAddSignMsg();
						if (addSignMsg != null) {
							// 界面会话语言的加签
							approvalRecordGroup.setAddSignMsg(addSignMsg.get(RequestContext.get().getLang().toString()));
						}
					}
				}

				// 多级审批节点设置通过规则
				if (children.size() > 1) {
					String actId = children.get(0).getActivityId();
					if (WfUtils.isNotEmpty(actId) && process != null) {
						Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, Boolean.FALSE);
						String elementType = element.getType();
						approvalRecordGroup.setActivityName(element.getName() + " ");
						if ("YunzhijiaTask".equals(elementType)) {
							approvalRecordGroup.setThroughRule(this.getYunzhijiaVoteRule(item, (YunzhijiaTask) element));
							approvalRecordGroup.setGroupType("huiqian");
						} else if (BpmnModelUtil.instanceofAuditTask(elementType)) {
							if (!"SSCApprove".equals(elementType)) {
								approvalRecordGroup.setThroughRule(WFMultiLangConstants.getApprovalByAnyoneName());
							}
						}
					}
				}
				// 处理待审批节点是否显示协同操作的属性
				if ("wait".equals(approvalRecordGroup.getGroupDecisionType())) {
					boolean showCoordinate = this.isShowCoordinate(children);
					approvalRecordGroup.setShowCoordnate(showCoordinate);
					this.excludeStandardComment(children);
				}
				approvalRecordGroup.setChildren(children);
				approvalRecordItems.add(approvalRecordGroup);
			}
		}
		//设置当主子流程待审批时，是否显示自动协同标签
		this.setAutoCoordinateValue(approvalRecordItems,groupIds);
		Collections.reverse(approvalRecordItems);
		return approvalRecordItems;
	}

	/**
	 * 获取汇签通过规则
	 *
	 * @param item        ApprovalRecordItem
	 * @param currentNode YunzhijiaTask
	 * @return 汇签通过规则
	 */
	private String getYunzhijiaVoteRule(IApprovalRecordItem item, YunzhijiaTask currentNode) {
		String message = null;
		CommandContext commandContext = Context.getCommandContext();
		Long taskId = Long.valueOf(item.getTaskId());
		// 获取历史任务
		HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (null == hitask) {
			return null;
		}
		// 获取父任务上的汇签变量
		Map<String, HistoricVariableInstanceEntity> varMap = commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(hitask.getParentTaskId(),
				varnames);
		// passFraction wins and means pass by fraction. Otherwise a passType variable means any
		// one passes, else the rule is by percentage with an optional passPercentage. Show flag,
		// rule type and content fall back to the node config one by one.
		if (!varMap.isEmpty()) {
			YunzhijiaTask yzjTask = new YunzhijiaTask();
			yzjTask.setBusinessModel(varMap.get("businessModel").getTextValue());
			HistoricVariableInstanceEntity value = varMap.get("passFraction"); // 按比例
			HistoricVariableInstanceEntity valuePassType = varMap.get("passType"); // 一人通过即通过
			if (value != null) {
				yzjTask.setPasstype("passByFraction");
				yzjTask.setPassfraction(value.getTextValue());
			} else if (valuePassType != null) {
				yzjTask.setPasstype("passByAnyOne");
			} else { // 按百分比
				yzjTask.setPasstype("passByPercent");
				value = varMap.get("passPercentage");
				if (value != null) {
					yzjTask.setPassPercentage(value.getDoubleValue());
				} else {
					logger.debug("The variable passPercentage value is null!");
				}
			}

			// 是否展示汇签规则判断
			HistoricVariableInstanceEntity showThroughRulesEntity = varMap.get("showThroughRules");
			HistoricVariableInstanceEntity throughRulesTypeEntity = varMap.get("throughRulesType");
			HistoricVariableInstanceEntity rulesContentEntity = varMap.get("rulesContent");

			boolean isShowThroughRules = showThroughRulesEntity == null ? currentNode.isShowThroughRules() : Boolean.parseBoolean(showThroughRulesEntity.getTextValue());
			String throughRulesType = throughRulesTypeEntity == null ? currentNode.getThroughRulesType() : throughRulesTypeEntity.getTextValue();
			String rulesContent = rulesContentEntity == null ? currentNode.getRulesContent() : rulesContentEntity.getTextValue();

			yzjTask.setShowThroughRules(isShowThroughRules);
			yzjTask.setThroughRulesType(throughRulesType);
			yzjTask.setRulesContent(rulesContent);
			message = BpmnModelUtil.getYunzhijiaThroughRules(yzjTask, hitask.getProcessInstanceId());
		} else {
			// 无变量时从节点配置获取通过规则
			message = BpmnModelUtil.getYunzhijiaThroughRules(currentNode, hitask.getProcessInstanceId());
		}
		return message;
	}

	/**
	 * 有第三方审批记录时，排除标准节点审批记录
	 *
	 * @param children 审批记录
	 */
	private void excludeStandardComment(List<IApprovalRecordItem> children) {
		if (CollectionUtil.isNotEmpty(children)) {
			List<IApprovalRecordItem> temp = new ArrayList<IApprovalRecordItem>();
			for (IApprovalRecordItem child : children) {
				if ("thirdComment".equals(child.getSource())) {
					temp.add(child);
				}
			}
			if (!temp.isEmpty()) {
				children.clear();
				children.addAll(temp);
			}
		}
	}

	/**
	 * Flags groups that have coordinate entries owned by the ADMIN constant. It checks
	 * participants by task id, participants by parent task id, and historic comments by group id.
	 * Every group gets an explicit true or false.
	 */
	private void setAutoCoordinateValue(List<IApprovalRecordGroup> approvalRecordItems, Set<String> groupIds){
		List<Long> groupIdList = new ArrayList<Long>();
		if(groupIds != null && !groupIds.isEmpty()) {
			for(String id: groupIds) {
				if(WfUtils.isNotEmpty(id)) {
					// Non-empty group ids are parsed to Long for the task-id filters. The comment
					// query uses the original strings.
					groupIdList.add(Long.parseLong(id));
				}
			}
		}
		Set<String> hasAutoCoordinateGroupIds = new HashSet<>(approvalRecordItems.size());
		QFilter q1 = new QFilter("type", "=", COORDINATE);
		QFilter q2 = new QFilter("ownerid", "=", WfConstanst.ADMIN);
		QFilter q3 = new QFilter("taskid", "in", groupIdList);

		DynamicObjectCollection dynamicObjects1 = QueryServiceHelper.query("wf_participant", "id,taskid",
			new QFilter[]{q3, q2, q1});
		if ((dynamicObjects1 != null) && (dynamicObjects1.size() > 0)) {
			this.getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects1, "taskid");
		}

		QFilter q4 = new QFilter("parenttaskid", "in", groupIdList);
		DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("wf_participant", "id,parenttaskid",
			new QFilter[]{q4, q2, q1});
		if ((dynamicObjects2 != null) && (dynamicObjects2.size() > 0)) {
			this.getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects2, "parenttaskid");
		}

		QFilter q5 = new QFilter("groupid", "in", groupIds);
		DynamicObjectCollection dynamicObjects3 = QueryServiceHelper.query(EntityNumberConstant.getHiCommentEntityNumber(), "id,groupid",
			new QFilter[]{q2, q1, q5});
		if ((dynamicObjects3 != null) && (dynamicObjects3.size() > 0)) {
			this.getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects3, "groupid");
		}

		for (IApprovalRecordGroup approvalRecordGroup : approvalRecordItems) {
			if (hasAutoCoordinateGroupIds.contains(approvalRecordGroup.getGroup())) {
				((ApprovalRecordGroup) approvalRecordGroup).setShowAutoCoordinate(Boolean.TRUE);
			} else {
				((ApprovalRecordGroup) approvalRecordGroup).setShowAutoCoordinate(Boolean.FALSE);
			}
		}

	}

	/**
	 * Adds the given column of each row, as text, to the set of matched group ids.
	 */
	private void getAutoCoordinateTaskIds(Set<String> hasAutoCoordinateGroupIds,
		DynamicObjectCollection dynamicObjects, String key) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			String groupId = dynamicObject.getString(key);
			hasAutoCoordinateGroupIds.add(groupId);
		}
	}

	/**
	 * 根据任务状态来判断是否显示协同标签
	 *
	 * @param children 审批记录
	 * @return 是否显示协同标签
	 */
	private boolean isShowCoordinate(List<IApprovalRecordItem> children) {
		if (CollectionUtil.isEmpty(children)) {
			return false;
		}
		for (IApprovalRecordItem child : children) {
			ApprovalRecordItem item = (ApprovalRecordItem)child;
			boolean coordinate = item.isCoordinate();
			if (coordinate && "willApproval".equals(item.getHandleState())) {
				if (coordinate) {
					return coordinate;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items, Process process) {
		List<IApprovalRecordItem> children = new ArrayList<IApprovalRecordItem>();
		int i = 0;
		for (ApprovalRecordItem item : items) {
			if (group.equals(item.getGroup())) {
				Long userid = item.getUserId();
				item.getTaskId();
				item.setUserStr(userid + "");
				item.setScene("approvalRecord");
				String uName = "";
				// Outside scene_api, a second or later child whose name equals its original name
				// is blanked, and at the second child the first is blanked too. Three children of
				// one node thus all show no name, leaving the group's name.
				if (i > 0) {
					if (!"scene_api".equals(this.scene)) {
						if (StringUtils.equals(item.getActivityName(), item.getOriginalActivityName())) {
							if (i == 1) {
								children.get(0).setActivityName("");
							}
							item.setActivityName("");
						}
					}
				}
				item.setCurrentUserId(this.currentUserId);
				try {
					// The current node's items are attached only for the plugin call and removed
					// in finally. A plugin exception is logged, and the item is still added.
					if (this.curNodeApprovalItems != null && !this.curNodeApprovalItems.isEmpty()) {
						item.setCurrentApprovalRecordItem(this.curNodeApprovalItems);
					}
					if (process != null) {
						FlowRecordUtil.executeFormatPlugin(process, item);
					}
				} catch (Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				} finally {
					item.setCurrentApprovalRecordItem(null);
				}
				children.add(item);
				i++;
			}
		}
		return children;
	}

	/**
	 * 第三方审批记录的任务已有标准审批记录时跳过
	 *
	 * @param item  审批结果
	 * @param items 记录
	 * @return 是否跳过
	 */
	private boolean getCanContinue(ApprovalRecordItem item, List<ApprovalRecordItem> items) {
		boolean canContinue = false;
		if ("thirdComment".equals(item.getSource()) && item.getTaskId() != null) {
			for (ApprovalRecordItem tempItem : items) {
				if (!"thirdComment".equals(tempItem.getSource()) && item.getTaskId().equals(tempItem.getTaskId())) {
					canContinue = true;
				}
			}
		}
		return canContinue;
	}

	/**
	 * Reads the global setting once per command and caches it in the field.
	 */
	protected boolean isDisplaySetting() {
		if (this.isDisplaySetting == null) {
			this.isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		}
		return this.isDisplaySetting;
	}

	/**
	 * 获取查询审批记录的sql
	 * 
	 * @param tableName
	 * @param tableMultiName
	 * @return
	 */
	private StringBuilder getApprovalItemsSql(String tableName, String tableMultiName) {
		String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber();
		String convertedTableName = TableNameConstant.getRealTableName(tableName.toLowerCase());
		String convertedTableMultiName = String.format("%s_l", convertedTableName);
		StringBuilder sql = new StringBuilder();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE, FMESSAGE, "message");
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FRESULTNAME, FRESULTNAME, "resultname");
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEE, FASSIGNEE, "assignee");
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FACTIVITYNAME, FACTIVITYNAME, "activityname");
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, "subactivityname");
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER,
				"usernameformatter");
		String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FTRUSTNAME, ASSIGNORNAME, ASSIGNORNAME);
		sql.append("select ").append(messageSQL).append(", a.frichtextmessage richTextMessage,a.fprocinstid fprocinstid,");
		sql.append(userNameFormatterSQL).append(" ,a.fid,a.ftaskid,a.ftype,a.fuserid,").append(resultNameSQL);
		sql.append(",a.fdecisiontype,a.fownerid,a.ftime,a.fgroupid,a.fbusinesskey,a.fentitynumber,").append(assigneeSQL).append(",a.factivityid,");
		sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(", a.FRESULTNUMBER resultNumber,").append(assignorNameSQL).append(',');
		sql.append(" '' handlestate, a.fispublic,a.fbizidentifykey,a.fstep fstep,a.fterminalway fterminalway,a.fsubprocessinstanceid fsubprocessinstanceid, ");
		// Third-party rows take their type column from the activity id, standard rows from the
		// category.
		if ("T_WF_TRDHICOMMENT".equals(tableName)) {
			// 第三方意见是看 activityid 判断审批类型
			sql.append(" a.factivityid facttype ");
		} else {
			sql.append(" a.fcategory facttype ");
		}
		sql.append("from ");
		sql.append(convertedTableName);
		sql.append(" a left join ");
		sql.append(convertedTableMultiName);
		sql.append(" b on a.fid=b.fid ");
		if ("T_WF_TRDHICOMMENT".equals(tableName) && WfUtils.isEmpty(this.processInstanceId)) {
			// 无流程实例时，第三方审批记录按businessKey查询
			sql.append("where a.fbusinesskey=?");
		} else {
			sql.append("where a.fprocinstid=?");
		}
		sql.append(" and b.FLOCALEID = ? and a.ftype!='forceReject' ORDER BY a.fstep ,a.ftime ASC ");
		return sql;
	}

	/**
	 * 对审批记录按时间排序
	 * 
	 * @param approvalRecordItems 待排序列表
	 */
	private void sortApprovalRecords(List<ApprovalRecordItem> approvalRecordItems) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		approvalRecordItems.sort(new Comparator<IApprovalRecordItem>() {
			public int compare(IApprovalRecordItem iApprovalRecordItemBefore, IApprovalRecordItem iApprovalRecordItemAfter) {
				String beforeRecord = iApprovalRecordItemBefore.getTime();
				String afterRecord = iApprovalRecordItemAfter.getTime();
				if (beforeRecord == null || afterRecord == null) {
					return 0;
				}
				// 解析时间
				try {
					long beforeRecordTime = sdf.parse(beforeRecord).getTime();
					long afterRecordTime = sdf.parse(afterRecord).getTime();
					if (beforeRecordTime > afterRecordTime) {
						return 1;
					} else if (beforeRecordTime >= afterRecordTime) {
						return 0;
					} else {
						return -1;
					}
				} catch (ParseException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
					return 0;
				}
			}
		});
	}

	/**
	 * 根据审批记录ids获取附件信息
	 *
	 * @param recordMap 审批记录ids
	 * @return 附件信息
	 */
	private Map<String, RecordItemAttachmentInfo> getAttachmentMap(Map<Long, ApprovalRecordItem> recordMap) {
		if ((recordMap == null) || recordMap.isEmpty()) {
			return new HashMap<String, RecordItemAttachmentInfo>();
		}
		// The numeric comment ids are inlined into the IN list. For example, {3, 8} gives "(3,8)".
		String inCondition = this.getInCondition(recordMap.keySet());
		StringBuilder sql = new StringBuilder();
		sql.append("select a.furlid attachmentId, a.fcontentid commentId from t_wf_hiattachment a ");
		sql.append("left join t_wf_hiattachment_l b on b.fid = a.fid and b.flocaleid = ? ");
		sql.append("where a.fuserid != 1 and a.fcontentid in ").append(inCondition).append(' ');
		if (WfUtils.isNotEmpty(this.processInstanceId)) {
			sql.append("and  a.fprocinstid = ? ");
		}
		sql.append("order by a.fcreatedate desc");

		String lang = RequestContext.get().getLang().toString();
		// The parameters match the placeholders: locale, then instance id only when the instance
		// clause was added.
		Object[] params = new Object[]{lang, this.processInstanceId};
		if (WfUtils.isEmpty(this.processInstanceId)) {
			params = new Object[]{lang};
		}

		Map<String, RecordItemAttachmentInfo> recordAttachmentMap = new HashMap<String, RecordItemAttachmentInfo>();
		Map<String, RecordItemAttachmentInfo> attIdRefCommentId = new HashMap<String, RecordItemAttachmentInfo>();
		List<Long> allAttachmentIds = new ArrayList<Long>();
		RecordItemAttachmentInfo recordAttachmentInfo = null;
		try (DataSet ds = DB.queryDataSet("getProcessAttachments", DBRoute.workflow, sql.toString(), params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row r = iter.next();
				String commentId = String.valueOf(r.get("commentId"));
				Long attachmentId = r.getLong("attachmentId");
				recordAttachmentInfo = recordAttachmentMap.get(commentId);
				if (recordAttachmentInfo == null) {
					recordAttachmentInfo = new RecordItemAttachmentInfo();
					recordAttachmentMap.put(commentId, recordAttachmentInfo);
				}
				allAttachmentIds.add(attachmentId);
				// Attachment id, as text, points to its record's info, so that the details fetched
				// later can be attached to the right comment.
				attIdRefCommentId.put(String.valueOf(attachmentId), recordAttachmentInfo);
				recordAttachmentInfo.getAttachmentIds().add(attachmentId);
			}
		}

		// 获取附件的详细信息
		if (CollectionUtil.isNotEmpty(allAttachmentIds)) {
			// All attachment details are fetched in one call, then matched by id. Details with no
			// match are dropped.
			List<ApprovalAttachmentInfo> approvalAttachments = CoordinateRecordUtil.getApprovalAttachments(allAttachmentIds);

			for (ApprovalAttachmentInfo attachment : approvalAttachments) {
				recordAttachmentInfo = attIdRefCommentId.get(attachment.getId());
				if (recordAttachmentInfo != null) {
					recordAttachmentInfo.getAttachments().add(attachment);
				}
			}
		}
		return recordAttachmentMap;
	}

	/**
	 * Joins the ids with commas inside parentheses, with no trailing comma. For example, {5} gives
	 * "(5)".
	 */
	private String getInCondition(Set<Long> keys) {
		int index = 0;
		int size = keys.size();
		StringBuilder sb = new StringBuilder("(");
		for (Long key : keys) {
			sb.append(key);
			if (index < (size - 1)) {
				sb.append(',');
			}
			index++;
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * 移除集合中已审批的任务数据
	 *
	 * @param approvalRecordList 移除的任务集合
	 * @param parentTaskId       移除任务ID
	 */
	private void removeApprovaledByGroupId(List<ApprovalRecordItem> approvalRecordList, String parentTaskId) {
		for (int i = approvalRecordList.size() - 1; i >= 0; i--) {
			if ((parentTaskId.equals(approvalRecordList.get(i).getGroup()))) {
				approvalRecordList.remove(i);
			}
		}
	}

	/**
	 * Maps a task state to its localized label. The first five compare ignoring case, suspended
	 * and manualSuspended compare exactly, and any other state is returned unchanged.
	 */
	private String getState(String state) {
		if ("dismissed".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine");
		}
		if ("willApproval".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine");
		}
		if ("willHandled".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine");
		}
		if ("freeze".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine");
		}
		if ("approved".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine");
		}
		if ("suspended".equals(state)) {
			return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine");
		}
		if (MANUALSUSPENDED.equals(state)) {
			return ResManager.loadKDString("已手动挂起", "ApprovalRecordCmd_12", "bos-wf-engine");
		}
		return state;
	}

	/**
	 * Third-party comments only: the standard table is skipped and no process is passed. Each item
	 * gets a fresh global group id, so every record forms its own group, and model-based naming
	 * and rules are skipped in formatData.
	 */
	private List<IApprovalRecordGroup> getTrdCommentByBusinessKey() {
		// 第三方集成使用
		List<ApprovalRecordItem> items = this.getApprovaledItems(null, Boolean.FALSE);
		if (WfUtils.isNotEmptyForCollection(items)) {
			for (int i = 0; i < items.size(); i++) {
				ApprovalRecordItem approvalRecordItem = items.get(i);
				approvalRecordItem.setGroup(String.valueOf(DBServiceHelper.genGlobalLongId()));
			}
			return this.formatData(items, null);
		}
		return Collections.emptyList();
	}
}
