/*
 * Computes participant user ids for business and entity events from a JSON list of participant
 * settings, each holding a "type" and a "value". A "person" entry lists literal ids, an "entity"
 * entry reads person fields from the business object's entry rows or evaluates an expression, an
 * "event" entry evaluates an expression against the business object or the event JSON, and
 * "Plugin" entries are resolved by calling a plugin through the BOS service dispatcher. The
 * multi-key method builds one deduplicated set per business key, then calls the plugin once and
 * merges its per-key result. The deprecated single-object pair returns one flat list and adds
 * plugin ids straight into the same set.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.exception.BECEngineException;

public class EventParticipantCalculatorUtil {

    /**
     * Key under which every participant entry stores its setting, whether an id list, an entity
     * path or an expression.
     */
    public static final String VALUE = "value";
    /**
     * Prefix of the BECEngineException message thrown when entityParticipantCalculator cannot
     * evaluate its expression; the expression text is appended.
     */
    private static final String ERRORDESCRIPTION = "Error while evaluating expression: ";
    private static Log log = LogFactory.getLog(EventParticipantCalculatorUtil.class);

    /**
     * 业务事件/单据事件的参与人计算
     * 
     * @param event 事件对象
     * @param businesskeys 单据事件中的businesskeys，事件类型会包含
     */
    public static Map<String, List<Long>> participantCalculator(String returnDataList, KDBizEvent event, List<String> businesskeys, String entityNumber,
        EventDispatchContext edContext) {
        // Filled only when plugin entries exist; otherwise it is replaced by participantMap at the
        // end.
        Map<String, List<Long>> combineResult = new HashMap<>(16);
        Map<String, List<Long>> participantMap = new HashMap<>(16);
        // Shared by all business keys and all entries, so plugin settings are gathered once and
        // the plugin is called once after the loop; a later Plugin entry's keys overwrite an
        // earlier one's.
        Map<String, Object> pluginMap = new HashMap<>();
        for (String businesskey : businesskeys) {
            // Per-key set, so the same id from several entries or entry rows is kept once.
            HashSet<Long> userSet = new HashSet<>();
            if (!WfUtils.isEmpty(returnDataList)) {
                // The JSON is parsed again for each business key; with an empty or null setting
                // the key still gets an empty list.
                List<Map<String, Object>> participants = (List<Map<String, Object>>)SerializationUtils.fromJsonString(returnDataList, List.class);
                for (Map<String, Object> participant : participants) {
                    String type = (String)participant.get("type");
                    Object object = participant.get(VALUE);
                    if ("person".equals(type)) {
                        // Example: "1001, 1002,,1001" gives [1001, 1002]; blank pieces are skipped
                        // and repeats dropped, while a non-numeric piece throws
                        // NumberFormatException, which this branch does not catch.
                        String[] ids = String.valueOf(object).split(",");
                        List<Long> list = new ArrayList<Long>();
                        for (int j = 0; j < ids.length; j++) {
                            String id = ids[j].trim();
                            if (!id.isEmpty() && !list.contains(Long.valueOf(id))) {
                                list.add(Long.valueOf(id));
                            }
                        }
                        userSet.addAll(list);
                    } else if ("entity".equals(type)) {
                        // The business object is loaded for this key; when it is null the entity
                        // entry adds nothing for this key.
                        DynamicObject obj = EvtUtils.findBusinessObject(businesskey, entityNumber);
                        BusinessModelVariableScope scope = new BusinessModelVariableScope(businesskey, entityNumber);
                        if (obj != null) {
                            try {
                                String express = (String)participant.get(VALUE);
                                String[] channelArray = new String[0];
                                if (StringUtils.isNotBlank(express)) {
                                    // The path is split on dots, e.g. "a.entry.person" gives three
                                    // segments; the first segment is never read by the direct walk
                                    // below.
                                    channelArray = express.split("\\.");
                                }
                                // 若报错降级下面的逻辑
                                boolean flag = false;
                                // 单据体配置的流程参与人，第二段是字段名称，第三段是人员字段，
                                if (channelArray.length == 3 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
                                    DynamicObjectCollection entryEntityCollection = (DynamicObjectCollection)obj.get(channelArray[1]);
                                    if (entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
                                        for (int i = 0; i < entryEntityCollection.size(); i++) {
                                            DynamicObject dynamicObject = entryEntityCollection.get(i);
                                            DynamicObject dyObject = (DynamicObject)dynamicObject.get(channelArray[2]);
                                            if (dyObject != null) {
                                                // The person's primary key is turned into a Long
                                                // through its string form, so any numeric key type
                                                // works.
                                                userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
                                            }
                                        }
                                        // Set once the collection is an EntryType, even with zero
                                        // rows, which then adds nothing and skips the expression
                                        // fallback.
                                        flag = true;
                                    }
                                } else if (channelArray.length == 4 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
                                    // 单据体分录子单据体配置的流程参与人，第二段是分录字段名称，第三段是分录中子单据的名称，第四段是人员字段，
                                    DynamicObjectCollection entryEntityCollection = (DynamicObjectCollection)obj.get(channelArray[1]);
                                    if (entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
                                        for (int i = 0; i < entryEntityCollection.size(); i++) {
                                            DynamicObject dynamicObject = entryEntityCollection.get(i);
                                            if (dynamicObject != null && dynamicObject.get(channelArray[2]) instanceof DynamicObjectCollection) {
                                                DynamicObjectCollection subEntryEntityCollection = (DynamicObjectCollection)dynamicObject.get(channelArray[2]);
                                                if (subEntryEntityCollection != null && subEntryEntityCollection.getDynamicObjectType() instanceof SubEntryType) {
                                                    for (int j = 0; j < subEntryEntityCollection.size(); j++) {
                                                        DynamicObject dyObject = subEntryEntityCollection.get(j);
                                                        dyObject = (DynamicObject)dyObject.get(channelArray[3]);
                                                        if (dyObject != null) {
                                                            userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
                                                        }
                                                    }
                                                    // Set when any row holds a SubEntryType
                                                    // sub-collection; rows without one are passed over
                                                    // silently.
                                                    flag = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // When neither walk applied (other segment count, no collection,
                                // wrong entry type), the value is evaluated as the expression
                                // "${value.id}" instead.
                                if (!flag) {
                                    entityParticipantCalculator(obj, scope, userSet, object);
                                }
                            } catch (Exception e) {
                                entityParticipantCalculator(obj, scope, userSet, object);
                            }
                        }
                    } else if ("event".equals(type)) {
                        // Example: a value of "x.y" becomes "${x.y.id}", so the expression yields
                        // the id of the referenced object.
                        String eventValue = "${" + object + ".id}";
                        DynamicObject obj = null;
                        VariableScope scope = null;
                        // Entity events evaluate against the stored business object, while other
                        // events have no object and use a scope built from the dispatch context's
                        // event JSON.
                        if (event instanceof EntityEvent) {
                            obj = EvtUtils.findBusinessObject(businesskey, entityNumber);
                            if (obj == null) {
                                log.debug(String.format("单据event可能已被删除-%s", businesskey));
                                // Skips only this participant entry; the key still gets the ids
                                // from its other entries.
                                continue;
                            } else {
                                scope = new BusinessModelVariableScope(businesskey, entityNumber);
                            }
                        } else {
                            String json = edContext.getJson();
                            scope = new EventModelVariableScope(json);
                        }
                        Object id = ExpressionCalculatorUtil.parseValue(obj, scope, eventValue, new HashMap<String, Object>());
                        // A string result of "null" in any case is ignored, other strings and
                        // non-list values go through their string form into Long, and every
                        // element of a list result is added.
                        if (id instanceof String) {
                            if (!"null".equalsIgnoreCase(String.valueOf(id))) {
                                userSet.add(Long.valueOf(String.valueOf(id)));
                            }
                        } else if (id instanceof Long) {
                            userSet.add(Long.valueOf(String.valueOf(id)));
                        } else if (id instanceof List) {
                            List<Long> idList = (List<Long>)id;
                            for (int i = 0; i < idList.size(); i++) {
                                userSet.add(idList.get(i));
                            }
                        } else {
                            if (id != null) {
                                userSet.add(Long.valueOf(String.valueOf(id)));
                            }
                        }
                    } else if ("Plugin".equals(type)) {
                        // The whole entry is copied, so its "class" setting reaches
                        // pluginCalculator.
                        pluginMap.putAll(participant);
                    }
                }
            }
            // Order of the list follows HashSet iteration, not the order of the settings.
            participantMap.put(businesskey, new LinkedList<>(userSet));
        }
        if (pluginMap != null && !pluginMap.isEmpty()) {
            // One plugin call covers all business keys; its result is keyed by business key.
            Map<String, List<Long>> pluginCalculator = pluginCalculator(pluginMap, edContext, businesskeys);
            Set<String> set = participantMap.keySet();
            Iterator<String> i = set.iterator();
            while (i.hasNext()) {
                String s1 = i.next();
                Set<Long> combineSet = new HashSet<Long>();
                combineSet.addAll(participantMap.get(s1));
                // Keys the plugin gives nothing for keep only their configured ids; keys the
                // plugin returns that are not business keys are dropped, since only
                // participantMap's keys are walked.
                if (pluginCalculator != null && pluginCalculator.get(s1) != null) {                    
                    combineSet.addAll(pluginCalculator.get(s1));
                } else {
                    log.debug(String.format("插件解析参与人为空-%s", s1));
                }
                List<Long> combineList = new ArrayList<Long>(combineSet);
                combineResult.put(s1, combineList);
            }
        } else {
            // Without plugin entries the per-key lists are returned unmerged.
            combineResult = participantMap;
        }
        return combineResult;
    }

    /**
     * Evaluates "${value.id}" against the object and scope and adds the result to the caller's
     * set: each element of a list result, or any other non-null value converted through its string
     * form to Long; evaluation errors become a BECEngineException carrying the expression.
     */
    private static void entityParticipantCalculator(DynamicObject obj, VariableScope scope, HashSet<Long> userSet, Object object) {
        String entityValue = "${" + object + ".id}";
        Object id = null;
        try {
            id = ExpressionCalculatorUtil.parseValue(obj, scope, entityValue, new HashMap<String, Object>());
        } catch (Exception e) {
            throw new BECEngineException(ERRORDESCRIPTION + entityValue, e);
        }
        // A null result, e.g. an empty person field, adds nothing.
        if (id != null) {
            if (id instanceof List) {
                List<Long> idList = (List<Long>)(id);
                for (int i = 0; i < idList.size(); i++) {
                    userSet.add(idList.get(i));
                }
            } else {
                userSet.add(Long.valueOf(String.valueOf(id)));
            }
        }
    }

    /**
     * 插件计算参与人
     * 
     * @param businesskeys 插件只返回人员列表时，这些key都使用同一组人员
     */
    private static Map<String, List<Long>> pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext, List<String> businesskeys) {
        // Reads the plugin's "appid" and "class" from the JSON stored under the entry's "class"
        // key, picks the app id, then calls calculateUserIds expecting a per-key map, falling back
        // to calcUserIds that returns one id list shared by every business key.
        Map<String, List<Long>> participantMap = new HashMap<>();
        HashSet<Long> userSet = new HashSet<>();
        KDBizEvent event = edContext.getEvent();
        String pluginJson = (String)pluginMap.get("class");
        Map<String, Object> participantsMap = (Map<String, Object>)SerializationUtils.fromJsonString(pluginJson, Map.class);
        String appId = (String)participantsMap.get("appid");
        // App id order: the configured appid, else the entity's app for entity events, else "wf".
        if (WfUtils.isEmpty(appId) && event instanceof EntityEvent) {
            String entityNumber = ((EntityEvent)event).getEntityNumber();
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
            appId = dt.getAppId();
        } else {
            if (WfUtils.isEmpty(appId)) {
                appId = "wf";
            }
        }
        String plugin = (String)participantsMap.get("class");
        try {
            // The plugin method name and the event are passed as arguments to the remote
            // invokeEventPlugin service of the chosen app.
            Object ids =
                DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), "invokeEventPlugin", new Object[] {plugin, "calculateUserIds", new Object[] {event}});
            // A ClassCastException or a null result here is also a RuntimeException, so it too
            // leads to the calcUserIds fallback.
            participantMap.putAll((Map<String, List<Long>>)ids);
            return participantMap;
        } catch (RuntimeException e) {
            log.debug("通过插件计算人员时,插件中没实现IEventService接口的calculateUserIds方法。");
            try {
                Object ids =
                    DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), "invokeEventPlugin", new Object[] {plugin, "calcUserIds", new Object[] {event}});
                // The flat list is applied to every key, e.g. ids [7, 8] with keys k1 and k2 give
                // both keys [7, 8].
                List<Long> idList = (List<Long>)ids;
                for (int i = 0; i < idList.size(); i++) {
                    userSet.add(idList.get(i));
                }
                for (String businesskey : businesskeys) {
                    participantMap.put(businesskey, new ArrayList<Long>(userSet));
                }
                return participantMap;
            } catch (Exception e2) {
                // The failure is turned into a multi-language log exception whose message includes
                // the cause's message.
                Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
               EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("通过插件解析人员失败：%s",
                    "EventMicroServiceJobHandler_24", "bos-wf-engine"), e2.getMessage());
               throw new EVTMulLangLogException(sbMap);
           }
        } catch (Exception e) {
            Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
           EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("通过插件解析人员失败：%s",
                "EventMicroServiceJobHandler_24", "bos-wf-engine"), e.getMessage());
           throw new EVTMulLangLogException(sbMap);
       }
    }

    /**
     * @Description: 根据单据配置计算参与人,单点参与人类型
     * @return List<Long>
     * @deprecated 
     */
    @Deprecated
    public static List<Long> participantCalculator(String returnDataList, DynamicObject obj, VariableScope scope, EventDispatchContext edContext) {
        // Same entry handling as the multi-key method but for one object and scope; entity entries
        // need a non-null object, and an event expression's list result contributes only its first
        // element.
        HashSet<Long> userSet = new HashSet<>();
        if (!WfUtils.isEmpty(returnDataList)) {
            List<Map<String, Object>> participants = (List<Map<String, Object>>)SerializationUtils.fromJsonString(returnDataList, List.class);
            Map<String, Object> pluginMap = new HashMap<String, Object>();
            for (Map<String, Object> participant : participants) {
                String type = (String)participant.get("type");
                Object object = participant.get(VALUE);
                if ("person".equals(type)) {
                    String[] ids = String.valueOf(object).split(",");
                    List<Long> list = new ArrayList<Long>();
                    for (int j = 0; j < ids.length; j++) {
                        String id = ids[j].trim();
                        if (!id.isEmpty() && !list.contains(Long.valueOf(id))) {
                            list.add(Long.valueOf(id));
                        }
                    }
                    userSet.addAll(list);
                } else if ("entity".equals(type) && obj != null) {
                    try {
                        String express = (String)participant.get(VALUE);
                        String[] channelArray = new String[0];
                        if (StringUtils.isNotBlank(express)) {
                            channelArray = express.split("\\.");
                        }
                        boolean flag = false;
                        if (channelArray.length == 3 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
                            DynamicObjectCollection entryEntityCollection = (DynamicObjectCollection)obj.get(channelArray[1]);
                            if (entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
                                for (int i = 0; i < entryEntityCollection.size(); i++) {
                                    DynamicObject dynamicObject = entryEntityCollection.get(i);
                                    DynamicObject dyObject = (DynamicObject)dynamicObject.get(channelArray[2]);
                                    if (dyObject != null) {
                                        userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
                                    }
                                }
                                flag = true;
                            }
                        } else if (channelArray.length == 4 && obj.get(channelArray[1]) instanceof DynamicObjectCollection) {
                            DynamicObjectCollection entryEntityCollection = (DynamicObjectCollection)obj.get(channelArray[1]);
                            if (entryEntityCollection != null && entryEntityCollection.getDynamicObjectType() instanceof EntryType) {
                                for (int i = 0; i < entryEntityCollection.size(); i++) {
                                    DynamicObject dynamicObject = entryEntityCollection.get(i);
                                    if (dynamicObject != null && dynamicObject.get(channelArray[2]) instanceof DynamicObjectCollection) {
                                        DynamicObjectCollection subEntryEntityCollection = (DynamicObjectCollection)dynamicObject.get(channelArray[2]);
                                        if (subEntryEntityCollection != null && subEntryEntityCollection.getDynamicObjectType() instanceof SubEntryType) {
                                            for (int j = 0; j < subEntryEntityCollection.size(); j++) {
                                                DynamicObject dyObject = subEntryEntityCollection.get(j);
                                                dyObject = (DynamicObject)dyObject.get(channelArray[3]);
                                                if (dyObject != null) {
                                                    userSet.add(Long.valueOf(String.valueOf(dyObject.getPkValue())));
                                                }
                                            }
                                            flag = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (!flag) {
                            entityParticipantCalculator(obj, scope, userSet, object);
                        }
                    } catch (Exception e) {
                        entityParticipantCalculator(obj, scope, userSet, object);
                    }
                } else if ("event".equals(type)) {
                    String eventValue = "${" + object + ".id}";
                    // Evaluated against the given object and scope whatever the event type,
                    // without the EntityEvent check of the multi-key method.
                    Object id = ExpressionCalculatorUtil.parseValue(obj, scope, eventValue, new HashMap<String, Object>());
                    if (id instanceof String) {
                        if (!"null".equalsIgnoreCase(String.valueOf(id))) {
                            userSet.add(Long.valueOf(String.valueOf(id)));
                        }
                    } else if (id instanceof Long) {
                        userSet.add(Long.valueOf(String.valueOf(id)));
                    } else if (id instanceof List) {
                        // Only the first id of a list result is kept in this single-object
                        // variant.
                        id = ((List<Long>)id).get(0);
                        userSet.add(Long.valueOf(String.valueOf(id)));
                    } else {
                        if (id != null) {
                            userSet.add(Long.valueOf(String.valueOf(id)));
                        }
                    }
                } else if ("Plugin".equals(type)) {
                    pluginMap.putAll(participant);
                }
            }
            if (pluginMap != null && !pluginMap.isEmpty()) {
                // Plugin ids are added straight into userSet instead of being merged per key.
                pluginCalculator(pluginMap, edContext, userSet, obj);
            }
        }
        // Returned as a new list; order follows HashSet iteration.
        return new ArrayList<Long>(userSet);
    }

    /**
     * @Description: 插件计算参与人 单点参与人类型
     * @deprecated
     */
    @Deprecated
    private static void pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext, HashSet<Long> userSet, DynamicObject obj) {
        // Adds the ids from the plugin's calcUserIds into the caller's set; it has no per-key call
        // and no fallback, so invocation errors propagate.
        KDBizEvent event = edContext.getEvent();
        if (event instanceof EntityEvent && obj != null) {
            List<String> businesskeys = ((EntityEvent)event).getBusinesskeys();
            // The event's business key list is changed in place to hold only this object's primary
            // key, so the plugin sees a single key; the change stays on the event held by
            // edContext after this returns.
            businesskeys.clear();
            businesskeys.add(String.valueOf(obj.getPkValue()));
            ((EntityEvent)event).setBusinesskeys(businesskeys);
        }
        String plugin = (String)pluginMap.get("class");
        // The "class" entry holds JSON with the app id and the plugin's own class name, read next.
        Map<String, Object> participantsMap = (Map<String, Object>)SerializationUtils.fromJsonString(plugin, Map.class);
        String appId = (String)participantsMap.get("appid");
        plugin = (String)participantsMap.get("class");
        if (WfUtils.isEmpty(appId) && event instanceof EntityEvent) {
            String entityNumber = ((EntityEvent)event).getEntityNumber();
            appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
        } else {
            if (WfUtils.isEmpty(appId)) {
                appId = "wf";
            }
        }
        Object ids =
            DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), "invokeEventPlugin", new Object[] {plugin, "calcUserIds", new Object[] {event}});
        // A result that is not a List is ignored and adds no ids.
        if (ids instanceof List) {
            List<Long> idList = (List<Long>)ids;
            for (int i = 0; i < idList.size(); i++) {
                userSet.add(idList.get(i));
            }
        }
    }

}
