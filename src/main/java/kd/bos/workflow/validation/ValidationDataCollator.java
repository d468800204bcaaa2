/*
 * Holds fourteen lists of ValidationData, one per kind of reference, for the data validators to
 * read. Each list starts empty, so a getter returns null only after its setter has been given
 * null. Getters hand out the live list, so adding through a getter fills the collator, and setters
 * replace the list reference without copying.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The validation data of a model sorted by type, one list for each data validator.
 */
public class ValidationDataCollator {

    /**
     * Capacity 0 keeps lists that stay unused from reserving space; each list grows on its first
     * add.
     */
    private List<ValidationData> bills = new ArrayList<>(0);
    private List<ValidationData> summarys = new ArrayList<>(0);
    private List<ValidationData> ks = new ArrayList<>(0);
    private List<ValidationData> operations = new ArrayList<>(0);
    private List<ValidationData> extItfs = new ArrayList<>(0);
    private List<ValidationData> roles = new ArrayList<>(0);
    private List<ValidationData> userIds = new ArrayList<>(0);
    /**
     * Lists accept duplicates and nulls, and nothing here merges equal references, so the same
     * bill added twice appears twice to any reader.
     */
    private List<ValidationData> orgs = new ArrayList<>(0);
    private List<ValidationData> rules = new ArrayList<>(0);
    /**
     * billCallActivity and billField are separate from bills, so a reference placed in one list is
     * not seen by a reader of another.
     */
    private List<ValidationData> billCallActivity = new ArrayList<>(0);
    private List<ValidationData> billField = new ArrayList<>(0);
    /**
     * defaultValidationData is a list like the rest, and no rule in this class decides what goes
     * into it.
     */
    private List<ValidationData> defaultValidationData = new ArrayList<>(0);
    private List<ValidationData> positions = new ArrayList<>(0);
    private List<ValidationData> baseDatas = new ArrayList<>(0);

    public List<ValidationData> getBills() {
        return bills;
    }

    /**
     * After a replacement, anyone still holding the old list keeps writing into a list this
     * collator no longer returns.
     */
    public void setBills(List<ValidationData> bills) {
        this.bills = bills;
    }

    public List<ValidationData> getSummarys() {
        return summarys;
    }

    public void setSummarys(List<ValidationData> summarys) {
        this.summarys = summarys;
    }

    public List<ValidationData> getKs() {
        return ks;
    }

    public void setKs(List<ValidationData> ks) {
        this.ks = ks;
    }

    public List<ValidationData> getOperations() {
        return operations;
    }

    public void setOperations(List<ValidationData> operations) {
        this.operations = operations;
    }

    public List<ValidationData> getExtItfs() {
        return extItfs;
    }

    public void setExtItfs(List<ValidationData> extItfs) {
        this.extItfs = extItfs;
    }

    public List<ValidationData> getRoles() {
        return roles;
    }

    public void setRoles(List<ValidationData> roles) {
        this.roles = roles;
    }

    public List<ValidationData> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<ValidationData> userIds) {
        this.userIds = userIds;
    }

    public List<ValidationData> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<ValidationData> orgs) {
        this.orgs = orgs;
    }

    public List<ValidationData> getRules() {
        return rules;
    }

    public void setRules(List<ValidationData> rules) {
        this.rules = rules;
    }

    public List<ValidationData> getBillCallActivity() {
        return billCallActivity;
    }

    public void setBillCallActivity(List<ValidationData> billCallActivity) {
        this.billCallActivity = billCallActivity;
    }

    public List<ValidationData> getBillField() {
        return billField;
    }

    public void setBillField(List<ValidationData> billField) {
        this.billField = billField;
    }

    public List<ValidationData> getDefaultValidationData() {
        return defaultValidationData;
    }

    public void setDefaultValidationData(List<ValidationData> defaultValidationData) {
        this.defaultValidationData = defaultValidationData;
    }

    public List<ValidationData> getPositions() {
        return positions;
    }

    public void setPositions(List<ValidationData> positions) {
        this.positions = positions;
    }

    public List<ValidationData> getBaseDatas() {
        return baseDatas;
    }

    public void setBaseDatas(List<ValidationData> baseDatas) {
        this.baseDatas = baseDatas;
    }
}
