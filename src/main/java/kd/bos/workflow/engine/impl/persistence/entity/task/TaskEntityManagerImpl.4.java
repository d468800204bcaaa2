package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

import org.apache.commons.lang.StringUtils;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

	@Override
	public DynamicObjectCollection getToHandleTasksByParticipantId(String uid, String billType, String entityNumber,
			int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
		Map<String, String> stateMap = new HashMap<>();
		stateMap.put("dismissed", ResManager.loadKDString("被驳回", "TaskEntityManagerImpl_1", "bos-wf-engine", new Object[0]));
		stateMap.put("willApproval", ResManager.loadKDString("待审批", "TaskEntityManagerImpl_2", "bos-wf-engine", new Object[0]));
		stateMap.put("freeze", ResManager.loadKDString("已冻结", "TaskEntityManagerImpl_3", "bos-wf-engine", new Object[0]));
		stateMap.put("willHandled", ResManager.loadKDString("待处理", "TaskEntityManagerImpl_4", "bos-wf-engine", new Object[0]));
		String endType = "";
		String lang = RequestContext.get().getLang().toString();
		if ("mobile".equals(showType)) {// mobile上显示，过滤出pc显示的任务
			endType = "pc";
		} else if ("pc".equals(showType)) {// pc上显示，过滤出mobile显示的任务
			endType = "mobile";
		}
		// 无代码流程的流程类型过滤值
		String noCodeFlow = ThreadLocalVariables.get();

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String participantTableAlias = "c";
		String participantMultiLangTableAlias = "cl";

		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");

		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");

		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname",
				"name", "name");

		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername", "sendername", "sendername");

		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow", "entityname");

		String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,multiLangTableAlias, 
				"fsendernameformat", "sendernameformat", "sendernameformat");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,multiLangTableAlias, 
				"fstartnameformat", "startnameformat", "startnameformat");
		
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",participantTableAlias,participantMultiLangTableAlias, 
				"fcurrentsubject", "currentsubject", "currentsubject");
		
		String sql = "select top " + (start + limit) + " " + masterTableAlias + ".fid id," + entityNameSQL + "," + startNameSQL + "," 
				+ masterTableAlias + ".FSTARTERID initiatorId,"+ subjectSQL +","
				+ masterTableAlias + ".FHANDLESTATE handlestate," + masterTableAlias
				+ ".FSUSPENSIONSTATE suspensionstate," + nameSQL + "," + senderNameSQL + ","+senderNameFormatSQL+","+startNameFormatSQL+"," + masterTableAlias
				+ ".FCREATEDATE createdate," + masterTableAlias + ".FISACTIVE active," + priorityShowSQL 
				+ ",a.fbillno billno,a.FMOBILEFORMKEY mobileformkey,a.fprocessingmobilepage processingmobilepage"
				+ ",a.FPROCESSINGPAGE processingpage,a.FCATEGORY category,c.FPRIORITY priority,a.FBUSINESSKEY businesskey,a.FBUSINESSKEY url"
				// 以下取BusinessKey的字段为占位列，查询后重新赋值
				+ ",a.FBUSINESSKEY billName,a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId,a.FGROUPNUMBER groupNumber,a.FBUSINESSKEY \"text\",c.ftype \"type\","
				+ currentSubjectSQL
				// 为了获取协调任务的创建时间
				+ ",c.FCREATEDATE c_createdate "
				// cl.flocaleid = ? ，这里需要与其他参数顺序一一对应，因为要放到c.fuserid =?和 b.flocaleid = ?的前面，否则参数对应不上
				+ " from t_wf_participant c "
				+ " left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ? "
				+ " left join t_wf_task "+masterTableAlias+" on a.fid = c.ftaskid and c.fuserid = ? and c.ftaskid>0 and c.fcompositetaskid = 0 "
				+ " left join t_wf_task_l "+multiLangTableAlias+" on a.fid=b.fid and b.flocaleid = ? "
				+ " where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = ? "
				+ (WfUtils.isEmpty(endType) ? "" : "AND a.fendtype != ? ") + " "
				+ (WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ? ") + " "
				+ (WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?") + " "
				+ (WfUtils.isEmpty(noCodeFlow) ? "" : "and a.fprocesstype = ?") + " "
				+ (WfUtils.isEmpty(fiterSql) ? "" : fiterSql) + " order by " + (WfUtils.isEmpty(orderBy) ? "" : orderBy+",")
				+ " c.FPRIORITY DESC, c.FCREATEDATE DESC ";

		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(new Serializable[] { lang, Long.valueOf(uid), lang, Long.valueOf(uid), "1" }));
		if (WfUtils.isNotEmpty(endType)) {
			params.add(endType);
		}
		if (WfUtils.isNotEmpty(billType)) {
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			params.add(entityNumber);
		}
		if (WfUtils.isNotEmpty(noCodeFlow)) {
			params.add(noCodeFlow);
		}
		params.addAll(paramsList);
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql, params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			// 查询用户的任务标记
			String markSql = "select a.ftaskid taskid, b.fnumber name from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid where a.fuserid = ? and a.fruletype != 'folder';";
			Object[] markSqlParams = new Object[] { Long.valueOf(uid) };
			Map<Long, Set<String>> markMap = new HashMap<Long, Set<String>>();
			Set<Long> user = new HashSet<>();
			for(DynamicObject obc :ret) {
				if(WfUtils.isNotEmpty(Long.valueOf(obc.getLong("initiatorId")))) {
					user.add(obc.getLong("initiatorId"));
				}
			}
			try {
				try (DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, markSql,
						markSqlParams)) {
					Iterator<Row> iter = markDs.iterator();
					while (iter.hasNext()) {
						Row row = iter.next();
						Long taskid = row.getLong("taskid");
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
				}
			} catch (Exception e2) {
				logger.error(e2.getMessage(), e2);
			}
			Map<String, Map<String, Object>> userInfoMap = ProcessAssistantUtil.queryUserInfo(user,null);
			for (DynamicObject dyObject : ret) {
				Long taskid = dyObject.getLong("id");
				if (markMap.get(taskid) != null) {
					dyObject.set("priorityshow", markMap.get(taskid));
				} else {
					dyObject.set("priorityshow", "");
				}
				String category = dyObject.getString("category");
				String pCaption = MessageServiceUtil.getPCCaption(dyObject.getString("startname"),
						dyObject.getString("entityname"));
				String mCaption = MessageServiceUtil.getMBCaption(dyObject.getString("entityname"));
				String url = MessageServiceUtil.buildWebPageForTaskUrl(dyObject.getString("processingpage"),
						dyObject.getString("processingmobilepage"), dyObject.getLong("id"), "toHandle",
						dyObject.getString("businesskey"),
						WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category), pCaption,
						mCaption);
				dyObject.set("url", url);
				Object obj = dyObject.get("active");
				if (obj != null) {
					String isActive = (String) obj;
					if ("0".equals(isActive)) {
						dyObject.set("handlestate", "freeze");
					}
				}
				String suspensionstate = dyObject.getString("suspensionstate");
				if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
					dyObject.set("handlestate", "manualSuspended");
				}
				dyObject.set("billName", String.format(ResManager.loadKDString("%1$s发起的%2$s", "TaskEntityManagerImpl_5", "bos-wf-engine", new Object[0]),
						dyObject.getString("startname"), dyObject.getString("entityname")));
				Long startUserId = dyObject.getLong("initiatorId");
				if (WfUtils.isNotEmptyForMap(userInfoMap)&&WfUtils.isNotEmpty(startUserId)) {
					Map<String, Object> userInfo = userInfoMap.get(startUserId.toString());
					dyObject.set("userImgUrl", userInfo != null?userInfo.get("imgUrl"):"");
					dyObject.set("openId", userInfo != null?userInfo.get("openId"):"");
				} else {
					dyObject.set("userImgUrl", "");
					dyObject.set("openId", "");
				}
				String state = dyObject.getString("handlestate");
				if(WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
					dyObject.set("text",stateMap.get(state));
				}else {
					dyObject.set("text","");
				}
				if("coordinate".equals(dyObject.getString("type"))) {
					dyObject.set("createdate",dyObject.get("c_createdate"));
				}
				// 存在当前标题时，用其作为标题
				if(StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
					dyObject.set("subject",dyObject.getString("currentsubject"));
				}
			}
			//如果没有排序字段，使用优先级(紧急度)进行排序，再使用创建时间进行排序(与SQL实现相同)
			if(WfUtils.isEmpty(orderBy)) {
				Collections.sort(ret,new Comparator<DynamicObject>() {
				    private final static String KEY1 = "priority";
				    private final static String KEY2 = "createdate";
					@Override
					public int compare(DynamicObject a, DynamicObject b) {
						// 先比较priority(紧急度)，降序
					    int pA = a.getInt(KEY1);
					    int pB = b.getInt(KEY1);
					    if (pA > pB) {
					        return -1;
					    } else if (pA < pB) {
					        return 1;
					    }
		
					    // 再比较createdate（创建时间），降序
					    Date valA = a.getDate(KEY2);
					    Date valB = b.getDate(KEY2);
					    if (valA == null || valB == null) {
					        return 0;
					    }
					    return valB.compareTo(valA);
					}
				});
			}
			return ret;
		}
	}
	
	@Override
	public long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
		String sql = null;
		String entityFilter = "";
		String billFilter = "";
		List<Object> params = new ArrayList<>();
		String noCodeFlow = ThreadLocalVariables.get();
		// 多表sql语句多表中出现相同字段要指定表: 主要有fisdisplay(展示标志), fendtype(终端类型)
		StringBuilder sb = new StringBuilder();
		if(WfUtils.isEmpty(filterSql)){
			sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
			sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
			sb.append("WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' ");
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				sb.append("and a.fprocesstype = ?");
			}
			sb.append(" %s %s ");
			
			params.add(Long.valueOf(uid));
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				params.add(ModelType.NoCodeFlow.name());
			}
			if(WfUtils.isNotEmpty(billType)) {
				billFilter = " AND a.fbilltype = ?";
				params.add(billType);
			}
			if(WfUtils.isNotEmpty(entityNumber)) {
				entityFilter = " AND a.FENTITYNUMBER = ?";
				params.add(entityNumber);
			}
			sql = String.format(sb.toString(), billFilter, entityFilter);
		}else{
			sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
			sb.append("LEFT JOIN T_WF_TASK_A d on A.fid = d.fid ");
			sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
			sb.append("LEFT JOIN T_WF_TASK_L B ON B.FID = A.FID AND B.FLOCALEID = ? ");
			sb.append("WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' ");
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				sb.append("and a.fprocesstype = ?");
			}
			sb.append(" %s %s %s ");

			params.add(RequestContext.get().getLang().toString());
			params.add(Long.valueOf(uid));
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				params.add(ModelType.NoCodeFlow.name());
			}
			if(WfUtils.isNotEmpty(billType)) {
				billFilter = " AND a.fbilltype = ?";
				params.add(billType);
			}
			if(WfUtils.isNotEmpty(entityNumber)) {
				entityFilter = " AND a.FENTITYNUMBER = ?";
				params.add(entityNumber);
			}
			sql = String.format(sb.toString(), billFilter, entityFilter, filterSql);
		}
		// 追加过滤条件的参数
		if (paramsList != null && paramsList.size() > 0) {
			params.addAll(paramsList);
		}
		
		long count = 0l;
		try (DataSet ds = DB.queryDataSet("WFTASK.TasksCount", DBRoute.workflow, sql, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if(iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		return count;
	}
	
}
