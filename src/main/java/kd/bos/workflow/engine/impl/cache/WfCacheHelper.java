/*
 * Wraps one distributed sessionless cache region, named by WORKFLOWDISTRICT, in static get, put
 * and remove helpers that the workflow engine uses for flags, sets, maps and lists keyed by
 * process definitions, business keys, jobs and users. Nearly every key is made by getWholeKey,
 * which puts the current account id and ".wf." in front of the given parts, so entries are
 * separated by account. Large sets of business keys can be split into numbered buckets by the last
 * digits of each key, with the digit count read from a JSON system property and remembered per
 * account. Taking from a queue, parking and taking serial jobs, and the daily remind counter run
 * under a DLock so their reads and writes on one key do not interleave across nodes. Expiry times
 * come from the second-based constants declared in the class.
 */
package kd.bos.workflow.engine.impl.cache;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMessageService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Holds only static members; its own state is the lazily created cache handle and the per-account
 * bucket configuration map, both shared by all callers in the JVM.
 */
public class WfCacheHelper {


    public static final String WORKFLOWDISTRICT = "workflow";

    public static final String PROCESSDEF = "PRODEF";
    public static final String PROCESSINSTANCE = "PROINST";

    /**
     * Marker stored where a lookup found nothing, so a cached empty answer can be told apart from
     * a key that was never filled; NOTEMPTYVALUE is its counterpart in the existProcess flag.
     */
    public static final String EMPTYVALUE = "-1";
    public static final String NOTEMPTYVALUE = "NOTEMPTY";

    public static final String EXISTPROCESS = "existProcess"; //流程管理页面，停用则为空值，启用则为非空值

    private static final String SERIALJOB = "SERIALJOB";  //串行job

    /**
     * Shared handle to the workflow cache region; it stays null until the first getDisCache call
     * creates it.
     */
    private static DistributeSessionlessCache disCache = null;

    private static final String ISVMODELCONFIG = "ISVModelConfig";
    private static final String DELETEDBUSINESSKEYS = "deletedBusinessKeys";
    private static final String DELETEDTASKIDS = "deletedTaskIds";
    private static final String HADADDTARGETACTINSTID = "hadAddTargetActInstId";
    private static final String TESTINGPLAN = "testingplan";
    private static final String SCHEMEMULTILANGDATAS = "SchemeMultiLangDatas";
    private static final String DYNAMICPROCESS = "dynamicProcessVal";
    private static final String MULTIINSTVARIABLE = "multiInstVariable";
    private static final String MICROOPERATEVARIABLE = "microOperateVariable";
    private static final String HADADDYUNZHIJIATASKPARENTID = "hadAddYunzhijiaTaskParentId";//消息去重

    /**
     * 大key分桶切割位数，取业务数据主键后n位数作为桶号
     */
    private final static Map<String, JSONObject> bigKeySplitBucketCutDigitConfig = new ConcurrentHashMap<>(16);

    /**
     * Creates the region handle on first use and returns the same instance afterwards;
     * synchronized on the class so two threads starting at once cannot both create one.
     */
    private static synchronized DistributeSessionlessCache getDisCache() {
        if (WfCacheHelper.disCache == null) {
            WfCacheHelper.disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WORKFLOWDISTRICT,
                    new DistributeCacheHAPolicy());
        }

        return WfCacheHelper.disCache;

    }

    public static String getAccountId() {
        return CacheKeyUtil.getAcctId();
    }

    /**
     * Passes the account id from CacheKeyUtil with ".wf." appended as prefix, "." as separator and
     * the parts to WfUtils.strAppend; keys handed to removeCacheByKeys must have been built here.
     */
    public static String getWholeKey(String... args) {
        return WfUtils.strAppend(getAccountId() + ".wf.", ".", args);
    }

    /**
     * Looks up the bucket digit count for this cache key and entity, tags the entity number with
     * the pk's bucket suffix, and builds the whole key from that; with a count of 0 the key is the
     * plain entity key.
     */
    private static String getWholeKeyWithBucketNum(String cacheKey, String entityNumber, String pk) {
        int cutDigit = getCutDigitValueFromConfig(cacheKey, entityNumber);
        entityNumber = getEntityNumberWithBucketNumSuf(cacheKey, entityNumber, pk, cutDigit);
        return getWholeKey(cacheKey, entityNumber);
    }

    /**
     * Returns the entity number with "_" and the last cutDigit characters of the pk appended. A
     * numeric pk is used as is, so with cutDigit 1 pk "10023" maps bill to bill_3; any other pk is
     * replaced by its hashCode first, so "abc" (hash 96354) lands in bill_4. A cutDigit of 0 or
     * less returns the entity number unchanged.
     */
    private static String getEntityNumberWithBucketNumSuf(String cacheKey, String entityNumber, String pk, int cutDigit) {
        if (cutDigit <= 0) {
            return entityNumber;
        }
        try {
            String baseStr = pk.trim();
            if (!isNumberStr(baseStr)) {
                baseStr = String.valueOf(pk.hashCode());
            }
            // A base string shorter than cutDigit, including an empty pk, makes substring throw,
            // as does a null pk at trim; the catch logs it and the plain entity number is
            // returned, so that pk goes to the unbucketed key.
            String bucketNum = baseStr.substring(baseStr.length() - cutDigit);
            if (StringUtils.isNotBlank(bucketNum)) {
                entityNumber = String.format("%s_%s", entityNumber, bucketNum);
            }

        } catch (Exception e) {
            logger.warn(String.format("calculate bucketNum error. cacheKey[%s], entityNumber[%s], pk[%s], errMsg[%s]",
                    cacheKey, entityNumber, pk, WfUtils.getExceptionStacktrace(e)));
        }
        return entityNumber;
    }

    /**
     * Reads the system property workflow.runtime.bigKey.bucketDigit once per account id and keeps
     * the parsed JSON, shaped as {cacheKey: {entityNumber: digits}}. With
     * {"CURRENTJOBGYENTITY":{"bill":2}} that pair gives 2, that is 100 buckets, while every other
     * pair gives 1. A configured 0 turns bucketing off, a negative value becomes 1, and any parse
     * or cast error is logged and also gives 1.
     */
    private static int getCutDigitValueFromConfig(String cacheKey, String entityNumber) {
        try {
            String accountId = getAccountId();
            // Only the first call per account reads the property, so a later change to it is not
            // seen by this map afterwards.
            if (!bigKeySplitBucketCutDigitConfig.containsKey(accountId)) {
                String configJson = System.getProperty("workflow.runtime.bigKey.bucketDigit");
                JSONObject jsonObject = StringUtils.isBlank(configJson) ? new JSONObject() : JSONObject.parseObject(configJson);
                bigKeySplitBucketCutDigitConfig.put(accountId, jsonObject);
            }

            JSONObject config = bigKeySplitBucketCutDigitConfig.get(accountId);
            //若无配置，则默认分10个桶
            if (config == null || config.get(cacheKey) == null) {
                return 1;
            }
            JSONObject entityNumberDigitVal = (JSONObject) config.get(cacheKey);
            if (entityNumberDigitVal == null || entityNumberDigitVal.get(entityNumber) == null) {
                //若无配置，则默认分10个桶
                return 1;
            }
            int digitVal = Integer.parseInt(String.valueOf(entityNumberDigitVal.get(entityNumber)));

            return digitVal < 0 ? 1 : digitVal;

        } catch (Exception e) {
            logger.warn(String.format("get cutDigitValue from config error.[%s]", WfUtils.getExceptionStacktrace(e)));
            return 1;
        }
    }

    /**
     * Reads every bucket of the entity, because an empty business key list does not narrow the
     * buckets.
     */
    private static void getEntityAllPksFromEachBucket(String cacheKey, String entityNumber, Set<String> values) {
        getEntityAllPksFromEachBucket(cacheKey, entityNumber, values, new ArrayList<>());
    }

    //按桶循环获取
    private static void getEntityAllPksFromEachBucket(String cacheKey, String entityNumber, Set<String> values, List<String> businessKeys) {
        // Adds to values the members of each bucket set for the entity. With cutDigit 0 only the
        // plain entity key is read; with a positive count the bucket numbers run from 0 to
        // 10^cutDigit - 1, and when business keys are given only their buckets are read.
        int cutDigit = getCutDigitValueFromConfig(cacheKey, entityNumber);
        if (cutDigit == 0) {
            String entityKey = getWholeKey(cacheKey, entityNumber);
            Collections.addAll(values, getDisCache().getSetValues(entityKey));
        } else if (cutDigit > 0) {
            int bucketNums = (int) Math.pow(10, cutDigit);
            Set<Integer> bucketNumsSet = new HashSet<>(bucketNums);
            // Bucket numbers of the given keys are worked out the same way as when writing: keys
            // ["1207","35"] with cutDigit 2 give {7, 35}, so only bill_07 and bill_35 are read
            // instead of all 100.
            if (WfUtils.isNotEmptyForCollection(businessKeys)) {
                businessKeys.forEach(pk -> {
                    String baseStr = pk.trim();
                    if (!isNumberStr(baseStr)) {
                        baseStr = String.valueOf(pk.hashCode());
                    }
                    String bucketSuffix = baseStr.substring(baseStr.length() - cutDigit);
                    bucketNumsSet.add(Integer.parseInt(bucketSuffix));
                });
            }
            for (int i = 0; i < bucketNums; i++) {
                if (bucketNumsSet.isEmpty() || bucketNumsSet.contains(i)) {
                    // Zero-pads the bucket number to cutDigit digits so it matches the suffix cut
                    // from a pk: bucket 7 with cutDigit 2 becomes "07".
                    String bucketNum = String.format("%0" + cutDigit + "d", i);
                    String entityNumberWithBucketNum = String.format("%s_%s", entityNumber, bucketNum);
                    String entityKey = getWholeKey(cacheKey, entityNumberWithBucketNum);
                    String[] value = getDisCache().getSetValues(entityKey);
                    Collections.addAll(values, value);
                }
            }
        }
    }

    /**
     * Groups the pks by their bucketed entity number and adds each group to its own set with one
     * call, every set getting the given TTL.
     */
    private static void batchPutEntityPksInCache(String cacheKey, String entityNumber, List<String> pks, int timeoutSeconds) {
        Map<String, List<String>> groupResult = getGroupResult(cacheKey, entityNumber, pks);

        groupResult.forEach((key, value) -> {
            String wholeKeyWithBucketNum = getWholeKey(cacheKey, key);
            getDisCache().addToSet(wholeKeyWithBucketNum, value.toArray(new String[0]), timeoutSeconds);
        });
    }

    /**
     * Removes pks from their bucket sets, one call per bucket; entries in the legacy unbucketed
     * key are not touched.
     */
    private static void batchRemoveEntityPksInCache(String cacheKey, String entityNumber, List<String> pks) {
        Map<String, List<String>> groupResult = getGroupResult(cacheKey, entityNumber, pks);

        groupResult.forEach((key, value) -> {
            String wholeKeyWithBucketNum = getWholeKey(cacheKey, key);
            getDisCache().removeSetValues(wholeKeyWithBucketNum, value.toArray(new String[0]));
        });
    }

    /**
     * Maps each bucketed entity number to the pks that fall in it, for example bill_3 to
     * ["10023","443"]. A blank entity number or an empty pk list gives an empty map, so the batch
     * put and remove do nothing; with cutDigit 0 all pks go under the plain entity number.
     */
    private static Map<String, List<String>> getGroupResult(String cacheKey, String entityNumber, List<String> pks) {
        Map<String, List<String>> groupResult = new HashMap<>(16);
        if (StringUtils.isBlank(entityNumber) || WfUtils.isEmptyForCollection(pks)) {
            return groupResult;
        }
        int cutDigit = getCutDigitValueFromConfig(cacheKey, entityNumber);
        //若为0，表示不需要分桶，直接写入原有key中
        if (cutDigit == 0) {
            groupResult.put(entityNumber, pks);
        } else {
            pks.forEach(pk -> {
                String entityNumberWithBucketNumSuf = getEntityNumberWithBucketNumSuf(cacheKey, entityNumber, pk, cutDigit);
                // The list fetched or created here is the one stored in the map, so later pks of
                // the same bucket are added to the same list and putIfAbsent only matters the
                // first time.
                List<String> sameBucketNumPks = groupResult.get(entityNumberWithBucketNumSuf) == null ? new ArrayList<>(16) : groupResult.get(entityNumberWithBucketNumSuf);
                sameBucketNumPks.add(pk);
                groupResult.putIfAbsent(entityNumberWithBucketNumSuf, sameBucketNumPks);
            });
        }
        return groupResult;
    }

    //流程定义id缓存与失效的处理
    public static Boolean cacheableOfProcessDefByEntityAndOperation(String entityNumber, String operation) {
        // Returns null when nothing is cached for the entity and operation, so the caller must
        // load from the database; false when the cached set holds the "-1" marker; true when it
        // holds process definition ids.
        String key = getWholeKey(entityNumber, operation);
        String[] ret = getDisCache().getSetValues(key);
        if (ret.length == 0) {
            return null;
        }
        return !WfUtils.inArray(ret, EMPTYVALUE);
    }

    //实体是否开启了流程
    public static Boolean existEnableProcDefByEntityNumber(String entityNumber) {
        // Three states: null when the existProcess flag is absent or blank, true when it is
        // NOTEMPTY, false for any other value such as "-1".
        String existKey = getWholeKey(EXISTPROCESS, entityNumber);
        String val = (String) getDisCache().get(existKey);
        return StringUtils.isBlank(val) ? null : NOTEMPTYVALUE.equals(val);
    }

    /**
     * Replaces the cached set of process definition ids for an entity and operation, with a
     * three-day TTL. A non-empty list also sets the existProcess flag to NOTEMPTY; an empty or
     * null list leaves that flag alone and stores only the "-1" marker.
     */
    public static void putProcessToCacheDefByEntityAndOperation(String entityNumber, String operation, List<String> ids) {

        String key = getWholeKey(entityNumber, operation);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        if (ids.isEmpty()) {
            // When the caller passes an empty list, the marker is added to that list object
            // itself.
            ids.add(EMPTYVALUE);
        } else {
            putEnableProcDefByEntityNumber(entityNumber, ids.size());
        }
        // Removing first makes the write a replacement; addToSet alone would merge the new ids
        // into those left by an earlier call.
        getDisCache().remove(key);
        getDisCache().addToSet(key, ids.toArray(new String[0]), ThreeDays);
    }

    public static void putEnableProcDefByEntityNumber(String entityNumber, int enableNum) {
        String existKey = getWholeKey(EXISTPROCESS, entityNumber);
        getDisCache().remove(existKey);
        getDisCache().put(existKey, enableNum > 0 ? NOTEMPTYVALUE : EMPTYVALUE, ThreeDays);
    }

    /**
     * Drops the existProcess flag and every entity and operation key that may hold stale ids, so
     * that the next cacheableOfProcessDefByEntityAndOperation returns null and forces a reload.
     * The operations to clear are those passed in plus all operations the database knows for each
     * entity involved.
     */
    public static void updateProcessDefWhenStateChange(CommandContext commandContext, String entityNumber,
                                                       List<ProcessOperation> operations) {
        String existKey = getWholeKey(EXISTPROCESS, entityNumber);
        getDisCache().remove(existKey);
        Map<String, Set<String>> entityOperMap = new HashMap<>(16);
        entityOperMap.put(entityNumber, new HashSet<>());
        if (operations != null && !operations.isEmpty()) {
            Set<String> opers = null;
            for (ProcessOperation operation : operations) {
                // An operation without its own entity number is filed under the entity being
                // changed; that entity is always in the map, even with no operations, so its
                // database operations are still looked up.
                String number = WfUtils.isNotEmpty(operation.getEntityNumber()) ? operation.getEntityNumber() : entityNumber;
                opers = entityOperMap.get(number);
                if (opers == null) {
                    opers = new HashSet<>();
                    entityOperMap.put(number, opers);
                }
                opers.add(operation.getOp());
            }
        }
        Map<String, Set<String>> dbEntityOperMap = commandContext.getProcessDefinitionInfoEntityManager()
                .findAllOperations(entityOperMap.keySet());
        for (Map.Entry<String, Set<String>> entry : entityOperMap.entrySet()) {
            Set<String> opers = dbEntityOperMap.get(entry.getKey());
            if (opers == null || opers.isEmpty()) {
                continue;
            }
            entry.getValue().addAll(opers);
        }
        for (Map.Entry<String, Set<String>> entry : entityOperMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> opers = entry.getValue();
            if (opers == null || opers.isEmpty()) {
                continue;
            }
            int index = 0;
            int size = opers.size();
            String[] keys = new String[size];
            for (String oper : opers) {
                keys[index++] = getWholeKey(entity, oper);
            }
            // Entities that end with no operations are skipped; the others have all their keys
            // removed in one call.
            getDisCache().remove(keys);
        }

    }

    /**
     * Passes the keys straight to the cache, so they must already be whole keys, for example from
     * getWholeKey.
     */
    public static void removeCacheByKeys(final String[] keys) {
        getDisCache().remove(keys);
    }

    /**
     * Keeps the isallownextparticipant set for an entity and operation in step with one definition
     * being switched. state must not be null, since it is unboxed in the if.
     */
    public static void updateProcessDefAllowNextParticipantWhenStart(Boolean state, Long processDefId, String entityNumber,
                                                                     String operation) {

        String key = getWholeKey("isallownextparticipant", entityNumber, operation);

        // The set is filled from the database first when absent, so that adding one id does not
        // leave a set that lacks the other matching definitions.
        if (!getDisCache().contains(key)) {
            initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
        }
        if (state) {
            // Dropping the "-1" marker before adding a real id keeps the set from holding both.
            getDisCache().removeSetValues(key, new String[]{EMPTYVALUE});
            getDisCache().addToSet(key, new String[]{String.valueOf(processDefId)});
        } else {
            getDisCache().removeSetValues(key, new String[]{String.valueOf(processDefId)});
        }

    }

    /**
     * Reloads the set from wf_processconfig rows that allow choosing the next person and match the
     * entity and operation, replacing any cached set; no TTL is passed. With no rows the set holds
     * only "-1". Returns what was stored.
     */
    private static String[] initProcessDefAllowNextParticipantWhenStart(String entityNumber, String operation, String key) {
        QFilter isAllowNextPersonFilter = new QFilter("isallownextperson", "=", '1');
        QFilter entityNumberFilter = new QFilter("entitynumber", "=", entityNumber);
        // The operation column can hold a comma-separated list, so submit matches submit,
        // save,submit, save,submit,audit and submit,audit.
        QFilter operationFilter = new QFilter("operation", "=", operation).or("operation", "like", "%," + operation)
                .or("operation", "like", "%," + operation + ",%").or("operation", "like", operation + ",%");
        QFilter[] filters = new QFilter[]{isAllowNextPersonFilter, entityNumberFilter, operationFilter};
        DynamicObjectCollection procs = QueryServiceHelper.query("wf_processconfig", "procdefid", filters);
        List<String> procDefIds = new ArrayList<>();
        getDisCache().remove(key);
        if ((procs != null) && procs.size() > 0) {
            for (DynamicObject proc : procs) {
                Long procdefId = proc.getLong("procdefid");
                procDefIds.add(procdefId.toString());
            }
        } else {
            procDefIds.add(EMPTYVALUE);
        }
        String[] ret = procDefIds.toArray(new String[procDefIds.size()]);
        getDisCache().addToSet(key, ret);
        return ret;
    }

    /**
     * Uses the cached set, loading it on a miss, and answers true when the set holds more than one
     * id or a single id other than "-1".
     */
    public static boolean isAllowNextParticipantWhenStart(String entityNumber, String operation) {
        String key = getWholeKey("isallownextparticipant", entityNumber, operation);
        boolean ret = false;
        String[] processDefIds = null;
        if (!getDisCache().contains(key)) {
            processDefIds = initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
        } else {
            processDefIds = getDisCache().getSetValues(key);
        }
        if ((processDefIds != null) && ((processDefIds.length > 1)
                || ((processDefIds.length == 1) && !EMPTYVALUE.equals(processDefIds[0])))) {
            ret = true;
        }
        return ret;
    }

    /**
     * 把存在流程记录表的DBRouteKey放入缓存中
     */
    public static void putJobSourceOfDBRouteKey(String dbRouteKey) {
        // The scanned route key set here has no TTL, while the event job set below expires after
        // three days.
        String key = getWholeKey(SCANDBOFJOB);
        getDisCache().addToSet(key, new String[]{String.valueOf(dbRouteKey)});
    }

    public static String[] getJobSourceOfDBRouteKey() {
        String key = getWholeKey(SCANDBOFJOB);
        return getDisCache().getSetValues(key);
    }

    public static void removeJobSourceOfDBRouteKey(String dbRouteKey) {
        String key = getWholeKey(SCANDBOFJOB);
        getDisCache().removeSetValues(key, new String[]{dbRouteKey});
    }

    public static void putEventJobSourceOfDbRouteKey(String dbRouteKey) {
        String key = getWholeKey("scanDBOfEventJob");
        getDisCache().addToSet(key, new String[]{String.valueOf(dbRouteKey)}, ThreeDays);
    }

    /**
     * True only when the route key is in the cached event job set; a null set from the cache
     * counts as absent.
     */
    public static boolean existEvtJobRecordTable(String dbRouteKey) {
        String[] catchDbKey = getEventJobSourceOfDBRouteKey();
        if (catchDbKey == null) {
            return false;
        }
        return Arrays.asList(catchDbKey).contains(dbRouteKey);
    }

    public static String[] getEventJobSourceOfDBRouteKey() {
        String key = getWholeKey("scanDBOfEventJob");
        return getDisCache().getSetValues(key);
    }

    public static void removeSingleEventJobSourceOfDBRouteKey(String dbRouteKey) {
        String key = getWholeKey("scanDBOfEventJob");
        getDisCache().removeSetValues(key, new String[]{dbRouteKey});
    }

    public static void removeEventJobSourceOfDBRouteKey(String dbkey) {
        //同时删除事件jobkey和businesskey的缓存信息
        getDisCache().remove(new String[]{getWholeKey("scanDBOfEventJob"), getWholeKey("scanDBOfEventBusinessKey")});
    }

    /**
     * 历史记录
     */
    @Deprecated
    public static String[] getWithdrawDeleteBizJobIds() {
        // These deprecated helpers use the bare withdrawDeleteBizJobIds key, while
        // putWithdrawDeleteBizJobs appends an entity number, so the two groups do not see each
        // other's entries.
        String key = getWholeKey("withdrawDeleteBizJobIds");
        return getDisCache().getSetValues(key);
    }

    @Deprecated
    public static void setWithdrawDeleteBizJobIds(String[] businesskeys) {
        String key = getWholeKey("withdrawDeleteBizJobIds");
        getDisCache().addToSet(key, businesskeys);
    }

    @Deprecated
    public static void removerWithdrawDeleteBizJobIds(String jobId) {
        String key = getWholeKey("withdrawDeleteBizJobIds");
        getDisCache().removeSetValues(key, new String[]{jobId});
    }

    @Deprecated
    public static void removerWithdrawDeleteBizJobIds(String[] jobIds) {
        String key = getWholeKey("withdrawDeleteBizJobIds");
        getDisCache().removeSetValues(key, jobIds);
    }

    /**
     * Kept as no-ops: nothing is stored, and the getter below always returns an empty array.
     */
    @Deprecated
    public static void addProcDefIdsOfTheEndedProcess(String procDefId) {
    }

    @Deprecated
    public static String[] getProcDefIdsOfTheEndedProcess() {
        return new String[0];
    }

    @Deprecated
    public static void removeProcDefIdsOfTheEndedProcess(String[] procDefIds) {
    }

    public static final String V_OPERATION = "operation";

    public static final String SCANDBOFJOB = "scanDBOfJob";

    /**
     * 当前执行中的工作流事务id用来判断是否该任务已在执行中
     */
    public static final String CURRENTEXECUTEJOB = "CURRENTEXECUTEJOB";

    public static final String CURRENTEXECUTEROOTJOB = "CURRENTEXECUTEROOTJOB";

    public static final String APPIDOFJOB = "appIdOfJob";

    public static final String EXECUTINGREPAIRTASK = "EXECUTINGREPAIRTASK";

    public static final String WITHDRAWMARKKEY = "withdrawMarkKey/%s";

    //后台数据维护任务避免重复执行
    private final static String EXECUTINGADMINUPDATE = "executingAdminUpdate";
    private final static String BATCHTRANSFER = "batchTransfer";

    //EightHours 60 * 60 * 8
    private static final int EightHours = 28800;
    //TenMinutes 60 * 10
    private static final int TenMinutes = 600;
    //FourHours 60 * 60 * 4
    private static final int FourHours = 14400;
    //OneHour 60 * 60
    private static final int OneHour = 3600;
    //OneDay 60 * 60 * 24
    private static final int OneDay = 86400;
    //ThreeDays 60 * 60 * 24 * 3
    private static final int ThreeDays = 259200;
    //TwoMINITUE 2 * 60
    private static final int TwoMINITUE = 120;

    private static final Log logger = LogFactory.getLog(WfCacheHelper.class);

    public static void putCurrentExecuteJobState(Long id, String businessKey, String entityNumber) {
        // Adds the job id to the set of jobs running for one business key, which expires after an
        // hour.
        String key = getWholeKey("CURRENTEXECUTEJOB", businessKey);
        getDisCache().addToSet(key, new String[]{String.valueOf(id)}, OneHour);
    }

    public static void removeCurrentExecuteJobState(Long id, String businessKey) {
        String key = getWholeKey("CURRENTEXECUTEJOB", businessKey);
        getDisCache().removeSetValues(key, new String[]{String.valueOf(id)});
    }

    /**
     * True only when this particular job id is in the business key's set;
     * isCurrentExecuting(String) below answers for any id.
     */
    public static boolean isCurrentExecuting(Long id, String businessKey) {
        String key = getWholeKey("CURRENTEXECUTEJOB", businessKey);
        String[] ids = getDisCache().getSetValues(key);
        return WfUtils.inArray(ids, String.valueOf(id));
    }

    //正在执行的根job
    public static void putCurrentExecuteRootJob(Long rootid) {
        // The set's only member is the root id itself, so its presence marks the root job as
        // running; this put gives a ten-minute TTL.
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        getDisCache().addToSet(key, new String[]{rootIdStr}, TenMinutes);
    }

    public static int putCurrentExecuteRootJobInc(Long rootid) {
        // Same key and member as putCurrentExecuteRootJob but with a one-hour TTL, handing the int
        // result of addToSet back to the caller.
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        return getDisCache().addToSet(key, new String[]{rootIdStr}, OneHour);
    }

    public static void removeCurrentExecuteRootJob(Long rootid) {
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        getDisCache().removeSetValues(key, new String[]{rootIdStr});
    }

    public static int putCurrentExecuteBySceneAndKey(String markId) {
        // The mark id is both the key part and the only member, so any non-empty result from the
        // getter means the scene is marked; the mark lasts ten minutes.
        String key = getWholeKey(markId);
        return getDisCache().addToSet(key, new String[]{markId}, TenMinutes);
    }

    public static String[] getCurrentExecuteBySceneAndKey(String markId) {
        String key = getWholeKey(markId);
        return getDisCache().getSetValues(key);
    }

    public static void removeCurrentExecuteBySceneAndKey(String markId) {
        String key = getWholeKey(markId);
        getDisCache().remove(key);
    }

    public static boolean isCurrentExecutingJob(Long rootid) {
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        String[] ids = getDisCache().getSetValues(key);
        return WfUtils.inArray(ids, rootIdStr);
    }

    //当前执行中的工作流事务对应的业务数据标识，用来判断是否该任务已在执行中,最长保存3天
    public static final String CURRENTJOBGYENTITY = "CURRENTJOBGYENTITY";

    public static void putExecutingBusinesskeysByEntityNumber(String businessKey, String entityNumber) {
        // An empty business key is ignored; otherwise the key goes into its bucket set for the
        // entity, kept for three days.
        if (WfUtils.isEmpty(businessKey)) {
            return;
        }
        String entityKey = getWholeKeyWithBucketNum(CURRENTJOBGYENTITY, entityNumber, businessKey);
        getDisCache().addToSet(entityKey, new String[]{businessKey}, ThreeDays);
        logger.debug(String.format("CURRENTJOBGYENTITY[%s]add，key[%s]", businessKey, entityKey));
    }

    public static boolean isNumberStr(String str) {
        // Matches digits only, and also matches the empty string because of the *; the pattern is
        // compiled on each call.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }


    public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber) {
        return getExecutingBusinesskeysByEntityNumber(entityNumber, new ArrayList<>());
    }

    public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber, List<String> businessKeys) {
        // Collects into one set the members of the bucket sets and of the legacy unbucketed key,
        // so entries written before bucketing are still found and duplicates collapse.
        Set<String> values = new HashSet<>();
        //获取分桶的值
        getEntityAllPksFromEachBucket(CURRENTJOBGYENTITY, entityNumber, values, businessKeys);

        //获取原有无分桶的值
        String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
        Collections.addAll(values, getDisCache().getSetValues(entityKey));

        return values.toArray(new String[0]);
    }


    public static void removeExecutingJobGYEntityOfCurrentBusiness(String businessKey, String entityNumber) {
        // Removes the key from its bucket set and then from the legacy unbucketed set, which may
        // still hold it from before bucketing.
        if (WfUtils.isNotEmpty(businessKey)) {
            String entityKey = getWholeKeyWithBucketNum(CURRENTJOBGYENTITY, entityNumber, businessKey);
            getDisCache().removeSetValues(entityKey, new String[]{businessKey});
        }

        //原账套旧有数据处理
        String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
        getDisCache().removeSetValues(entityKey, new String[]{businessKey});
    }

    //避免多个实例同时执行一个工作流事务
    public static void removeExecutingJobOfCurrentBusiness(String businessKey, String entityNumber) {
        // Deletes the whole set of the business key, so every job id recorded for it by
        // putCurrentExecuteJobState is cleared at once.
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        getDisCache().remove(key);
    }

    /**
     * True when any job id is recorded for the business key.
     */
    public static boolean isCurrentExecuting(String businessKey) {
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        String[] ids = getDisCache().getSetValues(key);
        return ids != null && ids.length > 0;
    }

    public static final String EXTEXPRESSIONPROPS = "extExpressionProps";

    public static void putAllExtExpressionProps(Map<String, String> props) {
        // The properties are stored under one key with no TTL; single entries are read back
        // through getAll.
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        getDisCache().put(key, props);
    }

    public static void removeAllExtExpressionProps() {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        getDisCache().remove(key);
    }

    public static String getExtExpressionPropByNumber(String number) {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        Map<String, String> props = getDisCache().getAll(key);
        return props.get(number);
    }

    public static Map<String, String> getExtExpressionProps() {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        return getDisCache().getAll(key);
    }

    /**
     * 方案多语言数据缓存
     */
    public static String getSchemeMultiLangDatas(Long schemeId) {
        // Multi-language text of one scheme, held for eight hours.
        final String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS, String.valueOf(schemeId));
        return (String) getDisCache().get(wholeKey);
    }

    public static void putSchemeMultiLangDatas(Long schemeId, String multiLangDatas) {
        final String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS, String.valueOf(schemeId));
        getDisCache().put(wholeKey, multiLangDatas, EightHours);
    }

    public static void removeSchemeMultiLangDatas(Long schemeId) {
        final String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS, String.valueOf(schemeId));
        getDisCache().remove(wholeKey);
    }

    /**
     * 得到动态配置类是否变更
     *
     * @param appConfigKey 应用配置缓存key
     * @param stencilType  本应用下的类型含ISV的
     */
    public static String getDynModelConfig(String appConfigKey, String stencilType) {
        // appConfigKey is used as given, not passed through getWholeKey.
        Map<String, String> config = getDisCache().getAll(appConfigKey);
        return config.get(stencilType);
    }

    public static void putDynModelConfig(String appConfigKey, String stencilType, String updateTime) {
        // Reads the whole map, changes one entry and writes the map back with an eight-hour TTL,
        // so the other entries are kept.
        Map<String, String> config = getDisCache().getAll(appConfigKey);
        config.put(stencilType, updateTime);
        getDisCache().put(appConfigKey, config, EightHours);
    }

    public static String getISVModelConfig(String isv) {
        String isvConfigKey = getWholeKey(ISVMODELCONFIG);
        Map<String, String> config = getDisCache().getAll(isvConfigKey);
        return config.get(isv);
    }

    public static void putISVModelConfig(String isv, String modelConfig) {
        String isvConfigKey = getWholeKey(ISVMODELCONFIG);
        // Same read, change and write-back pattern as putDynModelConfig, but under an
        // account-scoped key and with no TTL.
        Map<String, String> config = getDisCache().getAll(isvConfigKey);
        config.put(isv, modelConfig);
        getDisCache().put(isvConfigKey, config);
    }

    public static void removeISVModelConfig(String isv) {
        String isvConfigKey = getWholeKey(ISVMODELCONFIG);
        getDisCache().remove(isvConfigKey, isv);
    }

    public static String getAppIdByEntityNumber(final String entityNumber) {
        // Cache-aside lookup under the key from ModelConfigUtil: on a miss the app id is fetched
        // from BizAppServiceHelp and stored without TTL. An empty result is not stored, so the
        // service is asked again on every call for that entity.
        String key = ModelConfigUtil.getEntityNumberKey(entityNumber);
        String appId = (String) getDisCache().get(key);
        if (appId == null) {
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
            if (WfUtils.isNotEmpty(appId)) {
                getDisCache().put(key, appId);
            }
        }
        return appId;
    }

    @Deprecated
    public static void addDeletedBusinessKeys(String businessKey) {
        // Deprecated account-wide set of deleted business keys, added with a ten-minute TTL.
        String key = getWholeKey(DELETEDBUSINESSKEYS);
        getDisCache().addToSet(key, new String[]{businessKey}, TenMinutes);
    }

    @Deprecated
    public static void removeDeletedBusinessKeys(String[] businessKeys) {
        String key = getWholeKey(DELETEDBUSINESSKEYS);
        getDisCache().removeSetValues(key, businessKeys);
    }

    @Deprecated
    public static String[] getDeletedBusinessKeys() {
        String key = getWholeKey(DELETEDBUSINESSKEYS);
        return getDisCache().getSetValues(key);
    }

    public static void addDeletedTaskIds(String proInstId, String[] taskIds) {
        // Deleted task ids are kept per process instance for ten minutes.
        String key = getWholeKey(DELETEDTASKIDS, proInstId);
        getDisCache().addToSet(key, taskIds, TenMinutes);
    }

    public static void removeDeletedTaskIds(String proInstId, String[] taskIds) {
        String key = getWholeKey(DELETEDTASKIDS, proInstId);
        getDisCache().removeSetValues(key, taskIds);
    }

    public static String[] getDeletedTaskIds(String proInstId) {
        String key = getWholeKey(DELETEDTASKIDS, proInstId);
        return getDisCache().getSetValues(key);
    }


    /**
     * 多次返签防止变量不正确
     */
    @Deprecated
    public static void putMultiInstVariable(Long procInstId, String activityId, String key, String value) {
        // Key combines process instance id, activity id and variable name; no TTL is set.
        String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
        getDisCache().put(wholeKey, value);
    }

    @Deprecated
    public static String getMultiInstVariable(Long procInstId, String activityId, String key) {
        String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
        return (String) getDisCache().get(wholeKey);
    }

    @Deprecated
    public static void removeMultiInstVariable(Long procInstId, String activityId, String key) {
        String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
        getDisCache().remove(wholeKey);
    }

    public static void putMicroOperateVariable(Long microOperateVariable, String value) {
        // The value is kept for an hour; the getter expects JSON text and returns it parsed as a
        // Map, or null when absent or empty.
        String wholeKey = getWholeKey(MICROOPERATEVARIABLE, String.valueOf(microOperateVariable));
        getDisCache().put(wholeKey, value, OneHour);
    }

    public static Map<String, Object> getMicroOperateVariable(Long microOperateVariable) {
        String wholeKey = getWholeKey(MICROOPERATEVARIABLE, String.valueOf(microOperateVariable));
        String result = (String) getDisCache().get(wholeKey);
        if (WfUtils.isNotEmpty(result)) {
            return SerializationUtils.fromJsonString(result, Map.class);
        }
        return null;
    }

    public static void removeMicroOperateVariable(Long microOperateVariable) {
        String wholeKey = getWholeKey(MICROOPERATEVARIABLE, String.valueOf(microOperateVariable));
        getDisCache().remove(wholeKey);
    }


    /**
     * 动态流程实例相关
     */
    public static void markProcessInstanceIsDynamic(Long procInstId, Map<String, String> val) {
        // Marks a process instance as dynamic for ten minutes by storing its attribute map;
        // getCachedSchemeId reads its scheme or procinstance entry.
        String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
        getDisCache().put(wholeKey, val, TenMinutes);
    }

    public static Map<String, String> getCachedDynamicProcessInstance(Long procInstId) {
        String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
        return getDisCache().getAll(wholeKey);
    }

    public static void removeCachedDynamicProcessInstance(Long procInstId) {
        String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
        getDisCache().remove(wholeKey);
    }

    /**
     * 根据缓存目标id得到方案id
     */
    public static Long getCachedSchemeId(Long processInstanceId) {
        // Prefers the scheme entry; otherwise takes the text after the first '#' in procinstance,
        // so "123#456" gives 456. That text must be a number or Long.valueOf throws; without
        // either entry the result is null.
        Long schemeId = null;
        final Map<String, String> cacheVal = getCachedDynamicProcessInstance(processInstanceId);
        if (cacheVal != null) {
            if (cacheVal.get("scheme") != null) {
                schemeId = Long.valueOf(cacheVal.get("scheme"));
            } else if(cacheVal.get("procinstance") != null) {
                final String procInstance = cacheVal.get("procinstance");
                if(procInstance != null && procInstance.contains("#") && procInstance.length() > 1){
                    schemeId = Long.valueOf(procInstance.substring(procInstance.indexOf('#') + 1));
                }
            }
        }
        return schemeId;
    }


    public static void putTestingPlanData(String key, String[] values) {
        // Values are added to the set for the key and kept for an hour.
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        getDisCache().addToSet(wholeKey, values, OneHour);
    }

    public static String[] getTestingPlanData(String key) {
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        return getDisCache().getSetValues(wholeKey);
    }

    public static void removeTestingPlanData(String key) {
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        getDisCache().remove(wholeKey);
    }


    //消息服务
    public static boolean isOlderMsgConfig(String accountId, String tag) {
        // True when the tag is null or differs from the hash tag the message service reports for
        // the account.
        IMessageService service = ServiceFactory.getService(IMessageService.class);
        String hashTag = service.getHashTag(accountId);
        return tag == null || !tag.equals(hashTag);
    }

    public static String getMsgConfig() {
        IMessageService service = ServiceFactory.getService(IMessageService.class);
        return service.getHashTag(getAccountId());
    }

    @Deprecated
    public static void putMsgConfig(String accountId, String tag) {
        // Deprecated; the account id comes first in the key parts here, and an empty tag is not
        // stored.
        String key = getWholeKey(accountId, "msgConfig");
        if (WfUtils.isNotEmpty(tag)) {
            getDisCache().put(key, tag, FourHours);
        }
    }

    public static final String MSGCHANNEL = "msgChannel";

    @Deprecated
    public static String getDefaultNotifyType(String type) {
        String key = getWholeKey(MSGCHANNEL, type);
        return (String) getDisCache().get(key);
    }

    @Deprecated
    public static void putDefaultNotifyType(String type, String val) {
        String key = getWholeKey(MSGCHANNEL, type);
        getDisCache().put(key, val, FourHours);
    }

    public static void removeDefaultNotifyType(String type) {
        String key = getWholeKey(MSGCHANNEL, type);
        getDisCache().remove(key);
    }

    public static void removeAllSet(String targetKey) {
        String wholeKey = getWholeKey(targetKey);
        getDisCache().remove(wholeKey);
    }

    public static void removeSetOfSome(String targetKey, String[] some) {
        String wholeKey = getWholeKey(targetKey);
        getDisCache().removeSetValues(wholeKey, some);
    }

    /**
     * valueType 0 reads a single value, 1 a set, any other number a map. When
     * WfUtils.isNotEmptyString accepts the result it is returned as JSON text; otherwise the raw
     * result is returned.
     */
    public static Object getCacheValue(String targetKey, int valueType) {
        String wholeKey = getWholeKey(targetKey);
        Object tmp = null;
        if (valueType == 0) {
            tmp = getDisCache().get(wholeKey);
        } else if (valueType == 1) {
            tmp = getDisCache().getSetValues(wholeKey);
        } else {
            tmp = getDisCache().getAll(wholeKey);
        }
        if (WfUtils.isNotEmptyString(tmp)) {
            tmp = SerializationUtils.toJsonString(tmp);
        }
        return tmp;
    }

    /**
     * 任务处理锁
     */
    public static void putJobLock(String type, String executionId) {
        // Marks the execution as being handled for two minutes under a key of type and execution
        // id; hasJobLock only checks that the key exists, so the mark lapses by itself if
        // removeJobLock is never called.
        String key = getWholeKey(type, executionId);
        getDisCache().put(key, executionId, TwoMINITUE);
    }

    public static boolean hasJobLock(String type, String executionId) {
        String key = getWholeKey(type, executionId);
        return getDisCache().get(key) != null;
    }

    public static void removeJobLock(String type, String executionId) {
        String key = getWholeKey(type, executionId);
        getDisCache().remove(key);
    }

    /**
     * 功能描述: 判断该源节点是否已在下游生成了目标节点
     */
    public static boolean isSettedTargetActInstId(Long processInstanceId, Long srcActInstId) {
        // Presence of the key means the source activity instance has already produced a target in
        // this process instance; setTargetActInstId stores the target id for two minutes.
        String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
        return getDisCache().get(key) != null;
    }

    public static void setTargetActInstId(Long processInstanceId, Long srcActInstId, Long targetActInstId) {
        String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
        getDisCache().put(key, String.valueOf(targetActInstId), TwoMINITUE);
    }

    public static void removeTargetActInstId(Long processInstanceId, Long srcActInstId) {
        String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));

        getDisCache().remove(key);
    }

    public static boolean isSettedYunzhijiaTaskParentId(Long parentTaskId) {
        // Presence marks a parent task id as handled; the setter below keeps the mark ten minutes.
        String key = getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
        return getDisCache().get(key) != null;
    }

    public static void setYunzhijiaTaskParentId(Long parentTaskId) {
        String key = getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
        getDisCache().put(key, String.valueOf(parentTaskId), TenMinutes);
    }

    private static final String HANDLEDREQUEST = "handledRequest";

    /**
     * 判断请求是否已处理，避免重复执行
     */
    public static boolean isHandledRequest(String scene, String value) {
        // A request is seen as handled while the key for its scene and value exists;
        // setHandledRequest keeps it two minutes.
        final String key = getWholeKey(HANDLEDREQUEST, scene, value);
        return getDisCache().get(key) != null;
    }

    public static void setHandledRequest(String scene, String value) {
        final String key = getWholeKey(HANDLEDREQUEST, scene, value);
        getDisCache().put(key, "true", TwoMINITUE);
    }

    public static void removeHandledRequest(String scene, String value) {
        final String key = getWholeKey(HANDLEDREQUEST, scene, value);
        getDisCache().remove(key);
    }

    /**
     * 根据用户id获取用户姓名
     */
    private static final String USERNAME = "USERNAME";

    /**
     * 用户名以多语言字符串存储
     */
    public static ILocaleString getUserName(String userId) {
        // User names are stored as JSON of a LocaleString for three days and parsed back here; an
        // absent or empty entry gives null.
        final String key = getWholeKey(USERNAME, userId);
        final String value = (String) getDisCache().get(key);
        if (WfUtils.isNotEmpty(value)) {
            return SerializationUtils.fromJsonString(value, LocaleString.class);
        }
        return null;
    }

    /**
     * 只用ILocaleString,转json
     */
    public static void putUserName(String userId, ILocaleString localString) {
        // A null name is not cached, so the next lookup misses again.
        if (localString != null) {
            final String key = getWholeKey(USERNAME, userId);
            getDisCache().put(key, SerializationUtils.toJsonString(localString), ThreeDays);
        }
    }

    public static void clearUserName(String userId) {
        final String key = getWholeKey(USERNAME, userId);
        getDisCache().remove(key);
    }


    /**
     * 获取数据项中是否有重复的名字
     */
    private static final String REPEATUSERNAME = "REPEAT_USERNAME";

    public static String getRepeatUserNameFlag(String userName, String lang) {
        // Blank name or language gives null without a cache read. The key part joins both with
        // '_', so user u1 in zh_CN uses u1_zh_CN.
        if (WfUtils.isEmpty(userName) || WfUtils.isEmpty(lang)) {
            return null;
        }
        final String key = getWholeKey(REPEATUSERNAME, userName + '_' + lang);
        return (String) getDisCache().get(key);
    }

    public static void putRepeatUserNameFlag(String userName, String lang) {
        if (WfUtils.isEmpty(userName) || WfUtils.isEmpty(lang)) {
            return;
        }
        final String key = getWholeKey(REPEATUSERNAME, userName + '_' + lang);
        getDisCache().put(key, Boolean.TRUE.toString(), ThreeDays);
    }

    public static void clearRepeatUserNameFlag(String userName, String lang) {
        if (WfUtils.isEmpty(userName) || WfUtils.isEmpty(lang)) {
            return;
        }
        final String key = getWholeKey(REPEATUSERNAME, userName + '_' + lang);
        getDisCache().remove(key);
    }


    /**
     * 通用缓存 read
     */
    public static String getCacheValue(String cacheKey) {
        // Returns the stored value as JSON text, or "" when it is absent, rejected by
        // WfUtils.isNotEmptyString or fails to serialize; the failure is logged.
        final String key = getWholeKey(cacheKey);
        final Object value = getDisCache().get(key);
        try {
            if (WfUtils.isNotEmptyString(value)) {
                return SerializationUtils.toJsonString(value);
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return "";
    }

    /**
     * 大表分表，判断有无该流水表
     */
    private static final String WFJOBRECORDTABLE = "WFJOBRECORDTABLE";

    public static boolean existWfJobRecordTable(String dbRouteKey) {
        // The set of route keys whose job record table exists is account-wide and has no TTL.
        final String key = getWholeKey(WFJOBRECORDTABLE);
        String[] routeKeys = getDisCache().getSetValues(key);
        return WfUtils.inArray(routeKeys, dbRouteKey);
    }

    public static void putWfJobRecordTable(String dbRouteKey, Boolean exist) {
        final String key = getWholeKey(WFJOBRECORDTABLE);
        getDisCache().addToSet(key, new String[]{dbRouteKey});
    }

    public static void removeWfJobRecordTable() {
        final String key = getWholeKey(WFJOBRECORDTABLE);
        getDisCache().remove(key);
    }


    /**
     * 管理员特殊处理
     */
    @Deprecated
    public static void putWfAdminUserIdsCache(String value) {
    }

    /**
     * Deprecated no-op group: nothing is stored and the getter always returns "".
     */
    @Deprecated
    public static String getWfAdminUserIdsCache() {
        return "";
    }

    @Deprecated
    public static void removeWfAdminUserIdsCache() {
    }

    public static void putWfAdminCache(String cacheKey, String userId, String value) {
        // Key combines the caller's cache key with the user id; entries last eight hours.
        String key = getWholeKey(cacheKey, userId);
        getDisCache().put(key, value, EightHours);
    }

    public static String getWfAdminCache(String cacheKey, String userId) {
        String key = getWholeKey(cacheKey, userId);
        return (String) getDisCache().get(key);
    }

    public static void removeWfAdminCache(String cacheKey, String userId) {
        String key = getWholeKey(cacheKey, userId);
        getDisCache().remove(key);
    }


    /**
     * 单据异常创建任务缓存
     */
    private static final String BILLEXCEPTIONCREATETASK = "BECT";

    public static void putBillExceptionCreateTaskCache(String businesskey, String taskId) {
        // Maps a business key to the task id created for its exception, for eight hours.
        String key = getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
        getDisCache().put(key, taskId, EightHours);
    }

    public static void removeBillExceptionCreateTaskCache(String businesskey) {
        String key = getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
        getDisCache().remove(key);
    }

    public static String getBillExceptionCreateTaskCache(String businesskey) {
        String key = getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
        return (String) getDisCache().get(key);
    }


    /**
     * 标识异常修复任务执行，避免重复执行
     */
    public static String getRepairTaskCache() {
        // A non-null result means a repair task is running; putRepairTaskCache stores the key as
        // its own value with no TTL, so the mark stays until removeRepairTaskCache.
        final String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
        return (String) getDisCache().get(wholeKey);
    }

    public static void putRepairTaskCache() {
        final String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
        getDisCache().put(wholeKey, wholeKey);
    }

    public static void removeRepairTaskCache() {
        final String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
        getDisCache().remove(wholeKey);
    }

    /**
     * 状态锁
     */
    private static final String BLOCKSTATE = "BSTATE";

    public static boolean exsitBlockState(String stateKey) {
        // Checks only that the state key exists; setBlockState stores without TTL.
        String key = getWholeKey(BLOCKSTATE, stateKey);
        return getDisCache().contains(key);
    }

    public static void setBlockState(String stateKey, String state) {
        String key = getWholeKey(BLOCKSTATE, stateKey);
        getDisCache().put(key, state);
    }

    public static void removeBlockState(String stateKey) {
        String key = getWholeKey(BLOCKSTATE, stateKey);
        getDisCache().remove(key);
    }


    /**
     * 消息阻塞队列
     */
    private static final String BLOCKQUEUE = "BQUEUE";

    /**
     * Takes the head of the queue by reading index 0 and then removing it, under a cluster lock on
     * the queue so that two consumers never take the same head. Returns null when the queue is empty.
     */
    public static String getBlockedItem(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        // try-with-resources unlocks on every path, including the return of the head inside the
        // block.
        try (DLock lock = DLock.create(String.format("wf/blockqueue/%s", key)).fastMode()) {
            lock.lock();
            int len = getDisCache().getListLength(key);
            if (len > 0) {
                String item = getDisCache().getListObject(key, 0);
                getDisCache().removeListObject(key, 0);
                return item;
            }
        }
        return null;
    }

    public static void setBlockedItem(String blockQueueKey, String data) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        // Appends without taking the queue lock and without TTL; getBlockedItem takes from index
        // 0.
        getDisCache().addList(key, new String[]{data});
    }

    public static void removeBlockQueue(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        getDisCache().remove(key);
    }

    public static int getBlockQueueLength(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        return getDisCache().getListLength(key);
    }

    public static List<String> getBlockQueueValus(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        // An absent or empty list gives an empty list; otherwise a fixed-size list view of the
        // array is returned.
        String[] queue = getDisCache().getList(key);
        if (queue == null || queue.length < 1) {
            return Collections.emptyList();
        }
        return Arrays.asList(queue);
    }


    /**
     * 功能描述: 模型配置数据
     */
    public static String getModelConfigFormatter(String configType, String formatterKey) {
        // Formatter values are keyed by config type and formatter key with no TTL.
        String key = getWholeKey(configType, formatterKey);
        return (String) getDisCache().get(key);
    }

    public static void putModelConfigFormatter(String configType, String formatterKey, String formmaterValue) {
        String key = getWholeKey(configType, formatterKey);
        getDisCache().put(key, formmaterValue);
    }

    /**
     * 功能描述: 缓存收件人的id用作在针对同一张单据流转的时候的转办操作，不用每次都判断该用户是否在规则内
     * 判断收件人是否在该缓存集合中，在则转办给第二处理人，没在后续走正常业务逻辑
     */
    private static final String ADDRESSPK = "addressPks";
    private static final String TESTJOBANDMQ = "testJobAndMQ";

    public static void putAddressPks(String entityNumber, List<String> pks) {
        // Adds the recipient pks to their bucket sets for the entity, each set kept for eight
        // hours.
        batchPutEntityPksInCache(ADDRESSPK, entityNumber, pks, EightHours);
    }

    /**
     * 历史记录
     */
    @Deprecated
    public static String[] getAddressPks(String entityNumber) {
        return new String[0];
    }

    public static boolean existAddressPk(String entityNumber, String pk) {
        // Checks only the bucket the pk maps to, so it relies on the pk having been written
        // through the same bucketing.
        final String key = getWholeKeyWithBucketNum(ADDRESSPK, entityNumber, pk);
        String[] ret = getDisCache().getSetValues(key);
        return Arrays.asList(ret).contains(pk);
    }

    //转办后去掉收件人缓存，代表转办成功
    public static void removeAddressPks(String entityNumber, String pk) {
        final String key = getWholeKeyWithBucketNum(ADDRESSPK, entityNumber, pk);
        getDisCache().removeSetValues(key, new String[]{pk});
    }

    //转办后批量去掉收件人缓存，代表转办成功
    public static void removeAddressPksBatch(String entityNumber, String[] pks) {
        // pks must not be null, since Arrays.asList is applied directly.
        batchRemoveEntityPksInCache(ADDRESSPK, entityNumber, Arrays.asList(pks));
    }

    //put当前elasticjob与消息消费是否通过
    public static void putCurrentMQDealResult() {
        String key = getWholeKey(TESTJOBANDMQ);
        getDisCache().put(key, "ture");//前面环境没有手动关闭这个job且没有摧毁缓存，判断这个key对应的值判断这个前面的环境是否存在
    }

    //get当前elasticjob与消息消费是否通过
    public static String getCurrentMQDealResult() {
        String key = getWholeKey(TESTJOBANDMQ);
        return (String) getDisCache().get(key);
    }

    //清除测试环境
    public static void removeMQDealResult() {
        String key = getWholeKey(TESTJOBANDMQ);
        getDisCache().remove(key);
    }


    /**
     * 当前执行中的工作流所属的应用标识
     */
    public static void putJobSourceOfAppId(String appId) {
        // App ids of running workflows are kept in one account-wide set, each add given an
        // eight-hour TTL.
        String key = getWholeKey(APPIDOFJOB);
        getDisCache().addToSet(key, new String[]{appId}, EightHours);
    }

    public static void putJobSourceOfAppId(String[] appIds) {
        String key = getWholeKey(APPIDOFJOB);
        getDisCache().addToSet(key, appIds, EightHours);
    }

    public static String[] getJobSourceOfAppId() {
        String key = getWholeKey(APPIDOFJOB);
        return getDisCache().getSetValues(key);
    }

    public static void removeJobSourceOfAppId(String appId) {
        String key = getWholeKey(APPIDOFJOB);
        getDisCache().removeSetValues(key, new String[]{appId});
    }

    private static final String AUTORECOVERSYSERRORPROCSSIGNPREFIX = "wf.autorecover";

    public static void putAutoRecoverSysErrorProcsSign() {
        // This key is built from the request context's account id with the wf.autorecover prefix,
        // not through getWholeKey, and is stored without TTL.
        String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".",
                new String[]{RequestContext.get().getAccountId()});
        getDisCache().put(key, "repair");
    }

    public static void removeAutoRecoverSysErrorProcsSign() {
        String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".",
                new String[]{RequestContext.get().getAccountId()});
        getDisCache().remove(key);
    }

    public static String getAutoRecoverSysErrorProcsSign() {
        String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".",
                new String[]{RequestContext.get().getAccountId()});
        return (String) getDisCache().get(key);
    }

    private static final String NODETEMPLATE = "nodeTemplate";
    private static final String NODETEMPLATEEXPEND = "nodeTemplateExpend";

    public static void putStencilConfigTime(String nodeTemplateNumber, String time) {
        // Update time of a node template, stored without TTL.
        String key = getWholeKey(NODETEMPLATE, nodeTemplateNumber);
        getDisCache().put(key, time);
    }

    public static void removeStencilConfigTime(String nodeTemplateNumber) {
        String key = getWholeKey(NODETEMPLATE, nodeTemplateNumber);
        getDisCache().remove(key);
    }

    public static String getStencilConfigTime(String nodeTemplateNumber) {
        String key = getWholeKey(NODETEMPLATE, nodeTemplateNumber);
        return (String) getDisCache().get(key);
    }

    public static void putNodeTemplateExpendData(String stencilType, List<NodeTemplate> nodeTemplates) {
        // Templates are stored as JSON text for three days; the getter returns that text unparsed.
        String key = getWholeKey(NODETEMPLATEEXPEND, stencilType);
        getDisCache().put(key, SerializationUtils.toJsonString(nodeTemplates), ThreeDays);
    }

    public static void removeNodeTemplateExpendData(String stencilType) {
        String key = getWholeKey(NODETEMPLATEEXPEND, stencilType);
        getDisCache().remove(key);
    }

    public static String getNodeTemplateExpendData(String stencilType) {
        String key = getWholeKey(NODETEMPLATEEXPEND, stencilType);
        return (String) getDisCache().get(key);
    }

    /**
     * 任务串行化
     * The parked job ids are a list in the order they were parked; the head is taken under a cluster
     * lock on the key, so each id is handed out once.
     */
    public static Long getNextSerialJob(String serialJobKey) {
        String key = getWholeKey(SERIALJOB, serialJobKey);
        try (DLock lock = DLock.create(String.format("wf/serialjob/%s", key)).fastMode()) {
            lock.lock();
            String id = getDisCache().getListObject(key, 0);
            // A null head means the list is empty or absent; nothing is removed then.
            if (id == null) {
                return null;
            }
            getDisCache().removeListObject(key, 0);
            return Long.valueOf(id);
        }
    }

    /**
     * Parks the job id at the end of the list; an id already parked is not added again.
     */
    public static void putSerialJobIds(String serialJobKey, Long jobId) {
        String key = getWholeKey(SERIALJOB, serialJobKey);
        String id = String.valueOf(jobId);
        try (DLock lock = DLock.create(String.format("wf/serialjob/%s", key)).fastMode()) {
            lock.lock();
            // The check and the add run under the same lock, so two callers parking the same id
            // cannot both add it.
            if (!Arrays.asList(getDisCache().getList(key)).contains(id)) {
                getDisCache().addList(key, new String[]{id}, ThreeDays);
            }
        }
    }

    public static void removeSerialJobIds(String serialJobKey) {
        String key = getWholeKey(SERIALJOB, serialJobKey);
        getDisCache().remove(key);
    }

    /**
     * 撤回删除待定任务流job
     */
    private final static String WITHDRAWDELETEBIZJOB = "withdrawDeleteBizJobIds";

    public static void putWithdrawDeleteBizJobs(String entityNumber, String[] jobIds) {
        // A null or empty array stores nothing.
        if (jobIds == null || jobIds.length == 0) {
            return;
        }
        // The set is per entity number and expires two minutes after the put.
        String key = getWholeKey(WITHDRAWDELETEBIZJOB, entityNumber);
        getDisCache().addToSet(key, jobIds, TwoMINITUE);
        return;
    }

    public static boolean existWithdrawDeleteBizJobs(String entityNumber, Long jobId) {
        String key = getWholeKey(WITHDRAWDELETEBIZJOB, entityNumber);
        String[] jobIds = getDisCache().getSetValues(key);
        if (jobIds != null && jobIds.length > 0) {
            return Arrays.asList(jobIds).contains(String.valueOf(jobId));
        }
        return false;
    }

    /**
     * 撤回后重新执行任务的根任务id
     */
    public static final String WITHDRAWTIMERORDEADJOBROOTID = "withdrawTimerOrDeadJobRootId";

    public static void putWithdrawTimerOrDeadJobRootId(String entityNumber, String[] rootJobIds) {
        // Root job ids are kept per entity for two minutes.
        String key = getWholeKey(WITHDRAWTIMERORDEADJOBROOTID, entityNumber);
        getDisCache().addToSet(key, rootJobIds, TwoMINITUE);
    }

    public static void removeWithdrawTimerOrDeadJobRootId(String entityNumber, String[] rootJobIds) {
        String key = getWholeKey(WITHDRAWTIMERORDEADJOBROOTID, entityNumber);
        getDisCache().removeSetValues(key, rootJobIds);
    }

    public static boolean existWithdrawTimerOrDeadJobRootId(String entityNumber, Long rootJobId) {
        String key = getWholeKey(WITHDRAWTIMERORDEADJOBROOTID, entityNumber);
        String[] rootJobIds = getDisCache().getSetValues(key);
        if (rootJobIds != null && rootJobIds.length > 0) {
            return Arrays.asList(rootJobIds).contains(String.valueOf(rootJobId));
        }
        return false;
    }

    /**
     * 去重缓存：避免重复启动流程
     */
    public static final String CURRENTSTARTPROCESSPK = "CURRENTSTARTPROCESSPK";
    //流程启动中缓存
    public static final String BIZFLOWSTARTING = "bizFlowStarting";

    public static void putCurrentStartProcessBusinessKey(String entityNumber, String businesskey) {
        // Bucketed by the business key, so the put, remove and exists calls for one key all touch
        // the same bucket set; the mark lasts two minutes.
        String key = getWholeKeyWithBucketNum(CURRENTSTARTPROCESSPK, entityNumber, businesskey);
        getDisCache().addToSet(key, new String[]{businesskey}, TwoMINITUE);
    }

    public static void removeCurrentStartProcessBusinessKey(String entityNumber, String businesskey) {
        String key = getWholeKeyWithBucketNum(CURRENTSTARTPROCESSPK, entityNumber, businesskey);
        getDisCache().removeSetValues(key, new String[]{businesskey});
    }

    public static void putBizFlowStarting(String businesskey) {
        // Marks the business key as starting a flow for two minutes; the getter returns "1" while
        // marked.
        String key = getWholeKey(BIZFLOWSTARTING, businesskey);
        getDisCache().put(key, "1", TwoMINITUE);
    }

    public static String getBizFlowStarting(String businesskey) {
        String key = getWholeKey(BIZFLOWSTARTING, businesskey);
        return (String) getDisCache().get(key);
    }

    public static void removeBizFlowStarting(String businesskey) {
        String key = getWholeKey(BIZFLOWSTARTING, businesskey);
        getDisCache().remove(key);
    }

    /**
     * 历史记录
     */
    @Deprecated
    public static String[] getCurrentStartProcessBusinessKey(String entityNumber) {
        return new String[0];
    }

    public static boolean existCurrentStartProcessBusinessKey(String entityNumber, String businesskey) {
        String key = getWholeKeyWithBucketNum(CURRENTSTARTPROCESSPK, entityNumber, businesskey);
        String[] ret = getDisCache().getSetValues(key);
        return Arrays.asList(ret).contains(businesskey);
    }

    private static final String CANREJECTLOCK = "canRejectLock";

    public static void putCanRejectLock(String key, String value) {
        // Stored without TTL; existCanRejectLock checks only that the key exists.
        String cacheKey = getWholeKey(CANREJECTLOCK, key);
        getDisCache().put(cacheKey, value);
    }

    public static boolean existCanRejectLock(String key) {
        String cacheKey = getWholeKey(CANREJECTLOCK, key);
        return getDisCache().contains(cacheKey);
    }

    public static void removeCanRejectLock(String key) {
        String cacheKey = getWholeKey(CANREJECTLOCK, key);
        getDisCache().remove(cacheKey);
    }

    /**
     * 复制消息模板
     */
    private static final String COPYMESSAGEMODEL = "copyMessageModel";

    public static void putCopyMessageModel(String copyObject) {
        // Key is per current user; the copied template is kept for TenMinutes * 3 = 1800 seconds.
        String key = getWholeKey(RequestContext.get().getUserId(), COPYMESSAGEMODEL);
        getDisCache().put(key, copyObject, TenMinutes * 3);
    }

    public static String getCopyMessageModel() {
        String key = getWholeKey(RequestContext.get().getUserId(), COPYMESSAGEMODEL);
        return (String) getDisCache().get(key);
    }

    /**
     * 过期消息的处理
     */
    private final static String EXPIRESENDMESSAGE = "ExpireSendMessage";

    public static void putSendExpireMessage(String key) {
        // Marks a message key as sent for an hour; getSendExpireMessage is true while the mark
        // exists.
        String cacheKey = getWholeKey(EXPIRESENDMESSAGE, key);
        getDisCache().put(cacheKey, key, OneHour);
    }

    public static boolean getSendExpireMessage(String key) {
        String cacheKey = getWholeKey(EXPIRESENDMESSAGE, key);
        return getDisCache().get(cacheKey) != null;
    }

    /**
     * 导出问题
     */
    private final static String EXPORTOLDVERSION = "exportoldversion";

    public static void putWorkflowRoleOldExport(String pageId) {
        // Marks a page as using the old export for an hour.
        String cacheKey = getWholeKey(EXPORTOLDVERSION, pageId);
        getDisCache().put(cacheKey, "old", OneHour);
    }

    public static String getWorkflowRoleOldExport(String pageId) {
        String cacheKey = getWholeKey(EXPORTOLDVERSION, pageId);
        return (String) getDisCache().get(cacheKey);
    }

    public static void removeWorkflowRoleOldExport(String pageId) {
        String cacheKey = getWholeKey(EXPORTOLDVERSION, pageId);
        getDisCache().remove(cacheKey);
    }


    /**
     * 第三方流程发起，记录业务对象基础数据还原
     */
    private static final String TRDBUSINESSOBJECTDATASOURCE = "trdBusinessObjectDataSource";

    public static void putTrdBusinessObjectDataSource(String entityNumber, String businessKey, String details) {
        // Details are kept per entity and business key for three days.
        String wholeKey = getWholeKey(TRDBUSINESSOBJECTDATASOURCE, entityNumber, businessKey);
        getDisCache().put(wholeKey, details, ThreeDays);
    }

    public static String getTrdBusinessObjectDataSource(String entityNumber, String businessKey) {
        String wholeKey = getWholeKey(TRDBUSINESSOBJECTDATASOURCE, entityNumber, businessKey);
        return (String) getDisCache().get(wholeKey);
    }

    public static void removeTrdBusinessObjectDataSource(String entityNumber, String businessKey) {
        String wholeKey = getWholeKey(TRDBUSINESSOBJECTDATASOURCE, entityNumber, businessKey);
        getDisCache().remove(wholeKey);
    }
    /**
     * 业务字段
     */
    public static void putBusinessField(String entitynumber, String value) {
        // The entity number alone, after the account prefix, forms the key, with no TTL.
        String wholeKey = getWholeKey(entitynumber);
        getDisCache().put(wholeKey, value);
    }

    public static String getBusinessField(String entitynumber) {
        String wholeKey = getWholeKey(entitynumber);
        // Returns "" when absent; the value is read twice, once for the null check and once to
        // return.
        return getDisCache().get(wholeKey) == null ? "" : (String) getDisCache().get(wholeKey);
    }

    //同一时刻避免执行多个运维管理任务
    public static String getAdminUpdateCache() {
        // Non-null means an admin update task is running; the mark expires after ten minutes even
        // if never removed.
        final String wholeKey = getWholeKey(EXECUTINGADMINUPDATE);
        return (String) getDisCache().get(wholeKey);
    }

    public static void putAdminUpdateCache(String value) {
        //更新至缓存 最多缓存10min
        final String wholeKey = getWholeKey(EXECUTINGADMINUPDATE);
        getDisCache().put(wholeKey, value, TenMinutes);
    }

    public static void removeAdminUpdateCache() {
        final String wholeKey = getWholeKey(EXECUTINGADMINUPDATE);
        getDisCache().remove(wholeKey);
    }

    //待办转移成功获取传递流程
    public static String getBatchTransferCache(String key) {
        // Batch transfer results are kept per key for eight hours.
        final String wholeKey = getWholeKey(BATCHTRANSFER, key);
        return (String) getDisCache().get(wholeKey);
    }

    public static void putBatchTransferCache(String key, String value) {
        final String wholeKey = getWholeKey(BATCHTRANSFER, key);
        getDisCache().put(wholeKey, value, EightHours);
    }


    public static void removeBatchTransferCache(String key) {
        final String wholeKey = getWholeKey(BATCHTRANSFER, key);
        getDisCache().remove(wholeKey);
    }
    /**
     * 最常用的流程定义ID
     */

    private final static String MAJORITYDEFKEY = "wf.mostusedprocdef";

    public static void putMajorityDefIdsByEntityNumber(String entityNumber, String value) {
        // Most used definition ids of an entity, cached as one string for a day.
        String wholeKey = getWholeKey(MAJORITYDEFKEY, entityNumber);
        getDisCache().put(wholeKey, value, OneDay);
    }

    public static String getMajorityDefIdsByEntityNumber(String entityNumber) {
        String wholeKey = getWholeKey(MAJORITYDEFKEY, entityNumber);
        return (String) getDisCache().get(wholeKey);
    }

    /**
     * 只有正在重算中不需要重复重算历史流程实例用时
     */
    private final static String EXECUTINGCALCHIPROCINST = "ExecutingCalcHiProcInst";

    public static void putCalcHiProcInstExecuting() {
        // The key is stored as its own value for eight hours; a non-null get means recalculation
        // is under way.
        String wholeKey = getWholeKey(EXECUTINGCALCHIPROCINST);
        getDisCache().put(wholeKey, wholeKey, EightHours);
    }

    public static String getCalcHiProcInstExecuting() {
        String wholeKey = getWholeKey(EXECUTINGCALCHIPROCINST);
        return (String) getDisCache().get(wholeKey);
    }

    /**
     * 某个时间段内限制流转
     */
    private final static String ADDRESS_LIMIT_SEND_BEFORE = "address_limit_send_before";

    //放置对应的时间
    public static void putAddressLimitSendBefore(String entityNumber, String operation, String value) {
        // The trace id of the current request is part of the key, so the value is visible only to
        // code running under the same trace and lasts ten minutes.
        final String wholeKey = getWholeKey(ADDRESS_LIMIT_SEND_BEFORE, entityNumber, operation, RequestContext.get().getTraceId());
        getDisCache().put(wholeKey, value, TenMinutes);
    }

    public static int getAddressLimitSendBefore(String entityNumber, String operation) {
        final String wholeKey = getWholeKey(ADDRESS_LIMIT_SEND_BEFORE, entityNumber, operation, RequestContext.get().getTraceId());
        String val = (String) getDisCache().get(wholeKey);
        // Absent or empty gives 0; otherwise the stored text is parsed as an int.
        return val != null && !val.isEmpty() ? Integer.parseInt(val) : 0;
    }

    public static void removeAddressLimitSendBefore(String entityNumber, String operation) {
        final String wholeKey = getWholeKey(ADDRESS_LIMIT_SEND_BEFORE, entityNumber, operation, RequestContext.get().getTraceId());
        getDisCache().remove(wholeKey);
    }

    private final static String BILL_RELATION_GRAPH_ERROR_INFO = "bill_relation_graph_error_info";

    public static void putBillRelationGraphErrorInfo(String entityNumber, String value) {
        // Keyed per entity and request trace. A new message is added on its own line when there is
        // earlier text that does not yet contain it, so "A" then "B" gives "A" and "B" on two
        // lines; with no earlier text the message is stored alone. Each write resets the TTL to
        // ten minutes.
        final String wholeKey = getWholeKey(BILL_RELATION_GRAPH_ERROR_INFO, entityNumber, RequestContext.get().getTraceId());
        String curValue = getBillRelationGraphErrorInfo(entityNumber);
        if (StringUtils.isNotBlank(curValue) && !curValue.contains(value)) {
            StringBuilder builder = new StringBuilder();
            builder.append(curValue).append(System.lineSeparator()).append(value);
            getDisCache().put(wholeKey, builder.toString(), TenMinutes);
        } else {
            getDisCache().put(wholeKey, value, TenMinutes);
        }
    }

    public static String getBillRelationGraphErrorInfo(String entityNumber) {
        final String wholeKey = getWholeKey(BILL_RELATION_GRAPH_ERROR_INFO, entityNumber, RequestContext.get().getTraceId());
        return (String) getDisCache().get(wholeKey);
    }

    public static void removeBillRelationGraphErrorInfo(String entityNumber) {
        final String wholeKey = getWholeKey(BILL_RELATION_GRAPH_ERROR_INFO, entityNumber, RequestContext.get().getTraceId());
        getDisCache().remove(wholeKey);
    }

    private static final String BATCH_REMIND_COUNT = "batchRemindCount";

    public static int getBatchRemindCount(String userId) {
        // The date in the key is today in the JVM's default time zone, so each user has one
        // counter per day; absent means 0.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        String key = getWholeKey(BATCH_REMIND_COUNT, userId, today);
        String val = (String) getDisCache().get(key);
        return val == null ? 0 : Integer.parseInt(val);
    }

    /**
     * The key carries the date as yyyyMMdd, so the count restarts every day. The TTL runs to the
     * end of the day: at 10:15:20 it is 13*3600 + 44*60 + 40 = 49480 s, and at 23:59:59 it is 1 s.
     * The count is read and written back under a cluster lock on the key, so no increment is lost.
     */
    public static int incrementBatchRemindCount(String userId) {
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        String key = getWholeKey(BATCH_REMIND_COUNT, userId, today);
        try (DLock lock = DLock.create(String.format("wf/batchremindcount/%s", key)).fastMode()) {
            lock.lock();
            int count = getBatchRemindCount(userId) + 1;
            java.util.Calendar cal = java.util.Calendar.getInstance();
            int remainSeconds = (23 - cal.get(java.util.Calendar.HOUR_OF_DAY)) * 3600
                    + (59 - cal.get(java.util.Calendar.MINUTE)) * 60
                    + (60 - cal.get(java.util.Calendar.SECOND));
            getDisCache().put(key, String.valueOf(count), remainSeconds > 0 ? remainSeconds : 1);
            return count;
        }
    }

    private static final String CLICK_RATE_PREFIX = "click_rate";

    //一定时间内的最大点击频率判断
    //bizKey:目标标识，maxCount：最大次数，timeWindowMillis：时间窗口期，minIntervalMillis：两次操作的最小间隔，actionName：操作名称
    public static String checkClickRateLimit(String bizKey, int maxCount, long timeWindowMillis, long minIntervalMillis, String actionName) {
        // Checks, without recording, whether the current user may act on bizKey now;
        // addClickTimeMillis records the click. Returns "" when allowed, otherwise a localized
        // message naming actionName and how long to wait.
        long now = System.currentTimeMillis();
        String wholeKey = getWholeKey(CLICK_RATE_PREFIX, bizKey, String.valueOf(RequestContext.get().getCurrUserId()));
        String[] clickTimeArray = getDisCache().getList(wholeKey);
        // No recorded clicks always allows the action.
        if (WfUtils.isEmptyForArrays(clickTimeArray)) {
            return "";
        }
        List<Long> clickTimes = new ArrayList<>(clickTimeArray.length);
        for (String timeStr : clickTimeArray) {
            clickTimes.add(Long.parseLong(timeStr));
        }

        Collections.sort(clickTimes);
        // Clicks older than the window are dropped after sorting, so the last element is the
        // latest click.
        clickTimes.removeIf(time -> now - time > timeWindowMillis);
        // The limit is exceeded only when more than maxCount clicks remain: with maxCount 5, six
        // clicks inside the window block and five do not. The message gives the window in whole
        // minutes, 300000 ms as 5.
        if (clickTimes.size() > maxCount) {
            return String.format(ResManager.loadKDString("%1$s频率过高，请%2$s分钟后再试。", "MsgServiceCacheHelper_0", "bos-message-common", new Object[0]), actionName, TimeUnit.MILLISECONDS.toMinutes(timeWindowMillis));
        }
        if (!clickTimes.isEmpty()) {
            Long lastClickTime = clickTimes.get(clickTimes.size() - 1);
            if (now - lastClickTime < minIntervalMillis) {
                // Remaining wait in whole seconds plus one: minIntervalMillis 3000 with the last
                // click 1200 ms ago gives 1800 / 1000 + 1 = 2 seconds.
                long waitSeconds = (minIntervalMillis - (now - lastClickTime)) / 1000;
                return String.format(ResManager.loadKDString("%1$s频率过高，请%2$s秒后再试。", "MsgServiceCacheHelper_1", "bos-message-common", new Object[0]), actionName, waitSeconds + 1);
            }
        }

        // When clicks were dropped, the list is rewritten with only the recent ones; nothing is
        // written if none expired.
        if (clickTimes.size() < clickTimeArray.length) {
            String[] cleanedArray = new String[clickTimes.size()];
            for (int i = 0; i < clickTimes.size(); i++) {
                cleanedArray[i] = String.valueOf(clickTimes.get(i));
            }
            // TTL is the window in seconds plus a minute, at least 120: a 300000 ms window gives
            // 360 seconds, a 30000 ms window gives 120.
            int ttl = (int) Math.max(TwoMINITUE, timeWindowMillis / 1000 + 60);
            getDisCache().resetList(wholeKey, cleanedArray, ttl);
        }
        return "";
    }

    //添加点击的时间
    public static void addClickTimeMillis(String bizKey) {
        // Appends the current time in milliseconds to the user's click list for bizKey, with a
        // two-minute TTL.
        String wholeKey = getWholeKey(CLICK_RATE_PREFIX, bizKey, String.valueOf(RequestContext.get().getCurrUserId()));
        int ttl = TwoMINITUE;
        getDisCache().addList(wholeKey, new String[]{String.valueOf(System.currentTimeMillis())}, ttl);
    }

    private static final String SESSION = "session";

    public static String getSession(String sessionId) {
        // Session text is kept for an hour per session id.
        String key = getWholeKey(SESSION, sessionId);
        return (String) getDisCache().get(key);
    }

    public static void putSession(String sessionId, String sessionStr) {
        String key = getWholeKey(SESSION, sessionId);
        getDisCache().put(key, sessionStr, OneHour);
    }

    public static void removeSession(String sessionId) {
        String key = getWholeKey(SESSION, sessionId);
        getDisCache().remove(key);
    }

    private static final String AIMODELID = "aimodelid";

    public static void putAIModelId(Long modelId) {
        String key = getWholeKey(AIMODELID);
        getDisCache().put(key, String.valueOf(modelId), OneHour);
    }

    public static Long getAIModelId() {
        // Stored as text for an hour; absent or empty gives null, otherwise it is parsed as a
        // long.
        String key = getWholeKey(AIMODELID);
        String value = (String) getDisCache().get(key);
        if (value != null && !value.isEmpty()) {
            return Long.parseLong(value);
        }
        return null;
    }

    public static void removeAIModelId() {
        String key = getWholeKey(AIMODELID);
        getDisCache().remove(key);
    }

    private static final String AIMODELPAGEID = "aimodelpageid";

    public static void putAIModelPageId(String pageId) {
        // One account-wide page id, kept for an hour.
        String key = getWholeKey(AIMODELPAGEID);
        getDisCache().put(key, pageId, OneHour);
    }

    public static String getAIModelPageId() {
        String key = getWholeKey(AIMODELPAGEID);
        return (String) getDisCache().get(key);
    }

    public static void removeAIModelPageId() {
        String key = getWholeKey(AIMODELPAGEID);
        getDisCache().remove(key);
    }

}
