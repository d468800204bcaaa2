/*
 * Holds post-audit settings (a button flag, a person range string and a list of key auditor ids)
 * and reports itself as base data of type keyAuditor.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.engine.impexp.ProcBaseDataKeyAuditor;

public class AfterAuditModel extends BaseElement implements IBaseData {

    private static final long serialVersionUID = 935345502579524194L;
    /**
     * The constant values match the names of the fields declared beside them.
     */
    public final static String AFTERAUDITBTN = "afterAuditbtn";
    public final static String PERSONRANGE = "personRange";
    public final static String KEYAUDITOR = "keyAuditor";

    private Boolean afterAuditbtn;
    private String personRange;
    @ProcBaseDataKeyAuditor
    private List<Long> keyAuditor;

    public Boolean getAfterAuditbtn() {
        return afterAuditbtn;
    }

    public void setAfterAuditbtn(Boolean afterAuditbtn) {
        this.afterAuditbtn = afterAuditbtn;
    }

    public String getPersonRange() {
        return personRange;
    }

    public void setPersonRange(String personRange) {
        this.personRange = personRange;
    }

    public List<Long> getKeyAuditor() {
        return keyAuditor;
    }

    public void setKeyAuditor(List<Long> keyAuditor) {
        this.keyAuditor = keyAuditor;
    }

    /**
     * Shallow copy: the clone holds the same keyAuditor list object, so adding or removing ids
     * through one model is seen by the other.
     */
    @Override
    public AfterAuditModel clone() {
        AfterAuditModel clone = new AfterAuditModel();
        clone.setAfterAuditbtn(this.getAfterAuditbtn());
        clone.setPersonRange(this.getPersonRange());
        clone.setKeyAuditor(this.getKeyAuditor());
        return clone;
    }

	/**
	 * Returns the keyAuditor constant, which has the same name as the annotated id list field.
	 */
	@Override
	public String getBaseDataType() {
		return KEYAUDITOR;
	}
}
