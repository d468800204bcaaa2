/*
 * Tests the event centre's queue-level choice and its per-language job log. The first test saves
 * abnormal-subscription and queue-config rows, then checks which level
 * EvtJobUtil.getQueueConfigVal picks from subscription, event and app. The expected levels run
 * from 1 for ordinary events to 6 for a held abnormal subscription. The second test builds a log
 * map and appends plain, per-language and pattern text, checking that each language is kept apart
 * and that the map survives a JSON round trip.
 */
package kd.bos.bec.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.HostTestSupport;

/** The event centre's queue routing and its multi-language job log. */
class EventCentreRulesTest extends HostTestSupport {

    @Test
    void queueLevelBySubscriptionThenEventThenApp() {
        // Only subscription 900 is both noRetry and unrelieved. Subscription 901 has a relieve
        // date, and 902 has another deal option.
        abnormal(900L, "noRetry", null);
        abnormal(901L, "isolateSlowqueue", new Date());
        abnormal(902L, "other", null);
        // Event 102 is configured as urgent under bec and as slow under wf. Event 0 is configured
        // as urgent under wf.
        queueConfig("slow", "wf", 101L);
        queueConfig("urgent", "bec", 102L);
        queueConfig("slow", "wf", 102L);
        queueConfig("slow", "xapp", 103L);
        queueConfig("urgent", "yapp", 104L);
        queueConfig("urgent", "wf", 0L);
        // The queue cache is emptied before the checks and again in the finally block, so no
        // cached routing carries across tests.
        EvtCacheHelper.putEvtQueue(new HashMap<>());
        try {
            // Subscription 900 yields 6 even though event 101 and app xapp would otherwise give a
            // lower level.
            assertEquals(6, EvtJobUtil.getQueueConfigVal(101L, 900L, "xapp"), "an unrelieved abnormal subscription wins");
            // Event 101 is configured slow under wf, and with app bec the expected level is 2.
            assertEquals(2, EvtJobUtil.getQueueConfigVal(101L, null, "bec"), "a slow first-party event");
            // The same event with app wf falls back to 1, because only its slow config applies.
            assertEquals(1, EvtJobUtil.getQueueConfigVal(101L, null, "wf"), "wf drops levels below urgent");
            // Event 102 has both urgent and slow configs and expects 3, so the slow config does
            // not pull the urgent one down.
            assertEquals(3, EvtJobUtil.getQueueConfigVal(102L, null, "wf"), "slow never lowers urgent");
            // Event 103 is slow under its own app xapp and expects 4.
            assertEquals(4, EvtJobUtil.getQueueConfigVal(103L, null, "xapp"), "a configured second-party app");
            // Event 104 is urgent under yapp and expects 5.
            assertEquals(5, EvtJobUtil.getQueueConfigVal(104L, null, "yapp"), "an urgent second-party event");
            // An abnormal subscription with a relieve date is treated like none, giving 1.
            assertEquals(1, EvtJobUtil.getQueueConfigVal(999L, 901L, "other"), "relieved subscriptions are ordinary");
            // A null app is allowed and still gives the ordinary level 1.
            assertEquals(1, EvtJobUtil.getQueueConfigVal(999L, 902L, null), "other deal options are ordinary");
            // The urgent wf config saved for event 0 is expected to have no effect.
            assertEquals(1, EvtJobUtil.getQueueConfigVal(0L, null, null), "event 0 is never configured");
        } finally {
            EvtCacheHelper.putEvtQueue(new HashMap<>());
        }
    }

    /**
     * Saves one evt_abnormalsubs row. A null relieved date marks the subscription as still held.
     */
    private static void abnormal(Long subscriptionId, String option, Date relieved) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("evt_abnormalsubs");
        o.set("subscriptionid", subscriptionId);
        o.set("dealoption", option);
        o.set("relievedate", relieved);
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    /**
     * Saves one evt_queue_config row with a single entry row naming the event.
     */
    private static void queueConfig(String type, String app, Long event) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("evt_queue_config");
        o.set("type", type);
        o.set("appnum", app);
        o.getDynamicObjectCollection("entryentity").addNew().set("event", event);
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    @Test
    void logTextIsBuiltPerLanguage() {
        // The new map is expected to hold a zh_CN entry, and every entry in it is checked below.
        Map<String, StringBuilder> log = EvtLogUtils.createLogMap();
        assertTrue(log.containsKey("zh_CN"));
        // The same formatted text, "job 7;", is appended to every language present.
        EvtLogUtils.getContent(log, "job %s;", 7);
        log.values().forEach(sb -> assertEquals("job 7;", sb.toString()));
        Map<String, StringBuilder> part = new HashMap<>();
        part.put("zh_CN", new StringBuilder("甲"));
        part.put("xx", new StringBuilder("x"));
        // Only languages already in the log take part. xx is ignored and not added, while zh_CN
        // gains its text.
        EvtLogUtils.getContent(log, part);
        assertEquals("job 7;甲", log.get("zh_CN").toString());
        assertFalse(log.containsKey("xx"));
        LocaleString patterns = new LocaleString("zh_CN", "原因%s");
        patterns.put("en_US", "cause %d");
        // Each language formats its own pattern. en_US applies %d to a string, which fails, and
        // only en_US is left unchanged.
        EvtLogUtils.getContent(log, patterns, "e");
        assertEquals("job 7;甲原因e", log.get("zh_CN").toString());
        assertEquals("job 7;", log.get("en_US").toString(), "a bad pattern skips only its language");
        // The no-argument call appends a closing text to each language, and the zh_CN entry is
        // expected to end with it.
        EvtLogUtils.getContent(log);
        assertTrue(log.get("zh_CN").toString().endsWith("Evt_Log_Cause_Real_Cause"));
        // Serialising and parsing back must keep one key per language and the same zh_CN text.
        Map<?, ?> json = JSON.parseObject(EvtLogUtils.toJsonString(log));
        assertEquals(log.size(), json.size());
        assertEquals(log.get("zh_CN").toString(), json.get("zh_CN"));
    }
}
