/*
 * Runs the plugin behind an event subscription as a job. It restores the dispatch context from the
 * job configuration and reads the subscription's JSON config. From that config it either runs a
 * stored script through ScriptExecutor or calls a Java plugin class remotely through IEventService
 * in a chosen app. Localized progress messages build up in one log map as execute runs. The
 * finally block adds the total time and saves that map to the event log whenever one was built.
 * Failures are rethrown as WFEngineException, or as EVTIgnoreRetryException when the plugin's
 * declared appid is not in the registered app list.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 *
 * 执行java 插件
 */
public class ExecutePluginJobHandler extends AbstractEventServiceJobHandler {
    /**
     * Used in both branches: for scripts it is the function called as "plugin.handleEvent", and
     * for Java plugins it is the method name passed to the remote call.
     */
    private static final String HANDLE_EVENT = "handleEvent";
    /**
     * Name of the IEventService method that is invoked remotely to run a Java plugin class.
     */
    private static final String INVOKE_EVENT_PLUGIN = "invokeEventPlugin";

    /**
     * Keys and values read from the subscription config map: "type" equal to "script" selects the
     * script branch, and "value" holds the script id or the Java plugin text.
     */
    public static final String CFG_TYPE = "type";
    public static final String CFG_VALUE = "value";
    public static final String CLASS = "class";
    public static final String TYPE_SCRIPT = "script";


    public static final String TYPE = "event-execute-plugin";
    @Override
    public String getType() {
        return TYPE;
    }
    @Override
    public String getName() {
        return "execute java plugin";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Start time, used by the finally block to report total elapsed time.
        long begin = System.currentTimeMillis();
        Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行ExecutePluginJobHandler：%1$s开始执行订阅插件服务。", "ExecutePluginJobHandler_2", "bos-wf-engine"), new Object[]{new java.util.Date(begin)});

        String plugin = "";
        EventLogEntity evtLog = null;
        EventDispatchContext edContext = restoreEventContext(configuration);
        // Stays null unless the plugin JSON declares a non-empty appid, and only then does the
        // catch block check app registration.
        String appIdInput = null;
        try {
            // The event log is built first so the finally block can save it; if building it
            // throws, evtLog stays null and nothing is saved.
            evtLog = buildEventLog(edContext, job);
            transferEvtLine(job, commandContext, sbMap, edContext);
            if(WfUtils.isNotEmpty(configuration)){
                changeContext(configuration, edContext);
            }

            String serviceCfg = edContext.getSubscriptionConfig();
            // For example {"type":"script","value":"123"} runs script 123; any other type,
            // including a missing one, falls to the Java branch.
            Map<String, String> cfg = SerializationUtils.fromJsonString(serviceCfg, Map.class);

            if (TYPE_SCRIPT.equals(cfg.get(CFG_TYPE))) {
                plugin = cfg.get(CFG_VALUE);
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行脚本插件：%s。", "ExecutePluginJobHandler_3", "bos-wf-engine"), new Object[]{plugin});
                String content = getScriptContent(plugin);

                ScriptExecutor executor = ScriptExecutor.getOrCreate();
                // The workflow script module is loaded before begin; exec then defines the plugin
                // object whose handleEvent receives the event.
                executor.init(ctx->ctx.require("/WorkflowScriptModule.conf"));
                try {
                    executor.begin();
                    executor.exec(new String[] {content});
                    try {
                        executor.call("plugin." + HANDLE_EVENT, new Object[] {edContext.getEvent()});
                    } finally {
                        // The timeout marker is set whether handleEvent returns or throws.
                        TimeoutHandleFactory.get().doTimeoutMarker(true);
                    }
                } catch (Exception e) {
                    log.error(String.format("外部接口(脚本)执行出错！ %s %s", e.getMessage(), e.getStackTrace()));
                    throw e;
                } finally {
                    // end always pairs with begin, even when exec or the call fails.
                    executor.end();
                }
            } else {
                plugin = cfg.get(CFG_VALUE);
                Map<String, String> plugincfg = null;
                String appId = "wf";
                long beginExecutePlugin = System.currentTimeMillis();
                // The value counts as JSON when it contains "appid" and ends with "}". For example
                // {"class":"x.Y","appid":"ab"} calls x.Y in app "ab"; otherwise the whole value is
                // used as the class name.
                if(plugin.contains("appid")&&plugin.endsWith("}")){//目前appid是放到配置信息中的
                    plugincfg = SerializationUtils.fromJsonString(plugin, Map.class);
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行Java插件：%s。", "ExecutePluginJobHandler_4", "bos-wf-engine"), new Object[]{plugincfg.get(CLASS)});
                    // An empty appid keeps the default "wf" and leaves appIdInput null, which
                    // skips the registration check on failure.
                    if(!WfUtils.isEmpty(plugincfg.get("appid"))){
                        appId = plugincfg.get("appid");
                        appIdInput = appId;
                    }
                    WfCommonUtil.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
                            new Object[] {plugincfg.get(CLASS), HANDLE_EVENT, new Object[] {edContext.getEvent()}});
                }else{
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行Java插件：%s。", "ExecutePluginJobHandler_4", "bos-wf-engine"), new Object[]{plugin});
                    // For entity events the target app comes from the entity's metadata; other
                    // events run in "wf".
                    KDBizEvent event = edContext.getEvent();
                    if(event instanceof EntityEvent){
                        String entityNumber = ((EntityEvent) event).getEntityNumber();
                        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
                        appId = dt.getAppId();
                    }
                    WfCommonUtil.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
                            new Object[] {plugin, HANDLE_EVENT, new Object[] {edContext.getEvent()}});
                }
                // This duration covers only the remote plugin call, not context restoration.
                long endExecutePlugin = System.currentTimeMillis();
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行微服务调用插件耗时%dms。", "ExecutePluginJobHandler_8", "bos-wf-engine"), new Object[]{endExecutePlugin-beginExecutePlugin});
            }
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行成功。", "ExecutePluginJobHandler_5", "bos-wf-engine"));
        } catch (Exception e) {
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件【%1$s】插件执行失败。", "ExecutePluginJobHandler_0", "bos-wf-engine"), new Object[]{job.getId()});
            EvtLogUtils.getContent(sbMap);
            // The error is formatted and sent before deciding between retry and suspension.
            String errorMsg = formatExecptionMsg(job, edContext, e);
            sendEventErrorMsg(edContext, errorMsg, job, sbMap);
            //业务插件异常时，打印多语日志
            if(e instanceof EVTMulLangLogException){
                EvtLogUtils.getContent(sbMap,((EVTMulLangLogException) e).getErrorMap());
            }
            if(appIdInput!=null){
                //有没有注册的appid，如果没有注册的appid，不重试
                String registeredAppIds = System.getProperty("registedAppIds");
                if(StringUtils.isNotBlank(registeredAppIds)){
                    List<String> registeredAppIdArray = Arrays.asList(registeredAppIds.split(","));
                    if(registeredAppIdArray!=null&&registeredAppIdArray.size()>0){
                        if(!registeredAppIdArray.contains(appIdInput)){
                            log.debug(String.format("appid-%s没有注册，不重试，直接挂起。", appIdInput));
                            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("appid-%s没有注册，不重试，直接挂起。", "ExecutePluginJobHandler_10", "bos-wf-engine"), new Object[]{appIdInput});
                            throw new EVTIgnoreRetryException(e, new ErrorCode("", ""), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
                        }
                    }
                }
            }

            // All other failures, including script errors, are wrapped with the collected log so
            // the job can be retried.
            throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
        } finally {
            long end = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("ExecutePluginJobHandler耗时：%dms，执行队列：%s。", "ExecutePluginJobHandler_9", "bos-wf-engine"), new Object[]{end - begin, job.getQueueName()});

            if (evtLog != null) {
                // The map is serialized after the timing line is added, so the saved log includes
                // it.
                evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }


    /**
     * Loads one ide_pluginscript record by id and returns its script text field.
     */
    private String getScriptContent(String scriptId) {
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript", "id,txt_scriptcontext_tag");
        return dynObj.getString("txt_scriptcontext_tag");
    }

}
