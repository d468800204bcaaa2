package kd.bos.workflow.validation.validator;

import java.util.List;

import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;

/**
 * A validator of the collected references of one type, checked together against the data.
 */
public abstract class DataValidatorImpl {

    public abstract void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors);
}
