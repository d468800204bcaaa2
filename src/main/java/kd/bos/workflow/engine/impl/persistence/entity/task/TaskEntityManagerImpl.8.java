package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

import org.apache.commons.lang.StringUtils;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

	/**
	 * Replaces whole space-separated tokens equal to fromUserName inside a comma-separated list.
	 * For example, "u1 u2,u3" with u2 changed to u9 gives "u1 u9,u3". An entry that contains the
	 * name only as part of a longer token stays unchanged.
	 */
	private String getTeamMerberNames(String originalNameContent, String fromUserName, String toUserName) {
		String[] userValue = originalNameContent.split(",");
		List<String> newUserValue = new ArrayList<>(userValue.length);
		for (String uv : userValue) {
			if (uv.contains(fromUserName)) {
				String[] itemStr = uv.split(" ");
				List<String> newStr = Arrays.stream(itemStr).map(item -> item.equals(fromUserName) ? toUserName : item)
						.collect(Collectors.toList());
				newUserValue.add(itemStr.length == 1 ? newStr.get(0) : StringUtils.join(newStr, " "));
			} else {
				newUserValue.add(uv);
			}
		}
		return userValue.length == 1 ? newUserValue.get(0) : StringUtils.join(newUserValue, ",");
	}

	@Override
	public void updateTaskParticipantName(Long taskId, Long src, Long dest) {
		ILocaleString srcUserName = WfUtils.findUserName(src);
		ILocaleString destUserName = WfUtils.findUserName(dest);
		TaskEntity info = findById(taskId);
		ILocaleString participantName = info.getParticipantName();
		// With no current name the destination name is set outright; otherwise the first
		// occurrence of the source name is replaced.
		if (WfUtils.isEmpty(participantName)) {
			info.setParticipantName(destUserName);
		} else {
			WfUtils.replaceFirstLocaleString(participantName, srcUserName, destUserName);
			info.setParticipantName(participantName);
		}
		Context.getCommandContext().getTaskEntityManager().update(info);

		HistoricTaskInstanceEntity his = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
				.findById(taskId);
		// The historic task takes the same name so runtime and history stay in step.
		his.setParticipantName(info.getParticipantName());
		Context.getCommandContext().getHistoricTaskInstanceEntityManager().update(his);
	}

	@Override
	public List<TaskEntity> findByTaskIds(Long[] taskids, boolean display) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskids).addFilter("display",
				Boolean.valueOf(display));
		return findByQueryBuilder(eb);
	}

	@Override
	public List<TaskEntity> findByTaskIds(List<Long> taskIds) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskIds);
		return findByQueryBuilder(eb);
	}

	@Override
	public List<TaskEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId, Long userId) {
		CommandContext commandContext = Context.getCommandContext();

		// 流程实例
		QFilter procinstFilter = new QFilter("processinstanceid", "=", processInstanceId);
		// 任务处理人
		QFilter userFilter = new QFilter("userid", "=", userId);
		// 任务id>0
		QFilter taskFilter = new QFilter("taskid", ">", 0);
		// 复合任务
		QFilter comFilter = new QFilter("compositetaskid", "=", taskId);
		List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { procinstFilter, userFilter, taskFilter, comFilter });
		// Task ids are not de-duplicated here; an empty match returns an empty list, never null.
		if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
			List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
			for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
				taskIds.add(dentityLinkEntity.getTaskId());
			}
			return commandContext.getTaskEntityManager().findByTaskIds(taskIds);
		}
		return new ArrayList<>();
	}

	@Override
	public List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId) {
		CommandContext commandContext = Context.getCommandContext();

		// 任务处理人
		QFilter userFilter = new QFilter("userid", "=", userId);
		// 任务id>0
		QFilter taskFilter = new QFilter("taskid", ">", 0);
		// 复合任务
		QFilter comFilter = new QFilter("compositetaskid", "=", compositeTaskId);
		List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { userFilter, taskFilter, comFilter });
		if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
			List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
			for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
				Long iTaskId = dentityLinkEntity.getTaskId();
				// Duplicate task ids are dropped while the first-seen order is kept.
				if (!taskIds.contains(iTaskId)) {
					taskIds.add(iTaskId);
				}
			}
			return taskIds;
		}
		return new ArrayList<>();
	}

	@Override
	public List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businesskey, String nodeId) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", "=", businesskey)
				.addFilter("taskDefinitionKey", nodeId).addFilter("parentTaskId", "=", Long.valueOf(0L));
		return findByQueryBuilder(eb);
	}

	@Override
	public DynamicObjectCollection getTaskInTransitsListData(int start, int limit, String filterSql, List<Object> params,
			String orderBy) {
		String lang = RequestContext.get().getLang().toString();

		String masterTableAlias = "b";
		String multiLangTableAlias = "bl";
		String participantTableAlias = "a";
		String participantMultiLangTableAlias = "al";

		// 实体名称国际化 SQL
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		// 申请人显示名称
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		// 申请摘要
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");
		// 活动名称显示名称
		String NameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname",
				"name", "name");
		// 发送人姓名
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername", "sendername", "sendername");
		// 参与者当前摘要
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
				participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");
		// 参与者姓名
		String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
				participantMultiLangTableAlias, "fusername", "participantname", "username");
		// where条件中，是否有指定的人员id
		boolean hasUserIdFilter = filterSql.startsWith("  AND  ( a.fuserid =  ?  )");
		// The user-id subquery is chosen only when filterSql begins with exactly this text,
		// spacing included; any other wording of the same condition falls back to the full
		// participant table.
		StringBuilder sb = new StringBuilder();
		sb.append("select b.fid id,b.fbillno billno,b.fhandlestate handlestate,b.fcreatedate createdate,");
		sb.append(entityNameSQL).append(",");
		sb.append(startNameSQL).append(",");
		sb.append(subjectSQL).append(",");
		sb.append(NameSQL).append(",");
		sb.append(senderNameSQL).append(",");
		sb.append(currentSubjectSQL).append(",");
		sb.append(userNameSQL);

		if (hasUserIdFilter) {
			// 有人员qfilter时，先按人员过滤，减小后面计算的数据量
			sb.append(" from (Select fid,ftaskid,fuserid,fcurrentsubject,fusername from t_wf_participant where fuserid = ? ) a ");
		} else {
			// 没有人员qfilter时，用t_wf_participant全表
			sb.append(" from t_wf_participant a ");
		}

		sb.append("left join t_wf_participant_l al on a.fid=al.fid and al.flocaleid = ? ");
		// The inner join drops participants whose task row does not exist.
		sb.append("inner join t_wf_task b on a.ftaskid=b.fid ");
		sb.append("left join t_wf_task_l bl on b.fid=bl.fid and bl.flocaleid = ? ");
		sb.append("where a.fuserid > 0 ");
		sb.append(filterSql);

		if (WfUtils.isNotEmpty(orderBy)) {
			sb.append(" order by ").append(orderBy);
		}
		// The placeholders run subquery user id, participant locale, task locale, then the
		// filter's own values, so the list becomes [userId, lang, lang, userId, ...]; for example
		// [42] becomes [42, lang, lang, 42]. This changes the caller's list in place.
		if (hasUserIdFilter) {
			Object userId = params.get(0);
			params.add(0, lang);
			params.add(1, lang);
			params.add(0, userId);
		} else {
			params.add(0, lang);
			params.add(1, lang);
		}
		try (DataSet ds = DB.queryDataSet("TaskEntityManagerImpl.getTaskInTransitsListData", DBRoute.workflow,
				sb.toString(), params.toArray())) {
			DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			return results;
		}
	}

	@Override
	public Integer getTaskInTransitsListDataCount(String filterSql, List<Object> params) {
		// No locale parameters are added here, so params must hold only the filter values. The
		// join is a left join, unlike the inner join in the list query.
		String sb = "select count(1) count from t_wf_participant a left join t_wf_task b on a.ftaskid=b.fid where a.fuserid > 0 "
				+ filterSql;
		long count = 0L;
		try (DataSet ds = DB.queryDataSet("WFTASK.TaskEntityManagerImpl", DBRoute.workflow, sb, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		// A count above the int range makes parseInt throw.
		return Integer.parseInt(count + "");
	}

	@Override
	public List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date createDate, String orderby, int limit) {
		EntityQueryBuilder<TaskEntity> queryBuilder = createQueryBuilder();
		queryBuilder.addFilter("entitynumber", "=", entityNumber);
		// The date bound is inclusive.
		queryBuilder.addFilter("createdate", "<=", createDate);
		queryBuilder.setLimit(limit).orderBy(orderby);
		return findByQueryBuilder(queryBuilder);
	}

	private String handleFilterSql(String filterSql, String replaceStr) {
		if (WfUtils.isNotEmpty(filterSql)) {
			// Every occurrence of c.fpriority is replaced, not just the first.
			if (filterSql.contains("c.fpriority")) {
				filterSql = filterSql.replace("c.fpriority", replaceStr);
			}
		}
		return filterSql;
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowToHandleTasksByParticipantId(String uid, String billType,
			String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList,
			String orderBy) {
		String endType = "";
		String lang = RequestContext.get().getLang().toString();

		// A mobile view hides tasks whose end type is pc, and a pc view hides mobile ones; any
		// other showType applies no end-type filter.
		if ("mobile".equals(showType)) {
			endType = "pc";
		} else if ("pc".equals(showType)) {
			endType = "mobile";
		}

		// 主表与多语言子表别名
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";

		// 实体名称国际化 SQL
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		// 申请人显示名称
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startName", "startname");
		// 申请摘要
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");
		// 活动名称显示名称
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fname", "activityName", "name");
		// 发送人姓名
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername", "sendername", "sendername");

		// The database returns the first start + limit rows and the first start of them are
		// skipped afterwards; for example start 20 and limit 10 fetch 30 rows and keep rows 21 to
		// 30.
		String sql = new StringBuilder().append("select top ").append(start + limit)
				.append(" a.fid id,a.fbusinesskey businessKey,a.fstarterid startUserId,").append(startNameSQL)
				.append(",").append(subjectSQL)
				.append(",a.fbusinesskey startUserImgUrl,a.fhandlestate handleState,").append(entityNameSQL)
				.append(",a.fentitynumber entityNumber,a.fprocinstid procInstId,a.fprocdefid procDefId,a.fbusinesskey procDefName,a.fcreatedate createDate,a.ftaskdefid activityId,")
				.append(activityNameSQL).append(",a.fsenderid senderid,").append(senderNameSQL)
				.append(",a.fcategory category,").append("a.FSUSPENSIONSTATE suspensionstate,")
				.append("a.FISACTIVE active,")
				.append("c.ftype \"type\",c.FPRIORITY priority,c.fcreatedate c_createdate,a.fexecutionid executionId,'' nodeBusinessKey,'' nodeEntityNumber ")
				.append(" from t_wf_participant c ")
				.append(" left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ? ")
				.append(" left join t_wf_task a on c.ftaskid = a.fid and c.fuserid = ? and c.ftaskid>0 and c.fcompositetaskid = 0 ")
				.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ? ")
				.append(" where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = ? ")
				.append(WfUtils.isEmpty(endType) ? "" : "AND a.fendtype != ? ").append(" ")
				.append(WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ? ").append(" ")
				.append(WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?").append(" and a.fprocesstype = ? ")
				.append(WfUtils.isEmpty(fiterSql) ? "" : fiterSql).append(" order by ")
				.append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",")
				.append(" c.FPRIORITY DESC, c.FCREATEDATE DESC ").toString();
		List<Object> params = new ArrayList<Object>();
		// Values follow placeholder order: participant locale, join user id, task locale, where
		// user id, display flag, then the optional endType, billType and entityNumber in the order
		// their clauses were appended, the process type, and finally the caller's filter values.
		params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "1"));
		if (WfUtils.isNotEmpty(endType)) {
			params.add(endType);
		}
		if (WfUtils.isNotEmpty(billType)) {
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			params.add(entityNumber);
		}
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			Set<Long> procDefIds = new HashSet<>(ret.size());
			Set<Long> startUserIds = new HashSet<>(ret.size());
			for (DynamicObject dyObject : ret) {
				procDefIds.add(dyObject.getLong("procDefId"));
				startUserIds.add(dyObject.getLong("startUserId"));
			}
			Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procDefIds);
			Map<String, UserInfo> userInfoMap = ProcessAssistantUtil.queryUserInfos(startUserIds);
			for (DynamicObject dyObject : ret) {
				Object obj = dyObject.get("active");
				if (obj != null) {
					String isActive = (String) obj;
					if ("0".equals(isActive)) {
						dyObject.set("handlestate", "freeze");
					}
				}
				// This runs after the freeze check, so a suspended task reports manualSuspended
				// even when it is inactive.
				String suspensionstate = dyObject.getString("suspensionstate");
				if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
					dyObject.set("handlestate", "manualSuspended");
				}
				if ("coordinate".equals(dyObject.getString("type"))) {
					// For coordinate rows the participant's creation date replaces the task's, and
					// the in-memory sort then uses that date.
					dyObject.set("createdate", dyObject.get("c_createdate"));
				}
				if (WfUtils.isNotEmptyForMap(procdefMap)) {

					dyObject.set("procDefName", procdefMap.get(dyObject.getLong("procDefId")));

				}
				Long startUserId = dyObject.getLong("startUserId");
				if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
					// The user map is keyed by the id as a string.
					UserInfo userInfo = userInfoMap.get(startUserId.toString());
					dyObject.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
				}

				// 用户任务：节点业务信息保留任务自身的单据，业务信息改用流程实例的单据
				if ("UserTask".equalsIgnoreCase(dyObject.getString("category"))) {
					// The task's own bill is copied to the node fields before businessKey and
					// entityNumber are overwritten; reversing these steps would lose it.
					dyObject.set("nodeBusinessKey", dyObject.get("businessKey"));
					dyObject.set("nodeEntityNumber", dyObject.get("entityNumber"));
					// This is one history lookup per user-task row. If no historic instance is
					// found, the row keeps the task's bill.
					HistoricProcessInstanceEntity hisProcInstEntity = getHistoricProcessInstanceEntityManager()
							.findById(Long.valueOf(dyObject.getLong("procInstId")));
					if (hisProcInstEntity != null) {
						dyObject.set("businessKey", hisProcInstEntity.getBusinessKey());
						dyObject.set("entityNumber", hisProcInstEntity.getEntitynumber());
					}
				}
			}

			// With no caller ordering, only the fetched page is re-sorted: higher priority first,
			// then newer createdate. A pair with a null date compares equal and keeps its relative
			// order.
			if (WfUtils.isEmpty(orderBy)) {
				Collections.sort(ret, new Comparator<DynamicObject>() {
					private final static String KEY1 = "priority";
					private final static String KEY2 = "createdate";

					@Override
					public int compare(DynamicObject a, DynamicObject b) {
						int pA = a.getInt(KEY1);
						int pB = b.getInt(KEY1);
						if (pA > pB)
							return -1;
						if (pA < pB)
							return 1;
						Date valA = a.getDate(KEY2);
						Date valB = b.getDate(KEY2);
						if (valA != null && valB != null)
							return valB.compareTo(valA);
						else
							return 0;
					}
				});
			}
			return ret;
		}
	}
}
