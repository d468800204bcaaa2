/*
 * Serializable record of a bill that was submitted but did not enter a process. It holds the
 * bill's key, entity number, localized name and bill number, the operation and variables text, the
 * submitter and submit time, the ids of a related dead letter and an alarm message log, the
 * business app, and the reason. WorkflowDevopsService reads the submitter, names and bill number
 * from it to build the reminder message, and writes the whole object as JSON to the log.
 */
package kd.bos.workflow.devopos;

import java.io.Serializable;
import java.util.Date;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 单据未进入流程的记录
 */
public class ProcessNotExistPoJo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessKey;
    private String entityNumber;
    /**
     * A localized bill name; when it is null, the reminder shows the entity number instead.
     */
    private LocaleString entraBillName;
    private String billno;
    private String operate;
    /**
     * Kept as text; its format is not checked here.
     */
    private String variables;
    /**
     * When null, notifySubmitterProcessNotEntered sends nothing and returns null.
     */
    private Long submitterId;
    private Date submitTime;
    private Long deadLetterId;
    private Long alarmMsgSendLogId;
    private String bizApp;
    /**
     * ProcessNotExistReasonEnum defines one value: an addressing failure where no matching process
     * was found.
     */
    private ProcessNotExistReasonEnum errorReason;

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(LocaleString entraBillName) {
        this.entraBillName = entraBillName;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public Long getSubmitterId() {
        return submitterId;
    }

    public void setSubmitterId(Long submitterId) {
        this.submitterId = submitterId;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public Long getDeadLetterId() {
        return deadLetterId;
    }

    public void setDeadLetterId(Long deadLetterId) {
        this.deadLetterId = deadLetterId;
    }

    public Long getAlarmMsgSendLogId() {
        return alarmMsgSendLogId;
    }

    public void setAlarmMsgSendLogId(Long alarmMsgSendLogId) {
        this.alarmMsgSendLogId = alarmMsgSendLogId;
    }

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public ProcessNotExistReasonEnum getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(ProcessNotExistReasonEnum errorReason) {
        this.errorReason = errorReason;
    }
}
