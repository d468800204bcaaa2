/* Stand-in for the host platform's bill conversion parameter: source entity and bills, target entity and page. */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConvertOpParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String srcEntityNumber;
    private String tgtEntityNumber;
    private List<Object> srcBillIds = new ArrayList<>();
    private String tgtPageId;

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getTgtEntityNumber() {
        return tgtEntityNumber;
    }

    public void setTgtEntityNumber(String tgtEntityNumber) {
        this.tgtEntityNumber = tgtEntityNumber;
    }

    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    public void setSrcBillIds(List<Object> srcBillIds) {
        this.srcBillIds = srcBillIds;
    }

    public String getTgtPageId() {
        return tgtPageId;
    }

    public void setTgtPageId(String tgtPageId) {
        this.tgtPageId = tgtPageId;
    }
}
