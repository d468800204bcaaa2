package kd.bos.workflow.bpmn.model.property.semantic;

/**
 * Picks the semanticizer for a property path of the model change log; null when the path has
 * none and its raw value is shown.
 */
public class SemanticizerFactory {

    private SemanticizerFactory() {
    }

    public static Semanticizer createSemanticizer(String path) {
        if (path == null) {
            return null;
        }
        switch (path) {
            case "properties.circulateModel.circulate":
            case "properties.autoCoordinateModel.autoCoordinate":
                return new CirculateSemanticizer(path);
            case "properties.multiInstanceStartDimension":
                return new MultiInstStartDimensionSemanticizer(path);
            case "properties.outMsg":
            case "properties.inMsg":
                return new OutMsgSemanticizer(path);
            default:
                return null;
        }
    }
}
