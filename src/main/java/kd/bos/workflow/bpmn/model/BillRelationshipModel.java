/*
 * Stores how one bill is made from another as six strings: relation type, the conversion settings
 * and the operation after. clone copies them onto a new instance. copy works in place and rewrites
 * the old model key in the conversion method and the operation after, then hands over to
 * BaseElement for the id. The other four strings are never rewritten.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.WfUtils;

/**
 * How a flow turns its source bill into the target bill: relation type, conversion type, mode,
 * method and time, and the operation after.
 */
public class BillRelationshipModel extends BaseElement {

    private static final long serialVersionUID = 271520686949938104L;

    private String relationType;
    private String conversionType;
    private String conversionMode;
    private String conversionMethod;
    private String conversionTime;
    private String afteroperation;

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getConversionType() {
        return conversionType;
    }

    public void setConversionType(String conversionType) {
        this.conversionType = conversionType;
    }

    public String getConversionMode() {
        return conversionMode;
    }

    public void setConversionMode(String conversionMode) {
        this.conversionMode = conversionMode;
    }

    public String getConversionMethod() {
        return conversionMethod;
    }

    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    public String getConversionTime() {
        return conversionTime;
    }

    public void setConversionTime(String conversionTime) {
        this.conversionTime = conversionTime;
    }

    public String getAfteroperation() {
        return afteroperation;
    }

    public void setAfteroperation(String afteroperation) {
        this.afteroperation = afteroperation;
    }

    @Override
    public BillRelationshipModel clone() {
        BillRelationshipModel clone = new BillRelationshipModel();
        // Base values first, then all six strings, so every field is copied.
        clone.setValues(this);
        clone.setRelationType(relationType);
        clone.setConversionType(conversionType);
        clone.setConversionMode(conversionMode);
        clone.setConversionMethod(conversionMethod);
        clone.setConversionTime(conversionTime);
        clone.setAfteroperation(afteroperation);
        return clone;
    }

    /**
     * Rewrites the old model key in the conversion method and the operation after, in place.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
        // The value is null when the method is null, and also when the old key is null and the
        // method itself is null. In either case the check below keeps the field as it was.
        String value = getCopyValueForReplace(conversionMethod, model.getModelKeyOld(), model.getModelKey());
        if (WfUtils.isNotEmpty(value)) {
            setConversionMethod(value);
        }
        // The same variable is reused for the second field; each result is tested on its own, so
        // an empty method does not stop the operation after from being rewritten.
        value = getCopyValueForReplace(afteroperation, model.getModelKeyOld(), model.getModelKey());
        if (WfUtils.isNotEmpty(value)) {
            setAfteroperation(value);
        }
        // The id is rewritten last and the same object is returned, so callers can keep using
        // their reference.
        return super.copy(model);
    }

}
