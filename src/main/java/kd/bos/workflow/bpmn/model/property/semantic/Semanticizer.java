package kd.bos.workflow.bpmn.model.property.semantic;

/**
 * Turns the JSON value of a model property into a readable text for the model change log.
 */
public interface Semanticizer {

    /**
     * The readable text of the value of a property of an element of the given type.
     */
    String convert(String value, String elementType);

    /**
     * The label of a property key or value code; unknown ones are returned as they are.
     */
    String translate(String prop);
}
