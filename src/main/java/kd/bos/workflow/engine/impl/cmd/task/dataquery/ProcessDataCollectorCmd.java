/*
 * Builds the query settings shared by the workflow task-centre list commands. It maps a list type
 * such as toHandle or handled to its backing entity, turns front-end field names in filters and
 * sort clauses into stored column names, and adds bill-type and creation-time conditions. Results
 * are written into the MainEntityQueryParams held by an EntityQueryParams, so those main params
 * must already be set before the filter and order helpers run. getQfilter and
 * orderByConvertToString check message-centre filters and sorts against a per-type whitelist made
 * of fixed names plus form filter metadata, and throw KDBizException naming any rejected fields.
 * Further helpers format durations, read task marks and collapse transferred tasks to their latest
 * row.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDateRange;
import kd.bos.workflow.engine.WfDateUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * 流程数据收集入口
 *
 * @param <T>
 */
public class ProcessDataCollectorCmd<T> implements Command<T>, Serializable {
	private static final String ENDTIME = "endtime";
	private static final String SENDERNAME = "sendername";
	private static final String HANDLESTATE = "handlestate";
	private static final String SUBJECT = "subject";
	private static final String STARTNAME = "startname";
	private static final String ACTIVITYNAMESHOW = "activitynameshow";
	/**
	 * Codes accepted in the timeFilter entry of the SQL filter map; each selects a preset
	 * WfDateRange in dealQfilter.
	 */
	private static final String TIMETODAY = "timeto";
	private static final String TIMEYESTODAY = "timeyesto";
	private static final String TIMEWEEK = "timewe";
	private static final String TIMEMONTH = "timemo";
	private static final String TIMEQUARTER = "timet";
	private static final String SUBJECTSHOW = "subjectshow";
	private static final String ENTRABILLNAMESHOW = "entrabillnameshow";

	
	Log logger = LogFactory.getLog(getClass());

	public ProcessDataCollectorCmd() {
	}

	/**
	 * In this class execute returns null; the query building is done by the protected helpers
	 * below.
	 */
	@Override
	public T execute(CommandContext commandContext) {
		return null;
	}

	/**
	 * 构建查询字段
	 *
	 * @param entityQueryParams
	 */
	protected void buildQueryFields(EntityQueryParams entityQueryParams) {

	}

	/**
	 * 构建排序
	 *
	 * @param entityQueryParams
	 */
	protected void buildOrderBy(EntityQueryParams entityQueryParams) {

	}

	/**
	 * 构建过滤表达式
	 *
	 * @param entityQueryParams
	 */
	protected void buildQFilters(EntityQueryParams entityQueryParams) {

	}

	/**
	 * 构建返回结果
	 */
	protected Object buildQueryResult(DynamicObjectCollection dynamicObjects) {
		// Returns null in this class.
		return null;
	}

	/**
	 * 流程数据查询参数构建
	 *
	 * @param queryType 列表展示类型 toHandle/handled...
	 * @return 列表查询参数构建
	 */
	protected MainEntityQueryParams getMainEntityQueryObj(String queryType) {
		// Maps each list type to the entity its rows are read from, and some pairs of types share
		// one entity. An unknown type yields null, and a null queryType throws
		// NullPointerException, as any switch on a null String does.
		switch (queryType) {
			case "toHandle":
			case "delegateToHandle":
				return new MainEntityQueryParams("wf_participant");
			case "handled":
			case "delegateHandled":
				return new MainEntityQueryParams("wf_hicomment");
			case "toApply":
				return new MainEntityQueryParams("wf_execution_tc");
			case "applyed":
				return new MainEntityQueryParams("wf_hiprocinst");
			case "transferHandled":
			case "transferToHandle":
				return new MainEntityQueryParams("wf_taskhandlelog");
			case "message":
				return new MainEntityQueryParams("wf_msg_receiver");
			case "toApplyNew":
			case "applyedNew":
				return new MainEntityQueryParams("wf_myinitiateprocess");
			default:
				return null;
		}
	}

	/**
	 * 处理查询参数
	 *
	 * @param entityQueryParams           列表查询公共参数
	 * @param processDataEntityQueryParams 流程列表service参数
	 */
	protected void dealQfilter(EntityQueryParams entityQueryParams, ProcessDataEntityQueryParams processDataEntityQueryParams) {
		// 主表查询参数为空，则直接返回
		if (entityQueryParams.getMainEntityQueryParams() == null) {
			// Without main-entity params there is nowhere to store the filters, so nothing is
			// built.
			return;
		}
		// 输入查询参数为空，则直接返回
		Map<String, String> sqlFilterMap = processDataEntityQueryParams.getSqlFilterMap();
		if (sqlFilterMap == null) {
			return;
		}
		// 时间过滤
		String timeFilter = sqlFilterMap.get("timeFilter");
		// 实体编码
		String entityFilter = sqlFilterMap.get("entityFilter");
		// 开始时间
		String beginDate = sqlFilterMap.get("beginDate");
		// 结束时间
		String endDate = sqlFilterMap.get("endDate");

		//创建默认查询条件
		List<QFilter> qFilter = new ArrayList<>();
		// entityFilter is a comma-separated list of bill types; for example "a,b" becomes the
		// condition billtype in [a, b].
		if (WfUtils.isNotEmpty(entityFilter)) {
			qFilter.add(new QFilter("billtype", "in", Arrays.asList(entityFilter.split(","))));
		}
		// 构造时间过滤条件
		if ("timecustom".equalsIgnoreCase(timeFilter)) {
			// 自定义时间搜索
			try {
				// Dates arrive as day strings. 00:00:00 is appended to the start and 23:59:59 to
				// the end to cover the start and end of the given days. Either bound may be
				// absent, which leaves that side of the range open.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				if (beginDate != null) {
					Date begin = simpleDateFormat.parse(beginDate + " 00:00:00");
					qFilter.add(new QFilter("CREATEDATE", ">=", begin));
				}
				if (endDate != null) {
					Date end = simpleDateFormat.parse(endDate + " 23:59:59");
					qFilter.add(new QFilter("CREATEDATE", "<=", end));
				}
			} catch (Exception e) {
				//时间格式转换有异常就用用前台传入的过滤条件
				if (beginDate != null) {
					// When parsing fails, the raw strings are compared against CREATEDATE exactly
					// as they were passed in.
					qFilter.add(new QFilter("CREATEDATE", ">=", beginDate));
				}
				if (endDate != null) {
					qFilter.add(new QFilter("CREATEDATE", "<=", endDate));
				}
			}
		} else {
			// 今日、昨日、本周、本月、本季度 的搜索条件构造
			WfDateRange wfDateRange = null;
			// An unrecognised or missing timeFilter leaves wfDateRange null, so no time condition
			// is added.
			if (TIMETODAY.equalsIgnoreCase(timeFilter)) {
				// 今日
				wfDateRange = WfDateUtil.getCurrentdayRange();
			} else if (TIMEYESTODAY.equals(timeFilter)) {
				// 昨日
				wfDateRange = WfDateUtil.getYesterdayRange();
			} else if (TIMEWEEK.equals(timeFilter)) {
				// 本周
				wfDateRange = WfDateUtil.getWeekdayRange();
			} else if (TIMEMONTH.equals(timeFilter)) {
				// 本月
				wfDateRange = WfDateUtil.getThisMonth();
			} else if (TIMEQUARTER.equals(timeFilter)) {
				// 本季度
				wfDateRange = WfDateUtil.getThisQuarter();
			}
			if (wfDateRange != null) {
				// The preset range becomes a single combined condition, start <= CREATEDATE <=
				// end.
				qFilter.add(new QFilter("CREATEDATE", ">=", wfDateRange.getStart())
						.and(new QFilter("CREATEDATE", "<=", wfDateRange.getEnd())));
			}
		}
		// Replaces any filter list already on the main params with the bill-type and time
		// conditions built here, which may be an empty list.
		entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
	}


	/**
	 * Expands a quick-search value of the form fields#text, where fields is a comma-separated list
	 * of front-end names, into one LIKE-contains condition per field, all joined by OR. Names are
	 * translated through fieldsMapping and fall back to the name itself when unmapped. For
	 * example, subject,billno#abc under handled gives currentsubject like abc OR billno like abc.
	 * A value without # adds nothing to qFilterList.
	 */
	private void dealQuickQuery(QFilter filter, Map<String, String> fieldsMapping, String entityNumber, List<QFilter> qFilterList) {
		logger.debug("dealQuery Qfilter params :" + filter.toString());
		// Filters that are not match or ftlike, or whose value is empty, are passed through
		// unchanged.
		if (!filter.getCP().equals("match") && !filter.getCP().equals("ftlike") || !WfUtils.isNotEmptyString(filter.getValue())) {
			qFilterList.add(filter);
		} else {
			String value = filter.getValue().toString();
			if (value.contains("#")) {
				// Only the first # separates the field list from the text, so any later #
				// characters stay part of the search text.
				int location = value.indexOf("#");
				String fields = value.substring(0, location);
				String fieldValue = value.substring(location + 1, value.length());
				String[] field = fields.split(",");
				List<QFilter> orQfilters = new ArrayList<>();
				// 是否按or拆分成多个条件
				if (fieldValue.contains("\b")) {
					// A backspace character inside the text separates alternatives; each field ORs
					// together a contains condition for every alternative.
					String[] items = fieldValue.split("\b");
					for (int j = 0; j < field.length; j++) {
						String fi = fieldsMapping.get(field[j]);
						if (WfUtils.isEmpty(fi)) {
							fi = field[j];
						}
						QFilter qFilter = new QFilter(fi, "like", items[0], QFilterHint.CONTAINS);
						for (int i = 1; i < items.length; i++) {
							qFilter.or(new QFilter(fi, "like", items[i], QFilterHint.CONTAINS));
						}
						orQfilters.add(qFilter);
					}
				} else {
					for (int j = 0; j < field.length; j++) {
						String fi = fieldsMapping.get(field[j]);
						if (WfUtils.isEmpty(fi)) {
							fi = field[j];
						}
						QFilter qFilter = new QFilter(fi, "like", fieldValue, QFilterHint.CONTAINS);
						orQfilters.add(qFilter);
					}
				}
				// 拼装成最终的filter
				QFilter qFilter = orQfilters.get(0);
				for (int i = 1; i < orQfilters.size(); i++) {
					qFilter.or(orQfilters.get(i));
				}
				qFilterList.add(qFilter);
			}
		}

	}


	/**
	 * 根据不同的查询类型
	 *
	 * @param queryType
	 * @param entityQueryParams
	 * @param qFilters
	 */
	protected void dealQFilterByQueryType(String queryType, EntityQueryParams entityQueryParams, List<QFilter> qFilters) {
		// Rewrites the caller's filters into main-entity filters. match and ftlike quick searches
		// go through dealQuickQuery. Every other filter is split by recombine, and each piece,
		// together with the filters nested in it, has its property renamed through
		// getFilterFieldsMapping for the list type. Unmapped properties keep their names. The main
		// params must already be set, because their entity number is read first.
		String entityNumber = entityQueryParams.getMainEntityQueryParams().getEntityNumber();
		Map<String, String> fieldsMapping = getFilterFieldsMapping(queryType);
		List<QFilter> entityAndQFilter = new ArrayList<>();
		for (QFilter filter : qFilters) {
			logger.debug("builed Qfilter params :" + filter.toString());
			if ((filter.getCP().equals("match") || filter.getCP().equals("ftlike")) && WfUtils.isNotEmptyString(filter.getValue())) {
				// 待办查询提供的快速查询
				dealQuickQuery(filter, fieldsMapping, entityNumber, entityAndQFilter);
			} else {
				QFilter[] subFilter = filter.recombine();
				for (int i = 0; i < subFilter.length; i++) {
					// 过滤条件字段值是字符串，但过滤字段类型是整形数值，需要进行转换
					if ("prioritynumber".equalsIgnoreCase(subFilter[i].getProperty())
							&& subFilter[i].getValue() instanceof String) {
						// prioritynumber is compared as an integer, so a string such as "2"
						// becomes 2; a non-numeric string throws NumberFormatException here.
						subFilter[i].__setValue(Integer.parseInt((String) subFilter[i].getValue()));
					}
					//前端过滤条件使用的api名称字段是带名称，与真实的字段名字不一样，需要转换
					String field = fieldsMapping.get(subFilter[i].getProperty());
					if (WfUtils.isEmpty(field)) {
						logger.debug("builed Qfilter is NotExtis Mapping :" + subFilter[i].getProperty());
						field = subFilter[i].getProperty();
					}
					logger.debug("builed Qfilter is  file :" + field);
					// The rename is applied to the sub-filter object itself through __setProperty.
					subFilter[i].__setProperty(field);
					// or条件过滤处理
					List<QFilter.QFilterNest> qFilterNests = subFilter[i].getNests(true);
					if (qFilterNests != null && qFilterNests.size() > 0) {
						for (QFilter.QFilterNest qFilterNest : qFilterNests) {
							QFilter subOrFilter = qFilterNest.getFilter();
							if ("prioritynumber".equalsIgnoreCase(subOrFilter.getProperty())
									&& subOrFilter.getValue() instanceof String) {
								subOrFilter.__setValue(Integer.parseInt((String) subOrFilter.getValue()));
							}
							String subOrField = fieldsMapping.get(subOrFilter.getProperty());
							// or条件未配置映射时使用原字段
							if (WfUtils.isEmpty(subOrField)) {
								logger.debug("builed qFilterNest is NotExtis Mapping :" + subOrFilter.getProperty());
								subOrField = subOrFilter.getProperty();
							}
							subOrFilter.__setProperty(subOrField);
						}
						logger.debug("builed Qfilter is have or condition result :" + subFilter[i].toString());
						entityAndQFilter.add(subFilter[i]);
					} else {
						entityAndQFilter.add(subFilter[i]);
						logger.debug("builed Qfilter is have and condition result :" + subFilter[i].toString());
					}
				}
			}
		}
		// If no piece was produced, the main params keep whatever filters they already held.
		if (entityAndQFilter.size() > 0) {
			entityQueryParams.getMainEntityQueryParams().setQFilter(entityAndQFilter);
		}
	}

	/**
	 * 加载sql order by信息
	 *
	 * @param queryType         查询类型
	 * @param entityQueryParams 列表查询通用参数
	 * @param orderBy           原始order by参数
	 */
	protected void dealOrderBySqlFields(String queryType, EntityQueryParams entityQueryParams, String orderBy) {
		// Converts a comma-separated orderBy of front-end names into SQL order-by text and stores
		// it alongside the untranslated form. Each entry needs a name followed by a direction,
		// because the second non-blank token is read unconditionally. Under handled, "subject
		// desc,endtime asc" gives currentsubject desc,time asc as SQL and subject desc,endtime asc
		// as the original.
		if (WfUtils.isEmpty(orderBy)) {
			return;
		}
		logger.debug("builed orderbysql params :" + orderBy);
		String[] orderBys = orderBy.split(",");
		Map<String, String> fieldsMappiang = getFilterFieldsMapping(queryType);
		StringBuilder orderSql = new StringBuilder();
		StringBuilder orginalOrderBy = new StringBuilder();
		for (int i = 0; i < orderBys.length; i++) {
			logger.debug("builed orderbysql field :" + orderBys[i]);
			List<String> list = Arrays.asList(orderBys[i].split(" "));
			// Blank tokens from repeated spaces are dropped, so "subject  desc" still yields a
			// name and a direction.
			List<String> nameParts = list.stream().filter(s -> s != null && s.trim().length() > 0).collect(Collectors.toList());
			String name = nameParts.get(0);
			String fieldName = fieldsMappiang.get(name);
			logger.debug("builed orderbysql get new fieldname :" + fieldName);
			if (WfUtils.isEmpty(fieldName)) {
				// An unmapped name of the form alias.fname is retried without the prefix:
				// t.fsubject becomes subject, which maps to currentsubject under handled. The
				// stripped name is used even when it has no mapping, both in the SQL and in the
				// original clause.
				String[] names = name.split("\\.f");
				if (names.length > 1) {
					name = names[1];
					logger.debug("builed orderbysql get new fieldname by api :" + name);
					fieldName = fieldsMappiang.get(names[1]);
				}
			}
			if (WfUtils.isNotEmpty(fieldName)) {
				fieldName = fieldName + " " + nameParts.get(1);
			} else {
				logger.debug("builed orderbysql get original field :" + name);
				fieldName = name + " " + nameParts.get(1);
			}
			orginalOrderBy.append(name).append(" ").append(nameParts.get(1));
			orderSql.append(fieldName);
			// Commas go only between entries, so the SQL and original strings stay aligned entry
			// for entry.
			if (i < orderBys.length - 1) {
				orderSql.append(",");
				orginalOrderBy.append(",");
			}
		}
		if (orderSql.length() > 0) {
			entityQueryParams.getMainEntityQueryParams().setOrderBySql(orderSql.toString());
			entityQueryParams.getMainEntityQueryParams().setOriginalOrderBySql(orginalOrderBy.toString());
		}
	}

	/**
	 * 构建前台某类型列表展示字段对应数据库字段名映射关系
	 *
	 * @param queryType 列表展示类型
	 * @return 返回前台字段对应数据库中字段名字的映射关系
	 */
	protected Map<String, String> getFilterFieldsMapping(String queryType) {
		// Builds a new map on every call, keyed by front-end field name with the column name for
		// that list type as the value. Types not listed here, such as toApplyNew, get an empty
		// map, so callers keep their names unchanged. When WfConfigurationUtil.isDisplaySetting is
		// on, person-name fields map to their formatted columns.
		Map<String, String> formFieldMapSQLFiled = new HashMap<>(32);
		if ("handled".equals(queryType)
				|| "delegateHandled".equals(queryType)) {
			if (WfConfigurationUtil.isDisplaySetting()) {
				formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
				formFieldMapSQLFiled.put(SENDERNAME, "sendernameformat");
				formFieldMapSQLFiled.put("trustee", "usernameformatter");
			} else {
				formFieldMapSQLFiled.put("trustee", "assignee");
			}
			formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
			formFieldMapSQLFiled.put("name", "activityname");
			formFieldMapSQLFiled.put("id", "taskid");
			formFieldMapSQLFiled.put(ENDTIME, "time");
		} else if ("transferHandled".equals(queryType)) {
			if (WfConfigurationUtil.isDisplaySetting()) {
				formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
				formFieldMapSQLFiled.put(SENDERNAME, "sendernameformat");
			}
			formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
			formFieldMapSQLFiled.put("name", "activityname");
			formFieldMapSQLFiled.put("id", "taskid");
			formFieldMapSQLFiled.put(HANDLESTATE, "taskstate");
		} else if ("toApply".equals(queryType)) {
			formFieldMapSQLFiled.put("handletime", "activityid");
			formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, "entrabillname");
			formFieldMapSQLFiled.put(ACTIVITYNAMESHOW, "activityname");
			formFieldMapSQLFiled.put(SUBJECTSHOW, "subject");
		} else if ("applyed".equals(queryType)) {
			formFieldMapSQLFiled.put(SUBJECTSHOW, "subject");
			formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, "entrabillname");
			formFieldMapSQLFiled.put("proandversion", "name");
			formFieldMapSQLFiled.put("totalhandleduration", "businesskey");
			formFieldMapSQLFiled.put("handletime", "businesskey");
		} else if ("transferToHandle".equals(queryType)) {
			formFieldMapSQLFiled.put("id", "taskid");
			formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
			formFieldMapSQLFiled.put(HANDLESTATE, "taskstate");
			formFieldMapSQLFiled.put("name", "activityname");
			formFieldMapSQLFiled.put("processinstanceid", "procinstid");
			formFieldMapSQLFiled.put("prioritynumber", "priority");
			formFieldMapSQLFiled.put("priorityshow", "priority");
			if (WfConfigurationUtil.isDisplaySetting()) {
				formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
				formFieldMapSQLFiled.put(SENDERNAME, "assigneeformat");
			} else {
				formFieldMapSQLFiled.put(STARTNAME, "startname");
				formFieldMapSQLFiled.put(SENDERNAME, "assignee");
			}
			// groupnumber.id, as sent by the front end, maps to the plain groupnumber column.
			formFieldMapSQLFiled.put("groupnumber.id", "groupnumber");
		} else if ("toHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
			formFieldMapSQLFiled.put("id", "taskid");
			formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
			formFieldMapSQLFiled.put(HANDLESTATE, "taskstate");
			formFieldMapSQLFiled.put("processinstanceid", "procinstid");
			formFieldMapSQLFiled.put("priorityshow", "priority");
			if ("toHandle".equals(queryType)) {
				// Only toHandle maps prioritynumber; delegateToHandle maps delegatetime to
				// createdate instead.
				formFieldMapSQLFiled.put("prioritynumber", "priority");
			}
			if ("delegateToHandle".equals(queryType)) {
				formFieldMapSQLFiled.put("delegatetime", "createdate");
			}
			if (WfConfigurationUtil.isDisplaySetting()) {
				formFieldMapSQLFiled.put("trustee", "usernameformatter");
				formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
				formFieldMapSQLFiled.put(SENDERNAME, "sendernameformat");
			} else {
				formFieldMapSQLFiled.put("trustee", "username");
				formFieldMapSQLFiled.put(STARTNAME, "startname");
				formFieldMapSQLFiled.put(SENDERNAME, "sendername");
			}
			formFieldMapSQLFiled.put("groupnumber.id", "groupnumber");
		} else if ("message".equals(queryType)) {
			formFieldMapSQLFiled.put("id", "messageid");
		}
		return formFieldMapSQLFiled;
	}

	protected void getApplyedResult(DynamicObjectCollection ret) {
		// Formats durations for display in place. Each row that has handletime gets
		// handletimemillis converted by WfDateUtil.millisToHour with scale 2, plus the localized
		// hour suffix; for example, 5,400,000 ms represents 1.5 hours. Null or empty collections
		// are left untouched.
		if (ret == null || ret.size() == 0) {
			return;
		}
		String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine", new Object[0]);
		for (DynamicObject object : ret) {
			if (object.containsProperty("handletime")) {
				Long handleTime = object.getLong("handletimemillis");
				// A missing millisecond value is shown as 0.00 with the suffix rather than raising
				// an error.
				if (WfUtils.isEmpty(handleTime)) {
					object.set("handletime", "0.00" + hour);
				} else {
					object.set("handletime", WfDateUtil.millisToHour(handleTime, 2) + hour);
				}
			}
			// The total duration is rewritten only when both the raw millisecond property and the
			// display property exist.
			if (object.containsProperty("totalhandledurationmillis")
					&& object.containsProperty("totalhandleduration")) {
				object.set("totalhandleduration", WfDateUtil.millisToHour(Long.valueOf(object.getLong("totalhandledurationmillis")), 2) + hour);
			}
		}
	}

	/**
	 * Reads the marks a user has placed on tasks. queryFiled is inserted verbatim into the select
	 * list and must produce a name column. filterSql and orderBy are appended as given, and only
	 * the user id is bound as a parameter. Rows are grouped by task id into a set of mark names.
	 */
	protected Map<Long, Set<String>> getMark(String queryFiled, Long userId, String filterSql, String orderBy) {
		StringBuilder markSql = new StringBuilder();
		markSql.append("select a.ftaskid taskid").append(",")
				.append(queryFiled)
				.append(" from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid ")
				.append("where a.fuserid = ? ");
		if (WfUtils.isNotEmpty(filterSql)) {
			markSql.append(" and ").append(filterSql);
		}
		if (WfUtils.isNotEmpty(orderBy)) {
			markSql.append(" order by ").append(orderBy);
		}
		Object[] markSqlParams = new Object[]{userId};
		Map<Long, Set<String>> markMap = new HashMap<>();
		try (DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, markSql.toString(), markSqlParams)) {
			for (Iterator<Row> iter = markDs.iterator(); iter.hasNext(); ) {
				Row row = iter.next();
				Long taskid = row.getLong("taskid");
				String value = row.getString("name");
				if (WfUtils.isNotEmpty(value)) {
					// 一个任务如果有多个同名标记，则只显示一个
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
			// A query failure is logged, and the marks read so far are returned, so callers get an
			// empty or partial map instead of an exception.
			logger.error(e.getMessage(), e);
		}
		return markMap;
	}

	/**
	 * 合并被转办过的任务。同一个任务被转办时任务id是相同的，
	 * 结果集中同一任务id只保留创建时间最晚的一条。
	 *
	 * @param ret
	 * @return
	 */
	protected DynamicObjectCollection mergeTransferTaskByTime(DynamicObjectCollection ret) {
		// The result reuses ret's type and parent so it can stand in for ret; a null ret yields an
		// empty collection with a null type.
		DynamicObjectCollection col = new DynamicObjectCollection(ret != null ? ret.getDynamicObjectType() : null,
				ret != null ? ret.getParent() : null);
		// 任务id-当前任务在结果集col中的下标
		Map<Long, Object> indexMap = new HashMap<>();
		if (ret == null) {
			return col;
		}
		for (int i = 0; i < ret.size(); i++) {
			DynamicObject dyObject = ret.get(i);
			// If any row lacks id or createdate, the input is returned unchanged and any rows
			// merged so far are discarded.
			if (!dyObject.containsProperty("id") || !dyObject.containsProperty("createdate")) {
				return ret;
			}
			Long taskId = dyObject.getLong("id");
			if (indexMap.containsKey(taskId)) {
				Date dateOfCurrent = dyObject.getDate("createdate");
				int index = (int) indexMap.get(taskId);
				Date dateInMap = col.get(index).getDate("createdate");
				// Ties keep the earlier row. For example, rows (id 5, 09:00), (id 7, 09:30), (id
				// 5, 10:00) give [id 5 at 10:00, id 7]; each id stays at the position where it
				// first appeared.
				if (dateOfCurrent.after(dateInMap)) {
					// 原位替换，保证已记录的下标仍然有效
					col.set(index, dyObject);
				}
			} else {
				col.add(dyObject);
				indexMap.put(taskId, col.size() - 1);
			}
		}
		return col;
	}

	protected List<String> getExecutionType() {
		// Extends the process-assistant list with manualdraw and manualpush. That method builds a
		// new list on every call, so adding here does not alter its other results.
		List<String> executionType = getExecutionTypeByProcessAssistant();
		executionType.add("manualdraw");
		executionType.add("manualpush");
		return executionType;
	}

	protected List<String> getExecutionTypeByProcessAssistant() {
		List<String> executionType = new ArrayList<>();
		executionType.add("byHand");
		executionType.add("byExpireAuto");
		executionType.add("skip");
		executionType.add("forceReject");
		executionType.add("jump");
		executionType.add("enterBoundary");
		executionType.add("frozen");
		executionType.add("abandon");
		executionType.add("cancel");
		executionType.add("addSignBefore");
		executionType.add("compensation");
		return executionType;
	}

	protected List<String> getType() {
		List<String> type = new ArrayList<>();
		type.add("message");
		type.add("comment");
		type.add("forceReject");
		type.add("coordinate");
		type.add("converted");
		type.add("event");
		return type;
	}

	// 转换消息过滤条件中字段
	protected List<QFilter> getQfilter(MessageCenterParams messageCenterParams, String queryType) {
		// Gathers the saved filter scheme named by the params, when it resolves to a filter,
		// together with the caller's own filters. Each recombined piece is then rebuilt as a new
		// QFilter from its property, operator and value, and its nested filters are rebuilt the
		// same way and OR-ed onto it. Properties outside queryFilterFields for the list type are
		// collected and reported together in one KDBizException after every piece has been
		// checked.
		List<QFilter> allFilter = new ArrayList<>();
		if (WfUtils.isNotEmpty(messageCenterParams.getScheme())) {
			FilterScheme scheme = FilterServiceHelper.getFilterSchemeById(messageCenterParams.getScheme());
			if (scheme != null) {
				QFilter schemeFilter = FilterServiceHelper.getQFilterByFilterScheme(scheme, scheme.getFormId(), null);
				if (schemeFilter != null) {
					allFilter.add(schemeFilter);
				}
			}
		}
		if (messageCenterParams.getqFilters() != null && messageCenterParams.getqFilters().size() > 0) {
			allFilter.addAll(messageCenterParams.getqFilters());
		}
		List<QFilter> schemeList = new ArrayList<>();
		if (allFilter.size() > 0) {
			List<String> fields = queryFilterFields(queryType);
			StringBuilder str = new StringBuilder();
			for (QFilter schemeQfilter : allFilter) {

				QFilter[] schemes = schemeQfilter.recombine();

				for (int i = 0; i < schemes.length; i++) {
					QFilter qFilter = schemes[i];
					// prioritynumber is filterable only for toHandle, where its value must be a
					// numeric string. For every other type the piece is dropped without an error.
					if ("toHandle".equals(queryType) && "prioritynumber".equals(qFilter.getProperty())) {
						qFilter.__setValue(Integer.parseInt((String) qFilter.getValue()));
					} else if (!"toHandle".equals(queryType) && "prioritynumber".equals(qFilter.getProperty())) {
						qFilter = null;
					}

					List<QFilter.QFilterNest> qFilterNests = schemes[i].getNests(true);
					if (qFilterNests != null && qFilterNests.size() > 0) {
						// The piece itself, if kept, comes first in the OR group; when it was
						// dropped, its nested filters still form a group on their own.
						List<QFilter> orQfilters = new ArrayList<>(qFilterNests.size() + 1);
						if (qFilter != null) {
							if (!fields.contains(qFilter.getProperty())) {
								str.append(qFilter.getProperty()).append(",");
							}
							orQfilters.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
						}
						for (QFilter.QFilterNest qFilterNest : qFilterNests) {
							QFilter subOrFilter = qFilterNest.getFilter();
							if ("toHandle".equals(queryType) && "prioritynumber".equals(subOrFilter.getProperty())) {
								subOrFilter.__setValue(Integer.parseInt((String) subOrFilter.getValue()));
							} else if (!"toHandle".equals(queryType) && "prioritynumber".equals(subOrFilter.getProperty())) {
								subOrFilter = null;
							}
							if (subOrFilter != null) {
								if (!fields.contains(subOrFilter.getProperty())) {
									str.append(subOrFilter.getProperty()).append(",");
								}
								orQfilters.add(new QFilter(subOrFilter.getProperty(), subOrFilter.getCP(), subOrFilter.getValue()));
							}
						}
						if (orQfilters.size() > 0) {
							QFilter re = orQfilters.get(0);
							for (int j = 1; j < orQfilters.size(); j++) {
								re.or(orQfilters.get(j));
							}
							schemeList.add(re);
						}
					} else {
						if (qFilter != null) {
							if (!fields.contains(qFilter.getProperty())) {
								str.append(qFilter.getProperty()).append(",");
							}
							schemeList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
						}
					}
				}

			}
			if (str.length() > 0) {
				// Rejected names are listed with a comma after each, for example foo,bar, inside
				// the localized message.
				throw new KDBizException(String.format(ResManager.loadKDString("过滤条件中：%s不支持过滤，请修改。",
						"GetProcessDataForNewApiCmd_16",
						"bos-wf-engine", new Object[0]), str.toString()));
			}
		}
		return schemeList;
	}

	/**
	 * 获取一个列表类型过滤条件可以包含的字段
	 *
	 * @param queryType
	 * @return
	 */
	protected List<String> queryFilterFields(String queryType) {
		//实体编码
		String entityNumber = null;
		//待查询的流程数据实体字段，编码和名称
		List<String> fields = new ArrayList<String>(15);
		// Builds the whitelist of filterable and sortable fields for a list type. It starts with
		// fixed names per type, then adds any field declared in the filter metadata of the type's
		// backing form, skipping duplicates. Types not matched here start with an empty list and a
		// null form number.
		if ("toHandle".equals(queryType) || "transferToHandle".equals(queryType)
				|| "delegateToHandle".equals(queryType)) {
			fields.add("id");
			fields.add(HANDLESTATE);
			fields.add("billno");
			fields.add("entityname");
			fields.add(STARTNAME);
			fields.add(SUBJECT);
			fields.add("name");
			fields.add("processinstanceid");
			if ("delegateToHandle".equals(queryType)) {
				fields.add("delegatetime");
			} else {
				fields.add("createdate");
				fields.add(SENDERNAME);
			}
			if ("toHandle".equals(queryType)) {
				fields.add("entitynumber");
			}
			entityNumber = "wf_task";
		} else if ("handled".equals(queryType)
				|| "delegateHandled".equals(queryType) || "transferHandled".equals(queryType)) {
			fields.add("id");
			fields.add(HANDLESTATE);
			fields.add(STARTNAME);
			fields.add("name");
			fields.add("billno");
			fields.add("entityname");
			fields.add(SUBJECT);
			fields.add(SENDERNAME);
			if ("handled".equals(queryType) || "transferHandled".equals(queryType)) {
				fields.add("createdate");
			}
			fields.add(ENDTIME);
			fields.add("presentassignee");
			fields.add("entitynumber");
			entityNumber = "wf_hitaskinst";
		} else if ("toApply".equals(queryType)) {
			fields.add("id");
			fields.add("entrabillnameshow");
			fields.add("suspensionstate");
			fields.add("presentassignee");
			fields.add("activitynameshow");
			fields.add("activityname");
			fields.add("subjectshow");
			fields.add("entrabillname");
			fields.add("billno");
			fields.add("createdate");
			fields.add(SUBJECT);
			entityNumber = "wf_execution_tc";
		} else if ("applyed".equals(queryType)) {
			fields.add("id");
			fields.add("priorityshow");
			fields.add(ENDTIME);
			fields.add("billno");
			fields.add("entrabillnameshow");
			fields.add("subjectshow");
			fields.add("createdate");
			entityNumber = "wf_hiprocinst";
		} else if ("warning".equals(queryType) || "message".equals(queryType)
				|| "notice".equals(queryType) || "alarm".equals(queryType)
				|| "activity".equals(queryType) || MessageUtils.isCustomMsgType(queryType)) {
			fields.add("messageid");
			fields.add("id");
			fields.add(SENDERNAME);
			fields.add("title");
			fields.add("tag");
			fields.add("readstate");
			fields.add("createdate");
			fields.add("content_summary");
			fields.add("operation");
			entityNumber = "wf_msg_message";
		}
		// 加上元数据字段
		List<String> list = getFilterFieldFromMetadata(entityNumber);
		if (WfUtils.isNotEmptyForCollection(list)) {
			for (String field : list) {
				if (!fields.contains(field)) {
					fields.add(field);
				}
			}
		}

		return fields;
	}

	/**
	 * 从元数据中获取可过滤字段
	 * @param entityNumber
	 * @return
	 */
	private List<String> getFilterFieldFromMetadata(String entityNumber) {
		// Expects a FilterContainer entry holding JSON whose Items array contains groups, each
		// with its own Items array of objects that carry a FieldName. Names are collected in order
		// without duplicates. Non-object entries, empty groups and null items are skipped.
		List<String> res = new ArrayList<>();
		try {
			Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(entityNumber);
			// 检查是否有过滤容器，有些表单的元数据为null，不需要处理
			if (filterMeta == null || filterMeta.isEmpty()) {
				return res;
			}
			Object filterContainerObj = filterMeta.get("FilterContainer");
			if (!(filterContainerObj instanceof String) || ((String) filterContainerObj).isEmpty()) {
				return res;
			}
			JSONObject filterContainer = JSON.parseObject((String) filterContainerObj);
			if (filterContainer == null) {
				return res;
			}
			JSONArray itemJsonArray = filterContainer.getJSONArray("Items");
			if (itemJsonArray == null || itemJsonArray.isEmpty()) {
				return res;
			}
			for (Object o : itemJsonArray) {
				if (!(o instanceof JSONObject)) {
					continue;
				}
				JSONObject jsonObject = (JSONObject) o;
				JSONArray items = jsonObject.getJSONArray("Items");
				if (items == null || items.isEmpty()) {
					continue;
				}
				for (int i = 0; i < items.size(); i++) {
					JSONObject item = items.getJSONObject(i);
					if (item == null) {
						continue;
					}
					String fieldName = item.getString("FieldName");
					if (WfUtils.isNotEmpty(fieldName) && !res.contains(fieldName)) {
						res.add(fieldName);
					}
				}
			}
		} catch (Exception e) {
			// 元数据解析失败时记录异常但不阻塞流程处理
			logger.error("getFilterFieldFromMetadata parse filter metadata failed, skip whitelist check", e);
		}
		// After a parse error, the fields collected before it are still returned, so the whitelist
		// may be partial rather than empty.
		return res;
	}

	// 转换排序字段
	protected String orderByConvertToString(String queryType, Map<String, String> sortFields) {
		// Validates the sort fields and joins them into key-direction pairs in the map's iteration
		// order; for example, {createdate=desc} for toHandle gives createdate desc. A key outside
		// the whitelist, or a direction other than asc or desc (ignoring case and surrounding
		// spaces), is collected and reported in a KDBizException. Null or empty input returns an
		// empty string.
		if (sortFields == null || sortFields.size() == 0) {
			return "";
		}
		StringBuilder str = new StringBuilder();
		int size = sortFields.size();
        StringBuilder re = new StringBuilder();
		List<String> fields = queryFilterFields(queryType);
		for (Map.Entry<String, String> entry : sortFields.entrySet()) {
			if (!fields.contains(entry.getKey()) || !isSortDirection(entry.getValue())) {
			    re.append(entry.getKey()).append("，");
            }
			// The direction is appended as given, without the trimming used during validation.
			str.append(entry.getKey()).append(" ").append(entry.getValue());
			// The post-decrement puts a comma after every entry except the last.
			if (size-- > 1) {
				str.append(",");
			}
		}
		if (re.length() > 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("排序字段中：%s不支持排序，请修改。",
					"GetProcessDataForNewApiCmd_17",
					"bos-wf-engine", new Object[0]), re.toString()));
		}
		String res = str.toString();
		logger.info("排序原始字段为"+ res);
		return res;
	}

	/**
	 * Null counts as invalid, while " DESC " is accepted after trimming and ignoring case.
	 */
	private static boolean isSortDirection(String direction) {
		if (direction == null) {
			return false;
		}
		String value = direction.trim();
		return "asc".equalsIgnoreCase(value) || "desc".equalsIgnoreCase(value);
	}
}
