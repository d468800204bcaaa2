/*
 * Reads key/value settings from the wf_confcenter entity through the cache and turns them into
 * typed values. getConfigCenterVal returns the raw value or null, and toInteger turns blank or
 * non-numeric values into null. getMaxEntryCount tries a per-bill key, then the general key, then
 * a default of 1000.
 */
package kd.bos.workflow.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 配置中心（wf_confcenter）参数读取
 */
public class WfComConfigurationUtil {

    private static final Log logger = LogFactory.getLog(WfComConfigurationUtil.class);

    private static final String ENTITY = "wf_confcenter";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    /** 单据明细行数上限，可按单据配置 maxEntryCount.单据编码 */
    private static final String MAXENTRYCOUNT = "maxEntryCount";
    private static final int DEFAULT_MAXENTRYCOUNT = 1000;
    private static final String HANDLEDTASK_DAYS = "handledTaskDefaultTimeRangeDays";

    private WfComConfigurationUtil() {
    }

    /**
     * 配置中心的值，未配置时为 null
     */
    public static Object getConfigCenterVal(String key) {
        try {
            // Filters by key and returns the value of the first non-null row found; with no match
            // the method falls through to null.
            Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache(ENTITY,
                String.format("%s, %s", VALUE, KEY), new QFilter[] {new QFilter(KEY, "=", key)});
            if (ret != null) {
                for (DynamicObject obj : ret.values()) {
                    if (obj != null) {
                        return obj.get(VALUE);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a warning and treated as "not configured", so callers
            // cannot tell an error from a missing key.
            logger.warn(String.format("there is error on getting configcenter value %s: %s", key, e.getMessage()));
        }
        return null;
    }

    public static int getMaxEntryCount(String entityNumber) {
        // For a bill number X it tries "maxEntryCount.X" first, then "maxEntryCount", then 1000,
        // and each step is used only if the earlier ones gave null.
        Integer count = toInteger(getConfigCenterVal(MAXENTRYCOUNT + "." + entityNumber));
        if (count == null) {
            count = toInteger(getConfigCenterVal(MAXENTRYCOUNT));
        }
        return count == null ? DEFAULT_MAXENTRYCOUNT : count;
    }

    /**
     * 已办任务默认查询的天数，未配置时不限
     */
    public static Integer getHandledTaskDefaultTimeRangeDays() {
        // Null means no value was set or it was not a number.
        return toInteger(getConfigCenterVal(HANDLEDTASK_DAYS));
    }

    private static Integer toInteger(Object value) {
        // Values are trimmed first: " 500 " gives 500, "" or "  " gives null, and "abc" logs a
        // warning and gives null.
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            logger.warn(String.format("configcenter value %s is not a number", value));
            return null;
        }
    }
}
