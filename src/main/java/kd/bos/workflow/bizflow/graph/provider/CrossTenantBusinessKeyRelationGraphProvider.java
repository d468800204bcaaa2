/*
 * Builds cross-tenant bill relation graphs by loading upstream and downstream link trees for a
 * bill through CtBillLkServiceHelper. The tenant and account read from the request context at
 * construction scope every query. Each loaded tree has its row ids back-filled with the main
 * entity key and display name from table metadata, because relations, entity numbers and logs read
 * them from the rows. The class overrides the hooks of AbstractBusinessKeyRelationGraphProvider:
 * it turns row ids into relations, flattens mirror-mode links into their real sources or targets,
 * and walks, reduces, searches and extends up trees (source nodes) and down trees (target nodes),
 * telling the two apart with getUClass() and getDClass().
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;

/**
 * Specialises the business-key graph provider for cross-tenant link rows, where each row id
 * carries its own tenant, account, table ids and bill and entry ids.
 */
public class CrossTenantBusinessKeyRelationGraphProvider extends AbstractBusinessKeyRelationGraphProvider<CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> {

    /**
     * Tenant code passed to every link query and to the row id of the starting bill; stays null if
     * no request context existed at construction.
     */
    private String tenantId;

    /**
     * Account id used alongside tenantId in every query and in the starting row id; null under the
     * same condition.
     */
    private String accountId;

    public CrossTenantBusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super(billEntityNumber, billPrimaryKey, CtBFRowLinkUpNode.class, CtBFRowLinkDownNode.class);
        // Runs after the base constructor returns, so the tenant fields are still null while that
        // constructor executes.
        initTenantInfo();
    }

    private void initTenantInfo() {
        RequestContext context = RequestContext.get();
        // Without a request context both fields are left null and later queries are issued with
        // null tenant and account.
        if (context == null) {
            return;
        }
        tenantId = context.getTenantId();
        accountId = context.getAccountId();
    }

    /**
     * Builds a relation for one row, taking tenant and account from the row rather than from this
     * provider, so bills that belong to another tenant keep their own tenant in the graph.
     */
    @Override
    protected BillRelation createBillRelation(CtBFRowId row, Map<String, String> entityMap) {
        BillRelation relation = super.createBillRelation();
        // Comes from the row's main entity key, which is null if fillRowIdEntityKey could not
        // resolve the table.
        String entityNumber = getEntityNumberFromRow(row);
        String businessKey = getBusinessKey(row);
        relation.setEntityNumber(entityNumber);
        relation.setBusinessKey(businessKey);
        // The unique key is derived from both entity number and business key, so equal ids in
        // different entity types stay distinct.
        relation.setUniqueKey(entityNumber, businessKey);
        relation.setEntityName(row.getMainEntityName());
        relation.setTenantId(row.getTenantId());
        relation.setAccountId(row.getAccountId());
        return relation;
    }

    /**
     * Builds a grouped node for several bill ids; tenant, account and display name are taken from
     * the single representative row passed in.
     */
    @Override
    protected StackedBillRelation createStackedBillRelation(CtBFRowId row, List<String> stackedBillIds, Map<String, String> entityMap) {
        String entityNumber = getEntityNumberFromRow(row);
        StackedBillRelation stacked = super.createStackedBillRelation(entityNumber, stackedBillIds, entityMap);
        stacked.setAccountId(row.getAccountId());
        stacked.setTenantId(row.getTenantId());
        stacked.setEntityName(row.getMainEntityName());
        return stacked;
    }

    /**
     * Loads the downstream tree of one bill. Long.valueOf throws NumberFormatException for a
     * non-numeric business key. A null result is logged at debug level and returned as null, so
     * callers must handle null.
     */
    @Override
    protected Map<Long, CtBFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
        Long billId = Long.valueOf(businessKey);
        Map<Long, CtBFRowLinkDownNode> ret = CtBillLkServiceHelper.loadBillLinkDownNodes(tenantId, accountId, entityNumber, new Long[]{billId}, false);
        if (ret != null) {
            // Filled before logging and returning, so both the log and the caller see the resolved
            // entity keys; the info log serializes the whole map to Base64 on every non-null
            // result.
            fillMainEntityKeyForDownNodes(ret);
            log.info(SerializationUtils.serializeToBase64(ret));
        } else {
            log.debug(String.format("loadBillLinkDownNodes null. %s %s", entityNumber, businessKey));
        }
        return ret;
    }

    /**
     * Batch form of getBillLinkDownNodes for several bill ids in one query; a null id array is
     * logged with count 0.
     */
    @Override
    protected Map<Long, CtBFRowLinkDownNode> listBillLinkDownNodes(String entityNumber, Long[] billPkIds) {
        Map<Long, CtBFRowLinkDownNode> ret = CtBillLkServiceHelper.loadBillLinkDownNodes(tenantId, accountId, entityNumber, billPkIds, false);
        if (ret != null) {
            fillMainEntityKeyForDownNodes(ret);
            log.info(SerializationUtils.serializeToBase64(ret));
        } else {
            log.debug(String.format("loadBillLinkDownNodes null. %s %s", entityNumber, billPkIds != null ? billPkIds.length : 0));
        }
        return ret;
    }

    /**
     * Batch upstream query; post-processing matches the single-bill version, filling entity keys
     * and logging the result or the null case.
     */
    @Override
    protected Map<Long, CtBFRowLinkUpNode> listBillLinkUpNodes(String entityNumber, Long[] billPkIds) {
        Map<Long, CtBFRowLinkUpNode> ret = CtBillLkServiceHelper.loadBillLinkUpNodes(tenantId, accountId, entityNumber, billPkIds, false);
        if (ret != null) {
            fillMainEntityKeyForUpNodes(ret);
            log.info(SerializationUtils.serializeToBase64(ret));
        } else {
            log.debug(String.format("listBillLinkUpNodes null. %s %s", entityNumber, billPkIds != null ? billPkIds.length : 0));
        }
        return ret;
    }

    /**
     * Entry-level downstream query for one bill, filled through the source-side (s-prefixed)
     * setters because the given bill is the source. The entry key is the bill entity number
     * itself, as createRowId2InitBill also does. Unlike the bill-level loaders, the result is
     * neither back-filled with entity keys nor logged.
     */
    @Override
    protected List<CtBFRowLinkDownNode> getBillLinkDownNodesWithEntry(String entityNumber, String businessKey) {
        Long billId = Long.valueOf(businessKey);
        CtEntryLkDownQueryArgs args = new CtEntryLkDownQueryArgs();
        args.setsBillIds(Collections.singletonList(billId));
        args.setsMainEntityKey(entityNumber);
        args.setsEntryKey(entityNumber);
        args.setOnlyDirtTarget(false);
        args.setsTenantCode(tenantId);
        args.setsAccountId(accountId);
        return CtBillLkServiceHelper.loadEntryLinkDownNodes(args);
    }

    /**
     * Loads the upstream tree of one bill; same number parsing, null handling and logging rules as
     * getBillLinkDownNodes.
     */
    @Override
    protected Map<Long, CtBFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
        Long billId = Long.valueOf(businessKey);
        Map<Long, CtBFRowLinkUpNode> ret = CtBillLkServiceHelper.loadBillLinkUpNodes(tenantId, accountId, entityNumber, new Long[]{billId}, false);
        if (ret != null) {
            fillMainEntityKeyForUpNodes(ret);
            log.info(SerializationUtils.serializeToBase64(ret));
        } else {
            log.debug(String.format("loadBillLinkUpNodes null. %s %s", entityNumber, businessKey));
        }
        return ret;
    }

    /**
     * Entry-level upstream query, filled through the target-side (t-prefixed) setters because the
     * given bill is the target when looking upward. As with the downward variant, the result is
     * returned without key filling or logging.
     */
    @Override
    protected List<CtBFRowLinkUpNode> getBillLinkUpNodesWithEntry(String entityNumber, String businessKey) {
        Long billId = Long.valueOf(businessKey);
        CtEntryLkUpQueryArgs args = new CtEntryLkUpQueryArgs();
        args.settBillIds(Collections.singletonList(billId));
        args.settMainEntityKey(entityNumber);
        args.settEntryKey(entityNumber);
        args.setOnlyDirtTarget(false);
        args.settTenantCode(tenantId);
        args.settAccountId(accountId);
        return CtBillLkServiceHelper.loadEntryLinkUpNodes(args);
    }

    /**
     * Wraps the generic builder in the cross-tenant integrated builder.
     */
    @Override
    protected IntegratedBillRelationBuilder<CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> createIntegratedRelationBuilder(BusinessKeyBillRelationBuilder<?, CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> builder) {
        return new CrossTenantIntegratedBillRelationBuilder(builder);
    }

    /**
     * Returns the direct targets of a node with mirror links flattened: a child whose row id has
     * sync model MIRROR is replaced by that child's own targets, recursively, so mirror rows never
     * appear in the result. Example: A has children M (mirror, child B) and C, giving {B, C}. A
     * later putAll overwrites an earlier entry with an equal row id.
     */
    @Override
    protected Map<CtBFRowId, CtBFRowLinkDownNode> getTargetNodes(CtBFRowLinkDownNode linkDownNode) {
        Map<CtBFRowId, CtBFRowLinkDownNode> tnodes = linkDownNode.getTNodes();
        Map<CtBFRowId, CtBFRowLinkDownNode> targetNodes = new HashMap<>(tnodes.size());
        for (Map.Entry<CtBFRowId, CtBFRowLinkDownNode> entry : tnodes.entrySet()) {
            CtBFRowId key = entry.getKey();
            CtBFRowLinkDownNode value = entry.getValue();
            if (SyncModelEnum.MIRROR.getValue().equals(key.getSyncModel())) {
                //TnodeLinkMirror
                Map<CtBFRowId, CtBFRowLinkDownNode> targets = getTargetNodes(value);
                if (targets != null) {
                    targetNodes.putAll(targets);
                }
            } else {
                targetNodes.put(key, value);
            }
        }
        return targetNodes;
    }

    /**
     * Upward counterpart of getTargetNodes: mirror-mode sources are replaced by their own sources,
     * recursively, so only non-mirror rows are returned.
     */
    @Override
    protected Map<CtBFRowId, CtBFRowLinkUpNode> getSourceNodes(CtBFRowLinkUpNode linkUpNode) {
        Map<CtBFRowId, CtBFRowLinkUpNode> snodes = linkUpNode.getSNodes();
        Map<CtBFRowId, CtBFRowLinkUpNode> sourceNodes = new HashMap<>(snodes.size());
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> entry : snodes.entrySet()) {
            CtBFRowId key = entry.getKey();
            CtBFRowLinkUpNode value = entry.getValue();
            if (SyncModelEnum.MIRROR.getValue().equals(key.getSyncModel())) {
                Map<CtBFRowId, CtBFRowLinkUpNode> sources = getSourceNodes(value);
                if (sources != null) {
                    sourceNodes.putAll(sources);
                }
            } else {
                sourceNodes.put(key, value);
            }
        }
        return sourceNodes;
    }

    /**
     * Reads the row id from either node kind; any other type raises IllegalArgumentException.
     */
    @Override
    protected <UD> CtBFRowId getRowId(UD node) {
        if (getUClass().isInstance(node)) {
            CtBFRowLinkUpNode u = getUClass().cast(node);
            return u.getRowId();
        } else if (getDClass().isInstance(node)) {
            CtBFRowLinkDownNode d = getDClass().cast(node);
            return d.getRowId();
        }
        throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
    }

    @Override
    protected Long getBillIdFromRow(CtBFRowId row) {
        return row.getBillId();
    }

    @Override
    protected Long getEntryIdFromRow(CtBFRowId row) {
        return row.getEntryId();
    }

    /**
     * Entity number is the row's main entity key, which loaded trees get from fillRowIdEntityKey.
     */
    @Override
    protected String getEntityNumberFromRow(CtBFRowId row) {
        return row.getMainEntityKey();
    }

    /**
     * 填充mainEntityKey
     */
    private void fillMainEntityKeyForDownNodes(Map<Long, CtBFRowLinkDownNode> nodes) {
        // Any exception stops filling the remaining nodes and is only logged as a warning, so the
        // map may come back partly filled.
        try {
            for (CtBFRowLinkDownNode node : nodes.values()) {
                fillMainEntityKeyRecursiveDown(node);
            }
        } catch (Exception e) {
            log.warn("fillMainEntityKeyForDownNodes_error, e = ", e);
        }
    }

    /**
     * Fills the node's own row id and also each key of its target map, since the map keys and the
     * child's row id are handled as separate objects; recursion depth follows the tree depth.
     */
    private void fillMainEntityKeyRecursiveDown(CtBFRowLinkDownNode node) {
        if (node == null) {
            return;
        }
        CtBFRowId rowId = node.getRowId();
        fillRowIdEntityKey(rowId);

        Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = node.getTNodes();
        if (tNodes != null) {
            for (Map.Entry<CtBFRowId, CtBFRowLinkDownNode> entry : tNodes.entrySet()) {
                fillRowIdEntityKey(entry.getKey());
                fillMainEntityKeyRecursiveDown(entry.getValue());
            }
        }
    }

    /**
     * Upward counterpart of fillMainEntityKeyForDownNodes, with the same stop-and-warn behaviour
     * on any exception.
     */
    private void fillMainEntityKeyForUpNodes(Map<Long, CtBFRowLinkUpNode> nodes) {
        try {
            for (CtBFRowLinkUpNode node : nodes.values()) {
                fillMainEntityKeyRecursiveUp(node);
            }
        } catch (Exception e) {
            log.warn("fillMainEntityKeyForUpNodes_error, e = ", e);
        }
    }

    /**
     * Fills the node's row id and every source-map key, then recurses into each source node.
     */
    private void fillMainEntityKeyRecursiveUp(CtBFRowLinkUpNode node) {
        if (node == null) {
            return;
        }
        CtBFRowId rowId = node.getRowId();
        fillRowIdEntityKey(rowId);

        Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = node.getSNodes();
        if (sNodes != null) {
            for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> entry : sNodes.entrySet()) {
                fillRowIdEntityKey(entry.getKey());
                fillMainEntityKeyRecursiveUp(entry.getValue());
            }
        }
    }

    /**
     * Only fills rows that have no main entity key yet, so keys already set are never overwritten
     * and repeated visits return at once.
     */
    private void fillRowIdEntityKey(CtBFRowId rowId) {
        if (rowId == null || rowId.getMainEntityKey() != null) {
            return;
        }
        Long mainTableId = rowId.getMainTableId();
        // A null or zero main table id cannot be resolved and leaves the row without a key.
        if (mainTableId != null && mainTableId != 0L) {
            TableDefine tableDefine = getTableDefine(mainTableId);
            if (tableDefine != null) {
                // The entity key is set even when no metadata type is found; only the display name
                // then stays unset.
                rowId.setMainEntityKey(tableDefine.getEntityNumber());
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());
                if (entityType != null) {
                    rowId.setMainEntityName(entityType.getDisplayName().getLocaleValue());
                }
            }
        }
    }

    @Override
    protected Long getMainTableId(CtBFRowId row) {
        return row.getMainTableId();
    }

    @Override
    protected Long getTableId(CtBFRowId row) {
        return row.getTableId();
    }

    /**
     * Depth-first pre-order walk: the consumer receives each row id before those of its children,
     * including a null row id on a node that has none.
     */
    @Override
    protected <UD> void nodeIterator(UD node, Consumer<CtBFRowId> consumer) {
        if (getUClass().isInstance(node)) {
            CtBFRowLinkUpNode u = getUClass().cast(node);
            upNodeIterator(u, consumer);
            return;
        } else if (getDClass().isInstance(node)) {
            CtBFRowLinkDownNode d = getDClass().cast(node);
            downNodeIterator(d, consumer);
            return;
        }
        throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
    }

    /**
     * Accumulates a value along one root-to-node path and returns it for the first row, in
     * depth-first order, for which shouldStop is true. Example with pathBuilder appending to a
     * list: root R with children A and B and stop on B gives [R, B]; A's branch is tried first and
     * discarded because each child starts from the parent's value.
     */
    @Override
    protected <UD, T> Optional<T> nodeInheritReduce(UD node, BiFunction<T, CtBFRowId, T> pathBuilder,
                                                    Predicate<CtBFRowId> shouldStop, T initial) {
        if (getUClass().isInstance(node)) {
            CtBFRowLinkUpNode u = getUClass().cast(node);
            return upNodeInheritReduce(u, pathBuilder, shouldStop, initial);
        } else if (getDClass().isInstance(node)) {
            CtBFRowLinkDownNode d = getDClass().cast(node);
            return downNodeInheritReduce(d, pathBuilder, shouldStop, initial);
        }
        throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
    }

    private <T> Optional<T> upNodeInheritReduce(CtBFRowLinkUpNode node, BiFunction<T, CtBFRowId, T> pathBuilder,
                                                Predicate<CtBFRowId> shouldStop, T initial) {
        // The row is added before the stop test, so the matching row itself is part of the result.
        T current = pathBuilder.apply(initial, node.getRowId());
        if (shouldStop.test(node.getRowId())) {
            return Optional.of(current);
        }
        // Siblings are tried in map iteration order; the first branch that yields a value ends the
        // search, and Optional.empty means no row below this node matched.
        if (node.getSNodes() != null) {
            for (CtBFRowLinkUpNode child : node.getSNodes().values()) {
                Optional<T> childPath = upNodeInheritReduce(child, pathBuilder, shouldStop, current);
                if (childPath.isPresent()) {
                    return childPath;
                }
            }
        }
        return Optional.empty();
    }

    private <T> Optional<T> downNodeInheritReduce(CtBFRowLinkDownNode node, BiFunction<T, CtBFRowId, T> pathBuilder,
                                                  Predicate<CtBFRowId> shouldStop, T initial) {
        // Same accumulate-then-test order as upNodeInheritReduce, following target nodes instead
        // of source nodes.
        T current = pathBuilder.apply(initial, node.getRowId());
        if (shouldStop.test(node.getRowId())) {
            return Optional.of(current);
        }
        if (node.getTNodes() != null) {
            for (CtBFRowLinkDownNode child : node.getTNodes().values()) {
                Optional<T> childPath = downNodeInheritReduce(child, pathBuilder, shouldStop, current);
                if (childPath.isPresent()) {
                    return childPath;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Finds currentRow anywhere in the tree and attaches a child under it, returning the child's
     * row id, or null when currentRow is not in the tree. The child is either subNodeOfTargetBill
     * reused as given, or a new node for the target bill.
     */
    @Override
    protected <UD> CtBFRowId addChildNode(UD node, CtBFRowId currentRow, Long targetBillPkId, Long targetBillEntryId,
                                          RelaExtInnerHelper.ExtContext extCtx, UD subNodeOfTargetBill) {
        if (getUClass().isInstance(node)) {
            CtBFRowLinkUpNode u = getUClass().cast(node);
            CtBFRowLinkUpNode findNode = findUpNode(u, currentRow);
            if (findNode != null) {
                CtBFRowLinkUpNode rowLinkUpNode;
                CtBFRowId rowId;
                // A supplied subtree is reused as-is, so its row id and any descendants come along
                // unchanged.
                if (subNodeOfTargetBill != null) {
                    rowLinkUpNode = getUClass().cast(subNodeOfTargetBill);
                    rowId = rowLinkUpNode.getRowId();
                } else {
                    CtBFRowId parentRowId = findNode.getRowId();
                    Long targetTableId = extCtx.getTargetTableId();
                    // The new row copies tenant and account from its parent and uses the target
                    // table id as both main table and table, and the target bill id as both bill
                    // and entry id, so it stands for the target bill's header.
                    rowId = new CtBFRowId(parentRowId.getTenantId(), parentRowId.getAccountId(), targetTableId, targetBillPkId, targetTableId, targetBillPkId);
                    rowId.setMainEntityKey(extCtx.getTargetEntityNumber());
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(extCtx.getTargetEntityNumber());
                    if (entityType != null) {
                        rowId.setMainEntityName(entityType.getDisplayName().getLocaleValue());
                    }
                    rowLinkUpNode = new CtBFRowLinkUpNode(rowId);
                }
                // Keyed by row id, so an existing child with an equal row id is replaced rather
                // than duplicated.
                findNode.getSNodes().put(rowId, rowLinkUpNode);
                return rowId;
            }
            return null;
        } else if (getDClass().isInstance(node)) {
            CtBFRowLinkDownNode d = getDClass().cast(node);
            CtBFRowLinkDownNode findNode = findDownNode(d, currentRow);
            if (findNode != null) {
                CtBFRowLinkDownNode rowLinkDownNode;
                CtBFRowId rowId;
                if (subNodeOfTargetBill != null) {
                    rowLinkDownNode = getDClass().cast(subNodeOfTargetBill);
                    rowId = rowLinkDownNode.getRowId();
                } else {
                    CtBFRowId parentRowId = findNode.getRowId();
                    Long targetTableId = extCtx.getTargetTableId();
                    // Same header-row construction as the upward branch, inheriting tenant and
                    // account from the matched parent.
                    rowId = new CtBFRowId(parentRowId.getTenantId(), parentRowId.getAccountId(), targetTableId, targetBillPkId, targetTableId, targetBillPkId);
                    rowId.setMainEntityKey(extCtx.getTargetEntityNumber());
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(extCtx.getTargetEntityNumber());
                    if (entityType != null) {
                        rowId.setMainEntityName(entityType.getDisplayName().getLocaleValue());
                    }
                    rowLinkDownNode = new CtBFRowLinkDownNode(rowId);
                }
                // Inserted into the matched node's target map; an equal row id replaces the
                // existing child.
                findNode.getTNodes().put(rowId, rowLinkDownNode);
                return rowId;
            }
            return null;
        }
        throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
    }

    /**
     * Depth-first search by CtBFRowId equality; returns the first match, or null when none is
     * found.
     */
    private CtBFRowLinkDownNode findDownNode(CtBFRowLinkDownNode linkDownNode, CtBFRowId row) {
        if (linkDownNode.getRowId() != null && linkDownNode.getRowId().equals(row)) {
            return linkDownNode;
        }
        if (linkDownNode.getTNodes() != null && !linkDownNode.getTNodes().isEmpty()) {
            for (CtBFRowLinkDownNode child : linkDownNode.getTNodes().values()) {
                CtBFRowLinkDownNode findChild = findDownNode(child, row);
                if (findChild != null) {
                    return findChild;
                }
            }
        }
        return null;
    }

    /**
     * Upward form of findDownNode, searching through source nodes.
     */
    private CtBFRowLinkUpNode findUpNode(CtBFRowLinkUpNode linkUpNode, CtBFRowId row) {
        if (linkUpNode.getRowId() != null && linkUpNode.getRowId().equals(row)) {
            return linkUpNode;
        }
        if (linkUpNode.getSNodes() != null && !linkUpNode.getSNodes().isEmpty()) {
            for (CtBFRowLinkUpNode child : linkUpNode.getSNodes().values()) {
                CtBFRowLinkUpNode findChild = findUpNode(child, row);
                if (findChild != null) {
                    return findChild;
                }
            }
        }
        return null;
    }

    /**
     * Visits the node first, then each source child in map order.
     */
    private void upNodeIterator(CtBFRowLinkUpNode linkUpNode, Consumer<CtBFRowId> consumer) {
        consumer.accept(linkUpNode.getRowId());
        if (linkUpNode.getSNodes() != null && !linkUpNode.getSNodes().isEmpty()) {
            for (CtBFRowLinkUpNode child : linkUpNode.getSNodes().values()) {
                upNodeIterator(child, consumer);
            }
        }
    }

    /**
     * Visits the node first, then each target child in map order.
     */
    private void downNodeIterator(CtBFRowLinkDownNode linkDownNode, Consumer<CtBFRowId> consumer) {
        consumer.accept(linkDownNode.getRowId());
        if (linkDownNode.getTNodes() != null && !linkDownNode.getTNodes().isEmpty()) {
            for (CtBFRowLinkDownNode child : linkDownNode.getTNodes().values()) {
                downNodeIterator(child, consumer);
            }
        }
    }

    /**
     * Creates a childless down node whose row id is the header row of the starting bill.
     */
    @Override
    protected CtBFRowLinkDownNode createLinkDownNode2InitBill() {
        CtBFRowLinkDownNode linkDownNode = new CtBFRowLinkDownNode();
        linkDownNode.setRowId(createRowId2InitBill());
        return linkDownNode;
    }

    /**
     * Creates a childless up node for the starting bill with the same row id construction.
     */
    @Override
    protected CtBFRowLinkUpNode createLinkUpNode2InitBill() {
        CtBFRowLinkUpNode linkUpNode = new CtBFRowLinkUpNode();
        linkUpNode.setRowId(createRowId2InitBill());
        return linkUpNode;
    }

    /**
     * Table id is looked up with the bill entity number as both arguments; that id serves as main
     * table and table, and billId as both bill and entry id, under the provider's tenant and
     * account. The entity key equals the main entity key, matching how the entry-level queries set
     * their entry key.
     */
    protected CtBFRowId createRowId2InitBill() {
        Long mainTableId = RelaExtInnerHelper.getTableId(billEntityNumber, billEntityNumber);
        CtBFRowId ctBFRowId = new CtBFRowId(tenantId, accountId, mainTableId, billId, mainTableId, billId);
        ctBFRowId.setMainEntityKey(billEntityNumber);
        ctBFRowId.setEntityKey(billEntityNumber);
        return ctBFRowId;
    }
}
