/*
 * Carries one card of the bill relation graph as three String properties with plain accessors;
 * nothing is validated, and any field left unset reads null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * 单据关系图中的单据卡片
 */
public class BillCard implements Serializable {

    /**
     * Fixed at 1L so cards serialized earlier survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String businessKey;
    private String billNo;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
