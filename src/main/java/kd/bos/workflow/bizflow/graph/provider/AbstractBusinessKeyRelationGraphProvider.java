/*
 * Builds a business relation graph of linked bills around one bill, given its entity number and
 * primary key. getBillRelations seeds a BOTPRelationParamData with that bill's relation and hands
 * traversal to a relation builder. When a configuration flag is on, it re-keys stacked nodes whose
 * unique keys collide. It then fills in bill numbers and activity instance ids from lookups. When
 * there are several roots, it merges roots with equal keys and pads shallower roots with virtual
 * nodes. Subclasses supply row and node access through the abstract methods, and a per-instance
 * TableDefine cache is shared by callers of getTableDefine.
 */
package kd.bos.workflow.bizflow.graph.provider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 业务关联图构建抽象类
 * @param <R> RowInfo
 * @param <U> UpNode
 * @param <D> DownNode
 */
public abstract class AbstractBusinessKeyRelationGraphProvider<R, U, D> implements IRelationGraphProvider {

    protected String billEntityNumber;
    protected String billPrimaryKey;
    /**
     * Parsed from billPrimaryKey with Long.valueOf, so a non-numeric key makes either constructor
     * throw NumberFormatException.
     */
    protected Long billId;
    /**
     * Filled lazily by getTableDefine, including placeholder entries for loads that failed, so a
     * failed id is not loaded again by this instance.
     */
    private Map<Long, TableDefine> tableDefineMap = new HashMap<>(16);
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    protected Log log  = LogFactory.getLog(this.getClass());
    /**
     * Both class tokens stay null under the deprecated constructor; getUClass and getDClass throw
     * in that case.
     */
    private final Class<U> uClass;
    private final Class<D> dClass;

    @Deprecated
    public AbstractBusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        this.uClass = null;
        this.dClass = null;
        this.billEntityNumber = billEntityNumber;
        this.billPrimaryKey = billPrimaryKey;
        this.billId = Long.valueOf(billPrimaryKey);
    }

    /**
     * Preferred constructor: it records the up and down node classes that getUClass and getDClass
     * return.
     */
    public AbstractBusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey,
                                                    Class<U> uClass, Class<D> dClass) {
        this.uClass = uClass;
        this.dClass = dClass;
        this.billEntityNumber = billEntityNumber;
        this.billPrimaryKey = billPrimaryKey;
        this.billId = Long.valueOf(billPrimaryKey);
    }

    /**
     * Entry point. It builds the graph, optionally de-duplicates keys, enriches nodes with bill
     * numbers and activity ids, and normalises multiple roots. The returned roots are the same
     * objects held in the param data's relation map, apart from any virtual padding nodes.
     */
    @Override
    public List<BillRelation> getBillRelations(boolean loadOtherRelations) {
        String entityNumber = this.billEntityNumber;
        String businessKey = this.billPrimaryKey;
        BOTPRelationParamData paramData = new BOTPRelationParamData();
        BillRelation current = createBillRelation(entityNumber, businessKey, paramData.getEntityMap());
        // The starting bill is registered in the relation map under its unique key before the
        // builder runs.
        paramData.getRelationMap().put(current.getUniqueKey(), current);

        List<BillRelation> roots = buildBillRelation(paramData, current, loadOtherRelations);

        // Key de-duplication runs only when the configuration flag is set. Roots are handled
        // first, then every relation in the map.
        if (WfConfigurationUtil.getBillGraphStackedUniKeyUseNew()){
            // Root has the same uniKey problem
            handleRootSameUniKey(roots);
            // graph has the same uniKey problem
            handleSameUniKey(paramData.getRelationMap());
        }

        Map<String, BillRelation> relationMap = paramData.getRelationMap();
        Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
        // Both enrichment steps share one try block, so if the bill number step throws, the
        // activity id step is skipped; the failure is only logged and the graph is still returned.
        try {
            setBillRelationBillNo(relationMap, entityBillMap);
            // 设置单据活动实例ID
            setBillRelationActInstId(relationMap, entityBillMap);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }

        // A single root, or none, is returned unchanged; merging and virtual-node padding apply
        // only to two or more roots.
        if (roots.size() > 1) {
            return checkAndReplenishVirtualNode(getMergedRoots(roots), paramData.getLeafNodeLevelMap());
        }
        return roots;
    }

    /**
     * Chooses the plain business-key builder, or wraps it in the integrated builder when other
     * relations are to be loaded as well.
     */
    private List<BillRelation> buildBillRelation(BOTPRelationParamData paramData, BillRelation current, boolean loadOtherRelations) {
        BusinessKeyBillRelationBuilder<?, R, U, D> builder = createRelationBuilder();

        if (loadOtherRelations) {
            IntegratedBillRelationBuilder<R, U, D> relationBuilder = createIntegratedRelationBuilder(builder);
            return relationBuilder.buildBillRelation(paramData, current);
        }

        return builder.buildBillRelation(paramData, current);
    }

    /**
     * Overridable factory; subclasses can return a specialised builder bound to this provider.
     */
    protected BusinessKeyBillRelationBuilder<?, R, U, D> createRelationBuilder() {
        return new BusinessKeyBillRelationBuilder<>(this);
    }

    /**
     * Overridable factory that wraps the given plain builder.
     */
    protected IntegratedBillRelationBuilder<R, U, D> createIntegratedRelationBuilder(
        BusinessKeyBillRelationBuilder<?, R, U, D> builder) {
        return new IntegratedBillRelationBuilder<>(builder);
    }

    /**
     * Business key is the row's bill id as text, e.g. 1001 gives "1001"; a null id yields the
     * string "null" by String.valueOf.
     */
    protected String getBusinessKey(R row) {
        return String.valueOf(getBillIdFromRow(row));
    }

    /**
     * Base relation with status "complete"; the keyed variant below starts from this one.
     */
    protected BillRelation createBillRelation() {
        BillRelation data = new BillRelation();
        data.setStatus("complete");
        return data;
    }

    /**
     * The unique key is derived from the entity number and business key, and the display name is
     * resolved through the shared entityMap.
     */
    protected BillRelation createBillRelation(String entityNumber, String businessKey, Map<String, String> entityMap) {
        BillRelation relation = createBillRelation();
        relation.setEntityNumber(entityNumber);
        relation.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
        relation.setBusinessKey(businessKey);
        relation.setUniqueKey(entityNumber, businessKey);
        return relation;
    }

    /**
     * Merged node that shows the first bill id as its business key and keeps the whole list as
     * stacked keys. An empty list throws IndexOutOfBoundsException. Unlike the method above, it
     * sets no entity name.
     */
    protected StackedBillRelation createStackedBillRelation(String entityNumber, List<String> stackedBillIds,
        Map<String, String> entityMap) {
        StackedBillRelation stackedRelation = new StackedBillRelation();
        // 合并节点，显示第一条即可
        String businessKey = stackedBillIds.get(0);
        stackedRelation.setEntityNumber(entityNumber);
        stackedRelation.setBusinessKey(businessKey);
        stackedRelation.setUniqueKey(entityNumber, businessKey);
        stackedRelation.setStatus("complete");

        stackedRelation.setStackedBusKeys(stackedBillIds);
        return stackedRelation;
    }

    /**
     * 设置单据编号
     */
    private void setBillRelationBillNo(Map<String, BillRelation> relationMap, Map<String, Set<String>> entityBillMap) {

        // The bill-number field is resolved once for all entities. Then, per entity, the bill
        // numbers are loaded as a map from unique key to bill number and copied onto matching
        // relations.
        Set<String> entityNumbers = entityBillMap.keySet();
        Map<String, String> fieldMap = new HashMap<>(entityNumbers.size());
        BizFlowGraphUtil.initEntityBillNoField(fieldMap, entityNumbers);

        for (Map.Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
            String entityNumber = entry.getKey();
            // Entries with an empty entity number are skipped, since no bill-number field can be
            // looked up for them.
            if (WfUtils.isEmpty(entityNumber)) {
                continue;
            }

            Set<String> billIds = entry.getValue();
            // 构建唯一标识到单据编号的映射
            String billNoField = fieldMap.get(entityNumber);
            Map<String, String> billNoMap = new HashMap<>(billIds.size());
            BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);
            // 设置单据编号
            for (Map.Entry<String, String> billEntry : billNoMap.entrySet()) {
                String uniqueKey = billEntry.getKey();

                BillRelation relation = relationMap.get(uniqueKey);
                // Bill numbers for keys not present in the relation map are ignored.
                if (relation == null) {
                    continue;
                }
                relation.setBillNo(billEntry.getValue());
            }
        }

    }
    /**
     * 设置单据对应的活动实例ID
     */
    private void setBillRelationActInstId(Map<String, BillRelation> relationMap, Map<String, Set<String>> entityBillMap) {
        // All bill ids across entities go into a single lookup. Results are keyed by unique key,
        // which includes the entity number, so matching stays per entity.
        Set<String> businessKeys = new HashSet<>(16);
        for (Set<String> ids : entityBillMap.values()) {
            businessKeys.addAll(ids);
        }

        Map<String, Long> actInstMap = getActInstMap(businessKeys);
        // A null or empty result means no activity was found, and relations keep whatever activity
        // id they had.
        if (actInstMap == null || actInstMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Long> entry : actInstMap.entrySet()) {
            String uniqueKey = entry.getKey();
            Long actInstId = entry.getValue();
            BillRelation relation = relationMap.get(uniqueKey);
            if (relation == null) {
                continue;
            }
            relation.setActivityInstId(actInstId);
        }
    }


    /**
     * Looks up activity instance ids in three stages, stopping at the first that yields data.
     * First the circulate relation records, then StartSignalEvent activities by business key, then
     * historic process instances followed by their StartSignalEvent activities. Returns a map from
     * unique key to activity instance id, or null, or an empty map when nothing is found.
     */
    private Map<String, Long> getActInstMap(Set<String> businessKeys) {
        Map<String, Long> actInstMap = null;
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = wfService.getRepositoryService();
        HistoryService hiService = wfService.getHistoryService();
        QFilter[] filters = {new QFilter("businessKey", "in", businessKeys)};
        String fields = String.format("%s,%s,%s", "businesskey", "actinstid", "entitynumber");
        String orderBy = String.format("%s ASC", "businesskey");

        List<CirculateRelationEntity> relations = service.findEntitiesByFilters("wf_circulaterelation", filters, fields, orderBy);
        if (!relations.isEmpty()) {
            actInstMap = new HashMap<>(relations.size());
            for (CirculateRelationEntity relation : relations) {
                // Rows without an activity instance id are skipped. If every row is skipped, the
                // map stays empty and the fallback stages run.
                if (WfUtils.isEmpty(relation.getActInstId())) {
                    continue;
                }
                // A later row with the same unique key overwrites an earlier one.
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(), relation.getBusinessKey()),
                    relation.getActInstId());
            }
            if (!actInstMap.isEmpty()) {
                return actInstMap;
            }
        }

        // wf_circulaterelation中没有数据时，根据businessKey查找开始节点的活动实例
        fields = String.format("%s,%s,%s,%s", "id", "businessKey", "createDate", "entitynumber");
        // With rows in ascending createDate order, put keeps the last, newest start activity for
        // each unique key.
        orderBy = String.format("%s ASC", "createDate");
        List<HistoricActivityInstanceEntity> entities = hiService.getHistoricActivityByBusinessKeysAndActType(businessKeys,
            "StartSignalEvent", fields, orderBy);

        // Only when no start activity is found by business key does the lookup go through process
        // instances.
        if (entities != null && !entities.isEmpty()) {
            actInstMap = new HashMap<>(entities.size());
            for (HistoricActivityInstanceEntity entity : entities) {
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(entity.getEntityNumber(), entity.getBusinessKey()),
                    entity.getId());
            }
        } else {
            //去wf_hiprocinst表中查找历史流程实例
            filters = new QFilter[]{
                new QFilter("businessKey", "in", businessKeys)
            };
            // This query reuses the field list built for the activity query above.
            List<HistoricProcessInstanceEntity> processes = service.findEntitiesByFilters("wf_hiprocinst", filters,
                fields, null);
            if (!processes.isEmpty()) {
                // Maps process instance id to business key, so activities found by process can be
                // traced back to their bill.
                Map<Long, String> procBillMap = new HashMap<>(processes.size());
                for (HistoricProcessInstanceEntity process : processes) {
                    procBillMap.put(process.getId(), process.getBusinessKey());
                }
                // 按流程实例查找开始节点的活动实例
                fields = String.format("%s,%s,%s,%s", "id", "processInstanceId", "createDate", "entitynumber");
                List<HistoricActivityInstanceEntity> actInsts = hiService.getHistoricActivityByActivityType(procBillMap.keySet(),
                    "StartSignalEvent", fields, orderBy);

                if (actInsts != null && !actInsts.isEmpty()) {
                    actInstMap = new HashMap<>(actInsts.size());
                    for (HistoricActivityInstanceEntity actInst : actInsts) {
                        // The business key comes from the process instance, since this activity
                        // query selects no business key field.
                        String businessKey = procBillMap.get(actInst.getProcessInstanceId());
                        actInstMap.put(BizFlowGraphUtil.getUniqueKey(actInst.getEntityNumber(), businessKey),
                            actInst.getId());
                    }
                }
            }
        }

        // Can still hold the empty map from the first stage when both fallbacks find nothing.
        return actInstMap;
    }

    /**
     * Collapses roots sharing a unique key. The first root seen for a key is kept, and later ones
     * are merged into it. LinkedHashMap preserves first-seen order; e.g. roots A, B, A2 (same key
     * as A) become [A with A2's children merged, B].
     */
    private List<BillRelation> getMergedRoots(List<BillRelation> roots) {
        Map<String, BillRelation> map = new LinkedHashMap<>(roots.size());

        for (BillRelation root : roots) {
            String id = root.getUniqueKey();
            BillRelation relation = map.get(id);
            if (relation==null){
                relation = root;
                map.put(id, relation);
                continue;
            }
            mergeBillRelation(relation, root);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Mutates relation in place. Children with the same unique key are merged recursively, and
     * children found only in another are appended. Nothing is merged when another has no
     * targets.
     */
    private void mergeBillRelation(BillRelation relation, BillRelation another) {
        List<BillRelation> targets = relation.getTargets();
        List<BillRelation> anotherTargets = another.getTargets();
        if (anotherTargets.isEmpty()) {
            return;
        }

        // Children are indexed by unique key; if two children in one list share a key, the later
        // one wins in the index.
        Map<String, BillRelation> relationTgtsMap = new HashMap<>(targets.size());
        for (BillRelation target : targets) {
            relationTgtsMap.put(target.getUniqueKey(), target);
        }

        Map<String, BillRelation> anotherTgtsMap = new HashMap<>(anotherTargets.size());
        for (BillRelation target : anotherTargets) {
            anotherTgtsMap.put(target.getUniqueKey(), target);
        }

        // 递归调合并(交集)
        Sets.SetView<String> keys = Sets.intersection(relationTgtsMap.keySet(), anotherTgtsMap.keySet());
        // For a child present on both sides, the other side's subtree is merged into the kept
        // child, recursively down the tree.
        if (!keys.isEmpty()) {
            for (String key : keys) {
                mergeBillRelation(relationTgtsMap.get(key), anotherTgtsMap.get(key));
            }
        }

        // 目标合并(差集)
        Sets.SetView<String> difference = Sets.difference(anotherTgtsMap.keySet(), relationTgtsMap.keySet());
        if (!difference.isEmpty()) {
            for (String key : difference) {
                // Children found only on the other side are appended as the same objects, not
                // copies.
                targets.add(anotherTgtsMap.get(key));
            }
        }
    }


    /**
     * 检查并补全VirtualNode
     */
    private List<BillRelation> checkAndReplenishVirtualNode(List<BillRelation> roots, Map<String, Integer> leafNodeLevelMap) {
        // Levels are taken per root in list order. A copy is kept before sorting so each root's
        // level stays at its index.
        int size = roots.size();
        List<Integer> levels = new ArrayList<>(size);
        countRootsLevel(roots, levels, leafNodeLevelMap);

        List<Integer> oriLevels = new ArrayList<>(size);
        oriLevels.addAll(levels);

        Collections.sort(levels);

        // 升序排序，并获取最大level
        int maxLevel = levels.get(size - 1);
        int minLevel = levels.get(0);

        // When all roots already have the same depth, no padding is needed.
        if (minLevel == maxLevel) {
            return roots;
        }

        List<BillRelation> datas = new ArrayList<>(size);

        // Virtual node keys are consecutive numbers starting from the current time in
        // milliseconds, so they are distinct within this call.
        long base = System.currentTimeMillis();
        // The first root at maximum level is kept as is. Other roots at that level get len 0 and
        // are kept as well.
        int index = oriLevels.indexOf(maxLevel);
        for (int i = 0; i < size; i++) {
            BillRelation root = roots.get(i);
            if (i == index) {
                datas.add(root);
                continue;
            }

            // Number of virtual ancestors needed. E.g. maxLevel 4 and root level 2 give len 2: a
            // new virtual root, then one virtual child, then the original root, for a total depth
            // of 4.
            int len = maxLevel - oriLevels.get(i);
            if (len > 0) {
                BillRelation prev = null;
                BillRelation temp = null;
                BillRelation newRoot = new BillRelation();
                newRoot.setVirtual(true);
                newRoot.setUniqueKey(String.valueOf(base++));
                datas.add(newRoot);
                prev = newRoot;

                for (int j = 1; j < len; j++) {
                    temp = new BillRelation();
                    temp.setVirtual(true);
                    temp.setUniqueKey(String.valueOf(base++));

                    prev.getTargets().add(temp);
                    prev = temp;
                }
                // The original root hangs under the deepest virtual node, so the padded chain
                // replaces it in the result list.
                prev.getTargets().add(root);
                continue;
            }

            datas.add(root);
        }
        return datas;
    }

    /**
     * 处理root相同唯一标识问题，解决 堆叠型父节点改主键，主键处理节点链路
     */
    private void handleRootSameUniKey(List<BillRelation> rootList) {
        // Counts how many roots carry each unique key.
        Map<String, Integer> uniKeyMap = new HashMap<>(rootList.size());
        for (BillRelation relation : rootList) {
            uniKeyMap.put(relation.getUniqueKey(), uniKeyMap.getOrDefault(relation.getUniqueKey(), 0) + 1);
        }

        // Only stacked roots are re-keyed; a plain root keeps its key even when duplicated.
        for (BillRelation relation : rootList) {
            if (!(relation instanceof StackedBillRelation)) {
                continue;
            }
            if (uniKeyMap.get(relation.getUniqueKey()) > 1) {
                StackedBillRelation stackedBillRelation = (StackedBillRelation) relation;
                List<String> billIdList = stackedBillRelation.getStackedBusKeys();
                String oldUniKey = relation.getUniqueKey();
                // A duplicated stacked root takes the first of its stacked bill ids whose key is
                // unused, and the counts are updated. E.g. two stacked roots keyed by (E,1) with
                // ids [1,2] and [1,3]: the first moves to (E,2), the count for (E,1) drops to 1,
                // and the second keeps (E,1). If no id is free, the key is left as is.
                for (String billId : billIdList) {
                    String tempUniKey = BizFlowGraphUtil.getUniqueKey(stackedBillRelation.getEntityNumber(), billId);
                    if (!uniKeyMap.containsKey(tempUniKey)) {
                        stackedBillRelation.setBusinessKey(billId);
                        stackedBillRelation.setUniqueKey(tempUniKey);
                        uniKeyMap.put(tempUniKey, 1);
                        uniKeyMap.put(oldUniKey, uniKeyMap.get(oldUniKey) - 1);
                        break;
                    }
                }
            }
        }

    }

    /**
     * 处理图中相同唯一标识问题，解决 堆叠型父节点改主键，主键处理节点链路。
     */
    private void handleSameUniKey(Map<String, BillRelation> relationMap) {
        // Same re-keying as for roots, applied to every relation in the map. Only each relation's
        // own key changes; the map's entry keys stay as they were.
        Map<String, Integer> uniKeyMap = new HashMap<>(relationMap.size());
        for (Map.Entry<String, BillRelation> entry : relationMap.entrySet()) {
            BillRelation relation = entry.getValue();
            uniKeyMap.put(relation.getUniqueKey(), uniKeyMap.getOrDefault(relation.getUniqueKey(), 0) + 1);
        }

        for (Map.Entry<String, BillRelation> entry : relationMap.entrySet()) {
            BillRelation relation = entry.getValue();
            if (!(relation instanceof StackedBillRelation)) {
                continue;
            }
            if (uniKeyMap.get(relation.getUniqueKey()) > 1) {
                StackedBillRelation stackedBillRelation = (StackedBillRelation) relation;
                String oldUniKey = relation.getUniqueKey();
                List<String> billIdList = stackedBillRelation.getStackedBusKeys();
                for (String billId : billIdList) {
                    String tempUniKey = BizFlowGraphUtil.getUniqueKey(stackedBillRelation.getEntityNumber(), billId);
                    if (!uniKeyMap.containsKey(tempUniKey)) {
                        stackedBillRelation.setBusinessKey(billId);
                        stackedBillRelation.setUniqueKey(tempUniKey);
                        uniKeyMap.put(tempUniKey, 1);
                        uniKeyMap.put(oldUniKey, uniKeyMap.get(oldUniKey) - 1);
                        break;
                    }
                }
            }

        }
    }

    /**
     * 计算各个节点的调用层数
     */
    private void countRootsLevel(List<BillRelation> roots, List<Integer> levels, Map<String, Integer> leafNodeLevelMap) {
        // 若图中相同节点的层级记录了最大层数，则直接取保存的层数；否则重新计算层级
        if (leafNodeLevelMap == null || leafNodeLevelMap.size() == 0 || WfConfigurationUtil.getCountLevelUseOld()) {
            // Levels are computed by walking the tree when no stored levels exist or the
            // configuration asks for the old counting.
            for (BillRelation root: roots) {
                levels.add(getLevel(root));
            }
        } else { // get level from leafNodeLevelMap
            // The stored level is read by the root's unique key.
            for (BillRelation root: roots) {
                levels.add(leafNodeLevelMap.get(root.getUniqueKey()));
            }
        }
    }

    /**
     * Depth of the subtree: a leaf counts 1, otherwise 1 plus the deepest child. E.g. root to a to
     * b gives 3.
     */
    private int getLevel(BillRelation relation) {
        List<BillRelation> targets = relation.getTargets();
        if (targets.isEmpty()) {
            return 1;
        }

        List<Integer> levels = new ArrayList<>(targets.size());
        for (BillRelation target : targets) {
            levels.add(getLevel(target));
        }
        if (levels.size() > 1) {
            // After an ascending sort, the last element is the maximum child depth.
            Collections.sort(levels);
        }
        //升序排列，返回最大
        return levels.get(levels.size() - 1) + 1;
    }

    /**
     * Cached loader for table definitions. On failure, the error is logged and a placeholder whose
     * entity number is the id as text is cached and returned, so callers always get a non-null
     * definition.
     */
    protected TableDefine getTableDefine(Long mainTableId) {
        TableDefine tableDefine = tableDefineMap.get(mainTableId);
        if (tableDefine == null) {
            try {
                tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
            } catch (Exception e) {
                tableDefine = new TableDefine();
                tableDefine.setEntityNumber(String.valueOf(mainTableId));
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            tableDefineMap.put(mainTableId, tableDefine);
        }
        return tableDefine;
    }

    /**
     * 获取关联下游节点
     */
    protected abstract Map<Long, D> getBillLinkDownNodes(String entityNumber, String businessKey);


    /**
     * 获取关联上游节点
     */
    protected abstract Map<Long, U> getBillLinkUpNodes(String entityNumber, String businessKey);

    /**
     * 源单节点的目标节点
     */
    protected abstract Map<R, D> getTargetNodes(D node);

    /**
     * 目标节点的源单节点
     */
    protected abstract Map<R, U> getSourceNodes(U node);

    /**
     * 关联关系ID
     */
    protected abstract <UD> R getRowId(UD node);

    /**
     * Main table id of the row's relation, as opposed to the table id returned by getTableId.
     */
    protected abstract Long getMainTableId(R node);


    protected abstract Long getTableId(R node);

    /**
     * 遍历关联关系链（上下游同一条链）
     */
    protected abstract <UD> void nodeIterator(UD node, Consumer<R> consumer);

    /**
     * 可继承遍历关联关系链（上下游同一条链），传递中间信息
     */
    protected <UD, T> Optional<T> nodeInheritReduce(UD node, BiFunction<T, R, T> pathBuilder, Predicate<R> shouldStop, T initial) {
        // Default does not traverse and returns empty; subclasses override it to fold a value
        // along a relation chain until shouldStop holds.
        return Optional.empty();
    }

    /**
     * Attaches childNode under the parent row for the given main table and entry, and returns the
     * new row.
     */
    protected abstract <UD> R addChildNode(UD node, R parentRelaId, Long mainTableId, Long entryId, RelaExtInnerHelper.ExtContext extContext, UD childNode);


    /**
     * 关联关系转成BillRelation
     */
    protected abstract BillRelation createBillRelation(R row, Map<String, String> entityMap);
    
    /**
     * 关联关系转成StackedBillRelation
     */
    protected abstract StackedBillRelation createStackedBillRelation(R row, List<String> stackedBillIds, Map<String, String> entityMap);

    /**
     * Used by getBusinessKey to derive a row's business key.
     */
    protected abstract Long getBillIdFromRow(R node);

    protected abstract Long getEntryIdFromRow(R node);

    protected abstract String getEntityNumberFromRow(R node);

    /**
     * Default returns null, meaning no link-up node is created for the initial bill.
     */
    protected U createLinkUpNode2InitBill() {
        return null;
    }
    /**
     * Default returns null, meaning no link-down node is created for the initial bill.
     */
    protected D createLinkDownNode2InitBill() {
        return null;
    }
    
    /**
     * 支持批量获取节点信息
     * */
    protected Map<Long, D> listBillLinkDownNodes(String entityNumber, Long[] billPkIds) {
        // Default returns null, so batch loading is unavailable unless a subclass overrides it.
        return null;
    }
    
    /**
     * 支持批量获取节点信息
     * */
    protected Map<Long, U> listBillLinkUpNodes(String entityNumber, Long[] billPkIds) {
        // Default returns null, as for the batch down-node lookup.
        return null;
    }
    
    /**
     * Default returns null unless a subclass supplies entry-level down nodes.
     */
    protected List<D> getBillLinkDownNodesWithEntry(String entityNumber, String businessKey) {
        return null;
    }

    /**
     * Default returns null unless a subclass supplies entry-level up nodes.
     */
    protected List<U> getBillLinkUpNodesWithEntry(String entityNumber, String businessKey) {
        return null;
    }

    /**
     * 未使用带uClass、dClass参数的构造器创建时抛出异常
     */
    protected Class<U> getUClass() {
        // Throws unless the four-argument constructor supplied the class.
        if (this.uClass == null) {
            throw new RuntimeException("use constructor with uClass and dClass args");
        }
        return uClass;
    }
    
    /**
     * Same guard as getUClass, for the down node class.
     */
    protected Class<D> getDClass() {
        if (this.dClass == null) {
            throw new RuntimeException("use constructor with uClass and dClass args");
        }
        return dClass;
    }
    
}
