/*
 * Builds the list of approval-comment maps printed for one business object, chosen by a print type
 * and tuned by an optional parameter map. execute sends the type to one getter, which calls
 * GetCommentForPrintCmd.getPrintCommentByType with flags derived from the type and parameters and
 * records the sort direction in isDesc. Unless skipped, comments from cross-tenant sub-processes
 * reached through call activities are then fetched over HTTP, merged in and re-sorted by date in
 * that direction. Finally, if any record is an SSCApprove element, the whole list goes through an
 * external formatter named in model configuration.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.crosstenant.http.CrossTenantHttpGetTrdApprovalRecordsByPrints;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TrdDataSourceProcessUtil;

/**
 * The constructor fills the settings and one execute call produces the result; isDesc is written
 * by the getter that execute picks and read afterwards for sorting.
 */
public class GetCommentForPrintByTypeCmd implements Command<Collection<Map<String, String>>> {
    private final Log logger = LogFactory.getLog(this.getClass());

    private static final String INCLUDEUSERTASK = "includeUserTask";
    private static final String INCLUDESSCIMAGEUPLOAD = "includeSSCImageUpload";
    private static final String INCLUDECALLACTIVITY = "includeCallActivity";
    private static final String ORDER = "order";
    private static final String ACTIVITYID = "activityId";
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String LANG = "lang";

	/**
	 * Print type that also passes true as the last flag of getPrintCommentByType and makes
	 * crossTenantComment pass true as the matching flag to GetCommentForPrintCmd.getProcess.
	 */
	private static final String PRINT_TYPE_ALL_CONTAINHICOMMENT = "allContainHiComment";


	/**
	 * Also used as part of the dedup key and the request parameters for cross-tenant calls.
	 */
	private final String businessKey;
	
	private final String type;
	
	/**
	 * Raw "order" value from printParam; only "desc" and "default" change the direction, as worked
	 * out in getConsentComments and getAllContainHiComment.
	 */
	private String order;
	
	//是否包含人审批节点
	private Boolean includeUserTask = Boolean.TRUE;
	
	//是否包含影像协作节点
	private Boolean includeSSCImageUpload = Boolean.TRUE;

	//是否包含调用子流程环节的子流程审批记录
	private Boolean includeCallActivity = Boolean.TRUE;

	private String entityNumber;

	private String lang;

	/**
	 * Kept whole so remoteHttpGetCrossTenantComment can forward the same options to the other
	 * tenant.
	 */
	private Map<String, Object> printParam;


	/**
	 * Sort direction chosen by the last getter called; execute reuses it for merged cross-tenant
	 * records, and it stays false for an unrecognized type.
	 */
	private boolean isDesc = false;

	// 用于判断是否需要打印跨租户审批记录
	public static final String SKIP_CROSS_TENANT_COMMENT = "SKIP_CROSS_TENANT_COMMENT";

	/**
	 * When true, execute returns only local comments and never calls crossTenantComment.
	 */
	private boolean skipCrossTenantComment = false;

	/**
	 * Without parameters, order, entityNumber and lang stay null and all three include flags keep
	 * their TRUE defaults.
	 */
	public GetCommentForPrintByTypeCmd(String businessKey, String type) {
		this.businessKey = businessKey;
		this.type = type;
	}

	public GetCommentForPrintByTypeCmd(String businessKey, String type, Map<String, Object> printParam) {
		this.businessKey = businessKey;
		this.type = type;
		this.printParam = printParam;
		if (printParam != null) {
			this.order = (String)printParam.get(ORDER);
			// A missing or empty entity number becomes "", so later calls receive a non-null
			// value.
			this.entityNumber = ((printParam.get(ENTITYNUMBER) == null) || (printParam.get(ENTITYNUMBER) == "")) ? "" :  (String)printParam.get(ENTITYNUMBER);
			// Each flag is overwritten only when its key is present; a present value must be a
			// Boolean, or the cast throws ClassCastException.
			if (printParam.get(INCLUDEUSERTASK) != null) {
				this.includeUserTask = (Boolean)printParam.get(INCLUDEUSERTASK);
			}
			if (printParam.get(INCLUDESSCIMAGEUPLOAD) != null) {
				this.includeSSCImageUpload = (Boolean)printParam.get(INCLUDESSCIMAGEUPLOAD);
			}
			if (printParam.get(INCLUDECALLACTIVITY) != null) {
				this.includeCallActivity = (Boolean)printParam.get(INCLUDECALLACTIVITY);
			}

			if (printParam.get(SKIP_CROSS_TENANT_COMMENT) != null) {
				this.skipCrossTenantComment = (Boolean) printParam.get(SKIP_CROSS_TENANT_COMMENT);
			}

			if (printParam.get(LANG) != null) {
				// A lang value that is not a String becomes "" instead of being cast.
				this.lang = printParam.get(LANG) instanceof String ? String.valueOf(printParam.get(LANG)) : "";
			}

			logger.debug(String.format("【print-comment-param】 businessKey is [%s],type is [%s],printParam is [%s]",
					businessKey, type, WfUtils.mapToString(printParam)));
		}
	}

	@Override
	public Collection<Map<String, String>> execute(CommandContext commandContext) {
		List<Map<String, String>> comments = new ArrayList<>();
		// Switching on a null String throws NullPointerException, so type must be set; an
		// unrecognized type leaves the list empty, but cross-tenant records are still added.
		switch (type) {
		case "all":
			comments = getAllComments(commandContext);
			break;
		case "allConsent":
			comments = getAllConsentComments(commandContext);
			break;
		case "lastedConsent":
			comments = getLastestConsentComments(commandContext);
			break;
 		case PRINT_TYPE_ALL_CONTAINHICOMMENT:
			comments = getAllContainHiComment();
			break;
		default:
			break;
		}
		if (Boolean.FALSE.equals(skipCrossTenantComment)){
			// 获取跨租户打印审批记录
			List<Map<String, String>> commentsCrossTenantAll = crossTenantComment(commandContext);
			// The merged list is re-sorted only when remote records were added, with this date
			// pattern for parsing and the direction left in isDesc.
			if (!WfUtils.isEmptyForCollection(commentsCrossTenantAll)) {
				comments.addAll(commentsCrossTenantAll);
				//按日期排序
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if (this.isDesc) {
					//降序
					GetCommentForPrintCmd.sortComment(comments, sdf, "desc");
				} else {
					// 默认的升序
					GetCommentForPrintCmd.sortComment(comments, sdf, "asc");
				}
			}
		}
		// 格式化审批记录
		return getFormatTrdRecord(comments);
	}

	/**
	 * 格式化审批记录
	 *
	 * @param comments
	 * @return
	 */
	private Collection<Map<String, String>> getFormatTrdRecord(Collection<Map<String, String>> comments) {

		// Stays false for null or empty input, so such lists are returned untouched.
		boolean isContainSSCApprove = Boolean.FALSE;

		if (CollectionUtils.isNotEmpty(comments)) {
			for (Map<String, String> comment : comments) {
				String elementType = comment.get("elementType");
				if ("SSCApprove".equals(elementType)) {
					isContainSSCApprove = Boolean.TRUE;
					break;
				}
			}
		}

		if (isContainSSCApprove) {

			try {
				//服务类的全路径
				String trdPrintRecordFormatter = ModelConfigUtil.getModelConfigFormatter("SSCApprove", "trdPrintRecordFormatter");
				// With no formatter configured for SSCApprove, the list is returned unchanged.
				if (!WfUtils.isNotEmpty(trdPrintRecordFormatter)) {
					return comments;
				}

				// The configured class name and the comments go to the external interface, and its
				// return value is cast to the result type; a KDException from the lookup or the
				// call is logged at info level and the unformatted list returned instead.
				return (Collection<Map<String, String>>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TRDPRINTFORMATRECORDS,
						trdPrintRecordFormatter, comments);
			} catch (KDException e) {
				logger.info(e.getStackTraceMessage());
				return comments;
			}
		}

		return comments;
	}

	/**
	 * Returns every record, ascending unless order is "desc".
	 */
	public List<Map<String, String>> getAllComments(CommandContext commandContext) {
		return getConsentComments("all");
	}
	
	public List<Map<String, String>> getAllConsentComments(CommandContext commandContext) {
		return getConsentComments("allConsent");
	}
	
	private List<Map<String, String>> getConsentComments(String printType) {
		List<Map<String, String>> consentComments = new ArrayList<>();
		// Direction table: order "desc" always gives descending; "default" gives descending only
		// for lastedConsent; any other non-null order gives ascending; a null order gives
		// ascending for all and allConsent and descending for lastedConsent. For example, order
		// "asc" with lastedConsent yields false, while a null order yields true.
		Boolean isDesc = Boolean.FALSE;
		if (this.order != null) {
			if ("desc".equals(this.order)) {
				isDesc = Boolean.TRUE;
			} else if ("default".equals(this.order) && "lastedConsent".equals(printType)) {
				isDesc = Boolean.TRUE;
			}
		} else {
			if ("all".equals(printType)) {
				isDesc = Boolean.FALSE;
			} else if ("allConsent".equals(printType)) {
				isDesc = Boolean.FALSE;
			} else if ("lastedConsent".equals(printType)) {
				isDesc = Boolean.TRUE;
			}
		}

		// Stored so execute sorts merged cross-tenant records the same way.
		this.isDesc = isDesc;
		
		// The three types differ only in the second and third booleans passed on: (true,false) for
		// all, (false,false) for allConsent, (false,true) for lastedConsent; the final false is
		// the flag that getAllContainHiComment sets to true.
		if ("all".equals(printType)) {
			consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, true, false, isDesc, this.includeUserTask, this.includeSSCImageUpload,this.includeCallActivity,this.entityNumber, Boolean.valueOf(false), this.lang);
		} else if ("allConsent".equals(printType)) {
			consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, false, false, isDesc, this.includeUserTask, this.includeSSCImageUpload,this.includeCallActivity,this.entityNumber, Boolean.valueOf(false), this.lang);
		} else if ("lastedConsent".equals(printType)) {
			consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, false, true, isDesc, this.includeUserTask , this.includeSSCImageUpload,this.includeCallActivity,this.entityNumber, Boolean.valueOf(false), this.lang);
		}
		return consentComments;
	}
	
	/**
	 * Keeps only lastedConsent records whose activityId lies in the current cycle before the
	 * still-running nodes; with no active execution, the unfiltered lastedConsent list is
	 * returned.
	 */
	public List<Map<String, String>> getLastestConsentComments(CommandContext commandContext) {
		List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findActiveExecutionsByBusinessKey(this.businessKey);
		List<Map<String, String>> lastestConsentComments = new ArrayList<>();
		if(!executions.isEmpty()) {
			Set<String> currentActIds = new HashSet<>();
			for (ExecutionEntity e : executions) {
				// Scope executions and executions without a current activity are skipped, so only
				// leaf positions count as current nodes.
				if (!e.isScope() && WfUtils.isNotEmpty(e.getCurrentActivityId())) {
					currentActIds.add(e.getCurrentActivityId());
				}
			}
			// The model is read from the first active execution only.
			Process process = ProcessDefinitionUtil.getProcess(executions.get(0).getProcessDefinitionId(), executions.get(0).getProcessInstanceId());
			Set<String> preNodeIds = new HashSet<>();
			
			Set<String> endTimeNotNullActivityIds = new HashSet<>();
			
			//获取本次循环节点或者已经执行完其的前驱节点ID
			try {
				List<HistoricProcessInstanceEntity> processInsts = commandContext.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(businessKey, includeCallActivity);
				if (CollectionUtils.isNotEmpty(processInsts)) {
					// Set only around CalculateProcInstCycleCmd and removed in finally, so it does
					// not stay on the shared context after this loop, even when the loop throws.
					commandContext.addAttribute("forPrint", "true");
					try {
					for (int i = 0; i < processInsts.size(); i++) {
						List<HistoricActivityInstanceEntity> actInsts = new CalculateProcInstCycleCmd(processInsts.get(i).getId()).execute(commandContext);
						if(!actInsts.isEmpty()) {
							for (HistoricActivityInstanceEntity j : actInsts) {
								String executionType = j.getExecutionType();
								String activityType = j.getActivityType();
								// Precedence makes this (!skip && !jump) || UserTask: skipped or
								// jumped activities are dropped unless they are user tasks, so a
								// skipped UserTask is kept but a jumped activity of any other type
								// is not.
								if (!"skip".equals(executionType) && !"jump".equals(executionType) 
										|| "UserTask".equalsIgnoreCase(activityType)) {
									preNodeIds.add(j.getActivityId());
									if (j.getEndTime() != null) {
										endTimeNotNullActivityIds.add(j.getActivityId());
									}
								}
							}
						}
					}
					} finally {
						commandContext.removeAttribute("forPrint");
					}
				}
			} catch (Exception exe) {
				//如果查找历史实例过程中出现异常，直接从当前节点逐个往前找上级节点ID
				for (String i : currentActIds) {
					// On any failure, a graph walk from each current node back towards the start
					// event fills preNodeIds, adding to whatever the history loop had already put
					// there.
					FlowNode node = (FlowNode) process.getFlowElement(i);
					getPreNodes(node, preNodeIds, process);
				}
			}
			
			// Current nodes that ended within this cycle stay eligible; only still-open ones are
			// removed next. Example: current {A,B}, preNodeIds {X,A,B}, ended {X,A}: currentActIds
			// becomes {B} and preNodeIds becomes {X,A}.
			currentActIds.removeAll(endTimeNotNullActivityIds);
			
			preNodeIds.removeAll(currentActIds);
			
			if (!preNodeIds.isEmpty()) {
				String preNodeIdsStr = preNodeIds.stream().collect(Collectors.joining(","));
				logger.debug("preNodeIdsStr:" + preNodeIdsStr);
				logger.debug("preNodeIds:" + preNodeIds.size());
				List<Map<String, String>> allConsetComments = getConsentComments("lastedConsent");
				if (allConsetComments != null && allConsetComments.size() > 0) {
					for (Map<String, String> comments : allConsetComments) {
						// Records without an activityId are dropped here.
						if (WfUtils.isNotEmpty(comments.get(ACTIVITYID)) && preNodeIds.contains(comments.get(ACTIVITYID))) {
							lastestConsentComments.add(comments);
						}
					}
				}
			}
		} else {
			lastestConsentComments = getConsentComments("lastedConsent");
		}
		
		return lastestConsentComments;
	}
	
	
	/**
     * 递归查询节点的前驱节点
     * @param node
     * @param preNodeIds
     * @param process
     */
    public void getPreNodes(FlowNode node, Set<String> preNodeIds, Process process) {
    	//新建节点（未设置节点配置），此时为空
        while (node != null && !(node instanceof StartEvent)) {
            // The visited check ends recursion on cycles and shared ancestors; a start event or a
            // null node stops the walk without being added.
            if (preNodeIds.contains(node.getId())) {
                return;
            }
            preNodeIds.add(node.getId());
            // 遍历所有进入连线
            for (SequenceFlow flow : node.getIncomingFlows()) {
            	// Dynamic flows are never followed.
            	if (flow.isDynamic()) { //跳过动态创建的连线
            		continue;
            	}
            	//如果这个路线是审批不同意的路线，不包括在里面
            	boolean isRejectFlow = false;
            	if (flow.getConditionalRule() != null && flow.getConditionalRule().getEntryentity() != null) {
            		for (ConditionalEntity i : flow.getConditionalRule().getEntryentity()) {
            			String expression = i.getParamnumber();
            			//否决和同意的表达式都是proc.“节点id” + "AuditNumber"，用这个方式判断是否是审批节点
            			if (WfUtils.isNotEmpty(expression) && expression.startsWith("proc.") && expression.endsWith("AuditNumber") && WfUtils.isNotEmpty(i.getValue())) {
            				// Example: "proc.Audit3AuditNumber" with value V splits to
            				// "proc.Audit3" and then "Audit3"; the flow is a reject path if that
            				// audit task has a decision option numbered V whose audit type is
            				// "reject".
            				String nodeId = expression.split("AuditNumber")[0];
            				nodeId = nodeId.split("\\.")[1];
            				AuditTask auditTask  = (AuditTask)process.getFlowElement(nodeId);
            				List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
            				for (DecisionOption d : decisionOptions) {
            					if (d.getNumber().equals(i.getValue()) && d.getAuditType().equals("reject")) {
            						isRejectFlow = true;
            						break;
            					}
            				}
            			}
            		}
            	}
            	if(isRejectFlow) {
            		continue;
            	}
                // node is reassigned to each followed source; after the for loop the while
                // re-checks the last one, which the recursion has already added, so the loop
                // returns, or stops if it is a start event or null. With no followed flow, node is
                // still itself and is found in the set.
                node = (FlowNode) flow.getSourceFlowElement();
                getPreNodes(node, preNodeIds, process);
            }
        }
    }

	private List<Map<String, String>> getAllContainHiComment(){
		logger.debug("get all comment contain history");
		// Only order "desc" gives descending here; null, "default" or any other value keep
		// ascending.
		Boolean isDesc = false;
		if (this.order != null){
			if ("desc".equals(this.order)) {
				isDesc = Boolean.TRUE;
			}
		}
		this.isDesc = isDesc;
		// true: 包括历史帐号环节
		List<Map<String, String>> allContainHiComment = GetCommentForPrintCmd.getPrintCommentByType(businessKey, true, false, isDesc, this.includeUserTask, this.includeSSCImageUpload, this.includeCallActivity, this.entityNumber, Boolean.valueOf(true), this.lang);
		return allContainHiComment;
	}


	/**
	 * 跨租户打印审批记录
	 * @param commandContext
	 * @return
	 */
	private List<Map<String, String>> crossTenantComment(CommandContext commandContext) {
		// Errors anywhere are logged and whatever was gathered before them is returned, so a
		// failed remote lookup does not fail the print.
		List<Map<String, String>> commentsCrossTenantAll = new ArrayList<>();
		// 标识当前打印单据审批记录已远程查询跨租户审批记录，避免处理多条子流程用的同一个家租户触发时候进行重复查询
		List<String> trdDataSourceList = new ArrayList<>();
		try {
			// allContainHiComment显示含历史帐号环节，非这个值不处理历史帐号环节
			boolean isAllComments = PRINT_TYPE_ALL_CONTAINHICOMMENT.equals(type);

			// 获取流程实例
			Map<Long, BpmnModel> processMap = GetCommentForPrintCmd.getProcess(businessKey, includeCallActivity, entityNumber, isAllComments);
			// 添加调用子流程的跨租户审批记录
			for (Long procinstId : processMap.keySet()) {
				HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext
						.getHistoricActivityInstanceEntityManager();
				//  根据流程实例id查询历史活动实例
				List<HistoricActivityInstanceEntity> actList = historicActivityInstanceEntityManager.findByProcessInstanceId(procinstId);
				if (WfUtils.isEmptyForCollection(actList)) continue;

				actList.forEach(act -> {
					// Only call activities that started a sub-process instance lead to a remote
					// request; return inside the lambda skips just that activity.
					if (!"CallActivity".equals(act.getActivityType())) {
						return;
					}
					if (WfUtils.isEmpty(act.getCalledProcessInstanceId())) {
						return;
					}
					// 查询单据关联的子流程审批记录
					Collection<Map<String, String>> comments = this.remoteHttpGetCrossTenantComment(act.getProcessInstanceId(), act.getCalledProcessInstanceId(), trdDataSourceList);
					commentsCrossTenantAll.addAll(comments);
				});
			}
		} catch (Exception ex) {
			logger.error("Cross-tenant query of approval records failed (print process line)", ex);
		}
		return commentsCrossTenantAll;
	}

	/**
	 * 获取子流程实例中的单据信息，并远程请求单据所在家租户进行审批记录查询
	 *
	 * @param procinstId
	 * @param callProcinstId
	 * @param trdDataSourceList 如果跨租户电子签章流程中包含多个子流程，且多个子流程数据来自同一家租户，
	 *                          此时通过业务key + 家租户帐号id 获取跨租户审批记录为同一个，使用此集合用于标识在当前集合中获取跨租户审批数据避免重复处理
	 * @return
	 */
	private List<Map<String, String>> remoteHttpGetCrossTenantComment(Long procinstId, Long callProcinstId, List<String> trdDataSourceList) {
		List<Map<String, String>> comments = new ArrayList<>();
		try {
			// 获取家租户相关信息
			HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil.getSubTrdDataSourceBySubProcInstId(procinstId, callProcinstId);
			// 存在跨租户处理条件
			if (null == trdSource) return comments;
			String sourceDetailsJson = trdSource.getSourceDetailsJson();
			JSONObject jsonObject = JSONObject.parseObject(sourceDetailsJson);
			if (null == jsonObject || jsonObject.isEmpty()) {
				return comments;
			}
			// 提取跨租户参数
			JSONObject approvalRecord = jsonObject.getJSONObject("crossTenantInfo");
			if (null == approvalRecord || approvalRecord.isEmpty()) {
				return comments;
			}

			// 通过跨租户参数获取详细跨租户信息
			boolean hasPermission = CrossTenantInformationHelper.getCrossTenantViewFlowChartHandler(null, trdSource.getSourceType()).putHistoricSubCrossTenantInfo(new ApprovalRecordItem(), trdSource);
			if (!hasPermission) {
				return comments;
			}
			String accountId = approvalRecord.getString("targetTenantAccountId");
			// Business key "1001" and account "acc9" give "1001_acc9"; a second sub-process from
			// the same tenant account finds this key and is skipped. The key is recorded only
			// after the permission check passes.
			String trdDataSourceKey = this.businessKey + "_" + accountId;
			if (trdDataSourceList.contains(trdDataSourceKey)) {
				return comments;
			}
			trdDataSourceList.add(trdDataSourceKey);
			// 跨租户信息 组装的crossTenantInfo 用于后续远程请求跨租户信息
			CrossTenantInfo crossTenantInfo = new CrossTenantInfo();
			crossTenantInfo.setCrossTenant(approvalRecord.getBoolean("crossTenant"));
			crossTenantInfo.setTargetTenantId(approvalRecord.getString("targetTenantId"));
			crossTenantInfo.setTargetTenantAccountId(approvalRecord.getString("targetTenantAccountId"));
			crossTenantInfo.setCallActityInitiator(approvalRecord.getLong("callActityInitiator"));

			// 远程请求跨租户审批记录的参数
			Map<String, Object> params = new HashMap<>();
			// Sends the caller's own print parameters, business key and type, so the other tenant
			// runs the same kind of query.
			params.put("params", this.printParam);
			params.put("businessKey", this.businessKey);
			params.put("type", this.type);
			// 请求跨租户审批记录 执行远程调用，并处理返回结果
			CrossTenantHttpGetTrdApprovalRecordsByPrints crossTenantHttpGetTrdApprovalRecords = new CrossTenantHttpGetTrdApprovalRecordsByPrints(crossTenantInfo, params);
			crossTenantHttpGetTrdApprovalRecords.execute();

			// The remote command's data becomes the result; an exception at any earlier step is
			// logged and the empty list returned.
			comments = crossTenantHttpGetTrdApprovalRecords.getData();

		} catch (Exception ex) {
			logger.error("Cross-tenant query of approval records failed (print process line)", ex);
		}
		return comments;
	}
}
