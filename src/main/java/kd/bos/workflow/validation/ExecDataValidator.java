/*
 * Runs each data validator of its sets, in order, against one ValidationDataCollator and gathers
 * every fault into a list made fresh for each call.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.DataValidatorSet;

/**
 * Runs the data validators over the references collected from the whole model.
 */
public class ExecDataValidator {

    private static Log logger = LogFactory.getLog(ExecDataValidator.class);
    private final List<DataValidatorSet> validatorSets;

    public ExecDataValidator(DataValidatorSet... validatorSets) {
        // The varargs array is copied into a list of its own.
        this.validatorSets = new ArrayList<>(Arrays.asList(validatorSets));
    }

    public List<ValidationError> validate(ValidationDataCollator validationDataCollator) {
        List<ValidationError> errors = new ArrayList<>();
        for (DataValidatorSet validatorSet : validatorSets) {
            logger.debug(validatorSet.getName());
            for (DataValidatorImpl validator : validatorSet.getValidators()) {
                // Validators append to the shared errors list, so faults come out in set order,
                // then in validator order.
                validator.validate(validationDataCollator, errors);
            }
        }
        return errors;
    }
}
