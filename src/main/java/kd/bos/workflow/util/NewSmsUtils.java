/*
 * Builds per-language SMS text from template JSON and writes it into a MessageInfo, and reads and
 * updates template rows in the workflow common table. The two wrap methods parse template numbers,
 * variables and content as JSON objects keyed by language. They evaluate each variable's value
 * expression and store the results on the MessageInfo, then pass content and evaluated variables
 * to parseSmsTplContent, which fills ${name} placeholders through assembleMessageContent.
 * parseContentByNumber instead takes its content from the desc of table rows found by
 * getContentByNumber. Every member is static and none holds mutable state.
 */
package kd.bos.workflow.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class NewSmsUtils {
	
	private static final Log logger = LogFactory.getLog(NewSmsUtils.class);
	
	private static final String MSG_SMSTPL = "msg_smstpl";
	/**
	 * JSON keys read from each variable object in assembleMessageContent; the wrap methods write
	 * the value key as the same literal string.
	 */
	private static final String SMSTPLVARIABLENAME = "smstplvariablename";//短信模版变量名称
    private static final String SMSTPLVARIABLEVALUE = "smstplvariablevalue";
    /**
     * 将短信模版变量拼接到短信模版内容中
     * @param smsTplContent
     * @param smsTplVariable
     * @return
     */
    public static ILocaleString parseSmsTplContent(ILocaleString smsTplContent, ILocaleString smsTplVariable) {
    	// Returns an empty LocaleString rather than null, so callers such as the wrap methods can
    	// test emptiness with no null check.
    	if(smsTplContent == null || smsTplVariable == null){
    		return new LocaleString();
    	}
    	ILocaleString parsedSmsTplContent = new LocaleString();
    	// Iterates the languages of the variables, not of the content. A language that has content
    	// but no variables is dropped. For example, content {zh_CN, en_US} with variables only for
    	// zh_CN yields only zh_CN.
    	Set<Entry<String, String>> entrys = smsTplVariable.entrySet();
    	Iterator<Entry<String, String>> it = entrys.iterator();
    	while(it.hasNext()){
    		Entry<String, String> next = it.next();
			String lang = next.getKey();
			String variables = next.getValue();
			String msgContent = smsTplContent.getItem(lang);
			if(StringUtils.isEmpty(variables) || StringUtils.isEmpty(msgContent)){
				continue;
			}
			
			String assembleContent = assembleMessageContent(msgContent, variables);
			parsedSmsTplContent.setItem(lang, assembleContent);
		}
		 return parsedSmsTplContent;
    }

	/**
	 * 根据短信模版编码取得模版内容，并拼接短信模版变量
	* @param smsTplNumber
	 * @param smsTplVariable
	  * @return
	   */
    public static ILocaleString parseContentByNumber(ILocaleString smsTplNumber, ILocaleString smsTplVariable) {
    	ILocaleString messageContent = new LocaleString();
		if (smsTplNumber == null) {
			return messageContent;
		}
		// All numbers are gathered first so that a single query serves every language.
		List<String> numbers = new ArrayList<>(smsTplNumber.size());
		Set<Entry<String, String>> numberEntry = smsTplNumber.entrySet();
		Iterator<Entry<String, String>> it1 = numberEntry.iterator();
		while (it1.hasNext()) {
			numbers.add(it1.next().getValue());
		}
		Map<String, String> mapContentWithNumber = getContentByNumber(numbers);
		Iterator<Entry<String, String>> it = numberEntry.iterator();
		while (it.hasNext()){
			Entry<String, String> next = it.next();
			String lang = next.getKey();
			String tplNumber = next.getValue();

			// If no row has this number, content is null. assembleMessageContent returns it
			// unchanged, so null is stored for that language.
			String content = mapContentWithNumber.get(tplNumber);

			// smsTplVariable is dereferenced without a null check, so it must be non-null whenever
			// smsTplNumber is.
			String variable = smsTplVariable.getItem(lang);
			if (StringUtils.isEmpty(variable)) {
				messageContent.put(lang, content);
				continue;
			}
			String assembleContent = assembleMessageContent(content, variable);
			messageContent.put(lang, assembleContent);
		}
		return messageContent;
	}

    /**
     * Treats smsTplVariable as a JSON array of objects holding a name and a value, and replaces
     * every ${name} in content with its value. For example, "Code ${c}, again ${c}" with
     * [{"smstplvariablename":"c","smstplvariablevalue":"42"}] becomes "Code 42, again 42". A
     * string that is not recognised as an array leaves content unchanged.
     */
    private static String assembleMessageContent(String content,String smsTplVariable){
    	if(StringUtils.isEmpty(content) || StringUtils.isEmpty(smsTplVariable)){
    		return content;
    	}
    	if(WfUtils.isJSONArray(smsTplVariable)){
    		JSONArray variableArray = JSON.parseArray(smsTplVariable);
    		if(ObjectUtils.isEmpty(variableArray)){
    			return content;
    		}
			for(int i=0; i<variableArray.size(); i++) {
				JSONObject variable = variableArray.getJSONObject(i);
				// Null or empty elements are skipped, and the later variables are still applied.
				if(ObjectUtils.isEmpty(variable)){
					continue;
				}
    			String smsTplVariableName = variable.getString(SMSTPLVARIABLENAME);
    			String smsTplVariableValue = variable.getString(SMSTPLVARIABLEVALUE);
				try {
					// The name and the value are both used literally.
					// Any exception, such as a null value, skips only that variable.
					content = content.replace("${"+smsTplVariableName+"}",smsTplVariableValue);
				} catch (Exception e1) {
					
				}
			}
    	}
    	return content;
		
    }
    
    /**
     * 将json字符串转换成多语言结构
     * @param jsonStr
     * @return
     */
    public static ILocaleString parseJSONObjectToLocaleString(String jsonStr){
    	// Keeps every key of the JSON object, but a non-string value becomes "". For example,
    	// {"zh_CN":"a","en_US":5} gives en_US "". Empty input or input that is not an object gives
    	// an empty LocaleString.
    	ILocaleString localeString = new LocaleString();
		if(StringUtils.isEmpty(jsonStr)){
			return localeString;
		}
		if(WfUtils.isJSONObject(jsonStr)){
			JSONObject jsonObject = JSON.parseObject(jsonStr);
			if(!ObjectUtils.isEmpty(jsonObject)){
				Iterator<Entry<String, Object>> it = jsonObject.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, Object> entry = it.next();
					String value = ((entry.getValue() instanceof String) ? (String)entry.getValue() : "");
					localeString.put(entry.getKey(), value);
				}
			}
		}
		return localeString;
    }

	/**
	 * 适配多语言格式短信模版信息
	 * @param smsTplNumber
	 * @param smsTplVariable
	 * @param smsTplContent
	 * @param businessKey
	 * @param entityNumber
	 * @param messageInfo
	 */
    public static void wrapNewSmsMessageInfoMutil(String smsTplNumber, String smsTplVariable, String smsTplContent, String businessKey,String entityNumber, BusinessModelVariableScope bvs, MessageInfo messageInfo){

		// The template number is set on the MessageInfo only when at least one language is
		// present. Otherwise the MessageInfo keeps whatever value it already had.
		ILocaleString smsTplNumberLocale = parseJSONObjectToLocaleString(smsTplNumber);
    	ILocaleString smsTplVariableLocale = new LocaleString();

    	//短信模版number
		if(WfUtils.isNotEmpty(smsTplNumberLocale)) {
			messageInfo.setSmsTplNumber(smsTplNumberLocale);
		}
		//短信模版变量
    	if(StringUtils.isNotEmpty(smsTplVariable)){

    		// smsTplVariable is expected as an object that maps each language to an array of
    		// variables. Input that is not an object produces no variables, and the content is
    		// then left without placeholders filled.
    		if(WfUtils.isJSONObject(smsTplVariable)){
    			JSONObject smsTplVariableObj = JSON.parseObject(smsTplVariable);
    			Iterator<Entry<String, Object>> it = smsTplVariableObj.entrySet().iterator();
    			while(it.hasNext()){
    				Entry<String, Object> next = it.next();
    				Object value = next.getValue();
    				// A language with an empty value gets no entry in smsTplVariableLocale, so
    				// parseSmsTplContent also omits its content.
    				if(ObjectUtils.isEmpty(value)){
						continue;
					}
    				// String.valueOf lets the language value be either a nested JSON array or a
    				// string that holds one.
    				JSONArray variableArray = JSON.parseArray(String.valueOf(value));
    				if(ObjectUtils.isEmpty(variableArray)){
    					continue;
    				}
    				for(int i=0; i<variableArray.size(); i++){
    					JSONObject variable = variableArray.getJSONObject(i);
						if(ObjectUtils.isEmpty(variable)){
							continue;
						}
						// Replaces the value expression with its result, computed from the
						// business key, entity number, scope and current language. The
						// substitution that follows therefore inserts computed values, not raw
						// expressions.
						variable.put("smstplvariablevalue", ExpressionCalculatorUtil.contentParser(variable.getString("smstplvariablevalue"), businessKey, entityNumber, bvs, next.getKey(), false));
						variableArray.set(i, variable);
					}
                    // Stored as serialized JSON, which assembleMessageContent parses again later.
                    smsTplVariableLocale.setItem(next.getKey(), variableArray.toJSONString());
    			}
    			
    		}
    		
    		
    	}
		if(WfUtils.isNotEmpty(smsTplVariableLocale)){
			messageInfo.setSmsTplVariable(smsTplVariableLocale);
		}

        //短信内容
		ILocaleString smsTplContentLocale = parseJSONObjectToLocaleString(smsTplContent);
        // Runs only after the variables are evaluated. Running it earlier would put unevaluated
        // expressions into the message text.
        ILocaleString parseSmsTplContent = parseSmsTplContent(smsTplContentLocale, smsTplVariableLocale);
        if(WfUtils.isNotEmpty(parseSmsTplContent)) {
            messageInfo.setMessageContent(parseSmsTplContent);
        }

    }


	public static void wrapNewSmsMessageInfoMutil(String smsTplNumber, String smsTplVariable, String smsTplContent, VariableScope vs, MessageInfo messageInfo){

		// Same flow as the overload above, but the value expressions are evaluated against a
		// VariableScope. The current language is exposed to them through the transient variable
		// "lang".
		ILocaleString smsTplNumberLocale = parseJSONObjectToLocaleString(smsTplNumber);
		ILocaleString smsTplVariableLocale = new LocaleString();

		//短信模版number
		if(WfUtils.isNotEmpty(smsTplNumberLocale)) {
			messageInfo.setSmsTplNumber(smsTplNumberLocale);
		}
		//短信模版变量
		if(StringUtils.isNotEmpty(smsTplVariable)){

			if(WfUtils.isJSONObject(smsTplVariable)){
				JSONObject smsTplVariableObj = JSON.parseObject(smsTplVariable);
				Iterator<Entry<String, Object>> it = smsTplVariableObj.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, Object> next = it.next();
					// Set before the emptiness checks, so the scope always reflects the language
					// being processed while its expressions are evaluated.
					vs.setTransientVariable("lang", next.getKey());
					Object value = next.getValue();
					if(ObjectUtils.isEmpty(value)){
						continue;
					}
					JSONArray variableArray = JSON.parseArray(String.valueOf(value));
					if(ObjectUtils.isEmpty(variableArray)){
						continue;
					}
					for(int i=0; i<variableArray.size(); i++){
						JSONObject variable = variableArray.getJSONObject(i);
						if(ObjectUtils.isEmpty(variable)){
							continue;
						}
						variable.put("smstplvariablevalue", ExpressionCalculatorUtil.contentParser(variable.getString("smstplvariablevalue"),null, vs, false));
						variableArray.set(i, variable);
					}
					smsTplVariableLocale.setItem(next.getKey(), variableArray.toJSONString());
				}

			}


		}
		// Removed once the loop ends, so "lang" does not stay in the scope after this method.
		vs.removeTransientVariable("lang");
		if(WfUtils.isNotEmpty(smsTplVariableLocale)){
			messageInfo.setSmsTplVariable(smsTplVariableLocale);
		}

		//短信内容
		ILocaleString smsTplContentLocale = parseJSONObjectToLocaleString(smsTplContent);
		ILocaleString parseSmsTplContent = parseSmsTplContent(smsTplContentLocale, smsTplVariableLocale);
		if(WfUtils.isNotEmpty(parseSmsTplContent)) {
			messageInfo.setMessageContent(parseSmsTplContent);
		}

	}

    /**
     * 清空短信模版映射中每一项的smstpldesc字段
     * @param smsTplMapping
     * @return
     */
    public static String truncateMapping(String smsTplMapping) {
        // Blanks the smstpldesc of each mapping object while keeping the key. For example,
        // [{"smstpldesc":"x","a":1}] becomes [{"smstpldesc":"","a":1}]. Empty input or input that
        // is not an array returns "".
        String result = "";
        if(StringUtils.isEmpty(smsTplMapping)){
            return result;
        }
        if(WfUtils.isJSONArray(smsTplMapping)){
        	JSONArray mappingList = JSON.parseArray(smsTplMapping);
        	if(mappingList == null){
        		return result;
        	}
        	for(int i=0; i<mappingList.size(); i++){
        		JSONObject obj = mappingList.getJSONObject(i);
        		if(obj != null){
        			obj.put("smstpldesc", "");
        			mappingList.set(i, obj);
        		}
        	}
        	return mappingList.toJSONString();
        }
        
        return result;
    }

	/**
	 * 根据短信模版number和短信通道名称计算得出短信模版编码
	 * @param number
	 * @param smsProviderName
	 * @return
	 */
    public static String calcSmsTplCode(String number, String smsProviderName){
    	// Reads the row by number and expects a JSON array whose first element has a "mapping"
    	// array of {smsprovider, smstplcode} objects. The code of the first provider whose name
    	// matches exactly is returned, and "" is returned when none matches.
    	if(StringUtils.isEmpty(smsProviderName)){
    		return "";
		}
    	String data = getDataByNumber(number);
    	if(StringUtils.isEmpty(data)){
    		return "";
		}
    	try {
    		JSONArray jsonArray = JSON.parseArray(data);
    		if(jsonArray == null){
    			return "";
    		}
			// On an empty array this throws; the catch below turns that into "".
			JSONObject mappingObj = jsonArray.getJSONObject(0);
			if(mappingObj == null){
				return "";
			}
			String mapping = mappingObj.getString("mapping");
			JSONArray mappingArray = JSON.parseArray(mapping);
			if(mappingArray == null){
				return "";
			}
			for(int i=0; i<mappingArray.size(); i++){
				JSONObject mobj = mappingArray.getJSONObject(i);
				if(mobj == null){
					continue;
				}
				if(StringUtils.equals(mobj.getString("smsprovider"), smsProviderName)){
					return mobj.getString("smstplcode");
				}
			}
		} catch (Exception e) {
			return "";
		}
    	return "";
	}

	public static String getData(Object id) {
		// Returns fdata of the first row, or null when no row matches. Without ORDER BY, which row
		// is first among several is unspecified.
		String selectSql = "select fdata from t_wf_comtable where fid = ?";
		// try-with-resources closes the DataSet even when the conversion throws.
		try(DataSet ds = DB.queryDataSet("ShortMessageTemplatePlugin.getDat", DBRoute.workflow, selectSql, new Object[]{id})) {
			DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(ds);
			if(collection.isEmpty()){
				return null;
			}
			return  collection.get(0).getString("fdata");
		}
	}

	public static String getDataByNumber(Object number) {
		// Same as getData(Object), but matches on fnumber instead of fid.
		String selectSql = "select fdata from t_wf_comtable where fnumber = ?";
		try(DataSet ds = DB.queryDataSet("ShortMessageTemplatePlugin.getDat", DBRoute.workflow, selectSql, new Object[]{number})) {
			DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(ds);
			if(collection.isEmpty()){
				return null;
			}
			return  collection.get(0).getString("fdata");
		}
	}

	public static DynamicObject getData(Object id, String queryField){
		// queryField is spliced into the SQL, so only column lists are accepted
		if(queryField != null && !queryField.matches("[\\w\\s,.]*")){
			throw new IllegalArgumentException("invalid queryField");
		}
		// queryField must end with a comma, or be null or empty, because fdata is
		// appended directly after it.
		String selectSql = String.format("select %sfdata from t_wf_comtable where fid = ?", queryField == null ? "" : queryField);
		try (DataSet ds = DB.queryDataSet("ShortMessageTemplatePlugin.getDat", DBRoute.workflow, selectSql, new Object[]{id})){
			DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(ds);
			if(collection.isEmpty()){
				return null;
			}
			return  collection.get(0);
		}
	}

	/**
	 * Failures are logged and swallowed, so the caller cannot tell whether the update happened. An
	 * id that matches no row changes nothing.
	 */
	public static void saveData(Object id, String data){
		String updateSql = "update t_wf_comtable set fdata = ? where fid = ?";
		try{
			DB.execute(DBRoute.workflow, updateSql, new Object[]{data, id});
		}catch(Exception e){
			logger.error(e);
		}
	}

	/**
	 * Map<number, description>
	 * @param numbers
	 * @return
	 */
	public static Map<String, String> getContentByNumber(List<String> numbers) {
	    // A null list gives an empty map rather than null, which parseContentByNumber relies on.
	    if (numbers == null) {
	        return new HashMap<>(8);
        }
		Map<String, String> contentMapWithNumber = Maps.newHashMapWithExpectedSize(numbers.size());
		// Queries the wf_comtable entity, and the desc field serves as the template content. If
		// two rows share a number, the later one in the result overwrites the earlier one.
		DynamicObjectCollection query = QueryServiceHelper.query("wf_comtable", "id, number, desc", new QFilter[]{
				new QFilter("number", "in", numbers.toArray())
		});
		if (query == null) {
			return contentMapWithNumber;
		}
		for (DynamicObject obj : query) {
			if (obj == null) {
				continue;
			}
			contentMapWithNumber.put(obj.getString("number"), obj.getString("desc"));
		}

		return contentMapWithNumber;
	}
    
}
