/*
 * Timer starter for no-code processes. It reads the auto-service settings and the parameter list
 * stored in the start element's extData attributes, and calls the configured no-code service
 * through DispatchServiceHelper. It then turns the returned rows into bill infos for the base
 * class to start. For the whole run it keeps a separate-storage marker in ThreadTruck, which is
 * cleared either when the command context closes or when the start fails.
 */
package kd.bos.workflow.engine.timing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class NoCodeProcessStarter extends AbstractProcessStarter {

    /**
     * 参数编码
     */
    private static final String KEY_NUMBER = "number";
    /**
     * 参数值
     */
    private static final String KEY_VALUE = "value";
    /**
     * 数据实体的number
     */
    private static final String KEY_ENTITYNUMBER = "entityNumber";
    /**
     * 单据id
     */
    private static final String KEY_BUSINESSKEY = "businessKey";
    /**
     * 发起人id
     */
    private static final String KEY_INITIATOR = "initiator";

    /**
     * ThreadTruck key for the marker, with value "nocode", that stays set while a no-code start
     * runs.
     */
    private static final String KEY_SEPARATESTORAGE = "separateStorageKey";

    @Override
    public void startProcess(CommandContext commandContext, TimingStartProcessParam param) {
        try {
            // 设置无代码分库标识，命令上下文关闭或出错时清除
            ThreadTruck.put(KEY_SEPARATESTORAGE, "nocode");
            // The marker is put before this call so that it is already present while the base
            // class fetches bills and creates instances.
            super.startProcess(commandContext, param);

            // On success, the marker stays set until the command context closes, so later work in
            // the same context still sees it.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("timer-start-nocode-process") {
                @Override
                public void closed(CommandContext commandContext) {
                    ThreadTruck.remove(KEY_SEPARATESTORAGE);
                }
            });
        } catch (Exception e) {
            // If the start threw, the close listener was never registered, so the marker is
            // removed here before the exception is rethrown.
            ThreadTruck.remove(KEY_SEPARATESTORAGE);
            throw e;
        }
    }

    @Override
    protected List<StartProcessBillInfo> getStartProcessBillInfos(ProcessDefinitionEntity processDefinition, FlowElement startElement) {

        List<StartProcessBillInfo> billInfos = null;

        String appId = getAutoServiceConfig(startElement, "appId");
        String cloudId = getAutoServiceConfig(startElement, "cloudId");
        String methodName = getAutoServiceConfig(startElement, "methodName");
        String serviceName = getAutoServiceConfig(startElement, "serviceName");
        String paramStr = startElement.getAttributeValue("extData.noCode_params");

        // The parameter string is a JSON array of objects, and each object adds its number as a
        // map key with its value; a repeated number keeps the last value.
        JSONArray inParams = JSON.parseArray(paramStr);
        Map<String, Object> param = new HashMap<>();
        for (Object parameter : inParams) {
            JSONObject inParam = (JSONObject) parameter;
            String number = inParam.getString(KEY_NUMBER);
            Object value = inParam.get(KEY_VALUE);
            param.put(number, value);
        }

        log.info(String.format("invoke-biz-service cloudId: %s, appId: %s, sreviceName: %s, methodName: %s, parameter: %s", cloudId,
                appId, serviceName, methodName, param));
        // The whole parameter map is passed as the only argument of the service method named in
        // the start element.
        Object result = DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", cloudId, serviceName, methodName,
                new Object[] { param });

        // Any result other than a List leaves billInfos null, which the base class treats as
        // nothing to start.
        if (result instanceof List<?>) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) result;
            int size = list.size();

            // 最大处理量
            int max = 1000;
            // The output is capped at max. With 1500 rows, the list is sized 1000 and the loop
            // breaks when i reaches 1000, so rows 0 to 999 are kept. With 3 rows, all 3 are kept.
            billInfos = new ArrayList<>(Math.min(size, max));
            for (int i = 0; i < size; i++) {

                if (i >= max) {
                    log.info("The maximum processing value (1000) has been reached, and no further processing will be carried out.");
                    break;
                }

                Map<String, Object> map = list.get(i);
                StartProcessBillInfo billInfo = new StartProcessBillInfo();
                // String.valueOf turns a missing key into the text "null" rather than a null
                // field.
                billInfo.setEntityNumber(String.valueOf(map.get(KEY_ENTITYNUMBER)));
                billInfo.setBusinessKey(String.valueOf(map.get(KEY_BUSINESSKEY)));
                billInfo.setInitiator(String.valueOf(map.get(KEY_INITIATOR)));
                billInfos.add(billInfo);
            }
        }
        return billInfos;
    }

    /**
     * 自动服务配置
     */
    private String getAutoServiceConfig(FlowElement element, String key) {
        // Each setting is read from the start element attribute extData.noCode_autoService.<key>,
        // for example extData.noCode_autoService.appId.
        return element.getAttributeValue(String.format("extData.noCode_autoService.%s", key));
    }

}
