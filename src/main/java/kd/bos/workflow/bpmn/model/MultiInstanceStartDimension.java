/*
 * Holds the five text settings that describe the dimension by which a multi-instance call activity
 * starts. It has a clone that CallActivity.setValues uses and a readable toString that quotes
 * every field.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

public class MultiInstanceStartDimension extends BaseElement implements Serializable {

    private static final long serialVersionUID = 1L;
    private String dimensionType;
    private String dimensionFieldName;
    private String dimensionShowText;
    private String dimensionEntityNumber;
    private String dimensionExtItf;

    /**
     * Explicit no-argument constructor, used by clone to build the copy.
     */
    public MultiInstanceStartDimension() {
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getDimensionFieldName() {
        return dimensionFieldName;
    }

    public void setDimensionFieldName(String dimensionFieldName) {
        this.dimensionFieldName = dimensionFieldName;
    }

    public String getDimensionShowText() {
        return dimensionShowText;
    }

    public void setDimensionShowText(String dimensionShowText) {
        this.dimensionShowText = dimensionShowText;
    }

    public String getDimensionEntityNumber() {
        return dimensionEntityNumber;
    }

    public void setDimensionEntityNumber(String dimensionEntityNumber) {
        this.dimensionEntityNumber = dimensionEntityNumber;
    }

    public String getDimensionExtItf() {
        return dimensionExtItf;
    }

    public void setDimensionExtItf(String dimensionExtItf) {
        this.dimensionExtItf = dimensionExtItf;
    }

    /**
     * Copies only the five dimension strings into a new instance; strings are immutable, so the
     * copy can be changed through its setters without affecting the source.
     */
    @Override
    public MultiInstanceStartDimension clone() {
        MultiInstanceStartDimension startDimension = new MultiInstanceStartDimension();
        startDimension.setDimensionType(getDimensionType());
        startDimension.setDimensionFieldName(getDimensionFieldName());
        startDimension.setDimensionShowText(getDimensionShowText());
        startDimension.setDimensionEntityNumber(getDimensionEntityNumber());
        startDimension.setDimensionExtItf(getDimensionExtItf());
        return startDimension;
    }

    /**
     * Quotes every field even when it is null. For example, a type of "a" with the rest unset
     * gives MultiInstanceStartDimension{dimensionType='a', dimensionFieldName='null',
     * dimensionShowText='null', dimensionEntityNumber='null', dimensionExtItf='null'}.
     */
    @Override
    public String toString() {
        return "MultiInstanceStartDimension{" + "dimensionType='" + this.dimensionType + '\''
            + ", dimensionFieldName='" + this.dimensionFieldName + '\'' + ", dimensionShowText='"
            + this.dimensionShowText + '\'' + ", dimensionEntityNumber='" + this.dimensionEntityNumber + '\''
            + ", dimensionExtItf='" + this.dimensionExtItf + '\'' + '}';
    }
}
