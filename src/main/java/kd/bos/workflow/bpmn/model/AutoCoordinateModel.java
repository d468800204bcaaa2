/*
 * Pairs a field-change flag with one automatic coordination setting. clone copies the flag and,
 * when present, a clone of the setting, so the copy does not share that object.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Automatic coordination of an audit node: the setting and whether a field change starts it.
 */
public class AutoCoordinateModel extends BaseElement {

    private static final long serialVersionUID = 520469106203979348L;

    private boolean autoCoordianteFieldModify;
    private AutoCoordinate autoCoordinate;

    public boolean isAutoCoordianteFieldModify() {
        return autoCoordianteFieldModify;
    }

    public void setAutoCoordianteFieldModify(boolean autoCoordianteFieldModify) {
        this.autoCoordianteFieldModify = autoCoordianteFieldModify;
    }

    public AutoCoordinate getAutoCoordinate() {
        return autoCoordinate;
    }

    public void setAutoCoordinate(AutoCoordinate autoCoordinate) {
        this.autoCoordinate = autoCoordinate;
    }

    @Override
    public AutoCoordinateModel clone() {
        AutoCoordinateModel clone = new AutoCoordinateModel();
        clone.setValues(this);
        clone.setAutoCoordianteFieldModify(autoCoordianteFieldModify);
        if (autoCoordinate != null) {
            // Only a present setting is cloned; a null one leaves the clone's setting null.
            clone.setAutoCoordinate((AutoCoordinate) autoCoordinate.clone());
        }
        return clone;
    }
}
