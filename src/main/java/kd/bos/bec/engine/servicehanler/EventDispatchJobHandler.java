/*
 * Consumes an asynchronous event-dispatch job and turns it into service jobs. It restores the
 * event payload, checks the chain of business keys for a cycle, and loads the active subscriptions
 * for the event number, from the cache or else from the database. It evaluates each subscription's
 * condition and creates one service job per matching subscription, or several batched jobs when
 * the subscription asks for splitting. Each subscription map gains the parsed config, resolved app
 * and chain string, which createEventJob reads back. The jobs are sent through the job manager's
 * MQ and reported to monitoring, while a per-run log map is saved as an event log in finally.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.eventauxiliary.IEventAuxiliary;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.BECEngineException;
import kd.bos.workflow.exception.WFConditionParseException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * Job handler registered under the type returned by getType; most constants below are the column
 * aliases of the subscription query and the keys of each subscription map, the rest are keys read
 * from the split config.
 */
public class EventDispatchJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-event-dispatch";
    public static final String SERVICEID = "serviceId";
    public static final String EVENTID = "eventId";
    public static final String EXPRESSION = "expression";
    public static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";
    public static final String SUBSCRIPTIONID = "subscriptionId";
    public static final String SUBSCRIPTIONCONFIG = "subscriptionConfig";
    public static final String SERVICENUMBER = "serviceNumber";
    public static final String SERVICEIMPL = "serviceImpl";
    public static final String ERRORNOTIFY = "errorNotify";
    public static final String ERRORSTRATEGY = "errorStrategy";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String ERROR_EVENTSHOWERERROR = "eventShowerError";
    /**
     * For these event numbers the subscription query leaves out subscriptions whose service is
     * numbered sendMsg.
     */
    private final static List<String> MESSAGE_EVENTS = Arrays.asList("wf.AfterCreateMessageEvent", "wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent");

    @Override
    public String getType() {
        return TYPE;
    }

    public static final String EVENTSOURCE = "eventSource";
    public static final String EVENTENTITY = "eventEntity";
    public static final String APPID = "appId";
    public static final String OPERATEPARAMSCONF = "operateparamsconf";
    public static final String OPTYPE = "optype";
    public static final String INNERSERVICE = "innerService";

    public static final String EVENTSPLITCONF = "eventSplitConfig";
    public static final String EXECUTIONSTRATEGY = "executionStrategy";
    public static final String SPLITSIZE = "splitsize";
    /**
     * Accepts 1 to 999 with no leading zero, or exactly 1000; for example "1500" or "0" fail the
     * match, so the default batch size of 100 stays.
     */
    public static final String SPLITSIZE_REGULAR = "^([1-9][0-9]{0,2}|1000)$";
    /**
     * Default split field for custom events, and also the placeholder key that buildBks adds when
     * the payload yields no keys.
     */
    private static final String BUSINESSKEY = "businesskey";
    public static final String SPLITTYPE = "splittype";
    public static final String SPLITWORD = "splitword";

    /**
     * Alias of the app id already stored on the subscription row; createEventJob checks it to
     * decide whether to write a resolved app id back.
     */
    public static final String SUBSCRIPAPPID = "subscripAppId";

    /**
     * Runs the whole dispatch: derives the biz key, checks the cycle, loads and filters
     * subscriptions, builds jobs, sends them, and always saves the log in finally.
     */
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // One log map gathers messages for the whole run; it is serialized into the saved event
        // log and, on failure, into the thrown exception.
        Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
        EventLogEntity evtLog = null;
        long begin = System.currentTimeMillis();
        try {
            evtLog = EventLogEsEntityImpl.create();
            evtLog.setScene("dispatchEventJob");
            evtLog.setJobid(job.getId());
            evtLog.setEntitynumber(job.getEntityNumber());
            evtLog.setBusinesskey(job.getBusinessKey());
            evtLog.setEventid(job.getProcessInstanceId());
            // restoreContext turns the job configuration into the payload map; eventNumber,
            // eventType and json are read from it below.
            Map<String, Object> payload = restoreContext(configuration);
            String evtNumber = (String) payload.get("eventNumber");
            evtLog.setEventnumber(evtNumber);

            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("开始执行事件[%s]job分析与分发:", "EventDispatchJobHandler_0", "bos-wf-engine"), evtNumber);

            String eventType = (String) payload.get("eventType");
            //load eventAuxiliary
            IEventAuxiliary eventAuxiliary = EventAuxiliaryFactory.getEventAuxiliary(eventType);
            String eventBizKey = job.getBizKey();

            // A job without a biz key gets one derived from the payload and written back onto the
            // job, because the cycle check and every child job copy it.
            if (WfUtils.isEmpty(eventBizKey)) {
                EvtLogUtils.getContent(sbMap, String.format("job%s bizKey,", job.getId()));
                eventBizKey = eventAuxiliary.getEventBizKey(payload);
                job.setBizKey(eventBizKey);
            }

            List<String> eventBizKeyLine = new ArrayList<>(16);
            String eventBizKeyLineInfo = "";
            //find event chain trace info and deal with event cycle.
            eventBizKeyLine = fixJobAndDealEvtCycle(job, sbMap, commandContext.getEvtJobEntityManager());
            eventBizKeyLineInfo = WfUtils.listToString(eventBizKeyLine, ",");

            List<Map<String, Object>> subscriptions = getSubscriptions(evtNumber);
            // Nothing to dispatch; returning here still runs finally, so the log with timing is
            // saved.
            if (subscriptions.isEmpty()) {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("消费分发job时订阅为空。", "EventDispatchJobHandler_1", "bos-wf-engine"));
                log.debug("消费分发job时订阅为空，但是一般不会到这里，在创建分发job的时候已经判断存在性了。");
                return;
            }

            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("找到订阅%d个；", "EventDispatchJobHandler_2", "bos-wf-engine"), subscriptions.size());
            KDBizEvent event = null;
            // Event id taken from the first subscription and set on each non-batched event;
            // Long.valueOf over toString accepts both the Long read from the database and the
            // String read back from the cache.
            Long evtId = Long.valueOf(subscriptions.get(0).get(EVENTID).toString());

            List<EvtJobEntity> evtJobs = new ArrayList<>();
            String json = (String) payload.get("json");
            // Custom (jsonEvent) events reuse one event object across subscriptions, while other
            // events are rebuilt per subscription from the keys that met its condition.
            boolean isCostom = "jsonEvent".equals(payload.get("eventType"));
            for (Map<String, Object> subscription : subscriptions) {

                //获取规则表达式，判断规则是否通过。

                String expression = (String) subscription.get(EXPRESSION);

                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("%1$s判断订阅【%2$s】条件【%3$s】；", "EventDispatchJobHandler_5", "bos-wf-engine"),
                        "\r\n",
                        subscription.get(SUBSCRIPTIONNUMBER),
                        expression);

                // Evaluates the subscription's condition against the payload; getConditionTrueList
                // then holds the business keys that passed, which feed batching and event
                // building.
                EventDispatchJobConditionHandler eventDispatchJobConditionHandler = new EventDispatchJobConditionHandler(subscription, eventAuxiliary, payload, sbMap);
                eventDispatchJobConditionHandler.execute();
                if (!eventDispatchJobConditionHandler.isHandlerResult()) {
                    continue;
                }
                // The parsed config, resolved app map and chain string are stored in the
                // subscription map itself so createEventJob can read them back without extra
                // parameters.
                JSONObject jsonObject = getSubscriptionJson(subscription);
                Map<String, String> appMap = getAppNumAndId(subscription, jsonObject);
                subscription.put("eventBizKeyLineInfo", eventBizKeyLineInfo);
                if (jsonObject != null) {
                    subscription.put("jsonObject", jsonObject);
                }
                if (appMap != null) {
                    subscription.put("appMap", appMap);
                }
                // A non-null list means the subscription was split into batches, which replace
                // the single job built below.
                List<EvtJobEntity> jobs = createEvtJobs(job, eventAuxiliary, subscription, json, sbMap, payload, eventDispatchJobConditionHandler.getConditionTrueList());
                if (jobs != null) {
                    evtJobs.addAll(jobs);
                    continue;
                }

                if (isCostom) {
                    // A reused event is rebuilt once it carries variables, since setOperParam
                    // writes operation parameters into it and the next subscription must not
                    // inherit them.
                    if (event == null || (event.getVariables() != null && event.getVariables().trim().length() > 0)) {//message是可能重新赋值的。
                        event = eventAuxiliary.createBizEvent(payload);
                    }
                } else {
                    event = eventAuxiliary.createBizEvent(payload, eventDispatchJobConditionHandler.getConditionTrueList(), null);
                }

                event.setEventId(evtId);

                // The dispatch job's business key, when non-empty, is copied onto the service job;
                // a null job, returned when its app is disabled and it went to the dead-letter
                // store, is skipped.
                addListIfNotNull(evtJobs, job.getBusinessKey(), createEventJob(job, event, subscription, json, sbMap, payload));
            }

            if (!evtJobs.isEmpty()) {

                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("生成serviceJob：%s个，发送MQ。", "EventDispatchJobHandler_8", "bos-wf-engine"), evtJobs.size());
                // Jobs are sent together after the loop, so an exception part way through the loop
                // sends none of the collected jobs through MQ.
                commandContext.getEvtJobManager().eventSendMqdirct(evtJobs);

                //上报监控数据
                this.collectEvtJobs(evtJobs);
            }
        } catch(RuntimeException e){
            // The event-storm exception raised by fixJobAndDealEvtCycle ends the job quietly
            // without rethrowing; finally still saves the log.
            if (e instanceof BECEngineException && ((BECEngineException) e).getMessage().contains(ERROR_EVENTSHOWERERROR)) {//事件风暴时直接结束
                return;
            }
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件【%1$s】分发失败。", "EventDispatchJobHandler_10", "bos-wf-engine"), job.getId());
            EvtLogUtils.getContent(sbMap);
            // Any other failure is rethrown as a workflow engine exception carrying the collected
            // log serialized as JSON.
            throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString ( sbMap ));
        } finally{
            // Runs on every exit, including the early returns, appending elapsed time and the
            // queue name before the log is saved.
            long end = System.currentTimeMillis();

            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("耗时：%dms，执行队列：%s。", "EventDispatchJobHandler_24", "bos-wf-engine"), end - begin,job.getQueueName());

            if (evtLog != null) {
                evtLog.setContent (EvtLogUtils.toJsonString(sbMap));
                EvtLogUtils.saveEvtLog(evtLog);
            }

        }
    }

    private boolean ifHashCondition(String expression, VariableScope variableScope, Map<String, StringBuilder> sbMap) {
        try {
            if (ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
                return true;
            }

            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("不满足。", "EventDispatchJobHandler_7", "bos-wf-engine"));
            return false;
        } catch (WFConditionParseException e) {
            if (e.getCause() instanceof WFObjectNotFoundException) {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("单据已经不存在。", "EventDispatchJobHandler_32", "bos-wf-engine"));
                return false;
            }

            //其他条件解析异常按满足处理
            return true;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * executionStrategy为"1"时按业务主键分批创建job，不需要拆分时返回null。
     *
     * @param srcJob
     * @param eventAuxiliary
     * @param subscription
     * @param json
     * @param sbMap
     * @param payload
     * @param conditionTrueList
     * @return
     */
    private List<EvtJobEntity> createEvtJobs(EvtJobEntity srcJob, IEventAuxiliary eventAuxiliary, Map<String, Object> subscription, String json, Map<String, StringBuilder> sbMap, Map<String, Object> payload, List<String> conditionTrueList) {

        // Only strategy "1" splits; any other value, including null, returns null so execute
        // builds a single job for the subscription.
        if (!"1".equalsIgnoreCase((String) subscription.get(EXECUTIONSTRATEGY))) {
            return null;
        }

        boolean isCostom = "jsonEvent".equals(payload.get("eventType"));


        //拆分类型，默认单据主键
        String splitType = BUSINESSKEY;
        //待拆分的批次 业务单据集合，
        List<String> businesskeys = new ArrayList<>();
        //默认100个，上限1000个。
        int splitSize = 100;
        // Split config is a JSON map: splitsize must match SPLITSIZE_REGULAR to replace the
        // default, and only a custom event may name its own split field, when splittype is
        // eventparam and splitword is set.
        String eventsplitconf = (String) subscription.get(EVENTSPLITCONF);
        if (WfUtils.isNotEmpty(eventsplitconf)) {
            Map<String, Object> eventsplitconfMap = (Map<String, Object>) SerializationUtils.fromJsonString(eventsplitconf, Map.class);
            String size = (String) eventsplitconfMap.get(SPLITSIZE);
            if (WfUtils.isNotEmpty(size) && matchPattern(SPLITSIZE_REGULAR, size)) {
                splitSize = Integer.parseInt(size);
            }
            if (isCostom) {
                //目前只有自定义事件支持配置拆分字段
                String type = (String) eventsplitconfMap.get(SPLITTYPE);
                String word = (String) eventsplitconfMap.get(SPLITWORD);
                if ("eventparam".equalsIgnoreCase(type) && WfUtils.isNotEmpty(word)) {
                    splitType = word;
                }
            }
        }

        if (isCostom) {
            //自定义事件 从json中解析出当前单据业务主键
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件拆分，自定义事件，job-%1$s-splitType-%2$s", "EventDispatchJobHandler_28", "bos-wf-engine"), srcJob.getId(), splitType);
            // Custom events take their keys from the split field of the event json rather than
            // from the condition result.
            buildBks(json, businesskeys, splitType);
        } else {
            //苍穹事件 从满足条件的单据中获取业务主键
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件拆分，苍穹事件，job-%s", "EventDispatchJobHandler_29", "bos-wf-engine"), srcJob.getId());
            // For platform events the keys are those that met the subscription's condition.
            businesskeys = conditionTrueList;
        }
        //返回值
        List<EvtJobEntity> evtJobList = new ArrayList<>(0);
        // No key list means nothing to split, so the caller falls back to one job.
        if (businesskeys == null) {
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件拆分，传入的pk是null", "EventDispatchJobHandler_30", "bos-wf-engine"));
            return null;
        }
        //拆分job个数
        int size = businesskeys.size();
        // Splitting happens only when there are more keys than the batch size; e.g. 100 keys with
        // size 100 return null and one job, while 250 keys give batches of 100, 100 and 50, so
        // three jobs.
        if (size >= 2 && size > splitSize) {
            List<List<String>> businesskeysList = new ArrayList<>(0);
            List<String> tem = new ArrayList<>(size);
            // Keys are appended in order and a batch closes at every multiple of splitSize or at
            // the last key; a copy is stored before tem is cleared, so each batch keeps its own
            // list.
            for (int i = 1; i <= size; i++) {
                String businesskey = businesskeys.get(i - 1);
                tem.add(businesskey);
                if (i % splitSize == 0 || (i == size)) {
                    List<String> item = new ArrayList<>(0);
                    item.addAll(tem);
                    businesskeysList.add(item);
                    tem.clear();
                }
            }
            int eventSize = businesskeysList.size();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("共分-%s批", "EventDispatchJobHandler_26", "bos-wf-engine"), eventSize);

            for (int i = 0; i < eventSize; i++) {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("第-%s批创建job", "EventDispatchJobHandler_27", "bos-wf-engine"), i + 1);
                if (isCostom) {
                    // For custom events the split field in the json is overwritten with this
                    // batch's keys joined by commas, so each job's json names only its own batch.
                    json = buildJson(json, businesskeysList.get(i), splitType);
                }
                // Each batch gets its own event built from its keys; the business key passed on is
                // null, so each job keeps whatever key getEventJobEntity set from its event.
                KDBizEvent event = eventAuxiliary.createBizEvent(payload, businesskeysList.get(i), json);
                event.setEventId(Long.valueOf(subscription.get(EVENTID).toString()));
                addListIfNotNull(evtJobList, null, createEventJob(srcJob, event, subscription, json, sbMap, payload));
            }
            return evtJobList;
        }
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件拆分，传入的pk-size:%s", "EventDispatchJobHandler_31", "bos-wf-engine"), size);
        return null;
    }

    /**
     * Compiles the pattern on each call; because SPLITSIZE_REGULAR is anchored at both ends, find
     * here behaves as a full match.
     */
    private boolean matchPattern(String patternStr, String value) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    /**
     * Gate for every new service job: a non-empty business key overrides the job's own, and a job
     * whose subscription is suspended is suspended at once through the job manager instead of
     * joining the send list.
     */
    private void addListIfNotNull(List<EvtJobEntity> list, String businessKey, EvtJobEntity job) {
        if (list == null || job == null) return;

        if (WfUtils.isNotEmpty(businessKey)) {
            job.setBusinessKey(businessKey);
        }

        //订阅已挂起时，新建的job直接挂起
        if (EvtJobUtil.subscriptionIsSuspend(Context.getCommandContext(), job.getSubscriptionId())) {
            List<EvtJobEntity> jobs = new ArrayList<>(1);
            jobs.add(job);
            Context.getCommandContext().getEvtJobManager().eventSuspend(jobs);
        } else {
            list.add(job);
        }
    }

    /**
     * Returns an empty string when json is blank or no keys are given; otherwise sets the split
     * field to the keys joined by commas, e.g. keys 1 and 2 give "1,2".
     */
    private String buildJson(String json, List<String> businesskeys, String splitType) {
        if (json == null || json.trim().equals("") || businesskeys == null || businesskeys.isEmpty()) {
            return "";
        }
        //多个业务主键以,分隔
        String businesskeyStr = String.join(",", businesskeys);
        JSONObject obj = JSON.parseObject(json);
        //重新设置拆分参数的值
        obj.put(splitType, businesskeyStr);
        json = obj.toJSONString();
        return json;
    }

    /**
     * Reads the split field from the custom-event json; a comma-separated value becomes several
     * keys with blanks dropped, e.g. "1,,2" gives 1 and 2.
     */
    private void buildBks(String json, List<String> businesskeys, String splitType) {
        if (json != null && !json.trim().equals("")) {
            JSONObject obj = JSON.parseObject(json);
            String businesskey = obj.getString(splitType);
            if (WfUtils.isNotEmpty(businesskey)) {
                if (businesskey.contains(",")) {
                    String[] pk = businesskey.split("\\,");
                    for (String p : pk) {
                        if (WfUtils.isNotEmpty(p)) {
                            businesskeys.add(p);
                        }
                    }
                } else {
                    businesskeys.add(businesskey);
                }
            }
        }
        // With no keys found the list holds only the literal BUSINESSKEY name, a size of one, so
        // createEvtJobs does not split.
        if (businesskeys.isEmpty()) {
            businesskeys.add(BUSINESSKEY);
        }
    }

    /**
     * Packs serviceId,eventId,subscriptionId; entries into strings, one indicator per string, with
     * createDate taken from the job that closed the string, then submits all indicators in one
     * batch call.
     */
    private void collectEvtJobs(List<EvtJobEntity> evtJobs) {
        StringBuilder config = new StringBuilder();
        final List<IndicatorInfo> infos = new ArrayList<>();
        final int len = evtJobs.size();

        for (int i = 0; i < len; i++) {
            EvtJobEntity job = evtJobs.get(i);

            config.append(job.getServiceId()).append(",")
                    .append(job.getEventId()).append(",")
                    .append(job.getSubscriptionId()).append(";");


            //串长度达到600或到最后一条时上报一次
            if (config.length() < 600 && i != len - 1) {
                continue;
            }

            final IndicatorInfo info = new IndicatorInfo("businessEventJobByEvent", null);
            info.addToSpecialProperty("evtSubServiceIds", config.toString());
            info.addToSpecialProperty("createDate", job.getCreateDate());
            infos.add(info);
            config = new StringBuilder();
        }

        WorkflowDevopsService.create().batchExceutionDataCollection(infos);
    }

    /**
     * 修复事件链取trace，并且做环检测
     *
     * @param job
     * @param sbMap
     * @param evtJobMgr
     * @return
     */
    private List<String> fixJobAndDealEvtCycle(EvtJobEntity job, Map<String, StringBuilder> sbMap, EvtJobEntityManager evtJobMgr) {
        String eventBizKey = job.getBizKey();
        List<String> eventBizKeyLine = new ArrayList<>(16);
        String srcTraceId = job.getSrcTraceId();
        // The root job id is copied into rootEventInstId, which createEventJob passes on to each
        // child job.
        job.setRootEventInstId(job.getRootJobId());


        // Without a source trace the job is treated as a starting event, so the chain is just the
        // current key and no cycle is possible.
        if (WfUtils.isEmpty(srcTraceId)) {
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("job[%s]没有srcTraceId，也很稀奇呢，当成起始事件处理。", "EventDispatchJobHandler_23", "bos-wf-engine"), job.getId());
            eventBizKeyLine.add(eventBizKey);
            return eventBizKeyLine;
        }

        // The source job is found by the trace id it was created under; createEventJob stores the
        // current trace id as srcTraceId on each child, which is what links one hop of the chain
        // to the next.
        EvtJobEntity srcJob = evtJobMgr.findByTraceId(srcTraceId);
        if (srcJob == null) {
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("job[%s]为源头事件;", "EventDispatchJobHandler_16", "bos-wf-engine"), job.getRootJobId());
            eventBizKeyLine.add(eventBizKey);
            return eventBizKeyLine;
        }
        String jobHandlerConfiguration = srcJob.getJobHandlerConfiguration();

        try {
            if (jobHandlerConfiguration != null) {
                Map<String, Object> jobHandlerConfigurationMap = (Map<String, Object>) SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
                if (jobHandlerConfigurationMap != null) {
                    // The chain is read from the source job's configuration under eventBizkeyLine
                    // as a comma-joined string; a parse failure is only logged and the chain
                    // starts empty.
                    String eventBizKeyLineStr = (String) jobHandlerConfigurationMap.get("eventBizkeyLine");
                    if (WfUtils.isNotEmpty(eventBizKeyLineStr)) {
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("从缓存中获取事件链路[%s];", "EventDispatchJobHandler_13", "bos-wf-engine"), eventBizKeyLineStr);
                        eventBizKeyLine = new ArrayList<>(Arrays.asList(eventBizKeyLineStr.split(",")));
                    }
                }
            }
        } catch (KDException e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }

        //判断事件风暴
        if (eventBizKeyLine.contains(eventBizKey)) {
            job.setExceptionMessage("Event Storm Exception");
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("形成事件风暴，即存在环形的事件调用链，当前事件标志%1$s，事件链%2$s，自动退出循环调用。", "EventDispatchJobHandler_22", "bos-wf-engine"), eventBizKey, WfUtils.listToString(eventBizKeyLine, ","));
            throw new BECEngineException(ERROR_EVENTSHOWERERROR, null);
        }

        //正常调用链加入当前业务主键
        eventBizKeyLine.add(eventBizKey);
        return eventBizKeyLine;
    }

    /**
     * 按订阅创建服务job，应用被禁用而挂起时返回null。
     *
     * @param srcJob
     * @param event
     * @param subscription
     * @param json
     * @param sbMap
     * @param payload
     * @return
     */
    private EvtJobEntity createEventJob(EvtJobEntity srcJob, KDBizEvent event, Map<String, Object> subscription, String json, Map<String, StringBuilder> sbMap, Map<String, Object> payload) {
        // Builds the dispatch context from the subscription map, creates the service job and links
        // it to its source; returns null when the job was moved to the dead-letter store because
        // its app is disabled.
        EventDispatchContext context = new EventDispatchContext();

        String serviceImpl = (String) subscription.get(SERVICEIMPL);
        //设置操作参数
        Object jsonObject = subscription.get("jsonObject");
        // Operation parameters are written into the event before the event is placed in the
        // context.
        if (jsonObject != null) {
            setOperParam(event, (JSONObject) jsonObject, serviceImpl, payload);
        }

        Map<String, String> appMap = (Map<String, String>) subscription.get("appMap");

        context.setEvent(event);
        context.setJson(json);
        context.setSubscriptionId(Long.valueOf(subscription.get(SUBSCRIPTIONID).toString()));
        context.setSubscriptionNumber((String) subscription.get(SUBSCRIPTIONNUMBER));
        context.setServiceId(Long.valueOf(subscription.get(SERVICEID).toString()));
        context.setServiceNumber((String) subscription.get(SERVICENUMBER));
        context.setEventBizkeyLine((String) subscription.get("eventBizKeyLineInfo"));
        context.setErrorNotify((String) subscription.get(ERRORNOTIFY));
        context.setExecutorvalue((String) subscription.get(EXECUTORVALUE));
        context.setErrorStrategy((String) subscription.get(ERRORSTRATEGY));

        String appId = appMap != null ? appMap.get(APPID) : null;
        String appNum = appMap != null ? appMap.get("appNum") : null;
        EvtLogUtils.getContent(sbMap, String.format("appId[%1$s],appNum[%2$s]", appId, appNum));
        if (WfUtils.isNotEmpty(appNum)) {
            context.setAppNumForSubApp(appNum);
        }
        //保存发起用户的语言
        context.setSrcLang(RequestContext.get().getLang().toString());

        StringBuilder param = new StringBuilder();
        EvtJobEntity evtJob = getEventJobEntity(serviceImpl, context, param);
        evtJob.setSrcJobId(srcJob.getId());
        evtJob.setRootEventInstId(srcJob.getRootEventInstId());

        evtJob.setBizKey(srcJob.getBizKey());
        //当前traceId作为下游job的srcTraceId
        evtJob.setSrcTraceId(RequestContext.get().getTraceId());
        if (WfUtils.isNotEmpty(appNum)) {
            evtJob.setAppNumForSubApp(appNum);
        }

        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("满足，创建服务Job【%1$s-%2$d】", "EventDispatchJobHandler_11", "bos-wf-engine"), param, evtJob.getId());

        // When the subscription row has no app id yet but one was resolved, it is written back in
        // its own transaction.
        if (WfUtils.isEmpty((String) subscription.get(SUBSCRIPAPPID)) && WfUtils.isNotEmpty(appId)) {
            updateEvtSubscription(Long.valueOf(subscription.get(SUBSCRIPTIONID).toString()), appId);
        }

        // A job suspended for a disabled app is still reported to monitoring but is left out of
        // the send list.
        if (ifSuspendDueToAppDisabled(appNum, appId, sbMap, evtJob)) {
            List<EvtJobEntity> evtJobs = new ArrayList<>(1);
            evtJobs.add(evtJob);
            //监控细化
            this.collectEvtJobs(evtJobs);
            return null;
        }
        return evtJob;
    }

    private void updateEvtSubscription(Long id, String appId) {
        final String sql = "update  t_evt_subscription set FAPPID = ? where FID = ?";
        // TX.requiresNew isolates this update: a failure marks only this transaction for rollback
        // and is logged, so dispatch carries on.
        TXHandle h = TX.requiresNew();
        try {
            DB.execute(DBRoute.workflow, sql, new Object[]{appId, id});
        } catch (Exception e) {
            h.markRollback();
            log.warn(String.format("更新订阅[%1$s]的appid失败，失败原因：[%2$s]", id, e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * Returns true only when the app is in the disabled set and the job was moved to the
     * dead-letter store; blank app numbers and the listed platform apps are never suspended, and
     * any error is logged and treated as not suspended.
     */
    private boolean ifSuspendDueToAppDisabled(String appNum, String appId, Map<String, StringBuilder> sbMap, EvtJobEntity evtJob) {
        if (appNum == null || appNum.trim().length() <= 0) return false;
        if (appNum.equalsIgnoreCase("wf") || appNum.equalsIgnoreCase("bec") || appNum.equalsIgnoreCase("wfs") || appNum.equalsIgnoreCase("wftask") || appNum.equalsIgnoreCase("bpm")) {
            return false;
        }
        try {
            Set<String> disabledSet = ManageServiceHelper.getDisabledAppIds();
            //被禁用的，挂起。
            if (disabledSet != null && disabledSet.contains(appId)) {
                // A separate log map holds just this message, so the dead-letter exception carries
                // only the suspension reason.
                Map<String, StringBuilder> ssbMap = EvtLogUtils.createLogMap();
                EvtLogUtils.getContent(ssbMap, ResManager.getLocaleString("因为%s-应用被禁用，直接挂起服务JOB。", "EventDispatchJobHandler_25", "bos-wf-engine"), appId);
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("因为%s-应用被禁用，直接挂起服务JOB。", "EventDispatchJobHandler_25", "bos-wf-engine"), appId);
                log.debug(String.format("%s-应用被禁用，直接挂起", appId));
                WFEngineException e = new WFEngineException(new Exception(""), WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(ssbMap));
                // The exception type marks this dead letter as an app-disabled suspension.
                e.setType("appDisableSuspend");
                EvtDeadLetterJobEntity deadletterJob = Context.getCommandContext().getEvtJobManager().moveEvtJobToDeadLetterJob(evtJob, e);
                if (deadletterJob != null) {
                    log.debug(String.format("直接挂起成功：id:【%s】", deadletterJob.getId()));
                    return true;
                } else {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("服务挂起失败，继续执行。", "EventDispatchJobHandler_21", "bos-wf-engine"));
                }
            }
        } catch (Throwable exp) {
            log.warn(WfUtils.getExceptionStacktrace(exp));
        }
        return false;
    }

    /**
     * Only plugin and operation services carry operation parameters: plugins keep them inside the
     * JSON string under value, operations at the top level of the config.
     */
    private void setOperParam(KDBizEvent event, JSONObject jsonObject, String serviceImpl, Map<String, Object> payload) {
        try {

            String operateparamsconf = null;
            if (ExecutePluginJobHandler.class.getName().equalsIgnoreCase(serviceImpl)) {
                String value = jsonObject.getString("value");
                if (WfUtils.isNotEmpty(value)) {
                    JSONObject valueObject = JSON.parseObject(value);
                    if (valueObject != null) {
                        operateparamsconf = valueObject.getString(OPERATEPARAMSCONF);
                    }
                }
            }

            if (ExecuteOperationJobHandler.class.getName().equalsIgnoreCase(serviceImpl)) {
                operateparamsconf = jsonObject.getString(OPERATEPARAMSCONF);
            }

            if (WfUtils.isEmpty(operateparamsconf)) {
                return;
            }

            String[] operateparamsconfArr = null;
            // Each comma-separated item has one wrapping character at each end, stripped below,
            // and its body is type/key or type/key/value split on slashes.
            operateparamsconfArr = operateparamsconf.split(",");

            if (operateparamsconfArr == null || operateparamsconfArr.length < 1) {
                return;
            }

            Map<String, Object> operationParamsMap = (Map<String, Object>) payload.get("becEventOperationParams");

            JSONObject paramJson = new JSONObject();

            for (int i = 0; i < operateparamsconfArr.length; i++) {
                String paramsconf = operateparamsconfArr[i];
                //去掉首尾字符
                paramsconf = paramsconf.substring(1, paramsconf.length() - 1);
                String[] operateparamArr = paramsconf.split("/");
                if (operateparamArr == null) {
                    continue;
                }
                int length = operateparamArr.length;
                if (length < 2) {
                    continue;
                }
                String type = operateparamArr[0];
                String key = operateparamArr[1];

                if (type == null || key == null) {
                    continue;
                }

                //直接赋值操作参数
                if ("0".equalsIgnoreCase(type) && length > 2) {
                    paramJson.put(key, operateparamArr[2]);
                    continue;
                }
                if (operationParamsMap == null) {
                    continue;
                }

                if (operationParamsMap.containsKey(key)) {
                    paramJson.put(key, (String) operationParamsMap.get(key));
                    continue;
                }

                if (operationParamsMap.containsKey(key.toLowerCase())) {
                    paramJson.put(key, (String) operationParamsMap.get(key.toLowerCase()));
                }

            }

            // Variables are set only when something was collected, replacing any earlier value;
            // any exception is logged at debug and leaves the event unchanged.
            if (!paramJson.isEmpty()) {
                event.setVariables(paramJson.toJSONString());
            }
        } catch (Exception se) {
            log.debug("操作参数加载失败。");
        }
    }

    /**
     * Parses the config only for plugin and operation services; other services, or a null config,
     * yield null.
     */
    private JSONObject getSubscriptionJson(Map<String, Object> subscription) {
        String impl = (String) subscription.get(SERVICEIMPL);
        if (ExecutePluginJobHandler.class.getName().equalsIgnoreCase(impl)
                || ExecuteOperationJobHandler.class.getName().equalsIgnoreCase(impl)) {
            String subscriptionConfig = (String) subscription.get(SUBSCRIPTIONCONFIG);
            if (subscriptionConfig != null) {
                return JSON.parseObject(subscriptionConfig);
            }
        }
        return null;
    }

    /**
     * Resolves the app that owns the subscribed service as a map of appId and appNum, or null; any
     * exception, including one from a null implementation in the switch, is logged and gives null.
     */
    private Map<String, String> getAppNumAndId(Map<String, Object> subscription, JSONObject jsonObject) {
        String subscriptionConfig = (String) subscription.get(SUBSCRIPTIONCONFIG);
        String impl = (String) subscription.get(SERVICEIMPL);
        Map map;
        try {
            //innerService为"0"时直接取服务所属应用
            if ("0".equalsIgnoreCase((String) subscription.get(INNERSERVICE))) {

                String appId = (String) subscription.get(APPID);
                if (appId != null) {
                    map = createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
                    return map;
                }
                return null;
            }

            // 插件服务取value中的appid，操作服务取目标实体所属应用，微服务取appid，RPA服务取服务所属应用
            switch (impl) {
                case "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler":
                    // The config already parsed by getSubscriptionJson is reused when given;
                    // otherwise it is parsed here.
                    JSONObject jsonObjectPlugin = jsonObject == null ? JSON.parseObject(subscriptionConfig) : jsonObject;
                    if (jsonObjectPlugin != null) {
                        String value = jsonObjectPlugin.getString("value");
                        if (WfUtils.isNotEmpty(value)) {
                            JSONObject valueObject = JSON.parseObject(value);
                            return getAppNumAndIdByAppNum(valueObject.getString("appid"));
                        }
                    }
                    return null;

                case "kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler":
                    JSONObject jsonObjectOperation = jsonObject == null ? JSON.parseObject(subscriptionConfig) : jsonObject;
                    if (jsonObjectOperation != null) {
                        String optype = jsonObjectOperation.getString(OPTYPE);
                        String targetentity = jsonObjectOperation.getString("targetentity");

                        // For custom operations targetentity holds a metadata id that is turned
                        // into an entity number first; otherwise the target entity number is used,
                        // falling back to evententity when it is empty.
                        if ("custom".equalsIgnoreCase(optype)) {
                            return getAppNumAndIdByEntityNumber(MetadataDao.getNumberById(targetentity));
                        } else {
                            return WfUtils.isNotEmpty( targetentity ) ?
                                    getAppNumAndIdByEntityNumber(
                                            targetentity):
                                    getAppNumAndIdByEntityNumber(
                                            jsonObjectOperation.getString("evententity"));
                        }
                    }
                    return null;

                case "kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler":
                    JSONObject jsonObjectMicro = JSON.parseObject(subscriptionConfig);
                    if (jsonObjectMicro != null) {
                        return getAppNumAndIdByAppNum(jsonObjectMicro.getString("appid"));
                    }
                    return null;
                case "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler":
                    String appId = (String) subscription.get(APPID);
                    if (appId != null) {
                        map = createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
                    } else {
                        return null;
                    }
                    return map;
                default:
                    return null;
            }
        } catch (Exception e) {
            log.warn("服务job获取apppid失败:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * Maps the entity to its app through the workflow cache; empty input or no app found gives
     * null.
     */
    private Map<String, String> getAppNumAndIdByEntityNumber(String entityNumber) {
        if (WfUtils.isEmpty(entityNumber)) return null;
        String appId = WfCacheHelper.getAppIdByEntityNumber(entityNumber);
        if (WfUtils.isEmpty(appId)) return null;
        return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
    }

    /**
     * Looks up the app id for an app number; an empty value on either side gives null.
     */
    private Map<String, String> getAppNumAndIdByAppNum(String appNum) {
        if (WfUtils.isEmpty(appNum)) return null;
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
        if (WfUtils.isEmpty(appId)) return null;
        return createAppMap(appId, appNum);
    }

    private Map<String, String> createAppMap(String appId, String appNum) {
        Map<String, String> appMap = new HashMap<>();
        appMap.put(APPID, appId);
        appMap.put("appNum", appNum);
        return appMap;
    }

    /**
     * Each column is aliased to the map key it is stored under, so row.get uses the same
     * constants; only subscriptions whose own, service and event status are '1' are returned.
     */
    private List<Map<String, Object>> getSubscriptionsFromDb(String evtNumber) {
        StringBuilder sbs = new StringBuilder();
        sbs.append("SELECT ")
                .append("a.fappid ").append(SUBSCRIPAPPID).append(", ")
                .append("a.fexecutionstrategy ").append(EXECUTIONSTRATEGY).append(", ")
                .append("a.feventsplitconfig eventsplitconfig").append(", ")
                .append("c.fsource ").append(EVENTSOURCE).append(", ")
                .append("c.fentity ").append(EVENTENTITY).append(", ")
                .append("c.ftype ").append(OPTYPE).append(", ")
                .append("b.fapp ").append(APPID).append(", ")
                .append("b.finnerservice ").append(INNERSERVICE).append(", ")
                .append("a.fevent ").append(EVENTID).append(", ")
                .append("a.fid ").append(SUBSCRIPTIONID).append(", ")
                .append("a.fnumber ").append(SUBSCRIPTIONNUMBER).append(", ")
                .append("a.fserviceconfig ").append(SUBSCRIPTIONCONFIG).append(", ")
                .append("a.fservice ").append(SERVICEID).append(", ")

                .append("b.fimplementation ").append(SERVICEIMPL).append(", ")
                .append("a.fservicenumber ").append(SERVICENUMBER).append(", ")
                .append("a.ferrorstrategy ").append(ERRORSTRATEGY).append(", ")
                .append("a.ferrornotify ").append(ERRORNOTIFY).append(", ")
                .append("a.fexecutorvalue ").append(EXECUTORVALUE).append(", ")
                .append("a.fexpression ").append(EXPRESSION).append(" ")
                .append("FROM ")
                .append("t_evt_subscription a ")
                .append("LEFT JOIN t_evt_service b ON a.FSERVICE = b.fid ")
                .append("LEFT JOIN t_evt_event c ON a.fevent = c.fid ")
                .append("WHERE a.feventnumber = ? ")
                .append("and a.fstatus = '1' ")
                .append("and b.fstatus = '1'").append("and c.fstatus = '1'");
        //消息类事件排除sendMsg服务的订阅
        if (MESSAGE_EVENTS.contains(evtNumber)) {
            sbs.append(" and b.fnumber != 'sendMsg' ");
        }
        List<Map<String, Object>> subscriptions = new ArrayList<>();
        // The try-with-resources closes the DataSet after the rows are copied into plain maps.
        try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(), new Object[]{evtNumber})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Map<String, Object> tmp = new HashMap<>(32);
                tmp.put(EVENTID, row.getLong(EVENTID));
                tmp.put(SUBSCRIPTIONID, row.getLong(SUBSCRIPTIONID));
                tmp.put(SUBSCRIPTIONNUMBER, row.get(SUBSCRIPTIONNUMBER));
                tmp.put(SUBSCRIPTIONCONFIG, row.get(SUBSCRIPTIONCONFIG));
                tmp.put(SERVICEID, row.getLong(SERVICEID));
                tmp.put(SERVICENUMBER, row.get(SERVICENUMBER));
                tmp.put(SERVICEIMPL, row.getString(SERVICEIMPL));
                tmp.put(ERRORNOTIFY, row.get(ERRORNOTIFY));
                tmp.put(ERRORSTRATEGY, row.get(ERRORSTRATEGY));
                tmp.put(EXPRESSION, row.get(EXPRESSION));
                tmp.put(EXECUTORVALUE, row.get(EXECUTORVALUE));
                tmp.put(EVENTSOURCE, row.get(EVENTSOURCE));
                tmp.put(EVENTENTITY, row.get(EVENTENTITY));
                tmp.put(APPID, row.get(APPID));
                tmp.put(OPTYPE, row.get(OPTYPE));
                tmp.put(INNERSERVICE, row.get(INNERSERVICE));

                tmp.put(EXECUTIONSTRATEGY, row.get(EXECUTIONSTRATEGY));
                tmp.put(EVENTSPLITCONF, row.get(EVENTSPLITCONF));

                tmp.put(SUBSCRIPAPPID, row.get(SUBSCRIPAPPID));

                subscriptions.add(tmp);
            }
        }
        // The freshly read list is cached before returning, so later dispatches for this event
        // number skip the query.
        cacheTheList(subscriptions, evtNumber);
        return subscriptions;
    }

    /**
     * Flattens the list into one string map keyed field-index, e.g. the second subscription's
     * serviceId goes under serviceId-1; values become strings, nulls stay null, and an empty list
     * caches nothing, so the query repeats next time.
     */
    private void cacheTheList(List<Map<String, Object>> list, String evtNumber) {
        if (list == null || list.size() < 1) {
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> eventParams = list.get(i);
                for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    String kkey = String.format("%1$s-%2$s", key, i);
                    map.put(kkey, entry.getValue() == null ? null : entry.getValue().toString());
                }
            }
            if (map.size() > 0) {
                EvtCacheHelper.addCacheSubscriptionMap(evtNumber, map);
            }
        } catch (KDException e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Rebuilds subscription maps from the cache by splitting each key at its hyphen into field
     * name and index and grouping by index; all values come back as strings, and a miss, empty
     * result or any error falls through to the database.
     */
    private List<Map<String, Object>> getSubscriptions(String evtNumber) {
        try {
            Map<String, String> eventParams = EvtCacheHelper.getCacheSubscriptionMap(evtNumber);
            if (eventParams != null && !eventParams.isEmpty()) {
                Map<String, Map<String, Object>> mapGroup = new HashMap<>(32);
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, String> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    String kkey = key.split("-")[1];
                    if (mapGroup.containsKey(kkey)) {
                        map = mapGroup.get(kkey);
                    } else {
                        map = new HashMap<>();
                    }
                    map.put(key.split("-")[0], entry.getValue());
                    mapGroup.put(kkey, map);
                }
                if (!mapGroup.isEmpty()) {
                    return new ArrayList<>(mapGroup.values());
                }
            }
        } catch (Throwable e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        return getSubscriptionsFromDb(evtNumber);
    }

    /**
     * Chooses the job handler type from the service implementation class name, falling back to
     * execute-ext-event for any other class, and appends the class name to sb for the log.
     */
    private EvtJobEntity getEventJobEntity(String impl, EventDispatchContext ctx, StringBuilder sb) {
        EvtJobManager jobMgr = Context.getCommandContext().getEvtJobManager();
        EvtJobEntity job = null;
        switch (impl) {
            case "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-plugin");
                break;
            case "kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-operation");
                break;
            case "kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-send-message");
                break;
            case "kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "trigger-http-api");
                break;
            case "kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "customevent-execute-operation");
                break;
            case "kd.bos.bec.engine.servicehanler.EventStartProcessJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-start-process");
                break;
            case "kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-microservice");
                break;
            case "kd.bos.bec.engine.servicehanler.TryCloseBizFlowEventHandler":
                job = jobMgr.createCommonEvtJob(ctx, "tryCloseBizFlow");
                break;
            case "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-rpa");
                break;
            case "kd.bos.bec.engine.servicehanler.UpdateRPAStatusJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "update-RPA-status");
                break;
            default:
                job = jobMgr.createCommonEvtJob(ctx, "execute-ext-event");

        }

        sb.append(impl);


        KDBizEvent event = ctx.getEvent();
        // For entity events the job takes the first business key and the entity number, but only
        // when the event has keys.
        if (event instanceof EntityEvent) {
            List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
            String entityNumber = ((EntityEvent) event).getEntityNumber();
            if (businesskeys != null && !businesskeys.isEmpty()) {
                job.setBusinessKey(businesskeys.get(0));
                job.setEntityNumber(entityNumber);
            }
        }
        // Job columns are reused: the event id goes into processInstanceId, the service id into
        // processDefinitionId and the subscription id into executionId.
        job.setProcessInstanceId(event.getEventId());
        job.setProcessDefinitionId(ctx.getServiceId());
        job.setExecutionId(ctx.getSubscriptionId());
        return job;
    }
}
