/*
 * Builds the graph of BillRelation objects around one bill from provider data, using row type R,
 * upstream node type U and downstream node type D. buildBillRelation first builds the downstream
 * side and then the upstream side, which collects the roots. It may then check the result for
 * cycles, and finally records every reached bill per entity in paramData. Before nodes become
 * relations, registered extensions can add rows, either by querying target bills through a
 * configured field condition or by calling a service that replaces the node; a breadth-first queue
 * that tracks the rows on each path drives this step. When a level holds at least stackSize bills,
 * bills of one entity, optionally split by bill type, fold into one StackedBillRelation, and
 * stackedUniqueKeyMap lets a lookup of any folded bill find that stacked relation.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.relagraph.ExtRegisterInfo;

/**
 * Generic over the provider P and the three types it works with, so one algorithm serves every
 * provider; row identity relies on R's equals and hashCode, because rows are kept in sets and used
 * as map keys throughout.
 */
public class BusinessKeyBillRelationBuilder<P extends AbstractBusinessKeyRelationGraphProvider<R, U, D>, R, U, D> {
    /**
     * Threshold read from BizFlowGraphUtil at construction. A level, and then each entity group
     * inside it, with at least this many bills is folded into a stacked relation; with a threshold
     * of 5, for example, five target bills stack and four stay separate.
     */
    private int stackSize;
    /**
     * True only when the configured stack type is exactly "billtype"; in that case each entity
     * group is further split by bill type before stacking, and each part carries its BillTypeInfo.
     */
    private boolean enableBillType;
    /**
     * Maps the unique key of each stacked bill except the first in its list to the unique key of
     * the stacked relation holding it. createStackedBillRelation fills it, getExistingBillRelation
     * reads it, and buildBillRelation clears it once both directions are built, so it is shared
     * between the downstream and upstream passes of one build only.
     */
    private Map<String, String> stackedUniqueKeyMap = new HashMap(32);
    /**
     * Entity number and primary key of the bill whose graph is being built. Every
     * buildBillRelation call overwrites them, and the extension, chain-check and error-caching
     * methods read them, so buildBillRelation must run before any of them.
     */
    protected String billEntityNumber;
    protected String billPrimaryKey;
    protected P provider;
    /**
     * Chooses the stacked unique key format: when true the key includes all sorted bill ids of the
     * stack, otherwise only the entity and the first bill's key.
     */
    private boolean isStackedUniKeyUseNew;
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * All configuration is read once here, so a configuration change after construction does not
     * affect an existing builder.
     */
    public BusinessKeyBillRelationBuilder(P provider) {
        this.stackSize = BizFlowGraphUtil.getBillRelationGraphStackSize();
        this.provider = provider;
        this.enableBillType = "billtype".equals(WfConfigurationUtil.getBillRelationGraphStackType());
        this.isStackedUniKeyUseNew = WfConfigurationUtil.getBillGraphStackedUniKeyUseNew();
    }

    /**
     * The downstream pass runs first and only attaches targets under current; the upstream pass
     * then fills roots with the topmost source relations. Both passes share paramData's relation
     * map, so a bill reached from either side maps to one relation. The returned list holds only
     * current when there are no upstream bills.
     */
    protected List<BillRelation> buildBillRelation(BOTPRelationParamData paramData, BillRelation current) {
        this.billEntityNumber = current.getEntityNumber();
        this.billPrimaryKey = current.getBusinessKey();
        List<BillRelation> roots = new ArrayList();
        initBillLinkDownRelation(paramData, current);
        this.initBillLinkUpRelation(roots, paramData, current);
        // Cleared here, after both passes have used it; detectCycle and initAssistMapDatas do not
        // read it, and clearing it keeps folded-bill lookups from carrying into the next build.
        this.stackedUniqueKeyMap.clear();
        // 未配置关闭闭环检查时，检测单据关系是否成环
        if (!WfConfigurationUtil.isBillRelationGraphCloseCycle()) {
            // detectCycle only caches and logs an error; it never changes roots or the relations.
            this.detectCycle(current, roots);
        }
        // Holds unique keys already visited, so a relation reachable through several parents, or
        // through a cycle, is recorded once and the walk ends.
        Set<String> handled = new HashSet();
        this.initAssistMapDatas(paramData, roots, handled);
        return roots;
    }

    /**
     * The provider returns nodes keyed by bill id, and the current bill's node is picked with
     * Long.valueOf(billPrimaryKey), so a non-numeric key throws NumberFormatException. When the
     * provider returns nothing, a placeholder node for the current bill is created, so registered
     * extensions can still attach downstream bills before the relations are built.
     */
    protected void initBillLinkDownRelation(BOTPRelationParamData paramData, BillRelation current) {
        log.info(String.format("%s getBillLinkDownNodes(%s,%s)", this.getClass().getName(), this.billEntityNumber, this.billPrimaryKey));
        Map<Long, D> downNodes = provider.getBillLinkDownNodes(this.billEntityNumber, this.billPrimaryKey);
        if (downNodes != null && !downNodes.isEmpty()) {
            log.debug("rela-getBillLinkDownNodes:" + SerializationUtils.toJsonString(downNodes));
            Long billId = Long.valueOf(this.billPrimaryKey);
            D linkDownNode = downNodes.get(billId);
            // The reference lets the extension pass swap in a whole new node; fixByRpc does this,
            // while fixByRelaCondition adds children to the existing node in place.
            AtomicReference<D> downNodeRef = new AtomicReference<>(linkDownNode);
            // 往下追溯补充逻辑
            handleBizExt2DownNodes(downNodeRef, loadLinkInfo -> provider.listBillLinkDownNodes(loadLinkInfo.getEntityNumber(), loadLinkInfo.getBillPkIds()), () -> provider.getBillLinkDownNodesWithEntry(this.billEntityNumber, this.billPrimaryKey));
            // Identity comparison is enough because in-place additions keep the same object; only
            // a replaced node has to be written back into downNodes before relations are built
            // from it.
            if (linkDownNode != downNodeRef.get()) {
                downNodes.put(billId, downNodeRef.get());
                linkDownNode = downNodes.get(billId);
            }
            this.initBillRelation(linkDownNode, current, paramData);
        } else {
            D linkDownNode = provider.createLinkDownNode2InitBill();
            AtomicReference<D> downNodeRef = new AtomicReference<>(linkDownNode);
            // 往下追溯补充逻辑
            handleBizExt2DownNodes(downNodeRef, loadLinkInfo -> provider.listBillLinkDownNodes(loadLinkInfo.getEntityNumber(), loadLinkInfo.getBillPkIds()), () -> provider.getBillLinkDownNodesWithEntry(this.billEntityNumber, this.billPrimaryKey));
            if (linkDownNode != downNodeRef.get()) {
                linkDownNode = downNodeRef.get();
            }
            this.initBillRelation(linkDownNode, current, paramData);
        }
    }

    /**
     * 校验单据转换关系并生成下行关系
     *
     * @param linkDownNodeRef
     * @param drillGetDownNodes
     * @param getDownNodesWithEntry
     */
    protected void handleBizExt2DownNodes(AtomicReference<D> linkDownNodeRef, Function<RelaExtInnerHelper.LoadLinkInfo, Map<Long, D>> drillGetDownNodes, Supplier<List<D>> getDownNodesWithEntry) {
        List<ExtRegisterInfo> allDownExtRegInfos = RelaExtInnerHelper.getExtRegInfos(false);
        if (allDownExtRegInfos.isEmpty()) {
            return;
        }
        Queue<QueueItem<R>> queue = new LinkedList<>();
        D linkDownNode = linkDownNodeRef.get();
        addNode2Queue(queue, linkDownNode, null);
        Set<String> processedSet = new HashSet<>(16);
        while (!queue.isEmpty()) {
            QueueItem<R> theItem = queue.poll();
            R currentRow = theItem.row;
            Set<R> pathIdSet = theItem.pathIdSet;
            // Key per bill, not per row: entity "a" with bill id 100 gives "a_100", so several
            // entry rows of one bill are handled only once.
            String bizKey = provider.getEntityNumberFromRow(currentRow) + "_" + provider.getBillIdFromRow(currentRow);
            // 已处理过这张单据
            if (!processedSet.add(bizKey)) {
                continue;
            }
            // Registrations are matched by exact, case-sensitive entity number of the row being
            // processed.
            List<ExtRegisterInfo> extRegInfos = allDownExtRegInfos.stream().filter(ext -> Objects.equals(ext.getCurrentEntityNumber(), provider.getEntityNumberFromRow(currentRow))).collect(Collectors.toList());
            if (!extRegInfos.isEmpty()) {
                for (ExtRegisterInfo extRegInfo : extRegInfos) {
                    // Skips a registration whose pre-bill chain is set but does not name the
                    // entity of the bill whose graph is being built.
                    if (this.preBillChainNotHit_include(extRegInfo)) {
                        continue;
                    }
                    String sError = this.fix(this.billEntityNumber, this.billPrimaryKey, linkDownNodeRef, currentRow, extRegInfo, queue, drillGetDownNodes, getDownNodesWithEntry, pathIdSet);
                    if (StringUtils.isNotBlank(sError)) {
                        log.error("error when call ext fixDown:" + sError);
                    }
                }
            } else {
                log.debug("down register not found:" + provider.getEntityNumberFromRow(currentRow));
            }
        }
    }

    /**
     * 检验单据上下游路径
     *
     * @param extRegInfo
     * @param linkUpNode
     * @param <UD>
     * @return
     */
    protected <UD> boolean preBillChainNotHit_full(ExtRegisterInfo extRegInfo, UD linkUpNode) {
        String preBillChain = extRegInfo.getPreBillChain();
        if (StringUtils.isBlank(preBillChain)) {
            return false;
        }
        // 加上当前单据
        if (!preBillChain.endsWith(extRegInfo.getCurrentEntityNumber())) {
            preBillChain = preBillChain + "," + extRegInfo.getCurrentEntityNumber();
        }
        Optional<String> path = provider.nodeInheritReduce(linkUpNode,
                (p, r) -> p == null ? provider.getEntityNumberFromRow(r) : p + "," + provider.getEntityNumberFromRow(r),
                r -> Objects.equals(extRegInfo.getCurrentEntityNumber(), provider.getEntityNumberFromRow(r)), null);
        boolean same = preBillChain.equalsIgnoreCase(path.orElse(null));
        if (!same) {
            log.debug(String.format("checkPreBillChain fail:%s vs %s", preBillChain, path.orElse(null)));
        }
        // 只检查路径是否一致
        return !same;
    }

    /**
     * 判断注册的前置单据链中是否包含当前单据
     *
     * @param extRegInfo
     * @param <UD>
     * @return true 不包含
     */
    protected <UD> boolean preBillChainNotHit_include(ExtRegisterInfo extRegInfo) {
        String preBillChain = extRegInfo.getPreBillChain();
        if (StringUtils.isBlank(preBillChain)) {
            return false;
        }
        String[] split = preBillChain.split(",");
        return Arrays.stream(split).noneMatch(s -> this.billEntityNumber.equalsIgnoreCase(s));
    }

    /**
     * Fills the "init" side of the context from the given node's own row and the "current" side
     * from the processed row, taking the current entity number from the registration. The
     * entity-to-bill-id and entity-to-entry-ids maps are seeded with the current bill, and
     * getTargetByCondition later reads the bill ids to build its query. The target table ids are
     * set only when the registration names a target entity.
     */
    protected <UD> RelaExtInnerHelper.ExtContext createExtContext(String initEntityNumber, Long initBillPkId, UD node, R currentRow, ExtRegisterInfo regInfo, Supplier<List<UD>> getDownNodesWithEntry) {
        RelaExtInnerHelper.ExtContext extContext = new RelaExtInnerHelper.ExtContext();
        R initBillRowId = provider.getRowId(node);
        extContext.setInitBillEntityNumber(initEntityNumber);
        extContext.setInitMainTableId(provider.getMainTableId(initBillRowId));
        extContext.setInitTableId(provider.getTableId(initBillRowId));

        extContext.setInitBillPkId(provider.getBillIdFromRow(initBillRowId));
        extContext.setInitBillEntryId(provider.getEntryIdFromRow(initBillRowId));

        extContext.setCurrentBillEntityNumber(regInfo.getCurrentEntityNumber()); //取注册信息上的单据标识
        extContext.setCurrentMainTableId(provider.getMainTableId(currentRow));
        extContext.setCurrentTableId(provider.getTableId(currentRow));
        extContext.setCurrentBillPkId(provider.getBillIdFromRow(currentRow));
        extContext.setCurrentBillEntryId(provider.getEntryIdFromRow(currentRow));
        extContext.setCurrentBillEntryKey(regInfo.getCurrentBillEntryKey());

        extContext.getEntityNumber2pkidMap().put(regInfo.getCurrentEntityNumber(), extContext.getCurrentBillPkId());
        Set<Long> entryIds = extContext.getEntityNumber2entryIdMap().computeIfAbsent(regInfo.getCurrentEntityNumber(), k -> new HashSet<>(10));
        entryIds.add(extContext.getCurrentBillEntryId());
        // entryKey可能为空
        if (StringUtils.isNotBlank(regInfo.getCurrentBillEntryKey()) && getDownNodesWithEntry != null && Objects.equals(extContext.getCurrentBillPkId(), extContext.getCurrentBillEntryId())) {
            List<UD> ds = getDownNodesWithEntry.get();
            for (UD d : ds) {
                provider.nodeIterator(d, r -> {
                    String entityNumberFromRow = provider.getEntityNumberFromRow(r);
                    if (Objects.equals(extContext.getCurrentBillEntityNumber(), entityNumberFromRow)) {
                        entryIds.add(provider.getEntryIdFromRow(r));
                    }
                });
            }
        }

        if (StringUtils.isNotBlank(regInfo.getTargetBillEntityNumber())) {
            extContext.setTargetEntityNumber(regInfo.getTargetBillEntityNumber());
            // The main table id is looked up with the target entity number in both arguments; the
            // entry table id replaces it only when a target entry key is set and differs, ignoring
            // case, from the entity number.
            Long targetMainTableId = RelaExtInnerHelper.getTableId(regInfo.getTargetBillEntityNumber(), regInfo.getTargetBillEntityNumber());
            Long targetTableId = targetMainTableId;
            if (StringUtils.isNotBlank(regInfo.getTargetEntryKey()) && !regInfo.getTargetEntryKey().equalsIgnoreCase(regInfo.getTargetBillEntityNumber())) {
                targetTableId = RelaExtInnerHelper.getTableId(regInfo.getTargetBillEntityNumber(), regInfo.getTargetEntryKey());
            }
            extContext.setTargetMainTableId(targetMainTableId);
            extContext.setTargetTableId(targetTableId);
        }
        return extContext;
    }

    /**
     * Routes by registration type: registrations that are not by RPC use the configured field
     * condition and get the node itself, while RPC registrations get the reference so the service
     * result can replace the root node. initBillPkId is parsed with Long.parseLong, so a
     * non-numeric key throws before either path runs.
     */
    protected <UD> String fix(String initEntityNumber, String initBillPkId, AtomicReference<UD> linkUpNodeRef, R currentRow, ExtRegisterInfo info, Queue<QueueItem<R>> queue, Function<RelaExtInnerHelper.LoadLinkInfo, Map<Long, UD>> drillGetDownNodes, Supplier<List<UD>> getDownNodesWithEntry, Set<R> pathIdSet) {
        UD linkUpNode = linkUpNodeRef.get();
        boolean hasCondition = !info.isByRpc();
        RelaExtInnerHelper.ExtContext extCtx = createExtContext(initEntityNumber, Long.parseLong(initBillPkId), linkUpNode, currentRow, info, getDownNodesWithEntry);
        if (hasCondition) {
            return fixByRelaCondition(extCtx, linkUpNode, currentRow, info, queue, drillGetDownNodes, pathIdSet);
        } else {
            return fixByRpc(extCtx, linkUpNodeRef, info, queue, pathIdSet);
        }
    }

    /**
     * @param extCtx
     * @param node
     * @param currentRow
     * @param regInfo
     * @param queue
     * @param drillGetDownNodes
     * @param <UD>
     * @return null - no error
     */
    protected <UD> String fixByRelaCondition(RelaExtInnerHelper.ExtContext extCtx, UD node, R currentRow, ExtRegisterInfo regInfo, Queue<QueueItem<R>> queue, Function<RelaExtInnerHelper.LoadLinkInfo, Map<Long, UD>> drillGetDownNodes, Set<R> pathIdSet) {
        try {
            DynamicObjectCollection targets = getTargetByCondition(extCtx, regInfo);
            MainEntityType dtTarget = EntityMetadataCache.getDataEntityType(regInfo.getTargetBillEntityNumber());
            ISimpleProperty primaryKeyTarget = dtTarget.getPrimaryKey();
            String idField = "id";
            if (primaryKeyTarget != null) {
                idField = primaryKeyTarget.getName();
            }
            List<Long> pkIdList = new ArrayList<>(targets.size());
            if (targets.isEmpty()) {
                return null;
            }
            for (DynamicObject target : targets) {
                // The primary key value is cast to Long, so a target entity with a non-Long key
                // fails here and ends in the catch block with nothing attached.
                Long pkId = (Long) target.get(idField);
                // Target rows arrive once per entry when an entry key is configured; rows with ids
                // 5, 5 and 7 become the list [5, 7].
                if (!pkIdList.contains(pkId)) {
                    pkIdList.add(pkId);
                }
            }
            int idsLimit = WfConfigurationUtil.getBillRelationGraphRegisterTargetNumberLimit();
            // Over the limit nothing is attached for this registration; an error message naming
            // both entities and the limit is cached for the graph bill instead, and the loop in
            // the caller goes on with the other registrations.
            if (pkIdList.size() <= idsLimit) {
                RelaExtInnerHelper.LoadLinkInfo loadLinkInfo = new RelaExtInnerHelper.LoadLinkInfo();
                loadLinkInfo.setEntityNumber(extCtx.getTargetEntityNumber());
                loadLinkInfo.setBillPkIds(pkIdList.toArray(new Long[0]));
                Map<Long, UD> subNodeMap = drillGetDownNodes.apply(loadLinkInfo);
                for (Long curPkId : pkIdList) {
                    UD subNodeOfTargetBill = subNodeMap.get(curPkId);
                    R r = provider.addChildNode(node, currentRow, curPkId, curPkId, extCtx, subNodeOfTargetBill);
                    if (subNodeOfTargetBill != null) {
                        // Queued with the current row's path, so a loaded subtree that leads back
                        // to a row already on that path is reported as a cycle and not walked
                        // again.
                        this.addNode2Queue(queue, subNodeOfTargetBill, pathIdSet);
                        continue;
                    }
                    if (r != null) {
                        this.addRow2Queue(queue, r, pathIdSet);
                    }
                }
            } else {
                log.info("fixByRelaCondition_over_limit, srcentityNumber = {}, targetEntityNumber = {}, targetSize = {}, idsLimit = {}", extCtx.getCurrentBillEntityNumber(), extCtx.getTargetEntityNumber(), targets.size(), idsLimit);
                WfCacheHelper.putBillRelationGraphErrorInfo(billEntityNumber,
                        String.format(ResManager.loadKDString("当前单据【%1$s】，目标单据【%2$s】，关联记录数超过[%3$s]，请检查关系配置是否合理。", "BpmFlowViewBillRelationGraphPlugin_14", "bos-wf-formplugin", new Object[0]),
                                regInfo.getCurrentEntityNumber(), regInfo.getTargetBillEntityNumber(), idsLimit));
            }
        } catch (Exception e) {
            log.error("fixByRelaCondition_error, e = ", e);
        }
        return null;
    }

    /**
     * @param extCtx
     * @param nodeRef
     * @param info
     * @param queue
     * @param <UD>
     * @return null - no error
     */
    protected <UD> String fixByRpc(RelaExtInnerHelper.ExtContext extCtx, AtomicReference<UD> nodeRef, ExtRegisterInfo info, Queue<QueueItem<R>> queue, Set<R> pathIdSet) {
        try {
            UD oriNode = nodeRef.get();
            UD fixedNode = RelaExtInnerHelper.invokeBizExtService(extCtx, info, oriNode);
            if (fixedNode == null) {
                return "ext service return null";
            }
            this.mergeNode(oriNode, fixedNode, queue, pathIdSet);
            nodeRef.set(fixedNode);
        } catch (Exception e) {
            log.error("fixByRpc_error, e = ", e);
        }
        return null;
    }

    /**
     * 根据注册条件获取目标源单数据
     *
     * @param extCtx  上下文对象
     * @param regInfo 目标源单注册信息
     * @return 目标源单数据对象
     */
    private DynamicObjectCollection getTargetByCondition(RelaExtInnerHelper.ExtContext extCtx, ExtRegisterInfo regInfo) {
        if (regInfo == null || StringUtils.isBlank(regInfo.getRelaCondition())
                || WfUtils.isEmptyForMap(extCtx.getEntityNumber2pkidMap())) {
            return new DynamicObjectCollection();
        }
        Map<String, String> configInfoMap = SerializationUtils.fromJsonString(regInfo.getRelaCondition(), Map.class);
        String srcEntityNumber = regInfo.getCurrentEntityNumber();
        String targetEntityNumber = regInfo.getTargetBillEntityNumber();
        String srcField = configInfoMap.get("srcfield");
        String targetField = configInfoMap.get("targetfield");
        List<Long> pkIdList = Optional.ofNullable(extCtx.getEntityNumber2pkidMap()).map(Map::values).map(Collection::stream).orElseGet(Stream::empty)
                .filter(Objects::nonNull).collect(Collectors.toList());

        if (WfUtils.isEmptyForCollection(pkIdList) || WfUtils.isEmptyForMap(configInfoMap)
                || StringUtils.isBlank(srcField) || StringUtils.isBlank(targetField)) {

            //提示具体哪个单据关系有问题
            if (StringUtils.isBlank(srcField) || StringUtils.isBlank(targetField)) {
                String srcDisplayName = this.getEntityDisplayName(regInfo.getCurrentEntityNumber());
                String targetDisplayName = this.getEntityDisplayName(regInfo.getTargetBillEntityNumber());
                String errorMsg = String.format(ResManager.loadKDString("【%1$s(%2$s)】→【%3$s(%4$s)】关系配置来自旧版本，部分数据无法识别，请重新配置后生效。", "BusinessKeyBillRelationBuilder_0",
                                "bos-wf-engine", new Object[0]),
                        srcDisplayName, regInfo.getCurrentEntityNumber(), targetDisplayName, regInfo.getTargetBillEntityNumber());
                WfCacheHelper.putBillRelationGraphErrorInfo(this.billEntityNumber, errorMsg);
            }

            return new DynamicObjectCollection();
        }

        String srcFilterJson = configInfoMap.get("srcfiltergridap");
        // The source query always filters on the field named "id", whatever the source entity's
        // primary key is called.
        QFilter srcFilter = new QFilter("id", "in", pkIdList);
        if (WfUtils.isNotEmpty(srcFilterJson)) {
            FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcFilterJson, FilterCondition.class);
            FilterBuilder srcFilterBuilder = new FilterBuilder(
                    EntityMetadataCache.getDataEntityType(srcEntityNumber), srcFilterCondition);
            srcFilterBuilder.buildFilter(false);
            srcFilter.and(srcFilterBuilder.getQFilter());
        }
        DynamicObjectCollection srcCollection =
                QueryServiceHelper.query(srcEntityNumber, srcField, new QFilter[]{srcFilter});
        if (WfUtils.isEmptyForCollection(srcCollection)) {
            return new DynamicObjectCollection();
        }
        Map<String, IDataEntityProperty> allFields =
                EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
        // Only the property type lookup uses the last segment; "entryentity.material" is looked up
        // as "material", while the full dotted path is still used in the target filter.
        String fieldForProp = targetField;
        // 字段可能带有前缀（如 entry.field），取最后一段作为属性名
        if (fieldForProp != null && fieldForProp.contains(".")) {
            String[] longFields = fieldForProp.split("\\.");
            fieldForProp = longFields[longFields.length - 1];
        }
        IDataEntityProperty tProp = allFields.get(fieldForProp);
        // Counts as long-typed for a LongProp, a BigIntProp, or a base data field whose referenced
        // id property is a LongProp; source values are then turned into Long, so "123" is matched
        // as 123 in the target "in" filter.
        boolean isLongProp = tProp instanceof LongProp || tProp instanceof BigIntProp
                || (tProp instanceof BasedataProp
                && ((BasedataProp) tProp).getRefIdProp() instanceof LongProp);
        // 对应实体没有这个字段，则用主键字段进行判断
        if (tProp == null) {
            ISimpleProperty targetPk = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
            if (targetPk instanceof LongProp && targetField.equals(targetPk.getName())) {
                isLongProp = true;
            }
        }
        List<Object> srcFieldVals = new ArrayList<>(srcCollection.size());
        for (DynamicObject srcObj : srcCollection) {
            Object srcFieldVal = srcObj.get(srcField);
            if (isLongProp) {
                if (srcFieldVal instanceof Long) {
                    // Zero Long values are left out of the list, so a source row whose long field
                    // is 0 matches no target.
                    if (!Long.valueOf(0).equals(srcFieldVal)) {
                        srcFieldVals.add(srcFieldVal);
                    }
                } else {
                    // Non-Long values are parsed as text; a value that is not a number throws, is
                    // logged, and is skipped, while the other values are kept.
                    try {
                        if (StringUtils.isNotBlank(srcFieldVal)) {
                            // 这个非数字字符串会抛异常，所以try catch
                            srcFieldVal = Long.valueOf(String.valueOf(srcFieldVal));
                            srcFieldVals.add(srcFieldVal);
                        }
                    } catch (Exception e) {
                        log.error(WfUtils.getExceptionStacktrace(e));
                    }

                }
            } else {
                // For text targets every non-blank value is compared as its string form.
                if (StringUtils.isNotBlank(srcFieldVal)) {
                    srcFieldVal = String.valueOf(srcFieldVal);
                    srcFieldVals.add(srcFieldVal);
                }
            }
            log.debug("" + srcFieldVal);
        }

        String targetEntryId = regInfo.getTargetEntryKey();
        //取业务主键
        MainEntityType dtTarget = EntityMetadataCache.getDataEntityType(regInfo.getTargetBillEntityNumber());
        ISimpleProperty primaryKeyTarget = dtTarget.getPrimaryKey();
        String idField = "id";
        if (primaryKeyTarget != null) {
            idField = primaryKeyTarget.getName();
        }
        // Selects the key and, when a target entry key is set, also the entry id; with key "id"
        // and entry key "entryentity" this gives "id,entryentity.id", which returns one row per
        // entry.
        String field = idField;
        if (StringUtils.isNotBlank(targetEntryId)) {
            field = idField + "," + targetEntryId + ".id";
        }

        // With no usable source values the target query is skipped, because an empty "in" list
        // would have nothing to match.
        if (!srcFieldVals.isEmpty()) {
            QFilter filter = new QFilter(targetField, "in", srcFieldVals);
            String filterJson = configInfoMap.get("targetfiltergridap");
            if (WfUtils.isNotEmpty(filterJson)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(
                        EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                filterBuilder.buildFilter(false);
                filter.and(filterBuilder.getQFilter());
            }
            return QueryServiceHelper.query(targetEntityNumber, field, new QFilter[]{filter});
        }
        return new DynamicObjectCollection();
    }

    /**
     * Falls back to the entity number when metadata lookup throws, and to an empty string when the
     * number is null; a blank number is returned as it is.
     */
    private String getEntityDisplayName(String entityNumber) {
        try {
            if (StringUtils.isNotBlank(entityNumber)) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                return entityType.getDisplayName().getLocaleValue();
            }
        } catch (Exception e) {
            // 如果获取元数据失败，返回实体标识作为降级方案
            log.debug("getEntityDisplayName error, entityNumber={}", entityNumber);
        }
        return entityNumber != null ? entityNumber : "";
    }

    /**
     * Returns the part before the first dot of the condition's targetfield, so
     * "entryentity.material" gives "entryentity", but only for registrations that are not upward.
     * An empty string comes back when there is no condition, the field has no dot, the
     * registration is upward, or the first part is blank.
     */
    private String getTargetEntry(ExtRegisterInfo regInfo) {
        if (StringUtils.isBlank(regInfo.getRelaCondition())) {
            return "";
        } else {
            Map<String, String> configInfoMap = SerializationUtils.fromJsonString(regInfo.getRelaCondition(), Map.class);
            if (WfUtils.isEmptyForMap(configInfoMap) || StringUtils.isNotBlank(configInfoMap.get("targetfield"))) {
                String targetField = configInfoMap.get("targetfield");
                if (targetField.contains(".")) {
                    String[] longFields = targetField.split("\\.");
                    String targetEntry = longFields[0];
                    boolean hasEntry = StringUtils.isNotBlank(targetEntry) && !regInfo.isUp();
                    return hasEntry ? targetEntry : "";
                }
            }
            return "";
        }
    }

    /**
     * 比较修正前后节点中的行，新增的行加入队列，已不存在的行从队列中移除
     *
     * @param oriNode
     * @param fixedNode
     * @param queue
     * @param pathIdSet
     * @param <UD>
     */
    protected <UD> void mergeNode(UD oriNode, UD fixedNode, Queue<QueueItem<R>> queue, Set<R> pathIdSet) {
        Set<R> oriRows = new HashSet<>(10);
        Set<R> fixedRows = new HashSet<>(10);
        provider.nodeIterator(oriNode, r -> oriRows.add(r));
        provider.nodeIterator(fixedNode, r -> fixedRows.add(r));
        Set<R> addedRows = new HashSet<>(fixedRows);
        addedRows.removeAll(oriRows);
        for (R addedRow : addedRows) {
            addRow2Queue(queue, addedRow, pathIdSet);
        }
        Set<R> removedRows = new HashSet<>(oriRows);
        removedRows.removeAll(fixedRows);
        for (R removedRow : removedRows) {
            removeRowFromQueue(queue, removedRow, pathIdSet);
        }
    }

    /**
     * 校验单据转换关系并生成上行关系
     *
     * @param linkUpNodeRef
     * @param drillGetDownNodes
     * @param getDownNodesWithEntry
     */
    protected void handleBizExt2UpNodes(AtomicReference<U> linkUpNodeRef, Function<RelaExtInnerHelper.LoadLinkInfo, Map<Long, U>> drillGetDownNodes, Supplier<List<U>> getDownNodesWithEntry) {
        List<ExtRegisterInfo> allUpExtRegInfos = RelaExtInnerHelper.getExtRegInfos(true);
        if (allUpExtRegInfos.isEmpty()) {
            return;
        }
        Queue<QueueItem<R>> queue = new LinkedList<>();
        U linkUpNode = linkUpNodeRef.get();
        addNode2Queue(queue, linkUpNode, null);
        Set<String> processedSet = new HashSet<>(16);
        while (!queue.isEmpty()) {
            QueueItem<R> theItem = queue.poll();
            R currentRow = theItem.row;
            Set<R> pathIdSet = theItem.pathIdSet;
            String bizKey = provider.getEntityNumberFromRow(currentRow) + "_" + provider.getBillIdFromRow(currentRow);
            // 已处理过这张单据
            if (!processedSet.add(bizKey)) {
                continue;
            }
            List<ExtRegisterInfo> extRegInfos = allUpExtRegInfos.stream().filter(ext -> Objects.equals(ext.getCurrentEntityNumber(), provider.getEntityNumberFromRow(currentRow))).collect(Collectors.toList());
            if (!extRegInfos.isEmpty()) {
                for (ExtRegisterInfo extRegInfo : extRegInfos) {
                    if (this.preBillChainNotHit_include(extRegInfo)) {
                        continue;
                    }
                    String sError = this.fix(this.billEntityNumber, this.billPrimaryKey, linkUpNodeRef, currentRow, extRegInfo, queue, drillGetDownNodes, getDownNodesWithEntry, pathIdSet);
                    if (StringUtils.isNotBlank(sError)) {
                        log.error("error when call ext fixUp:" + sError);
                    }
                }
            } else {
                log.debug("up register not found:" + provider.getEntityNumberFromRow(currentRow));
            }
        }
    }

    /**
     * Recursively queues the node's row and then the row of every descendant, following source
     * nodes for U and target nodes for D. Each item gets its own copy of the path plus its own
     * row, so siblings never share a set. When a row is already on the incoming path a cycle error
     * is cached and the branch stops; for A→B→A, A is queued with {A}, B with {A, B}, and the
     * second A is rejected. A null path starts a fresh set.
     */
    protected <UD> void addNode2Queue(Queue<QueueItem<R>> queue, UD node, Set<R> pathIdSet) {
        //已在当前路径中，说明存在环
        R upNodeRowId = provider.getRowId(node);
        Set<R> thePath;
        if (pathIdSet != null) {
            if (pathIdSet.contains(upNodeRowId)) {
                WfCacheHelper.putBillRelationGraphErrorInfo(this.billEntityNumber,
                        ResManager.loadKDString("检测到单据间存在循环关联。可能原因：业务关系存在环状，或关系配置异常。", "BpmFlowViewBillRelationGraphPlugin_13",
                                "bos-wf-formplugin", new Object[0]));
                log.info("addNode2Queue_存在环状关系, upNodeRowId = {}", upNodeRowId);
                return;
            }
            thePath = new HashSet<>(pathIdSet);
        } else {
            thePath = new HashSet<>();
        }
        thePath.add(upNodeRowId);
        queue.add(new QueueItem<>(upNodeRowId, thePath));
        // Types are checked through the provider's Class objects because the generic types are
        // erased at runtime; a node of neither class has already been queued when the
        // IllegalArgumentException is thrown.
        if (provider.getUClass().isInstance(node)) {
            U u = provider.getUClass().cast(node);
            Map<R, U> childNodes = provider.getSourceNodes(u);
            if (!childNodes.isEmpty()) {
                for (U currentNode : childNodes.values()) {
                    addNode2Queue(queue, currentNode, thePath);
                }
            }
        } else if (provider.getDClass().isInstance(node)) {
            D d = provider.getDClass().cast(node);
            Map<R, D> childNodes = provider.getTargetNodes(d);
            if (!childNodes.isEmpty()) {
                for (D currentNode : childNodes.values()) {
                    addNode2Queue(queue, currentNode, thePath);
                }
            }
        } else {
            throw new IllegalArgumentException("Argument must be " + provider.getUClass().getName() + " or " + provider.getDClass().getName() + ", but was " + node.getClass());
        }
    }

    /**
     * Same path and cycle rule as addNode2Queue, but for a single row with no descent into
     * children.
     */
    protected void addRow2Queue(Queue<QueueItem<R>> queue, R row, Set<R> pathIdSet) {
        Set<R> thePath;
        if (pathIdSet != null) {
            if (pathIdSet.contains(row)) {
                WfCacheHelper.putBillRelationGraphErrorInfo(this.billEntityNumber,
                        ResManager.loadKDString("检测到单据间存在循环关联。可能原因：业务关系存在环状，或关系配置异常。", "BpmFlowViewBillRelationGraphPlugin_13",
                                "bos-wf-formplugin", new Object[0]));
                log.info("addRow2Queue_存在环状关系");
                return;
            }
            thePath = new HashSet<>(pathIdSet);
        } else {
            thePath = new HashSet<>();
        }
        thePath.add(row);
        queue.add(new QueueItem<>(row, thePath));
    }

    /**
     * Linear scan that removes only the first queued item whose row is equal, then removes the row
     * from the given path set, which mutates that caller's set. Returns the removed item, or null
     * when the row is not queued.
     */
    protected QueueItem<R> removeRowFromQueue(Queue<QueueItem<R>> queue, R row, Set<R> pathIdSet) {
        Iterator<QueueItem<R>> it = queue.iterator();
        while (it.hasNext()) {
            QueueItem<R> item = it.next();
            if (item.row.equals(row)) {
                it.remove();
                if (pathIdSet != null) {
                    pathIdSet.remove(row);
                }
                return item;
            }
        }
        return null;
    }

    /**
     * Downstream entry point: builds target relations under current from the node's target map.
     */
    private void initBillRelation(D linkDownNode, BillRelation current, BOTPRelationParamData paramData) {
        Map<R, D> tNodes = provider.getTargetNodes(linkDownNode);
        this.initBillRelation(tNodes, current, paramData);
    }

    /**
     * An empty map adds nothing. The stacked path is chosen by the total number of targets, but
     * each entity group inside it must reach stackSize again to actually stack.
     */
    private void initBillRelation(Map<R, D> tNodes, BillRelation current, BOTPRelationParamData paramData) {
        if (tNodes.isEmpty()) {
            return;
        }
        int size = tNodes.size();
        if (size >= this.stackSize) {
            this.initStackedBillRelation(tNodes, current, paramData);
        } else {
            this.initSingleBillRelation(tNodes, current, paramData);
        }
    }

    /**
     * Groups the target rows by entity number, keeping the first row and node per business key in
     * first-seen order. When bill types are enabled, each group is split by the bill type that
     * BizFlowGraphUtil reports, and each part is built with its BillTypeInfo set; a group whose
     * split comes back null or empty is built whole.
     */
    private void initStackedBillRelation(Map<R, D> tNodes, BillRelation current, BOTPRelationParamData paramData) {
        Map<String, GroupedRelationInfo<R, D>> groupedInfoMap = new HashMap(16);
        // Presizing applies only to very large levels; see getEstimatedSize.
        int estimatedSize = getEstimatedSize(tNodes.size());
        Iterator iterator = tNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<R, D> entry = (Map.Entry) iterator.next();
            R row = entry.getKey();
            String entityNumber = provider.getEntityNumberFromRow(row);
            String businessKey = provider.getBusinessKey(row);
            GroupedRelationInfo<R, D> info = groupedInfoMap.get(entityNumber);
            if (info == null) {
                info = new GroupedRelationInfo(estimatedSize);
                info.setEntityNumber(entityNumber);
                groupedInfoMap.put(entityNumber, info);
            }
            info.addRelationInfo(row, entry.getValue(), businessKey);
        }
        if (this.enableBillType) {
            iterator = groupedInfoMap.values().iterator();
            while (iterator.hasNext()) {
                GroupedRelationInfo<R, D> info = (GroupedRelationInfo) iterator.next();
                Map<Long, List<String>> groupedBills = BizFlowGraphUtil.groupBillsByBillType(info.getEntityNumber(), info.getBillIds());
                if (groupedBills != null && !groupedBills.isEmpty()) {
                    BillTypeInfo billType = null;
                    Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
                    GroupedRelationInfo relationInfo;
                    // The loop's update clause builds each bill-type part right after the body has
                    // prepared it, so every part is processed once, in the order the grouping
                    // returned.
                    for (Iterator billTypeIterator = groupedBills.entrySet().iterator(); billTypeIterator.hasNext(); this.initBillRelationByGroupedInfo(current, paramData, relationInfo)) {
                        Map.Entry<Long, List<String>> entry = (Map.Entry) billTypeIterator.next();
                        Long billTypeId = entry.getKey();
                        List<String> billIds = entry.getValue();
                        billType = billTypeMap.get(billTypeId);
                        relationInfo = info.getPart(billIds);
                        relationInfo.setBillType(billType);
                    }
                } else {
                    this.initBillRelationByGroupedInfo(current, paramData, info);
                }
            }
        } else {
            iterator = groupedInfoMap.values().iterator();
            while (iterator.hasNext()) {
                GroupedRelationInfo<R, D> info = (GroupedRelationInfo) iterator.next();
                this.initBillRelationByGroupedInfo(current, paramData, info);
            }
        }
    }

    /**
     * A part that still has stackSize bills becomes one stacked relation; smaller parts go through
     * the single-bill path. If a relation already exists for the computed key, it is only attached
     * to current and not expanded again. Otherwise the stacked relation is created and registered,
     * the targets of all stacked bills are merged into one map, and that map is expanded under the
     * stacked relation.
     */
    private void initBillRelationByGroupedInfo(BillRelation current, BOTPRelationParamData paramData, GroupedRelationInfo<R, D> info) {
        List<String> ids = info.getBillIds();
        if (ids.size() >= this.stackSize) {
            String entityNumber = info.getEntityNumber();
            String uniqueKey;
            if (this.isStackedUniKeyUseNew) {
                // Ids are sorted as strings in descending order, so the same set of bills always
                // gives the same key whatever order they were found in; ["10", "9"] becomes
                // "9,10".
                List<String> billIdList = info.getBillIds().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                String billIds = String.join(",", billIdList);
                uniqueKey = BizFlowGraphUtil.getStackedUniqueKey(entityNumber, billIds, info.getOneBusinessKey());
            } else {
                uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, info.getOneBusinessKey());
            }
            Map<String, BillRelation> relationMap = paramData.getRelationMap();
            BillRelation child = this.getExistingBillRelation(relationMap, uniqueKey);
            if (child != null) {
                current.getTargets().add(child);
                return;
            }
            child = this.createStackedBillRelation(info.getOneRow(), info.getBillType(), ids, paramData.getEntityMap());
            current.getTargets().add(child);
            relationMap.put(uniqueKey, child);
            Map<R, D> tgtRowNodeMap = new HashMap();
            Iterator nodeIt = info.getNodes().iterator();
            while (nodeIt.hasNext()) {
                D node = (D) nodeIt.next();
                Map<R, D> nodes = provider.getTargetNodes(node);
                if (nodes != null && !nodes.isEmpty()) {
                    Iterator entryIt = nodes.entrySet().iterator();
                    while (entryIt.hasNext()) {
                        Map.Entry<R, D> entry = (Map.Entry) entryIt.next();
                        R row = entry.getKey();
                        String id = provider.getBusinessKey(row);
                        String entity = provider.getEntityNumberFromRow(row);
                        // Rows that are themselves members of this stack are skipped, so the
                        // stacked relation never targets its own bills.
                        if (entityNumber.equals(entity) && ids.contains(id)) {
                            continue;
                        }
                        // putIfAbsent keeps the first node seen for a row that several stacked
                        // bills share.
                        tgtRowNodeMap.putIfAbsent(row, entry.getValue());
                    }
                }
            }
            this.initBillRelation(tgtRowNodeMap, child, paramData);
        } else {
            this.initSingleBillRelation(info.getRowNodeMap(), current, paramData);
        }
    }

    /**
     * Creates one relation per distinct business key, so several entry rows of one bill collapse
     * into one child. An existing plain relation is attached but not expanded again, which also
     * stops repeat visits. An existing stacked relation is not attached, because the bill is
     * already shown inside that stack. A new relation is registered before recursion, so a cycle
     * back to it finds it in the relation map.
     */
    private void initSingleBillRelation(Map<R, D> tNodes, BillRelation current, BOTPRelationParamData paramData) {
        BillRelation child = null;
        Set<String> billIds = new HashSet(tNodes.size());
        Map<String, BillRelation> relationMap = paramData.getRelationMap();
        Iterator iterator = tNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<R, D> entry = (Map.Entry) iterator.next();
            R row = entry.getKey();
            String businessKey = provider.getBusinessKey(row);
            if (billIds.add(businessKey)) {
                String entityNumber = provider.getEntityNumberFromRow(row);
                String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
                BillRelation relation = this.getExistingBillRelation(relationMap, uniqueKey);
                if (relation != null) {
                    if (!(relation instanceof StackedBillRelation)) {
                        child = relation;
                        current.getTargets().add(child);
                    }
                } else {
                    child = provider.createBillRelation(row, paramData.getEntityMap());
                    current.getTargets().add(child);
                    relationMap.put(uniqueKey, child);
                    this.initBillRelation(entry.getValue(), child, paramData);
                }
            }
        }
    }

    /**
     * Mirrors initBillLinkDownRelation for source bills, with two additions: leaf levels are
     * counted from the current bill's upstream tree, and current is added as the only root when
     * the upstream pass produces none. In the placeholder branch, used when the provider returns
     * no upstream nodes, no leaf levels are counted.
     */
    protected void initBillLinkUpRelation(List<BillRelation> roots, BOTPRelationParamData paramData, BillRelation current) {
        log.info(String.format("%s getBillLinkUpNodes(%s,%s)", this.getClass().getName(), this.billEntityNumber, this.billPrimaryKey));
        Map<Long, U> upNodes = provider.getBillLinkUpNodes(this.billEntityNumber, this.billPrimaryKey);
        if (upNodes != null && !upNodes.isEmpty()) {
            log.debug("rela-getBillLinkUpNodes:" + SerializationUtils.toJsonString(upNodes));
            Long billId = Long.valueOf(this.billPrimaryKey);
            U linkUpNode = upNodes.get(billId);
            AtomicReference<U> upNodeRef = new AtomicReference<>(linkUpNode);
            handleBizExt2UpNodes(upNodeRef, loadLinkInfo -> provider.listBillLinkUpNodes(loadLinkInfo.getEntityNumber(), loadLinkInfo.getBillPkIds()), () -> provider.getBillLinkUpNodesWithEntry(this.billEntityNumber, this.billPrimaryKey));
            if (linkUpNode != upNodeRef.get()) {
                // modify up nodes
                upNodes.put(billId, upNodeRef.get());
                linkUpNode = upNodes.get(billId);
            }
            // The current bill's key is built with buildUniKey as entity + "_" + id, while its
            // sources are keyed with BizFlowGraphUtil.getUniqueKey.
            this.getLeafNodeLevel(paramData.getLeafNodeLevelMap(), buildUniKey(this.billEntityNumber, this.billPrimaryKey), linkUpNode);
            this.initBillRelation(linkUpNode, current, roots, paramData);
            if (roots.isEmpty()) {
                roots.add(current);
            }
        } else {
            U linkUpNode = provider.createLinkUpNode2InitBill();
            AtomicReference<U> upNodeRef = new AtomicReference<>(linkUpNode);
            handleBizExt2UpNodes(upNodeRef, loadLinkInfo -> provider.listBillLinkUpNodes(loadLinkInfo.getEntityNumber(), loadLinkInfo.getBillPkIds()), () -> provider.getBillLinkUpNodesWithEntry(this.billEntityNumber, this.billPrimaryKey));
            if (linkUpNode != upNodeRef.get()) {
                linkUpNode = upNodeRef.get();
            }
            this.initBillRelation(linkUpNode, current, roots, paramData);
            if (roots.isEmpty()) {
                roots.add(current);
            }
        }
    }

    /**
     * Skipped when the old counting mode is configured; any exception is logged and swallowed, so
     * a failure here never stops the graph from being built.
     */
    private void getLeafNodeLevel(Map<String, Integer> leafNodeLevelMap, String currentKey, U linkUpNode) {
        try {
            if (WfConfigurationUtil.getCountLevelUseOld()) {
                return;
            }

            // 分层计算起始层级为0
            countLeafNodeLevel(leafNodeLevelMap, 0, currentKey, linkUpNode);
        } catch (Exception e) {
            log.error("handleLeafNodeLevel_计算叶子节点层级发生异常, e = ", e);
        }
    }

    /**
     * Depth-first over source nodes, starting at level 0 for the current bill. A node with no
     * sources records its depth, and when one bill is reached by several paths the deepest depth
     * is kept. For current→S1→S2 with S2 having no sources, S2 gets 2 even if another path reaches
     * it at depth 1.
     */
    private void countLeafNodeLevel(Map<String, Integer> leafNodeLevelMap, Integer level, String currentKey, U linkUpNode) {
        Map<R, U> sNodes = provider.getSourceNodes(linkUpNode);
        if (sNodes == null || sNodes.size() == 0) {
            leafNodeLevelMap.put(currentKey, Math.max(leafNodeLevelMap.getOrDefault(currentKey, 0), level));
            return;
        }

        for (Map.Entry<R, U> entry : sNodes.entrySet()) {
            R row = entry.getKey();
            String businessKey = String.valueOf(provider.getBillIdFromRow(row));
            String entityNumber = provider.getEntityNumberFromRow(row);
            String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
            countLeafNodeLevel(leafNodeLevelMap, level + 1, uniqueKey, entry.getValue());
        }
    }

    private String buildUniKey(String entityName, String billId) {
        return entityName + '_' + billId;
    }

    /**
     * Upstream entry point: builds source relations above current from the node's source map.
     */
    private BillRelation initBillRelation(U linkUpNode, BillRelation current, List<BillRelation> roots, BOTPRelationParamData paramData) {
        Map<R, U> sNodes = provider.getSourceNodes(linkUpNode);
        return this.initBillRelation(sNodes, current, roots, paramData);
    }

    /**
     * Returns null when there are no sources, which the caller takes to mean its own relation is a
     * root; a non-null return only signals that a parent exists, since top relations are added to
     * roots where they are created.
     */
    private BillRelation initBillRelation(Map<R, U> sNodes, BillRelation current, List<BillRelation> roots, BOTPRelationParamData paramData) {
        if (sNodes.isEmpty()) {
            return null;
        }
        BillRelation root = null;
        int size = sNodes.size();
        if (size >= this.stackSize) {
            root = this.initStackedBillRelation(sNodes, current, roots, paramData);
        } else {
            root = this.initSingleBillRelation(sNodes, current, roots, paramData);
        }
        return root;
    }

    /**
     * Groups source rows exactly as the downstream version does and builds each group or bill-type
     * part. The returned relation comes from the last group processed, because earlier groups have
     * already added their own top relations to roots.
     */
    private BillRelation initStackedBillRelation(Map<R, U> sNodes, BillRelation current, List<BillRelation> roots, BOTPRelationParamData paramData) {
        Map<String, GroupedRelationInfo<R, U>> groupedInfoMap = new HashMap(16);
        int estimatedSize = getEstimatedSize(sNodes.size());
        Iterator iterator = sNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<R, U> entry = (Map.Entry) iterator.next();
            R row = entry.getKey();
            String entityNumber = provider.getEntityNumberFromRow(row);
            String businessKey = provider.getBusinessKey(row);
            GroupedRelationInfo<R, U> info = groupedInfoMap.get(entityNumber);
            if (info == null) {
                info = new GroupedRelationInfo(estimatedSize);
                info.setEntityNumber(entityNumber);
                groupedInfoMap.put(entityNumber, info);
            }
            info.addRelationInfo(row, entry.getValue(), businessKey);
        }
        BillRelation root = null;
        if (this.enableBillType) {
            iterator = groupedInfoMap.values().iterator();
            while (iterator.hasNext()) {
                GroupedRelationInfo<R, U> info = (GroupedRelationInfo) iterator.next();
                Map<Long, List<String>> groupedBills = BizFlowGraphUtil
                        .groupBillsByBillType(info.getEntityNumber(), info.getBillIds());
                if (groupedBills != null && !groupedBills.isEmpty()) {
                    BillTypeInfo billType = null;
                    Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
                    GroupedRelationInfo relationInfo;
                    // As downstream, the update clause builds each prepared part; root keeps the
                    // result of the last part built.
                    for (Iterator billTypeIterator = groupedBills.entrySet().iterator(); billTypeIterator.hasNext(); root = this.initBillRelationByGroupedInfo(current, roots, paramData, relationInfo)) {
                        Map.Entry<Long, List<String>> entry = (Map.Entry) billTypeIterator.next();
                        Long billTypeId = entry.getKey();
                        List<String> billIds = entry.getValue();
                        billType = billTypeMap.get(billTypeId);
                        relationInfo = info.getPart(billIds);
                        relationInfo.setBillType(billType);
                    }
                } else {
                    root = this.initBillRelationByGroupedInfo(current, roots, paramData, info);
                }
            }
        } else {
            iterator = groupedInfoMap.values().iterator();
            while (iterator.hasNext()) {
                GroupedRelationInfo<R, U> info = (GroupedRelationInfo) iterator.next();
                root = this.initBillRelationByGroupedInfo(current, roots, paramData, info);
            }
        }
        return root;
    }

    /**
     * Upstream counterpart of the grouped build: current becomes a target of the stacked relation.
     * An existing stacked relation is reused and returned without being expanded again. A new
     * stacked relation merges the sources of all its bills and expands them; if none of them
     * yields a parent, the stacked relation itself is added to roots.
     */
    private BillRelation initBillRelationByGroupedInfo(BillRelation current, List<BillRelation> roots, BOTPRelationParamData paramData, GroupedRelationInfo<R, U> info) {
        BillRelation root = null;
        List<String> ids = info.getBillIds();
        if (ids.size() >= this.stackSize) {
            String entityNumber = info.getEntityNumber();
            String uniqueKey;
            if (this.isStackedUniKeyUseNew) {
                List<String> billIdList = info.getBillIds().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                String billIds = String.join(",", billIdList);
                uniqueKey = BizFlowGraphUtil.getStackedUniqueKey(entityNumber, billIds, info.getOneBusinessKey());
            } else {
                uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, info.getOneBusinessKey());
            }
            Map<String, BillRelation> relationMap = paramData.getRelationMap();
            BillRelation stacked = this.getExistingBillRelation(relationMap, uniqueKey);
            if (stacked != null) {
                stacked.getTargets().add(current);
                return stacked;
            }
            stacked = this.createStackedBillRelation(info.getOneRow(), info.getBillType(), ids, paramData.getEntityMap());
            relationMap.put(uniqueKey, stacked);
            stacked.getTargets().add(current);
            root = stacked;
            Map<R, U> srcRowNodeMap = new HashMap();
            Iterator nodeIt = info.getNodes().iterator();
            while (nodeIt.hasNext()) {
                U node = (U) nodeIt.next();
                Map<R, U> nodes = provider.getSourceNodes(node);
                if (nodes != null && !nodes.isEmpty()) {
                    Iterator entryIt = nodes.entrySet().iterator();
                    while (entryIt.hasNext()) {
                        Map.Entry<R, U> entry = (Map.Entry) entryIt.next();
                        R row = entry.getKey();
                        String id = provider.getBusinessKey(row);
                        String entity = provider.getEntityNumberFromRow(row);
                        if (entityNumber.equals(entity) && ids.contains(id)) {
                            continue;
                        }
                        // put lets the last stacked bill's node win for a shared source row,
                        // whereas the downstream version keeps the first.
                        srcRowNodeMap.put(row, entry.getValue());
                    }
                }
            }
            BillRelation parent = this.initBillRelation(srcRowNodeMap, stacked, roots, paramData);
            if (parent != null) {
                root = parent;
            } else {
                roots.add(root);
            }
        } else {
            root = this.initSingleBillRelation(info.getRowNodeMap(), current, roots, paramData);
        }
        return root;
    }

    /**
     * One relation per distinct bill id taken from getBillIdFromRow. An existing plain relation
     * gains current as a target; an existing stacked one is only returned. Either way the non-null
     * return keeps the caller from adding current to roots. A new relation is registered, linked
     * to current and expanded, and it is added to roots when it has no further sources.
     */
    private BillRelation initSingleBillRelation(Map<R, U> sNodes, BillRelation current, List<BillRelation> roots, BOTPRelationParamData paramData) {
        BillRelation root = null;
        BillRelation parent = null;
        Set<String> billIds = new HashSet(sNodes.size());
        Map<String, BillRelation> relationMap = paramData.getRelationMap();
        Iterator iterator = sNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<R, U> entry = (Map.Entry) iterator.next();
            R row = entry.getKey();
            String businessKey = String.valueOf(provider.getBillIdFromRow(row));
            if (billIds.add(businessKey)) {
                String entityNumber = provider.getEntityNumberFromRow(row);
                String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
                BillRelation relation = this.getExistingBillRelation(relationMap, uniqueKey);
                if (relation != null) {
                    if (!(relation instanceof StackedBillRelation)) {
                        relation.getTargets().add(current);
                    }
                    root = relation;
                } else {
                    root = parent = provider.createBillRelation(row, paramData.getEntityMap());
                    parent.getTargets().add(current);
                    relationMap.put(uniqueKey, parent);
                    parent = this.initBillRelation(entry.getValue(), parent, roots, paramData);
                    if (parent != null) {
                        root = parent;
                    } else {
                        roots.add(root);
                    }
                }
            }
        }
        return root;
    }

    /**
     * Looks up the plain key first, then through stackedUniqueKeyMap for bills folded into a
     * stack. With stacked ids ["7", "8", "9"], bills 8 and 9 resolve to the stack; bill 7 is found
     * only if the relation map holds its key directly.
     */
    private BillRelation getExistingBillRelation(Map<String, BillRelation> relationMap, String uniqueKey) {
        BillRelation relation = relationMap.get(uniqueKey);
        if (relation != null) {
            return relation;
        } else {
            String stackedUniqueKey = this.stackedUniqueKeyMap.get(uniqueKey);
            if (stackedUniqueKey != null) {
                relation = relationMap.get(stackedUniqueKey);
            }
            return relation;
        }
    }

    /**
     * Depth-first over targets from the roots; the handled set stops repeat visits and cycles, so
     * each relation is recorded once.
     */
    private void initAssistMapDatas(BOTPRelationParamData paramData, List<BillRelation> relations, Set<String> handled) {
        Iterator iterator = relations.iterator();
        while (iterator.hasNext()) {
            BillRelation relation = (BillRelation) iterator.next();
            if (handled.add(relation.getUniqueKey())) {
                this.initAssistMapData(paramData, relation);
                this.initAssistMapDatas(paramData, relation.getTargets(), handled);
            }
        }
    }

    /**
     * Cross-tenant relations are left out of the entity-to-bills map, but their targets are still
     * walked by the caller.
     */
    private void initAssistMapData(BOTPRelationParamData paramData, BillRelation relation) {
        if (!relation.isCrossTenant()) {
            Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
            String entityNumber = relation.getEntityNumber();
            Set<String> billIds = entityBillMap.get(entityNumber);
            if (billIds == null) {
                billIds = new HashSet();
                entityBillMap.put(entityNumber, billIds);
            }
            billIds.add(relation.getBusinessKey());
        }
    }

    /**
     * Bill type details, when given, replace the id, layout and name set by the provider. Every
     * bill except the first in the list is then mapped to the stacked key, so ["7", "8", "9"] adds
     * entries for 8 and 9.
     */
    private StackedBillRelation createStackedBillRelation(R row, BillTypeInfo billType, List<String> stackedBillIds, Map<String, String> entityMap) {
        StackedBillRelation stacked = provider.createStackedBillRelation(row, stackedBillIds, entityMap);
        String entityNumber = stacked.getEntityNumber();
        if (billType != null) {
            stacked.setBillTypeId(billType.getId());
            stacked.setLayoutFormId(billType.getLayout());
            stacked.setEntityName(billType.getName());
        }
        int size = stackedBillIds.size();
        for (int i = 1; i < size; ++i) {
            String billId = stackedBillIds.get(i);
            this.stackedUniqueKeyMap.put(BizFlowGraphUtil.getUniqueKey(entityNumber, billId), stacked.getUniqueKey());
        }
        return stacked;
    }

    protected BillRelation createBillRelation(String entityNumber, String businessKey, Map<String, String> entityMap) {
        return provider.createBillRelation(entityNumber, businessKey, entityMap);
    }

    /**
     * Only levels with at least 10000 bills are presized: 10000 gives 2000, while 9999 gives 0,
     * which keeps the default map.
     */
    private int getEstimatedSize(int relSize) {
        int estimatedSize = 0;
        if (relSize >= 10000) {
            estimatedSize = relSize / 5;
        }
        return estimatedSize;
    }

    /**
     * 使用DFS检测业务单据关系图中是否存在环状
     */
    private void detectCycle(BillRelation current, List<BillRelation> roots) {
        Set<String> visited = new HashSet<>(16);
        Set<String> inPath = new HashSet<>(16);

        // 从所有根节点开始检测
        for (BillRelation root : roots) {
            if (hasCycleDFS(root, visited, inPath)) {
                //后续不需要检查了
                return;
            }
        }

        // 如果根节点没有覆盖所有节点，从 current 开始检测剩余部分
        if (!visited.contains(current.getUniqueKey())) {
            hasCycleDFS(current, visited, inPath);
        }
    }

    /**
     * inPath holds the keys on the current recursion path; meeting one again means a cycle, so for
     * A→B→A the second A is found in {A, B}. A key that is visited but not on the path was fully
     * explored without a cycle. The path is not cleaned up after a true result, because detection
     * stops there.
     */
    private boolean hasCycleDFS(BillRelation node, Set<String> visited, Set<String> inPath) {
        if (node == null) {
            return false;
        }

        String key = node.getUniqueKey();

        if (inPath.contains(key)) {
            WfCacheHelper.putBillRelationGraphErrorInfo(this.billEntityNumber,
                    ResManager.loadKDString("检测到单据间存在循环关联。可能原因：业务关系存在环状，或关系配置异常。", "BpmFlowViewBillRelationGraphPlugin_13",
                            "bos-wf-formplugin", new Object[0]));
            log.info("detectCycle_存在环状关系, key={}", key);
            return true;
        }

        if (visited.contains(key)) {
            return false;
        }

        visited.add(key);
        inPath.add(key);

        for (BillRelation child : node.getTargets()) {
            if (hasCycleDFS(child, visited, inPath)) {
                return true;
            }
        }

        inPath.remove(key);
        return false;
    }

    /**
     * Collects the bills of one entity in first-seen order, keyed by business key, with the first
     * row and node of each bill; oneRow and oneBillId remember the first bill added, for creating
     * the stacked relation and building its key.
     */
    private static class GroupedRelationInfo<R, N> {
        private String entityNumber;
        private BillTypeInfo billType;
        private R oneRow;
        private String oneBillId;
        private Map<String, InfoPair<R, N>> infoMap = new LinkedHashMap();

        /**
         * A positive estimate replaces the default map with a presized one; 0 keeps the default.
         */
        public GroupedRelationInfo(int estimatedSize) {
            if (estimatedSize > 0) {
                this.infoMap = new LinkedHashMap(estimatedSize);
            }

        }

        public String getEntityNumber() {
            return this.entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public BillTypeInfo getBillType() {
            return this.billType;
        }

        public void setBillType(BillTypeInfo billType) {
            this.billType = billType;
        }

        /**
         * A business key that is already present is ignored, so the first row of a bill represents
         * it and later entry rows are dropped.
         */
        public void addRelationInfo(R row, N node, String businessKey) {
            if (!this.infoMap.containsKey(businessKey)) {
                if (this.oneRow == null) {
                    this.oneRow = row;
                }

                if (this.oneBillId == null) {
                    this.oneBillId = businessKey;
                }

                this.infoMap.put(businessKey, new InfoPair(row, node));
            }
        }

        /**
         * Returns a new list in insertion order on each call, so callers may sort it without
         * changing the group.
         */
        public List<String> getBillIds() {
            return new ArrayList(this.infoMap.keySet());
        }

        /**
         * An empty string stands in when the group is empty, so key building never receives null.
         */
        public String getOneBusinessKey() {
            return this.oneBillId != null ? this.oneBillId : "";
        }

        public R getOneRow() {
            return oneRow;
        }

        public Collection<N> getNodes() {
            Collection<N> nodes = new ArrayList(this.infoMap.size());
            Iterator iterator = this.infoMap.values().iterator();
            while (iterator.hasNext()) {
                InfoPair<R, N> pair = (InfoPair) iterator.next();
                nodes.add(pair.getNode());
            }
            return nodes;
        }

        /**
         * One entry per bill, keyed by the row kept for that bill; this is what the single-bill
         * path receives when a group is too small to stack.
         */
        public Map<R, N> getRowNodeMap() {
            Map<R, N> map = new HashMap(this.infoMap.size());
            Iterator iterator = this.infoMap.values().iterator();
            while (iterator.hasNext()) {
                InfoPair<R, N> pair = (InfoPair) iterator.next();
                map.put(pair.getRow(), pair.getNode());
            }

            return map;
        }

        /**
         * Builds a subset in the order of the given ids; each id must already be in the group,
         * since its stored row and node are copied.
         */
        public GroupedRelationInfo<R, N> getPart(List<String> ids) {
            GroupedRelationInfo<R, N> part = new GroupedRelationInfo(ids.size());
            part.setEntityNumber(this.entityNumber);
            Iterator iterator = ids.iterator();
            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                InfoPair<R, N> pair = this.infoMap.get(id);
                part.addRelationInfo(pair.getRow(), pair.getNode(), id);
            }
            return part;
        }
    }

    /**
     * Pairs the first row of a bill with the node reached through it.
     */
    private static class InfoPair<R, N> {
        private R row;
        private N node;

        public InfoPair(R row, N node) {
            this.row = row;
            this.node = node;
        }

        public R getRow() {
            return this.row;
        }

        public N getNode() {
            return this.node;
        }
    }

    /**
     * Queue entry for the extension walk: a row plus the set of rows on its path from the root,
     * itself included, which is used for cycle checks when children are queued.
     */
    public static class QueueItem<R> {

        QueueItem(R row, Set<R> pathIdSet) {
            this.row = row;
            this.pathIdSet = pathIdSet;
        }

        R row;
        Set<R> pathIdSet;
    }
}
