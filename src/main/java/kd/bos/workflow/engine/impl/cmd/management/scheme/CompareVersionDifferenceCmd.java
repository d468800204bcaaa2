/*
 * Compares an original and a new BPMN model JSON and builds one ModelModifyLogEntity per changed
 * property through the context's ModelModifyLogEntityManager. execute computes a BPMN patch from
 * original to new, and getEntities splits it into element paths and process-level paths. Each path
 * becomes a parameter map: element paths go through getElementParams, and extension-attribute
 * groups are expanded per attribute by getExpendParamByVal; process paths go through
 * getProcessParams. Maps carrying a "bizGroup" are held back and merged into one entity per
 * element and group; the rest become one entity each. Paths listed in ignoredProps are dropped,
 * and a revision number is stamped on params only when the owning entity is a
 * DynamicConfigSchemeEntity.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelPropertyModifyInfo;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class CompareVersionDifferenceCmd implements Command<List<ModelModifyLogEntity>>,Serializable{

    private static final long serialVersionUID = -5585516877563715506L;
    private static final String GROUPENABLE = "groupEnable";
    private static final String EXTATTRVALUE = "extAttrValue";
    private static final String ATTRIBUTES = "attributes";
    private static final String ATTRIBUTENUMBER = "attributeNumber";
    private static final String ATTRIBUTENAME = "attributeName";
    /**
     * Optional language code; it stays null when the four-argument constructor is used and is
     * passed to every ModelPropertyModifyInfo.
     */
    private String lang;
    private String modelJson;
    private String origModelJson;
    /**
     * Owner of the log: it supplies the resource id and is passed to generateEntity for every
     * entity built.
     */
    private IModelModifyLog entity;
    /**
     * Must be non-null whenever a non-empty path is checked, because isPathsIgnored calls contains
     * on it.
     */
    private Set<String> ignoredProps;

    public CompareVersionDifferenceCmd(String modelJson, String origModelJson, IModelModifyLog entity,Set<String> ignoredProps) {
        this.modelJson = modelJson;
        this.origModelJson = origModelJson;
        this.entity = entity;
        this.ignoredProps = ignoredProps;
    }
    
    public CompareVersionDifferenceCmd(String modelJson, String origModelJson, IModelModifyLog entity,Set<String> ignoredProps,String lang) {
        this(modelJson,origModelJson,entity,ignoredProps);
        this.lang = lang;
    }

    @Override
    public List<ModelModifyLogEntity> execute(CommandContext commandContext) {

        // The patch must be computed before getEntities, which derives every changed path from it.
        JsonNode patchJson = this.getBpmnPatch();

        return this.getEntities(patchJson, commandContext);
    }

    /**
     * 比较json diff
     */
    private JsonNode getBpmnPatch() {

        // The original JSON is passed first, so the patch describes how to turn the original into
        // the new model.
        JsonPatch patch = BpmnDiffUtil.getJsonDiffPatch(this.origModelJson, this.modelJson);
        return BpmnDiffUtil.getBpmnPatch(patch);
    }

    private List<ModelModifyLogEntity> getEntities(JsonNode bpmnPatch, CommandContext commandContext) {

        // The model is built from the new JSON, so element lookups later (including getFlowElement
        // in getExpendParamByVal) resolve against the new version.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(this.modelJson);
        ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();

        List<Map<String, String>> elementPaths = ModelModifyLogUtils.getElementPathsByBpmnPatch(bpmnPatch, bpmnModel);
        List<String> processPaths = ModelModifyLogUtils.getProcessPathsByBpmnPatch(bpmnPatch, bpmnModel);

        List<ModelModifyLogEntity> result = new ArrayList<>();
        Integer revision = null;
        // For any other entity type revision stays null, and no "revision" key is added to the
        // params.
        if (entity instanceof DynamicConfigSchemeEntity) {
            revision = manager.generateLatestVersion(((DynamicConfigSchemeEntity)entity).getId());
        }
        // Element changes are appended before process-level changes, so result lists them in that
        // order.
        this.putElementModifyEntities(result, elementPaths, bpmnModel, manager, revision,commandContext);
        this.putProcessModifyEntities(result, processPaths, bpmnModel, manager, revision);

        return result;
    }

    private void putElementModifyEntities(List<ModelModifyLogEntity> result, List<Map<String, String>> elementPaths,
        BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision,CommandContext commandContext) {

        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        // Params are fully built, including extension expansions, before any entity is generated.
        List<Map<String, Object>> params = this.getElementParams(elementPaths, bpmnModel, manager, revision, commandContext);

        ResourceEntity resource = this.getResourceEntity();
        
        // 存放合并所需数据 : key="elementId:bizGroup" ,value=elementModifyLog param
        Map<String, Set<Map<String, Object>>> bizGroups = new HashMap<>();
        
        for (Map<String, Object> param : params) {
            // Params that carry a bizGroup are only collected here and become entities later in
            // putMeragedEntity.
            if (this.recordBizGroup(param, bizGroups)) {
                continue;
            }
            ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, this.entity, process, param);
            // An unmerged entity with neither new content nor an old value records nothing, so it
            // is dropped.
            if (WfUtils.isNotEmpty(modelModifyLogEntity.getContent()) || WfUtils.isNotEmpty(modelModifyLogEntity.getOldval())) {
                result.add(modelModifyLogEntity);
            }
        }
        
        // Merged entities are appended after the individual ones, without the content/old-value
        // check.
        this.putMeragedEntity(bizGroups,resource,process,result,manager);
    }

    private List<Map<String, Object>> getElementParams(List<Map<String, String>> elementPaths, BpmnModel bpmnModel,
        ModelModifyLogEntityManager manager, Integer revision,CommandContext commandContext) {

        // Both documents are parsed once per call and reused for every property lookup in the loop
        // below.
        JSONObject origModel = JSON.parseObject(this.origModelJson);
        JSONObject model = JSON.parseObject(this.modelJson);
        ModelPropertyModifyInfo info = null;
        List<Map<String, Object>> params = new ArrayList<>(16);
        // A newly added element can appear under several patch paths; this set makes only its
        // first path produce an "added" entry, and later paths for it are skipped.
        Set<String> addElements = new HashSet<>();
        for (Map<String, String> map : elementPaths) {
            String path = map.get("path");
            if (this.isPathsIgnored(path)) {
                continue;
            }
            String resourceId = map.get("resourceId");
            // 获取元素对应的节点
            JSONObject origJsonObject = BpmnModelUtil.getNodeJSON(this.origModelJson, resourceId);
            JSONObject modelJsonObject = BpmnModelUtil.getNodeJSON(this.modelJson, resourceId);
            // 处理节点删除场景
            String action = map.get("_action_");
            // Any non-empty action marks a deleted node: the whole original node JSON becomes
            // oldValue, no newValue is set, and the id is wrapped in a localized deletion label.
            if (WfUtils.isNotEmpty(action)) {
                Map<String, Object> param = new HashMap<>();
                param.put("flowElementId",String.format(ResManager.loadKDString("%1$s（删除）", "CompareVersionDifferenceCmd_0", "bos-wf-engine"),
                            resourceId));
                String origElementJson = origJsonObject.toJSONString();
                param.put("oldValue", origElementJson);
                params.add(param);
                continue;
            }
            // 处理节点新增场景
            if (origJsonObject == null && modelJsonObject != null) {
                Map<String, Object> param = new HashMap<>();
                if (!addElements.contains(resourceId)) {
                    param.put("flowElementId",
                            String.format(ResManager.loadKDString("%1$s（增加）", "CompareVersionDifferenceCmd_1", "bos-wf-engine"),
                                    resourceId));
                    param.put("newValue", modelJsonObject.toJSONString());
                    params.add(param);
                }
                addElements.add(resourceId);
                continue;
            }
            // 获取原修改的节点属性值
            Object oldVal = BpmnModelUtil.getProcessNodeProperty(origModel, resourceId, path);
            // 获取新修改的节点属性值
            Object newVal = BpmnModelUtil.getProcessNodeProperty(model, resourceId, path);
            // A side where the property is missing stays null instead of becoming the string
            // "null".
            String oldValStr = null;
            String newValStr = null;
            if (oldVal != null) {
                oldValStr = oldVal.toString();
            }
            if (newVal != null) {
                newValStr = newVal.toString();
            }
            //属性是扩展功能信息则走扩展属性特殊处理
            if (("properties.extAttrGroup").equals(path)) {
                List<Map<String, Object>> expendParams = this.getExpendParamByVal(resourceId, oldValStr, newValStr, path,
                        bpmnModel,commandContext);
                for (Map<String, Object> expendParam : expendParams) {
                    if (null != revision) {
                        // Each extension param takes the same revision as every other param of
                        // this comparison.
                        expendParam.put("revision", revision);
                    }
                }
                params.addAll(expendParams);
                continue;
            }
            // 将节点信息封装成对象
            info = new ModelPropertyModifyInfo(bpmnModel, resourceId, path, oldValStr, newValStr);
            info.setLang(this.lang);
            // 通过对象获取相应的参数
            Map<String, Object> param = ModelModifyLogUtils.getParamsByPatch(info, manager);
            if (null != revision) {
                param.put("revision", revision);
            }
            params.add(param);

        }
        return params;
    }

	/**
	 * 获取扩展属性不同属性值
	 * @param flowElementId 元素id
	 * @param oldVal 旧的属性值
	 * @param newVal 新的属性值
	 * @param path 属性路径
	 * @param bpmnModel 模型
	 * @param commandContext 命令上下文
	 * @return 变更参数列表
	 */
    private List<Map<String, Object>> getExpendParamByVal(String flowElementId, String oldVal, String newVal,
            String path, BpmnModel bpmnModel,CommandContext commandContext) {
        List<Map<String, Object>> paramsList = new ArrayList<>(10);
        // 获取当前修改的元素对象
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        String flowElementName = null;
        String elementType = null;
        // The element is looked up in the new model, so its type and name come from the new
        // version.
        FlowElement element = process.getFlowElement(flowElementId);
        elementType = element.getType();
        flowElementName = element.getName();
        // The operation is derived from the whole extension-group strings, so every param produced
        // by this call shares it. For example, oldVal null and newVal "{...}" give "add", and two
        // non-empty values give "replace".
        String operation = getOperation(oldVal, newVal);
        // 解析扩展参数
        JSONObject oldJson = WfUtils.isEmpty(oldVal)?new JSONObject():JSONObject.parseObject(oldVal);
        JSONObject newJson = WfUtils.isEmpty(newVal)?new JSONObject():JSONObject.parseObject(newVal);
        // 获取扩展属性的基础信息
        List<NodeTemplate> nodeTemplateExpendDatas = NodeTemplateUtil
                .getExtendNodeTemplateBystencilType(elementType,commandContext);
        Map<String, String> oldMap = new HashMap<>(nodeTemplateExpendDatas.size());
        Map<String, String> newMap = new HashMap<>(nodeTemplateExpendDatas.size());
        List<NodeTemplate> expendNumberList = new ArrayList<NodeTemplate>(nodeTemplateExpendDatas.size());
        // Only groups defined by the node templates for this element type are examined; keys in
        // the JSON that have no template are ignored.
        for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
            String groupNumber = nodeTemplate.getNumber();
            String presentOldVal = oldJson.getString(groupNumber);
            String presentNewVal = newJson.getString(groupNumber);
            // A group counts as changed when it appears, disappears or its string differs. When
            // both sides are null the group is skipped.
            if ((presentOldVal == null && presentNewVal != null) ||( presentOldVal != null && !presentOldVal.equals(presentNewVal)) ) {
                oldMap.put(groupNumber, presentOldVal);
                newMap.put(groupNumber, presentNewVal);
                expendNumberList.add(nodeTemplate);
            }
        }
        for (NodeTemplate nodeTemplate : expendNumberList) {
            String number = nodeTemplate.getNumber();
            // 编号对应的json对象
            JSONObject expendOldValue = WfUtils.isEmpty(oldMap.get(number))?new JSONObject():JSONObject.parseObject(oldMap.get(number));
            JSONObject expendNewValue = WfUtils.isEmpty(newMap.get(number))?new JSONObject():JSONObject.parseObject(newMap.get(number));
            // getBooleanValue returns false when the key or group is absent. For example, old
            // {"groupEnable":true} and a missing new group yield an entry with oldValue "true" and
            // newValue "false".
            boolean oldEnable = expendOldValue.getBooleanValue(GROUPENABLE);
            boolean newEnable = expendNewValue.getBooleanValue(GROUPENABLE);
            if (oldEnable != newEnable) {
                Map<String, Object> params = new HashMap<>(15);
                // The path is extended with the group number, e.g. "properties.extAttrGroup" plus
                // "." plus the group number.
                String tagepath = path + "." + number;
                String name = nodeTemplate.getName();
                getParams(new LocaleString(name), flowElementId, flowElementName, elementType, operation, nodeTemplate,
                        number, String.valueOf(oldEnable), String.valueOf(newEnable), params, tagepath);
                paramsList.add(params);
            }
            // 获取扩展字段的属性
            JSONObject oldExtendedAttribute = (expendOldValue.getJSONObject(EXTATTRVALUE) == null ? new JSONObject()
                    : expendOldValue.getJSONObject(EXTATTRVALUE));
            JSONObject newExtendedAttribute = (expendNewValue.getJSONObject(EXTATTRVALUE) == null ? new JSONObject()
                    : expendNewValue.getJSONObject(EXTATTRVALUE));
            // 具体属性名称
            JSONObject propsDefinition = WfUtils.isEmpty(nodeTemplate.getPropsDefinition())?new JSONObject():
                JSONObject.parseObject(nodeTemplate.getPropsDefinition());
            // 获取扩展字段的属性结构对象
            JSONArray attributes = propsDefinition.getJSONArray(ATTRIBUTES);
            // A template without an attributes array can only report its enable flag, which was
            // handled above.
            if(attributes==null) {
            	continue;
            }
            for (Object attribute : attributes) {
                JSONObject attributeJSONObject = (JSONObject) attribute;
                String attributeNumber = attributeJSONObject.getString(ATTRIBUTENUMBER);
                Object oldAttributeValue = oldExtendedAttribute.get(attributeNumber);
                Object newAttributeValue = newExtendedAttribute.get(attributeNumber);
                // Same change test as for groups, but on the raw attribute values. Both sides are
                // then serialized to JSON strings for the log.
                if ((oldAttributeValue == null && newAttributeValue != null) 
                		|| (oldAttributeValue != null && !oldAttributeValue.equals(newAttributeValue))) {
                    Map<String, Object> params = new HashMap<>(15);
                    String tagepath = path + "." + number + "." + attributeNumber;
                    // 增加国际化
                    ILocaleString name = WfMultiLangUtils.getMultiLangValue(
                            (Map<String, String>) SerializationUtils.fromJsonString(attributeJSONObject.getString(ATTRIBUTENAME),
                                    Map.class));
                    // Here the property is the attribute number while the group stays the template
                    // number, so entries for one group share group and groupName.
                    getParams(name, flowElementId, flowElementName, elementType, operation, nodeTemplate,
                            attributeNumber, SerializationUtils.toJsonString(oldAttributeValue),
                            SerializationUtils.toJsonString(newAttributeValue), params, tagepath);
                    paramsList.add(params);
                }
            }

        }
        return paramsList;
    }

    /**
     * 获取扩展属性的操作方法
     * 
     * @param oldVal
     * @param newVal
     * @return
     */
    private String getOperation(String oldVal, String newVal) {
        String operation = null;
        // Each side is tested with isEmptyForBatch, so an empty JSON array counts as absent. When
        // both sides are empty the result is still "replace".
        if (this.isEmptyForBatch(oldVal) && !this.isEmptyForBatch(newVal)) {
            operation = "add";
        } else if (this.isEmptyForBatch(newVal) && !this.isEmptyForBatch(oldVal)) {
            operation = "delete";
        } else {
            operation = "replace";
        }
        return operation;
    }

    /**
     * 扩展参数
     * 
     * @param name
     * @param flowElementId
     * @param flowElementName
     * @param elementType
     * @param operation
     * @param nodeTemplate
     * @param number
     * @param oldValue
     * @param newValue
     * @param params
     * @param tagepath
     */
    private void getParams(ILocaleString name, String flowElementId, String flowElementName, String elementType,
            String operation, NodeTemplate nodeTemplate, String number, String oldValue, String newValue,
            Map<String, Object> params, String tagepath) {
        // Writes one extension change into the caller's map. path receives the full dotted path
        // built by the caller, and oldValue/newValue are stored as given.
        params.put("property", number);
        params.put("propertyName", name);
        params.put("group", nodeTemplate.getNumber());
        params.put("groupName", new LocaleString(nodeTemplate.getName()));
        params.put("elementType", elementType);
        params.put("elementTypeName", new LocaleString(flowElementName));
        params.put("operation", operation);
        params.put("flowElementId", flowElementId);
        params.put("flowElementName", new LocaleString(flowElementName));
        params.put("path", tagepath);
        params.put("oldValue", oldValue);
        params.put("newValue", newValue);
    }

    private boolean isEmptyForBatch(String value) {
        // "[]" is treated like an empty value so that an emptied list reads as a deletion rather
        // than a replacement.
        return WfUtils.isEmpty(value) || "[]".equals(value);
    }

    private void putProcessModifyEntities(List<ModelModifyLogEntity> result, List<String> processPaths,
        BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision) {

        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        // Params are built for all process-level paths before entities are generated, mirroring
        // the element flow.
        List<Map<String, Object>> params = this.getProcessParams(processPaths, bpmnModel, manager, revision);

        ResourceEntity resource = this.getResourceEntity();
        
        // 存放合并所需数据 : key="elementId:bizGroup" ,value=elementModifyLog param
        Map<String, Set<Map<String, Object>>> bizGroups = new HashMap<>();
        
        for (Map<String, Object> param : params) {
            if (this.recordBizGroup(param, bizGroups)) {
                continue;
            }
            ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, this.entity, process, param);
            // Entities with neither content nor an old value are dropped, as in the element flow.
            if (WfUtils.isNotEmpty(modelModifyLogEntity.getContent()) || WfUtils.isNotEmpty(modelModifyLogEntity.getOldval())) {
                result.add(modelModifyLogEntity);
            }
        }
        
        this.putMeragedEntity(bizGroups,resource,process,result,manager);
    }

    private List<Map<String, Object>> getProcessParams(List<String> processPaths, BpmnModel bpmnModel,
        ModelModifyLogEntityManager manager, Integer revision) {

        List<Map<String, Object>> params = new ArrayList<>(16);
        ModelPropertyModifyInfo info = null;

        // Process-level paths carry no resource id; each is read directly from the process section
        // of both JSON strings.
        for (String path : processPaths) {

            // 如果属性在忽略清单中，则忽略
            if (this.isPathsIgnored(path)) {
                continue;
            }

            // 获取原修改的节点属性值
            Object oldVal = BpmnModelUtil.getProcessProperty(this.origModelJson, path);
            // 获取新修改的节点属性值
            Object newVal = BpmnModelUtil.getProcessProperty(this.modelJson, path);
            String oldValStr = null;
            String newValStr = null;
            if (oldVal != null) {
                oldValStr = oldVal.toString();
            }
            if (newVal != null) {
                newValStr = newVal.toString();
            }

            // 将节点信息封装成对象
            info = new ModelPropertyModifyInfo(bpmnModel, "node_1", path, oldValStr, newValStr);
            info.setLang(this.lang);
            // 通过对象获取相应的参数
            Map<String, Object> param = ModelModifyLogUtils.getParamsByPatch(info, manager);
            if (null != revision) {
                param.put("revision", revision);
            }

            params.add(param);
        }

        return params;
    }

    /**
     * Loads the wf_resource record by the owner's resource id; it is called once by each put
     * method, so it is fetched twice per execute.
     */
    private ResourceEntity getResourceEntity() {

        Long id = this.entity.getResourceId();

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        return (ResourceEntity)service.getRepositoryService().findEntityById(id, "wf_resource");
    }

    private boolean isPathsIgnored(String path) {

        // An empty path is never treated as ignored.
        if (WfUtils.isEmpty(path)) {
            return false;
        }

        // Every occurrence of "properties." is removed before the lookup, so "properties.name" is
        // matched as "name".
        path = path.replace("properties.", "");

        return this.ignoredProps.contains(path);
    }

    /**
     * 记录业务分组信息
     * @param param
     * @param bizGroups
     * @return
     */
    private boolean recordBizGroup(Map<String, Object> param, Map<String, Set<Map<String, Object>>> bizGroups) {

        // Returns true only when the param carries a bizGroup, telling the caller not to build an
        // entity for it now.
        Object bizGroupObj = param.get("bizGroup");
        if (bizGroupObj != null) {
            String bizGroup = (String)bizGroupObj;
            String elementId = param.get("flowElementId") == null ? null
                : (String)param.get("flowElementId");
            StringBuilder keyBuilder = new StringBuilder();
            // The key joins element id and group with a colon. A missing element id becomes the
            // text "null", so all such params of one group share a key.
            keyBuilder.append(elementId).append(":").append(bizGroup);
            String key = keyBuilder.toString();
            Set<Map<String, Object>> groupSet = bizGroups.computeIfAbsent(key, k -> new HashSet<>());
            // A copy is stored, and the set drops params that are equal to one already recorded
            // under the same key.
            groupSet.add(new HashMap<>(param));
            bizGroups.put(key, groupSet);

            return true;
        }

        return false;
    }
    
    private void putMeragedEntity(Map<String, Set<Map<String, Object>>> bizGroups, ResourceEntity resource,
        kd.bos.workflow.bpmn.model.Process process, List<ModelModifyLogEntity> result,ModelModifyLogEntityManager manager) {

        // 合并同一元素下,同一分组的参数，生成一条日志实体
        List<Map<String, Object>> mergedParams = ModelModifyLogUtils.mergeBizGroupParams(bizGroups);
        for (Map<String, Object> param : mergedParams) {
            ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, this.entity, process, param);
            result.add(modelModifyLogEntity);
        }
    }

}
