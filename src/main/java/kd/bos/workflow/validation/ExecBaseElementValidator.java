package kd.bos.workflow.validation;

import java.util.HashMap;
import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Runs the validators registered for one type of model element.
 */
public interface ExecBaseElementValidator {

    /**
     * Checks the element, adds the references it holds to validationDatas and returns the faults
     * found in the element itself.
     */
    List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, HashMap<String, Object> keyMap);
}
