/*
 * Supports the workflow task-list queries in two ways. First, the static maps translate front-end
 * sort keys into database columns for each list kind, and buildOrderByStr uses them to turn a
 * requested ordering into an order-by string. Second, the build methods copy each query row into a
 * view object for that list kind. The column names read by the build methods and named in the maps
 * must match the columns that the calling queries select.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.task.api.ApplyedProcessVO;
import kd.bos.workflow.task.api.HandledTaskVO;
import kd.bos.workflow.task.api.ToApplyProcessVO;
import kd.bos.workflow.task.api.ToHandleTaskVO;

/**
 * 工作流查询工具类   <br/>
 * 主要有查询排序处理、查询转换VO处理
 */
public class TaskQueryUtil {
	
	/**待办排序字段映射**/
	public static final Map<String, String> TO_HANDLE_ORDER_FIELDS = new HashMap<>();
	static {
		// Only createDate and priority are qualified with the wf_participant table here; the
		// remaining keys map to bare column names.
		TO_HANDLE_ORDER_FIELDS.put("createDate", "wf_participant.createdate");
		TO_HANDLE_ORDER_FIELDS.put("priority", "wf_participant.priority");

		TO_HANDLE_ORDER_FIELDS.put("entityName", "entityname");
		TO_HANDLE_ORDER_FIELDS.put("subject", "subject");
		TO_HANDLE_ORDER_FIELDS.put("startName", "startname");
		TO_HANDLE_ORDER_FIELDS.put("senderName", "sendername");
		TO_HANDLE_ORDER_FIELDS.put("billNo", "billno");
	}

	/**待办，高级表头查询排序字段映射**/
	public static final Map<String, String> TO_HANDLE_HITASKINST_ORDER_FIELDS = new HashMap<String, String>();
	static {
		// Same keys as the to-handle map, but every column is unqualified.
		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("createDate", "createdate");
		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("priority", "priority");

		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("entityName", "entityname");
		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("subject", "subject");
		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("startName", "startname");
		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("senderName", "sendername");
		TO_HANDLE_HITASKINST_ORDER_FIELDS.put("billNo", "billno");
	}

	/**已办排序字段映射**/
	public static final Map<String, String> HANDLED_ORDER_FIELDS = new HashMap<String, String>();
	static {
		HANDLED_ORDER_FIELDS.put("createDate", "createdate");
		// endTime sorts on the "time" column, which buildHandledTaskVOs also reads as the end
		// time.
		HANDLED_ORDER_FIELDS.put("endTime", "time");

		HANDLED_ORDER_FIELDS.put("entityName", "entityname");
		// subject sorts on currentsubject in this map, while the other maps use subject.
		HANDLED_ORDER_FIELDS.put("subject", "currentsubject");
		HANDLED_ORDER_FIELDS.put("startName", "startname");
		HANDLED_ORDER_FIELDS.put("senderName", "sendername");
		HANDLED_ORDER_FIELDS.put("billNo", "billno");
	}

	/**已办查询,配合查询转换排序字段映射**/
	public static final Map<String, String> HANDLED_HITASKINST_QUERY_ORDER_FIELDS = new HashMap<String, String>();
	static {
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("createDate", "createdate");
		// endTime is qualified with wf_hicomment here, unlike in HANDLED_ORDER_FIELDS.
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("endTime", "wf_hicomment.time");
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("entityName", "entityname");
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("subject", "subject");
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("startName", "startname");
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("senderName", "sendername");
		HANDLED_HITASKINST_QUERY_ORDER_FIELDS.put("billNo", "billno");
	}

	/**拟办排序字段映射**/
	public static final Map<String, String> TO_APPLY_ORDER_FIELDS = new HashMap<String, String>();
	static {
		TO_APPLY_ORDER_FIELDS.put("createDate", "createdate");
		// entityName sorts on entrabillname, the same column buildToApplyProcessVOs reads for the
		// entity name.
		TO_APPLY_ORDER_FIELDS.put("entityName", "entrabillname");
		TO_APPLY_ORDER_FIELDS.put("subject", "subject");
		TO_APPLY_ORDER_FIELDS.put("activityName", "activityname");
		TO_APPLY_ORDER_FIELDS.put("billNo", "billno");
		TO_APPLY_ORDER_FIELDS.put("presentAssignee", "presentassignee");
	}
	
	/**办结排序字段映射**/
	public static final Map<String, String> APPLYED_ORDER_FIELDS = new HashMap<String, String>();
	static {
		// The completed list supports fewer sort keys; priority, startName and senderName are
		// absent, so requests for them are dropped.
		APPLYED_ORDER_FIELDS.put("createDate", "createdate");
		APPLYED_ORDER_FIELDS.put("endTime", "endtime");
		APPLYED_ORDER_FIELDS.put("entityName", "entrabillname");
		APPLYED_ORDER_FIELDS.put("subject", "subject");
		APPLYED_ORDER_FIELDS.put("billNo", "billno");
	}

	/**
	 * 根据前端的排序设置，转换结果 如果指定排序字段不存在映射，排序直接抛弃
	 * @param orderBy 前端排序设置
	 * @param supportedFields 支持的排序字段映射
	 * @param defaultOrderBy 默认排序
	 * @return orderBy
	 */
	public static String buildOrderByStr(LinkedHashMap<String, String> orderBy, Map<String, String> supportedFields, String defaultOrderBy) {
		// With no requested ordering, the caller's default is used unchanged.
		if (orderBy == null || orderBy.isEmpty()) {
			return defaultOrderBy;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : orderBy.entrySet()) {
			// Only keys present in supportedFields can reach the output; any other key is skipped
			// instead of raising an error.
			String dbField = supportedFields.get(entry.getKey());
			if (dbField == null) {
				continue;
			}
			// Only an exact "asc" sorts ascending; any other value, including null, becomes
			// "desc".
			String direction = StringUtils.equals("asc", entry.getValue()) ? "asc" : "desc";
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(dbField).append(" ").append(direction);
		}
		// Example with TO_HANDLE_ORDER_FIELDS: {createDate: asc, foo: asc, billNo: desc} gives
		// "wf_participant.createdate asc,billno desc". If every key is unmapped, the builder stays
		// empty and the default is returned.
		return sb.length() > 0 ? sb.toString() : defaultOrderBy;
	}

	/**
	 *  构造待办列表，同时兼容 自定义流程中心流程名称别名、单据编号别名 设置
	 */
	public static List<ToHandleTaskVO> buildToHandleTaskVOs(DynamicObjectCollection rows) {
		// The display setting is read once per call and applied to every row.
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		List<ToHandleTaskVO> result = new ArrayList<ToHandleTaskVO>();
		for (DynamicObject row : rows) {
			String startName = row.getString("startname");
			String senderName = row.getString("sendername");
			// An alias replaces the name only when it is non-empty, so rows without an alias keep
			// their original start and sender names.
			if(isDisplaySetting) { // 开启流程中心单据编号、流程名称别名，则需要展示别名
				String startNameFormat = row.getString("startnameformat");
				if(StringUtils.isNotEmpty(startNameFormat)) {
					startName = startNameFormat;
				}
				String senderNameFormat = row.getString("sendernameformat");
				if(StringUtils.isNotEmpty(senderNameFormat)) {
					senderName = senderNameFormat;
				}
			}

			String handleState = row.getString("handlestate");
			String participanttype = row.getString("type");
			// A pending-approval row of participant type coordinate is shown with the state
			// willCoordinate instead; all other states pass through unchanged.
			if (StringUtils.equals("willApproval", handleState)
					&& StringUtils.equals("coordinate", participanttype)) {
				handleState = "willCoordinate";
			}
			String subject = row.getString("subject");
			ToHandleTaskVO vo = new ToHandleTaskVO();
			// The task id comes from the "id" column here, while the handled list reads "taskid".
			vo.setTaskId(row.getLong("id"));
			vo.setEntityName(row.getString("entityname"));
			vo.setStartName(startName);
			vo.setSubject(subject);
			vo.setSenderName(senderName);
			vo.setNodeName(row.getString("name"));
			vo.setHandleState(handleState);
			vo.setBillNo(row.getString("billno"));
			vo.setBizTraceNo(row.getString("biztraceno"));
			vo.setPriority(row.getLong("priority"));
			vo.setPriorityShow("");
			vo.setOpTypeShow("");
			vo.setType(participanttype);
			vo.setCreateDate(row.getDate("createdate"));
			vo.setSourceName(row.getString("sourcename"));
			vo.setProcessType(row.getString("processtype"));
			vo.setProcInstId(row.getLong("processinstanceid"));
			vo.setBusinessKey(row.getString("businesskey"));
			vo.setEntityNumber(row.getString("entitynumber"));
			result.add(vo);
		}
		return result;
	}

	/**
	 *  构造已办列表，同时兼容自定义流程中心流程名称别名、单据编号别名 设置
	 */
	public static List<HandledTaskVO> buildHandledTaskVOs(DynamicObjectCollection rows) {
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		// The list is presized to the row count because exactly one object is added per row.
		List<HandledTaskVO> result = new ArrayList<HandledTaskVO>(rows.size());
		for (DynamicObject row : rows) {
			String startName = row.getString("startname");
			String senderName = row.getString("sendername");
			if(isDisplaySetting) { // 开启流程中心单据编号、流程名称别名，则需要展示别名
				String startNameFormat = row.getString("startnameformat");
				if(StringUtils.isNotEmpty(startNameFormat)) {
					startName = startNameFormat;
				}
				String senderNameFormat = row.getString("sendernameformat");
				if(StringUtils.isNotEmpty(senderNameFormat)) {
					senderName = senderNameFormat;
				}
			}

			String handleState = row.getString("handlestate");
			String type = row.getString("type");
			// A coordinate row always shows "handled" whatever its stored state, and a forceReject
			// row takes its type as its state.
			if (StringUtils.equals("coordinate", type)) {
				handleState = "handled";
			} else if (StringUtils.equals("forceReject", type)) {
				handleState = type;
			}
			String subject = row.getString("subject");
			HandledTaskVO vo = new HandledTaskVO();
			vo.setTaskId(row.getLong("taskid"));
			vo.setEntityName(row.getString("entityname"));
			vo.setStartName(startName);
			vo.setSubject(subject);
			vo.setSenderName(senderName);
			// The node name comes from "activityname" here, unlike the to-handle list, which reads
			// "name".
			vo.setNodeName(row.getString("activityname"));
			vo.setHandleState(handleState);
			vo.setBillNo(row.getString("billno"));
			vo.setCreateDate(row.getDate("createdate"));
			vo.setEndTime(row.getDate("time"));
			vo.setProcessType(row.getString("processtype"));
			vo.setBusinessKey(row.getString("businesskey"));
			vo.setEntityNumber(row.getString("entitynumber"));
			// This column is read under the mixed-case name "deviceType", unlike the other
			// lower-case columns.
			vo.setDeviceType(row.getString("deviceType"));
			result.add(vo);
		}
		return result;
	}

	/**
	 * 构造拟办列表
	 */
	public static List<ToApplyProcessVO> buildToApplyProcessVOs(DynamicObjectCollection rows) {
		// The time is captured once, so every row's handle time is measured against the same
		// instant.
		Date now = new Date();
		List<ToApplyProcessVO> result = new ArrayList<ToApplyProcessVO>(rows.size());
		for (DynamicObject row : rows) {
			ToApplyProcessVO vo = new ToApplyProcessVO();
			vo.setProcInstId(row.getLong("processinstanceid"));
			vo.setEntityName(row.getString("entrabillname"));
			vo.setSubject(row.getString("subject"));
			vo.setActivityName(row.getString("activityname"));
			vo.setPresentAssignee(row.getString("presentassignee"));
			vo.setBillNo(row.getString("billno"));
			vo.setCreateDate(row.getDate("createdate"));
			vo.setSuspensionState(row.getString("suspensionstate"));
			vo.setBusinessKey(row.getString("businesskey"));
			vo.setEntityNumber(row.getString("entitynumber"));
			vo.setProcessType(row.getString("processtype"));
			vo.setBillType(row.getString("billtype"));
			Date createDate = row.getDate("createdate");
			// Rows without a create date get no handle time.
			if (createDate != null) {
				// Elapsed milliseconds since creation: a row created 90000 ms before now gets
				// 90000.
				vo.setHandleTime(now.getTime() - createDate.getTime());
			}
			result.add(vo);
		}
		return result;
	}
	
	/**
	 * 构造办结列表
	 */
	public static List<ApplyedProcessVO> buildApplyedProcessVOs(DynamicObjectCollection rows) {
		List<ApplyedProcessVO> result = new ArrayList<ApplyedProcessVO>(rows.size());
		for (DynamicObject row : rows) {
			ApplyedProcessVO vo = new ApplyedProcessVO();
			vo.setProcInstId(row.getLong("processinstanceid"));
			vo.setEntityName(row.getString("entrabillname"));
			vo.setSubject(row.getString("subject"));
			vo.setName(row.getString("name"));
			vo.setBillNo(row.getString("billno"));
			vo.setCreateDate(row.getDate("createdate"));
			vo.setEndTime(row.getDate("endtime"));
			vo.setProcessType(row.getString("processtype"));
			vo.setBusinessKey(row.getString("businesskey"));
			vo.setEntityNumber(row.getString("entitynumber"));
			// Both durations are unboxed again in the comparison below.
			Long durationMillis = row.getLong("durationinmillis");
			Long realDurationMillis = row.getLong("realdurationinmillis");
			vo.setDuration(durationMillis);
			vo.setRealDuration(realDurationMillis);
			// 有实际处理时长时优先使用，否则使用总时长
			vo.setHandleTime(realDurationMillis > 0 ? realDurationMillis : durationMillis);
			result.add(vo);
		}
		return result;
	}
	
	/**
	 * Private constructor, so the class is used only through its static members.
	 */
	private TaskQueryUtil(){}
}
