package kd.bos.workflow.service.impl;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.OpenStyle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDateUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.WfComConfigurationUtil;

public class WorkflowServiceImpl implements WorkflowService, IEventService {
	private final Log logger = LogFactory.getLog(getClass());
	private TaskService taskService;
	/**
	 * Returns orderBy unchanged only when every comma-separated segment is an allowed column,
	 * optionally followed by asc or desc. Null, blank or any rejected segment yields "", which
	 * means no ordering. Example: "a.fbillno desc, ftime" passes as is, while "fid desc nulls"
	 * returns "".
	 */
	public static String handOrderBy(String orderBy) {
		try {
			if (orderBy == null || orderBy.trim().isEmpty()) {
				return "";
			}
			Set<String> allowedFields = new HashSet<>(Arrays.asList(
					"a.fid", "a.fbillno", "a.fcreatedate", "a.fhandlestate",
					"fid", "fbillno", "fcreatedate", "fhandlestate",
					"id", "billno", "createdate", "handlestate",
					"a.fendtime", "d.ftime", "fendtime", "ftime",
					"endtime", "time", "c.fpriority", "c.fcreatedate",
					"fpriority", "priority"
			)
			);
			Set<String> allowedTypes = new HashSet<>(Arrays.asList("asc", "desc"));

			String[] segments = orderBy.split(",");
			for (String segment : segments) {
				segment = segment.trim();
				// Empty segments from stray commas, as in "fid,,ftime", are skipped rather than
				// rejected.
				if (segment.isEmpty()) {
					continue;
				}
				// Splitting on runs of whitespace makes "fid   asc" two tokens, so extra spacing
				// is accepted.
				String[] tokens = segment.split("\\s+");
				// 三个及以上token为非法注入
				if (tokens.length > 2) {
					return "";
				}
				// Matching ignores case, so "FBILLNO" passes. The fixed English locale keeps
				// lowercasing independent of the server's default locale, where for example a
				// Turkish "I" would not become "i".
				String field = tokens[0].toLowerCase(Locale.ENGLISH);
				if (!allowedFields.contains(field)) {
					return "";
				}
				if (tokens.length == 2) {
					String type = tokens[1].toLowerCase(Locale.ENGLISH);
					if (!allowedTypes.contains(type)) {
						return "";
					}
				}
			}
			// The caller's string is returned, not rebuilt from tokens, so its own spacing and
			// case reach the query.
			return orderBy;
		} catch (Exception e) {
			return orderBy;
		}
	}
	public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
		Map<String, String> sqlFilterMap) {
		// The empty order becomes no ordering on the legacy path.
		return getHandledTasksByUserId(start,limit,uid,sqlFilterMap,"");
	}

	@Override
	public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
														   Map<String, String> sqlFilterMap, String orderBy) {
		try {
			assertInServiceAndLog("getHandledTasksByUserId", start, limit, uid, sqlFilterMap);
		} catch (KDException e) {
			// An unconfigured workflow engine yields null instead of an error; any other
			// KDException reaches the caller.
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return null;
			}
			throw e;
		}
		// Archive routing is injected before either query path runs.
		if (sqlFilterMap.containsKey("archiveRouteKey")) {
			ArchiveService.create().injectArchiveRouteInfo(sqlFilterMap.get("archiveRouteKey"));
		}

		taskService = this.getTaskService();
		// With both configuration flags set, the whole filter map is handed to the new query. uid
		// must then parse as a long, or a NumberFormatException is thrown.
		if (!WfConfigurationUtil.isNotQueryByNewSql()&&WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
			ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.parseLong(uid), start, limit, "handled",orderBy).setEndType(sqlFilterMap.get("terminalType")).setSqlFilterMap(sqlFilterMap);
			return taskService.getProcessDataForApi(processDataEntityQueryParams);
		}
		// Each SQL fragment uses ? placeholders and its value is added to params right after it,
		// so fragments and params stay in the same order.
		String filterSql = "";
		List<Object> params = new ArrayList<>();

		if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
			// Subject matches anywhere in the text; entityName below matches only as a prefix.
			filterSql = " and ( b.fsubject like ? ) ";
			params.add("%" + sqlFilterMap.get("subject") + "%");
		}

		if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
			filterSql += " and ( a.fbillno = ? ) ";
			params.add((String) sqlFilterMap.get("billno"));
		}

		if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
			filterSql += " and ( b.fentityName like ? ) ";
			params.add(sqlFilterMap.get("entityName")+"%");
		}

		String startTime = sqlFilterMap.get("startTime");

		String endTime = sqlFilterMap.get("endTime");

		try {
			// When neither bound is given, a configured default number of days sets only the start
			// time; with no default there is no time filter.
			if(WfUtils.isEmpty(startTime) &&WfUtils.isEmpty(endTime)) {
				Integer defaultDays = WfComConfigurationUtil.getHandledTaskDefaultTimeRangeDays();
				if (defaultDays != null) {
					startTime = WfDateUtil.getDaysAgoTimeString(defaultDays);
				}
			}
			if (WfUtils.isNotEmpty(startTime)) {
				Timestamp startTimestamp = WfDateUtil.parseToTimestamp(startTime);
				// A time that parses to null drops only that bound. An exception here is logged
				// and the query runs with the filters added so far, still paired with their
				// params.
				if (startTimestamp != null) {
					filterSql += " and ( d.FTIME >= ? ) ";
					params.add(startTimestamp);
				}
			}
			if (WfUtils.isNotEmpty(endTime)) {
				Timestamp endTimestamp = WfDateUtil.parseToTimestamp(endTime);
				if (endTimestamp != null) {
					filterSql += " and ( d.FTIME <= ? ) ";
					params.add(endTimestamp);
				}
			}
		} catch (Exception e) {
			this.logger.warn("getHandledTasksByUserId_e = ",e);
		}
		// On this path the order clause goes through handOrderBy, so an unknown clause becomes no
		// ordering.
		return taskService.getHistoryTasksDataForApi(start, limit, uid, filterSql, sqlFilterMap.get("terminalType"), params,handOrderBy(orderBy));
	}

	@Override
	public DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid,
			Map<String, String> sqlFilterMap) {
		// Every KDException, including an unconfigured engine, ends as null for the caller.
		try {
			try {
				assertInServiceAndLog("getApplyTasksByStartId", start, limit, uid, sqlFilterMap);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return null;
				}
				throw e;
			}
			taskService = this.getTaskService();
			if (!WfConfigurationUtil.isNotQueryByNewSql()) {
				ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.parseLong(uid), start, limit, "toApply","").setSqlFilterMap(sqlFilterMap);
				return taskService.getProcessDataForApi(processDataEntityQueryParams);
			}

			List<Object> params = new ArrayList<Object>();

			String filterSql = "";
			if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
				filterSql = " and ( b.fsubject like ? ) ";
				params.add("%" + sqlFilterMap.get("subject") + "%");
			}

			if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
				// Applied tasks filter the entity name on b.FENTRABILLNAME, by prefix.
				filterSql += " and ( b.FENTRABILLNAME like ? ) ";
				// 实体名称
				params.add(sqlFilterMap.get("entityName") + "%");
			}

			return taskService.getApplyTasksDataForApi(start, limit, uid, filterSql, params);
		} catch (KDException e) {
			return null;
		}
	}
	
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeyArr) {
		// Any KDException yields an empty map, never null.
		try {
			try {
				assertInServiceAndLog("getApproversMapByBusinessKeys", businessKeyArr);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyMap();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getApproversMapByBusinessKeys(businessKeyArr);
		} catch (KDException e) {
			return Collections.emptyMap();
		}
	}
	
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams businessKeyQueryParams) {
		try {
			try {
				assertInServiceAndLog("getBusinessKeyByEntityNumberUIds", businessKeyQueryParams);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			// A null params object raises a KDException that the outer catch turns into an empty
			// list, so callers see the same result as for no matches.
			if (WfUtils.isNullObject(businessKeyQueryParams)) {
				throw new KDException(WFErrorCode.businessKeynullError(), new Object[]{ResManager.loadKDString("获取业务主键", "WorkflowServiceImpl_61", "bos-wf-engine")});
			}
			
			taskService = this.getTaskService();
			return taskService.getBusinessKeyByEntityNumberUIds(businessKeyQueryParams);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	@Override
	public Long getTaskCountByType(String uid, String type) {
		try {
			try {
				assertInServiceAndLog("getTaskCountByType", uid, type);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return 0L;
				}
				throw e;
			}
			taskService = this.getTaskService();
			// The new count query serves "handled" and "toHandle" only when their own flags are
			// set, and always serves "applyed" and "toApply". Other types use the legacy count.
			// New-path counts use the "pc" end type.
			if (!WfConfigurationUtil.isNotQueryByNewSql()&&(("handled".equals(type)&&WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())||(("toHandle".equals(type)&&WfConfigurationUtil.isUpdateTaskToParticipantComplete())||"applyed".equals(type)||"toApply".equals(type)))) {
				    ProcessDataEntityQueryParams processDataEntityQueryParams=new ProcessDataEntityQueryParams(type,Long.parseLong(uid)).setEndType("pc");
					return taskService.getProcessDataCountForApi(processDataEntityQueryParams);
			}
			return taskService.getTaskCenterDataCount(uid, type, null,"", Collections.emptyList());
		} catch (Exception e) {
			this.logger.warn("getTaskCountByType出错，参数：uid=" + uid + "；type=" + type + "；详细信息：" + e.getMessage());
		}
		return 0L;
	}

	public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
		try {
			try {
				assertInServiceAndLog("getToHandleTasksMessage", userId, topCount);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			// A topCount below 1 is rejected, and the outer catch turns that into an empty list. A
			// null topCount fails on unboxing with a NullPointerException, which is not caught
			// here.
			if (topCount < 1) {
				throw new KDException(WFErrorCode.getToHandleTasksMessageError(), new Object[]{ResManager.loadKDString("获取数目topCount < 1", "WorkflowServiceImpl_7", "bos-wf-engine")});
			}
			
			taskService = this.getTaskService();
			return taskService.getToHandleTasksMessage(userId, topCount);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	public List<Map<String, String>> getCommentForPrint(String businessKey) {
		try {
			try {
				assertInServiceAndLog("getCommentForPrint", businessKey);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getCommentForPrint(businessKey);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * A new map is built on each call, with labels loaded from resources for the current language.
	 */
	public Map<String, String> getApprovalRecordMeta() {
		Map<String, String> approvalRecordMeta = new HashMap<String, String>();
		approvalRecordMeta.put("assignee", ResManager.loadKDString("审批人", "WorkflowServiceImpl_8", "bos-wf-engine"));
		approvalRecordMeta.put("activityName", ResManager.loadKDString("节点名称", "WorkflowServiceImpl_9", "bos-wf-engine"));
		approvalRecordMeta.put("resultName", ResManager.loadKDString("审批结果", "WorkflowServiceImpl_10", "bos-wf-engine"));
		approvalRecordMeta.put("message", ResManager.loadKDString("审批意见", "WorkflowServiceImpl_11", "bos-wf-engine"));
		approvalRecordMeta.put("time", ResManager.loadKDString("审批时间", "WorkflowServiceImpl_12", "bos-wf-engine"));
		approvalRecordMeta.put("throughRule", ResManager.loadKDString("审批通过规则", "WorkflowServiceImpl_13", "bos-wf-engine"));
		approvalRecordMeta.put("auditPropName", ResManager.loadKDString("任务属性", "WorkflowServiceImpl_40", "bos-wf-engine"));
		approvalRecordMeta.put("userNameFormatter", ResManager.loadKDString("参与人显示信息", "WorkflowServiceImpl_52", "bos-wf-engine"));
		approvalRecordMeta.put("signature", ResManager.loadKDString("审批人签名", "WorkflowServiceImpl_66", "bos-wf-engine"));
		return approvalRecordMeta;
	}

	public Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber) {
		try {
			try {
				assertInServiceAndLog("getPrintMetaEntityNumber", entityNumber);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			Collection<Map<String, String>> bizIdentifyKey = taskService.getBizIdentifyKeyByEntityNumber(entityNumber);
			// Every entry shares the same meta map instance, so changing printMeta in one entry
			// changes it in all of them.
			List<Map<String, Object>> printMeta = new ArrayList<Map<String, Object>>(10);
			Map<String, String> meta = getApprovalRecordMeta();
			for (Map<String, String> bizKey : bizIdentifyKey) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("bizIdentifyKey", bizKey.get("bizIdentifyKey"));
				map.put("activityName", bizKey.get("activityName"));
				map.put("printMeta", meta);
				printMeta.add(map);
			}
			return printMeta;
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}

	public Collection<Map<String, String>> getCommentForPrintByType(String buinessKey, String type,
			Map<String, Object> printParam) {
		return getPrintCommentWithParam(buinessKey, type, printParam);
	}

	public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type) {
		return getPrintCommentWithParam(businessKey, type, new HashMap<String, Object>());
	}

	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String type,
			Map<String, Object> printParam) {
		try {
			try {
				assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", businessKey, type, printParam);
			} catch (KDException e) {
				if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
					return Collections.emptyList();
				}
				throw e;
			}
			taskService = this.getTaskService();
			return taskService.getPrintCommentWithParam(businessKey, type, printParam);
		} catch (KDException e) {
			return Collections.emptyList();
		}
	}
	
	@Override
	public void startProcessInstanceByKeyAndVersion(String busId, String processKey, String version, Map<String, Object> variables) {
		this.logger.debug(String.format("businessObject[%s] is preparing to start process[%s],version is [%s]", busId, processKey, version));
		
		this.assertInServiceAndLog("startProcessInstanceByKeyAndVersion", busId, processKey, version, variables);
		
		// A null map is replaced. A given map is changed in place: _businessKey_ is always
		// overwritten, and _initiator_ is set to the current user only when absent.
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		variables.put("_businessKey_", busId);
		if(variables.get("_initiator_")==null){
			variables.put("_initiator_", RequestContext.get().getUserId());
		}
		RuntimeService runtimeService = this.getRuntimeService();
		// The start is signalled asynchronously; without a runtime service the call does nothing
		// and raises no error.
		if (runtimeService != null) {
			runtimeService.signalEventReceivedAsync(processKey, version, variables);
		}
	}

	private void assertInServiceAndLog(Object... args) {
	}

	public void viewFlowchart(String pageId, Object billId) {
		viewFlowchart(pageId, billId, null);
	}

	public void viewFlowchart(String pageId, Object billId, OpenStyle openStyle) {
		viewFlowchart(pageId, openStyle, billId, null);
	}

	public void viewFlowchart(String pageId, OpenStyle openStyle, Object billId, Long procDefId) {
		viewFlowchart(pageId, openStyle, null, billId, procDefId);
	}

	/**
	 * All viewFlowchart overloads end here, passing null for any argument they do not take.
	 */
	private void viewFlowchart(String pageId, OpenStyle openStyle, String entityNumber, Object billId,
			Long procDefId) {
		WorkflowFormService.create().viewFlowchart(billId, entityNumber, pageId, openStyle, procDefId);
	}

	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId) {
		viewFlowchart(pageId, null, entityNumber, billId, (Long) null);
	}

	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle openStyle) {
		viewFlowchart(pageId, openStyle, entityNumber, billId, (Long) null);
	}

	public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle openStyle,
			Long procDefId) {
		viewFlowchart(pageId, openStyle, entityNumber, billId, procDefId);
	}

	public void showBillRelationGraph(String pageId, List<BillCard> billCards, String currentEntityNumber,
			String currentBusinessKey) {
		WorkflowFormService.create().showBillRelationGraph(pageId, billCards, currentEntityNumber, currentBusinessKey);
	}

	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		return getManagementService().isUserBelongToRole(userId, roleNumber);
	}

	public DynamicObject[] getModelByAppId(String appId) {
		return getRepositoryService().getModelByAppId(appId);
	}

	/**
	 * Returns JSON with the keys "name" and "content".
	 */
	public String getDeployModel(long modelId) {
		DeployFile deployFile = getRepositoryService().getDeployModel(modelId);
		String name = deployFile.getFileName();
		String content = deployFile.getFileContent();
		HashMap<String, String> map = new HashMap<>();
		map.put("name", name);
		map.put("content", content);
		return SerializationUtils.toJsonString(map);
	}

	public void deployModel(String content) {
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployModel deployModel = (DeployModel) serializer.deserializeFromString(content, null);

		// Only the first model in the package is checked, and an empty model list throws
		// IndexOutOfBoundsException. The exists flag tells the repository whether a model with
		// that key is already in wf_model.
		DynamicObject model = (DynamicObject) deployModel.getModels().get(0);
		QFilter filter = new QFilter("key", "=", model.getString("key"));
		boolean exist = QueryServiceHelper.exists("wf_model", new QFilter[] { filter });
		getRepositoryService().deployModel(deployModel, exist);
	}

	public DynamicObject[] getAllProcessCategory() {
		return getRepositoryService().getAllProcessCategory();
	}

	public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId) {
		return getRepositoryService().getModelByProcessCategoryId(processCategoryId);
	}
}
