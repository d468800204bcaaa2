/*
 * Static helpers for the workflow engine's process models. They classify stencil types by walking
 * the stencil inheritance chain, and read, write and delete dot-separated property paths in model
 * JSON maps. They resolve per-language texts for node properties, with a zh_CN fallback, and work
 * out which nodes a task may jump or be rejected to. They also pick the dynamic configuration
 * scheme whose condition matches, guard process publish and import with data mutex locks, and
 * rewrite a copied model so it points at another bill entity. No state is kept apart from the
 * logger and the operate-key constant, so the methods can be called in any order.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.IPluginSupport;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ProcessMultiLangDataHelper;
import kd.bos.workflow.engine.impl.cmd.model.DynamicPartialHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;
import kd.bos.workflow.engine.pojo.SchemePathItem;

public class BpmnModelUtil {
    private static Log log = LogFactory.getLog(BpmnModelUtil.class);
    /**
     * Operate key used for both publish and import locks. The mutex group is looked up with it,
     * require is called with it and release is called with it. Only the data object id built by
     * getMutexDataObjectId tells an import lock from a publish lock.
     */
    private static final String OPKEY_PUBLISH = "publish";

    /**
     * Private constructor: the class only holds static members and is not meant to be
     * instantiated.
     */
    private BpmnModelUtil() {
    }

    /**
     * Like most of the instanceof helpers below, this delegates to isInstanceof, so a stencil that
     * inherits from the named type, directly or through several levels, also matches.
     */
    public static boolean instanceofSequenceFlow(String stencilType) {
        return isInstanceof(stencilType, "SequenceFlow");
    }

    public static boolean instanceofStartEvent(String stencilType) {
        return isInstanceof(stencilType, "StartSignalEvent");
    }

    /**
     * Unlike the other helpers, this compares by plain equality, so stencils that merely inherit
     * from either end event type do not match here.
     */
    public static boolean instanceofEndEvent(String stencilType) {
        return "EndNoneEvent".equals(stencilType) || "EndTerminateEvent".equals(stencilType);
    }

    public static boolean instanceofAutoTask(String stencilType) {
        return isInstanceof(stencilType, "AutoTask");
    }

    public static boolean instanceofNotifyTask(String stencilType) {
        return isInstanceof(stencilType, "NotifyTask");
    }

    public static boolean instanceofUserTask(String stencilType) {
        return isInstanceof(stencilType, "UserTask");
    }

    /**
     * Only the literal stencil "SSCApprove" is excluded. A stencil that inherits from SSCApprove
     * is still a UserTask descendant and is not caught by the equality check, so it returns true.
     */
    public static boolean instanceofUserTaskExcludeSSCApprove(String stencilType) {
        return isInstanceof(stencilType, "UserTask") && !"SSCApprove".equals(stencilType);
    }

    public static boolean instanceofAuditTask(String stencilType) {
        return isInstanceof(stencilType, "AuditTask");
    }

    public static boolean instanceofBillTask(String stencilType) {
        return isInstanceof(stencilType, "BillTask");
    }

    public static boolean instanceofYunzhijiaTask(String stencilType) {
        return isInstanceof(stencilType, "YunzhijiaTask");
    }

    public static boolean instanceofSSCApprover(String stencilType) {
        return isInstanceof(stencilType, "SSCApprove");
    }

    public static boolean instanceofCallActivity(String stencilType) {
        return isInstanceof(stencilType, "CallActivity");
    }

    public static boolean instanceofSSCImageUpload(String stencilType) {
        // Both image-upload stencil names are accepted, each together with its descendants.
        return isInstanceof(stencilType, "SSCImageUpload") || isInstanceof(stencilType, "SSCImageUploadNew");
    }

    /**
     * Yunzhijia tasks and call activities, and anything inheriting from them, count as
     * multi-instance types here.
     */
    public static boolean instanceofMultiInstanceType(String stencilType) {
        return isInstanceof(stencilType, "YunzhijiaTask") || isInstanceof(stencilType, "CallActivity");
    }

    /**
     * Returns true on an exact match first, then climbs the chain of parent stencils reported by
     * ModelConfigUtil.getInheritStencilType until it gets null. Example: if "X" inherits from
     * "MyTask", which inherits from "UserTask", then isInstanceof("X", "UserTask") checks "MyTask"
     * and then "UserTask" and returns true. clazz must not be null because clazz.equals is called
     * on it.
     */
    public static boolean isInstanceof(String instance, String clazz) {
        if (clazz.equals(instance)) {
            return true;
        }
        String parent = ModelConfigUtil.getInheritStencilType(instance);
        while (parent != null) {
            if (parent.equals(clazz))
                return true;
            parent = ModelConfigUtil.getInheritStencilType(parent);
        }
        return false;
    }

    /**
     * Builds a localized sentence: the rule prefix followed by one fragment chosen by the task's
     * business model. businessModel must not be null, because a switch on a null String throws
     * NullPointerException. Any model other than the five listed falls to the default fragment
     * (key BpmnModelUtil_7).
     */
    public static String getYunzhijiaVoteRule(YunzhijiaTask task) {
        StringBuilder ret = new StringBuilder(ResManager.loadKDString("通过规则：", "BpmnModelUtil_1", "bos-wf-engine", new Object[0]));
        String businessModel = task.getBusinessModel();
        switch (businessModel) {
            // allVote and voteOnProportion wrap the pass-rule tip between two fragments.
            // voteByPassProportion appends the tip with no trailing fragment. oneVoteVeto and
            // custom add no tip at all.
            case "allVote":
                ret.append(ResManager.loadKDString("全员投票且", "BpmnModelUtil_3", "bos-wf-engine",
                        new Object[0])).append(getPassRuleTip(task))
                        .append(ResManager.loadKDString("成员同意", "BpmnModelUtil_4", "bos-wf-engine", new Object[0]));
                break;
            case "voteOnProportion":
                ret.append(ResManager.loadKDString("部分投票且", "BpmnModelUtil_5", "bos-wf-engine",
                        new Object[0])).append(getPassRuleTip(task))
                        .append(ResManager.loadKDString("成员同意", "BpmnModelUtil_4", "bos-wf-engine", new Object[0]));
                break;
            case "voteByPassProportion":
                ret.append(ResManager.loadKDString("同意比例达到", "BpmnModelUtil_6", "bos-wf-engine",
                        new Object[0])).append(getPassRuleTip(task));
                break;
            case "oneVoteVeto":
                ret.append(ResManager.loadKDString("全部通过", "BpmnModelUtil_2", "bos-wf-engine",
                        new Object[0]));
                break;
            case "custom":
                ret.append(ResManager.loadKDString("自定义业务模式", "BusinessModelSemanticizer_5", "bos-wf-engine",
                        new Object[0]));
                break;
            default:
                ret.append(ResManager.loadKDString("一票通过", "BpmnModelUtil_7", "bos-wf-engine",
                        new Object[0]));

        }
        return ret.toString();
    }

    /**
     * Returns an empty string unless the task is set to show through-rules. An empty or
     * "initialization" rules type produces the generated vote-rule text. "custom" uses the stored
     * rules content, localized from the process instance's multi-language data when that data has
     * an entry. Any other type leaves the result empty.
     */
    public static String getYunzhijiaThroughRules(YunzhijiaTask yunzhijiaTask, Long processinstanceId) {// 云之家任务获取投票规则
        String throughRules = "";
        // 是否展示通过规则
        boolean isShowThroughRules = yunzhijiaTask.isShowThroughRules();
        log.debug("isShowThroughRules为：" + isShowThroughRules);
        if (isShowThroughRules) {
            String throughRulesType = yunzhijiaTask.getThroughRulesType();
            log.debug("throughRulesType为：" + throughRulesType);
            if (WfUtils.isEmpty(throughRulesType) || "initialization".equals(throughRulesType)) {// 为空或者初始化状态获取投票规则
                throughRules = BpmnModelUtil.getYunzhijiaVoteRule(yunzhijiaTask);
            } else if ("custom".equals(throughRulesType)) {// 自定义
                throughRules = yunzhijiaTask.getRulesContent();

                JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(processinstanceId);
                // The lookup key has the form "<taskId>.rulesContent", for example
                // "yzj1.rulesContent". getMultiLangFieldValue reads it as one flat key in each
                // language object.
                String multiKey = String.format("%s.rulesContent", yunzhijiaTask.getId());
                ILocaleString throughRulesMulti = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, throughRules);
                //按用户当前语言取值
                if(throughRulesMulti != null &&  WfUtils.isNotEmpty(throughRulesMulti)) {
                    // Replaces the raw rules content with the entry for the language of the
                    // current request.
                    throughRules = throughRulesMulti.get(RequestContext.get().getLang().toString());
                }
            }
        }
        log.debug("throughRules为：" + throughRules);
        return throughRules;
    }

    /**
     * passByFraction returns the stored fraction text unchanged. passByAnyOne returns a localized
     * word. Every other pass type formats the percentage with a trailing percent sign, so a
     * percentage of 60 becomes "60%".
     */
    private static String getPassRuleTip(YunzhijiaTask task) {
        if ("passByFraction".equals(task.getPasstype())) {
            return task.getPassfraction();
        } else if ("passByAnyOne".equals(task.getPasstype())) {
            return ResManager.loadKDString("任一", "BpmnModelUtil_15", "bos-wf-engine", new Object[0]);
        } else {
            return String.format("%s%s", task.getPassPercentage(), "%");
        }
    }

    /**
     * 判断是否存在属性，如果属性是下级形式，则递归去下级查找
     *
     * @param node 根节点
     * @param prop 属性名称，支持多级，下级表现形式：childProperty1.childProperty2.childPropertyn
     * @return 是否存在该属性
     */
    public static boolean hasProperty(Map<String, Object> node, String prop) {
        // An empty path is treated as absent. A path with no dot is checked with containsKey,
        // which is case-sensitive, unlike getProperty's final lookup.
        if (WfUtils.isEmpty(prop)) {
            return false;
        }
        if (prop.indexOf('.') < 0) {
            return node.containsKey(prop);
        }
        String name = null;
        // For "a.b.c" the value under "a" must itself be a Map, and the check recurses with "b.c".
        // Any non-map value at an intermediate step makes the result false.
        String[] names = prop.split("\\.");
        name = names[0];
        Object value = node.get(name);
        if (value instanceof Map) {
            // replaceFirst strips the leading segment and its dot, so the recursion receives the
            // remaining path.
            return BpmnModelUtil.hasProperty((Map<String, Object>) value, prop.replaceFirst(name + "\\.", ""));

        } else {
            return false;
        }
    }

    /**
     * 获取属性值，如果属性是下级形式，则递归去下级查找属性值
     *
     * @param node 根节点
     * @param prop 属性名称，支持多级，下级表现形式：childProperty1.childProperty2.childPropertyn
     * @return 属性值，如果没有属性，则为null
     */
    public static Object getProperty(Map<String, Object> node, String prop) {
        // A null node or an empty path yields null. The last segment is resolved
        // case-insensitively through getSimplePropertyValue, while intermediate segments use an
        // exact get.
        if (node == null) {
            return null;
        }
        if (WfUtils.isEmpty(prop)) {
            return null;
        }
        if (prop.indexOf('.') < 0) {
            return getSimplePropertyValue(node, prop);
        }
        String name = null;
        String[] names = prop.split("\\.");
        name = names[0];
        Object value = node.get(name);
        // Descends only while the value is a Map. A non-map intermediate value, null included, is
        // returned as it is instead of being descended into, so {"a":"x"} with path "a.b" yields
        // "x".
        if (value instanceof Map) {
            return getProperty((Map<String, Object>) value, prop.replaceFirst(name + "\\.", ""));

        } else {
            return value;
        }
    }

    /**
     * 获取节点属性
     *
     * @param modelJson 模型json
     * @param nodeId    节点id
     * @param property  属性名称
     * @return 节点属性值
     */
    public static Object getProcessNodeProperty(String modelJson, String nodeId, String property) {
        // Parses the whole model string on every call. Callers that read several properties from
        // one model can use the JSONObject overload to avoid parsing it again.
        JSONObject model = JSON.parseObject(modelJson);
        JSONObject node = getNodeJSON(model, nodeId);
        if (node != null) {
            return getProperty(node, property);
        }
        return null;
    }


    /**
     * 获取节点属性
     *
     * @param model    模型json
     * @param nodeId   节点id
     * @param property 属性名称
     * @return 节点属性值
     */
    public static Object getProcessNodeProperty(JSONObject model, String nodeId, String property) {
        // Looks the node up by resource id and then resolves the possibly dotted property on that
        // node. A missing node gives null.
        JSONObject node = getNodeJSON(model, nodeId);
        if (node != null) {
            return getProperty(node, property);
        }
        return null;
    }

    /**
     * 获取流程级属性
     *
     * @param modelJson 模型json
     * @param property  属性名称
     * @return 属性值
     */
    public static Object getProcessProperty(String modelJson, String property) {
        // Reads a process-level property straight from the root of the parsed model, with the same
        // dotted-path rules as getProperty.
        JSONObject model = JSON.parseObject(modelJson);
        return BpmnModelUtil.getProperty(model, property);
    }

    /**
     * 获取节点
     *
     * @param model  模型json
     * @param nodeId 节点id
     * @return 节点json
     */
    public static JSONObject getNodeJSON(JSONObject model, String nodeId) {
        // Scans only the top-level "childShapes" array, so shapes nested inside another shape's
        // own children are not found. The first shape whose "resourceId" equals nodeId is
        // returned. nodeId must not be null because equals is called on it, and the model must
        // contain the array.
        JSONArray children = model.getJSONArray("childShapes");
        int size = children.size();
        JSONObject child = null;
        // 取信息
        for (int i = 0; i < size; i++) {
            child = children.getJSONObject(i);
            if (nodeId.equals(child.getString("resourceId"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * 获取节点
     *
     * @param modelStr 模型字符串
     * @param nodeId   节点id
     * @return 节点json
     */
    public static JSONObject getNodeJSON(String modelStr, String nodeId) {
        // Parses the string and reuses the JSONObject overload, so the same top-level-only search
        // applies.
        JSONObject model = JSONObject.parseObject(modelStr);

        return getNodeJSON(model, nodeId);
    }

    /**
     * 获取简单属性值
     *
     * @param node 节点对象
     * @param prop 属性名称
     * @return 属性值
     */
    public static Object getSimplePropertyValue(Map<String, Object> node, String prop) {
        // Matches the key ignoring case. If the map holds keys that differ only in case, such as
        // "Name" and "name", whichever comes first in the map's iteration order wins.
        if (node == null || WfUtils.isEmpty(prop)) {
            return null;
        }
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            String key = entry.getKey();

            if (prop.equalsIgnoreCase(key)) {
                return node.get(key);
            }
        }
        return null;
    }

    /**
     * 设置属性值，支持多级，下级表现形式：childProperty1.childProperty2.childPropertyn
     *
     * @param node  根节点
     * @param prop  属性名称，支持多级，下级表现形式：childProperty1.childProperty2.childPropertyn
     * @param value 属性值
     */
    public static void setProperty(Map<String, Object> node, String prop, Object value) {
        // An empty path writes nothing. A single segment is put directly, which replaces any
        // existing value.
        if (WfUtils.isEmpty(prop)) {
            return;
        }
        if (prop.indexOf('.') < 0) {
            node.put(prop, value);
            return;
        }
        String name = null;
        String[] names = prop.split("\\.");
        name = names[0];
        // Missing intermediate levels are created as HashMaps. The child map is filled first and
        // then attached, so setProperty on an empty node with "a.b.c" and 1 yields
        // {"a":{"b":{"c":1}}}.
        Object obj = node == null ? null : node.get(name);
        if (obj == null) {
            obj = new HashMap<>();
            setProperty((Map) obj, prop.replaceFirst(name + "\\.", ""), value);
            setProperty(node, name, obj);
        } else if (obj instanceof Map) {
            setProperty((Map) obj, prop.replaceFirst(name + "\\.", ""), value);
        }
    }

    /**
     * 删除指定属性，支持多级，下级表现形式：childProperty1.childProperty2.childPropertyn
     *
     * @param node 要删除属性的节点
     * @param prop 属性名称，支持多级，下级表现形式：childProperty1.childProperty2.childPropertyn
     */
    public static void deleteProperty(Map<String, Object> node, String prop) {
        // Mirrors setProperty's path handling. A missing level, or a non-map level, along the path
        // makes the call do nothing.
        if (WfUtils.isEmpty(prop)) {
            return;
        }
        if (prop.indexOf('.') < 0) {
            node.remove(prop);
            return;
        }
        String[] names = prop.split("\\.");
        Object obj = node.get(names[0]);
        if (obj instanceof Map) {
            deleteProperty((Map) obj, prop.replaceFirst(names[0] + "\\.", ""));
        }
    }

    /**
     * 处理动态局部属性配置值
     *
     * @param modelJson 流程模型json
     * @param modelId   模型id
     */
    public static void disposeDynamicPartial(String modelJson, Long modelId) {
        // The model is parsed into a local BpmnModel and handed to DynamicPartialHelper with the
        // model id and null definition and scheme ids. The caller's JSON string itself cannot
        // change, since Java strings are immutable.
        if (WfUtils.isEmpty(modelId) || WfUtils.isEmpty(modelJson)) {
            return;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        DynamicPartialHelper.disposeDynamicPartial(bpmnModel.getMainProcess(), modelId, null, null);
    }

    /**
     * 处理动态局部属性配置值
     *
     * @param modelJson 流程模型json
     * @param scheme    动态配置方案
     */
    public static void disposeDynamicPartial(String modelJson, DynamicConfigSchemeEntity scheme) {
        // Guard against an empty model or a missing scheme before parsing. The overload it calls
        // does no such check.
        if (WfUtils.isEmpty(modelJson) || scheme == null) {
            return;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        BpmnModelUtil.disposeDynamicPartial(bpmnModel, scheme);
    }

    /**
     * 处理动态局部属性配置值
     *
     * @param bpmnModel 流程模型对象
     * @param scheme    动态配置属性
     */
    public static void disposeDynamicPartial(BpmnModel bpmnModel, DynamicConfigSchemeEntity scheme) {
        // Passes the scheme's process definition id and scheme id with a null model id, which is
        // the reverse of the modelId overload. bpmnModel and scheme must be non-null here.
        DynamicPartialHelper.disposeDynamicPartial(bpmnModel.getMainProcess(), null, scheme.getProcDefId(),
                scheme.getId());
    }

    /**
     * 读取节点元数据，设置该节点可使用的宏
     *
     * @param elem        流程元素
     * @param processType 流程类型
     * @param stencilType 流程元素类型
     * @return 宏
     */
    public static List<Macro> loadDefaultNodeMacro(BaseElement elem, String processType, String stencilType) {
        // Looks up the node metadata for the model type derived from processType and reads the
        // editor default of the first property named "macros". Each Map entry in that default
        // becomes a Macro. Any exception is logged with the element id, and the macros collected
        // before the failure are returned.
        List<Macro> macros = new ArrayList<>();
        String modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
        try {
            List<Property> properties = GraphCodecUtils.getNodeProperties(modelType, stencilType);
            if (properties == null) {
                return macros;
            }
            for (Property property : properties) {
                if (!"macros".equals(property.getPropertyName())) {
                    continue;
                }
                Map<String, Object> editor = property.getEditor();
                if (editor == null) {
                    // Without an editor the search stops, because only one "macros" property is
                    // consulted.
                    break;
                }
                Object defaultVal = editor.get("default");
                if (defaultVal != null) {
                    // Only an ArrayList default is read, so other list types yield no macros.
                    // Non-map entries are skipped, and a non-String name or type would throw
                    // ClassCastException, which the catch block logs.
                    if (defaultVal instanceof ArrayList) {
                        Map val = null;
                        for (Object value : ((ArrayList) defaultVal)) {
                            if (value instanceof Map) {
                                val = (Map) value;
                                Macro macro = new Macro();
                                macro.setName(getFormattedValue(elem, (String) val.get("name")));
                                macro.setDescription(getFormattedValue(elem, (String) val.get("description")));
                                macro.setType((String) val.get("type"));
                                macro.setParseClass((String) val.get("parseClass"));
                                macro.setDataType((String) val.get("dataType"));
                                macros.add(macro);
                            }
                        }
                    }
                }
                // Stops after the first "macros" property whether or not it produced any macros.
                break;
            }
        } catch (Exception e) {
            log.error(String.format("获取 %s 的宏出错！%s", elem.getId(), WfUtils.getExceptionStacktrace(e)));
        }
        return macros;
    }

    /**
     * Replaces placeholders of the form ${node.itemId}, ${node.name} and ${node.type} with the
     * element's id, name and type. For example "Approve ${node.name}" on an element named
     * "Manager" becomes "Approve Manager". Placeholders for any other property, or whose element
     * value is null, are left in the text. An empty input is returned unchanged.
     */
    private static String getFormattedValue(BaseElement elem, String value) {
        String regex = "\\$\\{node.(\\w+)\\}";
        final String PROP_ITEMID = "itemId";
        final String PROP_NAME = "name";
        final String PROP_TYPE = "type";
        if (WfUtils.isEmpty(value)) {
            return value;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        String all = null;
        String prop = null;
        String val = null;
        while (matcher.find()) {
            all = matcher.group();
            prop = matcher.group(1);
            switch (prop) {
                case PROP_ITEMID:
                    val = elem.getId();
                    break;
                case PROP_NAME:
                    val = elem.getName();
                    break;
                case PROP_TYPE:
                    val = elem.getType();
                    break;
                default:
                    val = null;
                    break;
            }
            if (val != null) {
                // String.replace swaps every occurrence of the matched placeholder, so a repeated
                // placeholder is filled in one pass.
                value = value.replace(all, val);
            }
        }
        return value;
    }

    /**
     * 获取第一个提交节点，即主流程中，开始节点所在出线的目标人工节点
     *
     * @param process 主流程
     * @return 提交节点
     */
    public static UserTask getFirstUserTask(kd.bos.workflow.bpmn.model.Process process) {
        // Returns the first user task, in the order findFlowElementsOfType yields them, that has
        // an incoming flow whose source is a StartEvent. Returns null when no user task follows a
        // start event directly.
        List<UserTask> elements = process.findFlowElementsOfType(UserTask.class);
        for (UserTask userTask : elements) {
            for (SequenceFlow flow : userTask.getIncomingFlows()) {
                if (process.getFlowElement(flow.getSourceRef()) instanceof StartEvent) {
                    return userTask;
                }
            }
        }
        return null;
    }

    /**
     * 获取第一个提交节点，即主流程中，开始节点所在出线的目标人工节点
     *
     * @param process 主流程
     * @return 提交节点
     */
    public static List<UserTask> getFirstUserTasks(kd.bos.workflow.bpmn.model.Process process) {
        // Same test as getFirstUserTask, but collects every match. The inner break ensures a task
        // with several incoming start-event flows is added only once.
        List<UserTask> elements = process.findFlowElementsOfType(UserTask.class);
        List<UserTask> userTasks = new ArrayList<>(elements.size());
        for (UserTask userTask : elements) {
            for (SequenceFlow flow : userTask.getIncomingFlows()) {
                if (process.getFlowElement(flow.getSourceRef()) instanceof StartEvent) {
                    userTasks.add(userTask);
                    break;
                }
            }
        }
        return userTasks;
    }


    /**
     * 是否是人工活动节点且不是审批节点
     *
     * @param stencilType 节点类型
     * @return 是否是人工活动节点且不是审批节点
     */
    public static boolean instanceofUserTaskOnly(String stencilType) {
        // True for UserTask descendants that are not AuditTask descendants, using the
        // inheritance-aware checks.
        return instanceofUserTask(stencilType) && !instanceofAuditTask(stencilType);
    }

    /**
     * 获取前驱节点
     *
     * @param modelJson 模型json字符串
     * @param nodeId    节点id
     * @return 获取前驱节点
     * @throws IOException io异常
     */
    public static List<FlowElement> getPreviousNodes(String modelJson, String nodeId) throws IOException {

        // Parses the JSON into a BpmnModel and delegates to the model overload.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);
        return BpmnModelUtil.getPreviousNodes(model, nodeId);
    }

    /**
     * 获取前驱节点
     *
     * @param model  bpmn模型
     * @param nodeId 节点id
     * @return 获取前驱节点
     */
    public static List<FlowElement> getPreviousNodes(BpmnModel model, String nodeId) {
        // Delegates to the model's own predecessor lookup for the given node id.
        return model.getPreviousNodes(nodeId);
    }

    /**
     * 获取后续节点
     *
     * @param model  bpmn模型
     * @param nodeId 节点id
     * @return 获取后续节点
     */
    public static List<FlowElement> getFollowNodes(BpmnModel model, String nodeId) {
        // Delegates to the model's own successor lookup for the given node id.
        return model.getFollowNodes(nodeId);
    }

    /**
     * 判定资源json是否为空
     *
     * @param json 资源json
     * @return 是否为空
     */
    public static boolean isEmptyResource(String json) {
        // Empty means null, only whitespace, or exactly "{}" after trimming. " {} " counts as
        // empty, while "{ }" does not, because inner spaces are not trimmed.
        String temp = null;
        if (json == null || "".equals(temp = json.trim()) || "{}".equals(temp)) {
            return true;
        }
        return false;
    }

    /**
     * 获取某属性的详情多语key
     *
     * @param property 属性名称
     * @return 多语key
     */
    public static String getProcessPropertyMultiKey(String property) {
        // Process-level keys are stored under the fixed prefix "node_1", so property "name"
        // becomes "node_1.name".
        return String.format("node_1.%s", property);
    }

    /**
     * 获取节点名称的多语key
     *
     * @param activityId 节点id
     * @return 多语key
     */
    public static String getActivityNameMultiKey(String activityId) {
        // For activity "u1" the key is "u1.name". These keys are looked up as single flat strings
        // inside each language object, not as nested paths.
        return String.format("%s.name", activityId);
    }

    /**
     * 获取实体名称的多语key
     *
     * @param activityId 节点id
     * @return 多语key
     */
    public static String getEntityNameMultiKey(String activityId) {
        return String.format("%s.entityName", activityId);
    }

    /**
     * 获取决策项名称的多语key
     *
     * @param activityId 节点id
     * @return 多语key
     */
    public static String getDecisionNameMultiKey(String activityId, String decisionItemId) {
        // Activity "u1" with decision "d2" gives "u1.decisionOptions.[d2].name".
        return String.format("%s.decisionOptions.[%s].name", activityId, decisionItemId);
    }

    /**
     * 获取消息正文的多语key
     *
     * @param activityId 节点id
     * @param out        是否是发送
     * @return 多语key
     */
    public static String getMessageContextMultiKey(String activityId, String msgItemId, boolean out) {
        // out selects the "outMsg" segment, otherwise "inMsg". Activity "u1" with message "m1" and
        // out true gives "u1.outMsg.[m1].content".
        String type = out ? "outMsg" : "inMsg";
        return String.format("%s.%s.[%s].content", activityId, type, msgItemId);
    }

    /**
     * 获取消息标题的多语key
     *
     * @param activityId 节点id
     * @param out        是否是发送
     * @return 多语key
     */
    public static String getMessageTitleMultiKey(String activityId, String msgItemId, boolean out) {
        // Same layout as the content key with "notifysubject" at the end, for example
        // "u1.inMsg.[m1].notifysubject".
        String type = out ? "outMsg" : "inMsg";
        return String.format("%s.%s.[%s].notifysubject", activityId, type, msgItemId);
    }

    /**
     * 获取语言的多语数据
     *
     * @param schemeId 方案id
     * @return 多语数据
     */
    public static JSONObject getMultiLangDatasBySchemeId(Long schemeId) {
        // Fetches multi-language data for a scheme id directly, without the per-language filling
        // that getMultiLangDatas applies.
        ProcessMultiLangDataHelper helper = new ProcessMultiLangDataHelper();
        return helper.getMultiLangDataBySchemeId(schemeId);
    }

    /**
     * 根据配置中心方案获取语言的多语数据
     *
     * @param processInstanceId 流程实例id
     * @return 多语数据
     */
    public static JSONObject getMultiLangDatas(Long processInstanceId) {
//		将所有语言key的值填充为当前语言，解决从其他语言复制或查看数据展示问题
        ProcessMultiLangDataHelper helper = new ProcessMultiLangDataHelper();
        // The data is keyed by language name. Null or empty data is returned unchanged. Otherwise
        // every supported language whose entry is empty is given the entry of the language
        // recorded on the scheme's resource.
        JSONObject data = helper.getConfigSchemeMultiLangData(processInstanceId);
        if (data == null || data.size() == 0) {
            return data;
        }
        Lang[] langs = WfUtils.getSupportLangs();
        JSONObject datas = null;
        String currentLanuage = null;
        String key = null;
        // The recorded language is looked up lazily and at most once, and only if some language is
        // actually empty. Example: supported zh_CN and en_US, only zh_CN filled and recorded
        // language zh_CN gives en_US the zh_CN object.
        for (Lang lang : langs) {
            key = lang.name();
            datas = data.getJSONObject(key);
            if (WfUtils.isEmptyForMap(datas)) {
                if (currentLanuage == null) {
                    currentLanuage = getCurrentLanguage(processInstanceId);
                }
                data.put(key, data.getJSONObject(currentLanuage));
            }
        }
        return data;
    }

    /**
     * Resolves the language recorded for an instance. It gets the scheme id from the cache, or
     * else from the historic process instance row. It then follows the scheme's "jsonresourceid"
     * to the wf_resource row and reads "currentlanguage". When no scheme or config row is found,
     * the placeholder value set at the start is returned. Exceptions are logged at warn level.
     */
    private static String getCurrentLanguage(Long processInstanceId) {
        String currentLanguage = " ";
        Long schemeId = WfCacheHelper.getCachedSchemeId(processInstanceId);
        try {
            if (WfUtils.isEmpty(schemeId)) {
                DynamicObject object = QueryServiceHelper.queryOne(EntityNumberConstant.getHiProcInstEntityNumber(),
                        "schemeid", new QFilter[]{new QFilter("id", "=", processInstanceId)});
                if (object != null) {
                    schemeId = object.getLong("schemeid");
                }
            }
            if (WfUtils.isEmpty(schemeId)) {
                return currentLanguage;
            }
            DynamicObject dynamicConfigSchemeObj = QueryServiceHelper.queryOne("wf_processdynamicconfig",
                    "id,jsonresourceid", new QFilter[]{new QFilter("id", "=", schemeId)});
            if (dynamicConfigSchemeObj == null) {
                return currentLanguage;
            }
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", dynamicConfigSchemeObj.getLong("jsonresourceid"))};
            DynamicObject resources = QueryServiceHelper.queryOne("wf_resource", "currentlanguage", filters);
            currentLanguage = resources.getString("currentlanguage");
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        return currentLanguage;
    }

    /**
     * 获取语言的多语数据
     *
     * @param resource 配置中心方案
     * @return 多语数据
     */
    public static JSONObject getMultiLangDatasFromResource(ResourceEntity resource) {

        // Multi-language data taken from a given resource entity, with no language filling.
        ProcessMultiLangDataHelper helper = new ProcessMultiLangDataHelper();
        return helper.getResourceMultiLangData(resource);
    }

    /**
     * Starts from defaultValue and then overlays the value under multiKey from every language
     * object in the data. Languages whose object lacks the key receive the zh_CN value, when zh_CN
     * has one. Returns null only when the result holds no language entries at all.
     */
    public static ILocaleString getMultiLangFieldValue(JSONObject multiLangDatas, String multiKey,
                                                       String defaultValue) {
        ILocaleString value = defaultValue != null ? new LocaleString(defaultValue) : new LocaleString();
        if (multiLangDatas != null && multiKey != null) {
            JSONObject datas = null;
            String val = null;

            // 中文简体支持为空情况添加多语
            String zhCNVal = null;

            // zh_CN is read before the loop so its value is ready as the fallback whatever order
            // the other language keys come in.
            JSONObject zhCNDatas = multiLangDatas.getJSONObject(WfConstanst.LOCALE_ZH_CN);
            if (zhCNDatas != null && (val = zhCNDatas.getString(multiKey)) != null) {
                value.put(WfConstanst.LOCALE_ZH_CN, zhCNVal = val);
            }
            for (String key : multiLangDatas.keySet()) {
                // zh_CN was handled above and is skipped so that its value is not written twice.
                if (WfConstanst.LOCALE_ZH_CN.equals(key)) {
                    continue;
                }
                datas = multiLangDatas.getJSONObject(key);
                if (datas != null && (val = datas.getString(multiKey)) != null) {
                    value.put(key, val);
                }
                // 其他语言为空时以中文简体的值兜底
                else if (zhCNVal != null) {
                    // Example: data {zh_CN:{"u1.name":"A"}, en_US:{}} gives en_US the value "A" as
                    // well. A language missing the key while zh_CN also lacks it is left as the
                    // default produced.
                    value.put(key, zhCNVal);
                }
            }
        }

        return value.keySet().isEmpty() ? null : value;
    }

    /**
     * Combines the resource's multi-language data with the field lookup and zh_CN fallback above.
     */
    public static ILocaleString getMultiLangFieldValueFromResource(ResourceEntity resource, String multiKey,
                                                                   String defaultValue) {
        JSONObject multiLangDatas = getMultiLangDatasFromResource(resource);
        return getMultiLangFieldValue(multiLangDatas, multiKey, defaultValue);
    }

    /**
     * Uses the instance's filled multi-language data, so languages with empty entries already
     * carry the recorded language's texts before the zh_CN fallback applies.
     */
    public static ILocaleString getMultiLangFieldValue(Long processInstanceId, String multiKey, String defaultValue) {
        JSONObject multiLangDatas = getMultiLangDatas(processInstanceId);
        return getMultiLangFieldValue(multiLangDatas, multiKey, defaultValue);
    }

    /**
     * 复制消息模型列表
     *
     * @param models 原始消息模型列表
     * @return 复制的消息模型列表，元素全是新对象
     */
    public static List<MessageSendModel> getClonedMessageModel(List<MessageSendModel> models) {
        // Returns a new list of clones in the same order. models must not be null, and how deep
        // each copy goes depends on MessageSendModel.clone.
        List<MessageSendModel> clone = new ArrayList<>(models.size());
        for (MessageSendModel model : models) {
            clone.add(model.clone());
        }
        return clone;
    }

    /**
     * 获取可跳转的节点集合
     *
     * @param nodeId 当前节点id
     * @return 可跳转的节点集合
     */
    public static List<FlowElement> getJumpNodes(BpmnModel model, String nodeId) {
        // A node inside a subprocess or event subprocess, one that has a boundary event id, may
        // jump to every node registered under that boundary. Otherwise the candidates are its
        // reject nodes plus the non-join nodes that share its exact fork structure. Gateways, RPA
        // tasks and judge tasks are then removed.
        List<FlowElement> result = new ArrayList<>();
        kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
        Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
        String boundaryNodeId = process.getBoundaryEventId(nodeId);
        // 目标节点在子流程或事件子流程内
        if (WfUtils.isNotEmpty(boundaryNodeId)) {
            result.addAll(boundaryNodes.get(boundaryNodeId));
        } else {
            try {
                result.addAll(getRejectNodes(model, nodeId));// 前驱节点

                // 排除可能有的并行网关
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                // Only nodes that have a fork-join model take part. The contains check keeps nodes
                // already added as reject nodes from appearing twice.
                NodeForkJoinModel fjModel = models.get(nodeId);
                if (fjModel != null) {
                    String structre = fjModel.getForkStructure();
                    for (FlowElement ele : process.getFlowElements()) {
                        if ((!(ele instanceof FlowNode)) || result.contains(ele)) {
                            continue;
                        }
                        NodeForkJoinModel tmp = models.get(ele.getId());
                        // The structure must match exactly, unlike getRejectNodes, which also
                        // accepts the parent structure.
                        if (tmp != null && structre != null && structre.equals(tmp.getForkStructure())
                                && !tmp.isJoinNode()) {
                            result.add(ele);
                        }
                    }
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }

        List<FlowElement> tmp = new ArrayList<>();
        for (FlowElement f : result) {
            if (f instanceof Gateway || f instanceof RPATask || f instanceof JudgeTask) {// 网关、RPA任务及判断节点不可以跳转
                continue;
            }
            tmp.add(f);
        }
        return tmp;
    }

    /**
     * 获取驳回节点 注：目标节点在子流程或事件子流程内，则只取同级子节点；否则只取前驱节点
     *
     * @param model  流程模型
     * @param nodeId 当前节点id
     * @return 可驳回的节点集合
     * @throws JsonProcessingException json处理异常
     * @throws IOException             io异常
     */
    public static List<FlowElement> getRejectNodes(BpmnModel model, String nodeId)
            throws JsonProcessingException, IOException {
        // Inside a boundary scope, the method walks backwards through incoming flows and collects
        // sibling nodes. Otherwise it takes the direct predecessors, narrowed to the node's fork
        // structure when one exists. In both cases gateways, wait, RPA and judge tasks are dropped
        // and boundary events are replaced by the node they are attached to.
        List<FlowElement> result = new ArrayList<>();
        kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
        String boundaryNodeId = process.getBoundaryEventId(nodeId);
        // 目标节点在子流程或事件子流程内
        if (WfUtils.isNotEmpty(boundaryNodeId)) {
            // 只取同级子节点
            FlowNode fn = (FlowNode) process.getFlowElement(nodeId);
            Set<String> nonBoundaryNodes = process.getNonBoundaryNodes();

            // The walk stops at a boundary event, at a node outside any boundary, at a dead end,
            // or on reaching a node already collected, which prevents endless loops. The starting
            // node is never added, so the node itself is not offered as a target.
            while (fn != null && !(fn instanceof BoundaryEvent) && !nonBoundaryNodes.contains(fn.getId())
                    && (!result.contains(fn))) {
                if (!nodeId.equals(fn.getId())) {
                    result.add(fn);
                }
                List<SequenceFlow> inFlows = fn.getIncomingFlows();
                fn = null;
                // Dynamic flows are ignored. With several static incoming flows, fn ends as the
                // source of the last one, so only that branch is followed. If all incoming flows
                // are dynamic, fn stays null and the walk ends.
                for (SequenceFlow s : inFlows) {
                    if (s.isDynamic()) {
                        continue;
                    }
                    fn = (FlowNode) s.getSourceFlowElement();
                }
            }
        } else {
            // 只取上一个节点
            List<FlowElement> preNodes = getPreviousNodes(model, nodeId);
            List<FlowElement> filterPreNodes = new ArrayList<>();
            boolean flag = false;
            try {
                // 排除可能有的并行网关
                Map<String, NodeForkJoinModel> models = model.getMainProcess().getForkJoinModels();
                // Accepted predecessors are those whose fork structure equals the node's structure
                // or its parent, the text before the last "$". A node in "a$b" therefore accepts
                // predecessors in "a$b" or "a". Join nodes are excluded.
                if (models != null && models.get(nodeId) != null) {
                    NodeForkJoinModel m = models.get(nodeId);
                    String structure = m.getForkStructure();
                    Set<String> ss = new HashSet<>();
                    ss.add(structure);
                    if (structure.contains("$")) {
                        ss.add(structure.substring(0, structure.lastIndexOf('$')));
                    }
                    for (FlowElement f : preNodes) {
                        NodeForkJoinModel fjm = models.get(f.getId());
                        if (fjm != null && ss.contains(fjm.getForkStructure()) && !filterPreNodes.contains(f)) {
                            // 过滤掉聚合网关
                            if (!fjm.isJoinNode()) {
                                filterPreNodes.add(f);
                            }
                        }
                    }
                    // flag is set only when filtering finishes. If it threw, or the node has no
                    // fork model, every predecessor is kept unfiltered.
                    flag = true;
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            if (flag) {
                result.addAll(filterPreNodes);
            } else {
                result.addAll(preNodes);
            }
        }
        List<FlowElement> tmp = new ArrayList<>(result.size());
        List<BoundaryEvent> boundaryEvents = new ArrayList<>();

        // 不能驳回网关、等待节点、RPA任务、判断节点及边界事件
        for (FlowElement f : result) {
            // Boundary events are set aside rather than dropped, so their host nodes can be added
            // below.
            if (f instanceof BoundaryEvent) {
                boundaryEvents.add((BoundaryEvent) f);
                continue;
            }
            if (f instanceof Gateway || f instanceof WaitTask || f instanceof RPATask || f instanceof JudgeTask) {
                continue;
            }
            tmp.add(f);
        }

//		边界事件改为添加其附着的节点
        if (!boundaryEvents.isEmpty()) {
            // Host nodes are appended after the other targets and skipped if already present, so a
            // host that is also a direct predecessor appears only once.
            for (BoundaryEvent event : boundaryEvents) {
                FlowElement refElement = process.getFlowElement(event.getAttachedToRefId());
                if (refElement != null && !tmp.contains(refElement)) {
                    tmp.add(refElement);
                }
            }
        }
        return tmp;
    }

    /**
     * 如果目标值不能空，原始值不为空，则做替换，返回原始值中新旧值的替换
     *
     * @param originalValue 原始值
     * @param oldValue      旧值
     * @param newValue      目标值
     * @return 替换后的值，目标值为空时为null
     */
    public static String getCopyValueForReplace(String originalValue, String oldValue, String newValue) {
        // Returns null when newValue is empty, the original as it is when the original is empty,
        // and otherwise every literal occurrence of oldValue replaced. ("p1_node", "p1", "p2")
        // gives "p2_node".
        String copyValueForReplace = null;
        if (WfUtils.isNotEmpty(newValue)) {
            if (WfUtils.isNotEmpty(originalValue)) {
                copyValueForReplace = originalValue.replace(oldValue, newValue);
            } else {
                copyValueForReplace = originalValue;
            }
        }
        return copyValueForReplace;
    }

    /**
     * 是否是业务流程
     *
     * @param type 模型类型
     * @return 是否是业务流程
     */
    public static boolean isBizFlow(String type) {
        // Compares the text with the BizFlow model type name. A null type gives false.
        return ModelType.BizFlow.toString().equals(type);
    }

    /**
     * 将map进行复制，key中旧的关键字包含在map中与新的关键字替换
     *
     * @param oldValue 旧的关键字
     * @param newValue 新的关键字
     * @param map      原map
     * @return 复制的map
     */
    public static <T> Map<String, T> copyForMap(String oldValue, String newValue, Map<String, T> map) {
        // Returns null, not an empty map, for a null or empty input. Each key is rewritten with
        // getCopyValueForReplace. Keys that come out empty are dropped, so an empty newValue
        // yields an empty map. When two keys become the same after replacement, the one iterated
        // later overwrites the other.
        Map<String, T> newMap = null;
        if (null != map && 0 != map.size()) {
            newMap = new HashMap<>(map.size());
            Set<Map.Entry<String, T>> keys = map.entrySet();
            Iterator<Map.Entry<String, T>> ite = keys.iterator();
            Map.Entry<String, T> entry = null;
            String key = null;
            while (ite.hasNext()) {
                entry = ite.next();
                key = BpmnModelUtil.getCopyValueForReplace(entry.getKey(), oldValue, newValue);
                if (WfUtils.isNotEmpty(key)) {
                    newMap.put(key, entry.getValue());
                }
            }

        }
        return newMap;
    }

    /**
     * 根据模型确定是否是对第一个节点对流程进行撤回
     *
     * @param flowNode 流程节点
     * @return 是否有来自开始节点的进线
     */
    public static boolean isFirstNodeByModel(FlowNode flowNode) {
        // True when any incoming flow comes from a StartEvent. Null flows and flows without a
        // source element are skipped, and a null incoming list gives false.
        boolean first = false;
        if (flowNode.getIncomingFlows() != null) {
            List<SequenceFlow> tmp = flowNode.getIncomingFlows();
            for (SequenceFlow seq : tmp) {
                if (seq == null || seq.getSourceFlowElement() == null) {
                    continue;
                }
                if (seq.getSourceFlowElement() instanceof StartEvent) {
                    first = true;
                    break;
                }
            }
        }
        return first;
    }

    /**
     * 根据执行路径确定是否是对第一个节点对流程进行撤回
     *
     * @param execution 当前执行
     * @return 上一个节点是否是开始节点
     */
    public static boolean isSkipFirstUserTaskByPath(DelegateExecution execution) {
        // Works from history rather than the model. It finds the records whose target is the
        // current activity instance, which are the flows that led here. It then finds the records
        // that target each flow and returns true if any has type "StartSignalEvent". An engine
        // Context must be active for the configuration lookup.
        boolean first = false;
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        HistoricActivityInstanceEntityManager hisActivityManager = processEngineConfiguration
                .getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> seqNodes = hisActivityManager.findByTargetId(execution.getProcessInstanceId(), execution.getCurrentActInstId());//该节点执行的序列流
        for (HistoricActivityInstanceEntity seqInst : seqNodes) {
            List<HistoricActivityInstanceEntity> preNodes = hisActivityManager.findByTargetId(execution.getProcessInstanceId(), seqInst.getId());//该序列流的上一个节点
            for (HistoricActivityInstanceEntity nodeInst : preNodes) {
                if (nodeInst.getActivityType().equals("StartSignalEvent")) {
                    first = true;
                    // The break only leaves the inner loop; the outer loop keeps going, but the
                    // flag can only stay true.
                    break;
                }
            }
        }
        return first;
    }

    /**
     * 将流程节点的出线中的流程根据 JudgeTask.seq 升序排列
     */
    public static List<SequenceFlow> sortOutgoingFlowsByJudgeTaskSeq(List<SequenceFlow> outgoingFlows) {
        // Flows whose target is not a judge task keep their original order and come first.
        // Judge-task flows follow, grouped by seq in ascending order through the TreeMap, with
        // ties kept in input order. [A(judge 2), B(user), C(judge 1), D(judge 2)] becomes [B, C,
        // A, D].
        Map<Integer, List<SequenceFlow>> map = new TreeMap<>();
        List<SequenceFlow> ret = new ArrayList<>(outgoingFlows.size());

        for (SequenceFlow flow : outgoingFlows) {
            FlowElement target = flow.getTargetFlowElement();
            if (target instanceof JudgeTask) {// 目标节点为判断节点
                int seq = ((JudgeTask) target).getSeq();
                List<SequenceFlow> flows = map.get(seq);
                if (flows == null) {
                    flows = new ArrayList<>();
                    map.put(seq, flows);
                }
                flows.add(flow);
            } else {
                ret.add(flow);
            }
        }

        for (List<SequenceFlow> flows : map.values()) {
            ret.addAll(flows);
        }

        return ret;
    }

    /**
     * 获取处理意见
     *
     * @param auditTask   人工任务节点对象
     * @param auditNumber 处理意见编码
     * @return 处理意见对象
     */
    public static DecisionOption getDecisionOption(AuditTask auditTask, String auditNumber) {
        // Returns the first option whose number equals auditNumber exactly. Returns null for a
        // null task or when no option matches.
        if (auditTask == null) {
            return null;
        }
        List<DecisionOption> dos = auditTask.getDecisionOptions();
        for (DecisionOption d : dos) {
            if (d.getNumber().equals(auditNumber)) {
                return d;
            }
        }
        return null;
    }

    /**
     * An option flagged as default wins immediately. Otherwise the first option whose audit type
     * is "approve", ignoring case, is used. Options [reject, approveA, approveB(default)] give
     * approveB, and with no default flag they give approveA. Elements that are not AuditTask give
     * null.
     */
    public static DecisionOption getDefaultOption(FlowElement elem) {
        DecisionOption defVal = null;
        if (elem instanceof AuditTask) {
            AuditTask audit = (AuditTask) elem;
            if (audit.getDecisionOptions() != null) {
                for (DecisionOption op : audit.getDecisionOptions()) {
                    if (op.isDefaultDecision()) {
                        defVal = op;
                        break;
                    } else if (defVal == null && "approve".equalsIgnoreCase(op.getAuditType())) {
                        defVal = op;
                    }
                }
            }
        }
        return defVal;
    }

    /**
     * Number of the option chosen by getDefaultOption, or null when there is none.
     */
    public static String getDefaultOptionNumber(FlowElement elem) {
        DecisionOption defVal = getDefaultOption(elem);
        return defVal == null ? null : defVal.getNumber();
    }

    /**
     * 获取流程导入或发布的互斥锁
     *
     * @param type          操作类型：import|publish
     * @param processNumber 流程编码
     * @return 获取锁结果
     */
    public static MutexResult requirePublishOrImportProcessMutexLock(String type, String processNumber) {
        // The result starts as success. When no mutex group is configured for the publish operate
        // key, or the process number is empty, it is returned at once without locking.
        MutexResult result = new MutexResult();
        result.setSuccess(true);
        String entityId = "wf_processdefinitioninfo";
        // 获取互斥申请的operateKey
        String mutexGroupId = MutexHelper.getMutexGroupId(entityId, OPKEY_PUBLISH);
        if (WfUtils.isEmpty(mutexGroupId) || WfUtils.isEmpty(processNumber)) {
            return result;
        }
        log.debug(String.format("require %s %s mutex.", type, processNumber));

        String userId = RequestContext.get().getUserId();
        // try-with-resources closes the DataMutex handle when the method leaves this block. The
        // lock itself is released separately by releasePublishOrImportProcessMutexLock with the
        // same type and number.
        try (DataMutex dataMutex = DataMutex.create()) {
            String dataObjectId = null;

            // 导入时，判断当前流程是否已经有发布的锁
            if ("import".equals(type)) {
                // An import is refused while a publish lock exists for the same process. Any type
                // other than "import" is treated as a publish and checked against the import lock,
                // so the two operations exclude each other.
                dataObjectId =getMutexDataObjectId(OPKEY_PUBLISH, processNumber);
                Map<String, String> publishLockInfo = dataMutex.getLockInfo(dataObjectId,
                        mutexGroupId, entityId);
                if (publishLockInfo != null) {
                    log.debug(String.format("当前已有 %s发布%s流程的锁。 ", userId, processNumber));
                    setFailedMutexResult(result, publishLockInfo);
                    return result;
                }
            }
            // 发布时，判断当前流程是否已经有导入的锁
            else {
                dataObjectId =getMutexDataObjectId("import", processNumber);
                Map<String, String> importLockInfo = dataMutex.getLockInfo(dataObjectId,
                        mutexGroupId, entityId);
                if (importLockInfo != null) {
                    log.debug(String.format("当前已有 %s导入%s流程的锁。 ", userId, processNumber));
                    setFailedMutexResult(result, importLockInfo);
                    return result;
                }
            }

            // Data object ids have the form "<type>_process_<number>", for example
            // "publish_process_P001". An existing lock of the same type also fails the request.
            dataObjectId = getMutexDataObjectId(type, processNumber);
            Map<String, String> lockInfo = dataMutex.getLockInfo(dataObjectId, mutexGroupId,
                    entityId);
            if (lockInfo != null) {
                log.debug(String.format("当前已有 %s %s %s流程的锁。 ", userId, type, processNumber));
                setFailedMutexResult(result, lockInfo);
                return result;
            }

            boolean isSuccess = dataMutex.require(dataObjectId, mutexGroupId, entityId,
                    OPKEY_PUBLISH, true);
            // On failure the result carries the user id of the current lock holder, taken from the
            // mutex's lock info.
            result.setSuccess(isSuccess);
            if (!isSuccess) {
                setFailedMutexResult(result, dataMutex.getLockInfo());
            }
        } catch (IOException e) {
            // The exception is logged and the result as set so far is returned.
            log.error(WfUtils.getExceptionStacktrace(e));
            return result;
        }
        return result;

    }

    /**
     * Used by both acquire and release, so both must pass the same type and process number to
     * address the same lock.
     */
    private static String getMutexDataObjectId(String type, String processNumber) {
        return String.format("%s_process_%s", type, processNumber);
    }

    /**
     * 释放流程发布或导入冲突锁
     *
     * @param type          操作类型：import|publish
     * @param processNumber 流程编码
     */
    public static void releasePublishOrImportProcessMutexLock(String type, String processNumber) {
        // Releases through MutexHelper with the same entity and operate key used for acquiring.
        // The lock is identified only by type and process number.
        MutexHelper.release("wf_processdefinitioninfo", OPKEY_PUBLISH,
                        BpmnModelUtil.getMutexDataObjectId(type, processNumber));
    }

    /**
     * Marks the result as failed. When the lock info holds a non-empty "userid", it is parsed as a
     * long and stored as the holder.
     */
    private static void setFailedMutexResult(MutexResult result, Map<String, String> lockInfo) {
        result.setSuccess(false);
        if (lockInfo == null) {
            return;
        }
        String userIdStr = lockInfo.get("userid");
        if (WfUtils.isNotEmpty(userIdStr)) {
            result.setUserId(Long.parseLong(userIdStr));
        }
    }

    /**
     * Number of the first "approve" option, ignoring case, without regard to the default flag that
     * getDefaultOption prefers.
     */
    public static String getFirstApproveOptNum(FlowElement elem) {
        String defVal = null;
        if (elem instanceof AuditTask) {
            AuditTask audit = (AuditTask) elem;
            if (audit.getDecisionOptions() != null) {
                for (DecisionOption op : audit.getDecisionOptions()) {
                    if ("approve".equalsIgnoreCase(op.getAuditType())) {
                        defVal = op.getNumber();
                        break;
                    }
                }
            }
        }
        return defVal;
    }

    /**
     * Scans every option and keeps the last one whose number equals optNum exactly. Null options
     * and null numbers are skipped. getDecisionType, by contrast, ignores case and returns the
     * first match.
     */
    public static String getApproveTypeByNum(FlowElement elem, String optNum) {
        String ret = null;
        if (elem instanceof AuditTask) {
            AuditTask audit = (AuditTask) elem;
            if (audit.getDecisionOptions() != null) {
                for (DecisionOption op : audit.getDecisionOptions()) {
                    if (null != op && null != op.getNumber() && op.getNumber().equals(optNum)) {
                        ret = op.getAuditType();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 根据条件筛选对应的工作流方案
     *
     * @param target 传递变量，包含流程定义id
     */
    public static Long filterSchemeByCondition(CommandContext commandContext, Map<String, Object> target, VariableScope bizScope) {
        // target must hold the process definition id as a Long under "id"; any other type fails
        // the cast.
        return BpmnModelUtil.filterSchemeByProcdefId(commandContext, (Long) target.get("id"), bizScope);
    }

    /**
     * 根据条件筛选对应的工作流方案
     *
     * @param commandContext 命令上下文
     * @param procDefId      流程定义id
     * @param bizScope       传递变量
     * @return 方案id
     */
    public static Long filterSchemeByProcdefId(CommandContext commandContext, Long procDefId,
                                               VariableScope bizScope) {

        // Evaluates the active schemes of a process definition in the order the manager returns
        // them, which the inline comment gives as ascending priority. The default scheme is
        // removed and remembered, and schemes whose condition evaluates false are removed. Schemes
        // without a condition stay. The first remaining scheme wins, then the default, else null.
        // [S1 false, S2 default, S3 no condition] gives S3, and if every condition fails the
        // default is used.
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .getActiveSchemesByProcDefId(procDefId);
        Long defaultSchemeId = null; // 默认方案id
        LinkedHashMap<Long, SchemePathItem> schemePathItems = new LinkedHashMap<>();

        if (schemes != null && !schemes.isEmpty()) {// 按优先级升序
            Iterator<DynamicConfigSchemeEntity> iter = schemes.iterator();
            DynamicConfigSchemeEntity tmp = null;
            while (iter.hasNext()) {
                tmp = iter.next();
                SchemePathItem schemePathItem = new SchemePathItem(tmp);
                ConditionType.logOpDesc(schemePathItem.getShowText());
                // Every scheme is recorded for the address log before it is filtered, so the log
                // lists rejected and default schemes too.
                schemePathItems.put(tmp.getSchemeId(), schemePathItem);
                if (tmp.isAcquiescence()) {// 默认方案
                    defaultSchemeId = tmp.getId();
                    iter.remove();
                    continue;
                }
                String condition = tmp.getConditionExpression();
                if (WfUtils.isNotEmpty(condition)) {
                    boolean match;

                    // The definition id becomes a persistent variable only when the config key
                    // "workflow.address.log.write" is exactly "true". The transient local variable
                    // is set every time a condition is evaluated.
                    if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
                        bizScope.setVariable("processDefinitionId", procDefId);
                    }
                    bizScope.setTransientVariableLocal("processDefinitionId", procDefId);
                    String schemeName = "";
                    if (tmp.getName() != null){
                        schemeName = tmp.getName().getLocaleValue();
                    }
                    // The scheme name is set before evaluation, so each condition run sees the
                    // current scheme's name. A null name becomes an empty string.
                    bizScope.setVariable("schemeName", schemeName);
                    // The label "addressScheme_[<schemeId>]" identifies which scheme's condition
                    // is being evaluated.
                    match = ConditionUtil.hasTrueCondition(condition, bizScope,
                            "addressScheme_[" + tmp.getSchemeId() + "]");

                    // The scope after evaluation and the match flag are stored on the path item
                    // for the address log.
                    schemePathItem.setParsedCondition(bizScope);
                    schemePathItem.setConditionStatus(match);
                    if (!match) {
                        iter.remove();
                    }
                }
            }
        }
        Long result = null;
        if (schemes != null && !schemes.isEmpty()) {
            result = schemes.get(0).getId();
        } else if (defaultSchemeId != null) {
            result = defaultSchemeId;
        }
        // The chosen scheme is looked up among the path items by the returned id. A null result
        // logs no target item.
        addressLogger.logEnteredProcessSchemeList(new ArrayList<>(schemePathItems.values()))
                .logEnteredProcessTargetScheme(schemePathItems.get(result));
        return result;
    }

    /**
     * Returns the audit type of the first option whose number matches decisionNum ignoring case.
     * Any null input or missing option list gives null.
     */
    public static String getDecisionType(AuditTask auditTask, String decisionNum) {
        if (decisionNum != null && auditTask != null && auditTask.getDecisionOptions() != null) {
            for (DecisionOption dop : auditTask.getDecisionOptions()) {
                if (dop.getNumber().equalsIgnoreCase(decisionNum)) {
                    return dop.getAuditType();
                }
            }
        }
        return null;
    }

    /**
     * 是否是人工执行
     *
     * @param executionType 执行类型
     * @return 是否是人工执行
     */
    public static boolean isManualHandled(String executionType) {
        // Only an empty execution type, "byExpireAuto" or "jump" count as manual. Every other type
        // returns false.
        return WfUtils.isEmpty(executionType) || executionType.equals("byExpireAuto") || executionType.equals("jump");
    }

    /**
     * 记录基础资料引用关系
     *
     * @param modelJson 模型json
     */
    public static void recordBaseDataRef(String modelJson, Long procDefId, Long schemeId) {
        // Parses the JSON and records references for the main process only.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        BpmnModelUtil.recordBaseDataRef(bpmnModel, procDefId, schemeId);
    }

    /**
     * 记录基础资料引用关系
     *
     * @param bpmnModel bpmn模型
     */
    public static void recordBaseDataRef(BpmnModel bpmnModel, Long procDefId, Long schemeId) {
        // Other processes of the model are not passed on; only the main process is handed to
        // BaseDataHelper.
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        BaseDataHelper.recordBaseDataRef(process, procDefId, schemeId);
    }

    /**
     * 获取与流程元素相关的实体编码
     * @param elem  流程元素
     * @return  实体编码列表，至少包含0个
     */
    public static Set<String> getTargetEntityNumber(FlowElement elem){
        // IEntitySupport is checked first, so the AutoTask branch applies only to elements that
        // are not IEntitySupport. The set removes duplicates, and any other element type gives an
        // empty set.
        Set<String> target = new HashSet<>(4);
        if(elem instanceof IEntitySupport){
            target.add(((IEntitySupport) elem).getEntityNumber());
        }else if (elem instanceof AutoTask){
            AutoTask autoTask = (AutoTask) elem;
            List<String> extItfs = autoTask.getExtItf();
            if (extItfs != null && !extItfs.isEmpty()) {
                ServiceInfo info = null;
                // Each external interface string is parsed into a ServiceInfo and contributes its
                // entity number.
                for (String extItf : extItfs) {
                    info = AutoTaskUtil.getServiceInfoFromString(extItf);
                    target.add(info.getEntityNumber());
                }
            }
            // The service entity id is resolved to its number through metadata, and an empty
            // number is not added.
            if (WfUtils.isNotEmpty(autoTask.getEntityId())) {// 服务实体
                String em = MetadataDao.getNumberById(autoTask.getEntityId());
                if (WfUtils.isNotEmpty(em)) {
                    target.add(em);
                }
            }
        }
        return target;
    }

    /**
     * flowElement must be a UserTask because it is cast without a check. Each group's enable flag
     * and attribute value are copied under the same key into a new WF group. An empty map is
     * returned when there are no groups.
     */
    public static Map<String, WFExtendAttributeGroup> extendAttributeGroupConverterToWF(FlowElement flowElement) {
        Map<String, WFExtendAttributeGroup> extAttrGroup = new HashMap<>();
        Map<String, ExtendAttributeGroup> extendAttributeGroup = ((UserTask)flowElement).getExtAttrGroup();
        if (extendAttributeGroup != null && !extendAttributeGroup.isEmpty()) {
            Set<Map.Entry<String, ExtendAttributeGroup>> extendAttributeGroupEntrySet = extendAttributeGroup.entrySet();
            for (Map.Entry<String, ExtendAttributeGroup> extendAttributeGroupEntry : extendAttributeGroupEntrySet) {
                WFExtendAttributeGroup wfExtendAttributeGroup = new WFExtendAttributeGroup();
                String key = extendAttributeGroupEntry.getKey();
                ExtendAttributeGroup value = extendAttributeGroupEntry.getValue();
                wfExtendAttributeGroup.setGroupEnable(value.isGroupEnable());
                wfExtendAttributeGroup.setExtAttrValue(value.getExtAttrValue());
                extAttrGroup.put(key, wfExtendAttributeGroup);
            }
        }
        return extAttrGroup;
    }

    /**
     * Does nothing for an empty list or an empty bill name. Otherwise it rewrites the receivers of
     * every message model in place.
     */
    public static void replaceParticipantBillNameForMessageSendModel(List<MessageSendModel> messageSendModels,
                                                                     String newBillName) {
        if (messageSendModels == null || messageSendModels.size() == 0 || StringUtils.isEmpty(newBillName)) {
            return;
        }
        for (MessageSendModel messageSendModel : messageSendModels) {
            BpmnModelUtil.replaceParticipantsBillName(messageSendModel.getReceiver(), newBillName);
        }
    }

    /**
     * Display values of the form "<bill>.<rest>" keep everything from the first dot and get the
     * new bill name in front. "Old Bill.creator" with "New Bill" becomes "New Bill.creator".
     * Values without a dot are left unchanged. Participants are changed in place.
     */
    public static void replaceParticipantsBillName(List<ParticipantModelEntityImpl> participantList,
                                                   String newBillName) {
        if (participantList == null || participantList.size() == 0) {
            return;
        }
        for (ParticipantModelEntityImpl participantModelEntity : participantList) {
            // 替换引用类型的实体名称
            String referencePersonShowValue = participantModelEntity.getReferencePersonShowValue();
            if (StringUtils.isNotEmpty(referencePersonShowValue) && referencePersonShowValue.contains(".")) {
                String newReferencePersonShowValue = newBillName;
                int index = referencePersonShowValue.indexOf(".");
                if (index != -1) {
                    newReferencePersonShowValue += referencePersonShowValue.substring(index);
                }
                participantModelEntity.setReferencePersonShowValue(newReferencePersonShowValue);
            }
            // 替换引用类型的实体名称
            String referenceOrgShowValue = participantModelEntity.getReferenceOrgShowValue();
            if (StringUtils.isNotEmpty(referenceOrgShowValue) && referenceOrgShowValue.contains(".")) {
                String newReferenceOrgShowValue = newBillName;
                int index = referenceOrgShowValue.indexOf(".");
                if (index != -1) {
                    newReferenceOrgShowValue += referenceOrgShowValue.substring(index);
                }
                participantModelEntity.setReferenceOrgShowValue(newReferenceOrgShowValue);
            }
            //替换businessOrgField
            String businessOrgField = participantModelEntity.getBusinessOrgField();
            // The business-org field holds a JSON filter expression and is rewritten by
            // replaceBillNameForFilterDimensions. Anything it cannot handle comes back unchanged.
            participantModelEntity.setBusinessOrgField(replaceBillNameForFilterDimensions(businessOrgField, newBillName));

            // relation类型
            if ("relation".equals(participantModelEntity.getType()) && StringUtils.isNotEmpty(newBillName)) {
                // For "relation" participants the value itself is rewritten with the same prefix
                // rule, but only when a new bill name is given.
                String value = participantModelEntity.getValue();

                if (StringUtils.isNotEmpty(value) && value.contains(".")) {
                    String newValue = newBillName;
                    int index = value.indexOf(".");
                    if (index != -1) {
                        newValue += value.substring(index);
                    }
                    participantModelEntity.setValue(newValue);
                }
            }
        }
    }

    /**
     * Only a JSON expression with selectType 3 and a dotted showName is rewritten, so
     * {"selectType":3,"showName":"Old.org"} gets showName "New.org". The object is then serialized
     * again. Parse errors are logged and the original expression is returned.
     */
    public static String replaceBillNameForFilterDimensions(String expression, String newBillName) {
        if (StringUtils.isEmpty(expression)) {
            return expression;
        }

        try {
            JSONObject expressionJsonObj = JSONObject.parseObject(expression);
            if(expressionJsonObj == null || expressionJsonObj.getIntValue("selectType") != 3){
                return expression;
            }
            String showName = expressionJsonObj.getString("showName");
            if(!StringUtils.isNotEmpty(showName) || !showName.contains(".")){
                return expression;
            }
            String newShowName = newBillName;
            int index = showName.indexOf(".");
            if (index != -1) {
                newShowName += showName.substring(index);
            }
            expressionJsonObj.put("showName", newShowName);

            return expressionJsonObj.toJSONString();
        } catch (Exception e) {
            log.error(e);
            return expression;
        }
    }

    /**
     * Returns a new list without participants of type "plugin". A participant whose condition rule
     * names a plugin loses that rule, and that object is changed in place. Null or empty input is
     * returned as it is.
     */
    public static List<ParticipantModelEntityImpl> removePluginParticipant(
            List<ParticipantModelEntityImpl> participantList) {
        if (participantList == null || participantList.size() == 0) {
            return participantList;
        }
        List<ParticipantModelEntityImpl> newParticipantList = new ArrayList<>(participantList.size());
        for (ParticipantModelEntityImpl participantModelEntity : participantList) {
            if ("plugin".equals(participantModelEntity.getType())) {
                continue;
            }
            ConditionalRuleEntity condrule = participantModelEntity.getCondrule();
            if (condrule != null && StringUtils.isNotEmpty(condrule.getPlugin())) {
                participantModelEntity.setCondrule(null);
            }
            newParticipantList.add(participantModelEntity);
        }
        return newParticipantList;
    }

    /**
     * Clears a rule that names a plugin and replaces each model's receivers with the filtered
     * list. The same model objects are put into the new list after being changed.
     */
    public static List<MessageSendModel> removePluginForMessageSendModel(List<MessageSendModel> messageSendModels) {
        if (messageSendModels == null || messageSendModels.size() == 0) {
            return messageSendModels;
        }
        List<MessageSendModel> newMessageSendModels = new ArrayList<>(messageSendModels.size());
        for (MessageSendModel messageSendModel : messageSendModels) {
            ConditionalRuleEntity rule = messageSendModel.getRule();
            if (rule != null && StringUtils.isNotEmpty(rule.getPlugin())) {
                messageSendModel.setRule(null);
            }
            messageSendModel.setReceiver(removePluginParticipant(messageSendModel.getReceiver()));
            newMessageSendModels.add(messageSendModel);
        }
        return newMessageSendModels;
    }

    /**
     * Keeps only listeners whose implementation type is "operation". Null or empty input is
     * returned as it is.
     */
    public static final List<ActivitiListener> removePluginForActivitiListener(
            List<ActivitiListener> activitiListeners) {
        if (activitiListeners == null || activitiListeners.size() == 0) {
            return activitiListeners;
        }
        List<ActivitiListener> newActivitiListeners = new ArrayList<>(activitiListeners.size());
        for (ActivitiListener activitiListener : activitiListeners) {
            String type = activitiListener.getImplementationType();
            if ("operation".equals(type)) {
                newActivitiListeners.add(activitiListener);
            }
        }
        return newActivitiListeners;
    }

    /**
     * Points every process and its elements at a new bill entity. The first pass renames the
     * submit node after each start event and rebinds entity fields. The second pass then refreshes
     * reject option names from the current node names, so it must follow the first to pick up the
     * renamed submit node. Any exception is logged, and the changes made so far remain.
     */
    public static void replaceBillInfo(BpmnModel modelNew, String entrabillNumber, String entrabillId, String entrabillName) {
        try {
            //非空校验
            if (modelNew == null || modelNew.getProcesses() == null || modelNew.getProcesses().isEmpty()) {
                return;
            }

            //替换单据信息
            List<kd.bos.workflow.bpmn.model.Process> processes = modelNew.getProcesses();
            if (processes == null || processes.isEmpty()) {
                return;
            }
            for (kd.bos.workflow.bpmn.model.Process process : processes) {
                process.setEntraBill(entrabillNumber);
                process.setEntraBillId(entrabillId);
                process.setEntraBillName(entrabillName);

                if(process instanceof IEntitySupport){
                    ((IEntitySupport)process).replaceBillName();
                }

                Collection<FlowElement> flowElements = process.getFlowElements();
                if (flowElements == null || flowElements.isEmpty()) {
                    continue;
                }

                //1.构建信息
                for (FlowElement flowElement : flowElements) {
                    if (flowElement instanceof StartEvent) {
                        // The submit node is the target of the first outgoing flow that leads to a
                        // user task. Its name is built from a localized format with the bill name
                        // filled in.
                        UserTask submitNode = findSubmitNode((StartEvent) flowElement);
                        if (submitNode != null) {
                            submitNode.setName(String.format(ResManager.loadKDString("%s提交", "BpmnModelUtil_9", "bos-wf-engine", new Object[0]), entrabillName));
                        }
                    }
                    if (flowElement instanceof IEntitySupport) {
                        IEntitySupport entitySupport = (IEntitySupport) flowElement;
                        entitySupport.setEntityName(entrabillName);
                        entitySupport.setEntityNumber(entrabillNumber);
                        entitySupport.setEntityId(entrabillId);
                        entitySupport.replaceBillName();
                    } else if (flowElement instanceof AutoTask) {
                        AutoTask autoTask = (AutoTask) flowElement;
                        autoTask.setEntityName(entrabillName);
                        autoTask.setEntityId(entrabillId);
                        autoTask.replaceBillName();
                    }
                }

                //2.驳回处理
                for (FlowElement flowElement : flowElements) {
                    if (!(flowElement instanceof UserTask)) {
                        continue;
                    }
                    UserTask userTask = (UserTask) flowElement;
                    List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
                    if (decisionOptions == null || decisionOptions.size() == 0) {
                        continue;
                    }
                    for (DecisionOption decisionOption : decisionOptions) {
                        if (!"reject".equals(decisionOption.getAuditType())) {
                            continue;
                        }
                        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                        if (rejectOptions == null || rejectOptions.size() == 0) {
                            continue;
                        }
                        // Reject options refer to nodes by item id. Ids that no longer resolve to
                        // a node keep their old name.
                        for (SelectNodesModel rejectOption : rejectOptions) {
                            if (StringUtils.isNotEmpty(rejectOption.getItemId())) {
                                FlowElement rejectNode = process.getFlowElement(rejectOption.getItemId());
                                if (rejectNode != null) {
                                    rejectOption.setName(rejectNode.getName());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("替换单据信息失败", e);
        }
    }

    /**
     * Strips plugin and script settings from processes and elements that support it. For each user
     * task with a bill setting, the form keys are pointed at the new entity and page configs and
     * save operations are cleared. Audit tasks lose their advanced scheme lists. Exceptions are
     * logged. Only entityNumber is read among the entity parameters.
     */
    public static void replaceOtherNodeInfo(BpmnModel modelNew, String entityId, String entityNumber, String entityName) {
        //非空校验
        if (modelNew == null) {
            return;
        }

        try {
            List<kd.bos.workflow.bpmn.model.Process> processes = modelNew.getProcesses();
            if (processes == null || processes.size() <= 0) {
                return;
            }
            for (kd.bos.workflow.bpmn.model.Process process : processes) {
                if (process == null) {
                    continue;
                }
                if (process instanceof IPluginSupport) {
                    ((IPluginSupport) process).cleanPluginAndScriptInfo();
                }
                Collection<FlowElement> flowElements = process.getFlowElements();
                if (flowElements == null || flowElements.size() == 0) {
                    continue;
                }
                for (FlowElement flowElement : flowElements) {
                    if (flowElement instanceof UserTask) {
                        UserTask userTask = (UserTask) flowElement;
                        BillSetting billSetting = userTask.getBillSetting();
                        if (billSetting == null) {
                            // The continue also skips the plugin cleanup and the audit-scheme
                            // reset below for a user task that has no bill setting.
                            continue;
                        }

                        billSetting.setFormKey(entityNumber);
                        // The mobile form key is the entity number plus "_mob", so "abc_bill"
                        // gives "abc_bill_mob".
                        billSetting.setMobilFormKey(entityNumber + "_mob");

                        billSetting.setPageAttrConfig(null);
                        billSetting.setPageAttrConfigModel(null);
                        billSetting.setMobilePageAttrConfig(null);
                        billSetting.setMobilePageAttrConfigModel(null);
                        billSetting.setOperationWhenSave("");

                        String operationWhenSubmit = billSetting.getOperationWhenSubmit();
                        // Submit and reject operations are cleared only when ExternalInterfaceUtil
                        // accepts them as valid values; other texts are kept.
                        if (StringUtils.isNotEmpty(operationWhenSubmit) && ExternalInterfaceUtil.isValidValue(operationWhenSubmit)) {
                            billSetting.setOperationWhenSubmit("");
                        }

                        String operationWhenReject = billSetting.getOperationWhenReject();
                        if (StringUtils.isNotEmpty(operationWhenReject) && ExternalInterfaceUtil.isValidValue(operationWhenReject)) {
                            billSetting.setOperationWhenReject("");
                        }
                    }
                    if (flowElement instanceof IPluginSupport) {
                        ((IPluginSupport) flowElement).cleanPluginAndScriptInfo();
                    }
                    if (flowElement instanceof AuditTask) {
                        AdvAppSchemeModel advAppSchemeModel = ((AuditTask) flowElement).getAdvAppSchemeModel();
                        if (advAppSchemeModel != null) {
                            advAppSchemeModel.setAdvAppSchemes(null);
                            advAppSchemeModel.setScAnalSchemes(null);
                        }

                    }
                }
            }
        } catch (Exception e) {
            log.error("替换节点信息失败", e);
        }
    }

    /**
     * Returns the target of the first outgoing flow that leads to a UserTask, or null when the
     * start event is null, has no outgoing flows or leads to no user task.
     */
    private static UserTask findSubmitNode(StartEvent startEvent) {
        //非空校验
        if (startEvent == null) {
            return null;
        }

        List<SequenceFlow> outgoingFlows = startEvent.getOutgoingFlows();
        if (outgoingFlows == null || outgoingFlows.size() == 0) {
            return null;
        }

        for (SequenceFlow outgoingFlow : outgoingFlows) {
            if (outgoingFlow != null && outgoingFlow.getTargetFlowElement() instanceof UserTask) {
                return (UserTask) outgoingFlow.getTargetFlowElement();
            }
        }

        return null;
    }

    /**
     * Id of the current ISV as reported by ISVServiceHelper, or an empty string when no ISV info
     * is available.
     */
    public static String getCurrentIsv(){
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if(isvInfo == null){
            return "";
        }
        return isvInfo.getId();
    }

}
