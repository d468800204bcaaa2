/*
 * Resolves expressions in text to display values taken from a bill (DynamicObject), a variable
 * scope, or the JSON of a business-event scope. replace finds each expression with KEYWORD and
 * resolves its inner text with parseValue. parseValue strips the wrapper and any "|..." format
 * suffix, removes a field prefix and splits on dots. It then picks the source from the first
 * segment, in this order: proc, execution, a bill property, model, the bill's entity name, and
 * otherwise a variable. format turns the raw value into text-like output. Further static helpers
 * query field values by business key, collect ids of multi-select base data, and format numbers.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 内容表达式：文本中 ${...} 取单据字段（单据字段.属性）、流程变量（proc.变量）、执行实例属性，
 * 并按类型格式化（日期、数值、多语言文本）
 */
public class ExpressionCalculatorUtil {

	// ${...}，以及设计器模板中的 {model.字段}（如待办分组显示“类别 {model.category}”）
	private static final Pattern KEYWORD = Pattern.compile("(?:\\$|(?=\\{model\\.))\\{([^}]+)\\}");
	/**
	 * Matches a {...} with no $ requirement. It is used for the whole-content check in replace and
	 * for getKeywords.
	 */
	private static final Pattern DISPLAY_KEYWORD = Pattern.compile("\\{([^}]+)\\}");
	/**
	 * Matches from a "|" up to, but not including, the next "}". For example, "date|yyyy" becomes
	 * "date"; the removed format text is not used for display.
	 */
	private static final Pattern DATE_FORMAT = Pattern.compile("\\|[^}]*");
	/**
	 * Checked in order, and only the first matching prefix is removed, e.g. "PROC_amount" becomes
	 * "amount".
	 */
	private static final String[] FIELD_PREFIXES = { "ENTI_", "ENTRY_", "PROC_", "VAR_" };
	private static final String PROC = "proc";
	private static final String MODEL = "model";
	private static final String EXECUTION = "execution";
	private static final String LAST_ASSIGNEE = "lastAssignee";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	private ExpressionCalculatorUtil() {
	}

	/**
	 * 文本中的 ${...}（及 {model.字段}）逐个换成取到的值
	 */
	public static String contentParser(String content, DynamicObject bill, VariableScope scope, boolean userFormat) {
		// A null language makes locale strings use their current locale value.
		return replace(content, bill, scope, null, userFormat);
	}

	/**
	 * 按单据编码与主键取单据后解析文本；多语言的值取给定语言
	 */
	public static String contentParser(String content, String businessKey, String entityNumber, VariableScope scope, String lang, boolean userFormat) {
		// If either key is empty, there is no bill, and only proc, execution and variable lookups
		// can give values.
		DynamicObject bill = WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(entityNumber) ? null : WfUtils.findBusinessObject(businessKey, entityNumber);
		return replace(content, bill, scope, lang, userFormat);
	}

	/**
	 * 内容中的分录循环表格（一行为 loop:{(单据.分录.字段)}）按单据分录逐行展开；没有循环表达式时原样返回
	 */
	public static String loopTableParser(String content, DynamicObject bill, VariableScope scope, Map<String, Object> param, boolean userFormat) {
		// Content without an entry-loop keyword skips the language lookup and is returned as is.
		if (WfUtils.isEmpty(content) || WfUtils.isEmpty(ExpressionEntryLoopCalculatorUtil.getEntryKeyword(content))) {
			return content;
		}
		String lang = ExpressionEntryLoopCalculatorUtil.getLangFromCtx(scope, param);
		return ExpressionEntryLoopCalculatorUtil.parseLoopTableExpression(content, bill, lang, userFormat);
	}

	private static String replace(String content, DynamicObject bill, VariableScope scope, String lang, boolean userFormat) {
		if (WfUtils.isEmpty(content)) {
			return content;
		}
		// 整段为一个 {...}（去掉了 $ 的表达式，如人员值 {proc.lastAssignee}）时取其值
		if (!content.contains("${") && DISPLAY_KEYWORD.matcher(content.trim()).matches()) {
			// The whole string is resolved as one expression; stripExpression removes the braces,
			// so "{proc.lastAssignee}" reads the lastAssignee variable. A null value gives ""
			// here.
			Object value = parseValue(bill, scope, content, lang, userFormat);
			return value == null ? "" : String.valueOf(value);
		}
		// Group 1 is the text inside the braces. The lookahead lets "{model.category}" match
		// without a leading $.
		Matcher matcher = KEYWORD.matcher(content);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object value = parseValue(bill, scope, matcher.group(1), lang, userFormat);
			// quoteReplacement keeps any $ or \ in a value literal. A null value becomes an empty
			// string.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
		}
		// Copies the text after the last match; content with no match comes back unchanged.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * 一个表达式（${...} 或 {...} 或字段路径）的文本值
	 */
	public static String parseContent(String expression, DynamicObject bill, VariableScope scope, String lang, boolean userFormat) {
		Object value = parseValue(bill, scope, expression, lang, userFormat);
		// Unlike replace, a null value stays null instead of becoming "".
		return value == null ? null : String.valueOf(value);
	}

	public static Object parseValue(Object bill, VariableScope scope, String expression, Map<?, ?> cache) {
		// Resolves with no language and no user format.
		return parseValue(bill, scope, expression, (String) null, false);
	}

	/**
	 * 取值：proc.变量 取流程变量，execution.属性 取执行实例属性，其余为单据字段路径，单据上没有时取同名变量
	 */
	public static Object parseValue(Object bill, VariableScope scope, String expression, String lang, boolean userFormat) {
		String path = stripExpression(expression);
		if (WfUtils.isEmpty(path)) {
			return null;
		}
		// For example, "${ENTI_bill.org.name|x}" becomes the props ["bill","org","name"].
		String[] props = getPropsFromField(removeFieldPrefix(path));
		Object value;
		if (PROC.equals(props[0]) && props.length > 1) {
			// The variable is read by props[1], and navigate then follows the remaining segments,
			// e.g. "proc.applier.name" reads applier and then its name.
			value = scope == null ? null : getVariableValue(scope, props[1]);
			value = navigate(value, props, 2);
		} else if (EXECUTION.equals(props[0]) && props.length > 1 && scope != null) {
			// Only props[1] is read; any further segments are ignored.
			value = scope.getVariable(props[1]);
		} else if (bill instanceof DynamicObject && hasProperty((DynamicObject) bill, props[0])) {
			// This check comes before the model branch, so a bill that has a property named
			// "model" is read as a bill field.
			value = navigate(bill, props, 0);
		} else if (MODEL.equals(props[0]) && props.length > 1) {
			// model.字段：单据（或所给对象）的字段，同条件表达式
			value = navigate(bill, props, 1);
		} else if (bill instanceof DynamicObject && props.length > 1
				&& props[0].equals(((DynamicObject) bill).getDataEntityType().getName())) {
			// 单据编码.字段（如业务事件接收人 ${单据编码.字段.id}）：单据的字段，单据没有的字段报错
			value = bill;
			// The walk stops at the first non-DynamicObject value, which is returned as it stands.
			for (int i = 1; i < props.length && value instanceof DynamicObject; i++) {
				value = ((DynamicObject) value).get(props[i]);
			}
		} else {
			// Uses the whole path, not props; getVariableValue removes the prefix and any "proc."
			// itself.
			value = scope == null ? null : getVariableValue(scope, path);
		}
		// Every branch's value passes through format, so referenced objects and dates come back as
		// display values.
		return format(value, lang, userFormat);
	}

	private static String stripExpression(String expression) {
		if (expression == null) {
			return null;
		}
		String path = expression.trim();
		if (path.startsWith("${") && path.endsWith("}")) {
			path = path.substring(2, path.length() - 1);
		} else if (path.startsWith("{") && path.endsWith("}")) {
			path = path.substring(1, path.length() - 1);
		}
		// For example, " ${amount|#,##0} " becomes "amount"; "{x}" becomes "x", and a bare path is
		// only trimmed.
		return DATE_FORMAT.matcher(path).replaceAll("").trim();
	}

	private static boolean hasProperty(DynamicObject object, String name) {
		return object.getDataEntityType().getProperties().get(name) != null;
	}

	/**
	 * Follows the segments from index from. A missing DynamicObject property, or a value that is
	 * neither a DynamicObject nor a Map, gives null; a null value part-way also ends with null.
	 */
	private static Object navigate(Object start, String[] props, int from) {
		Object current = start;
		for (int i = from; i < props.length && current != null; i++) {
			if (current instanceof DynamicObject && hasProperty((DynamicObject) current, props[i])) {
				current = ((DynamicObject) current).get(props[i]);
			} else if (current instanceof Map) {
				current = ((Map<?, ?>) current).get(props[i]);
			} else {
				return null;
			}
		}
		return current;
	}

	private static Object format(Object value, String lang, boolean userFormat) {
		if (value instanceof ILocaleString) {
			ILocaleString text = (ILocaleString) value;
			// A language with no text falls back to the locale value.
			return lang != null && text.get(lang) != null ? text.get(lang) : text.getLocaleValue();
		} else if (value instanceof Date) {
			// Dates are always formatted as yyyy-MM-dd.
			return formatSubDate(value);
		} else if (value instanceof BigDecimal && userFormat) {
			// Only with userFormat, e.g. 1234.5 becomes "1,234.50"; otherwise the BigDecimal is
			// returned unchanged.
			return numberOrCurrencyFormat(value, FormatTypes.Currency, null, 2);
		} else if (value instanceof DynamicObject) {
			DynamicObject object = (DynamicObject) value;
			if (hasProperty(object, "name")) {
				// Recursion, so a multilingual name is also resolved to one language; an object
				// without a name gives its primary key.
				return format(object.get("name"), lang, userFormat);
			}
			return object.getPkValue();
		}
		return value;
	}

	/**
	 * 变量域上的变量（忽略字段前缀）
	 */
	public static Object getVariableValue(VariableScope scope, String name) {
		String key = removeFieldPrefix(name);
		if (key.startsWith(PROC + ".")) {
			key = key.substring(PROC.length() + 1);
		}
		// An exact-name match is tried first, then a case-insensitive lookup.
		Object value = scope.hasVariable(key) ? scope.getVariable(key) : scope.getVariableIgnoreCase(key);
		if (value == null && scope instanceof EventModelVariableScope) {
			// Business-event scopes may hold the value only in their JSON, so that is read when no
			// variable is found.
			value = getJsonValue((EventModelVariableScope) scope, key);
		}
		// 上一处理人是宏，没有同名变量时由宏解析计算
		if (value == null && LAST_ASSIGNEE.equals(key) && scope instanceof ExecutionEntity) {
			value = new LastAssigneeMacroParserImpl(key).parseMacro((ExecutionEntity) scope);
		}
		return value;
	}

	/**
	 * 业务事件变量域上 JSON 的值：按字段路径逐级取属性，对象与数组转为 Map 与 List，没有时为 null
	 */
	public static Object getJsonValue(EventModelVariableScope scope, String path) {
		JsonNode node = scope.getJsonNode();
		for (String prop : getPropsFromField(path)) {
			// A missing field makes every later step null, so the result is null.
			node = node == null ? null : node.get(prop);
		}
		// A JSON null also gives null; objects and arrays are converted to Java maps and lists.
		return node == null || node.isNull() ? null : JSON_MAPPER.convertValue(node, Object.class);
	}

	/**
	 * 单据字段值：基础资料字段取编号，多选基础资料取编号列表
	 */
	public static Object getFieldValue(String entityNumber, String businessKey, String field) {
		String path = removeFieldPrefix(field);
		// Selects only the requested field for the bill whose id equals the converted business
		// key.
		DynamicObject row = QueryServiceHelper.queryOne(entityNumber, path, new QFilter[] { new QFilter("id", "=", toPk(businessKey)) });
		if (row == null) {
			return null;
		}
		String key = path.replace('.', '_');
		// A dotted path may come back as an underscore-named column, e.g. "org.number" as
		// "org_number", so that name is tried first.
		Object value = row.getDataEntityType().getProperties().get(key) != null ? row.get(key) : row.get(path);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		} else if (value instanceof DynamicObjectCollection) {
			return getObjIdsForMulbaseDataProp((DynamicObjectCollection) value);
		}
		return value;
	}

	/**
	 * 单据分录字段的各行值
	 */
	public static DynamicObjectCollection getEntryFieldValue(String entityNumber, String fields, String businessKey) {
		return QueryServiceHelper.query(entityNumber, fields, new QFilter[] { new QFilter("id", "=", toPk(businessKey)) });
	}

	/**
	 * A numeric key becomes a Long so that it matches numeric ids, e.g. "1001" becomes 1001L; any
	 * other text is used as is.
	 */
	private static Object toPk(String businessKey) {
		try {
			return Long.valueOf(businessKey);
		} catch (NumberFormatException e) {
			return businessKey;
		}
	}

	/**
	 * 当前命令正在解析的单据就是这张单据
	 */
	public static boolean fromContext(String entityNumber, String businessKey, CommandContext commandContext) {
		if (commandContext == null || commandContext.getParsedBusinessObject() == null) {
			return false;
		}
		DynamicObject bill = commandContext.getParsedBusinessObject();
		// Both the entity name and the primary key's string form must match.
		return bill.getDataEntityType().getName().equals(entityNumber) && String.valueOf(bill.getPkValue()).equals(businessKey);
	}

	/**
	 * 显示格式中的关键字（{...} 中的内容，如 {name}|{position} 中的 name、position）
	 */
	public static List<String> getKeywords(String content) {
		List<String> keys = new ArrayList<>();
		if (content != null) {
			Matcher matcher = DISPLAY_KEYWORD.matcher(content);
			while (matcher.find()) {
				keys.add(matcher.group(1));
			}
		}
		return keys;
	}

	public static String[] getPropsFromField(String field) {
		// field must be non-null; e.g. "org.name" gives ["org","name"].
		return field.trim().split("\\.");
	}

	public static String removeFieldPrefix(String field) {
		String value = field == null ? "" : field.trim();
		for (String prefix : FIELD_PREFIXES) {
			if (value.startsWith(prefix)) {
				return value.substring(prefix.length());
			}
		}
		return value;
	}

	/**
	 * 去掉表达式中的日期格式部分（${字段|格式} 变为 ${字段}）
	 */
	public static String removeDateFormatExprVal(String expression) {
		if (expression == null) {
			return null;
		}
		Matcher matcher = KEYWORD.matcher(expression);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String inner = DATE_FORMAT.matcher(matcher.group(1)).replaceAll("");
			// Every match is written back with a "${" prefix, so "{model.d|yyyy}" becomes
			// "${model.d}".
			matcher.appendReplacement(result, Matcher.quoteReplacement("${" + inner + "}"));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * 分录字段路径的末级属性是否为多选基础资料
	 */
	public static boolean isMulBasedataPropForEntry(String entityNumber, String[] props) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		if (type == null || props.length == 0) {
			return false;
		}
		IDataEntityProperty property = type.findProperty(props[props.length - 1]);
		// Only the last segment is checked, by matching the property's class simple name.
		return property != null && property.getClass().getSimpleName().contains("MulBasedata");
	}

	/**
	 * 多选基础资料各行引用的基础资料编号
	 */
	public static List<Long> getObjIdsForMulbaseDataProp(DynamicObjectCollection collection) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : collection) {
			// Each row's id is taken from the first of these that exists: the referenced
			// fbasedataid object's id, the fbasedataid_id column, or the row's own id. Rows with
			// none of them are skipped.
			Object ref = row.getDataEntityType().getProperties().get("fbasedataid") != null ? row.get("fbasedataid") : null;
			if (ref instanceof DynamicObject) {
				ids.add(((DynamicObject) ref).getLong("id"));
			} else if (row.getDataEntityType().getProperties().get("fbasedataid_id") != null) {
				ids.add(row.getLong("fbasedataid_id"));
			} else if (row.getDataEntityType().getProperties().get("id") != null) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}

	public static String formatSubDate(Object value) {
		// A new formatter is created per call, so no SimpleDateFormat instance is shared between
		// threads. Values that are not dates are turned into text with String.valueOf.
		return value instanceof Date ? new SimpleDateFormat(DATE_PATTERN).format((Date) value) : String.valueOf(value);
	}

	/**
	 * 弹性域（辅助属性）的值：以值对象的名称或编号显示
	 */
	public static String getFlexFieldValue(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject object = (DynamicObject) value;
			// A name that is a locale string shows its locale value; an object without a name
			// shows its primary key.
			Object name = object.getDataEntityType().getProperties().get("name") != null ? object.get("name") : object.getPkValue();
			return String.valueOf(name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : name);
		}
		// null gives "", and any other non-object value is turned into text with String.valueOf.
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * 数值按精度格式化；金额带千分位
	 */
	public static String numberOrCurrencyFormat(Object value, FormatTypes type, String currencySign, int precision) {
		if (value == null) {
			return "";
		}
		// Values that are not BigDecimal are parsed from their text, so non-numeric text throws
		// NumberFormatException.
		BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
		// For example, Currency with precision 2 gives "#,##0.00", and Number with precision 0
		// gives "0".
		StringBuilder pattern = new StringBuilder(type == FormatTypes.Currency ? "#,##0" : "0");
		if (precision > 0) {
			pattern.append('.');
			for (int i = 0; i < precision; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat formatter = new DecimalFormat(pattern.toString());
		// Rounds half up, e.g. 2.345 at precision 2 gives "2.35".
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		String text = formatter.format(number);
		return currencySign == null ? text : currencySign + text;
	}

	/**
	 * 单据字段（含分录字段）的数值格式化：按字段精度，用户格式时按金额
	 */
	public static String numberOrCurrencyFormatIncludeEntryType(DynamicObject bill, String key, Object value, boolean userFormat) {
		if (userFormat) {
			return numberOrCurrencyFormat(value, FormatTypes.Currency, null, 2);
		}
		// Precision is the BigDecimal's own scale, with a negative scale clamped to 0. Other types
		// get precision 0, e.g. 3.7 is shown as "4".
		int scale = value instanceof BigDecimal ? ((BigDecimal) value).scale() : 0;
		return numberOrCurrencyFormat(value, FormatTypes.Number, null, Math.max(scale, 0));
	}

	/**
	 * 参与人的显示：按显示设置（如 ${name}(${position})）取人员字段，未设置时为姓名
	 */
	public static Object getParticipantDisplayValue(DynamicObject user, VariableScope scope, String lang, String displayInfo,
			String entityNumber, String businessKey, boolean isDisplaySetting) {
		if (!isDisplaySetting || WfUtils.isEmpty(displayInfo)) {
			return format(user.get("name"), lang, false);
		}
		// The user object takes the place of the bill, so ${name} and ${position} are read from
		// the user's fields.
		return replace(displayInfo, user, scope, lang, false);
	}
}
