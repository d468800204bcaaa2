/*
 * Finds the participants of workflow activities and builds the text that names them for display.
 * The history lookups read finished activity records for a process instance, newest end time
 * first. They keep every record of the special activity type tested below, plus the newest other
 * record that has an assignee and was not skipped. The display methods load user records with the
 * shared field list. They then compute one value per supported language, either through
 * ExpressionCalculatorUtil or in bulk through ParticipantExpressionParsing, and merge several
 * users with WfMultiLangUtils. Every member is static and the class keeps no state between calls.
 */
package kd.bos.workflow.engine.impl.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.relservice.WorkflowUserRelQueryHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ParticipantHelper {

	/**
	 * Key of ready-made display text in a parameter map; getTextFromParams uses it ahead of any
	 * lookup.
	 */
	private static final String VALUE_SHOWTEXT = "valueshowtext";

	/**
	 * Values of the "type" key in a parameter map, which choose how getTextFromParams turns
	 * "value" into text.
	 */
	public static final String TYPE_ITEM_PERSON = "person";

	public static final String TYPE_ITEM_PLUGIN = "plugin";

	private static final String TYPE_ITEM_POSITION = "position";

	/**
	 * Entity codes queried for names; getNamesByIds uses BOS_POSITION for the position type and
	 * BOS_USER for anything else.
	 */
	public static final String BOS_USER = "bos_user";

	private static final String BOS_POSITION = "bos_position";//内置岗位实体编码

	/**
	 * Comma-separated field list used by each user query that feeds a display-value calculator, so
	 * every overload hands those calculators the same fields.
	 */
	public final static String selectFileds = "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,"
			+ "phone,email,username";

	/**
	 * Only the list overload of getParticipantDisplayInfo writes to this logger, at debug level.
	 */
	protected final static Log logger = LogFactory.getLog("ParticipantHelper");

	/**
	 * 根据活节点id与执行实例id获取历史活动的参与人id
	 *
	 * @param commandContext
	 * @param processInstanceId
	 * @param flowNodeIds
	 * @return
	 */
	public static List<Long> getUserIdsForParticipantFromHiActivity(CommandContext commandContext,
																	Long processInstanceId, String[] flowNodeIds) {
		// Starts empty so callers get an empty list, never null, when nothing matches.
		List<Long> userIds = new ArrayList<>();
		// The list comes newest first and holds special-type records plus at most one other
		// record, which is always last.
		List<HistoricActivityInstanceEntity> historicActs = getHisActForParticipantFromHiActivity(commandContext,
				processInstanceId, flowNodeIds);
		if (CollectionUtils.isEmpty(historicActs)) {
			return userIds;
		}
		// Collects assignees in list order and stops at the first ordinary record. Example:
		// [special u1, special u2, audit u3] gives [u1, u2, u3].
		for (HistoricActivityInstanceEntity node : historicActs) {
			Long assigneeId = node.getAssigneeId();
			// Records without an assignee add nothing and do not end the loop.
			if (assigneeId == null) {
				continue;
			}
			// 如果不是云之家节点只需返回此人即可
			if (!"YunzhijiaTask".equals(node.getActivityType())) { // 判断节点是否为云之家节点
				userIds.add(assigneeId); // 结束任务的情况下，不包括云之家
				break;
			} else {
				userIds.add(assigneeId);// 云之家节点继续收集参与人
			}

		}
		return userIds;
	}

	/**
	 * 根据活节点id与执行实例id获取历史活动的参与人id
	 *
	 * @param commandContext    上下文
	 * @param processInstanceId 流程实例id
	 * @param flowNodeId        流程节点
	 * @return
	 */
	public static List<Long> getUserIdsForParticipantFromHiActivity(CommandContext commandContext,
																	Long processInstanceId, String flowNodeId) {
		// Single-node form of the array overload above, with the same collection rule.
		List<Long> userIds = new ArrayList<>();
		List<HistoricActivityInstanceEntity> historicActs = getHisActForParticipantFromHiActivity(commandContext,
				processInstanceId, flowNodeId);
		if (CollectionUtils.isEmpty(historicActs)) {
			return userIds;
		}
		// Example: [special u4, audit u5] gives [u4, u5], while [audit u5] alone gives [u5].
		for (HistoricActivityInstanceEntity node : historicActs) {
			Long assigneeId = node.getAssigneeId();
			if (assigneeId == null) {
				continue;
			}
			// 如果不是云之家节点只需返回此人即可
			if (!node.getActivityType().equals("YunzhijiaTask")) {
				userIds.add(assigneeId); // 结束任务的情况下，不包括云之家
				break;
			} else {
				userIds.add(assigneeId);
			}

		}
		return userIds;
	}

	/**
	 * 根据活节点id与执行实例id获取历史活动表数据
	 *
	 * @param commandContext
	 * @param processInstanceId
	 * @param flowNodeId
	 * @return
	 */
	public static List<HistoricActivityInstanceEntity> getHisActForParticipantFromHiActivity(
			CommandContext commandContext, Long processInstanceId, String flowNodeId) {
		// Wraps the single id in a one-element array so the filter logic lives in one place.
		return getHisActForParticipantFromHiActivity(commandContext, processInstanceId, new String[] { flowNodeId });
	}

	/**
	 * 根据活节点id与执行实例id获取历史活动表数据
	 *
	 * @param commandContext
	 * @param processInstanceId
	 * @param flowNodeIds
	 * @return
	 */
	public static List<HistoricActivityInstanceEntity> getHisActForParticipantFromHiActivity(
			CommandContext commandContext, Long processInstanceId, String[] flowNodeIds) {
		// Both filters apply together: the process instance and any of the given activity ids.
		QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
				new QFilter("activityId", "in", flowNodeIds) };
		HistoricActivityInstanceEntityManager hisActivityManager = commandContext.getProcessEngineConfiguration()
				.getHistoricActivityInstanceEntityManager();
		// Sorting by end time descending makes the first qualifying ordinary record the most
		// recently finished one.
		List<HistoricActivityInstanceEntity> nodes = hisActivityManager.findByQueryFilters(filters, null,
				"endtime desc");
		List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = new ArrayList<>();
		if (CollectionUtils.isEmpty(nodes)) {
			return historicActivityInstanceEntities;
		}
		// Special-type records are always kept and never stop the walk. The first ordinary record
		// that has an assignee ends it.
		for (HistoricActivityInstanceEntity node : nodes) {
			// 云之家节点都返回,取最新的一个非云之家节点
			if (node.getActivityType().equals("YunzhijiaTask")) {
				historicActivityInstanceEntities.add(node);
			} else {
				// A skipped audit task is passed over so the assignee of an earlier task is used.
				// Example: a skipped audit ending at t3 and an audit by u2 ending at t2 give the
				// t2 record.
				if (node.getActivityType().equals("AuditTask")
						&& WfUtils.isNotEmpty(node.getExecutionType())
						&& node.getExecutionType().equals("skip")) {
					continue; // 跳过，取上一个用户任务
				} else if (node.getAssigneeId() != null) {
					historicActivityInstanceEntities.add(node);
					break;
				}
			}
		}
		return historicActivityInstanceEntities;
	}

	/**
	 * 获取第一个非云之家节点的历史活动
	 *
	 * @param entities
	 * @return
	 */
	public static HistoricActivityInstanceEntity getUserIdsAndTaskIdsForParticipantFromHiActivity(
			List<HistoricActivityInstanceEntity> entities) {
		// Null, not an exception, for a null or empty list.
		if (CollectionUtils.isEmpty(entities)) {
			return null;
		}
		HistoricActivityInstanceEntity hisActivity = null;
		// Returns the first record that is not of the special type, or null if every record is
		// special. With lists built by getHisActForParticipantFromHiActivity, this is the last
		// element.
		for (HistoricActivityInstanceEntity node : entities) {
			if (!node.getActivityType().equals("YunzhijiaTask")) {
				hisActivity = node;
				break;
			}
		}
		return hisActivity;
	}

	/**
	 * Builds display text from a map with the keys "value", "type", "valueshowtext" and
	 * "description". An empty map gives "".
	 */
	public static String getTextFromParams(Map<String, Object> map) {
		if (WfUtils.isEmptyForMap(map)) {
			return "";
		}
		String showText = null;
		String valueshowtext = null;
		if (map.get(VALUE_SHOWTEXT) != null) {
			valueshowtext = (String) map.get(VALUE_SHOWTEXT);
		}
		Object value = map.get("value");
		// A missing type becomes "", which sends the map to the final default branch.
		String type = map.get("type") == null ? "" : map.get("type").toString();
		// Person ids are comma separated. Non-empty show text wins; otherwise the names are looked
		// up. Example: value "5,7" with names A and B gives "A，B".
		if (value != null && TYPE_ITEM_PERSON.equals(type)) {
			String[] ids = value.toString().split(",");
			showText = WfUtils.isEmptyString(valueshowtext) ? getNamesByIds(ids, TYPE_ITEM_PERSON) : valueshowtext;
		} else if (value != null && TYPE_ITEM_PLUGIN.equals(type)) {
			if (WfUtils.isNotEmpty(valueshowtext)) {
				showText = valueshowtext;
			} else if (WfUtils.isNotEmpty((String) map.get("description"))) {
				showText = (String) map.get("description");
			} else {
				showText = ExternalInterfaceUtil.getFormattedShowValue((String) value);
			}
		} else if (value != null && TYPE_ITEM_POSITION.equals(type)) {
			String[] ids = value.toString().split(",");
			showText = Optional.ofNullable(valueshowtext).orElseGet(() -> getNamesByIds(ids, TYPE_ITEM_POSITION));
		} else {
			// Default branch: show text if present, otherwise the value cast to String. A null
			// value with no show text gives null.
			if (WfUtils.isNotEmpty(valueshowtext)) {
				showText = valueshowtext;
			} else {
				showText = (String) value;
			}
		}
		return showText;
	}

	/**
	 * 通过id来获取名称 多语言
	 *
	 * @param ids
	 * @param type 类型，支持人员和岗位
	 * @return
	 */
	private static String getNamesByIds(String[] ids, String type) {
		// Returns "" when the query finds no rows, but null when no id survives parsing.
		String name = "";
		List<Long> idsLong = new ArrayList<>();
		// Null and blank entries are skipped. Other entries are parsed with Long.valueOf, which
		// throws on non-numeric text.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == null || "".equals(ids[i].trim())) {
				continue;
			}
			idsLong.add(Long.valueOf(ids[i]));
		}
		if (idsLong.isEmpty()) {
			return null;
		}
		ORM orm = ORM.create();
		// Any type other than position is looked up as a user.
		String formId = TYPE_ITEM_POSITION.equals(type)
				? BOS_POSITION
				: BOS_USER;
		// Only id and name are loaded; the name is read as a localized string in the current
		// locale.
		List<DynamicObject> dos = orm.query(formId, "id,name", new QFilter[] { new QFilter("id", "in", idsLong.toArray()) });

		if (!dos.isEmpty()) {
			StringBuilder names = new StringBuilder();
			// Names are mapped by id so the output follows the order of the input ids, not the
			// order of the query rows.
			Map<Long, String> userNameMap = new HashMap<>(dos.size());
			for (DynamicObject obj : dos) {
				userNameMap.put(obj.getLong("id"), ((ILocaleString) obj.get("name")).getLocaleValue());
			}
			for (Long userId : idsLong) {
				// Each name is followed by a full-width comma, and the last one is cut off below.
				// Example: ids 5 and 7 build "A，B，", which becomes "A，B".
				names.append(userNameMap.get(userId)).append('，');
			}
			name = names.substring(0, names.length() - 1);
		}
		return name;
	}

	/**
	 * Gives a localized label for a receiver type. A null or empty type, or any type not listed,
	 * gives "".
	 */
	public static String receiverPrefix(String type, String selectedType) {
		String receiverPrefix = "";
		if (type == null || "".equals(type)) {
			return receiverPrefix;
		}
		// For relation, a non-blank selectedType that matches a case replaces the generic relation
		// label. An unmatched selectedType keeps the generic label.
		if (type.equals("relation")) {
			receiverPrefix = ResManager.loadKDString("关系 ： ", "ParticipantHelper_0", "bos-wf-engine");
			if (StringUtils.isNotBlank(selectedType)) {
				// These labels come from a different resource bundle than the generic ones.
				switch (selectedType) {
				case "bill":
					receiverPrefix = ResManager.loadKDString("业务单据 ： ", "WorkflowMsgNotifyConfigurePlugin_14", "bos-wf-formplugin");
					break;
				case "process":
					receiverPrefix = ResManager.loadKDString("流程数据 ： ", "WorkflowMsgNotifyConfigurePlugin_15", "bos-wf-formplugin");
					break;
				case "customrelation":
					receiverPrefix = ResManager.loadKDString("自定义协作关系 ： ", "WorkflowMsgNotifyConfigurePlugin_16",
							"bos-wf-formplugin");
					break;
				case "org":
					receiverPrefix = ResManager.loadKDString("组织 ： ", "WorkflowMsgNotifyConfigurePlugin_17", "bos-wf-formplugin");
					break;
				}

			}
		} else if (type.equals("role")) {
			receiverPrefix = ResManager.loadKDString("角色 ： ", "ParticipantHelper_1", "bos-wf-engine");
		} else if (type.equals("person")) {
			receiverPrefix = ResManager.loadKDString("人员 ： ", "ParticipantHelper_2", "bos-wf-engine");
		} else if (type.equals("plugin")) {
			receiverPrefix = ResManager.loadKDString("插件 ： ", "ParticipantHelper_3", "bos-wf-engine");
		}
		return receiverPrefix;
	}

	/**
	 * Same labels as the two-argument form, but relation always gets the generic label.
	 */
	public static String receiverPrefix(String type) {
		String receiverPrefix = "";
		if (type == null || "".equals(type)) {
			return receiverPrefix;
		}
		if (type.equals("relation")) {
			receiverPrefix = ResManager.loadKDString("关系 ： ", "ParticipantHelper_0", "bos-wf-engine");
		} else if (type.equals("role")) {
			receiverPrefix = ResManager.loadKDString("角色 ： ", "ParticipantHelper_1", "bos-wf-engine");
		} else if (type.equals("person")) {
			receiverPrefix = ResManager.loadKDString("人员 ： ", "ParticipantHelper_2", "bos-wf-engine");
		} else if (type.equals("plugin")) {
			receiverPrefix = ResManager.loadKDString("插件 ： ", "ParticipantHelper_3", "bos-wf-engine");
		}
		return receiverPrefix;
	}

	/**
	 * 根据参与人id集合，返回多语言名称集合
	 *
	 * @param userIdArray
	 * @param execution
	 * @param displayInfo
	 * @return
	 */
	public static List<ILocaleString> getNameFormatMapByUserId(List<Long> userIdArray, ExecutionEntity execution,
															   String displayInfo) {
		// One localized name per user found. Ids with no user row are left out, and the order
		// follows the query result, not userIdArray.
		List<ILocaleString> nameFormatList = new LinkedList<>();
		DynamicObjectCollection userObjectCollection = QueryServiceHelper.query(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "in", userIdArray) });
		// Read once per call rather than once per user or language.
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		String entityNumber = execution.getEntityNumber();
		for (DynamicObject user : userObjectCollection) {
			ILocaleString userNameFormatOne = new LocaleString();
			// Each supported language gets its own evaluation of displayInfo against the user and
			// the execution's business data.
			for (Lang lang : WfUtils.getSupportLangs()) {
				String userNameFormatOneStr = (String) ExpressionCalculatorUtil.getParticipantDisplayValue(user, execution, lang.toString(), displayInfo, entityNumber, execution.getBusinessKey(), isDisplaySetting);
				userNameFormatOne.put(lang.toString(), userNameFormatOneStr);
			}
			nameFormatList.add(userNameFormatOne);
		}

		return nameFormatList;
	}

	public static List<ILocaleString> getNameFormatMapByUserId(List<Long> userIdArray, ExecutionEntity execution,
															   ILocaleString displayInfo) {
		// The localized form hands the whole user collection to ParticipantExpressionParsing in a
		// single call instead of evaluating each language separately.
		List<ILocaleString> nameFormatList = new LinkedList<>();
		DynamicObjectCollection userObjectCollection = QueryServiceHelper.query(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "in", userIdArray) });
		String entityNumber = execution.getEntityNumber();
		Map<Long, ILocaleString> usersNameFormat = ParticipantExpressionParsing.getParticipantExpressionParsing()
				.getParticipantDisplayValue(userObjectCollection, execution, displayInfo, entityNumber,
						execution.getBusinessKey());
		// The order of the list follows the iteration order of the returned map.
		Set<Map.Entry<Long, ILocaleString>> usersNameFormatEntrySet = usersNameFormat.entrySet();
		for (Map.Entry<Long, ILocaleString> userNameFormat : usersNameFormatEntrySet) {
			nameFormatList.add(userNameFormat.getValue());
		}

		return nameFormatList;
	}

	/**
	 * 根据任务对象、流程实例参与人配置参数获取人员名称
	 *
	 * @param userIdArray
	 * @param execution
	 * @param displayInfo
	 * @return
	 */
	public static ILocaleString getUserNameFormatValue(String[] userIdArray, ExecutionEntity execution,
													   String displayInfo, Boolean isDisplaySetting) {
		// Empty id strings are skipped. Non-numeric ones make Long.valueOf throw.
		List<Long> userIdList = new LinkedList<>();
		for (String userId : userIdArray) {
			if (WfUtils.isNotEmpty(userId)) {
				userIdList.add(Long.valueOf(userId));
			}

		}
		// Per-user values are merged into one localized value by
		// WfMultiLangUtils.getFormatMergeValue.
		return WfMultiLangUtils.getFormatMergeValue(getNameFormatMapByUserId(userIdList, execution, displayInfo));
	}

	/**
	 * 根据任务对象、流程实例参与人配置参数获取人员名称
	 *
	 * @param userIdArray
	 * @param execution
	 * @param displayInfo
	 * @return
	 */
	public static ILocaleString getUserNameFormatValue(String[] userIdArray, ExecutionEntity execution,
			ILocaleString displayInfo) {
		// Same parsing as the String overload, but display values come from the localized
		// displayInfo.
		List<Long> userIdList = new LinkedList<>();
		for (String userId : userIdArray) {
			if (WfUtils.isNotEmpty(userId)) {
				userIdList.add(Long.valueOf(userId));
			}
		}
		return WfMultiLangUtils.getFormatMergeValue(getNameFormatMapByUserId(userIdList, execution, displayInfo));
	}

	/**
	 * 根据任务对象、流程实例参与人配置参数获取人员名称
	 *
	 * @param userId
	 * @param execution
	 * @param displayInfo
	 * @return
	 */
	public static ILocaleString getUserNameFormatValue(Long userId, ExecutionEntity execution, String displayInfo) {
		// Languages whose calculated value is null are left unset in the result.
		ILocaleString result = new LocaleString();
		// The user row and the display setting are fetched once, then reused for each language.
		DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "=", userId) });
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		String entityNumber = execution.getEntityNumber();
		for (Lang lang : WfUtils.getSupportLangs()) {
			Object resultLang = ExpressionCalculatorUtil.getParticipantDisplayValue(user, execution, lang.toString(), displayInfo, entityNumber, execution.getBusinessKey(), isDisplaySetting);
			if (resultLang != null) {
				result.put(lang.toString(), resultLang.toString());
			}
		}

		return result;
	}

	/**
	 * 根据任务对象、流程实例参与人配置参数获取人员名称
	 *
	 * @param userId
	 * @param execution
	 * @param displayInfo
	 * @return
	 */
	public static ILocaleString getUserNameFormatValue(Long userId, ExecutionEntity execution, ILocaleString displayInfo) {

		// Full objects are loaded and wrapped in a collection because the bulk parser takes a
		// DynamicObjectCollection.
		DynamicObject[] usersArray = BusinessDataServiceHelper.load(BOS_USER,selectFileds,
				new QFilter[] { new QFilter("id", "=", userId) });
		DynamicObjectCollection users = new DynamicObjectCollection();
		Collections.addAll(users, usersArray);
		String entityNumber = execution.getEntityNumber();

		Map<Long, ILocaleString> userNameFormatMap = ParticipantExpressionParsing
				.getParticipantExpressionParsing().getParticipantDisplayValue(users, execution, displayInfo, entityNumber,
						execution.getBusinessKey());
		// Null when the parser produced no entry for this user id.
		return userNameFormatMap.get(userId);
	}

	/**
	 * 根据任务对象、userId获取人员名称
	 *
	 * @param task
	 * @param userIds
	 * @return
	 */
	public static ILocaleString getUserNameFormatValue(TaskEntity task, Collection<Long> userIds) {
		// Results follow the order of userIds. An id missing from the map adds a null entry before
		// merging.
		List<ILocaleString> participantNameFormatList = new LinkedList<>();
		Map<Long, ILocaleString> participantNameFormaterMap = getParticipantDisplayInfo(task,
				Lists.newArrayList(userIds));
		for (Long userId : userIds) {
			participantNameFormatList.add(participantNameFormaterMap.get(userId));
		}
		return WfMultiLangUtils.getFormatMergeValue(participantNameFormatList);
	}

	/**
	 * 根据名称字段、名称显示配置字符串获取人员名称
	 *
	 * @param userName
	 * @param userNameFormat
	 * @return
	 */
	public static ILocaleString getUserName(ILocaleString userName, ILocaleString userNameFormat) {
		// The formatted name is preferred unless WfUtils considers it empty.
		return WfUtils.isEmpty(userNameFormat) ? userName : userNameFormat;
	}

	/**
	 * 根据参与人id、名称显示配置字符串获取人员名称
	 *
	 * @param id
	 * @param userNameFormat
	 * @return
	 */
	public static ILocaleString getUserName(Long id, ILocaleString userNameFormat) {
		ILocaleString userName = new LocaleString();
		// Falls back to looking up the stored user name only when no format value is present.
		if (WfUtils.isNotEmpty(userNameFormat)) {
			userName = userNameFormat;
		} else {
			userName = WfUtils.findUserName(id);
		}

		return userName;
	}

	/**
	 * 根据名称字段、名称显示配置字符串获取人员名称
	 *
	 * @param userName
	 * @param userNameFormat
	 * @return
	 */
	public static String getUserName(String userName, String userNameFormat) {
		// String form of the same preference: format first, plain name when the format is empty.
		return WfUtils.isEmpty(userNameFormat) ? userName : userNameFormat;
	}

	public static String getUserName(ILocaleString userName, String userNameFormat) {
		// A null localized name is passed on as null, not dereferenced.
		return getUserName(userName == null ? null : userName.getLocaleValue(), userNameFormat);
	}

	/**
	 * 获取名称显示配置字符串，不为空就优先取显示配置字段
	 *
	 * @param userName
	 * @param userNameFormat
	 * @return
	 */
	public static String getUserName(String userName, ILocaleString userNameFormat) {
		// Both the localized object and its current-locale value must be non-empty before the
		// format is used over the plain name.
		return WfUtils.isNotEmpty(userNameFormat) && WfUtils.isNotEmpty(userNameFormat.getLocaleValue())
				? userNameFormat.getLocaleValue()
				: userName;
	}

	/**
	 * 根据任务ID取其参与人名称
	 *
	 * @param element
	 * @param taskId
	 * @return
	 */
	public static String getUserName(FlowElement element, Long taskId) {
		String userName = "";
		// 根据taskId获取所有参与人ID
		List<Long> userIds = CoordinateRecordUtil.getParticipantsByParentTaskId(taskId);

		// Special-type tasks look up participant links by parent task id and type. Other tasks
		// look them up by task id and the collected participant ids.
		DynamicObjectCollection identityLinks = null;
		if ("YunzhijiaTask".equals(element.getType())) {
			QFilter filter1 = new QFilter("parenttaskid", "=", taskId);
			QFilter filter2 = new QFilter("type", "in", "participant");
			QFilter[] filters = { filter1, filter2 };
			identityLinks = QueryServiceHelper.query("wf_participant", "usernameformatter", filters);
		} else {
			QFilter filter1 = new QFilter("taskid", "=", taskId);
			QFilter filter2 = new QFilter("userid", "in", userIds);
			QFilter[] filters = { filter1, filter2 };
			identityLinks = QueryServiceHelper.query("wf_participant", "usernameformatter", filters);
		}

		// Non-empty formatter texts are joined, each followed by a comma.
		StringBuilder userNameFormatterSB = new StringBuilder();
		if (identityLinks != null && !identityLinks.isEmpty()) {
			for (int j = 0; j < identityLinks.size(); j++) {
				String userNameFormatter = (String) identityLinks.get(j).get("usernameformatter");
				if (WfUtils.isNotEmpty(userNameFormatter)) {
					userNameFormatterSB.append(userNameFormatter).append(',');
				}
			}
		}
		// 将逗号替换成空格
		String newString = userNameFormatterSB.toString().replaceAll(",", " ");
		// When any formatter text was collected, the trailing comma is cut off. Example: "A,B,"
		// becomes "A,B". Otherwise the names come from the participant ids.
		if (WfUtils.isNotEmpty(newString)) {
			userName = userNameFormatterSB.substring(0, userNameFormatterSB.length() - 1);
		} else {
			userName = WfUtils.getUsersName(userIds);
		}
		return userName;
	}

	public static Map<String, VariableInstanceEntity> getVariableInstancesForFormat(Long parentTaskId,
																					RuntimeService runtimeService, Map<String, Object> parameter) {
		// Removing the flag changes the caller's map and keeps it out of the parameters passed to
		// the variable query.
		Object isUnAudit = parameter.remove("isUnAudit");
		QFilter[] filters = new QFilter[2];
		String[] selectArray;
		// For an un-audit, variables are found through the execution whose current task is
		// parentTaskId, and loopCounter is also fetched. Otherwise they are filtered by task id.
		if (isUnAudit instanceof Boolean && ((Boolean) isUnAudit).booleanValue()) {
			DynamicObject query = QueryServiceHelper.queryOne("wf_execution", "id,currenttaskid",
					new QFilter[] { new QFilter("currenttaskid", "=", parentTaskId) });
			Object executionId = query.get("id");
			filters[0] = new QFilter("executionId", "=", executionId);
			selectArray = new String[] { "teamMemberNamesFormat", "teamMemberNames", "loopCounter" };
		} else {
			filters[0] = new QFilter("taskId", "=", parentTaskId);
			selectArray = new String[] { "teamMemberNamesFormat", "teamMemberNames" };
		}
		// Only the listed variable names are returned.
		filters[1] = new QFilter("name", "in", selectArray);
		List<VariableInstanceEntity> variableInstancesFormat = runtimeService.findVariableInstancesByFilters(filters,
				parameter, false);
		// Results are keyed by variable name. A later row with the same name replaces an earlier
		// one.
		Map<String, VariableInstanceEntity> resultvariableInstances = new HashMap<>(2);
		for (VariableInstanceEntity variableInstanceEntity : variableInstancesFormat) {
			resultvariableInstances.put(variableInstanceEntity.getName_2(), variableInstanceEntity);
		}
		return resultvariableInstances;
	}

	/**
	 * 获取参与人名称显示配置字段信息
	 *
	 * @param commandContext
	 * @param ownerId
	 * @param taskId
	 * @return
	 */
	public static ILocaleString getUserNameFormatByHiIdent(CommandContext commandContext, Long ownerId, Long taskId) {
		// Looks up the historic participant link for this task and user.
		QFilter hiParticipantFilter1 = new QFilter("taskid", "=", taskId);
		QFilter hiParticipantFilter2 = new QFilter("userId", "=", ownerId);
		QFilter[] hiParticipantFilters = { hiParticipantFilter1, hiParticipantFilter2 };
		ILocaleString userNameFormatter = new LocaleString();
		List<HistoricIdentityLinkEntity> hiParticipant = commandContext.getHistoricIdentityLinkEntityManager()
				.findByQueryFilters(hiParticipantFilters);
		// Gives an empty localized value when no link exists. Otherwise it uses the first link's
		// formatter, and any further matches are ignored.
		if (hiParticipant == null || hiParticipant.isEmpty()) {
			return userNameFormatter;
		} else {
			userNameFormatter = hiParticipant.get(0).getUserNameFormatter();
			return userNameFormatter;
		}
	}

	/**
	 * 获取参与人名称显示配置字段信息
	 *
	 * @param ownerId
	 * @param taskId
	 * @param entityNumber
	 * @param secondFilters
	 * @param selectFiled
	 * @return
	 */
	public static DynamicObject getUserNameFormatByDynamicObject(Long ownerId, Long taskId, String entityNumber,
																 String selectFiled, QFilter[] secondFilters) {

		QFilter filter2 = new QFilter("taskid", "=", taskId);
		QFilter filter1 = new QFilter("userid", "=", ownerId);

		QFilter[] filters = { filter2, filter1 };
		// Task and user filters come first. Any extra filters are added after them in a new array.
		QFilter[] realFilters = filters;
		// Extra filters are appended to the task and user filters when at least one is given.
		if (secondFilters != null && secondFilters.length > 0) {
			realFilters = (QFilter[]) ArrayUtils.addAll(filters, secondFilters);
		}

		// Loads at most one record of the given entity with only the requested fields.
		return BusinessDataServiceHelper.loadSingle(entityNumber, selectFiled, realFilters);

	}

	public static ILocaleString getParticipantDisplayInfo(TaskEntity taskEntity, Long userId) {
		ILocaleString participantDisplayInfo = new LocaleString();
		String taskSource = taskEntity.getSource();
		// Only tasks whose source is "wf", in any letter case, get display values. Other tasks get
		// an empty localized value.
		if (taskSource.equalsIgnoreCase("wf")) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(taskEntity.getProcessInstanceId());
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey());
			String entityNumber = taskEntity.getEntityNumber();
			// Key of the localized display expression, such as "audit1.participant.displayInfo"
			// for task key "audit1".
			String multiKey = String.format("%s.participant.displayInfo", taskEntity.getTaskDefinitionKey());
			ParticipatantModel participantModel = userTask != null ? userTask.getParticipant() : null;

			// Without a user task or participant model, the result stays empty.
			if (userTask != null && participantModel != null) {
				String displayInfoStr = participantModel.getDisplayInfo();
				ILocaleString displayInfo = new LocaleString();
				if (WfUtils.isNotEmpty(displayInfoStr)) {
					displayInfo = BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey, displayInfoStr);
				}

				DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, selectFileds,
						new QFilter[] { new QFilter("id", "=", userId) });

				if (WfUtils.isEmpty(displayInfo)) {
					// 为空时设置为一个空格
					displayInfo = WfUtils.getMultiLangValue(" ");
				}
				// When the user row is missing, the display expression itself is returned instead
				// of a computed name.
				if (user == null) {
					return displayInfo;
				}
				boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

				// Each supported language is evaluated with that language's version of the
				// expression.
				for (Lang lang : WfUtils.getSupportLangs()) {
					Object expression = ExpressionCalculatorUtil.getParticipantDisplayValue(user, taskEntity.getExecution(),
							lang.toString(), displayInfo.get(lang.toString()), entityNumber,
							taskEntity.getBusinessKey(), isDisplaySetting);
					participantDisplayInfo.setItem(lang.toString(), (String) expression);
				}
			}
		}
		return participantDisplayInfo;
	}

	public static Map<Long, ILocaleString> getParticipantDisplayInfo(TaskEntity taskEntity, List<Long> userIds) {
		Map<Long, ILocaleString> participantDisplayInfo = new HashMap<>();
		// Workflow tasks evaluate the node's display expression. Business tasks, in the else
		// branch, just map ids to stored user names.
		if (!taskEntity.isBizTask()) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(taskEntity.getProcessInstanceId());
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey());
			String entityNumber = taskEntity.getEntityNumber();
			String multiKey = String.format("%s.participant.displayInfo", taskEntity.getTaskDefinitionKey());
			ParticipatantModel participantModel = userTask.getParticipant();

			ILocaleString displayInfo = new LocaleString();
			// If the node has no participant model or display text, the expression stays an empty
			// localized value.
			if (participantModel != null) {
				String displayInfoStr = participantModel.getDisplayInfo();
				if (WfUtils.isNotEmpty(displayInfoStr)) {
					displayInfo = BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey, displayInfoStr);
				}
			}
			DynamicObject[] usersArray = BusinessDataServiceHelper.load(ParticipantHelper.BOS_USER,ParticipantHelper.selectFileds,
					new QFilter[] { new QFilter("id", "in", userIds) });
			// A null load result gives an empty map.
			if (usersArray == null) {
				return new HashMap<>();
			}
			DynamicObjectCollection users = new DynamicObjectCollection();
			Collections.addAll(users, usersArray);

			ParticipantExpressionParsing participantExpressionParsing = ParticipantExpressionParsing
					.getParticipantExpressionParsing();
			participantDisplayInfo = participantExpressionParsing.getParticipantDisplayValue(users, taskEntity.getExecution(),
					displayInfo, entityNumber, taskEntity.getBusinessKey());
		} else {
			// Copies the names into the result map so the debug loop below handles both branches
			// the same way.
			Map<Long, ILocaleString> userNameMapping = WorkflowUserRelQueryHelper.getUsernames(userIds);
			Set<Map.Entry<Long, ILocaleString>> entries = userNameMapping.entrySet();
			for (Map.Entry<Long, ILocaleString> entry : entries) {
				participantDisplayInfo.put(entry.getKey(), entry.getValue());
			}

		}

		// Logs each user's English display value at debug level. The returned map is not changed.
		Set<Map.Entry<Long, ILocaleString>> parEntrySet = participantDisplayInfo.entrySet();
		for (Map.Entry<Long, ILocaleString> par : parEntrySet) {
			logger.debug(String.format("English display getParticipantDisplayInfo userId is %s, en value is %s",
					par.getKey(), par.getValue().getLocaleValue_en()));
		}
		return participantDisplayInfo;
	}
}
