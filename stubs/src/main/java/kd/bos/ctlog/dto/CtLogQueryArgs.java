/* Stand-in for the host platform's collaboration log query: which bill, how many entries, which period. */
package kd.bos.ctlog.dto;

import java.util.Date;

public class CtLogQueryArgs {
    private String billId;
    private String billNo;
    private String billNumber;
    private int queryNum;
    private Date queryStartTime;
    private Date queryEndTime;

    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillNumber() { return billNumber; }
    public void setBillNumber(String billNumber) { this.billNumber = billNumber; }
    public int getQueryNum() { return queryNum; }
    public void setQueryNum(int queryNum) { this.queryNum = queryNum; }
    public Date getQueryStartTime() { return queryStartTime; }
    public void setQueryStartTime(Date queryStartTime) { this.queryStartTime = queryStartTime; }
    public Date getQueryEndTime() { return queryEndTime; }
    public void setQueryEndTime(Date queryEndTime) { this.queryEndTime = queryEndTime; }
}
