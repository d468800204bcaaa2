/*
 * Persists event log entities in their own transaction and builds multi-language log text as maps
 * from language name to StringBuilder. createLogMap seeds one empty builder per supported
 * language, and the getContent overloads append text to every builder, or to the matching ones, in
 * place. toJsonString then turns the finished map into a JSON object keyed by language.
 */
package kd.bos.bec.engine;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.util.WfComMultiLangUtil;

public class EvtLogUtils {
    protected static Log log = LogFactory.getLog(EvtLogUtils.class);

    /**
     * 保存evtlog
     */
    public static void saveEvtLog(EventLogEntity evtLog) {
        // requiresNew opens a separate transaction, so the log insert commits or rolls back
        // independently of any transaction the caller holds.
        TXHandle handle = TX.requiresNew();
        try {
            LogORM.create().insert(Collections.singletonList(evtLog.getDynamicObject()));
        } catch (Throwable e) {
            // On failure the insert is rolled back, and the stack trace plus the log content are
            // written at info level instead of being rethrown, so a failed log write does not
            // propagate to the caller.
            handle.markRollback();
            log.info(String.format("save-event-log-error[\r\n %s \r\n]",
                    WfUtils.getExceptionStacktrace(e)));
            log.info(String.format("eventLog save error, content=%s", evtLog.getContent()));
        } finally {
            // Closing the handle in finally ends the new transaction on both the success and
            // failure paths.
            handle.close();
        }
    }

    /**
     * 创建日志映射
     * 生成多语言日志
     * @return {@link Map}<{@link String}, {@link StringBuilder}>
     */
    public static Map<String, StringBuilder> createLogMap() {
        Lang[] langs= WfComMultiLangUtil.getSupportLangs();
        // When no supported languages are returned, a single zh_CN entry is used so the map always
        // has at least one key.
        if (langs.length < 1){
            langs = new Lang[]{Lang.zh_CN};
        }
        // Keys are Lang.name() values such as "zh_CN", and the other methods match against these
        // keys.
        Map<String, StringBuilder> map = new HashMap<>(langs.length);
        for (Lang lang : langs) {
        	map.put(lang.name(), new StringBuilder());
        }
        return map;
    }

    /**
     * 获取内容
     *
     * @param srcMap 因果map
     * @param description 描述
     * @param args 格式化参数
     */
    public static void getContent(Map<String, StringBuilder> srcMap, String description, Object... args) {
        if (srcMap == null) {
            srcMap = createLogMap();
        } else if (srcMap.isEmpty()) {
            srcMap.putAll(createLogMap());
        }
        for (Map.Entry<String, StringBuilder> entry : srcMap.entrySet()) {
            // The same formatted text goes to every language; for example, description "%s done"
            // with arg "A" appends "A done" to each builder.
            String text = String.format(description, args);
            entry.getValue().append(text);
        }
    }

    /**
     * 获取内容
     *
     * @param srcMap 因果map
     * @param paramMap 参数图
     */
    public static void getContent(Map<String, StringBuilder> srcMap,  Map<String, StringBuilder> paramMap) {
        // Nothing is appended when either map is null or empty.
        if (srcMap == null || paramMap == null || paramMap.isEmpty() || srcMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, StringBuilder> entry : srcMap.entrySet()) {
            // Only languages present in both maps get text; keys that exist only in paramMap are
            // ignored.
            if(paramMap.containsKey(entry.getKey())) {
                entry.getValue().append(paramMap.get(entry.getKey()));
            }
        }
    }

    /**
     * 获取内容
     *
     * @param srcMap 因果map
     * @param localeStringMap 参数图
     * @param args 格式化参数
     */
    public static void getContent(Map<String, StringBuilder> srcMap,  LocaleString localeStringMap,Object... args) {
        if (srcMap == null || localeStringMap == null || localeStringMap.isEmpty() || srcMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, StringBuilder> entry : srcMap.entrySet()) {
            if(localeStringMap.containsKey(entry.getKey())) {
                try {
                    // Each language formats its own pattern from the LocaleString with the same
                    // args. A format failure for one language is logged and skipped, so the
                    // remaining languages still receive text.
                    entry.getValue().append(String.format(localeStringMap.get(entry.getKey()), args));
                } catch (Exception e) {
                    log.warn("there is error on getting multiLang,msg is [%s]", e);
                }
            }
        }
    }

    /**
     * 获取内容(异常多语key，没有描述)
     *
     * @param srcMap 因果map
     */
    public static void getContent(Map<String, StringBuilder> srcMap) {
        if (srcMap == null) {
            srcMap = createLogMap();
        } else if (srcMap.isEmpty()) {
            srcMap.putAll(createLogMap());
        }
        for (Map.Entry<String, StringBuilder> entry : srcMap.entrySet()) {
            // The fixed key string is appended to every language rather than a translated
            // description.
            entry.getValue().append("Evt_Log_Cause_Real_Cause");
        }
    }

    /**
     * 转换为json字符串
     *
     * @param sbMap 参数图
     * @return {@link String}
     */
    public static String toJsonString(Map<String, StringBuilder> sbMap) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, StringBuilder> entry : sbMap.entrySet()) {
            // Each builder becomes a plain string value under its language key.
            params.put(entry.getKey(), entry.getValue().toString());
        }
        return SerializationUtils.toJsonString(params);
    }
}
