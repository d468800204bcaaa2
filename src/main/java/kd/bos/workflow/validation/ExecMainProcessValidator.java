/*
 * Runs the process-level validator sets on the main process and returns the faults in a new list,
 * while the references each validator collects go into the caller's validationDatas.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.validation.validator.MainProcessValidatorImpl;
import kd.bos.workflow.validation.validator.MainProcessValidatorSet;

/**
 * Runs the process-level validators: each checks the process, then collects its references.
 */
public class ExecMainProcessValidator {

    private static Log logger = LogFactory.getLog(ExecMainProcessValidator.class);
    private final List<MainProcessValidatorSet> validatorSets;

    public ExecMainProcessValidator(MainProcessValidatorSet... validatorSets) {
        // The varargs array is copied into a list of its own.
        this.validatorSets = new ArrayList<>(Arrays.asList(validatorSets));
    }

    public List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationData> validationDatas,
            HashMap<String, Object> keyMap) {
        List<ValidationError> errors = new ArrayList<>();
        for (MainProcessValidatorSet validatorSet : validatorSets) {
            logger.debug(validatorSet.getName() + ":" + mainProcess.getNumber());
            for (MainProcessValidatorImpl validator : validatorSet.getValidators()) {
                // For each validator, validate comes before collectValidationDatas, and both share
                // keyMap, so entries left by a check are present when the same validator collects.
                validator.validate(mainProcess, errors, keyMap);
                validator.collectValidationDatas(mainProcess, validationDatas, keyMap);
            }
        }
        return errors;
    }
}
