/*
 * Decides whether one event subscription's condition lets an event through, and which business
 * keys pass it. The constructor fixes the candidate keys. For "jsonEvent" payloads they are parsed
 * from the payload json using the subscription's split settings; otherwise they are the payload's
 * "businesskeys" list. execute then picks the old or new rule according to the event batch
 * condition setting, and each path sets handlerResult, fills conditionTrueList and appends to the
 * shared log map. Callers read isHandlerResult and getConditionTrueList after execute; before it
 * the result is false and the list empty.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.eventauxiliary.IEventAuxiliary;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFConditionParseException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

import org.apache.commons.collections4.ListUtils;

public class EventDispatchJobConditionHandler {

    private static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";
    private static final String EXPRESSION = "expression";
    private static final String BUSINESSKEY = "businesskey";
    private static final String EVENTSPLITCONF = "eventSplitConfig";
    private static final String SPLITTYPE = "splittype";
    private static final String SPLITWORD = "splitword";


    private final Map<String, Object> subscription;
    private final IEventAuxiliary eventAuxiliary;
    private final Map<String, Object> payload;
    /**
     * Log buffers shared with the caller; the evaluation appends its messages here instead of
     * returning them.
     */
    private final Map<String, StringBuilder> sbMap;
    private boolean handlerResult;
    /**
     * Candidate business keys: for custom events buildBks makes sure there is at least one entry,
     * for entity events it is whatever the payload holds.
     */
    private final List<String> sourceList;
    private final List<String> conditionTrueList;
    /**
     * Filled only by the new rule's entity path, and used only for the failure part of the log.
     */
    private final List<String> conditionFalseList;

    /**
     * is new condition rule or old
     */
    private boolean isNewRule = false;

    /**
     * True when payload eventType is "jsonEvent"; keys and condition variables then come from the
     * payload json instead of stored business data.
     */
    private final boolean isCostom;

    public boolean isHandlerResult() {
        return handlerResult;
    }

    public List<String> getConditionTrueList() {
        return this.conditionTrueList;
    }

    EventDispatchJobConditionHandler(Map<String, Object> subscription,
                                     IEventAuxiliary eventAuxiliary,
                                     Map<String, Object> payload,
                                     Map<String, StringBuilder> sbMap) {
        this.subscription = subscription;
        this.eventAuxiliary = eventAuxiliary;
        this.payload = payload;
        this.sbMap = sbMap;
        this.conditionTrueList = new ArrayList<>();
        this.conditionFalseList = new ArrayList<>();
        //获取事件批量条件配置项
        this.isNewRule = WfConfigurationUtil.getEventBatchCondition();
        this.isCostom = "jsonEvent".equals(payload.get("eventType"));
        if (isCostom) {
            String json = (String) payload.get("json");
            // buildBks reads subscription and payload through getSplitType, so both fields must
            // already be assigned before this call.
            this.sourceList = buildBks(json);
        } else {
            this.sourceList =  (List<String>) payload.get("businesskeys");
        }
    }


    public void execute() {
        if (isNewRule) {
            //新规则，订阅的条件可以同时操控目标单据下的多个单据
            conditionHandlerNew(subscription, eventAuxiliary, payload, sbMap);
        } else {
            //旧规则：条件只对应目标单据的当前单据，如目标单据是采购订单，条件绑定的是采购订单当前单据
            conditionHandlerOld(subscription, eventAuxiliary, payload, sbMap);
        }
    }

    /**
     * 旧条件逻辑
     * @param subscription
     * @param eventAuxiliary
     * @param payload
     * @param sbMap
     */
    private void conditionHandlerOld(Map<String, Object> subscription, IEventAuxiliary eventAuxiliary, Map<String, Object> payload, Map<String, StringBuilder> sbMap) {
        // if subscription conditions is empty,the condition is true.
        conditionTrueList.addAll(this.sourceList);
        // Every candidate key is marked as passing before evaluation, so the true list stays full
        // even when the single check below fails; callers must look at handlerResult.
        String expression = (String) subscription.get(EXPRESSION);
        if (WfUtils.isEmpty(expression)) {
            handlerResult = Boolean.TRUE;
            return;
        }
        // condition handler
        VariableScope variableScope = eventAuxiliary.getVariableScope(payload);
        // Without a variable scope from the auxiliary the condition cannot be evaluated, and the
        // event is let through.
        if (null == variableScope) {
            handlerResult = Boolean.TRUE;
            return;
        }
        // One evaluation decides for all keys at once, because the scope comes from the payload
        // and not from each key.
        handlerResult = ifHashCondition(expression, variableScope, sbMap);
        if (!handlerResult) { //false时打印
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("不满足。", "EventDispatchJobHandler_7", "bos-wf-engine"));
        }
    }

    /**
     * 新版本，支持多单据同时过滤
     *
     * @param subscription
     * @param eventAuxiliary
     * @param payload
     * @param sbMap
     */
    private void conditionHandlerNew(Map<String, Object> subscription, IEventAuxiliary eventAuxiliary, Map<String, Object> payload, Map<String, StringBuilder> sbMap) {
        // With no candidate keys the event passes but conditionTrueList stays empty.
        if (WfUtils.isEmptyForCollection(this.sourceList)) {
            this.handlerResult = Boolean.TRUE;
            return;
        }
        String expression = (String) subscription.get(EXPRESSION);
        if (WfUtils.isEmpty(expression)) {
            // 如果没有表达式，返回和订阅的单据主键数量相同，过滤条件为true
            this.conditionTrueList.addAll(this.sourceList);
            this.handlerResult = Boolean.TRUE;
            return;
        }
        // Custom events are judged once against the payload json, so all keys pass or fail
        // together.
        if (isCostom) {
            String json = (String) payload.get("json");
            EventModelVariableScope eventModelVariableScope = new EventModelVariableScope(json);
            this.handlerResult = ifHashCondition(expression, eventModelVariableScope, sbMap);
            if (!handlerResult) { //false时打印
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("不满足。", "EventDispatchJobHandler_7", "bos-wf-engine"));
            } else {
                // 订阅的单据主键包含于条件通过的单据主键列表中
                this.conditionTrueList.addAll(this.sourceList);
            }
        } else {

            String entityNumber = (String) payload.get("entityNumber");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 分割成每500个一组
            List<List<String>> shardBusinessKeyList = ListUtils.partition(this.sourceList, 500);
            shardBusinessKeyList.forEach(businessKeyStrList -> {
                // 主键要转成long
                List<Long> businessKeyList = businessKeyStrList.stream().map(businessKeyStr -> Long.valueOf(businessKeyStr)).collect(Collectors.toList());
                DynamicObject[] entityList = BusinessDataServiceHelper.load(businessKeyList.toArray(), dataEntityType);
                // A null result skips only this chunk, since returning from the lambda moves on to
                // the next chunk. Keys the load does not return end up in neither the true list
                // nor the false list.
                if (null == entityList) {
                    return;
                }
                // 逐个校验单据
                for (DynamicObject entity : entityList) {
                    // 单据主键
                    Object pkValue = entity.getPkValue();
                    // 单据主键String
                    String businessKeyStr = String.valueOf(pkValue);
                    // Each loaded entity gets its own scope with the model already set, so the
                    // condition is checked against that record without loading it again.
                    BusinessModelVariableScope variableScope = new BusinessModelVariableScope(businessKeyStr, entityNumber);
                    variableScope.setModel(entity);
                    if (ifHashCondition(expression, variableScope, sbMap)) {
                        // 保存过滤条件为true的单据主键
                        this.conditionTrueList.add(businessKeyStr);
                    } else {
                        // 保存过滤条件为false的单据主键
                        this.conditionFalseList.add(businessKeyStr);
                    }
                }
            });
            // 如果所有的单据过滤结果都为false，则事件触发结果为false
            if (WfUtils.isEmptyForCollection(this.conditionTrueList)) {
                // One passing record is enough for the event to dispatch; only the passing keys go
                // on in conditionTrueList.
                this.handlerResult = Boolean.FALSE;
            } else {
                // 只要存在过滤条件为true的单据，就需要生成任务，在执行结果能体现出来是类似以下表达：
                /*
                    满足的规则【】。
                    不满足的规则【】。
                 */
                this.handlerResult = Boolean.TRUE;
            }
            // 事件日志使用json字符串
            String trueStr = String.format(ResManager.loadKDString("满足规则：【%1$s】,", "EventDispatchJobConditionHandler_01", "bos-wf-engine", new Object[0]),
                    JSONObject.toJSONString(this.conditionTrueList));
            // Both lists are logged as JSON arrays even when one is empty, e.g. ["1001"] for the
            // passing keys and [] for the failing ones.
            String falseStr = String.format(ResManager.loadKDString("不满足规则：【%1$s】。", "EventDispatchJobConditionHandler_02", "bos-wf-engine", new Object[0]),
                    JSONObject.toJSONString(this.conditionFalseList));
            EvtLogUtils.getContent(sbMap, trueStr);
            EvtLogUtils.getContent(sbMap, falseStr);
        }
    }

    /**
     * Turns the evaluation into a yes or no. A parse failure caused by a missing record is logged
     * and yields false, any other WFConditionParseException yields true, and other runtime
     * exceptions propagate. When no true condition is found the result is false.
     */
    private boolean ifHashCondition(String expression, VariableScope variableScope, Map<String, StringBuilder> sbMap) {
        try {
            if (ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
                return true;
            }
        } catch (WFConditionParseException e) {
            // 单据不存在时条件不成立，其他解析异常视为满足
            if (e.getCause() instanceof WFObjectNotFoundException) {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("单据已经不存在。", "EventDispatchJobHandler_32", "bos-wf-engine"));
                return false;
            } else {
                return true;
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return false;
    }

    /**
     * 从payload.json里构造候选单据id list;候选源是BUSINESSKEY字段。
     * 如果有设置订阅的时候有自定义拆分字段，按拆分字段获取业务主键值。
     * 如果没有设置拆分字段，按BUSINESSKEY字段获取。
     * @param json
     * @return
     */
    private List<String> buildBks(String json) {
        List<String> businesskeys = new ArrayList<>();
        // Null or blank json skips parsing and falls through to the placeholder below.
        if (json != null && !json.trim().equals("")) {
            JSONObject obj = JSON.parseObject(json);

            //获取订阅的拆分单据规则 如果为空默认按businessKey拆分
            String splitType = getSplitType();
            String businesskey = obj.getString(splitType);

            if (WfUtils.isNotEmpty(businesskey)) {
                // A comma list is split and its empty parts dropped, e.g. "101,,102" gives [101,
                // 102]; a value without commas is kept whole.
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
        // The list is never returned empty: when nothing was found, the literal "businesskey"
        // becomes the single key, so the custom path always has one candidate.
        if (businesskeys.isEmpty()) {
            businesskeys.add(BUSINESSKEY);
        }
        return businesskeys;
    }

    //splitType 不为空时使用自定义拆分规则
    private String getSplitType() {
        boolean isCostom = "jsonEvent".equals(payload.get("eventType"));
        // Default field name. A custom split field replaces it only for jsonEvent payloads whose
        // config has splittype "eventparam" (any case) and a non-empty splitword; e.g.
        // {"splittype":"eventparam","splitword":"orderIds"} makes buildBks read "orderIds".
        String splitType = BUSINESSKEY;
        String eventsplitconf = (String) subscription.get(EVENTSPLITCONF);
        if (WfUtils.isNotEmpty(eventsplitconf)) {
            Map<String, Object> eventsplitconfMap = (Map<String, Object>) SerializationUtils.fromJsonString(eventsplitconf, Map.class);

            if (isCostom) { //关联表达式时 单据拆分以拆分规则为准
                String type = (String) eventsplitconfMap.get(SPLITTYPE);
                String word = (String) eventsplitconfMap.get(SPLITWORD);
                if ("eventparam".equalsIgnoreCase(type) && WfUtils.isNotEmpty(word)) {
                    splitType = word;
                }
            }
        }
        return splitType;
    }
}
