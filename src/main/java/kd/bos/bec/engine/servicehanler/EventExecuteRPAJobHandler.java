/*
 * Creates an RPA task when a subscribed event fires. It reads the process code, robot id and
 * parameter list from the restored event context's subscription config, and renames each
 * parameter's keys to RPA task keys. "${...}" values are resolved against the triggering entity
 * record or a custom JSON model, and the result goes to the rpac RpaService addTask call.
 * Localized progress and timing lines build up in a log map, which is thrown inside a
 * WFEngineException on failure and, in the finally block, saved to the event log if one was built.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class EventExecuteRPAJobHandler extends AbstractEventServiceJobHandler{

    public static final String TYPE = "event-execute-rpa";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event rpa service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Collects every log line of this run; each getContent call appends a localized, formatted
        // entry, and the whole map is later serialized as JSON.
        Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
        long begin = System.currentTimeMillis();
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行EventExecuteRPAJobHandler：%1$s开始执行订阅RPA服务。",
                "EventExecuteRPAJobHandler_0", "bos-wf-engine"), new Date(begin));
        EventDispatchContext edContext = restoreEventContext(configuration);
        EventLogEntity evtLog = null;
        // The subscription config is parsed as a JSON object; it must contain procCode and
        // robotId, or toString on the missing value throws a NullPointerException before any log
        // is saved.
        Map<String, Object> proceParm = (Map<String, Object>) SerializationUtils.fromJsonString(restoreEventContext(configuration).getSubscriptionConfig(), Map.class);
        //获取流程编码，机器人
        String procCode = proceParm.get("procCode").toString();
        String robotId = proceParm.get("robotId").toString();
        //获取流程参数
        List<HashMap<String, String>> parmsResult = (ArrayList) proceParm.get("parms");//流程所需参数（参数名+参数值+参数描述+参数类型+是否必填+默认值）
            /**
             * 记录真实值，实际返回参数："Name,Desc,Value,Type,IsEmpty,Help"
             *
             * 例：
             * 前端传： name参数名,value_parm参数值,fileextname参数,required_parm是否必填
             * 最终结果：
             * [{Name=name参数名, Value=value参数值, FileExtName=fileextname参数, IsEmpty=required_parm是否必填}]
             */
        List<HashMap<String, String>> pResult = getRealList(parmsResult, configuration, edContext);//参数处理集合（请求参数构建）

        // evtLog stays null until buildEventLog returns, so a failure in transferEvtLine or
        // changeContext is rethrown with the log text but nothing is written to the event log.
        try {
            transferEvtLine(job, commandContext, sbMap, edContext);

            //按订阅配置调整事件上下文
            if (WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }

            evtLog = buildEventLog(edContext, job);
            long beginSendMessage = System.currentTimeMillis();

            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("开始新建任务。", "EventExecuteRPAJobHandler_3", "bos-wf-engine"));
            //新建RPA流程节点任务
            String taskId = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask", new Object[]{procCode, robotId, "", pResult});
            long endSendMessage = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("流程编号“%1$s”新建任务完成。耗时%2$dms，任务ID为%3$s，任务执行情况请进入“RPA服务云>RPA控制台>任务列表”查看。",
                    "EventExecuteRPAJobHandler_4", "bos-wf-engine"), procCode, (endSendMessage - beginSendMessage), taskId);
        }  catch (Exception e) {
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("RPA新建任务失败。", "EventExecuteRPAJobHandler_7", "bos-wf-engine"));
            EvtLogUtils.getContent(sbMap);
            if (e instanceof EVTMulLangLogException) {
                EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException) e).getErrorMap());
            }
            // The full log collected so far travels with the exception as its "MulLangLog"
            // payload.
            throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
        } finally {
            // The elapsed time is measured from the start of execute, so it includes parameter
            // resolution and the RPA call.
            long end = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行RpacpExecuteRPAJobHandler耗时：%dms，执行队列：%s。", "EventExecuteRPAJobHandler_9", "bos-wf-engine"),
                    new Object[]{(end - begin), job.getQueueName()});
            if (evtLog != null) {
                evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Builds a fresh map per parameter with keys renamed by getRealResult; only the "Value" entry
     * is evaluated. For example, {name_parm=no, value_parm=${billno}} becomes {Name=no,
     * Value=<billno of the record>}. Keys getRealResult does not know all map to "", so several of
     * them overwrite each other and the last one wins.
     */
    private static List<HashMap<String, String>> getRealList(List<HashMap<String, String>> list, String configuration, EventDispatchContext edContext) {
        List<HashMap<String, String>> pResult = new ArrayList<>(16);
        for (HashMap<String, String> map : list) {
            HashMap<String, String> m = new HashMap<>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String realResultKey = getRealResult(entry.getKey());
                String realResultVal = "";
                if (realResultKey.equals("Value")) {
                    realResultVal = getRealValue(entry.getValue(), configuration, edContext);
                } else {
                    realResultVal = entry.getValue();
                }
                m.put(realResultKey, realResultVal);
            }
            pResult.add(m);
        }
        return pResult;
    }

    /**
     * The value must be non-null because startsWith is called on it. A string both starting with
     * "${" and ending with "}" is evaluated; anything else, such as "abc" or "${x", is returned
     * unchanged.
     */
    private static String getRealValue(String value, String configuration, EventDispatchContext edContext) {
        Object val = null;
        //判断条件值是否以"${"开头，且是以"}"结尾，如果不是就静态常量
        if (value.startsWith("${") && value.endsWith("}")) {
            KDBizEvent event = edContext.getEvent();
            // For entity events, the expression is evaluated against the record loaded from the
            // entity number and business key. Otherwise, the "json" entry of the configuration
            // names the event model scope, and no data object is passed.
            if (event instanceof EntityEvent) {
                //表单
                EntityEvent entityEvent = (EntityEvent) event;
                String entityNumber = entityEvent.getEntityNumber();
                List<String> businesskeys = entityEvent.getBusinesskeys();
                // Only the first business key is used; an empty key list makes get(0) throw.
                String busineseeKey = businesskeys.get(0);
                VariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
                val = ExpressionCalculatorUtil.parseValue(BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber), bvs, value, new HashMap());
            } else {
                //自定义 json
                Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
                String entityNumber = (String) payload.get("json");
                VariableScope bvs = new EventModelVariableScope(entityNumber);
                val = ExpressionCalculatorUtil.parseValue(null, bvs, value, new HashMap());
            }
        } else {
            val = value;
        }
        // An expression that yields null becomes an empty string.
        return val == null ? "" : String.valueOf(val);
    }

    /**
     * Maps nine known front-end parameter names to RPA task parameter names; any other name yields
     * "", and a null name makes the switch throw a NullPointerException.
     */
    private static String getRealResult(String parm) {//转化前端参数名到RPA任务参数名
        String result = "";
        switch (parm) {
            case "name_parm":
                result = "Name";
                break;
            case "required_parm":
                result = "IsEmpty";
                break;
            case "des_parm":
                result = "Desc";
                break;
            case "type_parm":
                result = "Type";
                break;
            case "help":
                result = "Help";
                break;
            case "fileextname":
                result = "FileExtName";
                break;
            case "value_parm":
                result = "Value";
                break;
            case "itempos":
                result = "ItemPos";
                break;
            case "childnode":
                result = "ChildNode";
                break;
        }
        return result;
    }
}
