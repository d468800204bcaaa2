package kd.bos.bec.engine;

import java.util.Arrays;

import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * Settings of the event centre, read from the configuration centre, with their defaults.
 */
public class EvtConfigurationUtil {

    /** Most bills one message job sends to in one batch. */
    private static final int DEFAULT_BATCH_SEND_MESSAGE_MAX_COUNT = 1000;
    /** Most event jobs waiting in MQ before sending stops. */
    private static final long DEFAULT_SEND_EVT_MQ_THRESHOLD = 100000L;
    /** Most bills one trigger of an event may carry. */
    private static final int DEFAULT_TRIGGER_BUSINESSKEY_MAX_COUNT = 5000;

    private EvtConfigurationUtil() {
    }

    public static Integer getBatchSendMessageMaxCount() {
        return getInt("bec.engine.batchSendMessageMaxCount", DEFAULT_BATCH_SEND_MESSAGE_MAX_COUNT);
    }

    public static int getBecTriggerBusinesskeyMaxCount() {
        return getInt("bec.engine.triggerBusinesskeyMaxCount", DEFAULT_TRIGGER_BUSINESSKEY_MAX_COUNT);
    }

    public static long getSendEvtMqThreshold() {
        Object val = getVal("bec.engine.sendEvtMqThreshold");
        try {
            return val == null ? DEFAULT_SEND_EVT_MQ_THRESHOLD : Long.parseLong(val.toString().trim());
        } catch (NumberFormatException e) {
            return DEFAULT_SEND_EVT_MQ_THRESHOLD;
        }
    }

    /**
     * Whether jobs of other apps' subscriptions go to those apps' own queues; off unless set to
     * "true".
     */
    public static boolean isEvtNeedSubApp() {
        Object val = getVal("bec.engine.isEvtNeedSubApp");
        return val != null && Boolean.parseBoolean(val.toString().trim());
    }

    /**
     * Whether the event with this id is degraded: its jobs are not sent. The setting lists the
     * event ids, comma-separated.
     */
    public static boolean ifNeedDownGrade(Long eventId) {
        return listContains("bec.engine.ifNeedDownGrade", eventId);
    }

    /**
     * Whether the subscription with this id is degraded: its jobs are moved to the dead letters
     * instead of being sent. The setting lists the subscription ids, comma-separated.
     */
    public static boolean ifNeedDegrade(Long subscriptionId) {
        return listContains("bec.engine.ifNeedDegrade", subscriptionId);
    }

    private static boolean listContains(String key, Long id) {
        if (WfUtils.isEmpty(id)) {
            return false;
        }
        Object val = getVal(key);
        return val != null && Arrays.asList(val.toString().trim().split("\\s*,\\s*")).contains(id.toString());
    }

    private static int getInt(String key, int defaultVal) {
        Object val = getVal(key);
        try {
            return val == null ? defaultVal : Integer.parseInt(val.toString().trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    private static Object getVal(String key) {
        try {
            Object val = WfConfigurationUtil.getConfigCenterVal(key);
            return WfUtils.isNotEmptyString(val) ? val : null;
        } catch (Exception e) {
            return null;
        }
    }
}
