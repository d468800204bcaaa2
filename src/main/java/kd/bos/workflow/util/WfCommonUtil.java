/*
 * Gathers small helpers used by both the workflow and the event centre code: blank checks for text
 * and for multilingual text, stack-trace rendering, and reading JSON object text as a map and a
 * boolean out of that map. It also holds thin pass-throughs to the operation and dispatch service
 * helpers, and node identity checks. A job's executor is a host and an instance id joined by '#',
 * and isServiceNodeAlive accepts an executor either in that joined form or as a bare instance id.
 */
package kd.bos.workflow.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程与事件中心共用的工具方法
 */
public class WfCommonUtil {

    private WfCommonUtil() {
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty, so "  " is empty just like null.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 多语言文本各语言都为空时为空
     */
    public static boolean isEmpty(LocaleString localeString) {
        if (localeString == null || localeString.isEmpty()) {
            return true;
        }
        // A single language with non-blank text makes the whole value non-empty, and a value
        // holding only blank entries counts as empty.
        for (String value : localeString.values()) {
            if (!isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 异常的完整堆栈（含各层原因）
     */
    public static String getExceptionDetailStacktrace(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * JSON文本转为Map，空文本得到空Map
     */
    public static Map<String, Object> getValueFromMapJson(String json) {
        if (isEmpty(json)) {
            return Collections.emptyMap();
        }
        JSONObject obj = JSON.parseObject(json);
        // The parsed JSONObject itself is returned as the map.
        return obj == null ? Collections.emptyMap() : obj;
    }

    /**
     * Map中的布尔值，未设置时为 false
     */
    public static Boolean getBooleanValueFromJson(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return Boolean.FALSE;
        }
        // Values that are not Boolean are read through their trimmed text: " TRUE " gives true,
        // while any other text, "1" for example, gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value).trim());
    }

    /**
     * 对单据执行操作
     */
    public static OperationResult executeOperate(String operation, String entityNumber, Object[] ids,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entityNumber, ids, option);
    }

    /**
     * 调用指定应用的微服务
     */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName, args);
    }

    /**
     * 当前在线的服务节点
     */
    public static List<ServiceInfo> getServiceNodes() {
        // Only the current node is listed: the host from WfUtils and this instance's id, with port
        // 0.
        List<ServiceInfo> nodes = new ArrayList<>(1);
        nodes.add(new ServiceInfo(WfUtils.getServerHost(), 0, Instance.getInstanceId()));
        return nodes;
    }

    /**
     * 服务节点标识：主机加实例id，作为job的执行者
     */
    public static String getServiceNodeIpInstanceId(String host, String instanceId) {
        // For example, host hostA and instance inst1 give "hostA#inst1".
        return String.format("%s#%s", host, instanceId);
    }

    /**
     * 执行者所在节点是否在线；节点列表为空时取当前在线节点
     */
    public static boolean isServiceNodeAlive(List<ServiceInfo> services, String executor) {
        if (isEmpty(executor)) {
            return false;
        }
        // A null list falls back to the current node alone, while an empty list matches nothing
        // and gives false.
        List<ServiceInfo> nodes = services == null ? getServiceNodes() : services;
        for (ServiceInfo node : nodes) {
            if (node != null && (executor.equals(getServiceNodeIpInstanceId(node.getHost(), node.getInstanceId()))
                || executor.equals(node.getInstanceId()))) {
                return true;
            }
        }
        return false;
    }
}
