/*
 * Supplies BOTP link trees for one bill, loaded through BFTrackerServiceHelper, together with the
 * tree operations the generic graph provider needs for row ids and link-up and link-down nodes.
 * Loads come in two forms: bill-level maps keyed by bill id, and entry-level lists for the
 * provider's own bill with two tracking options set to "false". Generic node methods test the
 * runtime class against the up and down classes and delegate to recursive helpers that walk source
 * nodes upward or target nodes downward. Row ids are also turned into BillRelation objects whose
 * entity number comes from the row's main table definition.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;

public class BusinessKeyRelationGraphProvider extends AbstractBusinessKeyRelationGraphProvider<BFRowId, BFRowLinkUpNode, BFRowLinkDownNode> {


  public BusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
    // Passes the up and down node classes to the base; the dispatch methods below test nodes
    // against getUClass and getDClass.
    super(billEntityNumber, billPrimaryKey, BFRowLinkUpNode.class, BFRowLinkDownNode.class);
  }


  @Override
  protected Map<Long, BFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
    // businessKey must parse as a long, otherwise Long.valueOf throws NumberFormatException.
    return BFTrackerServiceHelper.loadBillLinkDownNodes(entityNumber, new Long[]{Long.valueOf(businessKey)}, false);
  }

  @Override
  protected Map<Long, BFRowLinkDownNode> listBillLinkDownNodes(String entityNumber, Long[] billPkIds) {
    // is primaryKey
    return BFTrackerServiceHelper.loadBillLinkDownNodes(entityNumber, billPkIds, false);
  }

  @Override
  protected Map<Long, BFRowLinkUpNode> listBillLinkUpNodes(String entityNumber, Long[] billPkIds) {
    return BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, billPkIds, false);
  }

  @Override
  protected List<BFRowLinkDownNode> getBillLinkDownNodesWithEntry(String entityNumber,
                                                                  String businessKey) {
    // Reads the provider's own billPrimaryKey and billEntityNumber, not the entityNumber and
    // businessKey arguments. Both tracking variables are set to the string "false" before loading.
    OperateOption operateOption = OperateOption.create();
    Long pkId = Long.valueOf(this.billPrimaryKey);
    operateOption.setVariableValue("botp_track_only_dirt_link", String.valueOf(false));
    operateOption.setVariableValue("botp_track_only_bill_link", String.valueOf(false));
    return BFTrackerServiceHelper.loadLinkDownNodes(billEntityNumber, new Long[]{pkId}, operateOption);
  }

  @Override
  protected Map<Long, BFRowLinkUpNode> getBillLinkUpNodes(String entityNumber,
                                                          String businessKey) {
    return BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, new Long[]{Long.valueOf(businessKey)}, false);
  }

  @Override
  protected List<BFRowLinkUpNode> getBillLinkUpNodesWithEntry(String entityNumber,
                                                              String businessKey) {
    // Same options and same own-bill inputs as the link-down variant, but loads link-up nodes.
    OperateOption operateOption = OperateOption.create();
    Long pkId = Long.valueOf(this.billPrimaryKey);
    operateOption.setVariableValue("botp_track_only_dirt_link", String.valueOf(false));
    operateOption.setVariableValue("botp_track_only_bill_link", String.valueOf(false));
    return BFTrackerServiceHelper.loadLinkUpNodes(billEntityNumber, new Long[]{pkId}, operateOption);
  }

  @Override
  protected Map<BFRowId, BFRowLinkDownNode> getTargetNodes(BFRowLinkDownNode linkDownNode) {
    return linkDownNode.getTNodes();
  }

  @Override
  protected Map<BFRowId, BFRowLinkUpNode> getSourceNodes(BFRowLinkUpNode linkUpNode) {
    return linkUpNode.getSNodes();
  }

  @Override
  protected <UD> BFRowId getRowId(UD node) {
    // A null node matches neither class and reaches the throw, where node.getClass() raises
    // NullPointerException instead.
    if(getUClass().isInstance(node)) {
      BFRowLinkUpNode u = getUClass().cast(node);
      return u.getRowId();
    }

    if(getDClass().isInstance(node)) {
      BFRowLinkDownNode d = getDClass().cast(node);
      return d.getRowId();
    }

    throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
  }

  @Override
  protected Long getMainTableId(BFRowId row) {
    return row.getMainTableId();
  }

  @Override
  protected Long getTableId(BFRowId row) {
    return  row.getTableId();
  }

  @Override
  protected <UD> void nodeIterator(UD node, Consumer<BFRowId> consumer) {
    if(getUClass().isInstance(node)) {
      BFRowLinkUpNode u = getUClass().cast(node);
      upNodeIterator(u, consumer);
      return;
    }

    if(getDClass().isInstance(node)) {
      BFRowLinkDownNode d = getDClass().cast(node);
      downNodeIterator(d, consumer);
      return;
    }

    throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
  }

  /**
   * Dispatches by node class; the search itself is in the two helpers below.
   */
  @Override
  protected <UD, T> Optional<T> nodeInheritReduce(UD node, BiFunction<T, BFRowId, T> pathBuilder,
                                                  Predicate<BFRowId> shouldStop,
                                                  T initial) {

    if(getUClass().isInstance(node)) {
      BFRowLinkUpNode u = getUClass().cast(node);
      return upNodeInheritReduce(u, pathBuilder, shouldStop, initial);
    }

    if(getDClass().isInstance(node)) {
      BFRowLinkDownNode d = getDClass().cast(node);
      return downNodeInheritReduce(d, pathBuilder, shouldStop, initial);
    }

    throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());

  }

  /**
   * Depth-first search through source nodes that folds pathBuilder along the path, starting from
   * initial. The first node whose row passes shouldStop ends the search with the value built so
   * far. Every sibling continues from the same current value, so a mutable accumulator changed by
   * pathBuilder carries into later siblings. Example, appending rows: root A with sources B then
   * C, stopping at C; B's branch yields empty, C yields "A,C". Returns empty if no node matches.
   */
  private <T> Optional<T> upNodeInheritReduce(BFRowLinkUpNode node, BiFunction<T, BFRowId, T> pathBuilder,
                                              Predicate<BFRowId> shouldStop,
                                              T initial) {
    T current = pathBuilder.apply(initial, node.getRowId());

    if (shouldStop.test(node.getRowId())) {
      return Optional.of(current);
    }

    if(node.getSNodes() != null) {
      for (BFRowLinkUpNode child : node.getSNodes().values()) {
        Optional<T> childPath = upNodeInheritReduce(child, pathBuilder, shouldStop, current);
        if (childPath.isPresent()) {
          return childPath;
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Mirror of upNodeInheritReduce over target nodes.
   */
  private <T> Optional<T> downNodeInheritReduce(BFRowLinkDownNode node,
                                                BiFunction<T, BFRowId, T> pathBuilder,
                                                Predicate<BFRowId> shouldStop,
                                                T initial) {
    T current = pathBuilder.apply(initial, node.getRowId());

    if (shouldStop.test(node.getRowId())) {
      return Optional.of(current);
    }

    if(node.getTNodes() != null) {
      for (BFRowLinkDownNode child : node.getTNodes().values()) {
        Optional<T> childPath = downNodeInheritReduce(child, pathBuilder, shouldStop, current);
        if (childPath.isPresent()) {
          return childPath;
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Finds the node whose row equals currentRow and adds a child under it. A given
   * subNodeOfTargetBill is attached as is, with its row id and any subtree; otherwise a new empty
   * node is built from extCtx's target table ids and the target bill and entry ids. The child map
   * is keyed by row id, so an existing child with an equal id is replaced. Returns the child's row
   * id, or null when currentRow is not found within the search depth.
   */
  @Override
  protected <UD> BFRowId addChildNode(UD node, BFRowId currentRow, Long targetBillPkId,
                                      Long targetBillEntryId, RelaExtInnerHelper.ExtContext extCtx,
                                      UD subNodeOfTargetBill) {
    if(getUClass().isInstance(node)) {
      BFRowLinkUpNode u = getUClass().cast(node);
      BFRowLinkUpNode findUpNode = findUpNode(u, currentRow, 0);
      if (findUpNode != null) {
        BFRowId rowId;
        BFRowLinkUpNode rowLinkUpNode;
        if(subNodeOfTargetBill != null) {
          rowLinkUpNode = getUClass().cast(subNodeOfTargetBill);
          rowId = rowLinkUpNode.getRowId();
        } else {
          rowId = new BFRowId(extCtx.getTargetMainTableId(),
              targetBillPkId, extCtx.getTargetTableId(), targetBillEntryId);
          rowLinkUpNode = new BFRowLinkUpNode(rowId);
        }
        findUpNode.getSNodes().put(rowId, rowLinkUpNode);
        return rowId;
      } else {
        return null;
      }
    }

    if(getDClass().isInstance(node)) {
      BFRowLinkDownNode d = getDClass().cast(node);
      BFRowLinkDownNode findDownNode = findDownNode(d, currentRow, 0);
      if (findDownNode != null) {
        BFRowId rowId;
        BFRowLinkDownNode rowLinkDownNode;
        if(subNodeOfTargetBill != null) {
          rowLinkDownNode = getDClass().cast(subNodeOfTargetBill);
          rowId = rowLinkDownNode.getRowId();
        } else {
          rowId = new BFRowId(extCtx.getTargetMainTableId(),
              targetBillPkId, extCtx.getTargetTableId(), targetBillEntryId);
          rowLinkDownNode = new BFRowLinkDownNode(rowId);
        }
        findDownNode.getTNodes().put(rowId, rowLinkDownNode);
        return rowId;
      } else {
        return null;
      }
    }

    throw new IllegalArgumentException("Argument must be " + getUClass().getName() + " or " + getDClass().getName() + ", but was " + node.getClass());
  }

  /**
   * Pre-order search for the first node whose row id equals row. Nodes with a null row id are
   * skipped, but their children are still searched. Recursion returns null beyond depth 100, with
   * the start node at depth 0, so a deeper match counts as not found.
   */
  private BFRowLinkDownNode findDownNode(BFRowLinkDownNode linkDownNode, BFRowId row, int depth) {
    if (depth > 100) {
      // TODO 换异常
      return null;
    }

    if ((linkDownNode.getRowId() != null) && linkDownNode.getRowId().equals(row)) {
      return linkDownNode;
    }

    if (linkDownNode.getTNodes() != null && !linkDownNode.getTNodes().isEmpty()) {
      for (BFRowLinkDownNode child : linkDownNode.getTNodes().values()) {
        BFRowLinkDownNode findChild = findDownNode(child, row, depth + 1);
        if (findChild != null) {
          return findChild;
        }
      }
    }

    return null;
  }
  /**
   * Pre-order walk: the node's own row first, then each source subtree in map iteration order;
   * unlike the find helpers it has no depth limit.
   */
  private void upNodeIterator(BFRowLinkUpNode linkUpNode, Consumer<BFRowId> consumer) {
    consumer.accept(linkUpNode.getRowId());
    if (linkUpNode.getSNodes() != null && !linkUpNode.getSNodes().isEmpty()) {
      for (BFRowLinkUpNode child : linkUpNode.getSNodes().values()) {
        upNodeIterator(child, consumer);
      }
    }
  }

  /**
   * Same pre-order walk over target nodes.
   */
  private void downNodeIterator(BFRowLinkDownNode linkDownNode, Consumer<BFRowId> consumer) {
    consumer.accept(linkDownNode.getRowId());
    if (linkDownNode.getTNodes() != null && !linkDownNode.getTNodes().isEmpty()) {
      for (BFRowLinkDownNode child : linkDownNode.getTNodes().values()) {
        downNodeIterator(child, consumer);
      }
    }
  }

  /**
   * Upward counterpart of findDownNode, with the same depth-100 cut-off.
   */
  private BFRowLinkUpNode findUpNode(BFRowLinkUpNode linkUpNode, BFRowId row, int depth) {
    if (depth > 100) {
      // TODO 换异常
      return null;
    }

    if ((linkUpNode.getRowId() != null) && linkUpNode.getRowId().equals(row)) {
      return linkUpNode;
    }

    if (linkUpNode.getSNodes() != null && !linkUpNode.getSNodes().isEmpty()) {
      for (BFRowLinkUpNode child : linkUpNode.getSNodes().values()) {
        BFRowLinkUpNode findChild = findUpNode(child, row, depth + 1);
        if (findChild != null) {
          return findChild;
        }
      }
    }

    return null;
  }

  /**
   * Entity number comes from the table definition of the row's main table, and the unique key is
   * built from that number and the business key.
   */
  @Override
  protected BillRelation createBillRelation(BFRowId row, Map<String, String> entityMap) {
    BillRelation relation = super.createBillRelation();
    String businessKey = getBusinessKey(row);
    String entityNumber = getEntityNumberFromRow(row);
    relation.setBusinessKey(businessKey);
    relation.setEntityNumber(entityNumber);
    relation.setUniqueKey(entityNumber, businessKey);
    relation.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
    return relation;
  }
  /**
   * The base builds the stacked relation from the entity number and the ids; its entity name is
   * then set from entityMap.
   */
  @Override
  protected StackedBillRelation createStackedBillRelation(BFRowId row,
      List<String> stackedBillIds, Map<String, String> entityMap) {
    String entityNumber = getEntityNumberFromRow(row);
    StackedBillRelation stacked = super.createStackedBillRelation(entityNumber, stackedBillIds, entityMap);
    stacked.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
    return stacked;
  }


  @Override
  protected Long getBillIdFromRow(BFRowId row) {
    return row.getBillId();
  }

  @Override
  protected Long getEntryIdFromRow(BFRowId row) {
    return row.getEntryId();
  }

  /**
   * Resolves through the main table id, not the entry table id, so header and entry rows of one
   * bill give the same entity number.
   */
  @Override
  protected String getEntityNumberFromRow(BFRowId row) {
    TableDefine tableDefine = getTableDefine(row.getMainTableId());
    return tableDefine.getEntityNumber();
  }

  /**
   * Root node for the provider's own bill, whose row id points at the bill itself.
   */
  @Override
  protected BFRowLinkDownNode createLinkDownNode2InitBill() {
    BFRowLinkDownNode linkDownNode = new BFRowLinkDownNode();
    linkDownNode.setRowId(createRowId2InitBill());
    return linkDownNode;
  }

  @Override
  protected BFRowLinkUpNode createLinkUpNode2InitBill() {
    BFRowLinkUpNode linkUpNode = new BFRowLinkUpNode();
    linkUpNode.setRowId(createRowId2InitBill());
    return linkUpNode;
  }

  /**
   * The main table id fills both table slots and billId fills both bill and entry slots, so this
   * id equals any BFRowId built from those same four values.
   */
  protected BFRowId createRowId2InitBill() {
    Long mainTableId = RelaExtInnerHelper.getTableId(billEntityNumber, billEntityNumber);
    return new BFRowId(mainTableId, billId, mainTableId, billId);
  }

}
