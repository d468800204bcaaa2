/*
 * Holds one user's count, or count change, for a data type and a bill type, with the records
 * behind it; getIdModifyRecords never returns null.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户在某数据类型（待办、已办、消息…）与单据类型下的数量或数量增减，及引起增减的数据记录
 */
public class QuantitySummaryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dataType;
    private String billType;
    private int quantitysum;
    /**
     * Starts as an empty list, so both constructors leave room for records without a set call.
     */
    private List<IdModifyRecord> idModifyRecords = new ArrayList<>();

    public QuantitySummaryInfo() {
    }

    public QuantitySummaryInfo(Long userId, String dataType, String billType, int quantitysum) {
        this.userId = userId;
        this.dataType = dataType;
        this.billType = billType;
        this.quantitysum = quantitysum;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public int getQuantitysum() {
        return quantitysum;
    }

    public void setQuantitysum(int quantitysum) {
        this.quantitysum = quantitysum;
    }

    public List<IdModifyRecord> getIdModifyRecords() {
        // A null list set through setIdModifyRecords is replaced here by a new empty one. The
        // returned list is the field itself, so adding to it changes this object.
        if (idModifyRecords == null) {
            idModifyRecords = new ArrayList<>();
        }
        return idModifyRecords;
    }

    public void setIdModifyRecords(List<IdModifyRecord> idModifyRecords) {
        this.idModifyRecords = idModifyRecords;
    }

    @Override
    public String toString() {
        // Example: user 1, data type A, bill type B and count 3 print as [1,A,B,3]; the records
        // are left out.
        return String.format("[%s,%s,%s,%s]", userId, dataType, billType, quantitysum);
    }
}
