/*
 * Builds user display data from the user entity, appends filter clauses to caller-supplied SQL
 * text, and looks up process definition names, current assignees and bill names for task maps. The
 * SQL helpers each take the text built so far and return it with an " and ..." condition appended.
 * This means they can be chained on a query that already has a WHERE clause. sqlAddfilterCustome
 * hands every key except the custom one to sqlAddFilter. The user lookups differ in whether
 * disabled users are excluded and where the final display name comes from.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;

/**
 * 待办助手工具类，主要用于数据库查询，及时间过滤等附加条件的拼装
 */
public class ProcessAssistantUtil {
	
	/**
	 * Only used to warn about priority filter values that cannot be parsed as numbers.
	 */
	private static Log logger = LogFactory.getLog(ProcessAssistantUtil.class);
	
	/**
	 * 时间过滤的条件
	 */
	public static final String TIMETODAY = "timeto";
	/**
	 * Each key is compared against the timeFilter argument of sqlAddFilter; no other code here
	 * reads these constants.
	 */
	public static final String TIMEYESTODAY = "timeyesto";
	public static final String TIMEWEEK = "timewe";
	public static final String TIMEMONTH = "timemo";
	public static final String TIMEQUARTER = "timet";
	
	/**
	 * 用户的实体Id
	 */
	public final static String BOS_USER = "bos_user";
	
	
	/**
	 * Returns name, imgUrl and openId for one user, taken from the first row found. A non-empty
	 * userName overrides the stored name. An empty map comes back when the id is empty or no user
	 * matches.
	 */
	public static Map<String, Object> queryUserInfo(Long userId, String userName) {
		// 防止出现用户为0异常
		if (WfUtils.isEmpty(userId)) {
			return Collections.emptyMap();
		}

		QFilter filter = new QFilter("id", "=", userId);
		QFilter[] qFilters = { filter };
		String fields = "picturefield,useropenid,name"; // picturefield: 头像
														// useropenid:
														// 微信/钉钉用户id
		DynamicObjectCollection dynObjs = QueryServiceHelper.query(BOS_USER, fields, qFilters);
		if (dynObjs.size() > 0) {
			Map<String, Object> userInfo = new HashMap<>();
			String userNameForFinal = null;
			if(WfUtils.isEmpty(userName)){
				userNameForFinal = dynObjs.get(0).getString("name");
			}else{
				userNameForFinal = userName;
			}
			userInfo.put("name", userNameForFinal);
			userInfo.put("imgUrl", WfUtils.getAbsAvatarPath(dynObjs.get(0).get("picturefield")));
			userInfo.put("openId", dynObjs.get(0).get("useropenid"));
			return userInfo;
		} else {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Loads only enabled users and keys each resulting UserInfo by the id as a string. userInfoMap
	 * must be non-null because get is called on it directly. Rows with an empty name or null id
	 * are skipped, so those ids are missing from the result.
	 */
	public static Map<String, UserInfo> queryUserInfos(Set<Long> userIds, Map<Long, String> userInfoMap) {
		Map<String, UserInfo> userInfo = new HashMap<>();

		QFilter filter = new QFilter("id", "in", userIds);
		QFilter enable = new QFilter("enable", "=", '1');
		QFilter[] qFilters = { filter, enable };
		String fields = "name,id,picturefield,useropenid,number"; // picturefield: 头像
																	// useropenid:
																	// 微信/钉钉用户id
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields, qFilters);
		Long userId = null;
		String userName = null;
		String userNameForFinal = null;

		for (int i = 0; i < dynObjs.length; i++) {
			userId = dynObjs[i].getLong("id");
			userName = dynObjs[i].getString("name");
			if (WfUtils.isEmptyString(userName) || userId == null) {
				continue;
			}
			userNameForFinal = userInfoMap.get(userId);
			if (WfUtils.isEmpty(userNameForFinal)) {
				userNameForFinal = userName;
			}
			// The chosen name is written into the loaded object before it is handed to UserInfo,
			// so the UserInfo is built from the overridden name rather than the stored one.
			dynObjs[i].set("name", userNameForFinal);
			userInfo.put(dynObjs[i].get("id").toString(), new UserInfo(dynObjs[i]));
		}
		return userInfo;
	}
	
	/**
	 * SQL立即添加时间过滤器作为过滤条件
	 * 
	 * @param sql
	 * @param timeFilter
	 * @return
	 */
	public static String sqlAddFilter(String sql, String timeFilter) {
		// Only the today key is matched ignoring case; the other keys must match exactly. Every
		// range but yesterday is also tied to the current year. An unknown or null key leaves the
		// SQL unchanged.
		if (TIMETODAY.equalsIgnoreCase(timeFilter)) {
			// Day-of-year alone would also match the same calendar day in earlier years, so the
			// year check is needed as well.
			sql = sql + " and DAYOFYEAR(a.FCREATEDATE)=DAYOFYEAR(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (TIMEYESTODAY.equals(timeFilter)) {
			// A day difference of exactly one needs no year check because it already crosses year
			// boundaries correctly.
			sql = sql + " and DATEDIFF(DAY, a.FCREATEDATE, now())=1 ";
		} else if (TIMEWEEK.equals(timeFilter)) {
			sql = sql + " and WEEK(a.FCREATEDATE)=WEEK(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (TIMEMONTH.equals(timeFilter)) {
			sql = sql + " and MONTH(a.FCREATEDATE)=MONTH(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (TIMEQUARTER.equals(timeFilter)) {
			sql = sql + " and QUARTER(a.FCREATEDATE)=QUARTER(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		}
		return sql;
	}
	
	/**
	 * SQL添加实体条件作为过滤条件
	 * @param sql
	 * @param entityFilter
	 * @return
	 */
	public static String sqlAddEntityNumberFilter(String sql, String entityFilter) {
		if (WfUtils.isNotEmpty(entityFilter)) {
			// Splitting "b1,,b2" gives an empty middle piece, which the loop skips. The result is
			// " and a.fbilltype in ('b1','b2') ".
			String[] entityNumbers = entityFilter.split(",");
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			for (String s : entityNumbers) {
				if (WfUtils.isNotEmpty(s)) {
					// 转义单引号，防止拼接的SQL被篡改
					sb.append("'").append(s.replace("'", "''")).append("'").append(",");
				}
			}
			// When no piece was usable, for example ",,", the builder holds only "(" and the SQL
			// is returned unchanged.
			if (sb.length() > 1) {
				// The substring drops the trailing comma left by the loop before the closing
				// parenthesis is added.
				sql = sql + " and a.fbilltype in " + sb.substring(0, sb.length() - 1) + ") ";
			}
		}
		return sql;
	}
	
	/**
	 * Unlike the two-argument overload, this one always uses the stored name. The id field is
	 * queried but not put into the returned map.
	 */
	public static Map<String, Object> queryUserInfo(Long initiator) {
		// 防止出现用户为0异常
		if (WfUtils.isEmpty(initiator)) {
			return Collections.emptyMap();
		}

		QFilter filter = new QFilter("id", "=", initiator);
		QFilter[] qFilters = { filter };
		String fields = "id,name,picturefield,useropenid"; // picturefield: 头像
															// useropenid:
															// 微信/钉钉用户id
		DynamicObjectCollection dynObjs = QueryServiceHelper.query(BOS_USER, fields, qFilters);
		if (dynObjs != null && dynObjs.size() > 0) {
			Map<String, Object> userInfo = new HashMap<>();
			userInfo.put("name", dynObjs.get(0).get("name"));
			userInfo.put("imgUrl", WfUtils.getAbsAvatarPath(dynObjs.get(0).get("picturefield")));
			userInfo.put("openId", dynObjs.get(0).get("useropenid"));
			return userInfo;
		} else {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * 批量查询用户信息，用户ID-----用户信息
	 * @param userIds
	 * @param userInfoMap
	 * @return
	 */
	public static Map<String, Map<String, Object>> queryUserInfo(Set<Long> userIds, Map<Long, String> userInfoMap) {
		// A null or empty id set returns an empty map without querying.
		if (userIds == null || userIds.size() < 1) {
			return Collections.emptyMap();
		}
		QFilter filter = new QFilter("id", "in", userIds);
		QFilter[] qFilters = { filter };
		String fields = "picturefield,useropenid,id,name"; // picturefield: 头像
															// useropenid:
															// 微信/钉钉用户id
		DynamicObjectCollection dynObjs = QueryServiceHelper.query(BOS_USER, fields, qFilters);
		if (dynObjs != null && dynObjs.size() > 0) {
			Map<String, Map<String, Object>> re = new HashMap<>(dynObjs.size());
			for (int i = 0; i < dynObjs.size(); i++) {
				DynamicObject dyn = dynObjs.get(i);
				Map<String, Object> userInfo = new HashMap<>();
				String userNameForFinal = dyn.getString("name");
				// The override applies only when the map is non-empty and holds a non-empty name
				// for this row's id; otherwise the stored name stays.
				if (userInfoMap != null && userInfoMap.size()>0 && WfUtils.isNotEmpty(userInfoMap.get(dyn.get("id")))) {
					userNameForFinal = userInfoMap.get(dyn.get("id"));
				}
				userInfo.put("name", userNameForFinal);
				userInfo.put("imgUrl", WfUtils.getAbsAvatarPath(dyn.get("picturefield")));
				userInfo.put("openId", dyn.get("useropenid"));
				// Keys are id strings, so callers must look users up by String.valueOf(id) rather
				// than by Long.
				re.put(dyn.get("id").toString(), userInfo);
			}
			return re;
		} else {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Resolves names in two passes. The first collects userId, userName and userNumber per user
	 * for WfUtils.batchGetUserNameForFinal. The second applies the returned name, falling back to
	 * the stored name when the map is null or lacks that id.
	 */
	public static Map<String, UserInfo> queryUserInfos(Set<Long> userIds) {
		Map<String, UserInfo> userInfo = new HashMap<>();

		QFilter filter = new QFilter("id", "in", userIds);
		QFilter enable = new QFilter("enable", "=", '1');
		QFilter[] qFilters = { filter, enable };
		String fields = "name,id,picturefield,useropenid,number"; // picturefield: 头像
																	// useropenid:
																	// 微信/钉钉用户id
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields, qFilters);
		Long userId = null;
		String userName = null;
		String userNumber = null;
		String userNameForFinal = null;
		List<Map<String, Object>> usreInfoList = new ArrayList<>(dynObjs.length);
		for (int i = 0; i < dynObjs.length; i++) {
			userId = dynObjs[i].getLong("id");
			userName = dynObjs[i].getString("name");
			userNumber = dynObjs[i].getString("number");
			Map<String, Object> userInfoMap = new HashMap<>(3);
			userInfoMap.put("userId", userId);
			userInfoMap.put("userName", userName);
			userInfoMap.put("userNumber", userNumber);
			usreInfoList.add(userInfoMap);
		}
		Map<Long, String> userIdFinalNameMap = WfUtils.batchGetUserNameForFinal(usreInfoList);
		for (int i = 0; i < dynObjs.length; i++) {
			userId = dynObjs[i].getLong("id");
			userName = dynObjs[i].getString("name");
			// These rows are still sent to the batch lookup in the first pass but get no UserInfo
			// entry.
			if (WfUtils.isEmptyString(userName) || userId == null) {
				continue;
			}
			if (userIdFinalNameMap != null) {
				String finalNameFromMap = userIdFinalNameMap.get(userId);
				userNameForFinal = finalNameFromMap == null ? userName : finalNameFromMap;
			} else {
				userNameForFinal = userName;
			}
			dynObjs[i].set("name", userNameForFinal);
			userInfo.put(dynObjs[i].get("id").toString(), new UserInfo(dynObjs[i]));
		}
		return userInfo;
	}
	
	/**
	 * SQL立即添加时间过滤器作为过滤条件
	 * 
	 * @param sql
	 * @param timeFilter
	 * @return
	 */
	public static String sqlAddfilterCustome(String sql, String timeFilter, String beginDate, String endDate) {
		// The custom key is matched ignoring case; only then are beginDate and endDate used, and
		// either may be null to leave that side open.
		if ("timecustom".equalsIgnoreCase(timeFilter)) {
			StringBuilder sb = new StringBuilder(sql);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				if (beginDate != null) {
					// Parsing is used only as a format check; the parsed value is discarded. On
					// success the bound is written as a timestamp literal covering the whole day,
					// starting at 00:00:00 for the begin date.
					sdf.parseObject(beginDate);
					sb.append(" and a.FCREATEDATE >= {ts '").append(beginDate.replace("'", "''")).append(" 00:00:00'} ");
				}
				if (endDate != null) {
					sdf.parseObject(endDate);
					// The end bound ends at 23:59:59 so tasks created at any time on the end date
					// are included.
					sb.append(" and a.FCREATEDATE <= {ts '").append(endDate.replace("'", "''")).append(" 23:59:59'}");
				}
				return sb.toString();
			} catch (Exception e) {
				if (beginDate != null) {
					sb.append(" and a.FCREATEDATE >= {ts '").append(beginDate.replace("'", "''")).append("'} ");
				}
				if (endDate != null) {
					sb.append(" and a.FCREATEDATE <= {ts '").append(endDate.replace("'", "''")).append("'}");
				}
				return sb.toString();
			}
			
		} else {
			// Every other key, including null, goes through the fixed ranges of sqlAddFilter.
			return sqlAddFilter(sql, timeFilter);
		}
	}
	
	/**
	 * Input "1, 2,x" yields " and c.fpriority in (1,2) ": each piece is trimmed and parsed as a
	 * long, and "x" is logged and dropped. If nothing parses, the SQL is returned unchanged.
	 */
	public static String sqlAddPriorityFilter(String sql, String priorityFilter) {
		if (WfUtils.isNotEmpty(priorityFilter)) {
			String[] prioritys = priorityFilter.split(",");
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			for (String s : prioritys) {
				if (WfUtils.isNotEmpty(s)) {
					try {
						// 优先级为数值，只拼接解析后的数值
						sb.append(Long.parseLong(s.trim())).append(",");
					} catch (NumberFormatException e) {
						logger.warn("invalid priority filter value: " + s);
					}
				}
			}
			if (sb.length() > 1) {
				sql = sql + " and c.fpriority in " + sb.substring(0, sb.length() - 1) + ") ";
			}
		}
		return sql;
	}
	
	/**
	 * Loads the task marks whose category number is "priority" through the cached loader, reading
	 * number, value and name.
	 */
	public static Map<Object, DynamicObject> getMarkValueMap() {
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("categorynumber", "=", "priority");
		return BusinessDataServiceHelper.loadFromCache("wf_taskmark", "number,value,name",
				filters);
	}
	
	/**
	 * Maps each given process definition id to its name. An empty set returns an empty map without
	 * querying.
	 */
	public static Map<Long, String> getProcdefNameByProcdefId(Set<Long> procdefIds) {
		Map<Long, String> procdefMap = new HashMap<Long, String>(procdefIds.size());
		if (procdefIds.isEmpty() || procdefIds.size() == 0) {
			return procdefMap;
		}
		QFilter qFilter = new QFilter("id", "in", procdefIds);
		DynamicObjectCollection cl = QueryServiceHelper.query("wf_processdefinition", "id,name", new QFilter[] { qFilter }, "createdate asc");
		if (WfUtils.isNotEmptyForCollection(cl)) {
			for (DynamicObject obj : cl) {
				procdefMap.put(obj.getLong("id"), obj.getString("name"));
			}
		}
		return procdefMap;
	}
	
	/**
	 * 获取当前处理人
	 * 
	 * @param procInstIds
	 *            流程实例Id
	 * @return 流程id-----处理人
	 */
	public static Map<Long, String> getPresentAssignee(Set<Long> procInstIds) {
		// Maps each process instance to the user names of its displayed tasks' participants whose
		// composite task id is 0. Instances with no such rows are absent from the result.
		Map<Long, String> result = new HashMap<Long, String>(procInstIds.size());
		if (WfUtils.isEmptyForCollection(procInstIds)) {
			return result;
		}
		
		String sql = "select t.fprocinstid,p.fusername from t_wf_task t left join t_wf_participant p on t.fid = p.ftaskid where t.fisdisplay = '1' and p.fcompositetaskid =0 and t.fprocinstid in (?) ;";
		
        // The single "?" is replaced by the marker list from WfUtils.getQuestionMarkList sized to
        // the id count, so each id added to params binds to one marker.
        sql = sql.replaceAll("\\?", WfUtils.getQuestionMarkList(procInstIds.size()));
        List<Object> params = new ArrayList<>();
        params.addAll(procInstIds);
        // The try-with-resources block closes the DataSet once all rows are read.
        try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("HistoricTaskInstanceEntityManagerImpl"), DBRoute.workflow, sql, params.toArray())) {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row r = iterator.next();
                Long procInstId = r.getLong("fprocinstid");
                String userName = r.getString("fusername");
                // The first name for an instance is stored as is. Later ones are appended with the
                // standard comma, so rows (10,A) and (10,B) give 10 → "A" + comma + "B".
                if (WfUtils.isEmpty(result.get(procInstId))) {
                	result.put(procInstId, userName);
                } else {
                	result.put(procInstId, result.get(procInstId) + StandardTips.getComma() + userName);
                }
                
            }
        }

		return result;
	}

	/**
	 * Fills billName for business tasks that lack a name but carry a billType. The first pass
	 * gathers those bill types, so the menu names are fetched in one call. Each task must hold a
	 * Boolean "isBizTask", which is unboxed directly. The name is read from entityName when that
	 * key exists, otherwise from billName.
	 */
	public static void wrapBillName(List<Map<String,Object>> tasks, String type) {
		Set<String> billTypes = new HashSet<>();
		tasks.stream().forEach(task -> {
			boolean isBizTask = (boolean)task.get("isBizTask");
			String entityName = task.containsKey("entityName") ? (String)task.get("entityName") : (String)task.get("billName");
			String billType = (String)task.get("billType");
			if (isBizTask && WfUtils.isEmpty(entityName) && WfUtils.isNotEmpty(billType)) {
				billTypes.add(billType);
			}
		});
		if (billTypes.isEmpty()){
			return;
		}
		Map<String, Map<String,String>> menuNameImapping = CustomTaskUtils.getMenuNameImapping(billTypes);
		if (WfUtils.isEmptyForMap(menuNameImapping)){
			return;
		}
		// The request language string is the key into each bill type's name map, so a missing
		// translation yields null in the result.
		String lang = RequestContext.get().getLang().toString();
		String tip = ResManager.loadKDString("发起的", "ProcessAssistantGetTasksCmd_5", "bos-wf-engine", new Object[0]);
		for (Map<String,Object> task : tasks) {
			boolean isBizTask = (boolean)task.get("isBizTask");
			String entityName = task.containsKey("entityName") ? (String)task.get("entityName") : (String)task.get("billName");
			String billtype = (String)task.get("billType");
			if (isBizTask && !WfUtils.isNotEmpty(entityName) && !WfUtils.isEmpty(billtype) 
					&& menuNameImapping.containsKey(billtype)){
				Map<String,String> billTypeName = menuNameImapping.get(billtype);
				String billName = null;
				// For "toHandle" the name becomes initiator + the localized "发起的" tip + the menu
				// name. For handled and the two apply types it is the menu name alone. Any other
				// type stores null as billName.
				if ("toHandle".equals(type)) {
					billName = task.get("initiator")+ tip+billTypeName.get(lang);
				} else if ("handled".equals(type) || "toApplyNew".equals(type) || "applyedNew".equals(type)) {
					billName = billTypeName.get(lang);
				}
				task.put("billName", billName);
			}
		}
	}
	
}
