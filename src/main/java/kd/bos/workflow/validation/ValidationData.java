/*
 * Plain mutable holder for one reference taken from a process model. Every field is a String
 * except generalMap and validationInfo, all fields start null, and setters store what they are
 * given without checks or copies. There is no equals or hashCode, so two holders with equal fields
 * stay separate entries in a list or set.
 */
package kd.bos.workflow.validation;

import java.util.Map;

/**
 * A reference found in a process model that can only be checked against the data once the whole
 * model is read (a bill, an operation, a role, a user, an org, a script, ...). The type tells
 * which data validator checks it; the validation info says how a fault is reported.
 */
public class ValidationData {

    /**
     * Free text that this class never checks; the class note says it picks the data validator, so
     * a mistyped value passes through here unnoticed.
     */
    private String type;
    /**
     * billNumber and billName are independent fields; setting one does not fill the other.
     */
    private String billNumber;
    private String billName;
    private String billField;
    private String billOperation;
    private String billSummary;
    private String entryBill;
    private String extItf;
    private String ksScript;
    private String org;
    /**
     * Ids such as positionId, userId and baseDataId are kept as text, like every other field.
     */
    private String positionId;
    private String roleNumber;
    private String userId;
    /**
     * baseDataType, baseDataNumber and baseDataId are set and read separately, and nothing here
     * keeps them consistent.
     */
    private String baseDataType;
    private String baseDataNumber;
    private String baseDataId;
    /**
     * generalMap is held by reference, so changes the caller makes after setting it show through
     * the getter.
     */
    private Map<String, Object> generalMap;
    /**
     * Can stay null, so code reading it must allow for that.
     */
    private ValidationInfo validationInfo;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBillField() {
        return billField;
    }

    public void setBillField(String billField) {
        this.billField = billField;
    }

    public String getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(String billOperation) {
        this.billOperation = billOperation;
    }

    public String getBillSummary() {
        return billSummary;
    }

    public void setBillSummary(String billSummary) {
        this.billSummary = billSummary;
    }

    public String getEntryBill() {
        return entryBill;
    }

    public void setEntryBill(String entryBill) {
        this.entryBill = entryBill;
    }

    public String getExtItf() {
        return extItf;
    }

    public void setExtItf(String extItf) {
        this.extItf = extItf;
    }

    public String getKsScript() {
        return ksScript;
    }

    public void setKsScript(String ksScript) {
        this.ksScript = ksScript;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public String getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(String baseDataId) {
        this.baseDataId = baseDataId;
    }

    public Map<String, Object> getGeneralMap() {
        return generalMap;
    }

    public void setGeneralMap(Map<String, Object> generalMap) {
        this.generalMap = generalMap;
    }

    public ValidationInfo getValidationInfo() {
        return validationInfo;
    }

    public void setValidationInfo(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
    }
}
