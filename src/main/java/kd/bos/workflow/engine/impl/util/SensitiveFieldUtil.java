/*
 * Turns field values into plain forms for recording sensitive-field changes. Every formatValue
 * overload ends in formatValue(FormatParam), which is used as follows: dates become text with
 * milliseconds, BigDecimal goes through BigDecimalFormatter, a DynamicObject becomes its primary
 * key, a multi-basedata collection becomes a list of its base-data ids, and anything else is
 * returned unchanged. The other overloads differ only in how much data-object context they put
 * into the FormatParam. buildSensitiveFieldKey derives the key under which a node's change
 * information is grouped.
 */
package kd.bos.workflow.engine.impl.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.workflow.engine.impl.calculator.formatter.BigDecimalFormatter;
import kd.bos.workflow.engine.impl.calculator.formatter.FormatParam;

/**
 * 敏感字段信息工具类
 */
public class SensitiveFieldUtil {

	public static final String SENSITIVENAMES = "sensitiveNames";
	public static final String NEWVALUE = "newValue";
	public static final String OLDVALUE = "oldValue";
	public static final String NAME = "name";
	public static final String USER_FORMAT="userFormat";

	private SensitiveFieldUtil(){}

	/**
	 * Only activityId is lower-cased, so a null activityId throws here. Example: "1001" and
	 * "UserTask1" give "1001usertask1sensitivefieldinfochange".
	 */
	public static String buildSensitiveFieldKey(String businesskey, String activityId) {
		return businesskey + activityId.toLowerCase() + "sensitivefieldinfochange";
	}

    /**
     * Used when there is no data object to draw context from; the FormatParam carries only the
     * value, with its flag set to true, while the other overloads pass false.
     */
    public static Object formatValue(Object value){
		//格式化
		FormatParam formatParam = new FormatParam(value,true);
		return formatValue(formatParam);
	}

	/**
	 * 格式化值
	 * @param dynamicObject  当前对象
	 * @param key 数据改变字段
	 * @param value 字段的值
	 * @return 格式化后的值
	 */
	public static Object formatValue(DynamicObject dynamicObject, String key, Object value){
		//格式化的参数
		FormatParam formatParam = new FormatParam(value,false);
		//当前数据对象
		formatParam.setCurObj(dynamicObject);
		//主数据对象，即表头
		formatParam.setHeaderObj(dynamicObject);
		//数据改变字段
		formatParam.setFieldKey(key);
		return formatValue(formatParam);
	}

	/**
	 * 格式化值
	 * @param parentDynamicObject  表头
	 * @param dynamicObject  当前对象
	 * @param key 数据改变字段
	 * @param value 字段的值
	 * @return 格式化后的值
	 */
	public static Object formatValue(DynamicObject parentDynamicObject, DynamicObject dynamicObject, String key, Object value){
		//格式化的参数
		FormatParam formatParam = new FormatParam(value,false);
		//当前数据对象
		formatParam.setCurObj(dynamicObject);
		//父数据对象，即表头
		formatParam.setParentObj(parentDynamicObject);
		//主数据对象，即表头
		formatParam.setHeaderObj(parentDynamicObject);
		//数据改变字段
		formatParam.setFieldKey(key);
		return formatValue(formatParam);
	}

	/**
	 * The type checks run in order and the first match wins; null passes through as null.
	 */
	public static Object formatValue(FormatParam formatParam){
		Object value = formatParam.getValue();
		if(value == null){
            return value;
        }
		//是日期类型
		if(value instanceof Date){
			// A new SimpleDateFormat is built on each call because SimpleDateFormat instances are
			// not thread-safe and must not be shared across threads.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			return format.format(value);
		}
		//数值类型
		if(value instanceof BigDecimal){
			BigDecimalFormatter bigDecimalFormatter = new BigDecimalFormatter(formatParam);
			return bigDecimalFormatter.format();
		}

		// A referenced object is reduced to its primary key, so the stored change holds an id
		// rather than the whole object.
		if( value instanceof  DynamicObject){
			return ((DynamicObject)value).getPkValue();
		}
		// Each element contributes its "fbasedataid_id" as a long. The list keeps the collection's
		// order, and an empty collection gives an empty list.
		if( value instanceof MulBasedataDynamicObjectCollection ){
			List<Long> idList = new ArrayList<>();
			MulBasedataDynamicObjectCollection ids =  (MulBasedataDynamicObjectCollection)value;
			for(DynamicObject dynObj : ids){
				idList.add(dynObj.getLong("fbasedataid_id"));
			}
			return idList;
		}

		return value;
	}
}
