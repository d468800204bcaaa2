package kd.bos.bec.engine.cache;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * The event centre's entries in the distributed cache: events and subscriptions read from the
 * database, the devops lists (suspended, no-retry, white-listed subscriptions), the queue
 * configuration and the daily MQ counters. Every key is scoped by the account.
 */
public class EvtCacheHelper {

    private static final String REGION = "workflow";
    /** Read-through entries live one hour; the devops screens clear them on change. */
    private static final int TIMEOUT = 3600;
    /** The daily counters live two days. */
    private static final int COUNTER_TIMEOUT = 2 * 24 * 3600;

    private static DistributeSessionlessCache disCache;

    private EvtCacheHelper() {
    }

    private static synchronized DistributeSessionlessCache getDisCache() {
        if (disCache == null) {
            disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy());
        }
        return disCache;
    }

    private static String key(String... parts) {
        return WfUtils.strAppend(WfCacheHelper.getAccountId() + ".bec.", ".", parts);
    }

    private static Map<String, String> getMap(String key) {
        Map<String, String> map = getDisCache().getAll(key);
        return map == null || map.isEmpty() ? null : map;
    }

    private static void putMap(String key, Map<String, String> map) {
        getDisCache().remove(key);
        if (map != null && !map.isEmpty()) {
            getDisCache().put(key, map, TIMEOUT);
        }
    }

    private static void putSet(String key, String[] values) {
        getDisCache().remove(key);
        if (values != null && values.length > 0) {
            getDisCache().addToSet(key, values, TIMEOUT);
        }
    }

    /** The numbers of the events with subscriptions on the entity. */
    public static String[] getCacheEvent(String entityNumber) {
        return getDisCache().getSetValues(key("entityEvents", entityNumber));
    }

    public static void addCacheEvent(String entityNumber, String[] evtNumbers) {
        putSet(key("entityEvents", entityNumber), evtNumbers);
    }

    /** id, type and source app of an event that has subscriptions. */
    public static Map<String, String> getCacheEventMap(String evtNumber) {
        return getMap(key("event", evtNumber));
    }

    public static void addCacheEventMap(String evtNumber, Map<String, String> eventParams) {
        putMap(key("event", evtNumber), eventParams);
    }

    /**
     * id and type of an enabled event that has an enabled subscription, read through the cache;
     * null when there is none.
     */
    public static Map<String, String> getEvent(String evtNumber) {
        if (WfUtils.isEmpty(evtNumber)) {
            return null;
        }
        Map<String, String> eventParams = getCacheEventMap(evtNumber);
        if (eventParams != null && eventParams.get("id") != null) {
            return eventParams;
        }
        String sql = "select b.ftype ftype, b.fid fid from t_evt_subscription a "
                + "INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and "
                + "a.feventnumber = ? AND b.FSTATUS = '1'";
        try (DataSet ds = DB.queryDataSet("bec.event", DBRoute.workflow, sql, new Object[] {evtNumber})) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                eventParams = new HashMap<>(2);
                eventParams.put("id", row.getString("fid"));
                eventParams.put("type", row.getString("ftype"));
            }
        }
        if (eventParams != null) {
            addCacheEventMap(evtNumber, eventParams);
        }
        return eventParams;
    }

    /** The flattened subscription rows of an event ("field-index" to value). */
    public static Map<String, String> getCacheSubscriptionMap(String evtNumber) {
        return getMap(key("subscriptions", evtNumber));
    }

    public static void addCacheSubscriptionMap(String evtNumber, Map<String, String> subscriptions) {
        putMap(key("subscriptions", evtNumber), subscriptions);
    }

    public static String[] getSuspendSubs() {
        return getDisCache().getSetValues(key("suspendSubs"));
    }

    public static void addSuspendSubs(String[] subscriptionIds) {
        putSet(key("suspendSubs"), subscriptionIds);
    }

    public static void removeSuspendSubs() {
        getDisCache().remove(key("suspendSubs"));
    }

    public static String[] getNoRetrySubs() {
        return getDisCache().getSetValues(key("noRetrySubs"));
    }

    public static void addNoRetrySubs(String[] subscriptionIds) {
        putSet(key("noRetrySubs"), subscriptionIds);
    }

    public static String[] getWhiteList() {
        return getDisCache().getSetValues(key("whiteList"));
    }

    public static void addWhiteList(Set<String> subscriptionIds) {
        putSet(key("whiteList"), subscriptionIds == null ? null : subscriptionIds.toArray(new String[0]));
    }

    /** The white-listed error codes and message keywords of one subscription. */
    public static Map<String, String> getWhiteListMap(String subscriptionId) {
        return getMap(key("whiteListMap", subscriptionId));
    }

    public static void addWhiteListMap(String subscriptionId, Map<String, String> exceptions) {
        putMap(key("whiteListMap", subscriptionId), exceptions);
    }

    /** The ids of the jobs last sent for a sharing id, which must end before the next one runs. */
    public static String[] getAcquireEvtJobIds(String sharingId) {
        return getDisCache().getSetValues(key("acquireJobs", sharingId));
    }

    public static void removeAcquireEvtJobId(String sharingId) {
        getDisCache().remove(key("acquireJobs", sharingId));
    }

    /** Queue level by subscription id, event id or app number. */
    public static Map<String, String> getEvtQueue() {
        return getMap(key("queue"));
    }

    public static void putEvtQueue(Map<String, String> evtQueue) {
        putMap(key("queue"), evtQueue);
    }

    /**
     * Whether the jobs sent to MQ today and not yet consumed stay below the configured
     * threshold.
     */
    public static boolean ifCanSendEventMqDirectly() {
        String day = today();
        long backlog = getCounter(key("mqSent", day)) - getCounter(key("mqConsumed", day));
        return backlog < EvtConfigurationUtil.getSendEvtMqThreshold();
    }

    public static void incSentEventMqDirectlyDayAmount(int amount) {
        incCounter(key("mqSent", today()), amount);
    }

    public static void incSentEventMqDirectlyDayConsumeAmount() {
        incCounter(key("mqConsumed", today()), 1);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(WfUtils.now());
    }

    private static long getCounter(String key) {
        Object val = getDisCache().get(key);
        try {
            return val == null ? 0L : Long.parseLong(val.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Read, add and write under a cluster lock on the counter, so no node's increment is lost. */
    private static void incCounter(String key, long amount) {
        try (DLock lock = DLock.create(String.format("bec/counter/%s", key)).fastMode()) {
            lock.lock();
            getDisCache().put(key, String.valueOf(getCounter(key) + amount), COUNTER_TIMEOUT);
        }
    }
}
