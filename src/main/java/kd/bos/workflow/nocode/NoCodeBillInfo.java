/*
 * Immutable pair of an entity number and a business key, both set once by the constructor and only
 * read afterwards; either may be null, since nothing checks them.
 */
package kd.bos.workflow.nocode;

import java.io.Serializable;

/**
 * 无代码单据信息
 */
public class NoCodeBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String businessKey;

    public NoCodeBillInfo(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }
}
