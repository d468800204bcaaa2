/*
 * Looks up node templates for extensible workflow node types and reads attribute and plugin
 * definitions out of each template's JSON props definition. getExtendNodeTemplateBystencilType is
 * the one loading point for templates. It serves a cached list per stencil type; on a cache miss
 * it loads through a command in the given command context, or through the repository service, and
 * then caches the result, and removeNodeTemplateExpend clears those entries. The attribute readers
 * take the attributes array from each definition and the plugin readers take listener arrays from
 * its plugins object. Some plugin readers first narrow the templates to those whose number is an
 * enabled extension attribute group on the process or element. executeNTValidator then runs the
 * gathered validate plugins and turns the errors they return into ValidationError entries.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFValidationError;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;

/**
 * @Description{节点模版工具类}
 */
public class NodeTemplateUtil {
    private static Log logger = LogFactory.getLog(NodeTemplateUtil.class);

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private NodeTemplateUtil() {
        logger.debug("This is a private constructor");
    }

    /**
     * 节点属性
     */
    private static final String ATTRIBUTES = "attributes";

    /**
     * 插件配置
     */
    private static final String PLUGINS = "plugins";
    /**
     * 监听标识
     */
    public static final String AUDIT_LISTENERS = "auditListeners";
    /**
     * 校验
     */
    public static final String VALIDATELISTENERS = "validateListeners";
    /**
     * 撤回
     */
    public static final String TASKCANCELLISTENERS = "taskCancelListeners";
    /**
     * 流程监听器
     */
    public static final String EXECUTIONLISTENERS = "executionListeners";
    /**
     * 持久节点模版编号
     */
    public static final String NODE_TEMPLATE_NUM = "nodeTemplateNum";
    public static final String PLUGIN_NUMBER = "pluginNumber";
    /**
     * 可扩展节点类型 -- 用户任务
     */
    private static final String USERTASK = "UserTask";
    /**
     * 可扩展节点类型 -- 审批任务
     */
    private static final String AUDITTASK = "AuditTask";
    /**
     * 可扩展节点类型 -- 云之家任务
     */
    private static final String YUNTASK = "YunzhijiaTask";
    /**
     * 可扩展节点类型 -- 共享服务审批任务
     */
    private static final String SSCAPPROVE = "SSCApprove";

    /**
     * 可扩展节点类型 -- 人事业务节点
     */
    private static final String HRACTIVITY = "HRActivity";

    /**
     * 可扩展节点类型 -- 模型高级设置
     */
    private static final String DIAGRAM = "Diagram";

    /**
     * 可扩展节点类型 -- 通知任务
     */
    private static final String NOTIFYTASK = "NotifyTask";

    /**
     * 可扩展节点类型 -- 智能审核任务
     */
    private static final String IDI_AUTO_SMART_APPROVE = "IDIAutoSmartApprove";

    /**
     * 信用额度审核结果通知、YZJ信用额度审核结果通知
     */
    public static final String FI_RCM_CREDIT_APPROVE = "fircm_creditApprove";
    /**
     * These two values are returned by getNodeExtNumByStencilType for AuditTask and YunzhijiaTask,
     * and isSSCCredit compares against them.
     */
    public static final String FI_RCM_YZJ_CREDIT_APPROVE = "fircm_yzjCreditApprove";


    /**
     * 根据节点类型获取节点模版
     *
     * @param stencilType 节点类型
     * @return 节点模版列表
     */
    public static List<NodeTemplate> getExtendNodeTemplateBystencilType(String stencilType, CommandContext commandContext) {

        // The cache holds the list as a JSON string per stencil type, and a non-empty string is
        // turned back into NodeTemplate objects, so each cache hit yields a newly built list.
        String nodeTemplateExpendDatasString = WfCacheHelper.getNodeTemplateExpendData(stencilType);
        List<NodeTemplate> nodeTemplateExpendDatas = null;
        if (WfUtils.isNotEmpty(nodeTemplateExpendDatasString)) {
            return SerializationUtils.fromJsonStringToList(nodeTemplateExpendDatasString, NodeTemplate.class);
        }
        // On a cache miss, a present command context means the command runs inside it; without
        // one, the lookup goes through the repository service obtained from the workflow service.
        if (commandContext != null) {
            nodeTemplateExpendDatas = new GetNodeTemplateExpendDatasCmd(stencilType).execute(commandContext);
        } else {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            RepositoryService repositoryService = wfService.getRepositoryService();
            nodeTemplateExpendDatas = repositoryService.getNodeTemplateExpendDatas(stencilType);
        }
        // Whatever was loaded is written back, so later calls for this type are served from the
        // cache until removeNodeTemplateExpend clears it.
        WfCacheHelper.putNodeTemplateExpendData(stencilType, nodeTemplateExpendDatas);
        return nodeTemplateExpendDatas;

    }

    /**
     * Clears cache entries for every extensible type, so the next lookup for each reloads from the
     * repository.
     */
    public static void removeNodeTemplateExpend() {
        // Only these eight keys are cleared; a cached entry under any other stencil type stays.
        WfCacheHelper.removeNodeTemplateExpendData(USERTASK);
        WfCacheHelper.removeNodeTemplateExpendData(AUDITTASK);
        WfCacheHelper.removeNodeTemplateExpendData(YUNTASK);
        WfCacheHelper.removeNodeTemplateExpendData(SSCAPPROVE);
        WfCacheHelper.removeNodeTemplateExpendData(NOTIFYTASK);
        WfCacheHelper.removeNodeTemplateExpendData(HRACTIVITY);
        WfCacheHelper.removeNodeTemplateExpendData(DIAGRAM);
        WfCacheHelper.removeNodeTemplateExpendData(IDI_AUTO_SMART_APPROVE);
    }

    /**
     * 判断是否为可扩展节点
     *
     * @param stencilType 节点类型
     * @return 检验结果
     */
    public static boolean isScalableNodesByStencilType(String stencilType) {
        // Eight stencil types are extensible. Note that this list matches the set cleared
        // by removeNodeTemplateExpend.
        return USERTASK.equals(stencilType)
                || AUDITTASK.equals(stencilType)
                || YUNTASK.equals(stencilType)
                || SSCAPPROVE.equals(stencilType)
                || HRACTIVITY.equals(stencilType)
                || DIAGRAM.equals(stencilType)
                || NOTIFYTASK.equals(stencilType)
                || IDI_AUTO_SMART_APPROVE.equals(stencilType);
    }

    /**
     * 判断节点是否支持扩展
     *
     * @param flowElement 流程节点
     * @return 判定结果
     */
    public static boolean isScalableNodes(FlowElement flowElement) {
        // Extensibility here depends only on the element's type implementing ISupportExtension,
        // not on the stencil-type list checked above; a null element gives false.
        return flowElement instanceof ISupportExtension;
    }

    /**
     * 根据节点类型获取节点模版的扩展属性,及扩展属性中组的相关信息
     *
     * @param stencilType 节点类型
     * @return nodeTemplateExtAttrEntity 模版扩展属性实体
     */
    public static NodeTemplateExtAttrEntity getExtAttrDatas(String stencilType) {
        // Passes a null context, so a cache miss is loaded through the repository service rather
        // than through a command.
        return getExtAttrDatas(stencilType, null);
    }

    /**
     * 根据节点类型获取节点模版的扩展属性,及扩展属性中组的相关信息
     *
     * @param stencilType 节点类型
     * @return nodeTemplateExtAttrEntity 模版扩展属性实体
     */
    public static NodeTemplateExtAttrEntity getExtAttrDatas(String stencilType, CommandContext commandContext) {
        NodeTemplateExtAttrEntity nodeTemplateExtAttrEntity = new NodeTemplateExtAttrEntity();

        List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, commandContext);
        // Each template adds one entry to both maps, keyed by its number; a later template with
        // the same number replaces the earlier one in both.
        Map<String, JSONArray> nodeTemplateExtDatasMap = new HashMap<>(nodeTemplateExpendDatas.size());
        HashMap<String, String> nodeTemplateNameMap = new HashMap<>();
        for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
            String number = nodeTemplate.getNumber();
            String name = nodeTemplate.getName();
            String propsDefinition = nodeTemplate.getPropsDefinition();
            JSONObject propsDefinitionJsonObject = JSON.parseObject(propsDefinition);
            // fastjson parses a null or blank definition to null, which maps to an empty array; a
            // definition without an attributes key stores null under that number.
            JSONArray attributesArray = propsDefinitionJsonObject == null ? new JSONArray() : propsDefinitionJsonObject.getJSONArray(ATTRIBUTES);
            nodeTemplateExtDatasMap.put(number, attributesArray);
            nodeTemplateNameMap.put(number, name);
        }
        nodeTemplateExtAttrEntity.setExtAttrMap(nodeTemplateExtDatasMap);
        nodeTemplateExtAttrEntity.setExtNameMap(nodeTemplateNameMap);

        return nodeTemplateExtAttrEntity;
    }

    /**
     * 根据节点模版编码获取节点中模版的扩展属性,及扩展属性中组的相关信息
     *
     * @param stencilType  节点类型
     * @param targetNumber 模版编码
     */
    public static JSONArray getExtAttributesByNodeNumber(String stencilType, CommandContext commandContext, String targetNumber) {

        List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, commandContext);
        // A type with no templates gives an empty array rather than null.
        if (nodeTemplateExpendDatas == null || nodeTemplateExpendDatas.isEmpty()) {
            return new JSONArray();
        }
        // The search starts from a blank template, so when no number matches targetNumber the code
        // below still runs instead of failing on null.
        NodeTemplate tagNodeTemplate = new NodeTemplate();
        for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
            // targetNumber must not be null because equals is called on it, and the first matching
            // template wins.
            if (targetNumber.equals(nodeTemplate.getNumber())) {
                tagNodeTemplate = nodeTemplate;
                break;
            }
        }

        String propsDefinition = tagNodeTemplate.getPropsDefinition();
        // An empty definition becomes an empty object, so getJSONArray then returns null; a match
        // whose definition lacks an attributes key also returns null.
        JSONObject propsDefinitionJsonObject = WfUtils.isEmpty(propsDefinition) ? new JSONObject() : JSONObject.parseObject(propsDefinition);

        return propsDefinitionJsonObject.getJSONArray(ATTRIBUTES);
    }


    /**
     * 获取流程下某一类型的插件
     *
     * @param process      流程信息
     * @param listenerType 插件类型
     *
     * @return listeners
     */
    public static List<JSONObject> getExtPluginsByProcess(kd.bos.workflow.bpmn.model.Process process, String listenerType) {
        // Collects the keys of groups on the process that are present and enabled, to be matched
        // against template numbers below.
        Map<String, ExtendAttributeGroup> extAttrGroupMap = process.getExtAttrGroup();
        List<String> expendGroupNumberList = new ArrayList<>(extAttrGroupMap.size());
        Set<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupEntry = extAttrGroupMap.entrySet();
        for (Map.Entry<String, ExtendAttributeGroup> extAttrGroup : extAttrGroupEntry) {
            ExtendAttributeGroup expendAttribute = extAttrGroup.getValue();
            if (expendAttribute!= null && expendAttribute.isGroupEnable()) {
                expendGroupNumberList.add(extAttrGroup.getKey());
            }
        }
        // With no enabled group there is nothing to match, so the template lookup is skipped
        // entirely.
        if (CollectionUtil.isEmpty(expendGroupNumberList)) {
            return new ArrayList<>();
        }

        // Process-level extensions always come from the Diagram templates, loaded in the current
        // engine command context if there is one.
        List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(DIAGRAM, Context.getCommandContext());
        Iterator<NodeTemplate> nodeTemplateExpendIterator = nodeTemplateExpendDatas.iterator();
        // Templates are removed in place through the iterator; for example, with enabled groups
        // [A] and templates A and B, only A is left for plugin extraction.
        while (nodeTemplateExpendIterator.hasNext()) {
            NodeTemplate nodeTemplateExpend = nodeTemplateExpendIterator.next();
            if (!expendGroupNumberList.contains(nodeTemplateExpend.getNumber())) {
                nodeTemplateExpendIterator.remove();
            }
        }

        return getExecutablePlugins(listenerType, nodeTemplateExpendDatas);
    }

    /**
     * 获取某一类型的插件
     *
     * @param flowElement 节点信息
     * @param stencilType 节点类型
     * @param targetKey   插件标识
     *
     * @return listeners
     */
    public static List<JSONObject> getExtPluginsByType(FlowElement flowElement, String stencilType, String targetKey) {
        List<JSONObject> result = new ArrayList<>();
        // instanceof is false for null, so both a null element and a non-extensible element give
        // an empty list.
        if (!(flowElement instanceof ISupportExtension)) {
            logger.debug("getExtPluginsByType is error,flowElement is null");
            return result;
        }
        // The helper casts the element to UserTask, so any element passing the check above must
        // also be a UserTask.
        List<String> extGroupNumberList = getExtGroupNumberList(flowElement);

        List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, Context.getCommandContext());
        Iterator<NodeTemplate> nodeTemplateExpendIterator = nodeTemplateExpendDatas.iterator();
        while (nodeTemplateExpendIterator.hasNext()) {
            NodeTemplate nodeTemplateExpend = nodeTemplateExpendIterator.next();
            if (!extGroupNumberList.contains(nodeTemplateExpend.getNumber())) {
                nodeTemplateExpendIterator.remove();
            }
        }
        // Only templates whose number is an enabled group on this element reach plugin extraction,
        // filtered the same way as the process-level variant.
        result = getExecutablePlugins(targetKey, nodeTemplateExpendDatas);
        return result;
    }


    /**
     * 获取某一类型的插件
     *
     * @param stencilType 节点类型
     * @param targetKey   插件标识
     *
     * @return listeners
     */
    public static List<JSONObject> getExtPluginsByType(String stencilType, String targetKey) {
        // Unlike the element-based overload, no group filter applies here, so plugins from every
        // template of the type are returned.
        List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, Context.getCommandContext());
        return getExecutablePlugins(targetKey, nodeTemplateExpendDatas);
    }


    /***
     * 获取某一类型的插件
     * @param targetKey
     * @param nodeTemplateExpendDatas
     */
    private static List<JSONObject> getExecutablePlugins(String targetKey, List<NodeTemplate> nodeTemplateExpendDatas) {
        List<JSONObject> result = new ArrayList<>();

        // Each template's definition is parsed anew, so the listener objects tagged below are new
        // objects on every call.
        for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
            String propsDefinition = nodeTemplate.getPropsDefinition();
            JSONObject propsDefinitionJsonObject = JSONObject.parseObject(propsDefinition);
            // A template with a null or empty definition contributes no plugins.
            if (propsDefinitionJsonObject == null) {
                continue;
            }
            // A missing plugins object or listener array falls back to an empty one, so a template
            // without the requested key adds nothing.
            JSONObject pluginsObject = propsDefinitionJsonObject.getJSONObject(PLUGINS) == null ? new JSONObject() : propsDefinitionJsonObject.getJSONObject(PLUGINS);
            JSONArray listenersArray = pluginsObject.getJSONArray(targetKey) == null ? new JSONArray() : pluginsObject.getJSONArray(targetKey);
            for (Object object : listenersArray) {
                // Each array element must be a JSON object, or the cast throws.
                JSONObject listenerJSONObject = (JSONObject) object;
                // Tagging each listener with its owning template number lets executeNTValidator
                // pass the number on to the plugin it runs; for example, a listener from template
                // T1 carries nodeTemplateNum T1.
                listenerJSONObject.put(NODE_TEMPLATE_NUM, nodeTemplate.getNumber());
                result.add(listenerJSONObject);
            }
        }
        return result;
    }

    /***
     * 获取节点配置扩展属性组编码列表
     * @param flowElement
     */
    private static List<String> getExtGroupNumberList(FlowElement flowElement) {
        List<String> expendGroupNumberList = new ArrayList<>();
        // A null group map is treated as empty, which gives an empty list and so filters out every
        // template in the caller.
        Map<String, ExtendAttributeGroup> extAttrGroupMap = ((UserTask) flowElement).getExtAttrGroup() == null ? new HashMap<>() : ((UserTask) flowElement).getExtAttrGroup();
        Set<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupEntry = extAttrGroupMap.entrySet();
        for (Map.Entry<String, ExtendAttributeGroup> extAttrGroup : extAttrGroupEntry) {
            ExtendAttributeGroup expendAttribute = extAttrGroup.getValue();
            if (expendAttribute != null && expendAttribute.isGroupEnable()) {
                expendGroupNumberList.add(extAttrGroup.getKey());
            }
        }
        return expendGroupNumberList;
    }

    /***
     * 判断是否为共享服务信用审核事件
     * @param groupNumber
     * @param stencilType
     */
    public static boolean isSSCCredit(String groupNumber, String stencilType) {
        // Objects.equals tolerates a null groupNumber; for example, fircm_creditApprove with
        // AuditTask gives true, while the same number with YunzhijiaTask gives false.
        return Objects.equals(getNodeExtNumByStencilType(stencilType), groupNumber);
    }

    /***
     * 根据节点类型获取节点扩展编号
     * @param stencilType
     */
    public static String getNodeExtNumByStencilType(String stencilType) {
        // stencilType must not be null, since a switch on a null String throws
        // NullPointerException; any type other than the two listed takes the default branch.
        switch (stencilType) {
            case AUDITTASK:
                return FI_RCM_CREDIT_APPROVE;
            case YUNTASK:
                return FI_RCM_YZJ_CREDIT_APPROVE;
            default:
                return "";
        }
    }


    /**
     * Runs each validate plugin through the external interface caller and appends one
     * ValidationError per returned WFValidationError to validationErrors; map is the single
     * argument object shared by every call.
     */
    public static void executeNTValidator(List<ValidationError> validationErrors, List<JSONObject> validatePlugins, List<FlowElement> sscApprovals, Map<String, Object> map) {
        if (validatePlugins.isEmpty()) {
            return;
        }

        for (JSONObject validatePlugin : validatePlugins) {
            String implementation = validatePlugin.getString("pluginTypeAndValue");
            try {
                // The shared map is overwritten with the current plugin's template number before
                // each call, so each plugin sees its own template, and the map keeps the last
                // value after the loop.
                map.put(NODE_TEMPLATE_NUM, validatePlugin.get(NODE_TEMPLATE_NUM));
                List<WFValidationError> wfValidationErrors = (List<WFValidationError>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.VALIDATEPLUGIN, implementation, map);
                // A null or empty result means the plugin reported no errors.
                if (CollectionUtil.isEmpty(wfValidationErrors)) {
                    continue;
                }
                for (WFValidationError wfValidationError : wfValidationErrors) {
                    // Fields are copied one by one from the plugin's error type to the engine's
                    // ValidationError type.
                    ValidationError validationError = new ValidationError();
                    validationError.setInfo(wfValidationError.getInfo());
                    validationError.setObjType(wfValidationError.getObjType());
                    validationError.setInfoType(wfValidationError.getInfoType());
                    validationError.setSecondTitle(wfValidationError.getSecondTitle());
                    validationError.setObjName(wfValidationError.getObjName());
                    validationError.setTitle(wfValidationError.getTitle());
                    validationErrors.add(validationError);
                }
            } catch (Exception e) {
                // A failing plugin is logged with its implementation and skipped, so the remaining
                // plugins still run and errors already added stay in the list.
                logger.warn(String.format("execute node template validate plugin error(%s):%s", implementation, e.getMessage()));
            }
        }
    }


}
