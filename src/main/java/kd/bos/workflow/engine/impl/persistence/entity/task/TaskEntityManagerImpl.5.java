package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;

import org.apache.commons.lang.StringUtils;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

	@Override
	public DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		filterSql=handleFilterSql(filterSql,"e.fpriority");
		String lang = RequestContext.get().getLang().toString();
		Long userId = Long.parseLong(RequestContext.get().getUserId());

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String participantTableAlias = "c";
		String participantMultiLangTableAlias = "cl";

		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname",
				"entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME",
				"startname", "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "SUBJECT", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fname",
				"NAME", "name");
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername",
				"sendername", "sendername");
		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow",
				"entityname");
		String opTypeShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "optypeshow",
				"entityname");
		String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendernameformat",
				"sendernameformat",
				"sendernameformat");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fstartnameformat",
				"startnameformat",
				"startnameformat");

		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation", participantTableAlias,
				participantMultiLangTableAlias, "fcurrentsubject",
				"currentsubject", "currentsubject");

		String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsourcename",
				"sourcename", "sourcename");

		String sql = new StringBuilder().append("SELECT top ").append(start + limit)
				.append(" a.fid id,").append(entityNameSQL).append(",")
				.append(startNameSQL).append(",")
				.append(subjectSQL).append(",")
				.append("a.FHANDLESTATE handlestate,")
				.append("a.FSUSPENSIONSTATE suspensionstate,")
				.append(nameSQL).append(",")
				.append(senderNameSQL).append(",")
				.append(senderNameFormatSQL).append(",")
				.append(startNameFormatSQL).append(",")
				.append("a.FcreateDate createdate,")
				.append("a.FISACTIVE active,")
				.append("e.FPRIORITY,")
				.append(priorityShowSQL).append(",")
				.append(opTypeShowSQL)
				.append(",a.fbillno billno, a.fprocesstype processtype, ")
				.append(sourceNameSQL).append(", ")
				.append(currentSubjectSQL).append(" ").append("FROM ")
				.append("t_wf_task a ")
				.append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND a.FISDISPLAY = '1' AND a.fendtype != 'mobile' and b.FLOCALEID = ? INNER JOIN t_wf_rtrelation c ON a.fid = c.ftaskid ")
				.append("LEFT JOIN t_wf_rtrelation e ON a.fid = e.ftaskid And e.FRULETYPE = 'priority' AND e.FUSERID = ? ")
				.append("LEFT JOIN t_wf_rtrelation_l cl on e.fid = cl.fid and cl.FLOCALEID = ? LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID ")
				.append("WHERE ")
				.append("a.FISDISPLAY = '1' and a.fendtype != 'mobile' and c.FRULEID = ? AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0 AND p.fisdisplay = '1' ")
				.append(WfUtils.isEmpty(filterSql) ? " " : filterSql)
				.append("ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append("p.FPRIORITY DESC,a.FcreateDate DESC").toString();

		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(new Serializable[]{lang, userId, lang, Long.valueOf(folderId), userId}));
		params.addAll(paramsList);

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			// 取任务关联的标志
			String markSql = "select a.ftaskid taskid,b.fnumber name, b.fcategorynumber categorynumber from t_wf_rtrelation a "
					+ "INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder'"
					+ "where a.ftaskid in (select distinct ftaskid taskid from t_wf_rtrelation c where c.FRULEID = ?) "
					+ "and a.fuserid = ? order by a.fpriority desc;";
			Object[] markSqlParams = new Object[]{folderId, userId};
			Map<Long, Set<String>> priorityMarkMap = new HashMap<>();
			Map<Long, Set<String>> optypeMarkMap = new HashMap<>();

			try (DataSet markSqlDs = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, markSql,
					markSqlParams)) {
				Iterator<Row> iter = markSqlDs.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long taskid = row.getLong("taskid");
					String value = row.getString("name");
					String categorynumber = row.getString("categorynumber");
					if (WfUtils.isNotEmpty(value)) {
						if ("coordinate".equals(value)) {
							boolean participant = CoordinateRecordUtil.isParticipant(taskid,
									RequestContext.get().getUserId(), "coordinate");
							if (!participant) {
								continue;
							}
						}
						if ("priority".equals(categorynumber)) {
							setMarkValueMap(priorityMarkMap, taskid, value);
						} else {
							setMarkValueMap(optypeMarkMap, taskid, value);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 设置优先级标志
			specialHandleProperties(ret, priorityMarkMap, "folder");

			// 设置类型
			for (DynamicObject dyObject : ret) {
				Long taskid = dyObject.getLong("id");
				if (CollectionUtils.isNotEmpty(optypeMarkMap.get(taskid))) {
					dyObject.set("optypeshow", getMarkValue(optypeMarkMap.get(taskid)));
				} else {
					dyObject.set("optypeshow", "");
				}
			}

			return ret;
		}

	}

	@Override
	public long getToHandleTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
		String lang = RequestContext.get().getLang().toString();
		String userId = RequestContext.get().getUserId();
		String sql = "SELECT count(*) count FROM t_wf_task a LEFT JOIN t_wf_task_l b ON a.fid = b.FID and b.FLOCALEID = ? "
				+ "LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID INNER JOIN t_wf_rtrelation c ON a.fid = c.FTASKID and p.fuserid = c.fuserid "
				+ "WHERE c.FRULEID = ? AND a.fendtype != 'mobile' AND a.FISDISPLAY = '1' AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0 AND p.fisdisplay = '1' "
				+ (WfUtils.isEmpty(filterSql) ? " " : filterSql);
		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(new Serializable[]{lang, Long.valueOf(folderId), Long.valueOf(userId)}));
		params.addAll(paramsList);
		long count = 0;

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}

		return count;
	}

	@Override
	public DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		String lang = RequestContext.get().getLang().toString();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "SUBJECT", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fname", "NAME", "name");

		// c表的fid对应c_l表的fid
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl",
				"fassignee", "sendername", "assignee");

		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow", "entityname");

		String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl",
				"fassigneeformat", "sendernameformat", "sendernameformat");

		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fstartnameformat", "startnameformat", "startnameformat");

		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "cl",
				"fcurrentsubject", "currentsubject",
				"currentsubject");

		String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsourcename",
				"sourcename", "sourcename");

		String sql = new StringBuilder().append("SELECT top ").append(start + limit)
				.append(" a.fid id,")
				.append(entityNameSQL).append(",").append(startNameSQL).append(",")
				.append(subjectSQL).append(",")
				.append("a.FHANDLESTATE handlestate,")
				.append("a.FSUSPENSIONSTATE suspensionstate,")
				.append(nameSQL).append(",")
				.append(senderNameSQL).append(",")
				.append(senderNameFormatSQL).append(",")
				.append(startNameFormatSQL).append(",")
				.append("c.FcreateDate createdate,p.FPRIORITY,")
				.append("a.FISACTIVE active,").append(priorityShowSQL).append(",a.fbillno billno, ").append(sourceNameSQL)
				.append(",c.fscenes scenes,").append(currentSubjectSQL).append(",a.fcreatedate ")
				.append("FROM ")
				.append("t_wf_task a ")
				.append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid and b.FLOCALEID = ? ")
				.append("LEFT JOIN t_wf_taskhandlelog c ON a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' LEFT JOIN t_wf_taskhandlelog_l cl ON c.fid = cl.fid AND cl.FLOCALEID = ?  LEFT JOIN t_wf_rtrelation d ")
				.append("ON a.fid = d.ftaskid And d.FRULETYPE = 'priority' AND d.FUSERID = ? LEFT JOIN t_wf_participant p on a.FID = p.FTASKID ").append("WHERE ")
				.append("c.FOWNERID = ? and p.ftaskid>0 and p.fcompositetaskid = 0 and a.FISDISPLAY = '1' and a.fendtype != 'mobile' and a.fprocesstype != ? ")
				.append(WfUtils.isEmpty(filterSql) ? " " : filterSql).append(" ORDER BY ").toString();

		if (WfUtils.isEmpty(orderBy))
			sql += " a.fid desc;";
		else if (orderBy.contains("fid"))
			sql += orderBy + ";";
		else
			sql += orderBy + ", a.fid desc;";

		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(new Serializable[]{lang, lang, Long.valueOf(Long.parseLong(uid)),
				Long.valueOf(Long.parseLong(uid))}));
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid "
					+ "and a.fruletype != 'folder' and a.fruletype != 'pass' and a.fruletype != 'priority' where a.ftaskid in (select distinct ftaskid taskid from t_wf_taskhandlelog c where c.FOWNERID = ?  AND c.fisadminforward = '0') and a.FUSERID = ? order by a.fpriority desc;";
			Object[] markSqlParams = new Object[]{Long.parseLong(uid), Long.parseLong(uid)};
			Map<Long, Set<String>> markMap = new HashMap<>();

			try (DataSet markSqlDs = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, markSql,
					markSqlParams)) {
				Iterator<Row> iter = markSqlDs.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long taskid = row.getLong("taskid");
					if (markMap.containsKey(taskid)) {
						Set<String> values = markMap.get(taskid);
						values.add(row.getString("name"));
					} else {
						Set<String> values = new LinkedHashSet<>();
						values.add(row.getString("name"));
						markMap.put(taskid, values);
					}

					String value = row.getString("name");
					if (WfUtils.isNotEmpty(value)) {
						if (markMap.containsKey(taskid)) {
							Set<String> values = markMap.get(taskid);
							values.add(value);
						} else {
							Set<String> values = new HashSet<>();
							values.add(value);
							markMap.put(taskid, values);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			specialHandleProperties(ret, markMap, "transfer");
			if (ret == null || ret.size() == 0) {
				return ret;
			}
			// 以同一taskid进行排序取最近移交的单据
			//不能直接remove会导致ret与col不匹配
			DynamicObjectCollection col = new DynamicObjectCollection();
			Map<Long, Object> p = new HashMap<>();
			boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
			for (int i = 0; i < ret.size(); i++) {
				DynamicObject dyObject = (DynamicObject) ret.get(i);
				Long taskId = dyObject.getLong("id");
				String senderNameFormat = dyObject.getString("sendernameformat");
				String startNameFormat = dyObject.getString("startnameformat");
				if (isDisplaySetting && WfUtils.isNotEmpty(senderNameFormat)) {
					dyObject.set("sendername", senderNameFormat);
				}
				if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
					dyObject.set("startname", startNameFormat);
				}
				if (p.containsKey(taskId)) {
					Date dateOfCurrent = dyObject.getDate("createdate");
					int index = (Integer) p.get(taskId);
					Date dateInMap = ((DynamicObject) col.get(index)).getDate("createdate");
					if (dateOfCurrent.after(dateInMap)) {
						col.remove(index);
						col.add(dyObject);
						// 移除后，后面元素的下标前移一位
						for (Map.Entry<Long, Object> entry : p.entrySet()) {
							int otherIndex = (Integer) entry.getValue();
							if (otherIndex > index) {
								entry.setValue(otherIndex - 1);
							}
						}
						p.put(taskId, col.size() - 1);
					}
				} else {
					col.add(dyObject);
					p.put(taskId, col.size() - 1);
				}
				//当前审批号优先级比原优先级高
				if (StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
					dyObject.set("subject", dyObject.getString("currentsubject"));
				}
			}

			return col;
		}

	}
}
