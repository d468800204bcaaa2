package kd.bos.bec.engine.pojo;

import java.io.Serializable;

/**
 * A bill named by its entity and primary key, e.g. a target bill to mount under a source bill.
 */
public class BusinessObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String businessKey;

    public BusinessObject() {
    }

    public BusinessObject(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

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
}
