/*
 * Names the entry rows chosen on one bill: the bill's primary key, the entry entity key and the
 * chosen rows' primary keys. The full constructor goes through setEntryPrimaryKeyValues, so a null
 * list there also becomes an empty list.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选中的单据分录行：单据主键、分录标识及选中分录的主键
 */
public class SelectedRowData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long primaryKeyValue;

    private String entryEntityKey;

    private List<Long> entryPrimaryKeyValues = new ArrayList<>();

    public SelectedRowData() {
    }

    public SelectedRowData(Long primaryKeyValue, String entryEntityKey, List<Long> entryPrimaryKeyValues) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryEntityKey = entryEntityKey;
        setEntryPrimaryKeyValues(entryPrimaryKeyValues);
    }

    public Long getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Long primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public List<Long> getEntryPrimaryKeyValues() {
        return entryPrimaryKeyValues;
    }

    public void setEntryPrimaryKeyValues(List<Long> entryPrimaryKeyValues) {
        // A non-null list is stored as passed, not copied, so later changes the caller makes to it
        // show here.
        this.entryPrimaryKeyValues = entryPrimaryKeyValues != null ? entryPrimaryKeyValues : new ArrayList<>();
    }
}
