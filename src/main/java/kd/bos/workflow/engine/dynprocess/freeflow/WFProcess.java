/*
 * Holds a published process's properties as plain fields. Its Boolean flags can be null as well as
 * true or false, and its lists and map stay null until they are set. The whole graph of nested
 * objects is Serializable.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 流程信息: the properties of a published process, read from its resource.
 */
public class WFProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The number and the multi-language name of the process.
     */
    private String number;
    private LocaleString name;
    /**
     * entraBill, entraBillId and entraBillName are a string, a string id and a multi-language
     * name; nothing here keeps them consistent with each other.
     */
    private String entraBill;
    private String entraBillId;
    private LocaleString entraBillName;
    /**
     * A Boolean, so null ("not configured") is kept apart from false; callers that unbox it must
     * handle null.
     */
    private Boolean autoAuditWhenSamePerson;
    /**
     * Same three-state Boolean as autoAuditWhenSamePerson.
     */
    private Boolean withdrawProcInAuditing;
    /**
     * Unlike WFFlowElement.nextNodes, these lists have no initial value, so they stay null until
     * they are set.
     */
    private List<WFBillExceptionOp> billExceptionOp;
    private List<WFListener> executionListeners;
    private List<WFVariable> variables;
    /**
     * Maps a key to one extended attribute group; null until it is set.
     */
    private Map<String,WFExtendAttributeGroup> extAttrGroup;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getEntraBill() {
        return entraBill;
    }

    public void setEntraBill(String entraBill) {
        this.entraBill = entraBill;
    }

    public String getEntraBillId() {
        return entraBillId;
    }

    public void setEntraBillId(String entraBillId) {
        this.entraBillId = entraBillId;
    }

    public LocaleString getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(LocaleString entraBillName) {
        this.entraBillName = entraBillName;
    }

    public Boolean getAutoAuditWhenSamePerson() {
        return autoAuditWhenSamePerson;
    }

    public void setAutoAuditWhenSamePerson(Boolean autoAuditWhenSamePerson) {
        this.autoAuditWhenSamePerson = autoAuditWhenSamePerson;
    }

    public Boolean getWithdrawProcInAuditing() {
        return withdrawProcInAuditing;
    }

    public void setWithdrawProcInAuditing(Boolean withdrawProcInAuditing) {
        this.withdrawProcInAuditing = withdrawProcInAuditing;
    }

    public List<WFBillExceptionOp> getBillExceptionOp() {
        return billExceptionOp;
    }

    public void setBillExceptionOp(List<WFBillExceptionOp> billExceptionOp) {
        this.billExceptionOp = billExceptionOp;
    }

    public List<WFListener> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<WFListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

    public List<WFVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<WFVariable> variables) {
        this.variables = variables;
    }

    public Map<String,WFExtendAttributeGroup> getExtAttrGroup() {
        return extAttrGroup;
    }

    public void setExtAttrGroup(Map<String,WFExtendAttributeGroup> extAttrGroup) {
        this.extAttrGroup = extAttrGroup;
    }
}
