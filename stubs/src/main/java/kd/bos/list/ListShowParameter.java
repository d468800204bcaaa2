/* Stand-in for the host platform's list show parameter. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

/**
 * Holds bill list settings; the filter parameter starts non-null and link query ids only grow,
 * through addLinkQueryPkId or the getter's own list.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private Long billTypeId;
    private boolean multiSelect;
    private boolean showFrequent;
    private boolean lookUp;
    private int f7Style;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public Long getBillTypeId() { return billTypeId; }
    public void setBillTypeId(Long billTypeId) { this.billTypeId = billTypeId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public boolean isShowFrequent() { return showFrequent; }
    public void setShowFrequent(boolean showFrequent) { this.showFrequent = showFrequent; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public int getF7Style() { return f7Style; }
    public void setF7Style(int f7Style) { this.f7Style = f7Style; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
    public List<Object> getLinkQueryPkIds() { return linkQueryPkIds; }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }
}
