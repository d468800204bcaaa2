package kd.bos.workflow.bizflow.graph.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillCardTpl;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.render.BillRelationGraphClientRender;
import kd.bos.workflow.bizflow.graph.render.HorizontalBillRelationGraphRender;
import kd.bos.workflow.bizflow.graph.render.IBillRelationGraphRender;
import kd.bos.workflow.bizflow.graph.render.VerticalBillRelationGraphRender;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BizFlowGraphUtil {

	private BizFlowGraphUtil() {

    }
    private static Log log = LogFactory.getLog(BizFlowGraphUtil.class);
    private static Map<String, Class> pkTypeMap = Collections.synchronizedMap(new HashMap<>());
    public static final String CANNOTREAD_VALUE = "******";

    @Deprecated
    public static BillRelationGraphData createBillRelationModel(Long procInstId, String businessKey, String appId) {
        return createBillRelationModel(procInstId, businessKey, appId, true);
    }

    @Deprecated
    public static BillRelationGraphData createBillRelationModel(Long procInstId, String businessKey, String appId, boolean horizontal) {
        return createBillRelationModel(procInstId, null, businessKey, appId, horizontal);
    }

    @Deprecated
    public static BillRelationGraphData createBillRelationModel(Long procInstId, String entityNumber, String businessKey, String appId) {
        return createBillRelationModel(procInstId, entityNumber, businessKey, appId, true);
    }
    @Deprecated
    public static BillRelationGraphData createBillRelationModel(Long procInstId, String entityNumber, String businessKey, String appId, boolean horizontal) {
        return createBillRelationModel(procInstId, entityNumber, businessKey, appId, horizontal, "all");
    }

    public static BillRelationGraphData createBillRelationModel(Long procInstId, String entityNumber, String businessKey, String appId, boolean horizontal, String permStrategy) {
        List<BillRelation> relations = null;
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        relations = service.getRuntimeService().getBillCirculateRelations(procInstId, businessKey);
        BillRelationParameter parameter = new BillRelationParameter(entityNumber, appId, horizontal, false, permStrategy);
        parameter.setBusinessKey(businessKey);
        return createBillRelationModel(relations, parameter);
    }

    public static BillRelationGraphData createCustomBillRelationModel(List<BillRelation> relations, String currentEntity, String currentBusinessKey, String appId) {
        BillRelationParameter parameter = new BillRelationParameter(currentEntity, appId, true);
        parameter.setBusinessKey(currentBusinessKey);
        return createBillRelationModel(relations, parameter);
    }

    /**
     * 获取一次性图的堆叠数量, 至少为2
     *
     * @return int
     */
    public static int getBillRelationGraphStackSize() {
        int configuredSize = 0;
        String stackSize = (String) WfConfigurationUtil.getConfigCenterVal("workflow.relationGraph.stackSize");
        if (stackSize != null && stackSize.matches("^\\d{1,8}$")) {
            configuredSize = Integer.parseInt(stackSize);
        }
        return configuredSize > 1 ? configuredSize : 3;
    }

    /**
     * 获取一次性图的单据堆叠标识数量, 至多为10W
     *
     * @return int
     */
    public static int getBillRelationGraphStackIdsLimit() {
        String idsLimit = (String) WfConfigurationUtil.getConfigCenterVal("workflow.relationGraph.stackIdsLimit");
        if (idsLimit != null && idsLimit.matches("^\\d{1,6}$")) {
            int limit = Integer.parseInt(idsLimit);
            if (limit > 100000) {
                limit = 100000;
            }
            return limit;
        }
        return 30000;
    }

    private static BillRelationGraphData createBillRelationModel(List<BillRelation> relations, BillRelationParameter parameter) {
        IBillRelationGraphRender render = null;
        int stackLimit = BizFlowGraphUtil.getBillRelationGraphStackSize();
        String permStrategy = parameter.getPermStrategy();
        if (BizFlowGraphUtil.isServerRender()) {
            if (parameter.isHorizontal()) {
                render = new HorizontalBillRelationGraphRender(stackLimit, permStrategy);
            } else {
                render = new VerticalBillRelationGraphRender(stackLimit, permStrategy);
            }
        } else {
            render = new BillRelationGraphClientRender(stackLimit, permStrategy);
        }
        String entityNumber = parameter.getEntityNumber();
        String businessKey = parameter.getBusinessKey();
        return render.getBillRelationModel(relations, entityNumber,
                businessKey, parameter.getAppId());
    }

    @Deprecated
    public static BillRelationGraphData createBillBOTPRelationModel(String entityNumber, String businessKey, String appId, boolean horizontal) {
        return createBillBOTPRelationModel(entityNumber, businessKey, appId, horizontal, false);
    }

    @Deprecated
    public static BillRelationGraphData createBillBOTPRelationModel(String entityNumber, String businessKey, String appId,
                                                                    boolean horizontal, boolean loadOtherRelations) {
        BillRelationParameter parameter = new BillRelationParameter(entityNumber, appId, horizontal, loadOtherRelations, null);
        parameter.setBusinessKey(businessKey);
        return BizFlowGraphUtil.createBillBOTPRelationModel(parameter);
    }

    public static BillRelationGraphData createBillBOTPRelationModel(BillRelationParameter parameter) {
        SelectedRowData rowData = parameter.getRowData();
        String entityNumber = parameter.getEntityNumber();
        List<BillRelation> relations = null;
        if (rowData != null) {
            parameter.setBusinessKey(String.valueOf(rowData.getPrimaryKeyValue()));
            relations = BOTPRelationGraphUtil.getBillRelations(
                    entityNumber, rowData, parameter.isLoadOtherRelations());
        } else {
            String businessKey = parameter.getBusinessKey();
            if (!businessKey.matches("^\\d+$")) {
                log.info(String.format("%s is not a number.",
                        businessKey));
                return null;
            }
            relations = BOTPRelationGraphUtil.getBillRelations(parameter);
        }
        return createBillRelationModel(relations, parameter);
    }

    @Deprecated
    public static BillRelationGraphData createBillBOTPRelationModel(String entityNumber, SelectedRowData rowData,
                                                                    String appId, boolean horizontal, boolean loadOtherRelations) {
        BillRelationParameter parameter = new BillRelationParameter(entityNumber, appId, horizontal, loadOtherRelations);
        parameter.setRowData(rowData);
        return BizFlowGraphUtil.createBillBOTPRelationModel(parameter);
    }

    public static boolean isServerRender() {
        Object value = WfConfigurationUtil.getConfigCenterVal("workflow.relationGraph.serverRender");
        return "true".equals(value);
    }

    public static String getUniqueKey(String entityNumber, String businessKey) {
        if (WfUtils.isEmpty(entityNumber)) {
            return businessKey != null ? businessKey : "";
        }
        //只要是同一个实体的businessKey, 就不允许有重复的, 因此businessKey作为唯一键一部分.
        return String.format("%s_%s", entityNumber, businessKey);
    }

    public static String getStackedUniqueKey(String entityNumber, String billIds, String businessKey) {
        String billHashValue = StringUtils.isBlank(billIds) ? "" : hashTo32CharMD5(billIds);
        if (WfUtils.isEmpty(entityNumber)) {
            return !StringUtils.isBlank(billHashValue) ? billHashValue : (businessKey != null ? businessKey : "");
        }
        //有堆叠单据标识时使用其哈希值, 否则使用businessKey作为唯一键一部分.
        return StringUtils.isBlank(billHashValue) ? String.format("%s_%s", entityNumber, businessKey)
                : String.format("%s_%s", entityNumber, billHashValue);
    }


    public static String hashTo32CharMD5(String input) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(input.getBytes());
            result = bytesToHex(hashBytes);
        } catch (Exception e) {
            log.warn("hashTo32CharMD5_error, e = ", e);
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static BpmnModel createBpmnModel(String procType, String procNumber) {
        BpmnModel bpmnModel = new BpmnModel();
        kd.bos.workflow.bpmn.model.Process process =
                new kd.bos.workflow.bpmn.model.Process();
        process.setProcessType(procType);
        process.setId(procNumber);
        process.setNumber(procNumber);
        process.setResourceId("node_1");
        bpmnModel.addProcess(process);
        return bpmnModel;
    }

    public static String createElementId(String procNumber, String activityType, long index) {
        return String.format("%s_%s_%s", procNumber, activityType, index);
    }

    public static FlowElement createFlowElement(BpmnModel bpmnModel, String stencilType, String nodeId) {
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", true);
        FlowElement element = (FlowElement) GraphCodecUtils.getDefaultElement(modelType, "BillTask", bpmnModel, config);
        element.setId(nodeId);
        element.setName("");
        String style = element.getStyle().replaceFirst("shape=.+?;", String.format("shape=%s;", stencilType));
        element.setStyle(style);
        element.setType(stencilType);
        return element;
    }

    public static SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        String prefix = "bill_circulaterelation_";
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", true);
        config.put("itemId", String.format("%s_%s", source.getId().replace(prefix, ""),
                target.getId().replace(prefix, "")));
        SequenceFlow sequenceFlow = GraphCodecUtils
                .getDefaultElement(SequenceFlow.class, bpmnModel, config);
        sequenceFlow.setSourceRef(source.getId());
        sequenceFlow.setTargetRef(target.getId());
        return sequenceFlow;
    }



    public static List<BillRelation> getNodeTargetsWithoutShadow(BillRelation node) {
    	List<BillRelation> targets = node.getTargets();
        if (targets.isEmpty()) {
            return targets;
        }
        List<BillRelation> ret = new ArrayList<>(targets.size());
        for(BillRelation target : targets) {
        	if(target.isShadow()) {
        		continue;
        	}
        	ret.add(target);
        }
        return ret;
    }

    @Deprecated
    public static Map<String, CardBillInfo> getBillCardData(Map<String, List<BillRelation>> billCardMap, Map<String, List<BillRelation>> stackedCardMap, Map<String, BillCardPlugin> pluginMap, String appId) {
        return getBillCardData(billCardMap, pluginMap, appId, "all");
    }

    /**
     *
     * @param billCardMap 单据实体分组后的图下钻数据
     * @param pluginMap 单据实体配置的实体插件：单据权限、单据下推状态更新
     * @param appId 应用编码
     * @param permStrategy 查询单据权限策略
     */
    public static Map<String, CardBillInfo> getBillCardData(Map<String, List<BillRelation>> billCardMap, Map<String, BillCardPlugin> pluginMap, String appId, String permStrategy) {
        String idField = "id";
        int size = billCardMap.size();
        Set<String> entityNumbers = new HashSet<>(size);
        entityNumbers.addAll(billCardMap.keySet());
        //获取单据业务字段配置
        Map<String, BillCardTpl> billCardTplMap = getBillCardDataFields(entityNumbers);

        //获取业务关系图模板
        BillCardTpl billCardTpl = billCardTplMap.get("bpm_billrelation_cardtpl");
        Map<String, Set<String>> queryFieldsMap = new HashMap<>(size);

        Map<String, List<Object>> billIdMap = new HashMap<>(size);
        Map<Object, String> billIdLayoutMap = new HashMap<>(size);

        initBillRelationCardData(billCardMap, billCardTpl, queryFieldsMap, billIdMap, billIdLayoutMap);
        addRelatedQueryField(queryFieldsMap);

        //批量查询单据有无权限
        long userId = RequestContext.get().getCurrUserId();
        Map<String, CardBillInfo> billMap = new HashMap<>(16);
        boolean isFromMsgCenter = "wftask".equals(appId);
        boolean enableBillType = "billtype".equals(WfConfigurationUtil.getBillRelationGraphStackType());

        Map<String, String> entityAppIdMap = getSpecEntityAppIdMapping();
        CardPermissionChecker permissionChecker = null;
        for (Map.Entry<String, List<Object>> entry : billIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<Object> ids = entry.getValue();
            Map<Object, Boolean> permMap = null;
            boolean verifyPerm = needVerifyPermission(entityNumber, permStrategy);
            //来源于消息中心的处理
            if (isFromMsgCenter) {
                appId = entityAppIdMap.get(entityNumber);
            }
            boolean hasPermPlugin = false;
            CheckPermissionParam permissionParam = new CheckPermissionParam(userId, appId, entityNumber, ids);
            BillCardPlugin cardPlugin = pluginMap.get(entityNumber);
            if (cardPlugin != null && ExternalInterfaceUtil.isValidValue(cardPlugin.getPermissionsPlugin())) {
                try {
                    permMap = (Map<Object, Boolean>) ExternalInterfaceUtil.executeExtItf(
                            ExtItfCallerType.GETPERMISSIONS, cardPlugin.getPermissionsPlugin(),
                            userId, entityNumber, ids);
                    hasPermPlugin = true;
                } catch (Exception e) {
                    permMap = null;
                    log.error(String.format("invoke permission plugin error: %s", WfUtils.getExceptionStacktrace(e)));
                }
            }
            if (!hasPermPlugin && verifyPerm) {
                try {
                    if (enableBillType) {
                        permissionParam.initBillGroupByLayout(billIdLayoutMap);
                    }
                    permMap = checkPermission(permissionParam, enableBillType);
                } catch (Exception e) {
                    log.error(String.format("relationGraph checkPermission error! %s", WfUtils.getExceptionStacktrace(e)));
                }
            }
            if (permMap == null) {
                permMap = new HashMap<>();
            }
            log.info(String.format("user: %s, appId: %s, entityNumber: %s, permStrategy: %s, permissionMap: %s",
                    userId, appId, entityNumber, permStrategy, permMap));
            List<Object> billIds = new ArrayList<>(ids.size());
            for (Object id : ids) {
                boolean hasPermission = Boolean.TRUE.equals(permMap.get(id));
                if (!hasPermPlugin && !verifyPerm) {
                    hasPermission = true;
                }
                billMap.put(BizFlowGraphUtil.getUniqueKey(entityNumber, String.valueOf(id)), new CardBillInfo(hasPermission));
                if (hasPermission) {
                    billIds.add(id);
                }
            }
            if (billIds.isEmpty()) {
                log.debug(String.format("billIds is empty. %s has no permission. %s", userId, ids));
                continue;
            }

            //初始化不可读字段
            permissionParam.setUseFullName(true);
            permissionChecker = new CardPermissionChecker(permissionParam);
            Map<Object, Set<String>> canNotReadFields = permissionChecker.getCanNotReadFields();

            String selectFields = getQueryFields(queryFieldsMap.get(entityNumber));
            if (selectFields == null) {
                selectFields = idField;
                log.debug(String.format("Could not get the field of %s", entityNumber));
            }
            try {
                CardBillInfo info = null;
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber,
                        selectFields, new QFilter[]{new QFilter(idField, "in", billIds)});
                for (DynamicObject bill : bills) {
                    info = billMap.get(getUniqueKey(entityNumber, String.valueOf(bill.getPkValue())));
                    info.setBill(bill);
                    info.setCanNotReadFields(canNotReadFields.get(bill.getPkValue()));
                }
            } catch (Exception e) {
                log.error(String.format("load %s %s fields failed: %s", entityNumber, selectFields, WfUtils.getExceptionStacktrace(e)));
            }
        }
        return billMap;
    }

    /**
     * 获取不可读字段
     */
    public static Map<Object, Set<String>> getCanNotReadFields(PermissionService permissionService, long userId, String appId,
                                                               String entityNumber, List<Object> ids, boolean isGetFullName) {

        CheckPermissionParam permissionParam = new CheckPermissionParam(userId, appId, entityNumber, ids);

        permissionParam.setUseFullName(isGetFullName);
        CardPermissionChecker permissionChecker = new CardPermissionChecker(permissionParam);
        return permissionChecker.getCanNotReadFields();
    }

    private static void addRelatedQueryField(Map<String, Set<String>> queryFieldsMap) {
        String entityNumber = null;
        Set<String> fields = null;
        MainEntityType entityType = null;
        for (Map.Entry<String, Set<String>> entry : queryFieldsMap.entrySet()) {
            entityNumber = entry.getKey();
            fields = entry.getValue();
            if (fields == null || fields.isEmpty()) {
                continue;
            }
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Set<String> relatedProps = new HashSet<>(16);
            DynamicProperty property = null;
            AmountProp amountProp = null;
            String propName = null;
            for (String field : fields) {
                property = entityType.getProperty(field);
                if(property instanceof AmountProp) {
                    amountProp = (AmountProp) property;
                    propName = amountProp.getControlPropName();
                    if(WfUtils.isNotEmpty(propName)) {
                        relatedProps.add(propName);
                    }
                }
            }
            fields.addAll(relatedProps);
        }
    }

    private static void initBillRelationCardData(Map<String, List<BillRelation>> billCardMap, BillCardTpl billCardTpl,
                                                 Map<String, Set<String>> queryFieldsMap, Map<String, List<Object>> billIdMap, Map<Object, String> billIdLayoutMap) {
        //初始化关系图模板数据
        String nameField = null;
        String departmentField = null;
        String statusField = null;
        Class<?> pkType = null;
        for (Map.Entry<String, List<BillRelation>> entry : billCardMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<Object> ids = billIdMap.get(entityNumber);
            List<BillRelation> relations = entry.getValue();
            if (ids == null) {
                ids = new ArrayList<>(relations.size());
                billIdMap.put(entityNumber, ids);
            }

            nameField = null;
            departmentField = null;
            statusField = null;
            List<String> fields = null;

            if (billCardTpl != null) {
                fields = billCardTpl.getShowContents(entityNumber);
                if (fields != null && !fields.isEmpty()) {
                    nameField = fields.get(0);
                    int size = fields.size();
                    if (size > 1) {
                        departmentField = fields.get(1);
                    }
                    if (size > 2) {
                        statusField = fields.get(2);
                    }
                    queryFieldsMap.put(entityNumber, getCardDataFields(fields));
                }
            }
            pkType = getEntityPKType(entityNumber);
            for (BillRelation relation : relations) {
                if (WfUtils.isEmpty(relation.getBusinessKey())) {
                    continue;
                }
                BillCardData cardData = relation.getCardData();
                cardData.setNameField(nameField);
                cardData.setDepartmentField(departmentField);
                cardData.setStatusField(statusField);

                Object id = relation.getBusinessKey();
                if (isLongType(pkType)) {
                    id = Long.valueOf(relation.getBusinessKey());
                }
                ids.add(id);
                billIdLayoutMap.put(id, relation.getLayoutFormId());
            }
        }
    }

    public static boolean isLongType(Class<?> pkType) {
        return pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType));
    }

    public static Class<?> getEntityPKType(String entityNumber) {
        Class<?> pkType = pkTypeMap.get(entityNumber);
        if (pkType != null) {
            return pkType;
        }
        MainEntityType entityType = null;
        try {
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            pkType = entityType.getPrimaryKey().getPropertyType();
            pkTypeMap.put(entityNumber, pkType);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return pkType;
    }

    private static String getQueryFields(Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int size = fields.size();

        for (String field : fields) {
            sb.append(field);
            if (index < size - 1) {
                sb.append(',');
            }
            index++;
        }
        return sb.toString();
    }

    private static Set<String> getCardDataFields(List<String> contents) {
        //初始化关系图模板需要的实体字段
        int size = Math.min(contents.size(), 3);
        Set<String> fields = new HashSet<>(16);

        Pattern normalPattern = Pattern.compile("\\{\\s*(model\\.)?([\\w\\.]+?)\\s*\\}");
        Pattern functionPattern = Pattern.compile("\\{\\s*\\w+\\((model\\.)?([\\w\\.]+?)\\)\\s*\\}");
        for (int i = 0; i < size; i++) {
            fields.addAll(getEntityField(contents.get(i), normalPattern, functionPattern));
        }
        return fields;
    }

    private static List<String> getEntityField(String expression, Pattern normalPattern, Pattern functionPattern) {
        List<String> fields = new ArrayList<>();
        Matcher matcher = normalPattern.matcher(expression);
        while (matcher.find()) {
            fields.add(matcher.group(2));
        }
        matcher = functionPattern.matcher(expression);
        while (matcher.find()) {
            fields.add(matcher.group(2));
        }
        return fields;
    }


    public static Map<String, BillCardTpl> getBillCardDataFields(Set<String> entityNumbers) {

        Map<String, BillCardTpl> billCardTplMap = new HashMap<>();

        Set<String> distinctSet = new HashSet<>(16);
        Map<Long, String> map = new HashMap<>(16);
        Map<Long, String> typeMap = new HashMap<>(16);


        // 单据类型以参数方式绑定
        String inCondition = "(" + Joiner.on(",").join(Collections.nCopies(entityNumbers.size(), "?")) + ")";
        List<Object> cfgParams = new ArrayList<>(entityNumbers.size() + 1);
        cfgParams.add(true);
        cfgParams.addAll(entityNumbers);
        String key = "wf.engine.findBillRelationCardConfig";
        String sql = "SELECT FID, FBILLTYPE, FSUMMARYTPL FROM T_WF_MBILLSUMMARYCFG WHERE FSUMMARYTPL in ('bpm_billrelation_cardtpl', 'bpm_billrelation_stkcard') AND FENABLE = ? AND FBILLTYPE IN %s ORDER BY FMODIFYTIME DESC";
        try (DataSet ds = DB.queryDataSet(key, DBRoute.workflow, String.format(sql, inCondition), cfgParams.toArray(new Object[0]))) {

            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Row row = iter.next();
                String billType = row.getString("FBILLTYPE");
                String summaryTpl = row.getString("FSUMMARYTPL");
                String k = String.format("%s-%s", billType, summaryTpl);

                //通过影响行可能导致一对多
                if (distinctSet.add(k)) {
                    Long id = row.getLong("FID");
                    map.put(id, billType);
                    typeMap.put(id, summaryTpl);
                }

            }
        }

        if (map.isEmpty()) {
            return billCardTplMap;
        }

        key = "wf.engine.findBillRelationCardConfigFields";
        int size = map.size();
        List<String> list = new ArrayList<>(size);
        for(int i = 0; i < size; i++){
            list.add("?");
        }
        String join = Joiner.on(",").join(list);
        sql = "select " +
                " cfg.fid, " +
                " cfg.fentryid, " +
                " cfg.fseq, " +
                " case " +
                "  when lang.fshowcontentmul is null then cfg.fshowcontentmul " +
                "  when lang.fshowcontentmul = ' ' then cfg.fshowcontentmul " +
                "  else lang .fshowcontentmul " +
                " end fshowcontentmul, " +
                " cfg.fshowcontent , " +
                "lang.flocaleid, " +
                " cfg.ffieldkey , " +
                " cfg.faggregatefunction " +
                "from " +
                " t_wf_mbillsumarycfgentry as cfg " +
                "left join t_wf_mbillsumarycfgentry_l as lang on " +
                " cfg.fentryid = lang.fentryid " +
                " and (lang.flocaleid = ? " +
                " or lang.flocaleid is null) " +
                "where " +
                "  fid in (" + join + ") order by " +
                " fid, " +
                " fseq";
        ArrayList<Object> params = new ArrayList<>(map.keySet());
        //第一个多语语种
        params.add(0,RequestContext.get().getLang().name());
        Object[] objects = params.toArray(new Object[0]);

        //i18n非统一框架的解析方式(解析优先级: 第一优先级: 当前语种 第二优先级: 字段值)

        String format = String.format(sql, getInCondition(map.keySet()));
        try (DataSet ds1 = DB.queryDataSet(key, DBRoute.workflow, format, objects)) {
            for (Iterator<Row> iter = ds1.iterator(); iter.hasNext();) {
                Row row = iter.next();
                Long id = row.getLong("FID");
                String entityNumber = map.get(id);
                String type = typeMap.get(id);
                BillCardTpl billCardTpl = billCardTplMap.get(type);
                if (billCardTpl == null) {
                    billCardTpl = new BillCardTpl(type);
                    billCardTplMap.put(type, billCardTpl);
                }
                String field = row.getString("FFIELDKEY");

                String showContent = row.getString("fshowcontentmul");
                if(StringUtils.isEmpty(showContent)){
                    showContent = row.getString("fshowcontent");
                }
                String aggregateFunction = row.getString("FAGGREGATEFUNCTION");
                billCardTpl.addBillCardTplConfig(entityNumber, field, aggregateFunction, showContent);
            }
        }
        return billCardTplMap;
    }

    public static Map<Long, List<String>> groupBillsByBillType(String entityNumber, List<String> businessKeys) {

        String billTypeField = null;
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if(entityType instanceof BillEntityType) {
                billTypeField = ((BillEntityType)entityType).getBillType();
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        if(WfUtils.isEmpty(billTypeField)) {
            log.debug(String.format("%s no billtype.", entityNumber));
            return null;
        }

        List<String> ids = null;
        String fields = String.format("id,%s",billTypeField);
        Map<Long, List<String>> ret = new LinkedHashMap<>(16);
        QFilter[] filters = null;
        if (isLongType(getEntityPKType(entityNumber))) {
            filters = new QFilter[]{new QFilter("id", "in", BizFlowUtil.getLongBusinessKeys(businessKeys))};
        } else {
            filters = new QFilter[]{new QFilter("id", "in", businessKeys)};
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, fields, filters);
        if(bills == null || bills.isEmpty()) {
            log.debug("bill not exists.");
            return null;
        }
        Map<String, DynamicObject> billMap = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            billMap.put(bill.getString("id"), bill);
        }
        DynamicObject bill = null;
        for(String businessKey : businessKeys) {
            bill = billMap.get(businessKey);
            if(bill == null) {
                continue;
            }
            Long billType = bill.getLong(billTypeField);
            if(WfUtils.isEmpty(billType)) {
                continue;
            }
            ids = ret.get(billType);
            if(ids == null) {
                ids = new ArrayList<>();
                ret.put(billType, ids);
            }
            ids.add(String.valueOf(bill.get("id")));
        }

        return ret;
    }

    public static Map<Long, BillTypeInfo> getBillTypeInfos(Set<Long> billTypeIds) {

        int size = billTypeIds.size();
        Map<Long, BillTypeInfo> billTypeMap = new HashMap<>(size);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", billTypeIds)};
        DynamicObjectCollection billTypes = QueryServiceHelper.query("bos_billtype", "id,name,layoutsolution", filters);

        BillTypeInfo billTypeInfo = null;
        List<BillTypeInfo> billTypeInfos = null;

        Map<String ,List<BillTypeInfo>> formBillTypeMap = new HashMap<>(size);
        for (DynamicObject billType : billTypes) {
            long id = billType.getLong("id");
            String formMetaId = billType.getString("layoutsolution");
            billTypeInfos = formBillTypeMap.get(formMetaId);
            if (billTypeInfos == null) {
                billTypeInfos = new ArrayList<>();
                formBillTypeMap.put(formMetaId, billTypeInfos);
            }
            billTypeInfo = new BillTypeInfo(id, billType.getString("name"), null);
            billTypeInfos.add(billTypeInfo);
            billTypeMap.put(id, billTypeInfo);
        }

        filters = new QFilter[]{new QFilter("id", "in", formBillTypeMap.keySet())};
        DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "id,number", filters);

        for(DynamicObject formMeta : formMetas) {
            billTypeInfos = formBillTypeMap.get(formMeta.getString("id"));
            for(BillTypeInfo info : billTypeInfos) {
                info.setLayout(formMeta.getString("number"));
            }
        }
        return billTypeMap;
    }

    @Deprecated
    public static void addFlowInProcessAndConnect(kd.bos.workflow.bpmn.model.Process process, BillRelation source, SequenceFlow flow, BillRelation target) {
        addFlowInProcessAndConnect(new HashMap(), process, source, flow, target);
    }

    public static void addFlowInProcessAndConnect(Map<String, BillRelation> relMap, kd.bos.workflow.bpmn.model.Process process, BillRelation source, SequenceFlow flow, BillRelation target) {
        process.addFlowElement(flow);
        target.getSrcFlows().add(flow);
        source.getTgtFlows().add(flow);
        flow.setTargetRef(target.getResourceId(relMap));
        flow.setSourceRef(source.getResourceId(relMap));

        addOutgoingFlows(source.getSelf(relMap), flow);
    }

    private static void addOutgoingFlows(FlowElement parent, SequenceFlow flow) {
        if (parent instanceof FlowNode) {
            ((FlowNode) parent).getOutgoingFlows().add(flow);
        }
    }

    public static void removeElementFromProcss(kd.bos.workflow.bpmn.model.Process process, FlowElement element) {
        process.removeFlowElement(element.getId());
        if (element instanceof FlowNode) {
            FlowNode node = (FlowNode) element;
            List<SequenceFlow> flows = node.getIncomingFlows();
            for (SequenceFlow flow : flows) {
                process.removeFlowElement(flow.getId());
            }
            flows = node.getOutgoingFlows();
            for (SequenceFlow flow : flows) {
                process.removeFlowElement(flow.getId());
            }
        }
    }

    @Deprecated
    public static void connectRelation(kd.bos.workflow.bpmn.model.Process process, SequenceFlow flow, BillRelation relation, BillRelation terminal, boolean source) {
        connectRelation(new HashMap(), process, flow, relation, terminal, source);
    }

    public static void connectRelation(Map<String, BillRelation> relMap, kd.bos.workflow.bpmn.model.Process process, SequenceFlow flow, BillRelation relation, BillRelation terminal, boolean source) {
        connectRelation(relMap, process, flow, relation, terminal, -1, source);
    }

    @Deprecated
    public static void connectRelation(kd.bos.workflow.bpmn.model.Process process, SequenceFlow flow, BillRelation relation, BillRelation terminal, int index, boolean source) {
        connectRelation(new HashMap(), process, flow, relation, terminal, index, source);
    }
    public static void connectRelation(Map<String, BillRelation> relMap, kd.bos.workflow.bpmn.model.Process process, SequenceFlow flow, BillRelation relation, BillRelation terminal, int index, boolean source) {
        if (source) {
        	List<BillRelation> targets = terminal.getTargets();
            if (index > -1 && index <= targets.size()) {
                targets.add(index, relation);
            } else {
                targets.add(relation);
            }
            relation.getSources().add(terminal);

        if (process != null && flow != null) { addFlowInProcessAndConnect(relMap, process, terminal, flow, relation); }
        } else {
        	List<BillRelation> sources = terminal.getSources();
            if (index > -1 && index <= sources.size()) {
                sources.add(index, relation);
            } else {
                sources.add(relation);
            }
            relation.getTargets().add(terminal);

        if (process != null && flow != null) { addFlowInProcessAndConnect(relMap, process, relation, flow, terminal); }
        }
    }

    @Deprecated
    public static int disconnectRelation(BillRelation relation, BillRelation terminal, boolean source) {
        return disconnectRelation(new kd.bos.workflow.bpmn.model.Process(), relation, terminal, source);
    }

    @Deprecated
    public static int disconnectRelation(kd.bos.workflow.bpmn.model.Process process, BillRelation relation, BillRelation terminal, boolean source) {
        return disconnectRelation(new HashMap(), process, relation, terminal, source);
    }

    public static int disconnectRelation(Map<String, BillRelation> relMap, kd.bos.workflow.bpmn.model.Process process, BillRelation relation, BillRelation terminal, boolean source) {
        int index = -1;
        if (source) {
            index = terminal.getTargets().indexOf(relation);
            if (index > -1) {
                //terminal等同于relation的sources
                terminal.getTargets().remove(index);
                relation.getSources().remove(terminal);
                if(process != null) { disconnectSequenceFlow(relMap, process, terminal, relation); }
            } else {
                log.debug(String.format("No relation in targets, disconnect failed. " +
                                "relation: %s, terminal: %s, source: %s",
                        relation, terminal, source));
            }
        } else {
            index = terminal.getSources().indexOf(relation);
            if (index > -1) {
                terminal.getSources().remove(index);
                relation.getTargets().remove(terminal);
                if(process != null) { disconnectSequenceFlow(relMap, process, relation, terminal); }
            } else {
                log.debug(String.format("No relation in sources, disconnect failed. " +
                                "relation: %s, terminal: %s, source: %s",
                        relation, terminal, source));
            }
        }
        return index;
    }

    private static void disconnectSequenceFlow(Map<String, BillRelation> relMap, kd.bos.workflow.bpmn.model.Process process, BillRelation source, BillRelation target) {
        String src = source.getResourceId(relMap);
        String tgt = target.getResourceId(relMap);

        Iterator<SequenceFlow> iterator = source.getTgtFlows().iterator();
        while (iterator.hasNext()) {
            SequenceFlow flow = iterator.next();
            if (flow.getSourceRef().equals(src) &&
                    flow.getTargetRef().equals(tgt)) {
                iterator.remove();
                process.removeFlowElement(flow.getId());
                break;
            }
        }

        iterator = target.getSrcFlows().iterator();
        while (iterator.hasNext()) {
            SequenceFlow flow = iterator.next();
            if (flow.getSourceRef().equals(src) &&
                    flow.getTargetRef().equals(tgt)) {
                iterator.remove();
                process.removeFlowElement(flow.getId());
                break;
            }
        }
    }

    public static FlowNode createStackedTask(BpmnModel bpmnModel, String stackedNodeId) {
        String stencilType = "stackedCard";
        return (FlowNode) createFlowElement(bpmnModel, stencilType, stackedNodeId);
    }

    public static StackedBillRelation createStackedBillRelation(List<BillRelation> relations) {
        return createStackedBillRelation(null, relations);
    }

    public static StackedBillRelation createStackedBillRelation(FlowNode stackedTask, List<BillRelation> relations) {
        BillRelation template = relations.get(0);
        StackedBillRelation stacked = new StackedBillRelation();
        stacked.setEntityName(template.getEntityName());
        stacked.setEntityNumber(template.getEntityNumber());
        stacked.setBusinessKey(template.getBusinessKey());
        stacked.setUniqueKey(template.getUniqueKey());

        stacked.setSelf(stackedTask);
        //只能是同一类型状态的堆叠此处才准确
        stacked.setStatus(template.getStatus());
        stacked.setAccountId(template.getAccountId());
        stacked.setTenantId(template.getTenantId());

        for (BillRelation relation : relations) {
            if (relation instanceof StackedBillRelation) {
                stacked.addStackedBusKeys(((StackedBillRelation)relation).getStackedBusKeys());
            } else {
                stacked.addStackedBusKey(relation.getBusinessKey());
            }
        }
        return stacked;
    }

    public static Map<String, BillCardPlugin> getBillRelationCardPlugin(Set<String> entityNumbers) {
        Map<String, BillCardPlugin> pluginMap = new HashMap<>(entityNumbers.size());
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        QFilter[] filters = new QFilter[]{new QFilter("entitynumber", "in", entityNumbers)};
        String fields = String.format("%s,%s,%s,%s", "entitynumber", "pushstatusplugin", "permissionsplugin", "configstr");
        List<BillSubjectModelEntity> entities = service.getRepositoryService().findEntitiesByFilters(
                "wf_billsubjectmodel", filters, fields, null);

        if(entities.isEmpty()) {
            return pluginMap;
        }

        BillCardPlugin plugin = null;
        for(BillSubjectModelEntity entity : entities) {
            plugin = new BillCardPlugin();
            plugin.setPushStatusPlugin(entity.getPushStatusPlugin());
            plugin.setPermissionsPlugin(entity.getPermissionsPlugin());
            plugin.setConfigStr(entity.getConfigStr());
            pluginMap.put(entity.getEntityNumber(), plugin);
        }

        return pluginMap;
    }

    public static void initEntityBillNoField(Map<String, String> fieldMap, Set<String> entityNumbers) {
        for(String entityNumber : entityNumbers) {
            if(WfUtils.isEmpty(entityNumber)) {
                continue;
            }
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                if(entityType instanceof BillEntityType) {
                    fieldMap.put(entityNumber, ((BillEntityType)entityType).getBillNo());
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * 查询单据编号, 按单据唯一键放入billNoMap
     * @param entityNumber 单据实体编号
     * @param billIds 单据主键
     * @param billNoField 单据编号字段
     * @param billNoMap 唯一键与单据编号的映射
     */
    public static void initEntityBillNoMap(String entityNumber, Set<String> billIds, String billNoField,
                                           Map<String, String> billNoMap) {
        if(WfUtils.isEmpty(billNoField)) {
            log.debug(String.format("%s has no billNo field.", entityNumber));
            return;
        }
        Class<?> pkType = BizFlowGraphUtil.getEntityPKType(entityNumber);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", (BizFlowGraphUtil.isLongType(pkType)
                ? BizFlowUtil.getLongBusinessKeys(billIds) : billIds))};
        DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, String.format("id,%s", billNoField), filters);
        String businessKey = null;
        for(DynamicObject bill : bills) {
            businessKey = bill.getString("id");
            billNoMap.put(BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey), bill.getString(billNoField));
        }
    }

    private static String getInCondition(Collection values) {
        int index = 0;
        int size = values.size();
        StringBuilder sb = new StringBuilder("(");
        for (Object value : values) {
            if (value instanceof Number) {
                sb.append(value);
            } else {
                sb.append('\'').append(value).append('\'');
            }
            if (index < size - 1) {
                sb.append(',');
            }
            index++;
        }
        sb.append(')');
        return sb.toString();
    }

    public static Map<Object, Boolean> checkPermission(PermissionService permissionService, Long userId, String appId, String entityNumber, List<Object> ids) {
        CheckPermissionParam permissionParam = new CheckPermissionParam(userId, appId, entityNumber, ids);
        return checkPermission(permissionParam, false);
    }

    /**
     *
     * @param enableBillType 是否开启了图堆叠分组按照单据类型来
     */
    private static Map<Object, Boolean> checkPermission(CheckPermissionParam permissionParam, boolean enableBillType) {
        CardPermissionChecker permissionChecker = null;
        permissionChecker = new CardPermissionChecker(permissionParam);
        return permissionChecker.checkPermission(permissionParam);
    }

    /**
     * 判断单据类型是否需要进行权限校验
     * @param entityNumber 实体编号
     * @param permStrategy 权限策略
     */
    public static boolean needVerifyPermission(String entityNumber, String permStrategy) {
        if (!"none".equals(permStrategy)) {
            return true;
        }
        // 无这个业务对象不需要验权
        if (WfUtils.isEmpty(entityNumber)) {
            return false;
        }
        // 配置的业务对象需要验权
        Set<String> forceCheckEntities = getForceCheckPermEntities();
        return forceCheckEntities.contains(entityNumber);
    }

    /**
     * 获取需要强制权限检查的实体编码集合
     * 通过配置中心 billrelation.forceCheckPermEntities 配置, 以逗号分隔
     * @return 实体编码集合
     */
    private static Set<String> getForceCheckPermEntities() {
        Object configVal = WfConfigurationUtil.getConfigCenterVal("billrelation.forceCheckPermEntities");
        if (configVal == null) {
            return Collections.emptySet();
        }
        String value = String.valueOf(configVal);
        if (WfUtils.isEmpty(value)) {
            return Collections.emptySet();
        }

        Set<String> entities = new HashSet<>(8);
        for (String entity : value.split(",")) {
            String trimmed = entity.trim();
            if (!trimmed.isEmpty()) {
                entities.add(trimmed);
            }
        }

        if (!entities.isEmpty()) {
            expandInheritedEntities(entities);
        }

        return entities;
    }

    /**
     * 递归查找继承链：给出的实体若有子类（继承自该实体的单据），也一并加入验权名单。
     */
    private static void expandInheritedEntities(Set<String> entities) {
        try {
            QFilter numberFilter = new QFilter("number", "in", entities.toArray(new String[0]));
            DynamicObjectCollection parentForms = QueryServiceHelper.query("bos_formmeta", "id",
                    new QFilter[]{numberFilter});
            List<String> parentIds = new ArrayList<>();
            for (DynamicObject form : parentForms) {
                parentIds.add(form.getString("id"));
            }
            if (parentIds.isEmpty()) {
                return;
            }
            Set<String> processedIds = new HashSet<>(parentIds);
            List<String> currentLevelIds = new ArrayList<>(parentIds);
            int maxDepth = 10;
            int depth = 0;
            while (!currentLevelIds.isEmpty() && depth < maxDepth) {
                depth++;
                QFilter parentFilter = new QFilter("parentid", "in", currentLevelIds.toArray(new String[0]));
                // 只查询type为0的子表单
                QFilter typeFilter = new QFilter("type", "=", "0");
                DynamicObjectCollection childForms = QueryServiceHelper.query("bos_formmeta", "id,number",
                        new QFilter[]{parentFilter, typeFilter});
                List<String> nextLevelIds = new ArrayList<>();
                for (DynamicObject child : childForms) {
                    String childNumber = child.getString("number");
                    String childId = child.getString("id");
                    if (WfUtils.isNotEmpty(childNumber)) {
                        entities.add(childNumber);
                    }
                    if (WfUtils.isNotEmpty(childId) && processedIds.add(childId)) {
                        nextLevelIds.add(childId);
                    }
                }
                currentLevelIds = nextLevelIds;
            }
        } catch (Exception e) {
            log.warn("expandInheritedEntities error: " + e.getMessage());
        }
    }

    /**
     * 根据单据主题模型的配置, 判断当前单据实体的流程图卡片是否打开单据列表查看单据
     */
    public static boolean isCardClickOpenList(String entityNumber) {
        if (WfUtils.isEmpty(entityNumber)) {
            return false;
        }
        try {
            WorkflowService service = ServiceFactory.getService(WorkflowService.class);
            QFilter[] filters = new QFilter[]{new QFilter("entitynumber", "=", entityNumber)};
            List<BillSubjectModelEntity> entities = service.getRepositoryService().findEntitiesByFilters(
                    "wf_billsubjectmodel", filters, "configstr", null);
            if (entities == null || entities.isEmpty()) {
                return false;
            }
            // 获取配置字符串
            String configStr = entities.get(0).getConfigStr();
            Boolean configVal = getConfigBoolean(configStr, "cardclickopenlist");
            return configVal != null && configVal;
        } catch (Exception e) {
            log.error(String.format("isCardClickOpenList error, entityNumber: %s, %s",
                    entityNumber, WfUtils.getExceptionStacktrace(e)));
            return false;
        }
    }

    public static Boolean getConfigBoolean(String configStr, String key) {
        if (WfUtils.isEmpty(configStr)) {
            return null;
        }
        try {
            JSONObject config = JSON.parseObject(configStr);
            if (config == null || !config.containsKey(key)) {
                return null;
            }
            return config.getBoolean(key);
        } catch (Exception e) {
            log.error(String.format("parse configStr error, key: %s, configStr: %s",
                    key, configStr));
        }
        return null;
    }

    /**
     * 按用户权限过滤单据ID列表。
     *
     * @param ids         待过滤的单据主键列表（字符串形式）
     * @param entityNumber 单据实体编号
     * @param appId        应用标识
     * @return 有权限的 ID 列表（已保持原顺序）
     */
    public static List<String> filterBillIdsByPermission(List<String> ids, String entityNumber, String appId) {
        if (ids == null || ids.isEmpty() || WfUtils.isEmpty(entityNumber)) {
            return ids;
        }
        try {
            long userId = RequestContext.get().getCurrUserId();
            // 来源于消息中心的处理
            String resolvedAppId = getAppId(entityNumber, appId);

            // 将字符串 ID 转为对象 ID（与 getBillCardData 一致）
            List<Object> objectIds = convertStringIdsToObjectIds(ids, entityNumber);
            if (objectIds.isEmpty()) {
                return new ArrayList<>();
            }

            PermissionService permissionService =
                    kd.bos.service.ServiceFactory.getService(PermissionService.class);
            // 无权限结果时返回空列表
            Map<Object, Boolean> permMap = checkPermission(permissionService, userId, resolvedAppId,
                    entityNumber, objectIds);
            if (permMap == null || permMap.isEmpty()) {
                log.debug(String.format("filterBillIdsByPermission: user %s has no permission for %s, total: %d, permitted: 0",
                    userId, entityNumber, ids.size()));
                return new ArrayList<>();
            }

            List<String> filteredIds = new ArrayList<>(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                if (Boolean.TRUE.equals(permMap.get(objectIds.get(i)))) {
                    filteredIds.add(ids.get(i));
                }
            }
            log.debug(String.format("filterBillIdsByPermission: user %s, entityNumber %s, total: %d, permitted: %d",
                    userId, entityNumber, ids.size(), filteredIds.size()));
            return filteredIds;
        } catch (Exception e) {
            log.error(String.format("filterBillIdsByPermission error, entityNumber: %s, %s",
                    entityNumber, WfUtils.getExceptionStacktrace(e)));
            return new ArrayList<>();
        }
    }


    private static List<Object> convertStringIdsToObjectIds(List<String> ids, String entityNumber) {
        List<Object> objectIds = new ArrayList<>(ids.size());
        Class<?> pkType = null;
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            pkType = entityType.getPrimaryKey().getPropertyType();
        } catch (Exception e) {
            log.error(String.format("convertStringIdsToObjectIds getDataEntityType error: %s", entityNumber));
        }
        boolean isLongPk = pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType));
        for (String id : ids) {
            try {
                objectIds.add(isLongPk ? Long.valueOf(id) : id);
            } catch (NumberFormatException e) {
                objectIds.add(id);
                log.warn(String.format("convertStringIdsToObjectIds NumberFormatException: %s", id));
            }
        }
        return objectIds;
    }

    public static Map<String, String> getSpecEntityAppIdMapping() {
        Map<String, String> mapping = new HashMap<>(16);

        String config = (String)WfConfigurationUtil.getConfigCenterVal("workflow.config.entityApplicationMapping");
        if (WfUtils.isNotEmpty(config)) {
            try {
                JSONObject ret = JSON.parseObject(config);
                for(Map.Entry<String, Object> entry : ret.entrySet()) {
                    mapping.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            } catch (Exception e) {
                log.warn(WfUtils.getExceptionStacktrace(e));
            }
        }

        return mapping;
    }

    /**
     * 判断单据是跨租户的
     * @param tenantId 业务关联租户号
     * @param accountId 业务关联账套id
     * @return true: 跨租户, false: 非跨租户
     */
    public static boolean isCrossTenant(String tenantId, String accountId){
        if(tenantId == null && accountId == null){
            return false;
        }
        RequestContext requestContext = RequestContext.get();
        if(requestContext == null){
            return false;
        }
        String tpl = "%s.%s";
        String contextTenant = requestContext.getTenantId();
        String contextAccount = requestContext.getAccountId();
        return !String.format(tpl, tenantId, accountId).equals(String.format(tpl, contextTenant, contextAccount));
    }

    public static String getAppId(String entityNumber, String appId) {

        boolean isFromMsgCenter = "wftask".equals(appId);
        //来源于消息中心的处理
        if (isFromMsgCenter) {
            Map<String, String> entityAppIdMap = getSpecEntityAppIdMapping();
            appId = entityAppIdMap.get(entityNumber);
        }
        return appId;
    }

    /**
     * 根据表达式副本获取字段在表达式中的字段
     *
     * @param expression       对应的表达式
     * @param canNotReadFields 字段全名
     * @return 该字段在表达式中不可读取的表达式字段获取
     */
    public static String getExpressionWithCanNotReadFields(String expression, Set<String> canNotReadFields) {
        if (WfUtils.isEmpty(expression) || WfUtils.isEmptyForCollection(canNotReadFields)) {
            return expression;
        }

        // 获取表达式中所有的{}/()包含的字段
        // <'{}',‘上下文'>
        Map<String, Set<String>> expFiledMap = getAllExpressionField(expression);
        if (expFiledMap != null) {
            Set<String> filedSet = expFiledMap.get("filedSet");
            Set<String> expContextSet = expFiledMap.get("expContextSet");
            Set<String> canNotReadContexts = new HashSet<>(16);
            for (String expFiled : filedSet) {
                if (!isExpFiledCanRead(expFiled, canNotReadFields)) {
                    for (String expContext : expContextSet) {
                        if (expContext.contains(expFiled)) {
                            canNotReadContexts.add(expContext);
                        }
                    }
                }
            }
            for (String canNotReadContext : canNotReadContexts) {
                expression = expression.replaceAll(canNotReadContext, CANNOTREAD_VALUE);
            }
        }
        return expression;
    }

    /**
     * 表达式字段是否可读（不可读）的字段
     *
     * @param expFiled         表达式字段
     * @param canNotReadFields 不可读字段
     */
    private static boolean isExpFiledCanRead(String expFiled, Set<String> canNotReadFields) {
        for (String canNotReadField : canNotReadFields) {
            if (expFiled.equals(canNotReadField) ||
                    expFiled.equals(String.format("model.%s", canNotReadField))
                    //字段为样例{QL_myinfo.ENTITY_I18N_CAPTION}
                    || expFiled.startsWith(String.format("%s.", canNotReadField))
                    || expFiled.startsWith(String.format("model.%s.", canNotReadField))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取所有的表达式{}的字段和上下文
     *
     * @param expression 全表达式
     * @return 所有字段列表,字段的上下文表达式列表
     */
    private static Map<String, Set<String>> getAllExpressionField(String expression) {
        Map<String, Set<String>> result = new HashMap<>();
        if (WfUtils.isEmpty(expression)) {
            return result;
        }
        Set<String> filedSet = new HashSet<>(16);
        Set<String> expContextSet = new HashSet<>(16);
        int endIndex = expression.lastIndexOf('}');
        int startIndex = expression.indexOf('{');
        List<Integer> headIndexs = new ArrayList<>(10);
        List<Integer> endIndexs = new ArrayList<>(10);

        List<Integer> headContextIndexs = new ArrayList<>(10);
        List<Integer> endContextIndexs = new ArrayList<>(10);

        if (endIndex > 0 && startIndex >= 0 && startIndex < endIndex) {
            char[] erpArr = expression.toCharArray();
            // 字段开头位置
            int beginFeildIndex = -1;
            // 字段结尾位置
            int endFeildIndex = -1;
            // 表达式开头位置
            int beginContextIndex = -1;
            // 表达式结尾位置
            int endContextIndex = -1;
            // 左右大括号计数
            int countContextLeft = 0;
            int countContextRight = 0;
            for (int i = 0; i < erpArr.length; i++) {
                if (erpArr[i] == '{' || erpArr[i] == '(') {
                    beginFeildIndex = i;
                    if (erpArr[i] == '{') {
                        countContextLeft++;
                        if (beginContextIndex == -1) {
                            beginContextIndex = i;
                        }
                    }
                } else if (erpArr[i] == '}' || erpArr[i] == ')') {
                    endFeildIndex = i;
                    if (beginFeildIndex != -1) {
                        headIndexs.add(beginFeildIndex);
                        endIndexs.add(endFeildIndex);
                        beginFeildIndex = -1;
                    }
                    if (erpArr[i] == '}') {
                        endContextIndex = i;
                        countContextRight++;
                        if (countContextLeft == countContextRight && countContextLeft > 0) {
                            headContextIndexs.add(beginContextIndex);
                            endContextIndexs.add(endContextIndex);
                            beginContextIndex = -1;
                        }
                    }

                }

            }
            // 表达式中的字段
            if (!headIndexs.isEmpty()) {
                for (int i = 0; i < headIndexs.size(); i++) {
                    String fieldScope = expression.substring(headIndexs.get(i) + 1, endIndexs.get(i));
                    filedSet.add(fieldScope);
                }
            }
            // 用于替换的字段的表达式上下文
            if (!headContextIndexs.isEmpty()) {
                for (int i = 0; i < headContextIndexs.size(); i++) {
                    String expContext = expression.substring(headContextIndexs.get(i), endContextIndexs.get(i) + 1);
                    expContext = expContext.replaceAll("\\{", "\\\\{");
                    expContext = expContext.replaceAll("\\}", "\\\\}");
                    expContext = expContext.replaceAll("\\(", "\\\\(");
                    expContext = expContext.replaceAll("\\)", "\\\\)");
                    expContextSet.add(expContext);
                }
            }
        }
        result.put("filedSet", filedSet);
        result.put("expContextSet", expContextSet);
        return result;
    }

}
