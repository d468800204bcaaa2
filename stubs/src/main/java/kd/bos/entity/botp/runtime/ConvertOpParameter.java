/* Stand-in for the host platform's bill conversion parameter: source and target bills and the rule. */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConvertOpParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String srcEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private final List<Long> srcBillIds = new ArrayList<>();

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<Long> getSrcBillIds() {
        return srcBillIds;
    }
}
