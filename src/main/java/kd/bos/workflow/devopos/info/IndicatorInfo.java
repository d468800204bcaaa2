/*
 * Serializable input for one indicator update: an indicator number, an optional dimension value,
 * and a count that defaults to 1. It also says whether to add the count or overwrite the counter,
 * and holds a map of extra properties that is only logged. WorkflowDevopsService joins the number
 * and dimension into the counter key.
 */
package kd.bos.workflow.devopos.info;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 运维指标采集项：指标编码、维度值、累加数及附加属性
 */
public class IndicatorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String dimValue;
    /**
     * Defaults to 1, so an item built from just a number and a dimension counts one occurrence.
     */
    private int addCount = 1;
    /** 是否累加计数，否则取最新值 */
    private boolean accumulate = true;
    private Map<String, Object> specialProperty = new HashMap<>();

    public IndicatorInfo() {
    }

    public IndicatorInfo(String number, String dimValue) {
        this.number = number;
        this.dimValue = dimValue;
    }

    public IndicatorInfo(String number, String dimValue, int addCount) {
        this(number, dimValue);
        this.addCount = addCount;
    }

    public IndicatorInfo(String number, String dimValue, int addCount, Boolean accumulate) {
        this(number, dimValue, addCount);
        // Only Boolean.TRUE keeps accumulation; null or false makes the update overwrite the
        // counter with addCount.
        this.accumulate = Boolean.TRUE.equals(accumulate);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        // Any object is stored as its String.valueOf text, e.g. the long 42 becomes "42"; null
        // stays null.
        this.dimValue = dimValue == null ? null : String.valueOf(dimValue);
    }

    public int getAddCount() {
        return addCount;
    }

    public void setAddCount(int addCount) {
        this.addCount = addCount;
    }

    public boolean isAccumulate() {
        return accumulate;
    }

    public Map<String, Object> getSpecialProperty() {
        return specialProperty;
    }

    public void setSpecialProperty(Map<String, Object> specialProperty) {
        // A null map is replaced by an empty one, so addToSpecialProperty never meets a null map.
        this.specialProperty = specialProperty == null ? new HashMap<>() : specialProperty;
    }

    public void addToSpecialProperty(String key, Object value) {
        specialProperty.put(key, value);
    }
}
