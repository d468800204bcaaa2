package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;

/**
 * A validator of one kind of model element. It reports what it can tell from the element alone
 * and collects the references that are checked against the data once the whole model is read.
 */
public abstract class ValidatorImpl {

    public abstract void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap);

    public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap);
}
