/*
 * Runs the validator sets given at construction on one flow element and returns the faults found.
 * Faults go into a list made for each call, while validationDatas and keyMap belong to the caller
 * and keep what each validator adds across elements.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.BaseElementValidatorSet;

/**
 * Runs each validator of its sets on an element: first its checks, then its collection of
 * references, both on the shared keyMap.
 */
public class ExecBaseElementValidatorImpl implements ExecBaseElementValidator {

    private static Log logger = LogFactory.getLog(ExecBaseElementValidatorImpl.class);
    private final List<BaseElementValidatorSet> validatorSets;

    public ExecBaseElementValidatorImpl(BaseElementValidatorSet... validatorSets) {
        // The varargs array is copied into a mutable list, so callers of getValidatorSets may
        // extend it.
        this.validatorSets = new ArrayList<>(Arrays.asList(validatorSets));
    }

    public List<BaseElementValidatorSet> getValidatorSets() {
        return validatorSets;
    }

    @Override
    public List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, HashMap<String, Object> keyMap) {
        List<ValidationError> errors = new ArrayList<>();
        for (BaseElementValidatorSet validatorSet : validatorSets) {
            logger.debug(validatorSet.getName() + ":" + flowElement.getId());
            for (BaseElementValidatorImpl validator : validatorSet.getValidators()) {
                // For each validator, validate runs before collectValidationDatas, so the
                // collection step can see whatever the same validator's check put into keyMap.
                validator.validate(flowElement, errors, keyMap);
                validator.collectValidationDatas(process, flowElement, validationDatas, keyMap);
            }
        }
        return errors;
    }
}
