package kd.bos.bec.engine.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * Runs the link plug-ins of subscriptions: a plug-in class of an app that builds the bill link
 * put into the messages of an event.
 */
public class BecUtils {

    private static final Log log = LogFactory.getLog(BecUtils.class);
    private static final String INVOKE_EVENT_PLUGIN = "invokeEventPlugin";

    private BecUtils() {
    }

    /**
     * The link the plug-in builds for the event. pluginMap's "class" holds JSON with the plug-in
     * "class" and the "appid" of the app that runs it.
     */
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
        String[] plugin = resolvePlugin(pluginMap, edContext.getEvent());
        Object url = invoke(plugin, "calcUrl", edContext.getEvent());
        return url == null ? null : url.toString();
    }

    /**
     * The link of each bill: the plug-in's calculateUrls gives one per business key; a plug-in
     * with calcUrl only gives one link used for every bill.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext,
            List<String> businesskeys) {
        KDBizEvent event = edContext.getEvent();
        String[] plugin = resolvePlugin(pluginMap, event);
        Map<String, String> urls = new HashMap<>();
        try {
            Object result = invoke(plugin, "calculateUrls", event);
            if (result instanceof Map) {
                ((Map<Object, Object>) result).forEach((k, v) -> urls.put(String.valueOf(k), v == null ? null : v.toString()));
                return urls;
            }
        } catch (RuntimeException e) {
            log.debug(String.format("链接插件%s未实现calculateUrls，改用calcUrl。", plugin[1]));
        }
        Object url = invoke(plugin, "calcUrl", event);
        for (String businesskey : businesskeys) {
            urls.put(businesskey, url == null ? null : url.toString());
        }
        return urls;
    }

    /**
     * The app and class of the plug-in. Without an appid, entity events use their entity's app
     * and other events the workflow app.
     */
    @SuppressWarnings("unchecked")
    private static String[] resolvePlugin(Map<String, Object> pluginMap, KDBizEvent event) {
        Map<String, Object> cfg = SerializationUtils.fromJsonString((String) pluginMap.get("class"), Map.class);
        String appId = (String) cfg.get("appid");
        if (WfUtils.isEmpty(appId)) {
            appId = event instanceof EntityEvent
                    ? EntityMetadataCache.getDataEntityType(((EntityEvent) event).getEntityNumber()).getAppId() : "wf";
        }
        return new String[] {appId, (String) cfg.get("class")};
    }

    private static Object invoke(String[] plugin, String method, KDBizEvent event) {
        return WfCommonUtil.invokeBOSServiceByAppId(plugin[0], IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
                new Object[] {plugin[1], method, new Object[] {event}});
    }
}
