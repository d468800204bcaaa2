/* Stand-in for the host platform's collaboration log entry. */
package kd.bos.ctlog.dto;

import java.util.Date;

public class CtLog {
    private Long id;
    private Date executionTime;
    private String operation;
    private String billNumber;
    private String billId;
    private String billNo;
    private String logDetailFormId;
    private String logStatus;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Date getExecutionTime() { return executionTime; }
    public void setExecutionTime(Date executionTime) { this.executionTime = executionTime; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getBillNumber() { return billNumber; }
    public void setBillNumber(String billNumber) { this.billNumber = billNumber; }
    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getLogDetailFormId() { return logDetailFormId; }
    public void setLogDetailFormId(String logDetailFormId) { this.logDetailFormId = logDetailFormId; }
    public String getLogStatus() { return logStatus; }
    public void setLogStatus(String logStatus) { this.logStatus = logStatus; }
}
