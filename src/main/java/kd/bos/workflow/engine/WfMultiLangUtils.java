/*
 * Static helpers for the workflow engine that build, merge, format and read ILocaleString values,
 * which map language keys to text. There is also one builder for an SQL select expression and one
 * lookup of a user's language. Most methods loop over the languages returned by getSupportLangs
 * and fill a new LocaleString, so languages outside that set are left out of their results.
 * getValueFromLocalString is the shared fallback reader behind the merge and format methods.
 * subString changes its argument in place; the other methods either build new objects or return
 * one of their inputs.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.util.WfComMultiLangUtil;

/**
 * 工作流多语言转换
 * 
 */
public class WfMultiLangUtils {
	/**
	 * Key read by getCurrentLang as its second fallback and written by mergeCurLan2Entity next to
	 * the locale value.
	 */
	public static final String GLANG = "GLang";

	/**
	 * Only static members exist; the private constructor keeps the class from being instantiated.
	 */
	private WfMultiLangUtils() {

	}

	/**
	 * Returns a select-list expression named fieldNameAlias. For example, aliases "a" and "b",
	 * field "fname" and alias "name" give "CASE WHEN b.fname is null or b.fname in(' ','') THEN
	 * a.fname else b.fname end name" for a stored multi-language text property, and "b.fname name"
	 * otherwise.
	 */
	public static String getGeneralLangSQL(String entityNumber, String masterTableAlias, String multiLangTableAlias,
			String fieldName, String fieldNameAlias, String propertyName) {
		StringBuilder sql = new StringBuilder();
		String masterTableSQL = masterTableAlias + "." + fieldName;
		String multiLangTableSQL = multiLangTableAlias + "." + fieldName;
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

		DynamicProperty property = entityType.getProperty(propertyName);
		// A null property fails instanceof, so an unknown propertyName also takes the plain-column
		// branch.
		if (property instanceof MuliLangTextProp && !property.isDbIgnore()) {
			sql.append("CASE WHEN ").append(multiLangTableSQL).append(" is null or ").append(multiLangTableSQL)
					.append(" in(' ','') THEN ").append(masterTableSQL).append(" else ").append(multiLangTableSQL)
					.append(" end ").append(fieldNameAlias);
			return sql.toString();
		} else {
			return sql.append(multiLangTableSQL).append(" ").append(fieldNameAlias).toString();
		}
	}

	/**
	 * Resolves the language in this order: the user's language, then the system default, then
	 * en_US.
	 */
	public static String getUserDefaultLang(Long userId) {
		String lang = "";
		try {
			EnabledLang enabledLang = InteServiceHelper.getUserLang(userId);
			lang = enabledLang.getNumber();
			if (WfUtils.isEmpty(lang)) {
				// 用户为空，取系统默认
				lang = InteServiceHelper.getDefaultLangNumber();
			}

			if (WfUtils.isEmpty(lang)) {
				lang = Lang.en_US.toString();// 系统默认为空，取英文
			}
		} catch (Exception e) {
			lang = InteServiceHelper.getDefaultLangNumber();
		}

		return lang;
	}

	/**
	 * 合并2个String 的ILocaleString
	 * 
	 * @param str1
	 *            第一个要合并的
	 * @param str2
	 *            第二个要合并的
	 * @param delimiter
	 *            合并的符号
	 * @return 合并后的值
	 */
	public static ILocaleString jointILocaleString(ILocaleString str1, ILocaleString str2, String delimiter) {
		// Returns the other argument itself, not a copy, when one side is empty; if both are
		// empty, str2 is returned.
		if (WfUtils.isEmpty(str1))
			return str2;
		if (WfUtils.isEmpty(str2))
			return str1;

		ILocaleString newStr = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			String lan = lang.toString();

			// An empty entry for this language falls back to the whole object's toString value.
			// For example, {zh_CN:"A"} and {zh_CN:"B"} with "/" give zh_CN "A/B".
			String arg1 = WfUtils.isEmpty(str1.get(lan)) ? str1.toString() : str1.get(lan);
			String arg2 = WfUtils.isEmpty(str2.get(lan)) ? str2.toString() : str2.get(lan);

			newStr.setItem(lan, String.format("%s%s%s", arg1, delimiter, arg2));
		}
		return newStr;
	}

	/**
	 * 合并多语对象中所有values
	 * 
	 * @param formatLocalStringList
	 *            要合并值的多语对象集合
	 * @return
	 */
	public static ILocaleString getFormatMergeValue(List<ILocaleString> formatLocalStringList) {
		ILocaleString formatLocalString = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			StringBuilder userNameFormatLang = new StringBuilder();
			// Entries whose fallback value is empty add nothing, not even a comma. For example,
			// values "A", "" and "B" join to "A,B".
			for (ILocaleString format : formatLocalStringList) {
				if (WfUtils.isNotEmpty(format.get(lang.toString()))) {
					userNameFormatLang.append(format.get(lang.toString())).append(',');
				} else {
					String defaultString = getValueFromLocalString(format, lang.toString());
					defaultString = WfUtils.isNotEmpty(defaultString) ? defaultString + "," : "";
					userNameFormatLang.append(defaultString);
				}
			}
			String userNameFormatLangStr = userNameFormatLang.toString();
			if (WfUtils.isNotEmpty(userNameFormatLangStr)) {
				// Every piece that was appended ends with a comma, so dropping the last character
				// removes only the trailing one. An empty list leaves "" for each language.
				userNameFormatLangStr = userNameFormatLang.substring(0, userNameFormatLang.length() - 1);
			}
			formatLocalString.setItem(lang.toString(), userNameFormatLangStr);
		}
		return formatLocalString;
	}

	/**
	 * 合并多语对象中所有values，中文环境用“，”分隔
	 * 
	 * @param formatLocalStringList
	 *            要合并值的多语对象集合
	 * @return
	 */
	public static ILocaleString getFormatMergeValueSpecial(List<ILocaleString> formatLocalStringList) {
		ILocaleString formatLocalString = new LocaleString();
		String lan = "";
		boolean isChinese = false;
		char delimiter;
		for (Lang lang : WfUtils.getSupportLangs()) {
			lan = lang.toString();
			isChinese = "zh_CN".equals(lan);
			// zh_CN uses the full-width comma. Both delimiters are a single char, so the trim
			// below still removes exactly one.
			delimiter = isChinese ? '，' : ',';
			StringBuilder userNameFormatLang = new StringBuilder();
			for (ILocaleString format : formatLocalStringList) {
				if (WfUtils.isNotEmpty(format.get(lan))) {
					userNameFormatLang.append(format.get(lan)).append(delimiter);
				} else {
					String defaultString = getValueFromLocalString(format, lan);
					defaultString = WfUtils.isNotEmpty(defaultString) ? defaultString + delimiter : "";
					userNameFormatLang.append(defaultString);
				}
			}
			String userNameFormatLangStr = userNameFormatLang.toString();
			if (WfUtils.isNotEmpty(userNameFormatLangStr)) {
				userNameFormatLangStr = userNameFormatLang.substring(0, userNameFormatLang.length() - 1);
			}
			formatLocalString.setItem(lan, userNameFormatLangStr);
		}
		return formatLocalString;
	}

	/**
	 * 替换ILocaleString
	 * 
	 * @param str1
	 *            格式占位符ILocaleString
	 * @param str2
	 *            参数替换ILocaleString
	 * @return 替换后的值
	 */
	public static ILocaleString replaceILocaleString(ILocaleString str1, ILocaleString... str2) {
		ILocaleString newStr = new LocaleString();
		if (WfUtils.isEmpty(str1)) {
			return newStr;
		}

		// 合并的参数为空不进行替换
		if (str2 == null || str2.length == 0) {
			// The pattern object itself is returned, not a copy.
			return str1;
		}

		// Walks str1's own language keys rather than the supported languages, and patterns that
		// are blank are left out of the result.
		for (Map.Entry<String, String> entry : str1.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (StringUtils.isNotBlank(value)) {
				List<Object> itemValues = new ArrayList<>(str1.size());
				// Each argument always fills one slot, with "" when it is empty or blank in this
				// language, so %s positions stay aligned. For example, "%s approved %s" with
				// {en_US:"Tom"} and null gives "Tom approved ".
				for (int i = 0; i < str2.length; i++) {
					if (WfUtils.isNotEmpty(str2[i]) && StringUtils.isNotBlank(str2[i].getItem(key))) {
						itemValues.add(str2[i].getItem(key));
					} else {
						itemValues.add("");
					}
				}
				newStr.setItem(key, String.format(value, itemValues.toArray()));
			}
		}
		return newStr;
	}

	/**
	 * 将ILocaleString对象转换为LocaleString对象
	 * 
	 * @param obj
	 * @return
	 */
	public static LocaleString changeILocaleStringToLocaleString(ILocaleString obj) {
		LocaleString ls = new LocaleString();
		// An empty input per WfUtils yields an empty LocaleString; otherwise every entry is copied
		// as-is.
		if (WfUtils.isNotEmpty(obj)) {
			for (Map.Entry<String, String> entry : obj.entrySet()) {
				ls.put(entry.getKey(), entry.getValue());
			}
		}
		return ls;
	}

	/**
	 * 合并2个String 的ILocaleString,并加上自定义前后符号
	 * 
	 * @param str1
	 *            第一个要合并的
	 * @param str2
	 *            第二个要合并的
	 * @param delimiter
	 *            分隔符
	 * @param startSign
	 *            开始前置符号
	 * @param endSign
	 *            结尾后置符号
	 * @return 合并后的值
	 */
	public static ILocaleString jointILocaleString(ILocaleString str1, ILocaleString str2, String delimiter,
			String startSign, String endSign) {
		if (WfUtils.isEmpty(str1))
			return str2;
		if (WfUtils.isEmpty(str2))
			return str1;
		// Empty signs become "" so they are not formatted as "null". For example, "[", "]" and ";"
		// with "A" and "B" give "[A;B]".
		if (WfUtils.isEmpty(startSign)) {
			startSign = "";
		}
		if (WfUtils.isEmpty(endSign)) {
			endSign = "";
		}
		ILocaleString newStr = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			String lan = lang.toString();

			String arg1 = WfUtils.isEmpty(str1.get(lan)) ? str1.toString() : str1.get(lan);
			String arg2 = WfUtils.isEmpty(str2.get(lan)) ? str2.toString() : str2.get(lan);

			newStr.setItem(lan, String.format("%s%s%s%s%s", startSign, arg1, delimiter, arg2, endSign));
		}
		return newStr;
	}

	/**
	 * 截取多语言字符串
	 * 
	 * @param str
	 *            要截取的字符串
	 * @param start
	 *            起始索引
	 * @param end
	 *            结束索引
	 * @return
	 */
	public static ILocaleString subString(ILocaleString str, int start, int end) {
		if (str != null) {
			// Replaces each value under its existing key, so the caller's object is changed, and
			// the same instance is returned.
			str.forEach((lang, value) -> {
				String s = str.put(lang, StringUtils.substring(value, start, end));
			});
		}
		return str;
	}

	/**
	 * 合并集中所有值
	 * 
	 * @param currentAssigenList
	 * @return
	 */
	public static ILocaleString jointCollectionLocaleString(Collection<ILocaleString> currentAssigenList,
			String delimiter) {
		ILocaleString currentAssigen = new LocaleString();
		if (currentAssigenList == null || currentAssigenList.isEmpty())
			return currentAssigen;

		for (ILocaleString t : currentAssigenList) {
			// While the accumulator is still empty, an element is copied per language instead of
			// joined. This means leading empty elements add no delimiter. Later elements go
			// through jointILocaleString, which builds a new object each time.
			if (WfUtils.isEmpty(currentAssigen)) {
				String lan;
				for (Lang lang : getSupportLangs()) {
					lan = lang.toString();
					currentAssigen.setItem(lan, t.get(lan));
				}
			} else {
				currentAssigen = jointILocaleString(currentAssigen, t, delimiter);
			}
		}
		return currentAssigen;
	}

	@Deprecated
	public static ILocaleString getPromptWordLocaleString(String srcTran, String resId, String projectNum) {
		ILocaleString result = new LocaleString();
		// Keys this result by lang.name(), and a new PromptWordCacheNew is created for each
		// language.
		for (Lang lang : getSupportLangs()) {
			String langName = lang.name();
			result.put(langName, getPromptWord(srcTran, resId, langName, projectNum));
		}
		return result;
	}

	@Deprecated
	public static String getPromptWord(String srcTran, String resId, String language, String projectNum) {
		PromptWordCacheNew promptWordCacheNew = new PromptWordCacheNew();
		return promptWordCacheNew.getPromptWord(srcTran, resId, language, projectNum);
	}

	/**
	 * 获取全部的支持的多语言
	 * @return
	 */
	public static Lang[] getSupportLangs() {
		// Supplies the language set used by every per-language loop in this class.
		return WfComMultiLangUtil.getSupportLangs();
	}

	/**
	 * 获取ILocaleString 中某个语言对应的值
	 * @param value
	 * @param language
	 * @return
	 */
	public static String getValueFromLocalString(ILocaleString value, String language) {
		if (WfUtils.isEmpty(value)) {
			return "";
		}

		// The order is: the requested language, then the toString value, then the system default
		// language, then the zh_CN value.
		String localeValue = value.get(language);
		if (WfUtils.isNotEmpty(localeValue)) {
			return localeValue;
		}

		String glValue = value.toString();
		if (WfUtils.isNotEmpty(glValue)) {
			return glValue;
		}

		String defaultLang = InteServiceHelper.getDefaultLangNumber();
		String defaultValue = value.get(defaultLang);
		if (WfUtils.isNotEmpty(defaultValue)) {
			return defaultValue;
		}

		return value.getLocaleValue_zh_CN();
	}

	/**
	 * Wraps the plain text in a new LocaleString.
	 */
	public static ILocaleString getMultiLangValue(String value) {
		return new LocaleString(value);
	}

	public static ILocaleString getMultiLangValue(ILocaleString... strs) {
		ILocaleString result = new LocaleString();
		// strs[0] is the pattern and the rest are its arguments, each read in the same language
		// through getValueFromLocalString. For example, [{en_US:"%s left"}, {en_US:"Ann"}] gives
		// en_US "Ann left".
		int length = strs.length;
		// With no arguments at all, an empty result is returned.
		if (length < 1) {
			return result;
		}

		for (Lang lang : getSupportLangs()) {
			String key = lang.name();
			Object[] args = new Object[length - 1];
			for (int i = 1; i < length; i++) {
				args[i - 1] = getValueFromLocalString(strs[i], key);
			}
			// String.format throws if the pattern has more specifiers than there are arguments.
			result.put(key, String.format(getValueFromLocalString(strs[0], key), args));
		}
		return result;
	}

	/**
	 * Formats the pattern per language with the arguments; an ILocaleString argument gives its
	 * value in that language, any other its text.
	 */
	public static ILocaleString getMultiLangValue(ILocaleString format, Object[] args) {
		ILocaleString result = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			String key = lang.name();
			// A null args array is treated as no arguments.
			Object[] values = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = args[i] instanceof ILocaleString ? getValueFromLocalString((ILocaleString) args[i], key)
						: args[i];
			}
			result.put(key, String.format(getValueFromLocalString(format, key), values));
		}
		return result;
	}

	/**
	 * Copies the keys as given; values go through String.valueOf, so a null value becomes "null".
	 */
	public static ILocaleString getMultiLangValue(Map<String, ?> map) {
		ILocaleString result = new LocaleString();
		if (WfUtils.isEmptyForMap(map)) {
			return result;
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			result.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return result;
	}

	/**
	 * 角色分配多语处理
	 * 
	 * @param bizApplier
	 *            申请人多语
	 * @param entityName
	 *            单据名称多语
	 * @return
	 */
	public static ILocaleString getMultiLangValueCaption(ILocaleString bizApplier, ILocaleString entityName) {
		ILocaleString result = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			String key = lang.name();
			String name = getValueFromLocalString(entityName, key);
			String applier = getValueFromLocalString(bizApplier, key);
			// With an applier, the localized two-slot pattern puts the applier first and the
			// document name second; without one, the result is just the name.
			if (WfUtils.isNotEmpty(applier)) {
				result.put(key, String.format(ResManager.loadKDString("%1$s发起的%2$s", "WfMultiLangUtils_3", "bos-wf-engine"),
						applier, name));
			} else {
				result.put(key, name);
			}
		}
		return result;
	}

	/**
	 * 获取消息内容多语
	 * 
	 * @param content
	 *            业务信息部分
	 * @param tips
	 *            转办信息部分
	 * @param url
	 *            如果有任务，加上任务链接
	 * @return
	 */
	public static ILocaleString getMessageContentMultiLangValue(ILocaleString content, ILocaleString tips, String url) {
		ILocaleString result = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			String key = lang.name();
			// Reads the raw entries with no fallback, unlike getValueFromLocalString. content and
			// tips are dereferenced, so they must not be null.
			result.put(key, content.get(key) + tips.get(key) + url);
		}
		return result;
	}

	/**
	 * 获取多语API
	 * 
	 * @param description
	 *            多语占位符
	 * @param resourceID
	 *            多语ID
	 * @param systemType
	 *            系统
	 * @param args
	 *            参数
	 * @return ILocaleString
	 */
	public static LocaleString getLocaleString(String description, String resourceID, String systemType,
			Object... args) {
		LocaleString localeString = new LocaleString();
		Lang[] enableLangList = getSupportLangs();
		// Each supported language asks PromptWordCacheNew for the formatted text, keyed by
		// lang.toString().
		for (Lang lang : enableLangList) {
			localeString.setItem(lang.toString(),
					PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args));
		}
		return localeString;
	}

	public static String getCurrentLang(ILocaleString description, String lang) {
		String desc = "";
		// A blank lang skips the lookups by key and goes straight to toString. Otherwise the order
		// is the requested language, then GLANG, then toString.
		if (WfUtils.isNotEmpty(lang)) {
			desc = description.get(lang);
			if (WfUtils.isEmpty(desc)) {
				desc = description.get(GLANG);
			}
		}
		if (WfUtils.isEmpty(desc)) {
			desc = description.toString();
		}
		return desc;
	}

	public static void mergeCurLan2Entity(DynamicObject obj, String key, String val) {
		ILocaleString localeString = obj.getLocaleString(key);
		if (WfUtils.isNullObject(localeString)) {
			localeString = new LocaleString();
		}
		// Writes val both under GLANG and through setLocaleValue.
		localeString.setItem(GLANG, val);
		localeString.setLocaleValue(val);

		// Setting the value back is needed so a newly created LocaleString gets attached to the
		// object.
		obj.set(key, localeString);
	}
}
