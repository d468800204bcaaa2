/*
 * Calls the lifecycle listeners configured for node types when a model is saved, published,
 * exported or imported, or when schemes are imported. Each public method puts its event's data
 * into a new context map and passes it to execute. execute queries the node-type configurations,
 * reads the listener class named for the event in each configuration's JSON, creates it and calls
 * its execute(Map). Only save limits the query to the node types found in the diagram JSON; the
 * other events run the listeners of every configured node type. One context map is shared by all
 * listeners of a call, with stencilType and event overwritten before each listener.
 */
package kd.bos.workflow.domain.model;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 节点生命周期监听：节点类型在 wf_dynmodelconfig.lifecycleconfig 中按事件（save、publish、import、export、
 * importSchemes）配置监听类，流程保存、发布、导入导出时调用监听类的 execute(Map) 方法
 */
public class NodeLifecycleUtil {

    private static final Log logger = LogFactory.getLog(NodeLifecycleUtil.class);

    private NodeLifecycleUtil() {
    }

    public static void executeLifecycleSaveListener(ModelEntity model, String modelJson) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("modelId", model.getId());
        ctx.put("entityNumber", model.getEntraBill());
        ctx.put("modelJson", modelJson);
        // The node types come from the diagram, so a save with an empty diagram or no stencils
        // runs no listener.
        execute("save", stencilTypes(modelJson), ctx);
    }

    public static void executeLifecyclePublishListener(Long deploymentId) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("deploymentId", deploymentId);
        // Passing null selects every configured node type, not none.
        execute("publish", null, ctx);
    }

    public static void executeLifecycleExportListener(DynamicObject model) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("model", model);
        execute("export", null, ctx);
    }

    public static void executeLifecycleImportListener(DynamicObject model) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("model", model);
        execute("import", null, ctx);
    }

    public static void executeLifecycleImportSchemesListener(Long procDefId) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("procDefId", procDefId);
        execute("importSchemes", null, ctx);
    }

    /**
     * 流程图中出现的节点类型
     */
    private static Set<String> stencilTypes(String modelJson) {
        // The linked set keeps first-seen order and drops repeats, so two shapes with the same
        // stencil id give one entry.
        Set<String> types = new LinkedHashSet<>();
        if (WfUtils.isEmpty(modelJson)) {
            return types;
        }
        // A fastjson parse error on invalid JSON propagates to the caller.
        collectStencils(JSON.parseObject(modelJson), types);
        return types;
    }

    /**
     * Walks the shape tree depth-first through childShapes and takes each shape's stencil id; the
     * root shape counts too.
     */
    private static void collectStencils(JSONObject shape, Set<String> types) {
        if (shape == null) {
            return;
        }
        JSONObject stencil = shape.getJSONObject("stencil");
        if (stencil != null && stencil.getString("id") != null) {
            types.add(stencil.getString("id"));
        }
        JSONArray children = shape.getJSONArray("childShapes");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                collectStencils(children.getJSONObject(i), types);
            }
        }
    }

    /**
     * stencilTypes 为 null 时执行所有节点类型配置的监听
     */
    private static void execute(String event, Set<String> stencilTypes, Map<String, Object> ctx) {
        // An empty set means no node types to run; only null means all of them.
        if (stencilTypes != null && stencilTypes.isEmpty()) {
            return;
        }
        // With null, the query selects configurations whose lifecycleconfig is not a single space;
        // empty texts are skipped again in the loop.
        QFilter filter = stencilTypes == null ? new QFilter("lifecycleconfig", "!=", " ")
            : new QFilter("stenciltype", "in", stencilTypes);
        DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", "stenciltype,lifecycleconfig",
            new QFilter[] {filter});
        Set<String> executed = new LinkedHashSet<>();
        for (DynamicObject config : configs) {
            String text = config.getString("lifecycleconfig");
            if (WfUtils.isEmpty(text)) {
                continue;
            }
            String listener = JSON.parseObject(text).getString(event);
            // Each listener class runs at most once per call even when several node types name it,
            // and it sees the stencil type of the first configuration that named it.
            if (WfUtils.isEmpty(listener) || !executed.add(listener)) {
                continue;
            }
            ctx.put("stencilType", config.getString("stenciltype"));
            ctx.put("event", event);
            try {
                // A new listener instance per call: it needs an accessible no-argument constructor
                // and a public execute(Map) method, and the return value is ignored.
                Object instance = Class.forName(listener).getDeclaredConstructor().newInstance();
                Method method = instance.getClass().getMethod("execute", Map.class);
                method.invoke(instance, ctx);
            } catch (ReflectiveOperationException e) {
                logger.error(String.format("lifecycle listener %s of %s failed", listener, event), e);
                throw new WFException(e, WFErrorCode.executeLifecycleListenerException(), listener);
            }
        }
    }
}
