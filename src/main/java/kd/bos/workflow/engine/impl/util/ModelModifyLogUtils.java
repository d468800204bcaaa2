/*
 * Turns manual edits of a workflow model into parameter maps for the modification log, and lists
 * the property paths a BPMN patch touches. getParamsByPatch resolves the edited element and its
 * type, takes the property key from the dotted path, fills names and groups from domain-model
 * property metadata, and classifies the change as add, delete or replace. getElementType searches
 * the process's domain model, then extended models, then the configured parent stencil type. The
 * patch-path methods use that lookup to decide which object-valued keys are groups to expand, and
 * mergeBizGroupParams folds per-property maps into one entry per business group.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.property.semantic.Semanticizer;
import kd.bos.workflow.bpmn.model.property.semantic.SemanticizerFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelPropertyModifyInfo;

/**
 * Description: 工作流手动修改模型日志内容工具类
 */
public class ModelModifyLogUtils {

    private ModelModifyLogUtils() {
    }

    private static Log log = LogFactory.getLog(ModelModifyLogUtils.class);

    /**
     * 补丁验证_元素ID
     */
    public static final String RESOURCE_ID = "resourceId";

    /**
     * 补丁验证_元素参数变更路径
     */
    public static final String PATH = "path";

    /**
     * 补丁验证_元素参数标识
     */
    public static final String PROPERTIES = "properties";

    /**
     * 补丁验证_元素集合标识
     */
    public static final String CHILD_SHAPES = "childShapes";

    /**
     * 补丁验证_图形类型标识
     */
    public static final String DIAGRAM = "Diagram";

    /**
     * 补丁验证_变更行为标识
     */
    public static final String ACTION = "_action_";

    /**
     * 补丁验证_变更行为移除
     */
    public static final String REMOVE = "remove";

    /**
     * 补丁验证_变更行为新增
     */
    public static final String ADD = "add";

    /**
     * 补丁验证_变更行为替换
     */
    public static final String REPLACE = "replace";

    /**
     * 补丁验证_变更行为删除
     */
    public static final String DELETE = "delete";

    /**
     * 流程元素ID
     */
    public static final String FLOW_ELEMENT_ID = "flowElementId";

    /**
     * 流程元素名称
     */
    public static final String FLOW_ELEMENT_NAME = "flowElementName";

    /**
     * 元素类型
     */
    public static final String ELEMENT_TYPE = "elementType";

    /**
     * 元素类型名称
     */
    public static final String ELEMENT_TYPE_NAME = "elementTypeName";

    /**
     * 操作参数项
     */
    public static final String PROPERTY = "property";

    /**
     * 操作参数项名称
     */
    public static final String PROPERTY_NAME = "propertyName";

    /**
     * 参数分组
     */
    public static final String GROUP = "group";

    /**
     * 参数分组名称
     */
    public static final String GROUP_NAME = "groupName";

    /**
     * 操作参数老值
     */
    public static final String OLD_VALUE = "oldValue";

    /**
     * 操作参数新值
     */
    public static final String NEW_VALUE = "newValue";
    /**
     * 修订记录
     */
    public static final String REVISION = "revision";
    /**
     * 操作类型
     */
    public static final String OPERATION = "operation";

    /**
     * 审批单据属性分组
     */
    public static final String BIZGROUP = "bizGroup";

    /**
     * 审批单据属性分组名称
     */
    public static final String BIZGROUP_NAME = "bizGroupName";

    /**
     * 动态属性key
     */
    public static final String DYNAMIC_CONFIG_SCHEME = "dynconfscheme";

    /**
     * 批量设置
     */
    public static final String PROCESS_BATCH_SETTING = "batchSetting";

    /**
     * 表达式
     */
    public static final String EXPRESSION = "expression";


    /**
     * Flow element id that stands for the process itself rather than a node; getParamsByPatch and
     * getAllGroups map it to the DIAGRAM element type instead of looking it up among the process's
     * flow elements.
     */
    public static final String NODE_1 = "node_1";


    /**
     * 处理流程变量信息
     *
     * @param flowElementId
     * @param oldVal
     * @param newVal
     * @param path
     * @param entity
     * @param bpmnModel
     * @param manager
     * @return
     */
    @Deprecated
    public static Map<String, Object> getParamsByPatch(String flowElementId, String oldVal, String newVal, String path, IModelModifyLog entity, BpmnModel bpmnModel, ModelModifyLogEntityManager manager) {
        // Bundles the arguments into a ModelPropertyModifyInfo and delegates; the entity argument
        // is not read.
        ModelPropertyModifyInfo info = new ModelPropertyModifyInfo(bpmnModel, flowElementId, path, oldVal, newVal);
        return getParamsByPatch(info, manager);
    }


    /**
     * 处理流程变量信息
     *
     * @param info
     * @param manager
     * @return
     */
    public static Map<String, Object> getParamsByPatch(ModelPropertyModifyInfo info, ModelModifyLogEntityManager manager) {
        // 封装参数信息
        Map<String, Object> params = new HashMap<>(15);
        BpmnModel bpmnModel = info.getBpmnModel();
        String flowElementId = info.getFlowElementId();
        String path = info.getPath();
        String oldVal = info.getOldVal();
        String newVal = info.getNewVal();
        Process process = bpmnModel.getMainProcess();
        String flowElementName = null;
        String elementType = null;
        // node_1 gets the localized process label as its name and DIAGRAM as its type; any other
        // id must exist in the main process, because its type and name are read straight from the
        // element returned.
        if (NODE_1.equals(flowElementId)) {
            flowElementName = ResManager.loadKDString("流程", "ModelModifyLogUtils_0", "bos-wf-engine");
            elementType = DIAGRAM;
        } else {
            FlowElement element = process.getFlowElement(flowElementId);
            elementType = element.getType();
            flowElementName = element.getName();
        }
        params.put(FLOW_ELEMENT_ID, flowElementId);
        params.put(FLOW_ELEMENT_NAME, flowElementName);

        // 处理参数项key：path有三段及以上时取第三段，否则取第二段
        String[] props = path.split("\\.");
        String prop = null;
        // Example: "properties.timeout" has two segments and yields "timeout"; "properties.g.sub"
        // yields "sub"; a path without a dot yields no key, and prop stays null.
        if (props.length > 2) {
            prop = props[2];
        } else if (props.length > 1) {
            prop = props[1];
        }

        // 获取参数项详细信息
        getPropsInfo(prop, params, elementType, process, info.getLang());
        // 参数修改路径
        params.put(PATH, path);

        // 操作类型:新增、删除、覆盖
        String operation = null;
        // A value counts as empty when WfUtils.isEmpty says so or it is the literal "[]", so
        // clearing a list is logged as delete and filling one as add; when both sides are empty,
        // or both are filled, the change is logged as replace.
        if (isEmptyForBatch(oldVal) && !isEmptyForBatch(newVal)) {
            operation = ADD;
        } else if (isEmptyForBatch(newVal) && !isEmptyForBatch(oldVal)) {
            operation = DELETE;
        } else {
            operation = REPLACE;
        }

        params.put(OPERATION, operation);
        params.put(OLD_VALUE, oldVal);
        params.put(NEW_VALUE, newVal);
        return params;
    }

    /**
     * Treats an empty JSON array literal like an empty value, so list-valued properties that go
     * from [] to content, or back, are classed as add or delete.
     */
    private static boolean isEmptyForBatch(String value) {
        return WfUtils.isEmpty(value) || "[]".equals(value);
    }

    /**
     * 获取属性信息
     *
     * @param prop 参数项值
     * @param result 入参/返回值
     * @param type 参数类型
     * @param process 流程模型
     * @param lang 语言
     */
    private static void getPropsInfo(String prop, Map<String, Object> result, String type, Process process, String lang) {
        // 获取流程ModelType
        String modelType = GraphCodecUtils.getModelTypeByProcessType(process.getProcessType());
        DomainModelType domainModelType = null;
        // A non-empty language selects the two-argument domain lookup with that language;
        // otherwise the one-argument lookup is used.
        if(WfUtils.isNotEmpty(lang)){
            domainModelType = GraphCodecUtils.getDomainType(modelType,lang);
        }else {
            domainModelType = GraphCodecUtils.getDomainType(modelType);
        }
        ElementType elementType = getElementType(modelType, domainModelType, type);
        List<Property> properties = null;
        // When no element type is found, only a debug line is written, and the map gets none of
        // the property, name, group or element type keys, so callers must tolerate their absence.
        if (elementType != null) {
            properties = elementType.getProperties();

            // 操作参数项
            result.put(PROPERTY, prop);
            // 操作参数项名称
            for (Property property : properties) {
                // The first property whose name equals the key wins; a null key or no match leaves
                // the name and group keys unset, while PROPERTY and the element type keys are
                // still written.
                if (prop != null && prop.equals(property.getPropertyName())) {
                    putPropInfo(result, property);
                    break;
                }
            }
            // 流程节点类型
            result.put(ELEMENT_TYPE, type);
            result.put(ELEMENT_TYPE_NAME, elementType.getName());
        } else {
            log.debug(String.format("ElementType is null! %s ", type));
        }
    }

    /**
     * 获取相应参数项的修改信息记录
     *
     * @param result
     * @param property
     */
    private static void putPropInfo(Map<String, Object> result, Property property) {
        ILocaleString propName = property.getName();
        // 操作参数项名称
        result.put(PROPERTY_NAME, propName);
        // 获取参数项属性
        String bizGourp = null;
        String bizGourpName = null;
        Map<String, Object> editor = property.getEditor();
        // When an editor map exists, both business-group keys are always written, and the name is
        // wrapped in a LocaleString even when the editor holds none.
        if (editor != null) {
            bizGourp = editor.get(BIZGROUP) == null ? null : (String) editor.get(BIZGROUP);
            result.put(BIZGROUP, bizGourp);
            bizGourpName = editor.get(BIZGROUP_NAME) == null ? null : (String) editor.get(BIZGROUP_NAME);
            result.put(BIZGROUP_NAME, new LocaleString(bizGourpName));
        }

        // 参数分组
        String groupId = property.getGroupId();
        ILocaleString groupName = property.getGroup();
        // The group id falls back to the business group, then to the property's own name, so every
        // matched property gets a GROUP key; e.g. no groupId and bizGroup "g1" gives "g1", and
        // with neither it gives the property name.
        if (WfUtils.isNotEmpty(groupId)) {
            result.put(GROUP, groupId);
        } else {
            result.put(GROUP, WfUtils.isNotEmpty(bizGourp) ? bizGourp : property.getPropertyName());
        }
        // The group name falls back the same way, but the business-group name goes in here as a
        // plain String, while BIZGROUP_NAME holds a LocaleString, so readers of GROUP_NAME must
        // handle both types.
        if (WfUtils.isNotEmpty(groupName)) {
            result.put(GROUP_NAME, groupName);
        } else {
            result.put(GROUP_NAME, WfUtils.isNotEmpty(bizGourpName) ? bizGourpName : propName);
        }
    }

    /**
     * 获取流程节点类型信息
     *
     * @param modelType 模型类型
     * @param domainModelType 元素模型域
     * @param type 元素类型
     * @return ElementType
     */
    private static ElementType getElementType(String modelType, DomainModelType domainModelType, String type) {
        // An empty type ends the search; this is also how the recursion below stops once the
        // inheritance chain has no further parent.
        if (WfUtils.isEmpty(modelType) || WfUtils.isEmpty(type)) {
            return null;
        }
        if (domainModelType == null) {
            log.debug(String.format("DomainType %s not exists ", modelType));
            return null;
        }
        // 根据元素id获取类型名称
        ElementType elementType = domainModelType.getElementType(type);
        if (elementType != null) {
            return elementType;
        }
        // Only stencil types registered as extended are searched in the extra models; their ids
        // come as one semicolon-separated string, so "a;b" is searched in order a then b, and the
        // first match is returned.
        if (ModelConfigUtil.getAllExtendedStencilTypes().contains(type)) {
            String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
            if (null != extModel) {
                // 扩展模型
                String[] modelIds = extModel.split(";");
                for (String modelId : modelIds) {
                    DomainModelType domainModel = GraphCodecUtils.getDomainType(modelId);
                    elementType = domainModel.getElementType(type);
                    if (elementType != null) {
                        return elementType;
                    }
                }
            }
        }

        // 根据配置继承关系寻找父类元素
        String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(type);
        // Falls back to the configured parent stencil type and searches again from the original
        // domain model, so a custom node takes the property metadata of the type it extends.
        return getElementType(modelType, domainModelType, parentType);
    }

    /**
     * 特殊参数处理
     *
     * @param path 参数路径
     * @param elementType 元素类型
     * @param propVal 参数值
     * @return
     */
    public static String handleSpecial(String path, String elementType, String propVal) {
        // 处理参数为空情况
        if (propVal == null || "".equals(propVal) || "null".equals(propVal) || "[]".equals(propVal)) {
            // The text "null" and the empty array literal count as no value, so the log shows
            // nothing rather than those literals; mergeBizGroupParams relies on this before
            // joining values.
            return null;
        }
        // 处理单选框 options
        if ("true".equals(propVal)) {
            // Boolean switches are shown as localized on and off labels instead of true and false.
            return ResManager.loadKDString("开", "ModelModifyLogUtils_1", "bos-wf-engine");
        }
        if ("false".equals(propVal)) {
            // 关闭
            return ResManager.loadKDString("关", "ModelModifyLogUtils_2", "bos-wf-engine");
        }
        // Any other value goes through the semanticizer chosen by the property path, which also
        // receives the element type; paths without a semanticizer keep the raw value.
        Semanticizer semanticizer = SemanticizerFactory.createSemanticizer(path);
        if (semanticizer != null) {
            return semanticizer.convert(propVal, elementType);
        }
        return propVal;
    }


    /* 用于编辑节点信息的接口返回值 begin*/
    /**
     * 获取元素key
     *
     * @param bpmnPatch
     * @param bpmnModel
     * @return
     */
    public static List<Map<String, String>> getElementPathsByBpmnPatch(JsonNode bpmnPatch, BpmnModel bpmnModel) {
        List<Map<String, String>> result = new ArrayList<>();
        JsonNode childShapes = bpmnPatch.get(CHILD_SHAPES);
        // A patch without a childShapes array yields an empty, mutable list.
        if (childShapes != null && childShapes.isArray()) {
            Iterator<JsonNode> childShapesIt = childShapes.iterator();
            while (childShapesIt.hasNext()) {
                // 具体元素内部逻辑判断
                JsonNode childShapeNode = childShapesIt.next();
                String resourceId = childShapeNode.get(RESOURCE_ID).asText();
                JsonNode actionNode = childShapeNode.get(ACTION);
                // The mere presence of an _action_ field marks the shape as removed, whatever its
                // value, and its properties are then ignored; a shape with neither adds nothing.
                if (actionNode != null) {
                    // 节点的删除操作
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put(RESOURCE_ID, resourceId);
                    resultMap.put(ACTION, REMOVE);
                    result.add(resultMap);
                } else {
                    JsonNode propertiesNode = childShapeNode.get(PROPERTIES);
                    if (propertiesNode == null) {
                        continue;
                    }
                    Iterator<Entry<String, JsonNode>> propertiesIt = propertiesNode.fields();
                    while (propertiesIt.hasNext()) {
                        Entry<String, JsonNode> propertyEntry = propertiesIt.next();
                        String propertyKey = propertyEntry.getKey();
                        JsonNode propertyNode = propertyEntry.getValue();
                        // The group ids are recomputed for each property entry. A key whose value
                        // is an object and which is one of the element's group ids is expanded one
                        // level: {"g":{"a":1,"b":2}} gives "properties.g.a" and "properties.g.b",
                        // while any other key gives just "properties.key".
                        List<String> groups = getAllGroups(bpmnModel, resourceId);
                        if (propertyNode.isObject() && groups.contains(propertyKey)) {
                            Iterator<String> it = propertyNode.fieldNames();
                            while (it.hasNext()) {
                                String subPropertyKey = it.next();
                                StringBuilder path = new StringBuilder();
                                path.append(PROPERTIES).append(".").append(propertyKey).append(".").append(subPropertyKey);
                                Map<String, String> resultMap = new HashMap<>();
                                resultMap.put(RESOURCE_ID, resourceId);
                                resultMap.put(PATH, path.toString());
                                result.add(resultMap);
                            }
                        } else {
                            StringBuilder path = new StringBuilder();
                            path.append(PROPERTIES).append(".").append(propertyKey);
                            Map<String, String> resultMap = new HashMap<>();
                            resultMap.put(RESOURCE_ID, resourceId);
                            resultMap.put(PATH, path.toString());
                            result.add(resultMap);
                        }
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * 流程信息路径
     *
     * @param bpmnPatch
     * @param bpmnModel
     * @return
     */
    public static List<String> getProcessPathsByBpmnPatch(JsonNode bpmnPatch, BpmnModel bpmnModel) {
        List<String> result = new ArrayList<>();
        // 变更流程数据处理
        JsonNode propertiesNode = bpmnPatch.get(PROPERTIES);
        if (propertiesNode == null) {
            // Without a properties node an immutable empty list is returned, unlike the mutable
            // list built otherwise.
            return Collections.emptyList();
        } else {
            Iterator<Entry<String, JsonNode>> propertiesIt = propertiesNode.fields();
            while (propertiesIt.hasNext()) {
                Entry<String, JsonNode> propertyEntry = propertiesIt.next();
                String propertyKey = propertyEntry.getKey();
                JsonNode propertyNode = propertyEntry.getValue();
                // Process-level properties are matched against the groups of the process itself,
                // addressed by node_1.
                List<String> groups = getAllGroups(bpmnModel, NODE_1);
                if (propertyNode.isObject() && groups.contains(propertyKey)) {
                    Iterator<String> it = propertyNode.fieldNames();
                    while (it.hasNext()) {
                        String subPropertyKey = it.next();
                        StringBuilder path = new StringBuilder();
                        path.append(PROPERTIES).append(".").append(propertyKey).append(".").append(subPropertyKey);
                        result.add(path.toString());
                    }
                } else {
                    StringBuilder path = new StringBuilder();
                    path.append(PROPERTIES).append(".").append(propertyKey);
                    result.add(path.toString());
                }
            }
            return result;
        }
    }

    /**
     * 元素所有页签
     *
     * @param bpmnModel
     * @param resourceId
     * @return
     */
    private static List<String> getAllGroups(BpmnModel bpmnModel, String resourceId) {
        List<String> groups = new ArrayList<>();
        Process process = bpmnModel.getMainProcess();
        FlowElement element = process.getFlowElement(resourceId);
        String type = null;
        // An id found in the process uses its element's type and node_1 maps to DIAGRAM; any other
        // id leaves the type null, so getElementType returns null and the result is empty.
        if (element != null) {
            type = element.getType();
        } else if (resourceId.equals(NODE_1)) {
            type = DIAGRAM;
        }
        String modelType = GraphCodecUtils.getModelTypeByProcessType(process.getProcessType());
        // Uses the one-argument domain lookup with no language; only group ids are read from it.
        DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType);
        ElementType elementType = getElementType(modelType, domainModelType, type);
        List<Property> properties = null;
        if (elementType != null) {
            properties = elementType.getProperties();
        }
        if (WfUtils.isEmptyForCollection(properties)) {
            return Collections.emptyList();
        }
        // Only non-empty group ids are kept, one per property, so the list can hold duplicates;
        // the callers shown here only test membership with contains.
        for (Property property : properties) {
            String groupId = property.getGroupId();
            if (WfUtils.isNotEmpty(groupId)) {
                groups.add(groupId);
            }
        }
        return groups;
    }
    /* 用于编辑节点信息的接口返回值 end*/


    /**
     * 用于流程属性信息返回值，获取流程表达式
     *
     * @param ruleNode
     * @return
     */
    public static String getRuleExpression(JsonNode ruleNode) {
        String ruleExpression = null;

        // Returns null when the node or its expression field is absent; otherwise the field's
        // asText value.
        if (ruleNode != null && ruleNode.get(EXPRESSION) != null) {
            ruleExpression = ruleNode.get(EXPRESSION).asText();
        }
        return ruleExpression;
    }


    public static boolean isJsonStr(String str) {
        Object obj = null;
        try {
            // Any parse failure yields false, and valid JSON that is a scalar, such as a number or
            // a quoted string, also yields false; only objects and arrays count.
            obj = JSON.parse(str);
        } catch (Exception e) {
            return false;
        }
        return obj instanceof JSONObject || obj instanceof JSONArray;
    }


    /**
     * Each key of bizGroups is one business group; its set of per-property maps is folded into one
     * map whose old and new values list every property as name：value lines. The first map met in
     * the set's iteration order is reused and changed in place, keeping its other keys such as
     * path and property. Empty input gives an immutable empty list.
     */
    public static List<Map<String, Object>> mergeBizGroupParams(Map<String, Set<Map<String, Object>>> bizGroups) {
        if (WfUtils.isEmptyForMap(bizGroups)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (Entry<String, Set<Map<String, Object>>> entry : bizGroups.entrySet()) {
            Set<Map<String, Object>> groupSet = entry.getValue();
            String bizGroup = null;
            ILocaleString bizGroupName = null;
            StringBuilder oldValueBuilder = new StringBuilder();
            StringBuilder newValueBuilder = new StringBuilder();
            Map<String, Object> mergedMap = null;
            int index = 0;
            for (Map<String, Object> param : groupSet) {
                Object propertyNameObj = param.get(PROPERTY_NAME);
                ILocaleString propertyName = propertyNameObj != null ? (ILocaleString) propertyNameObj : null;
                Object oldValueObj = param.get(OLD_VALUE);
                String oldValue = oldValueObj != null ? (String) oldValueObj : null;
                Object newValueObj = param.get(NEW_VALUE);
                String newValue = newValueObj != null ? (String) newValueObj : null;
                Object pathObj = param.get(PATH);
                String path = pathObj != null ? (String) pathObj : null;
                Object elementTypeObj = param.get(ELEMENT_TYPE);
                String elementType = elementTypeObj != null ? (String) elementTypeObj : null;
                // Both values pass through handleSpecial first, so null, "null" and "[]" become
                // null and booleans become on and off labels; StringBuilder then writes a null
                // value or property name as the text "null", and a name through its toString.
                oldValue = ModelModifyLogUtils.handleSpecial(path, elementType, oldValue);
                newValue = ModelModifyLogUtils.handleSpecial(path, elementType, newValue);
                // Example: params A (old "true", new "false") and B (old null, new "x") give old
                // "A：<on>\nB：null\n" and new "A：<off>\nB：x\n", in set iteration order.
                oldValueBuilder.append(propertyName).append("：").append(oldValue).append("\n");
                newValueBuilder.append(propertyName).append("：").append(newValue).append("\n");
                if (index == 0) {
                    mergedMap = param;
                    bizGroup = (String) param.get(BIZGROUP);
                    bizGroupName = (ILocaleString) param.get(BIZGROUP_NAME);
                }
                index++;
            }
            if (mergedMap != null) {
                mergedMap.put(OLD_VALUE, oldValueBuilder.toString());
                mergedMap.put(NEW_VALUE, newValueBuilder.toString());
                //统一使用replace便于前端国际化转移
                mergedMap.put(OPERATION, REPLACE);
            }
            // An empty set leaves mergedMap null, and that null is still added to the result list.
            result.add(mergedMap);
        }
        return result;
    }


}
