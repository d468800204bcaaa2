/*
 * Builds the downstream part of a bill relation graph, starting from selected entry rows of one
 * bill. It loads link-down trees for those rows and lets extension (business) links replace each
 * tree's root. It then walks every tree recursively, turning each distinct target bill into one
 * BillRelation hung under the relation that first reached it. A main-table-id plus bill-id key
 * merges bills met on several trees or paths, and each new relation is also registered in the
 * parameter data's relation map.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;

public class BusinessKeyEntryBillRelationBuilder
    extends BusinessKeyBillRelationBuilder<BusinessKeyEntryRelationGraphProvider, BFRowId, BFRowLinkUpNode, BFRowLinkDownNode> {

  public BusinessKeyEntryBillRelationBuilder(BusinessKeyEntryRelationGraphProvider provider) {
    super(provider);
  }

  /**
   * 向下关联的业务单据
   */
  @Override
  protected void initBillLinkDownRelation(BOTPRelationParamData paramData, BillRelation current) {
    // The source is a one-element bill array, and the entry ids are every selected entry row, so
    // the loaded trees cover only links from those rows.
    SelectedRowData rowData = provider.getRowData();
    Long[] srcBillIds = new Long[] {rowData.getPrimaryKeyValue()};
    Long[] srcEntryIds = rowData.getEntryPrimaryKeyValues().toArray(new Long[0]);
    List<BFRowLinkDownNode> downNodes =
        getLinkDownNodes(billEntityNumber, rowData.getEntryEntityKey(), srcBillIds, srcEntryIds);
    if (downNodes == null || downNodes.isEmpty()) {
      return;
    }
    log.debug("rela-getLinkDownNodes-entry:" + SerializationUtils.toJsonString(downNodes));

    Map<String, BillRelation> map = new HashMap<>(downNodes.size());
    for (int i = 0; i < downNodes.size(); i++) {
      BFRowLinkDownNode linkDownNode = downNodes.get(i);
      // 处理扩展关联关系(业务关联) 向下
      AtomicReference<BFRowLinkDownNode> downNodeRef = new AtomicReference<>(linkDownNode);
      // The handler may swap the node held in downNodeRef; the supplier passed last repeats the
      // same standard link-down load made above.
      handleBizExt2DownNodes(downNodeRef,
          loadLinkInfo -> provider
              .listBillLinkDownNodes(loadLinkInfo.getEntityNumber(),
                  loadLinkInfo.getBillPkIds()),
          () -> getLinkDownNodes(billEntityNumber, rowData.getEntryEntityKey(), srcBillIds,
              srcEntryIds));
      // Identity check: only a node that the handler replaced is written back, so later reads of
      // the list see the replacement.
      if (linkDownNode != downNodeRef.get()) {
        downNodes.set(i, downNodeRef.get());
        linkDownNode = downNodes.get(i);
      }

      BFRowId row = linkDownNode.getRowId();
      String key = getUniqueKey(row.getMainTableId(), row.getBillId());
      // Maps the root's own bill to current, so a later target with that bill reuses current
      // instead of becoming a child of itself; putIfAbsent keeps the first mapping when several
      // roots share a bill.
      map.putIfAbsent(key, current);
      Map<BFRowId, BFRowLinkDownNode> tnodes = linkDownNode.getTNodes();
      initLinkDownRelation(current, tnodes, map, paramData);
    }
  }

  protected List<BFRowLinkDownNode> getLinkDownNodes(String entityNumber, String entryEntityKey,
      Long[] srcBillIds, Long[] srcEntryIds) {
    BusinessFlowDataService service = new BusinessFlowDataService();
    return service.loadLinkDownNodes(entityNumber, entryEntityKey, srcBillIds, srcEntryIds, null);
  }

  /**
   * A target bill already in cache is not added again, but its subtree is still walked under the
   * cached relation. For example, entry rows linking to bill "12_345" by two paths yield one child
   * carrying both subtrees.
   */
  private void initLinkDownRelation(BillRelation parent, Map<BFRowId, BFRowLinkDownNode> tnodes,
      Map<String, BillRelation> cache, BOTPRelationParamData paramData) {
    if (tnodes == null || tnodes.isEmpty()) {
      return;
    }

    Map<String, BillRelation> relationMap = paramData.getRelationMap();
    for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tnodes.entrySet()) {
      BFRowId row = entry.getKey();
      BFRowLinkDownNode downNode = entry.getValue();
      String key = getUniqueKey(row.getMainTableId(), row.getBillId());
      BillRelation child = cache.get(key);
      // TODO 相同目标单据的分列情况
      if (child == null) {
        child = provider.createBillRelation(row, paramData.getEntityMap());
        parent.getTargets().add(child);
        cache.put(key, child);
        relationMap.put(child.getUniqueKey(), child);
      }

      initLinkDownRelation(child, downNode.getTNodes(), cache, paramData);
    }
  }

  /**
   * Joins the ids with an underscore, e.g. main table 12 and bill 345 give "12_345"; a null id
   * prints as "null".
   */
  private String getUniqueKey(Long mainTableId, Long billId) {
    return String.format("%s_%s", mainTableId, billId);
  }

}
