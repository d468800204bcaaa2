package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

import org.apache.commons.lang.StringUtils;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

    @Override
	public int getTransferToHandleTaskCount(String uid, String filterSql, List<Object> paramsList) {
		filterSql = handleFilterSql(filterSql, "p.fpriority");

	    String lang = RequestContext.get().getLang().toString();
	    String sql = "select a.fid id from t_wf_task a "
	    		+ "left join t_wf_task_l b on a.fid= b.fid and b.FLOCALEID = ?"
	    		+ "left join t_wf_taskhandlelog c ON a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' "
	    		+ "left join t_wf_participant p on a.fid = p.ftaskid "
	    		+ "WHERE c.FOWNERID = ? and a.fendtype != 'mobile' AND p.ftaskid>0 and p.fcompositetaskid = 0 "
	    		+ "AND a.FISDISPLAY = '1' and a.fprocesstype != ? "
				+ (WfUtils.isEmpty(filterSql) ? " " : filterSql);

	    List<Object> params = new ArrayList<Object>();
		params.addAll(Arrays.asList((Serializable)lang, Long.valueOf(uid)));
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);

		Set<Long> idSet = new HashSet<Long>();
		try(DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql, params.toArray());) {

			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
			    idSet.add(row.getLong("id"));
			}
		}

		return idSet.size();
    }

    @Override
	public DynamicObjectCollection getDelegateToHandleTask(String userId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname",
				"name", "name");
		String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusername", "trustee",
				"username");
		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow", "entityname");
		String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusernameformatter",
				"usernameformatter", "usernameformatter");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fstartnameformat", "startnameformat", "startnameformat");
		String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");

		StringBuilder sql = new StringBuilder();
		sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,").append(entityNameSQL)
				.append(",").append(startNameSQL).append(",");
		sql.append(subjectSQL).append(",").append(startNameFormatSQL).append(",").append(userNameFormatSql).append(",")
				.append("a.fhandlestate handlestate,a.fsuspensionstate suspensionstate,").append(nameSQL).append(",");
		sql.append(trusteeNameSQL).append(",").append(sourceNameSQL).append(",")
				.append("p.fcreatedate delegatetime,p.fcreatedate createdate,a.fisactive active,")
				.append(priorityShowSQL);
		sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
		sql.append("left join t_wf_participant_l pl on pl.fid = p.fid and pl.flocaleid = ? ");
		sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
		sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fprocesstype != ? ");

		if(!WfUtils.isEmpty(filterSql))
			sql.append(filterSql);

		if(!WfUtils.isEmpty(orderBy)) {
			sql.append(" order by ").append(orderBy);
		}else {
			sql.append(" order by ").append( " p.fcreatedate desc ");
		}

		List<Object> params = new ArrayList<Object>();
		String lang = RequestContext.get().getLang().toString();
		Long userid = Long.valueOf(userId);
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(userid);
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);
		try(DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());){
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			Map<Long, Set<String>> markMap = new HashMap<>();
			handleTaskMarkForDelegate(userid, markMap);
			specialHandleProperties(ret, markMap, "delegate");
			return ret;
		}
    }

	private void handleTaskMarkForDelegate(Long userid, Map<Long, Set<String>> markMap) {
		String markSql = "select a.ftaskid taskid, b.fnumber name from t_wf_rtrelation a inner join t_wf_taskmark b on a.fmarkid = b.fid where a.fuserid = ? and a.fruletype != 'folder' and a.fruletype != 'delegate' and a.fruletype != 'priority' order by a.fpriority desc;";
		try (DataSet markDs = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, markSql, new Object[] { userid });) {
			Iterator<Row> iter = markDs.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long taskid = row.getLong("taskid");
				String value = row.getString("name");
				if (WfUtils.isNotEmpty(value)) {
					Set<String> values;
					if (markMap.containsKey(taskid)) {
						values = markMap.get(taskid);
						values.add(value);
					} else {
						values = new LinkedHashSet<String>();
						values.add(value);
						markMap.put(taskid, values);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void specialHandleProperties(DynamicObjectCollection ret, Map<Long, Set<String>> markMap, String key) {
		// 添加栏位显示设置
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

		for (DynamicObject dyObject : ret) {
			// 自定义分色栏位
			Long taskid = dyObject.getLong("id");
			if (CollectionUtils.isNotEmpty(markMap.get(taskid))) {
				Set<String> values = markMap.get(taskid);
				if (values.contains("urgency")) {
					values.remove("important");
				}
				String valueStr = StringUtils.join(values, ",");
				dyObject.set("priorityshow", valueStr);
			} else {
				dyObject.set("priorityshow", "");
			}

			Object obj = dyObject.get("active");
			if (obj != null) {
				String isActive = (String) obj;
				if ("0".equals(isActive)) {
					dyObject.set("handlestate", "freeze");
				}
			}

			if (dyObject != null && isDisplaySetting
					&& WfUtils.isNotEmpty(dyObject.getString("startnameformat"))) {
				dyObject.set("startname", dyObject.getString("startnameformat"));
			}

			if ("delegate".equals(key) && isDisplaySetting
					&& WfUtils.isNotEmpty(dyObject.getString("usernameformatter"))
					&& !"false".equals(dyObject.getString("usernameformatter"))) {
				dyObject.set("trustee", dyObject.getString("usernameformatter"));
			}

			if (("folder".equals(key) || "transfer".equals(key)) && isDisplaySetting
					&& WfUtils.isNotEmpty(dyObject.getString("sendernameformat"))
					&& !"false".equals(dyObject.getString("sendernameformat"))) {
				dyObject.set("sendername", dyObject.getString("sendernameformat"));
			}
			// 处理状态
			String suspensionstate = dyObject.getString("suspensionstate");
			if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
				dyObject.set("handlestate", "manualSuspended");
			}

			if ("folder".equals(key) && StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
				dyObject.set("subject", dyObject.getString("currentsubject"));

			}

			if (StringUtils.equals("transfer", key)) {
				String state = dyObject.getString("handlestate");
				boolean isWillApproval = Objects.equals("willApproval", state);
				if (isWillApproval && StringUtils.equals(dyObject.getString("scenes"), "coordinateTask")) {
					dyObject.set("handlestate", "willCoordinate");
				}
			}
		}
	}

	@Override
	public int getDelegateToHandleTaskCount(String userId, String filterSql, List<Object> paramsList) {
		filterSql = handleFilterSql(filterSql, "p.fpriority");

		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count from t_wf_task a ");
		sql.append("left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
		sql.append("left join t_wf_participant_l pl on pl.fid = p.fid  and pl.flocaleid = ? ");
		sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
		sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fprocesstype != ? ");

		if(!WfUtils.isEmpty(filterSql))
			sql.append(filterSql);

		List<Object> params = new ArrayList<Object>();
		String lang = RequestContext.get().getLang().toString();
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(Long.valueOf(userId));
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);

		int count = 0;
		try(DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());){
			Iterator<Row> iter = ds.iterator();
			if(iter.hasNext()) {
				count = iter.next().getInteger("count");
			}
		}

		return count;
	}

	@Override
	public Long findTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		String taskSql = "select fid from t_wf_task where fbusinesskey = ? ";
		StringBuilder sb = new StringBuilder("(");
		Object[] taskParams = new Object[] { businessKey};

		try (DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, taskSql,
				taskParams)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				sb.append(iter.next().get("fid"));
				sb.append(",");
			}
		}

		if(sb.length() > 1) {
			sb.setCharAt(sb.length() - 1, ')');
			String participantSql = "select ftaskid from t_wf_participant where ftaskid in "+sb+" and fuserid = ? ";
			Object[] participantParams = new Object[] { userId};
			try (DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, participantSql,
					participantParams)) {
				Iterator<Row> iter = ds.iterator();
				if (iter.hasNext())
					return iter.next().getLong("ftaskid");
			}
		}
		return 0L;
	}

	@Override
	public Long findTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId,
			Long userId) {
		Long taskId = 0l;
		String sql = "select t.fid from t_wf_task t "
				+ "left join t_wf_participant p on t.fid = p.ftaskid "
				+ "where t.fprocinstid = ? and t.ftaskdefid = ? and t.fisdisplay = '1' and p.fuserid = ? ";
		Object[] params = new Object[] { processInstanceId, activityId, userId };
		try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("TaskEntityManagerImpl"), DBRoute.workflow, sql,
				params)) {
			Iterator<Row> iterator = ds.iterator();
			if (iterator.hasNext()) {
				taskId = iterator.next().getLong("fid");

			}
		}

		return taskId;
	}

    @Override
	public DynamicObjectCollection getTasksForMsgByUid(Long userId, Integer topCount) {

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String participantTableAlias = "c";
		String participantMultiLangTableAlias = "d";

		//entityname
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		//startname
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		//subject
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSUBJECT", "subject", "subject");
		//currentsubject
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
				participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");
		String sql = new StringBuilder()
				.append("SELECT top ").append(topCount).append(" a.fid id,")
				.append(entityNameSQL).append(",").append(startNameSQL).append(",")
				.append("a.FHANDLESTATE handlestate,")
				.append("a.FcreateDate createdate,")
				.append(subjectSQL).append(",")
				.append(currentSubjectSQL).append(" ")
				.append("FROM ")
				.append("t_wf_task a ")
				.append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid ")
				.append("INNER JOIN t_wf_participant c ON a.fid = c.ftaskid ")
				.append("INNER JOIN t_wf_participant_l d on c.fid=d.fid and d.FLOCALEID = ? ")
				.append("WHERE ")
				.append("c.fuserid = ? AND a.FISDISPLAY = '1' AND b.FLOCALEID = ? AND a.fendtype != 'mobile' ")
				.append("ORDER BY a.FCREATEDATE DESC")
				.toString();
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql, new Object[] {RequestContext.get().getLang().toString(), userId,RequestContext.get().getLang().toString()})) {
			DynamicObjectCollection taskResultCollection = null;
			if(ds == null) {
				return taskResultCollection;
			}
			taskResultCollection = ORM.create().toPlainDynamicObjectCollection(ds);
			for (DynamicObject dyObject : taskResultCollection) {

				if (StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
					dyObject.set("subject", dyObject.getString("currentsubject"));

				}
			}
			return taskResultCollection;
		}
	}

}
