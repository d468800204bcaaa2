/*
 * Finds and inserts nodes in row-link trees of two node families: the plain BFRow ones and the Ct
 * ones, whose row ids also carry tenant and account. A row is matched by main table id, table id,
 * bill id and entry id. The two table ids are resolved through RelaExtInnerHelper from an entity
 * number and an entry key. Up nodes are walked through SNodes and down nodes through TNodes, both
 * by one generic depth-first search. findRowId returns the matched row id, while addChildNodeAt
 * passes the search a callback that puts a new child under the matched node.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

public class BizRelationGraphExtHelper {

    /**
     * The family is told by simple class name: any class whose simple name contains either string
     * counts as Ct data, and null counts as plain.
     */
    public static boolean isCtData(Object dataByBotp) {
        if (dataByBotp == null) {
            return false;
        }
        return dataByBotp.getClass().getSimpleName().contains("CtBFRowLinkUpNode")
                || dataByBotp.getClass().getSimpleName().contains("CtBFRowLinkDownNode");
    }
    public static Long getTableId(String entityNumber, String entityKey) {
        return RelaExtInnerHelper.getTableId(entityNumber, entityKey);
    }

    /**
     * Returns the first row id in the tree that names the given bill and entry, or null when none
     * does. The result is cast unchecked, so R must be CtBFRowId for Ct data and BFRowId
     * otherwise. Any object that is not an up node is cast to the down-node type of its family.
     */
    @SuppressWarnings("unchecked")
    public static <UD, R> R findRowId(UD dataByBotp, String billEntityNumber, Long currentBillPkId, String billEntryKey, Long currentEntryId) {
        // The entity number passed as the entry key yields the main table id, and the entry key
        // yields the row's table id. Both are compared with Objects.equals, so two null ids also
        // count as equal.
        Long currentMainTableId = getTableId(billEntityNumber, billEntityNumber);
        Long currentTableId = getTableId(billEntityNumber, billEntryKey);

        if (isCtData(dataByBotp)) {
            if (dataByBotp instanceof CtBFRowLinkUpNode) {
                CtBFRowLinkUpNode upNode = (CtBFRowLinkUpNode) dataByBotp;
                // Tenant and account are taken from the root's row id, so only rows in the root's
                // tenant and account can match.
                CtBFRowId rowId = findRowId(upNode, ud -> ud.getRowId(), r -> Objects.equals(r.getTenantId(), upNode.getRowId().getTenantId()) &&
                        Objects.equals(r.getAccountId(), upNode.getRowId().getAccountId()) &&
                        Objects.equals(r.getMainTableId(), currentMainTableId) && Objects.equals(r.getTableId(), currentTableId)
                        && Objects.equals(r.getBillId(), currentBillPkId) && Objects.equals(r.getEntryId(), currentEntryId)
                        , ud -> ud.getSNodes(), null, 0);
                return (R) rowId;
            } else {
                CtBFRowLinkDownNode downNode = (CtBFRowLinkDownNode) dataByBotp;
                CtBFRowId rowId = findRowId(downNode, ud -> ud.getRowId(), r -> Objects.equals(r.getTenantId(), downNode.getRowId().getTenantId()) &&
                        Objects.equals(r.getAccountId(), downNode.getRowId().getAccountId()) &&
                        Objects.equals(r.getMainTableId(), currentMainTableId) && Objects.equals(r.getTableId(), currentTableId)
                        && Objects.equals(r.getBillId(), currentBillPkId) && Objects.equals(r.getEntryId(), currentEntryId)
                        , ud -> ud.getTNodes(), null, 0);
                return (R) rowId;
            }
        } else {
            if (dataByBotp instanceof BFRowLinkUpNode) {
                BFRowLinkUpNode upNode = (BFRowLinkUpNode) dataByBotp;
                BFRowId rowId = findRowId(upNode, ud -> ud.getRowId(), r -> Objects.equals(r.getMainTableId(), currentMainTableId) && Objects.equals(r.getTableId(), currentTableId)
                        && Objects.equals(r.getBillId(), currentBillPkId) && Objects.equals(r.getEntryId(), currentEntryId)
                        , ud -> ud.getSNodes(), null, 0);
                return (R) rowId;
            } else {
                BFRowLinkDownNode downNode = (BFRowLinkDownNode) dataByBotp;
                BFRowId rowId = findRowId(downNode, ud -> ud.getRowId(), r -> Objects.equals(r.getMainTableId(), currentMainTableId) && Objects.equals(r.getTableId(), currentTableId)
                        && Objects.equals(r.getBillId(), currentBillPkId) && Objects.equals(r.getEntryId(), currentEntryId)
                        , ud -> ud.getTNodes(), null, 0);
                return (R) rowId;
            }
        }
    }

    /**
     * Depth-first search: a node's own row id is tested before its children, children follow the
     * map's iteration order, and the first match wins. consumerWhenFond runs on the matching node
     * alone, not on the nodes passed on the way back.
     */
    @SuppressWarnings("unchecked")
    private static <UD, R> R findRowId(
            UD node,
            final Function<UD, R> getRowId,
            final Predicate<R> predicate,
            final Function<UD, Map<R, UD>> getChildNode,
            final Consumer<UD> consumerWhenFond,
            final int depth) {
        // Recursion stops beyond depth 100. With the root at depth 0, at most 101 levels are
        // tested; a deeper match yields null, which also ends a walk around a cycle.
        if (depth > 100) {
            return null;
        }
        if (getRowId == null || predicate == null) {
            return null;
        }
        R rowId = getRowId.apply(node);
        // A node with a null row id is not tested, but its children still are.
        if (rowId != null && predicate.test(rowId)) {
            if (consumerWhenFond != null) {
                //noinspection ConstantConditions
                consumerWhenFond.accept(node);
            }
            return rowId;
        } else {
            if (getChildNode == null) {
                return null;
            }
            Map<R, UD> childNodes = getChildNode.apply(node);
            if (childNodes == null || childNodes.isEmpty()) {
                return null;
            }
            for (Map.Entry<R, UD> rudEntry : childNodes.entrySet()) {
                // The map key is not consulted: each child is matched through its own row id, and
                // the first non-null result from a subtree ends the loop.
                R findChildRowId = rudEntry.getKey();
                UD ud = rudEntry.getValue();
                R findChildNode = findRowId(ud, getRowId, predicate, getChildNode, consumerWhenFond, depth + 1);
                if (findChildNode != null) {
                    return findChildNode;
                }
            }
        }
        return null;
    }

    /**
     * Builds a row id for the target bill and entry and wraps it in a new node of the root's type.
     * The node is attached as a child of the first node whose row id names the at bill and entry.
     * The new row id is returned whether or not such a node is found; if none is found, the node
     * is attached to nothing.
     */
    @SuppressWarnings("unchecked")
    public static <UD, R> R addChildNodeAt(UD dataByBotp,
                                           String targetBillEntityNumber, Long targetBillPkId, String targetBillEntryKey, Long targetEntryId,
                                           String atBillEntityNumber, Long atBillPkId, String atBillEntryKey, Long atEntryId) {
        Long atMainTableId = getTableId(atBillEntityNumber, atBillEntityNumber);
        Long atTableId = getTableId(atBillEntityNumber, atBillEntryKey);

        Long targetMainTableId = getTableId(targetBillEntityNumber, targetBillEntityNumber);
        Long targetTableId = getTableId(targetBillEntityNumber, targetBillEntryKey);
        if (isCtData(dataByBotp)) {
            if (dataByBotp instanceof CtBFRowLinkUpNode) {
                CtBFRowLinkUpNode upNode = (CtBFRowLinkUpNode) dataByBotp;
                String tenantId = upNode.getRowId().getTenantId();
                String accountId = upNode.getRowId().getAccountId();
                // The new row id inherits tenant and account from the root, the same values the
                // anchor row must carry to match.
                CtBFRowId newRowId = new CtBFRowId(tenantId, accountId, targetMainTableId, targetBillPkId, targetTableId, targetEntryId);
                CtBFRowLinkUpNode newUpNode = new CtBFRowLinkUpNode(newRowId);
                findRowId(upNode, ud -> ud.getRowId(), r -> Objects.equals(r.getTenantId(), upNode.getRowId().getTenantId()) &&
                                Objects.equals(r.getAccountId(), upNode.getRowId().getAccountId()) &&
                                Objects.equals(r.getMainTableId(), atMainTableId) && Objects.equals(r.getTableId(), atTableId)
                                && Objects.equals(r.getBillId(), atBillPkId) && Objects.equals(r.getEntryId(), atEntryId)
                        , ud -> ud.getSNodes(), ud -> {
                            // The new node goes into the matched node's SNodes, keyed by its row
                            // id. Map.put replaces any child held under an equal row id, so adding
                            // the same target twice under one anchor keeps a single, latest child.
                            CtBFRowLinkUpNode node = ud.getSNodes().put(newRowId, newUpNode);
                        }, 0);
                return (R) newRowId;
            } else {
                CtBFRowLinkDownNode downNode = (CtBFRowLinkDownNode) dataByBotp;
                String tenantId = downNode.getRowId().getTenantId();
                String accountId = downNode.getRowId().getAccountId();
                CtBFRowId newRowId = new CtBFRowId(tenantId, accountId, targetMainTableId, targetBillPkId, targetTableId, targetEntryId);
                CtBFRowLinkDownNode newDownNode = new CtBFRowLinkDownNode(newRowId);
                findRowId(downNode, ud -> ud.getRowId(), r -> Objects.equals(r.getTenantId(), downNode.getRowId().getTenantId()) &&
                                Objects.equals(r.getAccountId(), downNode.getRowId().getAccountId()) &&
                                Objects.equals(r.getMainTableId(), atMainTableId) && Objects.equals(r.getTableId(), atTableId)
                                && Objects.equals(r.getBillId(), atBillPkId) && Objects.equals(r.getEntryId(), atEntryId)
                        , ud -> ud.getTNodes(), ud -> {
                            // Down trees attach the new node to TNodes in the same way.
                            CtBFRowLinkDownNode node = ud.getTNodes().put(newRowId, newDownNode);
                        }, 0);
                return (R) newRowId;
            }
        } else {
            if (dataByBotp instanceof BFRowLinkUpNode) {
                BFRowLinkUpNode upNode = (BFRowLinkUpNode) dataByBotp;
                BFRowId newRowId = new BFRowId(targetMainTableId, targetBillPkId, targetTableId, targetEntryId);
                BFRowLinkUpNode newUpNode = new BFRowLinkUpNode(newRowId);
                findRowId(upNode, ud -> ud.getRowId(), r -> Objects.equals(r.getMainTableId(), atMainTableId) && Objects.equals(r.getTableId(), atTableId)
                                && Objects.equals(r.getBillId(), atBillPkId) && Objects.equals(r.getEntryId(), atEntryId)
                        , ud -> ud.getSNodes(), ud -> {
                            BFRowLinkUpNode node = ud.getSNodes().put(newRowId, newUpNode);
                        }, 0);
                return (R) newRowId;
            } else {
                BFRowLinkDownNode downNode = (BFRowLinkDownNode) dataByBotp;
                BFRowId newRowId = new BFRowId(targetMainTableId, targetBillPkId, targetTableId, targetEntryId);
                BFRowLinkDownNode newDownNode = new BFRowLinkDownNode(newRowId);
                findRowId(downNode, ud -> ud.getRowId(), r -> Objects.equals(r.getMainTableId(), atMainTableId) && Objects.equals(r.getTableId(), atTableId)
                                && Objects.equals(r.getBillId(), atBillPkId) && Objects.equals(r.getEntryId(), atEntryId)
                        , ud -> ud.getTNodes(), ud -> {
                            BFRowLinkDownNode node = ud.getTNodes().put(newRowId, newDownNode);
                        }, 0);
                return (R) newRowId;
            }
        }
    }

}
