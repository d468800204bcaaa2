/*
 * Builds event parameters for transfer and add-sign workflow scenes: user ids go into the event
 * map as {"id"} maps under role keys, and a JSON string under "lazyLoadDyObj" pairs each id with
 * the bos_user entity for later loading. getEventExpression rewrites expression keywords that name
 * these user parameters so they no longer carry the "event." prefix.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;

public class EvtDynamicObjectParseUtil {

    public static final String SCENE_TRANSFER = "transfer";
    public static final String SCENE_WITHDRAW_TRANSFER = "withdrawTransfer";
    public static final String SCENE_ADD_SIGN_BEFORE = "addSignBefore";
    public static final String SCENE_ADD_SIGN_AFTER = "addSignAfter";

    /**
     * Role keys used both in the event map and in the lazy-load JSON.
     */
    private static final String TRANSFER = "transferUser";
    private static final String OWNER = "ownerUser";
    private static final String RECEIVER = "receiverUser";
    private static final String RECEIVER_SET = "receiverUserSet";
    private static final String ID = "id";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String LAZYLOADDYOBJ = "lazyLoadDyObj";
    private static final String ENTITY_BOS_USER = "bos_user";
    
    /**
     * Parameters that getEventExpression treats as user objects; matching is by substring, so a
     * keyword with "receiverUserSet" also matches "receiverUser".
     */
    private static final List<String> dynObjParams = Arrays.asList(TRANSFER, OWNER, RECEIVER, RECEIVER_SET);

    /**
     * 转办/加签
     * @param transferId 转办人Id
     * @param eventMap   事件参数
     */
    public static void buildParams(Long transferId, Long ownerId, Map<String, Object> eventMap, String scene) {
        // Collects {id, entitynumber} pairs serialized into lazyLoadDyObj at the end.
        Map<String, Object> outMap = new HashMap<>(8);
        Map<String, Object> transferObj = buildParams(transferId, ENTITY_BOS_USER);
        // Scene names compare case-insensitively; for an unknown scene the event map gets only
        // lazyLoadDyObj holding the owner entry.
        if (SCENE_TRANSFER.equalsIgnoreCase(scene) || SCENE_WITHDRAW_TRANSFER.equalsIgnoreCase(scene)) {
            eventMap.put(TRANSFER, buildJsonStr(transferId));
            eventMap.put(OWNER, buildJsonStr(ownerId));
            outMap.put(TRANSFER, transferObj);
        } else if (SCENE_ADD_SIGN_BEFORE.equalsIgnoreCase(scene) || SCENE_ADD_SIGN_AFTER.equalsIgnoreCase(scene)) {
            eventMap.put(RECEIVER, buildJsonStr(transferId));
            if (ownerId == null) {
                // Add-sign scenes with no owner use the current request user's id; transfer scenes
                // keep a null owner.
                ownerId = Long.parseLong(RequestContext.get().getUserId());
            }
            eventMap.put(OWNER, buildJsonStr(ownerId));
            outMap.put(RECEIVER, transferObj);
        }
        // Built after the possible default, so the lazy-load owner matches the id written to the
        // event map.
        Map<String, Object> ownerObj = buildParams(ownerId, ENTITY_BOS_USER);
        outMap.put(OWNER, ownerObj);
        eventMap.put(LAZYLOADDYOBJ, SerializationUtils.toJsonString(outMap));
    }

    /**
     * 加签
     *
     * @param transferIdList 加签人Id
     * @param eventMap       事件参数
     */
    public static void buildParamsByAddSign(List<Long> transferIdList, Long ownerId, Map<String, Object> eventMap) {
        // Two parallel lists in the same order as the ids: plain {id} maps for the event map and
        // {id, entitynumber} maps for the lazy-load JSON.
        List<Map<String, Object>> receiverJsonList = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(transferIdList)) {
            for (Long transferId : transferIdList) {
                Map<String, Object> stringObjectMap = buildJsonStr(transferId);
                receiverJsonList.add(stringObjectMap);
            }
        }
        List<Map<String, Object>> receiverParamList = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(transferIdList)) {
            for (Long transferId : transferIdList) {
                Map<String, Object> stringObjectMap = buildParams(transferId, ENTITY_BOS_USER);
                receiverParamList.add(stringObjectMap);
            }
        }
        // The single receiver is the first id's entry, or null when the list is null or empty; the
        // full list goes under the set key.
        eventMap.put(RECEIVER, WfUtils.isEmptyForCollection(receiverJsonList) ? null : receiverJsonList.get(0));
        eventMap.put(RECEIVER_SET, receiverJsonList);

        // A null owner defaults to the current request user, as in the add-sign scenes of
        // buildParams.
        if (ownerId == null) {
            ownerId = Long.parseLong(RequestContext.get().getUserId());
        }
        eventMap.put(OWNER, buildJsonStr(ownerId));

        Map<String, Object> outMap = new HashMap<>();
        outMap.put(RECEIVER, WfUtils.isEmptyForCollection(receiverParamList) ? null : receiverParamList.get(0));
        outMap.put(RECEIVER_SET, receiverParamList);
        Map<String, Object> ownerObj = buildParams(ownerId, ENTITY_BOS_USER);
        outMap.put(OWNER, ownerObj);
        eventMap.put(LAZYLOADDYOBJ, SerializationUtils.toJsonString(outMap));
    }

    /**
     * 底层流程事件类对动态属性加载，构造参数json体
     */
    private static Map<String, Object> buildJsonStr(Long id) {
        // Holds only the id, the form stored directly in the event map.
        Map<String, Object> json = new HashMap<>(8);
        json.put(ID, id);
        return json;
    }
    
    /**
     * Adds the entity number so the lazy-load step knows which entity to load the id from.
     */
    private static Map<String, Object> buildParams(Long id, String entityNumber) {
        Map<String, Object> json = new HashMap<>();
        json.put(ID, id);
        json.put(ENTITYNUMBER, entityNumber);
        return json;
    }

    /**
     * 获取触发动态对象类型的事件表达式
     */
    public static String getEventExpression(String expressionStr) {
        // Returns null or empty input unchanged; otherwise rewrites each keyword naming a user
        // parameter by dropping "event." from it, keeping surrounding braces.
        if (WfUtils.isNotEmpty(expressionStr)) {
            /*
             * 事件参数可能是字符串，也可能是表达式，这样的结构({xxx.xxx.xxx})来区分
             */
            boolean startWithBrace = expressionStr.startsWith("{") && expressionStr.endsWith("}");
            List<String> expressionKeys = ExpressionCalculatorUtil.getKeywords(expressionStr);
            if (startWithBrace) {
                // 将表达式外围的大括号去掉
                expressionStr = expressionStr.substring(1, expressionStr.length() - 1);
            }
            for (String key : expressionKeys) {
                for (String dynObj : dynObjParams) {
                    // The first matching parameter ends the inner loop, so each keyword is
                    // rewritten once; String.replace changes every occurrence of it in the
                    // expression.
                    if (key.contains(dynObj)) {
                        // Every "event." inside the keyword is removed, e.g.
                        // "event.ownerUser.name" becomes "ownerUser.name".
                        String tempKey = key.replace("event.", "");
                        String value = tempKey;
                        // Replaces every occurrence of that key in the string.
                        expressionStr = expressionStr.replace(key, value);
                        break;
                    }
                }
            }
            if (startWithBrace) {
                // 还原成表达式
                expressionStr = "{" + expressionStr + "}";
            }
        }
        return expressionStr;
    }

}
