package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What an event reacts to. In the designer JSON the kind is named by "definitionType".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "definitionType")
@JsonSubTypes({ @JsonSubTypes.Type(value = CancelEventDefinition.class, name = "cancel"),
        @JsonSubTypes.Type(value = CompensateEventDefinition.class, name = "compensate") })
public abstract class EventDefinition extends BaseElement {

    private static final long serialVersionUID = 8412066400736284542L;

    @Override
    public abstract EventDefinition clone();
}
