/*
 * Narrows the business-key provider to selected rows of one bill: it keeps the SelectedRowData,
 * passes its primary key up as the bill key, and gives itself to an entry-level relation builder.
 */
package kd.bos.workflow.bizflow.graph.provider;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;

public class BusinessKeyEntryRelationGraphProvider extends BusinessKeyRelationGraphProvider {

  private SelectedRowData rowData;

  public BusinessKeyEntryRelationGraphProvider(String billEntityNumber,
      SelectedRowData rowData) {
    super(billEntityNumber, String.valueOf(rowData
        .getPrimaryKeyValue()));
    this.rowData = rowData;
  }

  @Override
  protected BusinessKeyEntryBillRelationBuilder createRelationBuilder() {
    return new BusinessKeyEntryBillRelationBuilder(this);
  }

  protected SelectedRowData getRowData() {
    return rowData;
  }

  /**
   * The table slot uses the entry entity's table id, while the fourth argument is the row data's
   * primary key rather than an entry id.
   */
  @Override
  protected BFRowId createRowId2InitBill() {
    Long mainTableId =
        RelaExtInnerHelper.getTableId(billEntityNumber, billEntityNumber);
    Long tableId = RelaExtInnerHelper.getTableId(billEntityNumber,
        getRowData().getEntryEntityKey());
    return new BFRowId(mainTableId, billId, tableId,
        getRowData().getPrimaryKeyValue());
  }
}
